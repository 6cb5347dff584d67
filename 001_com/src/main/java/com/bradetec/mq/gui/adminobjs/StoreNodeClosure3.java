package com.bradetec.mq.gui.adminobjs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StoreNodeClosure3 implements ActionListener {

    private final StoreNode.UI ui; 

    StoreNodeClosure3 (final StoreNode.UI ui) {
        this.ui = ui;
    }
    
    public void actionPerformed(ActionEvent evt) {
        // examine the destination type JComboBox to see if the
        // Durable/Transient button should be enabled or disabled
        int index = ui.storeNode.destinationTypeField.getSelectedIndex();
        ui.enableTBButton(index==0);
    }
}
