// Stand-in for the management console's GoToConfigurationAction (outside code we do not have).
package com.bradetec.ma.gui.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;

import com.bradetec.ma.gui.util.BasicPluginAction;
import com.bradetec.ma.plugin.IConfigPlugin;

/**
 * Runs its target action, which goes to a configuration in the console's tree.
 */
public class GoToConfigurationAction extends BasicPluginAction
{
    public GoToConfigurationAction(IConfigPlugin plugin, Action target)
    {
        super(plugin, "plugin.goto");
        setTargetAction(target);
        setCheckTargetValue(true);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (getTargetAction() != null)
        {
            getTargetAction().actionPerformed(e);
        }
    }
}
