/*
 * Marks table rows as disconnected after a broker child leaves the tree; treeNodesRemoved queues
 * it on the Swing event thread with the removed child's name.
 */
package com.bradetec.mq.gui.testclient;

//---------------------------------------------------------------------------------------*

class BrokersNode$3 implements Runnable {

        private final String removedNode ;
        private final BrokersNode.ConnectionTableModel model ;

        BrokersNode$3(BrokersNode.ConnectionTableModel ctm, String string) {

            model = ctm ;
            removedNode = string ;
        }

        public void run() {

            for (int i = 0; i < model.brokersNode.connectionTableModel.getRowCount(); i++) {
                // A row matches when the name starts with host:appid.uid built from its cells,
                // e.g. row (h1, APP, u) gives h1:APP.u; the loop does not stop, so every matching
                // row is reset.
                if ((removedNode.startsWith((model.brokersNode.connectionTableModel.getValueAt(i, 1).toString()+":"+
                        model.brokersNode.connectionTableModel.getValueAt(i, 2).toString() +"."+
                        model.brokersNode.connectionTableModel.getValueAt(i, 3).toString())))) {
                    model.brokersNode.connectionTableModel.setValueAt(new Boolean(false), i, 0) ;
                    // A null entry is what Disconnect and Remove read as not connected.
                    model.brokersNode.node.setElementAt(null, i) ;
                    if (i == model.brokersNode.selectedRow) {
                        model.brokersNode.disconnectButton.setEnabled(false) ;
                        model.brokersNode.removeButton.setEnabled(true) ;
                    }
                }
            }
        }
}
