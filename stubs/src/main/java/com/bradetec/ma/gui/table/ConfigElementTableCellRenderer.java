// Stand-in for the management console's ConfigElementTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

/**
 * Shows a config element cell by the last part of its name.
 */
public class ConfigElementTableCellRenderer extends DefaultTableCellRenderer
{
    protected final String m_nameIconBind;
    protected final IConfigPath m_typeIconBind;

    public ConfigElementTableCellRenderer()
    {
        this(null, null);
    }

    public ConfigElementTableCellRenderer(String nameIconBind, IConfigPath typeIconBind)
    {
        m_nameIconBind = nameIconBind;
        m_typeIconBind = typeIconBind;
    }

    protected void setValue(Object value)
    {
        if (value instanceof IConfigBean)
        {
            String name = ((IConfigBean)value).getName();
            setText(name.substring(name.lastIndexOf('/') + 1));
        }
        else
        {
            super.setValue(value);
        }
    }
}
