// Stand-in for the management console's RenamePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Asks for a new name and renames the configuration through its plugin's renamePlugin.
 */
public class RenamePluginAction extends BasicPluginAction
{
    public RenamePluginAction(IPlugin plugin)
    {
        super(plugin, "plugin.rename");
    }

    public void actionPerformed(ActionEvent e)
    {
        IPlugin plugin = getPlugin();
        String name = JOptionPane.showInputDialog(MgmtConsole.getMgmtConsole(), "New name:", plugin.getPluginName());
        if (name == null || name.trim().length() == 0 || !(plugin instanceof AbstractConfigPlugin))
        {
            return;
        }
        String path = plugin.getPluginPath();
        String newPath = path.substring(0, path.lastIndexOf('/') + 1) + name.trim();
        try
        {
            AbstractConfigPlugin configPlugin = (AbstractConfigPlugin)plugin;
            configPlugin.renamePlugin(plugin.getPluginContext().getConfigContext().getConfigServer(), newPath);
            configPlugin.setPluginName(name.trim());
            configPlugin.refresh();
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to rename " + path, ex, true);
        }
    }
}
