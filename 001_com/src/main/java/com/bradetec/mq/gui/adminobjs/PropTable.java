package com.bradetec.mq.gui.adminobjs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Table with one column per non-password property.
 */
public class PropTable extends JTable {

	// maps property keys to column indices and column indices back to property keys
	protected Hashtable columnIds; 
	
	/**
	 * When fillerTable is true no model is built, and the table keeps JTable's default model.
	 */
	public PropTable(Object[][] map, boolean fillerTable) {
		
    	Object[] rowObj = new Object[map.length]; 
		
		short modelIndex = 0;
		Vector propKeys = new Vector(map.length);
		columnIds = new Hashtable(map.length); 
		UnEditableTable propTableClass = null;

		for (int i = 0; i < map.length; i++) {
			// password properties are kept out of the table
			if ((Boolean)map[i][2] == Boolean.FALSE) {
				propKeys.addElement(map[i][0]);
				columnIds.put(map[i][0], new Short(modelIndex));
                // Both directions share one Hashtable; Short keys cannot clash with String labels.
                columnIds.put(new Short(modelIndex), map[i][0]);

			    if ((Boolean)map[i][5] == Boolean.TRUE)
				    rowObj[modelIndex] = Boolean.FALSE;
			    else
			        rowObj[modelIndex] = new String("");
                
				modelIndex += 1;
			}
		}

		// Trimmed to the number of columns kept; for example 5 properties with 2 passwords give 3
		// columns.
		Object[] columnVector = new Object[modelIndex];
		System.arraycopy(rowObj, 0, columnVector, 0, modelIndex);

		if (!fillerTable) {
			propTableClass = new UnEditableTable(propKeys, 0);
			propTableClass.setColumnClass(columnVector);
		}

		if (propTableClass != null)
			this.setModel(propTableClass);
	}
	
	public Object getValue(Object prop, int row) {
		Short mp;
		if ((mp = (Short)columnIds.get(prop)) != null)
			return getValueAt(row, convertColumnIndexToView(mp.shortValue()));
		else 
			return null;
	}

	public void populateRow(PropEditorPanel propertyUIs, int row) {
		// Walks the property keys only; the Short reverse keys name no field of the panel.
		Enumeration props = columnIds.keys();
		while (props.hasMoreElements()) {
			 Object prop = props.nextElement();
			 if (prop instanceof Short)
				 continue;
			 setValueAt(propertyUIs.getValue(prop), row, convertColumnIndexToView(((Short)columnIds.get(prop)).shortValue()));
		}
	}

}
