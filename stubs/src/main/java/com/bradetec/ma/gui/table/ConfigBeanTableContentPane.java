// Stand-in for the management console's ConfigBeanTableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;

/**
 * A table content pane with one row per child plugin: the row is the ConfigBeanModel that
 * getRowModel gives for the child (by default the child's model).
 */
public abstract class ConfigBeanTableContentPane extends AbstractTableContentPane
{
    protected ConfigBeanTableContentPane(IPlugin plugin)
    {
        super(plugin);
    }

    protected ConfigBeanModel getRowModel(IPlugin plugin)
    {
        Object model = plugin.getModel();
        return model instanceof ConfigBeanModel ? (ConfigBeanModel)model : null;
    }

    protected boolean canAddRowToModel(ConfigBeanModel rowModel)
    {
        return rowModel != null;
    }

    protected List loadRows()
    {
        IPlugin parent = getPlugin();
        if (parent instanceof AbstractGUIPlugin)
        {
            ((AbstractGUIPlugin)parent).ensureExpanded();
        }
        List rows = new ArrayList();
        for (Enumeration e = parent.children(); e.hasMoreElements();)
        {
            Object child = e.nextElement();
            if (child instanceof IPlugin)
            {
                ConfigBeanModel row = getRowModel((IPlugin)child);
                if (canAddRowToModel(row))
                {
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
