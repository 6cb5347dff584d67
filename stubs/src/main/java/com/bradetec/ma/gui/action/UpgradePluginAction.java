// Stand-in for the management console's UpgradePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Upgrading a configuration to a newer product version; the console stand-in knows one version
 * only, so it tells the user there is nothing to upgrade.
 */
public class UpgradePluginAction extends BasicPluginAction
{
    public UpgradePluginAction(IPlugin plugin)
    {
        super(plugin, "plugin.upgrade");
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
        MgmtConsole.getMgmtConsole().notifyMessage(2, getPlugin().getPluginPath() + " is at the current version", null, true);
    }
}
