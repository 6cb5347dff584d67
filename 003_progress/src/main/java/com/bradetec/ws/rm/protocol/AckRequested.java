package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:AckRequested header: asks the receiver of the named sequence to acknowledge now.
 */
public class AckRequested implements IElement
{
    private MessageElement ackRequested;
    private Identifier identifier;

    public AckRequested(Constants constants)
    {
        // A header element, so that the cast in toSOAPEnvelope holds.
        ackRequested = new SOAPHeaderElement(constants.getNSURI(), "AckRequested");
    }

    /**
     * Reads a received header; without an Identifier child the field stays null and is left out on
     * output.
     */
    public AckRequested(MessageElement e)
    {
        ackRequested = e;
        MessageElement el = RMNames.child(e, "Identifier");
        if (el != null)
        {
            identifier = new Identifier(el);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        ackRequested.removeContents();
        if (identifier != null)
        {
            ackRequested.addChild(identifier.getSoapElement());
        }
        return ackRequested;
    }

    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // For an instance read from a received element, this cast needs that element to be a
        // SOAPHeaderElement.
        envelope.addHeader((SOAPHeaderElement) getSoapElement());
        return envelope;
    }

    public void addChildElement(MessageElement element)
    {
    }

    public Identifier getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(Identifier identifier)
    {
        this.identifier = identifier;
    }
}
