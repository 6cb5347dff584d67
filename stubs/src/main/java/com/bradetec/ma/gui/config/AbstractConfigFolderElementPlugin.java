// Stand-in for the management console's AbstractConfigFolderElementPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.Map;

import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.IConfigServer;

/**
 * Base of the plugins whose element is kept in a folder of its own: the plugin path is the
 * folder, and the element is "_Default" inside it.
 */
public abstract class AbstractConfigFolderElementPlugin extends AbstractConfigPlugin
{
    public static final String DEFAULT_ELEMENT_NAME = "_Default";

    protected AbstractConfigFolderElementPlugin(IPluginContext pluginContext, String pluginName, Map attributes)
    {
        super(pluginContext, pluginName, attributes);
    }

    public String _getPluginName()
    {
        return DEFAULT_ELEMENT_NAME;
    }

    public String _getPluginPath()
    {
        return getPluginPath() + "/" + _getPluginName();
    }

    /** Deletes the folder with everything in it. */
    public void deletePlugin(IConfigServer server) throws Exception
    {
        getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(server, getPluginPath());
    }
}
