// Stand-in for the management console's IPluginFactory (outside code we do not have).
package com.bradetec.ma.plugin;

import java.util.Map;

/**
 * Makes the plugins of one type; its attributes describe the type.
 */
public interface IPluginFactory
{
    PluginAttributes getAttributes();

    /** The factories of the plugins that are children of this factory's plugins. */
    IPluginFactory[] getChildFactories();

    IPlugin newInstance(IPluginContext context, String pluginName, Map attributes) throws Exception;

    /**
     * Makes a plugin; the factory's attributes, then the given ones, become the plugin's
     * attributes, and the product version is recorded among them.
     */
    IPlugin createPlugin(IPluginContext context, String pluginName, String productVersion, Map attributes) throws Exception;
}
