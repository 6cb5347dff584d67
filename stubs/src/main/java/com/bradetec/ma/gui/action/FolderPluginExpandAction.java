// Stand-in for the management console's FolderPluginExpandAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.AbstractGUIPlugin;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Makes a folder plugin's children (once).
 */
public class FolderPluginExpandAction extends BasicPluginAction
{
    public FolderPluginExpandAction(IPlugin plugin)
    {
        super(plugin, "plugin.expand");
    }

    public void actionPerformed(ActionEvent e)
    {
        if (getPlugin() instanceof AbstractGUIPlugin)
        {
            ((AbstractGUIPlugin)getPlugin()).ensureExpanded();
        }
    }
}
