/*
 * Item listener for the connection factory type choice that enables, disables and resets editor
 * and delivery panel fields to suit the chosen type. The type is read from the prefix of the
 * selected item's string, tested in a fixed order. Each branch sets the enabled state of the
 * fields it governs, and unchecks or blanks some fields so that a value picked for an earlier type
 * is not kept.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StoreNodeClosure13 implements ItemListener {
    
    private final StoreNode.UI ui; 
    
    StoreNodeClosure13(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    /**
     * Prefix order matters: "XAConnection..." starts with "XA", not "Connection", so it reaches
     * the XA branch, and any item matching none of "Connection", "XA" or "Queue" falls through to
     * the non-XA topic settings. There is no getStateChange check, so a deselect event is handled
     * too, and the select event that follows then sets the final state.
     */
    public void itemStateChanged(ItemEvent evt) {
        
        if (((String)evt.getItem()).startsWith("Connection")) {
            // make sure everything is enabled
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.SEQUENTIAL, true);
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOAD_BALANCING, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, true);
            // The prefetch and delivery count fields are blanked even though they stay enabled, so
            // values typed for another type are not carried over.
            ui.storeNode.prefetchCount.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, true);
            ui.storeNode.prefetchThreshold.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, true);
            ui.storeNode.maxDeliveryCount.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, true);
            
        } else if (((String)evt.getItem()).startsWith("XA")) {
            // disable load balancing and sequential stuff
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.SEQUENTIAL, false);
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOAD_BALANCING, false);
            // Besides being disabled, the load balancing and sequential checkboxes are unchecked,
            // so neither stays checked from an earlier type.
            ui.storeNode.lbComponent.setSelected(false);
            ui.storeNode.sequentialComponent.setSelected(false);
                        
            // An item such as "XATopicConnectionFactory" fails this test and matches "XATopic"
            // below; anything else starting with "XA" is treated as a queue factory.
            if (((String)evt.getItem()).startsWith("XAConnection")) {
                // enable all delivery options
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, true);
            } else if (((String)evt.getItem()).startsWith("XATopic")) {
                // disable the prefetch and delivery count settings
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, false);
                // Each disabled numeric field is also blanked so it keeps no earlier value.
                ui.storeNode.prefetchCount.setText("");
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, false);
                ui.storeNode.maxDeliveryCount.setText("");
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, false);
                ui.storeNode.prefetchThreshold.setText("");
             } else { // XAQueue type
                // disable delivery options
                ui.storeNode.brokerSelectors.setSelected(false);
                // brokerSelectors is unchecked before its entry is disabled, and
                // durableMessageOrder likewise at the end, so neither option stays on while greyed
                // out; the prefetch and delivery count fields stay enabled with their text
                // untouched.
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, false);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, false);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, true);
                ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, false);
                ui.storeNode.durableMessageOrder.setSelected(false);
            }
        } else if (((String)evt.getItem()).startsWith("Queue")) {
            ui.storeNode.brokerSelectors.setSelected(false);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, false);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, false);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, false);
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.SEQUENTIAL, true);
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOAD_BALANCING, true);
            ui.storeNode.durableMessageOrder.setSelected(false);
        } else {
            // non-XA Topic type
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.SEQUENTIAL, true);
            // Reached for any item not matched above; prefetch, threshold and max delivery count
            // are disabled and blanked while the other options are enabled.
            ui.storeNode.cfEditorPanel.setEnabled(ConnectionFactoryDescr.LOAD_BALANCING, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.BROKER_SELECTORS, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.FLOW_TO_DISK, true);
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_COUNT, false);
            ui.storeNode.prefetchCount.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.PREFETCH_THRESHOLD, false);
            ui.storeNode.prefetchThreshold.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.MAX_DELIVERY_COUNT, false);
            ui.storeNode.maxDeliveryCount.setText("");
            ui.storeNode.cfDeliveryPanel.setEnabled(ConnectionFactoryDescr.DURABLE_MESSAGE_ORDER, true);
         }
    }
}
