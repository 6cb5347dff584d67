// Stand-in for the management console's JBrowseButton (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * The small "..." button put beside a field to browse for its value.
 */
public class JBrowseButton extends JButton
{
    public JBrowseButton()
    {
        super("...");
        setMargin(new Insets(0, 4, 0, 4));
    }

    public JBrowseButton(Action action)
    {
        super(action);
        if (action.getValue(Action.SMALL_ICON) == null)
        {
            setText("...");
        }
        setMargin(new Insets(0, 4, 0, 4));
    }
}
