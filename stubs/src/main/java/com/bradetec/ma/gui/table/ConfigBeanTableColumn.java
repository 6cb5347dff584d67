// Stand-in for the management console's ConfigBeanTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

/**
 * A column showing one attribute (by config path) of a ConfigBeanModel row.
 */
public class ConfigBeanTableColumn extends RowTableColumn
{
    protected IConfigPath m_configPath;

    public ConfigBeanTableColumn(int modelIndex, String heading, int preferredWidth)
    {
        super(modelIndex, heading, preferredWidth);
    }

    public ConfigBeanTableColumn(int modelIndex, IConfigPath configPath, String heading, int preferredWidth)
    {
        super(modelIndex, heading, preferredWidth);
        m_configPath = configPath;
    }

    /** A column whose cells are of the given class. */
    public ConfigBeanTableColumn(int modelIndex, IConfigPath configPath, String heading, Class columnClass, int preferredWidth)
    {
        this(modelIndex, configPath, heading, preferredWidth);
        setColumnClass(columnClass);
    }

    public Object getColumnValue(Object rowModel)
    {
        return getColumnValue(rowModel, m_configPath);
    }

    /** The attribute at the path of the row's element (the row itself when there is no path). */
    protected Object getColumnValue(Object rowModel, IConfigPath configPath)
    {
        if (configPath == null || !(rowModel instanceof ConfigBeanModel))
        {
            return rowModel;
        }
        IAttributeMap data = ((ConfigBeanModel)rowModel).getData();
        return data == null ? null : data.getAttribute(configPath);
    }
}
