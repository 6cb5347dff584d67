// Stand-in for the management console's ConfigFolderContentPane (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.table.TableColumn;

import com.bradetec.ma.gui.table.AbstractTableContentPane;
import com.bradetec.ma.gui.table.RowTableColumn;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPlugin;

/**
 * The content of a folder plugin: one row per child plugin, filtered by the children's
 * canDisplay; subclasses give the columns (by default the child's name).
 */
public class ConfigFolderContentPane extends AbstractTableContentPane
{
    public ConfigFolderContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    /** By default one column: the child's name. */
    public TableColumn[] getColumns()
    {
        return new TableColumn[] { new RowTableColumn(0, "Name", 100) };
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
