// Stand-in for the management console's BasicPluginAction (outside code we do not have).
package com.bradetec.ma.gui.util;

import com.bradetec.ma.plugin.IPlugin;
import com.bradetec.ma.plugin.IPluginContext;

/**
 * An action on a plugin (a node of the console's tree).
 */
public class BasicPluginAction extends BasicGuiAction
{
    private final IPlugin m_plugin;

    public BasicPluginAction(IPlugin plugin, String key)
    {
        super(key);
        m_plugin = plugin;
    }

    public IPlugin getPlugin()
    {
        return m_plugin;
    }

    /** The context of the plugin the action works on. */
    public IPluginContext getContext()
    {
        return m_plugin.getPluginContext();
    }
}
