/*
 * Key handler for the connection table: Tab goes to the test client's tab handling when
 * StaticConstants.use11Workarounds is set, and releasing Delete runs the same removal as the
 * Remove button.
 */
package com.bradetec.mq.gui.testclient;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

//---------------------------------------------------------------------------------------*

class BrokersNode$2 implements KeyListener {

    private final BrokersNode.UI ui ;

    BrokersNode$2(BrokersNode.UI ui) {

        this.ui = ui ;
    }

    public void keyPressed(KeyEvent event)  {

        if (event.getKeyCode() == KeyEvent.VK_TAB && StaticConstants.use11Workarounds) {

            ui.brokersNode.m_parent.getTestClient().tabSupport(ui.brokersNode.connectionTable, event) ;
        }
    }

    public void keyReleased(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_DELETE) {
            // Removal still asks for confirmation and refuses connected rows.
            ui.removePriorConnection() ;
        }
    }

    public void keyTyped(KeyEvent event) {
    }
}
