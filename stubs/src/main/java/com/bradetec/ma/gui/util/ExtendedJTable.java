// Stand-in for the management console's ExtendedJTable (outside code we do not have).
package com.bradetec.ma.gui.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The console's table: rows fill the viewport and cells show tool tips of their full text.
 */
public class ExtendedJTable extends JTable
{
    public ExtendedJTable(TableModel model, TableColumnModel columnModel, ListSelectionModel selectionModel)
    {
        super(model, columnModel, selectionModel);
        setFillsViewportHeight(true);
        setDefaultRenderer(Object.class, new ExtendedTableCellRenderer());
    }

    /** A cell renderer whose tool tip is the cell's text. */
    public static class ExtendedTableCellRenderer extends DefaultTableCellRenderer
    {
        public ExtendedTableCellRenderer()
        {
        }

        /** @param alignment the horizontal alignment of the cells (a SwingConstants value) */
        public ExtendedTableCellRenderer(int alignment)
        {
            setHorizontalAlignment(alignment);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            setToolTipText(value == null || value.toString().length() == 0 ? null : value.toString());
            return c;
        }

        /**
         * Gives the cell component the text as its tool tip when the text does not fit in the
         * column, and no tool tip when it does.
         */
        protected void setToolTipText(Component cell, JTable table, String text, int column)
        {
            if (!(cell instanceof javax.swing.JComponent))
            {
                return;
            }
            int width = table.getColumnModel().getColumn(column).getWidth();
            int needed = text == null ? 0 : cell.getFontMetrics(cell.getFont()).stringWidth(text) + 4;
            ((javax.swing.JComponent)cell).setToolTipText(text != null && text.length() > 0 && needed > width ? text : null);
        }
    }
}
