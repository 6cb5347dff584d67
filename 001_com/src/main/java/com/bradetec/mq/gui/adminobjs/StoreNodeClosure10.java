/*
 * Key listener for cfTable that acts only when use11Workarounds is set, handing Tab to tabSupport
 * and every other key to upDownSupport; with the flag clear the event is left to the table's own
 * handling.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class StoreNodeClosure10 extends KeyAdapter {
    private final StoreNode.UI ui; 
    
    StoreNodeClosure10(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void keyPressed(KeyEvent evt) {
        if (ExplorerClient.explorer.use11Workarounds) {
            switch (evt.getKeyCode()) {
                case KeyEvent.VK_TAB:
                    ExplorerClient.explorer.tabSupport(ui.storeNode.cfTable, evt);
                    break;
                default:
                    ExplorerClient.explorer.upDownSupport(ui.storeNode.cfTable, evt);
                    break;
            }
        }
    }
}
