// Stand-in for the management console's JBasicCheckBoxMenuItem (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item made from an action.
 */
public class JBasicCheckBoxMenuItem extends JCheckBoxMenuItem
{
    public JBasicCheckBoxMenuItem(Action action)
    {
        super(action);
    }
}
