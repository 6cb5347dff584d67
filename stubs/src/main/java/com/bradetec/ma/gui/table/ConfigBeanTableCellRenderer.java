// Stand-in for the management console's ConfigBeanTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

import com.bradetec.ma.plugin.ConfigBeanModel;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Shows a ConfigBeanModel cell by its shown name, for the rows of a plugin's table.
 */
public class ConfigBeanTableCellRenderer extends DefaultTableCellRenderer
{
    protected final IPlugin m_plugin;

    public ConfigBeanTableCellRenderer(IPlugin plugin)
    {
        m_plugin = plugin;
    }

    protected void setValue(Object value)
    {
        super.setValue(value instanceof ConfigBeanModel ? ((ConfigBeanModel)value).getViewName() : value);
    }
}
