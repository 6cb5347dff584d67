package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:Offer part of a CreateSequence: the id (and optional expiry) of a sequence that the
 * requester offers for messages flowing back to it.
 */
public class Offer implements IElement
{
    private MessageElement offer;
    private Identifier identifier;
    private Expires expires;

    public Offer(Constants constants)
    {
        offer = new MessageElement(constants.getNSURI(), "Offer");
    }

    /**
     * Reads a received Offer; Identifier and Expires are each optional, and a missing one stays
     * null.
     */
    public Offer(MessageElement e)
    {
        offer = e;
        MessageElement el = RMNames.child(e, "Identifier");
        if (el != null)
        {
            identifier = new Identifier(el);
        }
        el = RMNames.child(e, "Expires");
        if (el != null)
        {
            expires = new Expires(el);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Rebuilt on each call in the order Identifier, then Expires, whatever order the received
        // element had; null parts are left out.
        offer.removeContents();
        if (identifier != null)
        {
            offer.addChild(identifier.getSoapElement());
        }
        if (expires != null)
        {
            offer.addChild(expires.getSoapElement());
        }
        return offer;
    }

    public MessageElement toSOAPEnvelope(MessageElement envelope) throws SOAPException
    {
        envelope.addChild(getSoapElement());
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

    public Expires getExpires()
    {
        return expires;
    }

    public void setExpires(Expires expires)
    {
        this.expires = expires;
    }
}
