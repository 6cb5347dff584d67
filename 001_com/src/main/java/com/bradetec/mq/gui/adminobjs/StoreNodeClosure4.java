package com.bradetec.mq.gui.adminobjs;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;

/**
 * Starts editing the clicked cell of the destination table and moves the focus to the editor for
 * that column.
 */
class StoreNodeClosure4 implements TableColumnModelListener {

    final StoreNode.UI ui; 
    private final StoreNode storeNode; 
    
    StoreNodeClosure4(final StoreNode.UI ui, final StoreNode storeNode) {
        this.ui = ui;
        this.storeNode = storeNode;
    }
    
    public void columnAdded(TableColumnModelEvent e) {}
    public void columnMarginChanged(ChangeEvent e) {}
    public void columnMoved(TableColumnModelEvent e) {}
    public void columnRemoved(TableColumnModelEvent e) {}

    /**
     * A column is selected if the Destinations table is not empty
     * and someone clicks on a cell.
     */
    public void columnSelectionChanged(ListSelectionEvent e) {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();

        if ((ui.storeNode.destinationTable.getRowCount()>0)&&(!lsm.isSelectionEmpty())) {
            // Copied into a final local, because the Runnable below reads it after this event
            // returns.
            final int minSelectionIndex = lsm.getMinSelectionIndex();

            // put the cursor in the correct cell and start editing the field
            // after the table has finished processing this event
            SwingUtilities.invokeLater(
                new Runnable() {
                    // Deferred so the table has applied its own row selection before
                    // getSelectedRow is read.
                    public void run() {
                        int row = ui.storeNode.destinationTable.getSelectedRow();
                        
                        // if no row is selected, don't edit anything
                        if ((row>-1) && (minSelectionIndex>-1)) {
                            ui.storeNode.destinationTable.editCellAt(row, minSelectionIndex);
                        }
                        
                        // if a new destination needs to be added, set the
                        // focus to the dest editor
                        if (minSelectionIndex==0) {
                            // The name editor gets the focus only while a new row is being
                            // entered; the type and destination editors always do.
                            if (ui.storeNode.newRow != -1) ui.storeNode.destNameField.requestFocus();
                        }
                        
                        if (minSelectionIndex==1) {
                            ui.storeNode.destinationTypeField.requestFocus();
                        }
                        
                        if (minSelectionIndex==2) {
                            ui.storeNode.destinationField.requestFocus();
                        }
                    }
                }
            );
        }
    }
}
