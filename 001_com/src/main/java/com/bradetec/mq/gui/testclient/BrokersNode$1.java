/*
 * Reacts to row selection in the prior-connections table by loading that row into the entry form
 * and setting the action buttons. The host, Connect ID and user cells (columns 1 to 3) go into
 * their text fields, null cells become empty text, and the password field is always cleared. The
 * Boolean in column 0 picks the live button: connected rows enable Disconnect, all others enable
 * Remove. An empty selection only resets selectedRow to -1, which the Disconnect and Remove
 * handlers test before they act.
 */
package com.bradetec.mq.gui.testclient;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//---------------------------------------------------------------------------------------*

class BrokersNode$1 implements ListSelectionListener {

    /**
     * Panel whose owning node holds the table, fields, buttons and selection index that this
     * listener updates.
     */
    private final BrokersNode.UI ui ;
    BrokersNode$1(BrokersNode.UI ui) {

        this.ui = ui ;
    }

    public void valueChanged(ListSelectionEvent event) {

            ListSelectionModel lsm = (ListSelectionModel) event.getSource() ;

            if (!lsm.isSelectionEmpty()) {
                ui.brokersNode.selectedRow = lsm.getMinSelectionIndex() ;
                if (ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 1) != null) {
                    ui.brokersNode.hostField.setText(ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 1).toString()) ;
                } else {
                        ui.brokersNode.hostField.setText("") ;
                }

                if (ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 2) != null) {
                    ui.brokersNode.appidField.setText(ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 2).toString()) ;
                } else {
                      ui.brokersNode.appidField.setText("") ;
                }

                if (ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 3) != null) {
                    ui.brokersNode.uidField.setText(ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 3).toString()) ;
                } else {
                      ui.brokersNode.uidField.setText("") ;
                }

                ui.brokersNode.passwordField.setText("") ;

                // A null flag counts as not connected, so such a row can be removed but not
                // disconnected.
                Boolean yesNo = (Boolean) ui.brokersNode.connectionTableModel.getValueAt(ui.brokersNode.selectedRow, 0) ;
                if (yesNo !=null && yesNo.booleanValue()) { // yes
                    ui.brokersNode.disconnectButton.setEnabled(true) ;
                    ui.brokersNode.removeButton.setEnabled(false) ;
                } else {
                      ui.brokersNode.disconnectButton.setEnabled(false) ;
                      ui.brokersNode.removeButton.setEnabled(true) ;
                }
            } else {
                  ui.brokersNode.selectedRow = -1 ;
            }
        }
    }

//-----------------------------------------------------------------------------------*
