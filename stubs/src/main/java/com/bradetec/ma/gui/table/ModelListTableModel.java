// Stand-in for the management console's ModelListTableModel (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * A table model over a list of row objects; each cell comes from the RowTableColumn with that
 * model index.
 */
public class ModelListTableModel extends AbstractTableModel implements IModelTableModel
{
    private final TableColumn[] m_columns;
    protected List m_rows;

    public ModelListTableModel(TableColumn[] columns)
    {
        this(columns, null);
    }

    public ModelListTableModel(TableColumn[] columns, List rows)
    {
        m_columns = columns == null ? new TableColumn[0] : columns;
        m_rows = rows == null ? new ArrayList() : new ArrayList(rows);
    }

    public TableColumn[] getColumns()
    {
        return m_columns;
    }

    protected TableColumn getColumn(int modelIndex)
    {
        for (int i = 0; i < m_columns.length; i++)
        {
            if (m_columns[i].getModelIndex() == modelIndex)
            {
                return m_columns[i];
            }
        }
        return null;
    }

    public int getRowCount()
    {
        return m_rows.size();
    }

    public int getColumnCount()
    {
        int count = 0;
        for (int i = 0; i < m_columns.length; i++)
        {
            count = Math.max(count, m_columns[i].getModelIndex() + 1);
        }
        return count;
    }

    public String getColumnName(int column)
    {
        TableColumn c = getColumn(column);
        return c == null || c.getHeaderValue() == null ? "" : c.getHeaderValue().toString();
    }

    public Class getColumnClass(int column)
    {
        TableColumn c = getColumn(column);
        return c instanceof RowTableColumn ? ((RowTableColumn)c).getColumnClass() : Object.class;
    }

    public boolean isCellEditable(int row, int column)
    {
        TableColumn c = getColumn(column);
        return c instanceof RowTableColumn && ((RowTableColumn)c).isEditable();
    }

    public Object getValueAt(int row, int column)
    {
        Object rowModel = getRowModel(row);
        TableColumn c = getColumn(column);
        if (c instanceof RowTableColumn)
        {
            return ((RowTableColumn)c).getColumnValue(rowModel);
        }
        return rowModel;
    }

    public void setValueAt(Object value, int row, int column)
    {
        TableColumn c = getColumn(column);
        if (c instanceof RowTableColumn)
        {
            ((RowTableColumn)c).setColumnValue(getRowModel(row), value);
            fireTableCellUpdated(row, column);
        }
    }

    public Object getRowModel(int row)
    {
        return row < 0 || row >= m_rows.size() ? null : m_rows.get(row);
    }

    public void addRow(Object rowModel)
    {
        m_rows.add(rowModel);
        fireTableRowsInserted(m_rows.size() - 1, m_rows.size() - 1);
    }

    public void insertRow(Object rowModel, int row)
    {
        int at = Math.max(0, Math.min(row, m_rows.size()));
        m_rows.add(at, rowModel);
        fireTableRowsInserted(at, at);
    }

    public void deleteRow(int row)
    {
        m_rows.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void clear()
    {
        m_rows.clear();
        fireTableDataChanged();
    }

    public List getContents()
    {
        return new ArrayList(m_rows);
    }

    public void setContents(List rows)
    {
        m_rows = rows == null ? new ArrayList() : new ArrayList(rows);
        fireTableDataChanged();
    }

    public int getIndexOf(Object rowModel)
    {
        return m_rows.indexOf(rowModel);
    }

    public int findCell(int column, int startRow, Object value)
    {
        for (int row = Math.max(0, startRow); row < getRowCount(); row++)
        {
            Object cell = getValueAt(row, column);
            if (cell == null ? value == null : cell.equals(value) || (value != null && cell.toString().equals(value.toString())))
            {
                return row;
            }
        }
        return -1;
    }

    /** The order rows are sorted in by a column. */
    protected Comparator getComparator(final RowTableColumn column, final boolean ascending)
    {
        return new Comparator()
        {
            public int compare(Object a, Object b)
            {
                Object va = column.getColumnValue(a);
                Object vb = column.getColumnValue(b);
                int result;
                if (va == null || vb == null)
                {
                    result = va == vb ? 0 : (va == null ? -1 : 1);
                }
                else if (va instanceof Comparable && va.getClass() == vb.getClass())
                {
                    result = ((Comparable)va).compareTo(vb);
                }
                else
                {
                    result = va.toString().compareToIgnoreCase(vb.toString());
                }
                return ascending ? result : -result;
            }
        };
    }

    public void sort(int column, boolean ascending)
    {
        TableColumn c = getColumn(column);
        if (c instanceof RowTableColumn)
        {
            Collections.sort(m_rows, getComparator((RowTableColumn)c, ascending));
            fireTableDataChanged();
        }
    }
}
