// Stand-in for the management console's JBasicMenu (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JMenu;

/**
 * A sub menu named by an action.
 */
public class JBasicMenu extends JMenu
{
    public JBasicMenu(Action action)
    {
        super(action);
    }
}
