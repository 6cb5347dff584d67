/*
 * Concrete property component that builds the table model from the given properties and shows the
 * table in a scroll pane that fills the panel.
 */
package com.bradetec.mq.gui.propertyeditor;

import com.bradetec.ma.plugin.IPluginContext;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Property editor component showing the table in a scroll pane.
 */
public class SimplePropertyEditorComponent extends PropertyEditorComponent {

    /**
     * Default class constructor
     */
    public SimplePropertyEditorComponent() {
        this(null);
    }
    
    /**
     * Class constructor
     */
    public SimplePropertyEditorComponent(IPluginContext pluginContext) {
        super(pluginContext);
    }
    
    /**
     * Initializes the expression table.
     */
    public void makeExpressionTable(Properties props)
    {
        setLayout(new BorderLayout());
        buildTableModel(props);
        // buildTableModel must run first, because it is what creates propEditorTableModel.
        propTable.setModel(propEditorTableModel);
    
        // Multiple-interval selection lets deleteRows remove several non-adjacent rows in one
        // action.
        propTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    
        // Adds eight pixels of padding to the font size; for example, a 12-point font gives
        // 20-pixel rows.
        final int minimumRowHeight = propTable.getFont().getSize() + 8;
        propTable.setRowHeight(minimumRowHeight);
    
        JScrollPane tableScrollPane = new JScrollPane(propTable);
    
        add(tableScrollPane, BorderLayout.CENTER);
    }

}
