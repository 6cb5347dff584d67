package com.bradetec.mq.gui.propertyeditor;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 *
 * Property editor table model
 */
public class PropertyEditorTableModel extends DefaultTableModel
{

    /**
     * All fields are of type String
     *
     * @see javax.swing.table.TableModel#getColumnClass(int)
     */
    public Class getColumnClass(int col)
    {
        // Every column is reported as String, so the JTable uses its text renderer and editor for
        // all cells.
        return String.class;
    }

    /**
     * Constructor
     */
    public PropertyEditorTableModel(Object[][] data, Object[] columnHeadings)
    {
        super(data, columnHeadings);
    }

    /**
     * Constructor
     */
    public PropertyEditorTableModel(Vector data, Vector columnHeadings)
    {
        super(data, columnHeadings);
    }

    /**
     * Constructor
     */
    public PropertyEditorTableModel()
    {
    }

    /**
     * Constructor
     */
    public PropertyEditorTableModel(Object[] columnHeadings, int rows)
    {
        super(columnHeadings, rows);
    }

    /**
     * All cells editable
     *
     * @see javax.swing.table.TableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(final int row, final int col)
    {
        // Every cell is editable, the name column included; that is why renames are checked for
        // duplicates.
        return true;
    }

}
