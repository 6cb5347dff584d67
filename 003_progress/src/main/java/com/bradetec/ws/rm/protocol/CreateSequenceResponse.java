/*
 * Models a CreateSequenceResponse with optional Identifier, Expires and Accept parts. One
 * constructor starts empty in the given namespace; the other wraps a received body element and
 * builds each part from the child with the matching name. toSOAPEnvelope adds a new
 * wsrm:CreateSequenceResponse body element and has each present part append itself. getSoapElement
 * returns the stored element as it is.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

public class CreateSequenceResponse implements IElement
{
    private Constants RMConstants;
    
    private MessageElement createSequenceResponse;
    private Identifier identifier;
    private Expires expires;
    private Accept accept;
    
    public CreateSequenceResponse(Constants constants)
    {
        RMConstants = constants;

        createSequenceResponse = new MessageElement(RMConstants.getNSURI(), "CreateSequenceResponse");
    }

    public CreateSequenceResponse(SOAPBodyElement body)
    {
        createSequenceResponse = body;
        
        // Unrecognised children are skipped; a repeated name keeps the last one seen.
        Iterator createSeqRespElemChildren = body.getChildElements();
        while (createSeqRespElemChildren.hasNext())
        {
            MessageElement el = (MessageElement)createSeqRespElemChildren.next();
            if (el.getName().equals("Identifier"))
            {
                identifier = new Identifier(el);
            }
            else if (el.getName().equals("Expires"))
            { 
                expires = new Expires(el);
            }
            else if (el.getName().equals("Accept"))
            {
                accept = new Accept(el);
            }
        }

    }

    /**
     * Nothing is rebuilt here: the element holds only what parsing or addChildElement put in it,
     * so values set through the setters do not appear.
     */
    public MessageElement getSoapElement()
    {
        //need to add check for detached for identifier, accept and expires
        return createSequenceResponse;
    }
    
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // A body is added when missing so the new element has somewhere to go.
        if (envelope.getBody() == null)
		{
			envelope.addBody();
		}
		Name sequenceElementName = envelope.createName(
                "CreateSequenceResponse", 
                "wsrm",
                RMConstants.getNSURI());
		        
		SOAPBodyElement body = (SOAPBodyElement)envelope.getBody().addBodyElement(sequenceElementName);
        // The order of these calls gives the child order: Identifier, then Expires, then Accept.
        if(identifier != null) {
            identifier.toSOAPEnvelope(body);
        }
        if(expires != null) {
            expires.toSOAPEnvelope(body);
        }
        if(accept != null) {
            accept.toSOAPEnvelope(body);
        }

        return envelope;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        // Appends straight to the stored element and leaves the identifier, expires and accept
        // fields untouched.
        createSequenceResponse.addChildElement(element);
    }
    public Identifier getIdentifier()
    {
        return identifier;
    }
    public void setIdentifier(Identifier id)
    {
        this.identifier = id;
    }
    public Expires getExpires()
    {
        return expires;
    }
    public void setExpires(Expires exp)
    {
        this.expires = exp;
    }
    public Accept getAccept()
    {
        return accept;
    }
    public void setAccept(Accept a)
    {
        this.accept = a;
    }

}// end class CreateSequenceResponse
