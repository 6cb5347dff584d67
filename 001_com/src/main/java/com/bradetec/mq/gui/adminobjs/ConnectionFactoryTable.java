/*
 * Shows connection factories in a single-row-select table whose model column 0 holds the factory
 * object. Displayed cells are derived from that object: column 0 shows the key from m_keys, column
 * 1 the class's simple name and other columns a getter found through CFPanel.getMethod and
 * columnIds, invoked by reflection.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.text.CollationKey;

import javax.swing.ListSelectionModel;

import progress.message.jclient.ConnectionFactory;

public class ConnectionFactoryTable extends PropTable
{

	private CollationKey[] m_keys = null;

	public ConnectionFactoryTable(Object[][] data, boolean isReadOnly)
	{
		super(data, isReadOnly);
		setPreferredScrollableViewportSize(new Dimension(85, 85));
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);
	}
    
    /**
     * The view column is converted to a model column first so reordered columns still map to the
     * right getter. Any exception, including m_keys not yet set through setKeysData or a failed
     * invoke, makes the cell show "".
     */
    public Object getValueAt(int row, int viewCol)
    {
        int col = convertColumnIndexToModel(viewCol);
        try
        {
            ConnectionFactory cf = (ConnectionFactory)getValue(row);
            
            if(col == 0)
            {
                return m_keys[row].getSourceString();
            }
            else if(col == 1)
            {
                Class c = cf.getClass();
                // For a class a.b.QueueConnectionFactory, toString gives "class
                // a.b.QueueConnectionFactory" and the text after the last dot is
                // "QueueConnectionFactory".
                return c.toString().substring( c.toString().lastIndexOf(".")+1 );
            }
            else
            {
                Method m = CFPanel.getMethod( columnIds.get( new Short ((short) col)), cf );
                return m.invoke( cf , null );
            }
            
        }
        catch(Exception e)
        {
        }
        return "";
    }
    
	public Object getValue( int row )
	{
		// The factory object is stored in the model's column 0. getValueAt is overridden to show
		// the key, so the raw value is read from the model.
		return getModel().getValueAt(row, 0);
	}
    
    public void setKeysData( CollationKey[] keys )
    {
		m_keys = keys;
    }

	public String getKey( int row )
	{
		// Unlike getValueAt this has no catch, so calling it before setKeysData or with a row past
		// the key array throws.
		return m_keys[row].getSourceString();
	}

	public void populateRow(CFPanel panel, int row)
	{
		paint( getGraphics() );
	}
}
