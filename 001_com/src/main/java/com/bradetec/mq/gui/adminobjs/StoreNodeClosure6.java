package com.bradetec.mq.gui.adminobjs;

import java.text.Collator;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Row selection listener; selecting another row while a new row is being entered adds that row, as
 * Enter would.
 */
class StoreNodeClosure6 implements ListSelectionListener {
    /**
     * Set while addDestination runs, so the selection events it fires do not try to add the row a
     * second time.
     */
    boolean ignoreEvent;

    final StoreNode.UI ui; 
    private final StoreNode storeNode; 
    
    StoreNodeClosure6(final StoreNode.UI ui, final StoreNode storeNode) {
        this.ui = ui;
        this.storeNode = storeNode;
        this.ignoreEvent = false;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        ListSelectionModel lsm = (ListSelectionModel)e.getSource();

        if ((ui.storeNode.destinationTable.getRowCount()>0)&&(!lsm.isSelectionEmpty())) {
            String type;
            boolean newRowAdded = false;
            ui.storeNode.destinationSelectedRow = lsm.getMinSelectionIndex();
            final int addRow = ui.storeNode.destinationSelectedRow;
            // The selected row's name is saved before the add, because sorting can shift the rows.
            final String savedDest = (String)ui.storeNode.destinationTable.getValueAt(addRow, 0);

            // if the user is entering a new destination and another row gets
            // selected, treat the selection of the other row the same
            // as pressing ENTER
            if ((ui.storeNode.newRow != -1) && (ui.storeNode.newRow != addRow) && (!ignoreEvent)) {
                newRowAdded = true;

                if (ExplorerClient.explorer.use11Workarounds) {
                    // With the workarounds, the typed values are read from the table row, not from
                    // the edit fields.
                    ui.storeNode.lookupName = (String)ui.storeNode.destinationTable.getValueAt(ui.storeNode.newRow, 0);
                    ui.storeNode.destName = (String)ui.storeNode.destinationTable.getValueAt(ui.storeNode.newRow, 2);
                } else {
                    // pull out the fields of the row that has been entered
                    ui.storeNode.lookupName = ui.storeNode.destNameField.getText();
                    ui.storeNode.destName =  ui.storeNode.destinationField.getText();
                }

                // set the values of the replicated row
                ui.storeNode.destNameField.setText(ui.storeNode.lookupName);
                ui.storeNode.destinationField.setText(ui.storeNode.destName);

                // add the new row to the table
                ignoreEvent = true;
                try {
                    ui.addDestination();
                } catch (Exception ex) {
                    ExplorerClient.explorer.displayException(ex);
                }
            }
            // Cleared even when the add throws, so a failed add does not block later selections.
            ignoreEvent= false;

            // if the user is not in the process of entering a row, update
            // the selection once the table has sorted the rows
            if (ui.storeNode.newRow == -1) {
                final boolean adding = newRowAdded;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if ((ui.storeNode.newRow == -1) && adding) {
                            
                            Collator col = Collator.getInstance();
                            
                            // This runs after the table has re-sorted. A new name that collates
                            // before the saved one pushes the selected row down by one; for
                            // example, adding "A" above a selected "B" at row 3 moves "B" to row
                            // 4.
                            if (col.getCollationKey(ui.storeNode.lookupName).compareTo(col.getCollationKey(savedDest)) < 0) {
                                ui.storeNode.destinationTable.setRowSelectionInterval(addRow+1, addRow+1);
                            } else {
                                ui.storeNode.destinationTable.setRowSelectionInterval(addRow, addRow);
                            }
                        }
                        
                        // update the table cell editor
                        ui.storeNode.lookupName = (String)ui.storeNode.destinationTable.getValueAt(ui.storeNode.destinationSelectedRow, 0);
                        ui.storeNode.destName = (String)ui.storeNode.destinationTable.getValueAt(ui.storeNode.destinationSelectedRow, 2);
                    }
                });
            }

            // determine whether or not the Durable/Transient panel needs
            // to be enabled
            type = (String)ui.storeNode.destinationTable.getValueAt(addRow, 1);
            // Only a row whose type is exactly "Topic" enables the Durable/Transient button.
            ui.enableTBButton(type.compareTo("Topic")==0);
        }
    }
}
