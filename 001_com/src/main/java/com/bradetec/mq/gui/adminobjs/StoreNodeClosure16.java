package com.bradetec.mq.gui.adminobjs;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Rebuilds the password fields whenever the watched component changes state.
 */
class StoreNodeClosure16 implements ChangeListener {
    private final StoreNode.UI ui; 

    StoreNodeClosure16(final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    /**
     * Invoked when the target of the listener has changed its state.
     *
     * @param e  a ChangeEvent object
     */
    public void stateChanged(ChangeEvent e) {
        // configure the password fields
        ui.storeNode.setupPasswordFields();
    }
}
