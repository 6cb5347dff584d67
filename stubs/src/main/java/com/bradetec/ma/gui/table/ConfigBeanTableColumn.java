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

    public Object getColumnValue(Object rowModel)
    {
        if (m_configPath == null || !(rowModel instanceof ConfigBeanModel))
        {
            return rowModel;
        }
        IAttributeMap data = ((ConfigBeanModel)rowModel).getData();
        return data == null ? null : data.getAttribute(m_configPath);
    }
}
