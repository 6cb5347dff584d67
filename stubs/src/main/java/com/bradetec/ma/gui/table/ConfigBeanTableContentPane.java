// Stand-in for the management console's ConfigBeanTableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;

/**
 * A table content pane over a collection: getRowModel gives, for the pane's plugin, a
 * ConfigBeanModel over an attribute map (or list) of entries, and each entry that is itself a
 * map is a row (a ConfigBeanModel shown under its key). When the plugin's row model is not
 * such a collection, there is one row per child plugin: the ConfigBeanModel that getRowModel
 * gives for the child (by default the child's model).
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
        ConfigBeanModel collection = getRowModel(parent);
        if (collection != null && (collection.getList() != null || !(collection.getData() instanceof IConfigBean)))
        {
            return entryRows(collection);
        }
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

    /** The entries of a collection model that are maps, each a row shown under its key. */
    private List entryRows(ConfigBeanModel collection)
    {
        List rows = new ArrayList();
        IAttributeDescription type = collection.getType();
        if (collection.getList() != null)
        {
            IAttributeList list = collection.getList();
            for (int i = 0; i < list.size(); i++)
            {
                addEntryRow(rows, list.get(i), String.valueOf(i), type);
            }
        }
        else
        {
            IAttributeMap map = collection.getData();
            for (Iterator it = map.getAttributeNames().iterator(); it.hasNext();)
            {
                String key = (String)it.next();
                addEntryRow(rows, map.getAttribute(key), key, type);
            }
        }
        return rows;
    }

    private void addEntryRow(List rows, Object entry, String key, IAttributeDescription type)
    {
        if (!(entry instanceof IAttributeMap))
        {
            return;
        }
        IAttributeDescription entryType = type == null ? null
            : type.getAttributeDescription(ConfigFactory.createConfigPath().append(key));
        ConfigBeanModel row = entry instanceof IConfigBean ? new ConfigBeanModel((IConfigBean)entry, key)
            : new ConfigBeanModel((IAttributeMap)entry, entryType, key);
        if (canAddRowToModel(row))
        {
            rows.add(row);
        }
    }
}
