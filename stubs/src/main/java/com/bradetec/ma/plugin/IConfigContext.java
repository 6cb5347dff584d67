// Stand-in for the management console's IConfigContext (outside code we do not have).
package com.bradetec.ma.plugin;

import com.bradetec.mx.config.IConfigServer;

/**
 * The configuration side of a console connection: the config server and the plugin factories
 * of the config types.
 */
public interface IConfigContext
{
    IConfigServer getConfigServer();

    IPluginFactory getPluginFactory(String type, String configVersion, String productVersion);
}
