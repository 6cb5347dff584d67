// Stand-in for the management console's connection to the domain's agent manager (outside code we do not have).
package com.bradetec.ma.gui.domain;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Asks which components of the domain are running: a component runs when its MBean is
 * registered with the runtime MBean server.
 */
public class AgentManagerConnection
{
    private final MBeanServerConnection m_mbeanServer;

    public AgentManagerConnection(MBeanServerConnection mbeanServer)
    {
        m_mbeanServer = mbeanServer;
    }

    /** Whether a component deployed from the given configuration is running. */
    public boolean activeComponentExists(String configName)
    {
        try
        {
            String id = configName.substring(configName.lastIndexOf('/') + 1);
            return !m_mbeanServer.queryNames(new ObjectName("*:ID=" + id + ",*"), null).isEmpty();
        }
        catch (Exception ex)
        {
            return false;
        }
    }
}
