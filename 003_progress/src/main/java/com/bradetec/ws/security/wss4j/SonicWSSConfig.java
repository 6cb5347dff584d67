package com.bradetec.ws.security.wss4j;

import javax.xml.namespace.QName;

import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.processor.Processor;

/**
 * WSS4J configuration of the broker: timestamps and username tokens are read by the broker's own
 * processors (which record their results for the policy checks); every other header element by
 * WSS4J's.
 */
public class SonicWSSConfig extends WSSConfig
{
    public SonicWSSConfig()
    {
        super();
    }

    public Processor getProcessor(QName el) throws WSSecurityException
    {
        // Each call creates a new processor, so no two header elements or messages share one of
        // the broker's processor instances.
        if (el.equals(WSSecurityEngine.timeStamp))
        {
            return new com.bradetec.ws.security.wss4j.processor.TimestampProcessor();
        }
        if (el.equals(WSSecurityEngine.usernameToken))
        {
            return new com.bradetec.ws.security.wss4j.processor.UsernameTokenProcessor();
        }
        // Every other element, such as a signature or an encrypted key, uses WSS4J's default
        // processor mapping.
        return super.getProcessor(el);
    }
}
