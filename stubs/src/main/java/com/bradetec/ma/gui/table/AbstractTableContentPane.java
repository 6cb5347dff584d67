// Stand-in for the management console's AbstractTableContentPane (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicAction;
import com.bradetec.ma.gui.util.ExtendedJScrollPane;
import com.bradetec.ma.gui.util.FilterTableModel;
import com.bradetec.ma.gui.util.JRowTable;
import com.bradetec.ma.plugin.IPlugin;

/**
 * A content pane with a table of rows, built the first time it is shown (a subclass may have
 * added components of its own already): an optional panel on top (createTopPanel), the table of
 * getColumns() below, filled by loadRows() once the pane is built. A double click on a row runs
 * getDefaultAction().
 */
public abstract class AbstractTableContentPane extends JPanel implements ITableContentPane
{
    private final IPlugin m_plugin;
    protected JRowTable m_table;
    private boolean m_filter;
    private JScrollPane m_scroller;

    protected AbstractTableContentPane(IPlugin plugin)
    {
        super(new BorderLayout());
        m_plugin = plugin;
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    public abstract TableColumn[] getColumns();

    /** The rows to show. */
    protected abstract List loadRows();

    /** A panel shown above the table, or null. */
    protected JPanel createTopPanel()
    {
        return null;
    }

    protected void initUI()
    {
        if (m_table == null)
        {
            m_table = new JRowTable(new FilterTableModel(getColumns(), null, m_filter), getClass().getName());
            m_table.setSortable(true);
        }
        m_table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                BasicAction action = e.getClickCount() == 2 ? getDefaultAction() : null;
                if (action != null && action.isEnabled())
                {
                    action.actionPerformed(new ActionEvent(m_table, ActionEvent.ACTION_PERFORMED, action.getKey()));
                }
            }
        });
        JPanel top = createTopPanel();
        if (top != null)
        {
            add(top, BorderLayout.NORTH);
        }
        m_scroller = new ExtendedJScrollPane(m_table);
        add(m_scroller, BorderLayout.CENTER);
    }

    /** Builds the pane (a subclass's initUI included) and fills it, the first time. */
    private void ensureUI()
    {
        if (m_scroller == null)
        {
            initUI();
            refresh();
        }
    }

    /** The scroll pane the table is shown in. */
    public JScrollPane getScroller()
    {
        return m_scroller;
    }

    /** The component that holds the pane's content: the pane itself. */
    public JComponent getComponent()
    {
        return this;
    }

    public void addNotify()
    {
        ensureUI();
        super.addNotify();
    }

    public JRowTable getTable()
    {
        ensureUI();
        return m_table;
    }

    public void refresh()
    {
        setTableData(getPlugin());
    }

    /** Fills the table with the rows of the plugin. */
    public void setTableData(IPlugin plugin)
    {
        if (m_table == null)
        {
            return;
        }
        try
        {
            List rows = loadRows(plugin);
            ((IModelTableModel)m_table.getModel()).setContents(rows);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to load " + plugin.getPluginName(), ex, false);
        }
    }

    /** The rows to show for the plugin; those of loadRows() unless overridden. */
    protected List loadRows(IPlugin plugin)
    {
        return loadRows();
    }

    /** Turns the hiding of rows that may not be shown on or off. */
    public void filterData(boolean filter)
    {
        activateFilter(filter);
    }

    public void activateFilter(boolean filter)
    {
        m_filter = filter;
        if (m_table != null && m_table.getModel() instanceof FilterTableModel)
        {
            ((FilterTableModel)m_table.getModel()).setFiltered(filter);
        }
    }

    public Object[] getSelectedItems()
    {
        JRowTable table = getTable();
        int[] rows = table.getSelectedRows();
        Object[] items = new Object[rows.length];
        IModelTableModel model = (IModelTableModel)table.getModel();
        for (int i = 0; i < rows.length; i++)
        {
            items[i] = model.getRowModel(table.convertRowIndexToModel(rows[i]));
        }
        return items;
    }

    public Object getSelectedItem()
    {
        Object[] items = getSelectedItems();
        return items.length == 0 ? null : items[0];
    }

    /** The action run by a double click on a row, or null. */
    public BasicAction getDefaultAction()
    {
        return null;
    }

    public JComponent[] getMenuItems(int menuType)
    {
        return null;
    }
}
