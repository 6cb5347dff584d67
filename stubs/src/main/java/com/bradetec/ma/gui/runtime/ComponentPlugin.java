// Stand-in for the management console's ComponentPlugin (outside code we do not have).
package com.bradetec.ma.gui.runtime;

import java.util.Map;

import com.bradetec.ma.plugin.IPluginContext;

/**
 * A runtime plugin for a deployed component itself (not one of its parts).
 */
public abstract class ComponentPlugin extends AbstractRuntimePlugin
{
    protected ComponentPlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        super(pluginContext, pluginName, attributes);
    }
}
