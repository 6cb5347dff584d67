/*
 * Runnable that sets hackOkToEditFor11 to true on the store node of the given destination table
 * model when run.
 */
package com.bradetec.mq.gui.adminobjs;

class StoreNodeClosure19 implements Runnable {
    private final StoreNode.DestTableModel destModel; 
    
    StoreNodeClosure19(final StoreNode.DestTableModel destModel) {
        this.destModel = destModel;
    }
    
    public void run() {
        destModel.storeNode.hackOkToEditFor11 = true;
    }
}
