/*
 * Copies each item reported to this listener into the delivery panel's FLOW_TO_DISK property, then
 * enables cfUpdateButton.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StoreNodeClosure12 implements ItemListener {
    
    private final StoreNode.UI ui; 
    
    StoreNodeClosure12(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void itemStateChanged(ItemEvent evt) {
        // The cast assumes the combo holds strings.
        ui.storeNode.cfDeliveryPanel.setProperty(ConnectionFactoryDescr.FLOW_TO_DISK, (String)evt.getItem());
        ui.storeNode.cfUpdateButton.setEnabled(true);
    }
}
