// Stand-in for the management console's IContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.JComponent;

import com.bradetec.ma.plugin.IPlugin;

/**
 * What the console shows on the right for the selected plugin.
 */
public interface IContentPane
{
    IPlugin getPlugin();

    /** Loads the content again. */
    void refresh();

    /** Entries the pane adds to a menu of the given type, or null. */
    JComponent[] getMenuItems(int menuType);
}
