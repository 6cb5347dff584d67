package com.bradetec.mq.gui.adminobjs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;

/**
 * Key handler for the destination table and its editor fields; it moves pending input between the
 * edit fields and the table, and adds or drops the new row on Tab, Up, Page Up, Enter and Escape.
 */
class StoreNodeClosure extends KeyAdapter {
    
    final StoreNode.UI ui; 
    private final StoreNode storeNode; 
    
    StoreNodeClosure(final StoreNode.UI ui, final StoreNode storeNode) {
        this.ui = ui;
        this.storeNode = storeNode;
    }
    
    public void keyPressed(KeyEvent evt) {
        
        // retain the user's pending input
        ui.storeNode.lookupName = ui.storeNode.destNameField.getText();
        ui.storeNode.destName = ui.storeNode.destinationField.getText();
        
        JComponent source = (JComponent)evt.getSource();
        int key = evt.getKeyCode();
        
        switch (key) {
            case KeyEvent.VK_TAB:
                // if the user just tabbed past the last column and the current 
                // destination is valid, add the row to the table
                
                if (ui.storeNode.destinationTable.getSelectedColumn()==2) {
                    // newRow of -1 means no new row is being entered, so the row under the cursor
                    // is an existing one.
                    if (ui.storeNode.newRow == -1) {
                        // an existing row may not be left with an empty destination
                        if (ui.storeNode.destName.trim().equals("")) {
                            // Consuming the Tab and calling stayInRow keeps the focus in the
                            // destination column until a value is typed.
                            evt.consume();
                            ExplorerClient.explorer.stayInRow(ui.storeNode.destinationTable, ui.storeNode.destinationTable.getSelectedRow(), 2);
                            return;
                        }
                    } else if (ExplorerClient.explorer.use11Workarounds && (!evt.isShiftDown())) {
                        // addDestination leaves newRow set when the row cannot be added, so the
                        // check below tells success from failure.
                        ui.addDestination();
                        // if the addition failed because the dest name wasn't
                        // valid, return without managing tab support.
                        if (ui.storeNode.newRow != -1) {
                            return;
                        }
                        ui.storeNode.clearDestEditFields();
                    }
                }
                
                // deal with Shift-Tab and Tab to make it appear as if the editor
                // panels are components in a form
                if (ExplorerClient.explorer.use11Workarounds) {
                    // Shift-Tab still reaches this point, because only a plain Tab tries to add
                    // the row above.
                    ExplorerClient.explorer.tabSupport(ui.storeNode.destinationTable, evt);
                }
                break;
            
            case KeyEvent.VK_UP:
            case KeyEvent.VK_PAGE_UP:
            case KeyEvent.VK_ENTER: 
            
                // Without the workarounds, the edit fields act only on Enter and the table acts
                // only on Up and Page Up; any other pairing returns here untouched.
                if (!ExplorerClient.explorer.use11Workarounds) {
                    if ((source == ui.storeNode.destNameField) || (source == ui.storeNode.destinationField)) {
                        if (key != KeyEvent.VK_ENTER) return;
                    } else if (key == KeyEvent.VK_ENTER) {
                        return;
                    }
                } else {
                    // set the column selection and tell the JTable not to
                    // process the ENTER further
                    if (key == KeyEvent.VK_ENTER) {
                        // Column 0 is selected before consuming, so the next edit starts at the
                        // destination name.
                        ui.storeNode.destinationTable.setColumnSelectionInterval(0, 0);
                        evt.consume();
                    }
                }
                
                // Add the row to the table if necessary
                if (ui.storeNode.newRow != -1)  {
                    ui.addDestination();
                    
                    // if the add failed for some reason, don't perform any additional
                    // processing
                    if (ui.storeNode.newRow != -1) return;
                    
                    ui.storeNode.clearDestEditFields();                
                    
                    // put the selection back to the first row and make sure all
                    // of the table is showing
                    if (key == KeyEvent.VK_ENTER) {
                        // Row 0 is used because the added row's position after sorting is not
                        // known here.
                        ui.storeNode.destinationTable.setRowSelectionInterval(0, 0);
                        ui.storeNode.destinationTable.scrollRectToVisible(ui.storeNode.destinationTable.getCellRect(0, 0, false));
                    } else if (ExplorerClient.explorer.use11Workarounds) {
                        // select the last row
                        ui.storeNode.destinationTable.setRowSelectionInterval(ui.storeNode.destinationTable.getRowCount()-1, ui.storeNode.destinationTable.getRowCount()-1);
                    }
                }
                
                break;

            case KeyEvent.VK_ALT:
                // remember the modifier key until it is released
                ui.storeNode.modifierKey = key;
                break;
            
            case KeyEvent.VK_ESCAPE:
                // user has opted not to enter the new destination
                try {
                    if (ui.storeNode.newRow != -1) {
                        // The edit is cancelled before the row is removed, so the editor never
                        // writes into a row that is gone.
                        ui.storeNode.destinationTable.editingCanceled(new ChangeEvent(ui.storeNode.destinationTable));
                        ui.storeNode.destinationModel.removeRow(ui.storeNode.destinationSelectedRow);
                        ui.storeNode.newRow = -1;
                    }
                    ui.storeNode.destinationSelectedRow = -1;
                } catch (Exception e) {
                    // Any failure while dropping the row is shown to the user and is not thrown
                    // on.
                    ExplorerClient.explorer.displayException(e);
                } finally {
                    // A return in finally ends the handler after every Escape, including one whose
                    // exception was shown.
                    return;
                }
            
            default:    
                // a key was typed while the modifier key was held down:
                // restore the user's pending input afterwards
                if (ui.storeNode.modifierKey == KeyEvent.VK_ALT) {
                    // The empty construct() means finished() only restores the two fields once the
                    // current event has run, after the Alt key has had its effect.
                    new SwingWorker() {
                        public Object construct() {
                            return null;
                        }

                        public void finished() {
                            // restore the user's pending input
                            ui.storeNode.destNameField.setText(ui.storeNode.lookupName);
                            ui.storeNode.destinationField.setText(ui.storeNode.destName);
                        }
                    };

                    // Setting modifierKey to 0 means only the first key after Alt brings the saved
                    // input back.
                    ui.storeNode.modifierKey = 0;
                }
                break;
        }
    }
    
    public void keyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_ALT:
                ui.storeNode.modifierKey = 0;
                break;
                
            default:
                break;
        }
    }
}
