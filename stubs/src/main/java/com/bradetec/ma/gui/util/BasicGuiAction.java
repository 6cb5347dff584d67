// Stand-in for the management console's BasicGuiAction (outside code we do not have).
package com.bradetec.ma.gui.util;

import javax.swing.Action;

/**
 * An action of a window of the console (a dialog button, a menu entry).
 */
public class BasicGuiAction extends BasicAction
{
    public BasicGuiAction(String key)
    {
        super(key);
    }

    public BasicGuiAction(String key, Action targetAction)
    {
        super(key, targetAction);
    }
}
