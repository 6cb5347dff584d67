// Stand-in for the management console's AbstractConfigFolderElementPlugin (outside code we do not have).
package com.bradetec.ma.gui.config;

import java.util.Map;

import com.bradetec.ma.plugin.IPluginContext;
import com.bradetec.mx.config.IConfigServer;

/**
 * Base of the plugins whose element is kept in a folder of its own: the plugin path is the
 * folder, and the element is "_Default" inside it. A configuration file may also store the
 * element at the folder's path itself (the container's broker.conf does); when the folder has
 * no "_Default" but there is an element at its path, that element is the plugin's.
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
        String path = getPluginPath() + "/" + _getPluginName();
        try
        {
            IConfigServer server = getPluginContext().getConfigContext().getConfigServer();
            if (server.loadConfigElement(path) == null && server.loadConfigElement(getPluginPath()) != null)
            {
                return getPluginPath();
            }
        }
        catch (Exception ex)
        {
            // the folder's "_Default" it is
        }
        return path;
    }

    /** Deletes the folder with everything in it. */
    public void deletePlugin(IConfigServer server) throws Exception
    {
        getPluginContext().getConnectionInfo().getConfigServerUtility().deleteBeanPath(server, getPluginPath());
    }
}
