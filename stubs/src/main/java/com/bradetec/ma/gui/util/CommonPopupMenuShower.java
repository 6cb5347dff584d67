// Stand-in for the management console's CommonPopupMenuShower (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The popup menu of a table: a right click on a row not yet selected selects it first; the
 * menu's entries are those getMenuItems() gives (menu items and separators).
 */
public class CommonPopupMenuShower extends PopupMenuShower
{
    private final JTable m_table;

    public CommonPopupMenuShower(JTable table, JPopupMenu menu)
    {
        super(table, menu);
        m_table = table;
    }

    public JTable getTable()
    {
        return m_table;
    }

    protected void prepare(MouseEvent e)
    {
        int row = m_table.rowAtPoint(e.getPoint());
        if (row >= 0 && !m_table.isRowSelected(row))
        {
            m_table.setRowSelectionInterval(row, row);
        }
    }

    protected void fillMenu(JPopupMenu menu)
    {
        List items = getMenuItems();
        if (items == null)
        {
            return;
        }
        for (Iterator it = items.iterator(); it.hasNext();)
        {
            menu.add((Component)it.next());
        }
    }

    /** The entries of the menu, made for the current selection; none by default. */
    protected List getMenuItems()
    {
        return null;
    }
}
