package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:Sequence header of an application message: sequence id, message number and the
 * optional LastMessage marker.
 */
public class Sequence implements IElement
{
    /**
     * The WS-RM version of this header; for a received header it follows the element's namespace.
     */
    private Constants RMConstants;
    private MessageElement sequence;
    private Identifier identifier;
    private MessageNumber messageNumber;
    private LastMessage lastMessage;

    public Sequence(Constants constants)
    {
        RMConstants = constants;
        // A header element, so that the cast in toSOAPEnvelope holds.
        sequence = new SOAPHeaderElement(RMConstants.getNSURI(), "Sequence");
    }

    public Sequence(MessageElement e)
    {
        sequence = e;
        // An element in neither WS-RM namespace gets the 2005/02 constants.
        RMConstants = RMNames.constantsFor(e);
        // Each child is optional; a missing one stays null and is left out on output.
        MessageElement el = RMNames.child(e, "Identifier");
        if (el != null)
        {
            identifier = new Identifier(el);
        }
        el = RMNames.child(e, "MessageNumber");
        if (el != null)
        {
            messageNumber = new MessageNumber(el);
        }
        el = RMNames.child(e, "LastMessage");
        if (el != null)
        {
            lastMessage = new LastMessage(el);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt in the order Identifier, MessageNumber, LastMessage, so repeated
        // calls do not duplicate them.
        sequence.removeContents();
        if (identifier != null)
        {
            sequence.addChild(identifier.getSoapElement());
        }
        if (messageNumber != null)
        {
            sequence.addChild(messageNumber.getSoapElement());
        }
        if (lastMessage != null)
        {
            sequence.addChild(lastMessage.getSoapElement());
        }
        return sequence;
    }

    /**
     * Adds this Sequence as a header block of the envelope.
     */
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // For a Sequence read from a received element, this cast needs that element to be a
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

    public MessageNumber getMessageNumber()
    {
        return messageNumber;
    }

    public void setMessageNumber(MessageNumber messageNumber)
    {
        this.messageNumber = messageNumber;
    }

    public LastMessage getLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(LastMessage lastMessage)
    {
        this.lastMessage = lastMessage;
    }
}
