// Stand-in for the management console's DeletePluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.tree.MutableTreeNode;

import com.bradetec.ma.gui.MgmtConsole;
import com.bradetec.ma.gui.config.AbstractConfigPlugin;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Deletes a configuration (after the user confirms) through its plugin's deletePlugin.
 */
public class DeletePluginAction extends BasicPluginAction
{
    public DeletePluginAction(IPlugin plugin)
    {
        this(plugin, "plugin.delete");
    }

    public DeletePluginAction(IPlugin plugin, String key)
    {
        super(plugin, key);
    }

    public void actionPerformed(ActionEvent e)
    {
        IPlugin plugin = getPlugin();
        if (MgmtConsole.getMgmtConsole().showConfirmDialog("Delete " + plugin.getPluginPath() + "?", "Delete",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        {
            return;
        }
        try
        {
            if (plugin instanceof AbstractConfigPlugin)
            {
                ((AbstractConfigPlugin)plugin).deletePlugin(plugin.getPluginContext().getConfigContext().getConfigServer());
            }
            if (plugin.getParent() instanceof MutableTreeNode)
            {
                ((MutableTreeNode)plugin.getParent()).remove(plugin);
            }
        }
        catch (Exception ex)
        {
            MgmtConsole.getMgmtConsole().notifyMessage(4, "Failed to delete " + plugin.getPluginPath(), ex, true);
        }
    }
}
