/*
 * A DefaultTableModel that turns down every cell edit and can report column classes taken from a
 * caller-supplied row of sample values.
 */
package com.bradetec.mq.gui.certificate;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
* This class simply creates a DefaultTableModel where no cell
* is editable.
*/

class UnEditableTable extends DefaultTableModel
{
    /**
     * Sample values, one per column; when set, the class of each column is the runtime class of
     * the value at that index.
     */
    private Object [] columnClass = null;
   
    UnEditableTable(Object[][] data, Object[] columnNames){
        super(data, columnNames);
    }

    UnEditableTable(Object[] columnNames, int rows){
        super(columnNames, rows);
    }
    
    UnEditableTable(Vector data, Vector columnNames){
        super(data, columnNames);
    }

    UnEditableTable(Vector columnNames, int rows){
        super(columnNames, rows);
    }
    
    UnEditableTable(){
        super();
    }
    
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }
    
    public void setColumnClass(Object [] columnClass)
    {
        this.columnClass = columnClass;
    }
    
    public Class getColumnClass(int column)
    {
        // A null entry, or an array shorter than the column count, makes this throw.
        if (this.columnClass != null)
            return this.columnClass[column].getClass();
                    
        return super.getColumnClass(column);
    }

}
