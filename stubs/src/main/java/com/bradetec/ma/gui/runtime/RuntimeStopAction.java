// Stand-in for the management console's RuntimeStopAction (outside code we do not have).
package com.bradetec.ma.gui.runtime;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.plugin.IRuntimePlugin;

/**
 * Stops a running component after the user confirms.
 */
public class RuntimeStopAction extends RuntimeAction
{
    private final String m_confirmMessage;

    public RuntimeStopAction(IRuntimePlugin owner, String key, String confirmMessage)
    {
        super(owner, key, "stop");
        m_confirmMessage = confirmMessage;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (MgmtConsole.getMgmtConsole().showConfirmDialog(m_confirmMessage, "Stop", JOptionPane.YES_NO_OPTION,
                                                            JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)
        {
            invokeAction();
        }
    }
}
