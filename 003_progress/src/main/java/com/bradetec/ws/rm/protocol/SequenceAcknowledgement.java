package com.bradetec.ws.rm.protocol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * The wsrm:SequenceAcknowledgement header: the sequence id and the ranges of message numbers
 * received so far.
 */
public class SequenceAcknowledgement implements IElement
{
    private MessageElement sequenceAck;
    private Identifier identifier;
    private List ackRanges = new ArrayList();

    public SequenceAcknowledgement(Constants constants)
    {
        sequenceAck = new SOAPHeaderElement(constants.getNSURI(), "SequenceAcknowledgement");
    }

    /**
     * Reads a received header and keeps e as the element. The last Identifier child wins, ranges
     * keep document order, and any other child or non-element node is skipped.
     */
    public SequenceAcknowledgement(MessageElement e)
    {
        sequenceAck = e;
        Iterator it = e.getChildElements();
        while (it.hasNext())
        {
            Object o = it.next();
            if (!(o instanceof MessageElement))
            {
                continue;
            }
            MessageElement el = (MessageElement) o;
            if (el.getName().equals("Identifier"))
            {
                identifier = new Identifier(el);
            }
            else if (el.getName().equals("AcknowledgementRange"))
            {
                ackRanges.add(new AcknowledgementRange(el));
            }
        }
    }

    /**
     * Rebuilds the children from the fields on every call, so repeated calls never duplicate them;
     * children placed on the element by other means are dropped.
     */
    public MessageElement getSoapElement() throws SOAPException
    {
        sequenceAck.removeContents();
        if (identifier != null)
        {
            sequenceAck.addChild(identifier.getSoapElement());
        }
        Iterator it = ackRanges.iterator();
        while (it.hasNext())
        {
            sequenceAck.addChild(((AcknowledgementRange) it.next()).getSoapElement());
        }
        return sequenceAck;
    }

    /**
     * Adds this acknowledgement as a header block of the envelope.
     */
    public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope envelope) throws SOAPException
    {
        // The cast holds for the Constants constructor; a parsed element must already be a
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

    public void addAckRanges(AcknowledgementRange range)
    {
        ackRanges.add(range);
    }

    /**
     * The ranges in the order they were added or read.
     */
    public List getAckRanges()
    {
        // Returns the live list, so changes made through it show up in the next getSoapElement.
        return ackRanges;
    }

    public String toString()
    {
        return "SequenceAcknowledgement[" + identifier + " " + ackRanges + "]";
    }
}
