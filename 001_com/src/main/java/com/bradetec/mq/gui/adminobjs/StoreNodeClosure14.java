/*
 * Action listener that passes the current selected state of localStoreComponent to
 * setLocalStoreEnabled each time the component fires an action.
 */
package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StoreNodeClosure14 implements ActionListener {
    private final StoreNode.UI ui; 
    
    StoreNodeClosure14(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void actionPerformed(ActionEvent evt) {
        ui.setLocalStoreEnabled(ui.storeNode.localStoreComponent.isSelected());
    }
}
