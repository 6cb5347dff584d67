package com.bradetec.ws.rm.protocol;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.From;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.RelatesTo;
import org.apache.axis.message.addressing.To;
import org.apache.axis.message.addressing.util.AddressingUtils;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.types.URI;

import com.bradetec.ws.rm.common.RMManager;

/**
 * Builds the WS-RM envelopes and header blocks that the broker sends on its own: sequence
 * creation responses, acknowledgements, terminations and faults.
 */
public class ElementCreator
{
    /**
     * Only static methods; never instantiated.
     */
    private ElementCreator()
    {
    }

    /**
     * A new unique id usable as sequence id and as wsa:MessageID. The id ends with "-" and this
     * broker's numeric id, so that a clustered broker that does not know a sequence can tell which
     * neighbour does.
     */
    public static String generateUUID()
    {
        // The broker id comes last, after a '-': with broker id 7 the id ends in "-7".
        return "uuid:" + UUID.randomUUID().toString() + "-" + RMManager.getBrokerIDAsString();
    }

    /**
     * Binds the wsrm prefix to the namespace of the WS-RM version on the envelope.
     */
    public static void addNamespaceDeclarations(SOAPEnvelope envelope, Constants constants) throws SOAPException
    {
        envelope.addNamespaceDeclaration("wsrm", constants.getNSURI());
    }

    private static SOAPEnvelope newEnvelope(SOAPConstants soapConstants, Constants constants) throws SOAPException
    {
        // Without SOAP constants the Axis default SOAP version is used.
        SOAPEnvelope envelope = soapConstants != null ? new SOAPEnvelope(soapConstants) : new SOAPEnvelope();
        addNamespaceDeclarations(envelope, constants);
        return envelope;
    }

    private static MessageID newMessageID() throws Exception
    {
        // Each call draws a new UUID, so every message gets a distinct MessageID.
        return new MessageID(new URI(generateUUID()));
    }

    /**
     * An envelope with an empty body and the addressing headers Action, MessageID and, if given,
     * To (with the reference properties and parameters of that endpoint).
     */
    public static SOAPEnvelope createSimpleEnvelope(String action, EndpointReference to,
                                                    SOAPConstants soapConstants, Constants constants)
        throws Exception
    {
        SOAPEnvelope envelope = newEnvelope(soapConstants, constants);
        AddressingHeaders headers = new AddressingHeaders();
        headers.setAction(action);
        headers.setMessageID(newMessageID());
        if (to != null)
        {
            headers.setTo(new To(to.getAddress()));
            // Copied along with To so the message carries the reference data of that endpoint.
            headers.setReferenceProperties(to.getProperties());
            headers.setReferenceParameters(to.getParameters());
        }
        headers.toEnvelope(envelope);
        return envelope;
    }

    /**
     * Points the addressing headers of a fault envelope back at the sender of the request: To is
     * the request's FaultTo, else its ReplyTo, else its From, else anonymous; RelatesTo is the
     * request's MessageID.
     */
    public static void reverseAddressesForFaultEnvelope(SOAPEnvelope envelope, AddressingHeaders requestHeaders)
        throws Exception
    {
        AddressingHeaders headers = new AddressingHeaders(envelope, false, true);
        EndpointReference target = null;
        if (requestHeaders != null)
        {
            // FaultTo comes before ReplyTo and ReplyTo before From, so a fault goes to the fault
            // address the sender named before its normal reply address.
            target = requestHeaders.getFaultTo();
            if (target == null)
            {
                target = requestHeaders.getReplyTo();
            }
            if (target == null)
            {
                target = requestHeaders.getFrom();
            }
        }
        // With no request headers, or none of the three set, the fault goes to the WS-Addressing
        // anonymous address.
        if (target == null)
        {
            target = new EndpointReference(new Address(AddressingUtils.getAnonymousRoleURI()));
        }
        headers.setTo(new To(target.getAddress()));
        headers.setReferenceProperties(target.getProperties());
        headers.setReferenceParameters(target.getParameters());
        // Without a request MessageID no RelatesTo is written.
        if (requestHeaders != null && requestHeaders.getMessageID() != null)
        {
            headers.addRelatesTo(requestHeaders.getMessageID().toString(),
                                 AddressingUtils.getResponseRelationshipType());
        }
        // The fault envelope may already carry addressing headers; they are replaced rather than
        // added to.
        rewriteAddressingHeaders(envelope, headers);
    }

    /**
     * Replaces every addressing header block of the envelope with those of headers.
     */
    private static void rewriteAddressingHeaders(SOAPEnvelope envelope, AddressingHeaders headers) throws Exception
    {
        if (envelope.getHeader() != null)
        {
            // Removing first keeps the envelope from ending up with two To or Action blocks. An
            // envelope without a header has nothing to remove.
            AddressingUtils.removeHeaders(envelope.getHeader(), AddressingUtils.getAddressingNamespaceURI());
        }
        headers.toEnvelope(envelope);
    }

    /**
     * A SequenceAcknowledgement message sent on its own, from the sequence's endpoint to its
     * AcksTo.
     */
    public static SOAPEnvelope createAcknowledgementEnvelope(Constants constants, SOAPConstants soapConstants,
                                                             SequenceAcknowledgement ack, From from, To to)
        throws Exception
    {
        SOAPEnvelope envelope = newEnvelope(soapConstants, constants);
        AddressingHeaders headers = new AddressingHeaders();
        headers.setAction(constants.getSequenceAcknowledgementAction());
        headers.setMessageID(newMessageID());
        headers.setFrom(from);
        headers.setTo(to);
        headers.toEnvelope(envelope);
        ack.toSOAPEnvelope(envelope);
        return envelope;
    }

    /**
     * A TerminateSequence message for the sequence id, addressed to the sequence's endpoint.
     */
    public static SOAPEnvelope createTerminateSequence(String id, EndpointReference to,
                                                       SOAPConstants soapConstants, Constants constants)
        throws Exception
    {
        // Action, MessageID and To come from createSimpleEnvelope; only the TerminateSequence
        // element is added here.
        SOAPEnvelope envelope = createSimpleEnvelope(constants.getTerminateSequenceAction(), to, soapConstants, constants);
        TerminateSequence terminate = new TerminateSequence(constants);
        Identifier identifier = new Identifier(constants);
        identifier.setIdentifier(id);
        terminate.setIdentifier(identifier);
        terminate.toSOAPEnvelope(envelope);
        return envelope;
    }

    /**
     * A CreateSequenceResponse granting the sequence id, in answer to the request whose addressing
     * headers are given.
     */
    public static SOAPEnvelope createCreateSequenceResponseEnvelope(String id, AddressingHeaders requestHeaders,
                                                                    SOAPConstants soapConstants, Constants constants)
        throws Exception
    {
        // An expires of -1 and no acceptAcksTo leave both Expires and Accept out of the response.
        return createCreateSequenceResponseEnvelope(null, -1, id, requestHeaders, soapConstants, constants);
    }

    /**
     * A CreateSequenceResponse granting the sequence id. An acceptAcksTo accepts the offered return
     * sequence, with acknowledgements for it going there; an expires above 0 (milliseconds) is
     * written as the granted expiry.
     */
    public static SOAPEnvelope createCreateSequenceResponseEnvelope(EndpointReference acceptAcksTo, long expires, String id,
                                                                    AddressingHeaders requestHeaders,
                                                                    SOAPConstants soapConstants, Constants constants)
        throws Exception
    {
        SOAPEnvelope envelope = newEnvelope(soapConstants, constants);
        AddressingHeaders headers = new AddressingHeaders();
        headers.setAction(constants.getCreateSequenceResponseAction());
        headers.setMessageID(newMessageID());
        EndpointReference target = null;
        if (requestHeaders != null)
        {
            // Unlike the fault case, FaultTo is not consulted: ReplyTo, else From, else anonymous.
            target = requestHeaders.getReplyTo();
            if (target == null)
            {
                target = requestHeaders.getFrom();
            }
            if (requestHeaders.getMessageID() != null)
            {
                // RelatesTo is written whenever the request has a MessageID, even if the request
                // named no reply address.
                headers.addRelatesTo(requestHeaders.getMessageID().toString(),
                                     AddressingUtils.getResponseRelationshipType());
            }
        }
        if (target == null)
        {
            target = new EndpointReference(new Address(AddressingUtils.getAnonymousRoleURI()));
        }
        headers.setTo(new To(target.getAddress()));
        headers.setReferenceProperties(target.getProperties());
        headers.setReferenceParameters(target.getParameters());
        headers.toEnvelope(envelope);

        CreateSequenceResponse response = new CreateSequenceResponse(constants);
        Identifier identifier = new Identifier(constants);
        identifier.setIdentifier(id);
        response.setIdentifier(identifier);
        // Only a positive value is written; 0 or a negative value gives a response without
        // Expires.
        if (expires > 0)
        {
            Expires ex = new Expires(constants);
            ex.setExpires(expires);
            response.setExpires(ex);
        }
        // Accept is present only when an acknowledgement address for the offered sequence is
        // given; otherwise the response holds no Accept.
        if (acceptAcksTo != null)
        {
            Accept accept = new Accept(constants);
            AcksTo acksTo = new AcksTo(constants);
            acksTo.setAddress(acceptAcksTo);
            accept.setAcksTo(acksTo);
            response.setAccept(accept);
        }
        response.toSOAPEnvelope(envelope);
        return envelope;
    }

    /**
     * Adds a Sequence header block carrying the message number, with LastMessage when last.
     */
    public static void insertSequenceElement(SOAPEnvelope envelope, String id, long messageNumber,
                                             boolean last, Constants constants)
        throws SOAPException
    {
        Sequence sequence = new Sequence(constants);
        Identifier identifier = new Identifier(constants);
        identifier.setIdentifier(id);
        sequence.setIdentifier(identifier);
        MessageNumber number = new MessageNumber(constants);
        // The number is written as given; nothing here checks that it is positive or increasing.
        number.setMessageNumber(messageNumber);
        sequence.setMessageNumber(number);
        // LastMessage is an empty marker whose presence alone matters, so it is added only for the
        // last message.
        if (last)
        {
            sequence.setLastMessage(new LastMessage(constants));
        }
        sequence.toSOAPEnvelope(envelope);
    }

    /**
     * Adds an AckRequested header block for the sequence.
     */
    public static void insertAckRequestedElement(SOAPEnvelope envelope, String id, Constants constants)
        throws SOAPException
    {
        AckRequested ackRequested = new AckRequested(constants);
        Identifier identifier = new Identifier(constants);
        identifier.setIdentifier(id);
        ackRequested.setIdentifier(identifier);
        ackRequested.toSOAPEnvelope(envelope);
    }
}
