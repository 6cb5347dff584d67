/*
 * A table model that refuses every cell edit and can take its column classes from a sample row
 * given to setColumnClass.
 */
package com.bradetec.mq.gui.adminobjs;

class UnEditableTable extends javax.swing.table.DefaultTableModel {

	UnEditableTable(Object[][] data, Object[] columnNames) {
		super (data, columnNames);
	}
	
	UnEditableTable(Object[] columnNames, int rows) {
		super(columnNames, rows);
	}

	UnEditableTable(java.util.Vector data, java.util.Vector columnNames) {
		super (data, columnNames);
	}
	UnEditableTable(java.util.Vector columnNames, int rows) {
		super(columnNames, rows);
	}
	
	UnEditableTable() { super(); }
	
	public boolean isCellEditable(int row, int column) {return false;} 
	
	public void setColumnClass(Object[] aClass) {
		this.columnClass = aClass;
	}
	
	/**
	 * With a sample row set, column colNum reports the class of that row's element. For example,
	 * an Integer at index 1 makes column 1 Integer. The row needs a non-null element for each
	 * column asked about.
	 */
	public Class getColumnClass(int colNum) {
		if (columnClass != null)
			return columnClass[colNum].getClass();
		
		return super.getColumnClass(colNum);
	}
	private Object[] columnClass = null;
}
