// Stand-in for the management console's JMAFrame (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.JFrame;

/**
 * A top level window of the console.
 */
public class JMAFrame extends JFrame
{
    public JMAFrame()
    {
    }

    public JMAFrame(String title)
    {
        super(title);
    }
}
