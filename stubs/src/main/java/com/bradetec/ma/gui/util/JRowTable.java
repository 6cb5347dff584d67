// Stand-in for the management console's JRowTable (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.bradetec.ma.gui.table.IModelTableModel;
import com.bradetec.ma.gui.table.ModelListTableModel;

/**
 * A table whose rows are model objects (an IModelTableModel) and whose columns are row table
 * columns. When sortable, a click on a header sorts by that column, a second click reverses.
 */
public class JRowTable extends ExtendedJTable
{
    private final String m_preferenceKey;
    private boolean m_sortable;
    private int m_sortColumn = -1;
    private boolean m_ascending = true;

    public JRowTable(TableColumn[] columns, String preferenceKey)
    {
        this(new ModelListTableModel(columns), preferenceKey);
    }

    public JRowTable(IModelTableModel model, String preferenceKey)
    {
        this(model, columnModelOf(model), new DefaultListSelectionModel(), preferenceKey);
    }

    public JRowTable(IModelTableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel,
                     String preferenceKey)
    {
        super(model, columnModel, selectionModel);
        m_preferenceKey = preferenceKey;
        setAutoCreateColumnsFromModel(false);
        getTableHeader().addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (!m_sortable || !(getModel() instanceof ModelListTableModel))
                {
                    return;
                }
                int view = columnAtPoint(e.getPoint());
                if (view < 0)
                {
                    return;
                }
                int column = convertColumnIndexToModel(view);
                m_ascending = column == m_sortColumn ? !m_ascending : true;
                m_sortColumn = column;
                ((ModelListTableModel)getModel()).sort(column, m_ascending);
            }
        });
    }

    private static TableColumnModel columnModelOf(IModelTableModel model)
    {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        if (model instanceof ModelListTableModel)
        {
            TableColumn[] columns = ((ModelListTableModel)model).getColumns();
            for (int i = 0; i < columns.length; i++)
            {
                columnModel.addColumn(columns[i]);
            }
        }
        return columnModel;
    }

    public String getPreferenceKey()
    {
        return m_preferenceKey;
    }

    public void setSortable(boolean sortable)
    {
        m_sortable = sortable;
    }

    public boolean isSortable()
    {
        return m_sortable;
    }

    /** Ends editing and drops the selection; called when the window showing the table closes. */
    public void cleanup()
    {
        if (isEditing() && getCellEditor() != null)
        {
            getCellEditor().cancelCellEditing();
        }
        clearSelection();
    }
}
