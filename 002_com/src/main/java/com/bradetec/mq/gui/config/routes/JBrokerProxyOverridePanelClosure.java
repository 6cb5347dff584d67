/*
 * Relays every edit notification from a text document to the dependent broker proxy field adapter,
 * which fires a change event for each one.
 */
package com.bradetec.mq.gui.config.routes;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class JBrokerProxyOverridePanelClosure implements DocumentListener
{
    private final JBrokerProxyOverridePanel.JDependentBrokerProxyFieldAdapter adapter;
    
    JBrokerProxyOverridePanelClosure(JBrokerProxyOverridePanel.JDependentBrokerProxyFieldAdapter adapter)
    {
        this.adapter = adapter;
    }
    
    public void changedUpdate(DocumentEvent e)
    {
        adapter.fireChangeEvent();
        // Only attribute changes also pass the adapter's current view value back into its own
        // setter; inserts and removals just fire the event.
        adapter.setViewAspectValue(adapter.getViewAspectValue());
    }

    public void insertUpdate(DocumentEvent e)
    {
        adapter.fireChangeEvent();
    }

    public void removeUpdate(DocumentEvent e)
    {
        adapter.fireChangeEvent();
    }

}
