// Stand-in for the management console's JBasicMenuItem (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item made from an action.
 */
public class JBasicMenuItem extends JMenuItem
{
    public JBasicMenuItem(Action action)
    {
        super(action);
    }
}
