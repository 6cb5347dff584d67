// Stand-in for the management console's JBasicButton (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button made from an action.
 */
public class JBasicButton extends JButton
{
    public JBasicButton(Action action)
    {
        super(action);
    }
}
