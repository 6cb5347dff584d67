// Stand-in for the management console's RuntimeAction (outside code we do not have).
package com.bradetec.ma.gui.runtime;

import java.awt.event.ActionEvent;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IRuntimePlugin;

/**
 * An action that runs one operation of a running component; enabled while it runs.
 */
public class RuntimeAction extends BasicPluginAction
{
    private final String m_operation;

    public RuntimeAction(IRuntimePlugin owner, String key, String operation)
    {
        super(owner, key);
        m_operation = operation;
    }

    public String getOperation()
    {
        return m_operation;
    }

    public boolean isEnabled()
    {
        return super.isEnabled()
            && (!(getPlugin() instanceof AbstractRuntimePlugin) || ((AbstractRuntimePlugin)getPlugin()).isComponentAvailable());
    }

    public void actionPerformed(ActionEvent e)
    {
        invokeAction();
    }

    protected Object invokeAction()
    {
        return invokeAction(new Object[0], new String[0], 0);
    }

    /** Runs the operation; a failure is reported with the given severity. */
    protected Object invokeAction(Object[] args, String[] signature, int severity)
    {
        try
        {
            return ((AbstractRuntimePlugin)getPlugin()).invokeAction(m_operation, args, signature);
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(severity == 0 ? MgmtConsole.ERROR : severity,
                "Failed to " + m_operation + " " + getPlugin().getPluginName(), ex.getCause() instanceof Exception ? ex.getCause() : ex, true);
            return null;
        }
    }
}
