// Stand-in for the management console's IPlugin (outside code we do not have).
package com.bradetec.ma.plugin;

import javax.swing.JComponent;
import javax.swing.tree.MutableTreeNode;

import com.bradetec.ma.gui.propsheets.JPropSheetDialog;
import com.bradetec.ma.gui.table.IContentPane;

/**
 * A node of the console's tree: a configuration element or a runtime component, with its
 * model, the pane that shows its content, its menus and its property sheet.
 */
public interface IPlugin extends MutableTreeNode
{
    /** Menu types asked of getMenuItems. */
    int MENU_NEW = 1;
    int MENU_ACTIONS = 3;
    int MENU_VIEW = 5;

    String getPluginName();

    void setPluginName(String pluginName);

    String getPluginPath();

    PluginAttributes getAttributes();

    IPluginContext getPluginContext();

    Object getModel();

    void refresh();

    boolean expand();

    IContentPane getPluginContentPane();

    JComponent[] getMenuItems(int menuType);

    JPropSheetDialog getPropSheetDialog();
}
