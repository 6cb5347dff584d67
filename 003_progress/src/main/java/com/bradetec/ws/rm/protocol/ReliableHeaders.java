package com.bradetec.ws.rm.protocol;

import java.util.Iterator;
import java.util.Vector;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

/**
 * The WS-RM parts found in one envelope: the Sequence, SequenceAcknowledgement and AckRequested
 * header blocks, and the CreateSequence, CreateSequenceResponse and TerminateSequence body
 * elements. Elements of either supported WS-RM namespace are read; parts that are absent stay
 * null.
 */
public class ReliableHeaders
{
    private Sequence sequence;
    private Vector sequenceAcknowledgements;
    private Vector ackRequests;
    private CreateSequence createSequence;
    private CreateSequenceResponse createSequenceResponse;
    private TerminateSequence terminateSequence;

    /**
     * Every part is null until fromSOAPEnvelope fills it.
     */
    public ReliableHeaders()
    {
    }

    /**
     * Reads the WS-RM parts of the envelope into this object. A header block or body element of
     * the same kind seen twice keeps the last one, except for acknowledgements and ack requests,
     * which are all kept.
     */
    public void fromSOAPEnvelope(SOAPEnvelope envelope) throws Exception
    {
        // Fields are not reset, so a second call adds to the lists and keeps any part the new
        // envelope lacks.
        Vector headers = envelope.getHeaders();
        if (headers != null)
        {
            Iterator it = headers.iterator();
            while (it.hasNext())
            {
                MessageElement header = (MessageElement) it.next();
                // Header blocks outside both WS-RM namespaces are skipped, so WS-RM and other
                // header blocks can share an envelope.
                if (!RMNames.isRMNamespace(header.getNamespaceURI()))
                {
                    continue;
                }
                String name = header.getName();
                if (name.equals("Sequence"))
                {
                    // A second Sequence header replaces the first.
                    sequence = new Sequence(header);
                }
                else if (name.equals("SequenceAcknowledgement"))
                {
                    // The Vector is created on the first match only. Null then means none was
                    // seen, which the getters and isAnyHeaderBlockPresent rely on.
                    if (sequenceAcknowledgements == null)
                    {
                        sequenceAcknowledgements = new Vector();
                    }
                    sequenceAcknowledgements.add(new SequenceAcknowledgement(header));
                }
                else if (name.equals("AckRequested"))
                {
                    if (ackRequests == null)
                    {
                        ackRequests = new Vector();
                    }
                    ackRequests.add(new AckRequested(header));
                }
            }
        }

        Vector bodies = envelope.getBodyElements();
        if (bodies != null)
        {
            Iterator it = bodies.iterator();
            while (it.hasNext())
            {
                Object o = it.next();
                // Body entries that are not SOAPBodyElement are skipped before the cast.
                if (!(o instanceof SOAPBodyElement))
                {
                    continue;
                }
                SOAPBodyElement body = (SOAPBodyElement) o;
                if (!RMNames.isRMNamespace(body.getNamespaceURI()))
                {
                    continue;
                }
                String name = body.getName();
                // Names are compared as local names, so the element is read whichever of the two
                // WS-RM versions it uses.
                if (name.equals("CreateSequence"))
                {
                    createSequence = new CreateSequence(body);
                }
                else if (name.equals("CreateSequenceResponse"))
                {
                    createSequenceResponse = new CreateSequenceResponse(body);
                }
                else if (name.equals("TerminateSequence"))
                {
                    terminateSequence = new TerminateSequence(body);
                }
            }
        }
    }

    /**
     * True if the envelope held any WS-RM header block or body element.
     */
    public boolean isAnyHeaderBlockPresent()
    {
        // A non-null list always holds at least one element, so testing for null is enough.
        return sequence != null
            || sequenceAcknowledgements != null
            || ackRequests != null
            || createSequence != null
            || createSequenceResponse != null
            || terminateSequence != null;
    }

    public Sequence getSequence()
    {
        return sequence;
    }

    /**
     * @return the SequenceAcknowledgement headers, or null if there were none
     */
    public Vector getSequenceAcknowledgements()
    {
        return sequenceAcknowledgements;
    }

    /**
     * @return the AckRequested headers, or null if there were none
     */
    public Vector getAckRequests()
    {
        return ackRequests;
    }

    public CreateSequence getCreateSequence()
    {
        return createSequence;
    }

    public CreateSequenceResponse getCreateSequenceResponse()
    {
        return createSequenceResponse;
    }

    public TerminateSequence getTerminateSequence()
    {
        return terminateSequence;
    }
}
