package com.bradetec.ws.rm.protocol;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

/**
 * The wsrm:TerminateSequence body element: the sender has finished the named sequence.
 */
public class TerminateSequence implements IElement
{
    private Constants RMConstants;
    private MessageElement terminateSequence;
    private Identifier identifier;

    public TerminateSequence(Constants constants)
    {
        RMConstants = constants;
        terminateSequence = new MessageElement(RMConstants.getNSURI(), "TerminateSequence");
    }

    public TerminateSequence(MessageElement e)
    {
        terminateSequence = e;
        RMConstants = RMNames.constantsFor(e);
        MessageElement el = RMNames.child(e, "Identifier");
        if (el != null)
        {
            identifier = new Identifier(el);
        }
    }

    public MessageElement getSoapElement()
    {
        return terminateSequence;
    }

    /**
     * Adds a new TerminateSequence body element holding the identifier.
     */
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // A body is added first because the element goes into it.
        if (envelope.getBody() == null)
        {
            envelope.addBody();
        }
        // This is a new body element, not terminateSequence, so only the identifier is written.
        // Children added through addChildElement do not appear.
        Name name = envelope.createName("TerminateSequence", "wsrm", RMConstants.getNSURI());
        SOAPBodyElement body = (SOAPBodyElement) envelope.getBody().addBodyElement(name);
        if (identifier != null)
        {
            identifier.toSOAPEnvelope(body);
        }
        return envelope;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        terminateSequence.addChildElement(element);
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
