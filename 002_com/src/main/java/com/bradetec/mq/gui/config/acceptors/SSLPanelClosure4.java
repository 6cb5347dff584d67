/*
 * Lets a double-click on a cipher list entry confirm the entry dialog by clicking its default OK
 * button, as if the user pressed it.
 */
package com.bradetec.mq.gui.config.acceptors;

import com.bradetec.ma.gui.util.JButtonPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

class SSLPanelClosure4 extends MouseAdapter
{
    private final SSLPanel.CipherEntryDialog dialog;

    SSLPanelClosure4(SSLPanel.CipherEntryDialog entryDialog)
    {
        dialog = entryDialog;
    }

    public void mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() != 2)
            return;
        
        int i = dialog.m_list.locationToIndex(e.getPoint());
        // locationToIndex returns -1 for an empty list, so such clicks do nothing.
        if (i >= 0)
        {
            JButtonPanel bp = (JButtonPanel)dialog.getButtonPanel();
            // The button is found by the OK action's command; if none matches, the click is
            // ignored.
            JButton ok = bp.getButton(dialog.getDefaultOKAction().getActionCommand());
            if (ok != null)
                ok.doClick();
        }
    }
}
