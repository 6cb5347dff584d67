/*
 * Mirrors the cipher dialog's list selection into its text field, converting all selected values
 * to one string once each selection change settles.
 */
package com.bradetec.mq.gui.config.acceptors;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SSLPanelClosure3 implements ListSelectionListener
{
    private final SSLPanel.CipherEntryDialog dialog;

    SSLPanelClosure3(SSLPanel.CipherEntryDialog entryDialog)
    {
        dialog = entryDialog;
    }

    public void valueChanged(ListSelectionEvent e)
    {
        boolean adjust = e.getValueIsAdjusting();
        
        // Events fired while a selection is still being adjusted, such as during a drag, are
        // skipped.
        if (adjust == false)
        {
            Object[] selections = dialog.m_list.getSelectedValues();
            dialog.m_field.setText(dialog.sslPanel.convertCipherToString(selections));
        }
    }
}
