// Stand-in for the management framework's AbstractProxy, the base of runtime proxies (outside code we do not have).
package com.bradetec.mf.mgmtapi.runtime.impl;

import javax.management.ObjectName;

import com.bradetec.mf.jmx.client.JMSConnectorClient;

/**
 * Base of a proxy for one component: the connector and the component's name.
 */
public abstract class AbstractProxy
{
    protected final JMSConnectorClient m_connector;
    protected final ObjectName m_objectName;

    protected AbstractProxy(JMSConnectorClient connector, ObjectName objectName)
    {
        m_connector = connector;
        m_objectName = objectName;
    }
}
