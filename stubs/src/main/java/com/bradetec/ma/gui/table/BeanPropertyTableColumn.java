// Stand-in for the management console's BeanPropertyTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A column showing one bean property of the row object, through its getter and setter.
 */
public class BeanPropertyTableColumn extends RowTableColumn
{
    private final PropertyDescriptor m_descriptor;

    public BeanPropertyTableColumn(int modelIndex, PropertyDescriptor descriptor, int preferredWidth)
    {
        super(modelIndex, descriptor.getDisplayName(), preferredWidth);
        m_descriptor = descriptor;
        setColumnClass(descriptor.getPropertyType());
        setEditable(descriptor.getWriteMethod() != null);
    }

    public Object getColumnValue(Object rowModel)
    {
        Method getter = m_descriptor.getReadMethod();
        if (rowModel == null || getter == null)
        {
            return null;
        }
        try
        {
            return getter.invoke(rowModel);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot read " + m_descriptor.getName() + ": " + ex, ex);
        }
    }

    public void setColumnValue(Object rowModel, Object value)
    {
        Method setter = m_descriptor.getWriteMethod();
        if (rowModel == null || setter == null)
        {
            return;
        }
        try
        {
            setter.invoke(rowModel, value);
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("cannot set " + m_descriptor.getName() + ": " + ex, ex);
        }
    }
}
