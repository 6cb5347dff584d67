// Stand-in for the management console's ConfigFolderContentPane (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPlugin;

/**
 * The content of a folder plugin: one row per child plugin, filtered by the children's
 * canDisplay.
 */
public abstract class ConfigFolderContentPane extends AbstractTableContentPane
{
    protected ConfigFolderContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /** The rows: the folder's child plugins. */
    protected List getRowModel(IPlugin parentPlugin)
    {
        List rows = new ArrayList();
        if (parentPlugin instanceof AbstractGUIPlugin)
        {
            ((AbstractGUIPlugin)parentPlugin).ensureExpanded();
        }
        for (Enumeration e = parentPlugin.children(); e.hasMoreElements();)
        {
            rows.add(e.nextElement());
        }
        return rows;
    }

    protected List loadRows()
    {
        return getRowModel(getPlugin());
    }
}
