// Stand-in for the management console's IRuntimeContext (outside code we do not have).
package com.bradetec.ma.plugin;

import javax.management.MBeanServerConnection;

/**
 * The runtime side of a console connection: the plugin factories of the runtime types and the
 * MBean server the running components are reached through.
 */
public interface IRuntimeContext
{
    IPluginFactory getPluginFactory(String type, String configVersion, String productVersion);

    MBeanServerConnection getMBeanServerConnection();
}
