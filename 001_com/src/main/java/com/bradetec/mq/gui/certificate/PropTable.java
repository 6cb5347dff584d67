package com.bradetec.mq.gui.certificate;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Table whose columns are the non-password properties of a propInfo array, in the order they
 * appear there.
 */
public class PropTable extends JTable
{
    /**
     * Expects a <code>propInfo</code> object which contains the columns information.
     * Columns will be added to the table model in the order held by this object;
     * password properties get no column.
     * When <b>isModelFree</b> is false, an <code>UnEditableTable</code> model is
     * built for these columns.
     */
    public PropTable(Object[][] propInfo, boolean isModelFree)
    {
        Object[] defaultTableCellValues = new Object[propInfo.length];
        short columnNumber = 0;
        Vector columnIdentifiers = new Vector(propInfo.length);
        this.columnIds = new Hashtable(propInfo.length);
        UnEditableTable model = null;

        for(int i=0; i<propInfo.length; i++)
        {
            // Only Boolean.FALSE, compared by identity, creates a column, so rows marked as
            // passwords never get one.
            if((Boolean)propInfo[i][2] == Boolean.FALSE)
            {
                columnIdentifiers.addElement(propInfo[i][0]);
                columnIds.put(propInfo[i][0], new Short(columnNumber));
                
				// Boolean columns get Boolean.FALSE as their default cell and all others get an
				// empty string. UnEditableTable sets each column's class from these defaults.
				if((Boolean)propInfo[i][5] == Boolean.TRUE)
					defaultTableCellValues[columnNumber] = Boolean.FALSE;
				else
                	defaultTableCellValues[columnNumber] = new String("");
                columnNumber++;
            }
        }

        // - keep only the values of the created columns
        Object[] cellValues = new Object[columnNumber];
        // Trimmed to the number of columns actually built. For example, 5 properties with 2
        // passwords give 3 cells.
        System.arraycopy(defaultTableCellValues, 0, cellValues, 0, columnNumber);

		if(!isModelFree)
		{
        	// When isModelFree is true no model is built and the table keeps JTable's default
        	// model, since JTable rejects a null model.
        	model = new UnEditableTable(columnIdentifiers, 0);
			model.setColumnClass(cellValues);
		}

        // - model initialization
        if(model != null)
            this.setModel(model);
    }


    /** Returns value associated to <code>key</code> in the row number given.
     *
     * @param key, Object - Property value associated to the specified column.
     * @param rowNumber, int - number of  row associated to the specified column.
     *
     * @return, Object - The cell value, or null if the property has no column.
     */
    public Object getValue(Object key, int rowNumber)
    {
        Short column;

        if((column = (Short)this.columnIds.get(key)) != null)
            return this.getValueAt(rowNumber, convertColumnIndexToView(column.shortValue()));
        else
            return null;
    }


    /** Populates values of the specified row in this table according to its own properties.
     *
     * @param propEditor, PropEditorPanel - Properties panel which holds the values which
     * will be populated into this table.
     * @param row, int - Row number which must handle new properties.
     */
    public void populateRow(PropEditorPanel propEditor, int row)
    {
        final Enumeration enumeration = columnIds.keys();
        while(enumeration.hasMoreElements())
        {
        	Object key = enumeration.nextElement();
            // Copies every column's value from the editor. Each column key must exist in
            // propEditor, or getValue throws NullPointerException.
            this.setValueAt(propEditor.getValue(key), row, convertColumnIndexToView(((Short)columnIds.get(key)).shortValue()));
        }
    }

    //----------------------------------------------------------------------
    // Attributes
    //----------------------------------------------------------------------

    private Hashtable columnIds;
}
