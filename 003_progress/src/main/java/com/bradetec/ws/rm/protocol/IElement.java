package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * A WS-RM protocol element that can be turned into its SOAP form.
 */
public interface IElement
{
    /**
     * Implementations here return their one element, refilled from their fields on each call.
     */
    public MessageElement getSoapElement() throws SOAPException;

    public void addChildElement(MessageElement element) throws SOAPException;
}
