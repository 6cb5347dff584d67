/*
 * Models a CreateSequence request with optional AcksTo, Expires and Offer parts. One constructor
 * starts empty in the given namespace; the other wraps a received body element and builds each
 * part from the child with the matching name. getSoapElement rebuilds the stored element from
 * whichever parts are set. toSOAPEnvelope instead adds a fresh wsrm:CreateSequence body element
 * and lets each present part append itself there.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

public class CreateSequence implements IElement
{
    /**
     * Namespace source, set only by the constants constructor and read when new elements are
     * built.
     */
    private Constants RMConstants;
    
    private MessageElement createSequence;
    private AcksTo acksTo;
    private Expires expires;
    private Offer offer;
    
    public CreateSequence(Constants constants)
    {
        RMConstants = constants;

        createSequence = new MessageElement(RMConstants.getNSURI(), "CreateSequence");
    }

    public CreateSequence(SOAPBodyElement body)
    {
        createSequence = body;
        
        // Children whose names match none of the three are skipped; if a name repeats, the last
        // match wins.
        Iterator createSeqElemChildren = body.getChildElements();
        while (createSeqElemChildren.hasNext())
        {
            MessageElement el = (MessageElement)createSeqElemChildren.next();
            if (el.getName().equals("AcksTo"))
            {
                acksTo = new AcksTo(el);
            }
            else if (el.getName().equals("Expires"))
            {

                expires = new Expires(el);
            }
            else if (el.getName().equals("Offer"))
            {
                offer = new Offer(el);
            }
        }

    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Detaching first means a second call does not add each part twice.
        createSequence.detachAllChildren();
        if(acksTo != null) {
            createSequence.addChildElement(acksTo.getSoapElement());
        }
        if(expires != null) {
            createSequence.addChildElement(expires.getSoapElement());
        }
        if(offer != null) {
            createSequence.addChildElement(offer.getSoapElement());
        }

        return createSequence;
    }
    
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // A body is added when missing so the new body element has a parent.
        if (envelope.getBody() == null)
		{
			envelope.addBody();
		}
		Name sequenceElementName = envelope.createName(
                "CreateSequence", 
                "wsrm",
                RMConstants.getNSURI());
		        
		SOAPBodyElement body = (SOAPBodyElement)envelope.getBody().addBodyElement(sequenceElementName);
        // Call order sets child order: AcksTo goes in while the body is empty, then Expires is
        // appended after it, then Offer.
        if(acksTo != null) {
            acksTo.toSOAPEnvelope(body);
        }
        if(expires != null) {
            expires.toSOAPEnvelope(body);
        }
        if(offer != null) {
            offer.toSOAPEnvelope(body);
        }

        return envelope;
    }
    
    /**
     * Does nothing; parts come only from parsing or the setters.
     */
    public void addChildElement(MessageElement element)
    {
    }

    public Expires getExpires()
    {
        return expires;
    }

    public void setExpires(Expires expires)
    {
        this.expires = expires;
    }

    public AcksTo getAcksTo()
    {
        return acksTo;
    }

    public void setAcksTo(AcksTo acksTo)
    {
        this.acksTo = acksTo;
    }

    public Offer getOffer()
    {
        return offer;
    }

    public void setOffer(Offer offer)
    {
        this.offer = offer;
    }

}// end class CreateSequence
