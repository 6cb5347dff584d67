/*
 * Wraps a reliable-messaging AcksTo element that carries an endpoint reference. One constructor
 * makes an empty element in the namespace from the constants. The other takes a received element
 * and parses it into an endpoint reference. getSoapElement rebuilds the children from the current
 * address, and toSOAPEnvelope puts the result first under a given parent.
 */
package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.util.AddressingUtils;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;

public class AcksTo extends MessageElement implements IElement
{
    
    /**
     * Gives the namespace URI for a new element; only the constants constructor sets it.
     */
    private Constants RMConstants;
    
    private MessageElement acksTo;
    private EndpointReference address;
    
    public AcksTo(Constants constants)
    {
        RMConstants = constants;
        acksTo = new MessageElement(RMConstants.getNSURI(), "AcksTo");
    }
    public AcksTo(MessageElement e)
    {
        acksTo = e;
        try {
            // If parsing fails, the stack trace is printed and address stays null.
            address = new EndpointReference( e );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public MessageElement getSoapElement() throws SOAPException
    {       
        try {
            // Clearing first stops repeated calls from piling up Address children.
            acksTo.detachAllChildren();

            Document doc = XMLUtils.newDocument();
            SOAPBodyElement refElem = new SOAPBodyElement(address.toDOM(doc,"EndpointReference"));
            SOAPElement addressChild =
                acksTo.addChildElement("Address", "wsa", AddressingUtils.getAddressingNamespaceURI());
            // Only the address URI is written out as a wsa Address text node; no other part of the
            // endpoint reference is copied into the element.
            addressChild.addTextNode(address.getAddress().toString());
        }  catch (Exception e) {
            throw new SOAPException(e);}
        
        return acksTo;
    }

    public MessageElement toSOAPEnvelope(MessageElement envelope) throws SOAPException
    {
        if (envelope.getFirstChild() != null)
        {
            // Inserting before the current first child puts AcksTo ahead of any siblings already
            // under the parent.
            envelope.insertBefore(this.getSoapElement(), envelope.getFirstChild());
        }
        else
        {
            envelope.addChild(this.getSoapElement());
        }
        return envelope;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        acksTo.addChildElement(element);
    }
    public EndpointReference getAddress()
    {
        return address;
    }
    public void setAddress(EndpointReference address)
    {
        this.address = address;
    }

} // end class AcksTo
