// Stand-in for the management framework's IRemoteMBeanServer (outside code we do not have).
package com.bradetec.mf.jmx.client;

public interface IRemoteMBeanServer
{
}
