// Stand-in for the management console's YesNoTableCellRenderer (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a Boolean cell as "Yes" or "No".
 */
public class YesNoTableCellRenderer extends DefaultTableCellRenderer
{
    private static final YesNoTableCellRenderer s_instance = new YesNoTableCellRenderer();

    public static YesNoTableCellRenderer getInstance()
    {
        return s_instance;
    }

    protected void setValue(Object value)
    {
        if (value instanceof Boolean)
        {
            setText(((Boolean)value).booleanValue() ? "Yes" : "No");
        }
        else
        {
            super.setValue(value);
        }
    }
}
