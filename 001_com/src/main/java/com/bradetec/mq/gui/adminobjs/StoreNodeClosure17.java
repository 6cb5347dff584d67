package com.bradetec.mq.gui.adminobjs;

/**
 * Marks the store node as ready for editing once run.
 */
class StoreNodeClosure17 implements Runnable {
    private final StoreNode.UI ui; 

    StoreNodeClosure17(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void run() {
        ui.storeNode.hackOkToEditFor11 = true;
    }
}
