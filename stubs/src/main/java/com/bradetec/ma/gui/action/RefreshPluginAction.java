// Stand-in for the management console's RefreshPluginAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import com.bradetec.ma.gui.table.IContentPane;
import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IPlugin;

/**
 * Loads a plugin's content again.
 */
public class RefreshPluginAction extends BasicPluginAction
{
    public RefreshPluginAction(IPlugin plugin)
    {
        super(plugin, "plugin.refresh");
    }

    public void actionPerformed(ActionEvent e)
    {
        IContentPane pane = getPlugin().getPluginContentPane();
        if (pane != null)
        {
            pane.refresh();
        }
    }
}
