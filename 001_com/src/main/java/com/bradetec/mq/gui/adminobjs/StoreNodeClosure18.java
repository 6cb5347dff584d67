/*
 * Runnable that, when run, calls clearDestEditFields on the store node reached through the given
 * OnNewDest's ui.
 */
package com.bradetec.mq.gui.adminobjs;

class StoreNodeClosure18 implements Runnable {
    private final StoreNode.UI.OnNewDest onNewDest; 

    StoreNodeClosure18(final StoreNode.UI.OnNewDest onNewDest) {
        this.onNewDest = onNewDest;
    }

    public void run() {
        onNewDest.ui.storeNode.clearDestEditFields();
    }
}
