package com.bradetec.ws.rm.protocol;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

/**
 * The wsrm:Accept part of a CreateSequenceResponse: the offered sequence is accepted, and its
 * acknowledgements go to the AcksTo it holds.
 */
public class Accept implements IElement
{
    private MessageElement accept;
    private AcksTo acksTo;

    public Accept(Constants constants)
    {
        accept = new MessageElement(constants.getNSURI(), "Accept");
    }

    /**
     * Reads a received Accept. Without an AcksTo child the field stays null and getSoapElement
     * writes an empty Accept.
     */
    public Accept(MessageElement e)
    {
        accept = e;
        MessageElement el = RMNames.child(e, "AcksTo");
        if (el != null)
        {
            acksTo = new AcksTo(el);
        }
    }

    public MessageElement getSoapElement() throws SOAPException
    {
        // Children are rebuilt from the fields on each call, so calling it twice does not add
        // AcksTo twice.
        accept.removeContents();
        if (acksTo != null)
        {
            accept.addChild(acksTo.getSoapElement());
        }
        return accept;
    }

    public MessageElement toSOAPEnvelope(MessageElement envelope) throws SOAPException
    {
        envelope.addChild(getSoapElement());
        return envelope;
    }

    public void addChildElement(MessageElement element) throws SOAPException
    {
        accept.addChildElement(element);
    }

    public AcksTo getAcksTo()
    {
        return acksTo;
    }

    public void setAcksTo(AcksTo acksTo)
    {
        this.acksTo = acksTo;
    }
}
