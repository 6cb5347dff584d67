// Stand-in for the management framework's IRemoteMBeanServer (outside code we do not have).
package com.bradetec.mf.jmx.client;

import javax.management.AttributeList;
import javax.management.ObjectName;

/**
 * A connection to the MBeans (components) of a domain.
 */
public interface IRemoteMBeanServer
{
    Object invoke(ObjectName name, String operation, Object[] params, String[] signature) throws Exception;

    Object getAttribute(ObjectName name, String attribute) throws Exception;

    AttributeList getAttributes(ObjectName name, String[] attributes) throws Exception;

    void setAttribute(ObjectName name, javax.management.Attribute attribute) throws Exception;

    boolean isConnected();
}
