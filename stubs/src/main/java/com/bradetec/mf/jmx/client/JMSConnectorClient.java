// Stand-in for the management framework's JMSConnectorClient (outside code we do not have).
package com.bradetec.mf.jmx.client;

public class JMSConnectorClient
{
}
