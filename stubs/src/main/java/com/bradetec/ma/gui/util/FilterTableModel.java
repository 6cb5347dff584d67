// Stand-in for the management console's FilterTableModel (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

import com.bradetec.ma.gui.table.ModelListTableModel;

/**
 * A row table model that can hide rows. While filtering is on, a row object that has a
 * canDisplay(Object) method (a plugin) is shown only when it answers true for this model.
 */
public class FilterTableModel extends ModelListTableModel
{
    private final List m_allRows = new ArrayList();
    private boolean m_filtered;

    public FilterTableModel(TableColumn[] columns)
    {
        this(columns, null, false);
    }

    public FilterTableModel(TableColumn[] columns, List rows)
    {
        this(columns, rows, false);
    }

    public FilterTableModel(TableColumn[] columns, List rows, boolean filtered)
    {
        super(columns);
        m_filtered = filtered;
        if (rows != null)
        {
            m_allRows.addAll(rows);
        }
        refilter();
    }

    public boolean isFiltered()
    {
        return m_filtered;
    }

    public void setFiltered(boolean filtered)
    {
        m_filtered = filtered;
        refilter();
    }

    protected boolean isRowVisible(Object row)
    {
        if (!m_filtered || row == null)
        {
            return true;
        }
        try
        {
            Method canDisplay = row.getClass().getMethod("canDisplay", new Class[] { Object.class });
            return ((Boolean)canDisplay.invoke(row, new Object[] { this })).booleanValue();
        }
        catch (NoSuchMethodException ex)
        {
            return true;
        }
        catch (Exception ex)
        {
            return true;
        }
    }

    public void refilter()
    {
        m_rows = new ArrayList();
        for (int i = 0; i < m_allRows.size(); i++)
        {
            if (isRowVisible(m_allRows.get(i)))
            {
                m_rows.add(m_allRows.get(i));
            }
        }
        fireTableDataChanged();
    }

    public void addRow(Object rowModel)
    {
        m_allRows.add(rowModel);
        if (isRowVisible(rowModel))
        {
            super.addRow(rowModel);
        }
    }

    public void insertRow(Object rowModel, int row)
    {
        Object before = getRowModel(row);
        int at = before == null ? m_allRows.size() : m_allRows.indexOf(before);
        m_allRows.add(at, rowModel);
        if (isRowVisible(rowModel))
        {
            super.insertRow(rowModel, row);
        }
    }

    public void deleteRow(int row)
    {
        m_allRows.remove(getRowModel(row));
        super.deleteRow(row);
    }

    public void clear()
    {
        m_allRows.clear();
        super.clear();
    }

    public List getContents()
    {
        return new ArrayList(m_allRows);
    }

    public void setContents(List rows)
    {
        m_allRows.clear();
        if (rows != null)
        {
            m_allRows.addAll(rows);
        }
        refilter();
    }
}
