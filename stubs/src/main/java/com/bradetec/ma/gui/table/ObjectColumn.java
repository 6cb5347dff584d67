// Stand-in for the management console's ObjectColumn (outside code we do not have).
package com.bradetec.ma.gui.table;

import javax.swing.table.TableCellRenderer;

/**
 * A row table column, optionally with its own renderer.
 */
public class ObjectColumn extends RowTableColumn
{
    public ObjectColumn(int modelIndex, String heading, int preferredWidth)
    {
        super(modelIndex, heading, preferredWidth);
    }

    public ObjectColumn(int modelIndex, String heading, int preferredWidth, TableCellRenderer renderer)
    {
        super(modelIndex, heading, preferredWidth);
        setCellRenderer(renderer);
    }
}
