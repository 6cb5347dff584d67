/*
 * Copies each item reported to this listener into the delivery panel's ASYNCHRONOUS_DELIVERY_MODE
 * property, then enables cfUpdateButton.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StoreNodeClosure11 implements ItemListener {
    private final StoreNode.UI ui; 
    
    StoreNodeClosure11(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void itemStateChanged(ItemEvent evt) {
        // The cast assumes the combo holds strings.
        ui.storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.ASYNCHRONOUS_DELIVERY_MODE, (String)evt.getItem());
        ui.storeNode.cfUpdateButton.setEnabled(true);
    }
}
