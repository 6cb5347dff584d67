// Stand-in for the management console's RuntimeBean (outside code we do not have).
package com.bradetec.ma.gui.runtime.propsheets;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

/**
 * The model of a runtime property sheet: the attributes of a running component's MBean, named
 * by its runtime id. A failure to reach it comes as an IllegalArgumentException whose cause is
 * the failure.
 */
public class RuntimeBean
{
    private final MBeanServerConnection m_mbeanServer;
    private final String m_runtimeName;
    private final String m_runtimeID;

    public RuntimeBean(MBeanServerConnection mbeanServer, String runtimeName, String runtimeID)
    {
        m_mbeanServer = mbeanServer;
        m_runtimeName = runtimeName;
        m_runtimeID = runtimeID;
    }

    public RuntimeBean(IRemoteMBeanServer mbeanServer, String runtimeName, String runtimeID)
    {
        this((MBeanServerConnection)(Object)mbeanServer, runtimeName, runtimeID);
    }

    public String getRuntimeName()
    {
        return m_runtimeName;
    }

    public String getRuntimeID()
    {
        return m_runtimeID;
    }

    public Object getAttribute(String name)
    {
        try
        {
            return m_mbeanServer.getAttribute(new ObjectName(m_runtimeID), name);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("cannot read " + name + " of " + m_runtimeID, ex);
        }
    }

    public void setAttribute(String name, Object value)
    {
        try
        {
            m_mbeanServer.setAttribute(new ObjectName(m_runtimeID), new Attribute(name, value));
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("cannot set " + name + " of " + m_runtimeID, ex);
        }
    }

    public Object invoke(String operation, Object[] args, String[] signature) throws Exception
    {
        return m_mbeanServer.invoke(new ObjectName(m_runtimeID), operation, args, signature);
    }
}
