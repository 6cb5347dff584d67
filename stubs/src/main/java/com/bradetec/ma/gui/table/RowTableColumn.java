// Stand-in for the management console's RowTableColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.table.TableColumn;

/**
 * A column of a row table: it reads its cell from the row's model object, and may write it back
 * when it is editable. The width given is a share (percent) of the table's width.
 */
public class RowTableColumn extends TableColumn
{
    private boolean m_editable;
    private Class m_columnClass = Object.class;

    public RowTableColumn(int modelIndex, String heading, int preferredWidth)
    {
        super(modelIndex, Math.max(15, preferredWidth * 5));
        setHeaderValue(heading);
        setIdentifier(heading);
    }

    /** The cell of this column for a row; by default the row object itself. */
    public Object getColumnValue(Object rowModel)
    {
        return rowModel;
    }

    public void setColumnValue(Object rowModel, Object value)
    {
    }

    public boolean isEditable()
    {
        return m_editable;
    }

    public void setEditable(boolean editable)
    {
        m_editable = editable;
    }

    public Class getColumnClass()
    {
        return m_columnClass;
    }

    public void setColumnClass(Class columnClass)
    {
        m_columnClass = columnClass;
    }
}
