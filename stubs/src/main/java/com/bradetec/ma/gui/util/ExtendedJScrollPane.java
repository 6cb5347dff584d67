// Stand-in for the management console's ExtendedJScrollPane (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane whose empty area has the background of what it shows.
 */
public class ExtendedJScrollPane extends JScrollPane
{
    public ExtendedJScrollPane(Component view)
    {
        super(view);
        getViewport().setBackground(view.getBackground());
    }
}
