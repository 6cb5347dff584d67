/*
 * Abstract panel that holds properties in a two-column JTable of names and values and reports a
 * dirty flag to listeners. Subclasses implement makeExpressionTable, normally by calling
 * buildTableModel and installing the model; the row methods such as addRow, deleteRows and getData
 * need that model to exist. buildTableModel also installs listeners that mark the panel dirty on
 * any model change and reject a rename to a name already in use, restoring the name recorded when
 * the row was selected. Dirty changes go out as IS_DIRTY property events to the listeners
 * registered through addPropChangeListener.
 */
package com.bradetec.mq.gui.propertyeditor;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.IPluginContext;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Base panel showing properties as an editable name/value table.
 */
public abstract class PropertyEditorComponent extends JPanel
{

    /**
     * Carries the IS_DIRTY events to the listeners registered through addPropChangeListener.
     */
    private PropertyChangeSupport propertyChangeSupport;
    public static final String IS_DIRTY_PROPERTY = "IS_DIRTY";

    /** Contains the table column names */
    private Vector columnNames = new Vector();
    protected JTable propTable;
    protected DefaultTableModel propEditorTableModel;
    protected IPluginContext pluginContext;
    
    private boolean isDirty;
    private String origValue = ""; // the original value of the property name before the user edits it
    
    /**
     * Class constructor
     */
    public PropertyEditorComponent(IPluginContext pluginContext)
    {
        propertyChangeSupport = new PropertyChangeSupport(this);
        this.pluginContext = pluginContext;
        propTable = new JTable();
        // Swing client property that ends any cell edit when the table loses focus, so a pending
        // edit reaches the model before, for example, a save reads it.
        propTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * Initializes the expression table.
     */
    public abstract void makeExpressionTable(Properties props);

    /**
     * Builds the table model from the given properties, sorted by name.
     */
    protected void buildTableModel(Properties props)
    {
        // Data is new rows in table
        Vector tableData = new Vector();
    
        // Read properties into Vectors for JTable.
        // Sort properties via treeset first.
        Set keySet = props.keySet();
    
        // Every key is cast to String below, so props must hold only String keys; the TreeSet
        // yields the rows in ascending name order.
        TreeSet sortedSet = new TreeSet(keySet);
        Iterator iterator = sortedSet.iterator();
    
        while (iterator.hasNext())
        {
            Vector rowData = new Vector();
    
            String key = (String) iterator.next();
            rowData.add(key);
            rowData.add(props.getProperty(key));
    
            tableData.add(rowData);
        }
    
        columnNames.add("Property Name");
        columnNames.add("Property Value");
    
        // The model is a PropertyEditorTableModel, which the name-check listener below requires of
        // the event source.
        propEditorTableModel = new PropertyEditorTableModel(tableData, columnNames);
        
        propTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
            	try {
					int selectedRow = propTable.getSelectedRow();
					if( selectedRow >= 0 )
                    {
						// Records the selected row's name before any edit, so a duplicate rename
						// can be rolled back to it.
						origValue = (String) propTable.getValueAt(selectedRow, 0);
                    }
				} catch (Exception e1) {
					e1.printStackTrace();
				}
            }
        });
        
        propEditorTableModel.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent evt) {
			    // Every change, including inserts, deletes and value edits, marks the panel dirty
			    // before any filtering.
			    setDirty(true);
			    // DefaultTableModel reports row inserts and removals with ALL_COLUMNS (-1) and
			    // value edits with column 1, so only edits to a name cell go on to the uniqueness
			    // check.
			    if( evt.getColumn() != 0 ) return;
			    
			    // isUnique tests the selected row's name, so this relies on the edited row being
			    // the selected one.
			    if ((evt.getType() != TableModelEvent.DELETE) && (evt.getSource() instanceof PropertyEditorTableModel) && !isUnique())
                {                    
                    int selectedRow = propTable.getSelectedRow();
                    MgmtConsole.getMgmtConsole().notifyMessage(4,
                            "Property with name '"+ propTable.getValueAt(selectedRow, 0) + "' already exists.", true);
                    // Restoring the old name fires another column-0 event; that event passes the
                    // check and lands in the else branch.
                    propTable.setValueAt(origValue, selectedRow, 0);
                }
                else
                {
                    int selectedRow = propTable.getSelectedRow();
                    if( selectedRow >= 0 )
                    {
                        // An accepted name becomes the baseline for the next duplicate check.
                        origValue = (String) propTable.getValueAt(selectedRow, 0);
                    }
                }
			}
        });
    }

    /**
     * Appends a row and selects it.
     */
    public void addRow(String key, String value)
    {
        propEditorTableModel.addRow(new String[]
        {
            key, value
        });
    
        int rowCt = propTable.getRowCount();
    
        // The new row is last, so its index is the count minus one; for example, a table that had
        // 3 rows selects index 3 after the add.
        --rowCt;
    
        propTable.setRowSelectionInterval(rowCt, rowCt);
        Rectangle visible = propTable.getCellRect(rowCt, 0, true);
    
        propTable.scrollRectToVisible(new Rectangle(visible));
    }

    /**
     * Removes the selected rows.
     */
    public void deleteRows()
    {
        int[] selectedRows = propTable.getSelectedRows();
        if (selectedRows.length <= 0)
        {
            return;
        }
    
        // Rows are removed from the highest index down so the lower indices stay valid. For
        // example, a selection of {1, 3} removes row 3 and then row 1, whereas ascending order
        // would shift the former row 4 into index 3.
        for (int i = selectedRows.length - 1; i >= 0; i--)
        {
            propEditorTableModel.removeRow(selectedRows[i]);
        }
    }

    public void clearAll()
    {
        int rCount = propTable.getRowCount();
    
        // This also runs from the last row back, so each index still exists when it is removed.
        for (int i = rCount - 1; i >= 0; i--)
        {
            propEditorTableModel.removeRow(i);
        }
    }

    /**
     * Returns the table contents as name=value lines.
     */
    public StringBuffer getData()
    {
        StringBuffer data = new StringBuffer();
        // Each row becomes one name=value line ending in \n, in table order; an empty table gives
        // an empty buffer.
        for (int i = 0; i < propEditorTableModel.getRowCount() ; i++)
        {
            data.append(propEditorTableModel.getValueAt(i,0));
            data.append("=");
            data.append(propEditorTableModel.getValueAt(i,1));
            data.append("\n");
        }
        return data;
    }

    /**
     * Returns the properties in the table
     * @return 
     *          The properties
     */
    public Properties getProperties()
    {
        Properties props = new Properties();

        for (int i = 0; i < propEditorTableModel.getRowCount() ; i++)
        {
            // Rows with a null or empty name are skipped, and a later row with the same name
            // overwrites an earlier one.
            Object key = propEditorTableModel.getValueAt(i,0);
            Object value = propEditorTableModel.getValueAt(i,1);
                
            //Check nulls
            if ((key != null) && (key.toString().length() > 0))
            {
                props.setProperty(key.toString(), value.toString());
            }
        }

        return props;        
    }

    /**
     * Returns the table
     * @return 
     *          The table
     */
    public JTable getTable()
    {
        return propTable;
    }

    public void setVisibleRows(Dimension numberVisibleRows)
    {
        propTable.setPreferredScrollableViewportSize(numberVisibleRows);
    }

    /**
     * @return Returns the isDirty.
     */
    public boolean isDirty()
    {
        return isDirty;
    }

    /**
     * @param isDirty The isDirty to set.
     */
    public void setDirty(boolean isDirty)
    {
        boolean oldValue = this.isDirty;
        this.isDirty = isDirty;
        // PropertyChangeSupport sends nothing when the old and new values are equal, so repeated
        // setDirty(true) calls notify listeners only once.
        propertyChangeSupport.firePropertyChange(IS_DIRTY_PROPERTY, oldValue, isDirty);
    }

    /**
     * Verify that each property name in the property list is unique
     */
    private boolean isUnique()
    {
        // Compares every other row's name with the selected row's name; rows whose names are null
        // or empty never count as a clash.
        int selectedRow = propTable.getSelectedRow(); 
        for (int i = 0; i < propEditorTableModel.getRowCount() ; i++)
        {
            if (i != selectedRow)
            {
                Object key = propEditorTableModel.getValueAt(i,0);
                if ((key != null) && 
                    (key.toString().length() > 0) && 
                    (key.equals(propTable.getValueAt(selectedRow,0))))
                {
                    return false;                        
                }
            }                
        }        
        return true;
    }

    /**
     * @param propertyChangeListener
     */
    public void addPropChangeListener(PropertyChangeListener propertyChangeListener)
    {
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
    }

    /**
     * @param propListener The propListener to remove.
     */
    public void removePropChangeListener(PropertyChangeListener propListener)
    {
        propertyChangeSupport.removePropertyChangeListener(propListener);
    }
}
