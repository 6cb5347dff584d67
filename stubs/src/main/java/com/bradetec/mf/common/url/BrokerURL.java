// Stand-in for the management framework's BrokerURL (outside code we do not have).
package com.bradetec.mf.common.url;

public class BrokerURL
{
}
