// Stand-in for the management console's IModelTableModel (outside code we do not have).
package com.bradetec.ma.gui.table;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table model whose rows are model objects; the columns read their cells from the row object.
 */
public interface IModelTableModel extends TableModel
{
    Object getRowModel(int row);

    void addRow(Object rowModel);

    void insertRow(Object rowModel, int row);

    void deleteRow(int row);

    void clear();

    List getContents();

    void setContents(List rows);

    int getIndexOf(Object rowModel);

    /**
     * The first row, from startRow on, whose cell in the column equals the value, or -1.
     */
    int findCell(int column, int startRow, Object value);
}
