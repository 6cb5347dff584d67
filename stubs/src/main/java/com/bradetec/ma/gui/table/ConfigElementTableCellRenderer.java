// Stand-in for the management console's ConfigElementTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

/**
 * Shows a config element cell by the last part of its name; its tool tip is the type tip, when
 * one is set, else the cell's text.
 */
public class ConfigElementTableCellRenderer extends DefaultTableCellRenderer
{
    protected final String m_nameIconBind;
    protected final IConfigPath m_typeIconBind;
    /** The tool tip telling the type of the element shown (null: the cell's text). */
    protected String m_typeTip;

    public ConfigElementTableCellRenderer()
    {
        this(null, null);
    }

    public ConfigElementTableCellRenderer(String nameIconBind, IConfigPath typeIconBind)
    {
        m_nameIconBind = nameIconBind;
        m_typeIconBind = typeIconBind;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column)
    {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setToolTipText(m_typeTip != null ? m_typeTip : getText());
        return c;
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
