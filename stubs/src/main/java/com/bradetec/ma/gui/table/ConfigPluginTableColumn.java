// Stand-in for the management console's ConfigPluginTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigPath;

/**
 * A column showing one attribute (by config path) of the configuration of a plugin row.
 */
public class ConfigPluginTableColumn extends RowTableColumn
{
    protected IConfigPath m_configPath;

    public ConfigPluginTableColumn(int modelIndex, int preferredWidth, String heading, IConfigPath configPath)
    {
        super(modelIndex, heading, preferredWidth);
        m_configPath = configPath;
    }

    public Object getColumnValue(Object rowModel)
    {
        if (!(rowModel instanceof IPlugin))
        {
            return rowModel;
        }
        Object model = ((IPlugin)rowModel).getModel();
        IAttributeMap data = model instanceof ConfigBeanModel ? ((ConfigBeanModel)model).getData() : null;
        return data == null ? null : data.getAttribute(m_configPath);
    }
}
