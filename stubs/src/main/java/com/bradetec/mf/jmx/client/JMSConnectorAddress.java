// Stand-in for the management framework's JMSConnectorAddress (outside code we do not have).
package com.bradetec.mf.jmx.client;

import java.util.Hashtable;

/**
 * Where and as whom a JMS connector connects: "BrokerURL" (or "ConnectionURLs"), "DefaultUser",
 * "DefaultPassword".
 */
public class JMSConnectorAddress
{
    private final Hashtable m_env;

    public JMSConnectorAddress(Hashtable env)
    {
        m_env = new Hashtable(env);
    }

    public Object getProperty(String name)
    {
        return m_env.get(name);
    }

    public String toString()
    {
        Object url = m_env.get("BrokerURL");
        return String.valueOf(url != null ? url : m_env.get("ConnectionURLs"));
    }
}
