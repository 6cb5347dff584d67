/*
 * Action listener that reads faultTolerantComponent's selected state on each action and passes it
 * to setFaultTolerantEnabled, rather than reading it from the event.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StoreNodeClosure15 implements ActionListener {
    
    private final StoreNode.UI ui; 
    
    StoreNodeClosure15(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void actionPerformed(ActionEvent evt) {
        ui.setFaultTolerantEnabled(ui.storeNode.faultTolerantComponent.isSelected());
    }
}
