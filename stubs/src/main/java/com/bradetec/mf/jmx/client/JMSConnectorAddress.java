// Stand-in for the management framework's JMSConnectorAddress (outside code we do not have).
package com.bradetec.mf.jmx.client;

public class JMSConnectorAddress
{
}
