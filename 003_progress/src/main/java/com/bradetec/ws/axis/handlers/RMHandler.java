/*
 * Adds and interprets WS-ReliableMessaging headers on Axis messages on both the client and the
 * server side, turning each relevant header into an event on a send or receive sequence held by
 * the RMManager singleton. Outbound client requests take their sequence id, message number and
 * last flag from the JMS group properties of the attached mgram. Server requests and client
 * responses go through processCommon, which feeds sequences, acknowledgements and ack requests to
 * the sequences. The phases share state only through MessageContext properties: the sequence
 * capsule, the request headers, the RM constants, the received-message capsule and a marker for
 * faults already processed. The client-request and server-request phases can end their chain early
 * by throwing a blank AxisFault that is first recorded as processed, and onClientRequestFault
 * checks that marker before it acts.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpRequestContext;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.common.SequencedDataContext;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AckRequested;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.RMPolicyFault;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.Sequence;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.receiver.fsm.CreateInboundSequenceEvent;
import com.bradetec.ws.rm.receiver.fsm.InboundDataEvent;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.receiver.fsm.RequestAckEvent;
import com.bradetec.ws.rm.receiver.fsm.TerminateInboundSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.AckEvent;
import com.bradetec.ws.rm.sender.fsm.CreateSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.CreateSequenceResponseEvent;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;
import com.bradetec.ws.rm.sender.fsm.SendCompleteEvent;
import com.bradetec.ws.rm.sender.fsm.TerminateSequenceEvent;
import com.bradetec.ws.rm.sender.fsm.TerminateSequenceResponseEvent;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.MessageID;

import progress.message.msg.IMgram;

/**
 * In each of the four handle methods, an AxisFault passes through unchanged, so the deliberate
 * chain-aborting faults keep their identity; any other exception is logged as a warning and
 * replaced by a new AxisFault that carries only its message.
 */
public class RMHandler extends UniversalHandler 
{
    
    /** error cause */
    private static final String FAILURE_IN_RM_HANDLER = "Failure in RM handler:";

    /** Log Message */
    private static final String RM_HANDLER_HANDLE_CLIENT_REQUEST = "RMHandler:handleClientRequest";
    
    /** Reserved for resends only */
    boolean m_reservedForResends = false;

    /**
     * If set, client requests only re-register their pending sequenced data
     * instead of going through the full RM handling.
     */
    public void reserveForResending() {
        // Nothing in this class clears the flag, so once set the instance stays in resend mode for
        // every later client request.
        m_reservedForResends = true;
    }
    
    /**
     * Reads the group id, group sequence and last-in-group flag from the mgram's sideband
     * properties. If a group id is present, the request is sequenced data: a Sequence header is
     * inserted and the message is registered as pending. Otherwise only terminate and create
     * control messages trigger sender events. For example, with group id "s1", sequence 3 and last
     * set to true, the request gains a Sequence header for s1 with message number 3 and the
     * last-message marker, plus an AckRequested header for s1.
     */
    @Override
    public void handleClientRequest(MessageContext mc) throws AxisFault 
    {
        try 
        {
            debug(RM_HANDLER_HANDLE_CLIENT_REQUEST, mc);
            
            // In resend mode no headers are parsed or inserted; the capsule left on the context by
            // an earlier pass is registered again as pending data.
            if (m_reservedForResends) {
                procesSequenceData(mc);
                return;
            }
            
            /*
             * Extract the ReliableHeaders, check if this is an RM request ID.
             */
            Message request = mc.getRequestMessage();
            // The outgoing envelope is parsed so that create or terminate headers already present
            // on the request can be recognised further down.
            ReliableHeaders rhsent = new ReliableHeaders();
            rhsent.fromSOAPEnvelope(request.getSOAPEnvelope());
            
            // The mgram property is cast and used without a null check, so it must be on the
            // context before this handler runs; JMSXGroupID and JMSXGroupSeq are the standard JMS
            // message-group properties, and here the group id serves as the RM sequence
            // identifier.
            IMgram mgram = (IMgram)mc.getProperty("progress.message.msg.IMgram");
            String id = (String)mgram.getSidebandData().getProperty("JMSXGroupID");
            Integer iseq = (Integer)mgram.getSidebandData().getProperty("JMSXGroupSeq");
            Constants RMConstants = getRMConstants(request);
            // Both properties are read back later by handleClientResponse and
            // onClientRequestFault, so they must be set before any path below can throw.
            mc.setProperty("COM_SONIC_WS_RM_CONSTANTS",RMConstants);
            mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS",rhsent);
            // A missing group sequence stays null here instead of defaulting to zero.
            Long seq = iseq == null ? null : iseq.longValue();
            Boolean last = retrieveLastValue(mgram);
            
            if (id != null)
            {
                // If a send sequence is registered for this id, its own constants replace the
                // namespace-derived ones, so the inserted headers use that sequence's RM version.
                RMConstants = retrieveRmConstants(id, RMConstants);
                mc.setProperty("COM_SONIC_WS_RM_CONSTANTS",RMConstants);
                ElementCreator.addNamespaceDeclarations(request.getSOAPEnvelope(), RMConstants);

                // create the object that will be used for tracking the sequenced data
                SequenceCapsule cap = new SequenceCapsule(id, seq, last);
                final SequencedDataContext sdc = new SequencedDataContext(cap, mc, false);
                mc.setProperty("com.bradetec.ws.rm.common.SequenceCapsule", cap);
                RMManager.getRMManager().setPendingSequencedData(sdc);
                // The message number is unboxed here, so a group id must always come with a group
                // sequence number.
                ElementCreator.insertSequenceElement(request.getSOAPEnvelope(), id, seq.longValue(), last.booleanValue(), RMConstants);
                // Only the last message of a group also requests an acknowledgement for its
                // sequence.
                if (last)
                {
                    ElementCreator.insertAckRequestedElement(request.getSOAPEnvelope(), id, RMConstants);
                }
            }
            else
            {
                // Without a group id, terminate is checked before create; a message that is
                // neither passes through with no RM handling unless a response is already on the
                // context.
                if (isTerminateMessage(rhsent))
                {
                    executeTerminateSequenceEvent(mc, rhsent);
                }
                else if (isCreateMessage(rhsent))
                {
                    executeCreateSequenceEvent(mc);
                }
                // A sequence event may have placed a response on the context synchronously; in
                // that case the response is processed at once and the request chain is aborted
                // instead of continuing.
                if (mc.getResponseMessage() != null) {
                    handleContextResponseMessage(mc, mgram);
                }
            }
    
        
        } 
        catch (AxisFault fault) 
        {
            // rethrow as is
            throw fault;
        }
        catch (Exception e) 
        {
            BrokerComponent.getComponentContext().logMessage(FAILURE_IN_RM_HANDLER + e, e, BrokerComponent.getLevelWarning());
            throw new AxisFault(e.getMessage());
        }
    }

    /**
     * The first-send path builds the SequencedDataContext with false, and this path passes true; a
     * context without a stored capsule registers nothing.
     */
    private static void procesSequenceData(MessageContext mc) {
        SequenceCapsule capsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        SequencedDataContext sdc = new SequencedDataContext(capsule, mc, true);
        // set the pending sequenced data for the resend, but only if the message carries a capsule
        if (capsule != null)
        {
            RMManager.getRMManager().setPendingSequencedData(sdc);
        }
    }

    /**
     * An absent last-in-group property counts as false, so a missing flag never adds an
     * AckRequested header.
     */
    private static Boolean retrieveLastValue(IMgram mgram) {
        Boolean last = (Boolean)mgram.getSidebandData().getProperty("JMS_SonicMQ_lastMessageInGroup");
        if (last == null) {
            last = Boolean.FALSE;
        }
        return last;
    }

    /**
     * Returns the given constants unchanged when no send sequence is registered under the id.
     */
    private static Constants retrieveRmConstants(final String id, final Constants rmConstantsParam) {
        Constants rmConstants = rmConstantsParam;
        RMSendSequence rmSendSequence = RMManager.getRMManager().getRMSendSequenceSupport(id);
        if (rmSendSequence != null) {
            rmConstants = rmSendSequence.getConstants();
        }
        return rmConstants;
    }

    /**
     * The sequence is found through the id in the TerminateSequence header, so this may only be
     * called for terminate messages.
     */
    private void executeTerminateSequenceEvent(MessageContext mc, ReliableHeaders rhsent)
    {
        RMManager rmm = RMManager.getRMManager();
        TerminateSequenceEvent terminateSequenceEvent = new TerminateSequenceEvent();
        populateRMEvent(rhsent, 
                        terminateSequenceEvent,
                        rmm,
                        mc);
    }
    
    
    /**
     * A create event gets only the context and no sequence, because no sequence exists yet for it
     * to act on.
     */
    private void executeCreateSequenceEvent(MessageContext mc)
    {
        CreateSequenceEvent csEvent = new CreateSequenceEvent();
        csEvent.setContext(mc);
        csEvent.execute();
    }

    /**
     * Runs the client-response logic first, then completes the outbound HTTP exchange through the
     * stored outbound handler, and finally throws a blank AxisFault that is also stored as the
     * processed-fault marker. onClientRequestFault returns early when that marker holds the same
     * instance as the context's fault property.
     */
    private void handleContextResponseMessage(final MessageContext mc, final IMgram mgram) throws AxisFault {
        handleClientResponse(mc);
        // set the message to the response, notify
        WSHttpOutboundHandler   handler     = (WSHttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        WSHttpOutResponse       response    = (WSHttpOutResponse)mc.getProperty("com.bradetec.net.http.HttpOutResponse");
        WSHttpOutRequest        wrequest    = (WSHttpOutRequest)mc.getProperty("com.bradetec.net.http.HttpOutRequest");
        HttpLock                lock        = (HttpLock)mc.getProperty("com.bradetec.net.http.HttpLock");
        
        // The lock's status is forced to 202 before its code and message are copied, so the
        // response handed to the outbound handler always reports HTTP_ACCEPTED, whatever the lock
        // held before.
        lock.setError(HttpURLConnection.HTTP_ACCEPTED);
        response.setAxisResponse(mc.getResponseMessage());
        
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());
        handler.onResponse(lock, mgram, wrequest, response);
        
        AxisFault af = new AxisFault();
        mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
        // mark the fault as processed and abort the handler chain
        throw af;
    }
    
    
    /**
     * Clears pending data for sequenced sends and raises SendComplete or TerminateSequenceResponse
     * events. It then either handles a SequenceFault in the response by dropping the faulted send
     * sequence, or, for a successful response, runs processCommon on the response's RM headers.
     */
    @Override
    public void handleClientResponse(MessageContext mc) throws AxisFault
    {
        try 
        {
            debug("RMHandler:handleClientResponse:", mc);
                        
            SequenceCapsule capsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            ReliableHeaders rhsent = (ReliableHeaders) mc.getProperty("COM_SONIC_RM_REQUEST_HEADERS");
            HttpLock lock = (HttpLock) mc.getProperty("com.bradetec.net.http.HttpLock");
            Message response = mc.getResponseMessage();
            RMManager rmm = RMManager.getRMManager();
            if (capsule != null) {
                // The pending entry is cleared whatever the HTTP status; a null result means
                // another path already removed it, and the send is then treated as cancelled.
                final boolean cancelled = RMManager.getRMManager().getAndClearPendingSequencedData(capsule) == null;
                // A send counts as complete only with no lock, or with a lock status of 200 or
                // 202; for example, a lock holding 500 leaves the sequence without a
                // SendCompleteEvent.
                if ((lock == null || lock.getErrorType() == HttpURLConnection.HTTP_OK || lock.getErrorType() == HttpURLConnection.HTTP_ACCEPTED)
                        && !cancelled) {
                    SendCompleteEvent se = new SendCompleteEvent();
                    RMSendSequence sentSeq = RMManager.getRMManager().getRMSendSequenceSupport(capsule.getId());
                    populateRMEvent(se, sentSeq, mc);
                }
            }
            
            // This runs before the null-response check, so a terminate request gets its response
            // event even when no response message came back.
            if (rhsent != null && isTerminateMessage(rhsent))
            {
                TerminateSequenceResponseEvent tsre = new TerminateSequenceResponseEvent();
                populateRMEvent(rhsent, 
                                tsre,
                                rmm,
                                mc);
            }
            
            // The response is read again because the events above may have replaced it on the
            // context.
            response = mc.getResponseMessage();
            
            if (response == null) return;
            if (!HandlerUtils.hasSOAPEnvelope(response)) return;
            
            // A SequenceFault in the response takes priority over all other RM headers; the else
            // branch below handles every response without one.
            SequenceFault sf = SequenceFault.fromSOAPEnvelope(response.getSOAPEnvelope());
            
            if (sf != null)
            {
                String id = sf.getSequenceId();
                
                // fall back to the sequence id of the sent message
                if (id == null && capsule != null)
                {
                    id = capsule.getId();
                }
                if (id != null)
                {
                    RMSendSequence support = rmm.getRMSendSequenceSupport(id);
                    if (support != null)
                    {                      
                        support.markForTermination(null);
                        support.uncirculateSequence(false);  
                        rmm.removeRMSequenceSupport(support);
                    }
                    rmm.onSequenceFault(id, response);
                }

                // For a faulted create request, the pending create context is removed, keyed by
                // the request's WS-Addressing message id.
                if (isCreateMessage(rhsent))
                {
                    AddressingHeaders headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
                    MessageID mid = headers.getMessageID();
                    if (mid != null)
                    {
                        RMManager.getRMManager().removeCreateOperationContext(mid.toString());
                    }
                }
            }
            else
            {
                // A lock with a status other than 200 or 202 means the exchange failed, and its
                // response carries nothing to process.
                if (lock != null && lock.getErrorType() != HttpURLConnection.HTTP_OK && lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
                {
                    // message failed, don't process
                    return;
                }
                
                ReliableHeaders rhrecvd = new ReliableHeaders();
                // only read the RM headers when there is a lock that did not answer with 202
                if (lock != null && lock.getErrorType() != HttpURLConnection.HTTP_ACCEPTED)
                {
                    rhrecvd.fromSOAPEnvelope(response.getSOAPEnvelope());
                }

                processCommon(mc, rhrecvd, response);
                // A create response keeps its RM headers for the create-response event; any other
                // response has the headers of both RM namespaces stripped.
                if (isCreateResponseMessage(rhrecvd))
                {
                    initCreateSequenceResponseEvent(mc);
                }
                else
                {
                    stripHeaders(response);
                }
                
            }
        } 
        catch (AxisFault fault) 
        {
            // rethrow as is
            throw fault;
        }
        catch (Throwable e) 
        {
            BrokerComponent.getComponentContext().logMessage(FAILURE_IN_RM_HANDLER + e, e, BrokerComponent.getLevelWarning());
            throw new AxisFault(e.getMessage());
        }

       
    }

    /**
     * Takes the sequence id from the TerminateSequence header, so rhsent must contain one; the
     * send sequence found may be null when no sequence is registered under that id.
     */
    private void populateRMEvent(ReliableHeaders rhsent, 
                                 RMEvent tsre,
                                 RMManager rmm, 
                                 MessageContext mc) 
    {
        String seqId = rhsent
                             .getTerminateSequence()
                             .getIdentifier()
                             .getIdentifier();
        tsre.setSequence(rmm.getRMSendSequenceSupport( seqId ));
        tsre.setContext(mc);
        tsre.execute();
    }

    /**
     * Skips empty requests. Otherwise it handles an inbound SequenceFault, enforces a required RM
     * policy, starts inbound sequences for create requests and runs processCommon. It strips the
     * RM headers from sequenced data, and aborts the request chain when a response already exists
     * or the request is past pivot.
     */
    @Override
    public void handleServerRequest(MessageContext mc) throws AxisFault
    {
        try 
        {
            debug("RMHandler:handleServerRequest:", mc);
            
            /*
             * Extract the ReliableHeaders, check if this is an RM request ID.
             */
            Message m = mc.getRequestMessage();
            // A request without a body has no envelope to parse, so it leaves the context
            // untouched, and handleServerResponse returns early for the same reason.
            if (m == null || m.getContentLength() <= 0) 
            {
                return;
            }
            
            Message request = mc.getRequestMessage();
            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope(request.getSOAPEnvelope());
            
            Constants RMConstants = getRMConstants(request);
            
            
            mc.setProperty("COM_SONIC_WS_RM_CONSTANTS",RMConstants);
            
            SequenceCapsule receivedMessageCapsule = null;
            boolean ackRequestedForReceiveMessage = false;
            // An inbound SequenceFault ends the matching local send sequence if one exists;
            // otherwise any pending sequenced data for that id is discarded.
            SequenceFault sf = SequenceFault.fromSOAPEnvelope(request.getSOAPEnvelope());
            if (sf != null)
            {
                boolean postedFaultDestination = false;
                String id = sf.getSequenceId();
                if (id != null)
                {
                    RMManager rmm = RMManager.getRMManager();
                    RMSendSequence sendSupport = rmm.getRMSendSequenceSupport(id);
                    if (sendSupport != null)
                    {
                        sendSupport.markForTermination(null);
                        // The fault is handed to the send sequence with the whole request message,
                        // and the flag records that it was delivered to a sequence.
                        sendSupport.faultSequence(m);
                        postedFaultDestination = true;
                        rmm.removeRMSequenceSupport(sendSupport);
                    }
                    else
                    {
                        rmm.clearPendingSequencedData(id);
                    }
                    rmm.onSequenceFault(id, request);
                }
                // Any subcode that contains the text UnknownSequence counts, whatever namespace
                // prefix comes with it.
                boolean unknownSequence = sf.getSubode() != null && sf.getSubode().indexOf("UnknownSequence") != -1;
                

                // The request is marked past pivot unless it carries a DEST property, no send
                // sequence took the fault, and the subcode names an unknown sequence; only in that
                // one case does it continue as a normal request.
                if (!mc.containsProperty("DEST"))
                {
                    mc.setPastPivot(true);
                }
                else if (postedFaultDestination)
                {
                    mc.setPastPivot(true);
                }
                else if (!unknownSequence)
                {
                    mc.setPastPivot(true);
                }
            }

            
            // The policy is optional; with no policy on the context, requests without RM headers
            // are accepted.
            RMPolicy rmp = (RMPolicy) mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");
            if (DebugObjects.getHandlerDebug().getDebug())
            {
                DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RM Headers present:" + rh.isAnyHeaderBlockPresent());
                if (rmp != null)
                {
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RMPolicy required:" + rmp.isRMPolicyRequired());
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:RMPolicy:" + rmp.hashCode());
                }
                else {
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest: No RMPolicy in context");
                }
            }
            
            
            if(rmp != null)
            {
                // A policy that requires RM rejects any request that carries none of the RM header
                // blocks, before any sequence event runs.
                if (rmp.isRMPolicyRequired() && !rh.isAnyHeaderBlockPresent())
                {
                    throw RMPolicyFault.makeRMPolicyFault(RMConstants);
                }
            }
            
            // A create request drives the receiver state machine with only the context;
            // processCommon still runs afterwards for any other headers in the same message.
            if (isCreateMessage(rh))
            {
                if (DebugObjects.getHandlerDebug().getDebug())
                {
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:Processing Create Control Message");
                }
                CreateInboundSequenceEvent csre = new CreateInboundSequenceEvent();
                csre.setContext(mc);
                csre.execute();
            }
            
            processCommon(mc, rh, request);
            
            if (isCreateResponseMessage(rh))
            {
                if (DebugObjects.getHandlerDebug().getDebug())
                {
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerRequest:Processing Create Response Control Message");
                }
                initCreateSequenceResponseEvent(mc);
            }
            

            
            // Headers are stripped only from messages that carry a Sequence header, so control
            // messages keep theirs.
            if (rh.getSequence() != null)
            {
                stripHeaders(request);
            }
            
            // When a response was produced or the request is past pivot, the blank fault is marked
            // as processed and as caught in the response, and throwing it stops the remaining
            // request handlers.
            if (mc.getResponseMessage() != null || mc.getPastPivot())
            {
                AxisFault af = new AxisFault();
                // mark the fault as processed and flag it as caught in the response
                mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
                mc.setProperty("org.apache.axis.SimpleChain.caughtFaultInResponse",Boolean.TRUE);
                // abort the remaining request handlers
                throw af;
            }
        } 
        catch (AxisFault fault) 
        {
            // rethrow as is
            throw fault;
        }
        catch (Throwable e) 
        {
            BrokerComponent.getComponentContext().logMessage(FAILURE_IN_RM_HANDLER + e, e, BrokerComponent.getLevelWarning());
            throw new AxisFault(e.getMessage());
        }
    }

    /**
     * Passes only the context to the create-response event; finding the sequence is left to the
     * event.
     */
    private static void initCreateSequenceResponseEvent(MessageContext mc) {
        CreateSequenceResponseEvent csre = new CreateSequenceResponseEvent();
        csre.setContext(mc);
        csre.execute();
    }
    
    /**
     * Answers anonymous terminate requests with a TerminateSequence message. For a received
     * sequenced message, it commits it and delivers buffered successors in order, then
     * acknowledges by an ack request or a piggybacked SequenceAcknowledgement. If the response
     * itself carries sequenced data, it adds Sequence headers to it.
     */
    @Override
    public void handleServerResponse(MessageContext mc) throws AxisFault
    {
        try 
        {
            debug("RMHandler:handleServerResponse:", mc);
            
            Message m = mc.getRequestMessage();
            if (m == null || m.getContentLength() <= 0) 
            {
                return;
            }
            boolean discardedRequest = false;

            // processCommon sets this flag when it hands the message on to another broker, and
            // then the received message must be neither committed nor acknowledged as a last
            // message.
            Boolean removeMessage = (Boolean) mc.getProperty("COM_SONIC_RM_REMOVE_MESSAGE");
            
            if (removeMessage != null && removeMessage.booleanValue())
            {
                discardedRequest = true;
            }
            
            String terminateAnonId = (String) mc.getProperty("COM_SONIC_TERMINATE_SEQUENCE_TO_ANONYMOUS");
            String resendAnonId = (String) mc.getProperty("COM_SONIC_RESEND_SEQUENCE_TO_ANONYMOUS");
            // When a terminate to an anonymous endpoint is pending and nothing has answered the
            // request yet, the TerminateSequence itself becomes the response, built from the send
            // sequence's state, and the sequence is then removed.
            if (terminateAnonId != null)
            {
                if (mc.getResponseMessage() == null)
                {
                    RMManager rmm = RMManager.getRMManager();
                    RMSendSequence sendSupport = rmm.getRMSendSequenceSupport(terminateAnonId);
                    if (sendSupport != null)
                    {   
                        Constants RMConstants = sendSupport.getConstants();     
                        SOAPEnvelope env = ElementCreator.createTerminateSequence(terminateAnonId,
                                                                                  sendSupport.getSequenceState().getEndpointReference(), 
                                                                                  sendSupport.getSOAPConstants(),
                                                                                  RMConstants);
                        ElementCreator.addNamespaceDeclarations(env,RMConstants);
                        new AddressingHeaders(env, false, true);
                        configAxisMessage(env, mc);
                        mc.setProperty("addressing.responseAction",RMConstants.getTerminateSequenceAction());
                        rmm.removeRMSequenceSupport(sendSupport);
                    }
                    
                }
            }
            
            // processCommon sets the received capsule only for sequenced data it did not forward;
            // without it, or without a registered receive sequence, the method ends here and also
            // skips adding headers for a response mgram.
            SequenceCapsule capsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
            if (capsule == null) return;
            RMManager rmm = RMManager.getRMManager();
            RMReceiveSequence rrs = rmm.getRMReceiveSequenceSupport(capsule.getId());
            if (rrs == null) return;
            
            // unless the request was discarded, commit the received message and
            // deliver the buffered messages that follow it
            if (!discardedRequest)
            {
                // Committing the message and draining the buffer happen under the sequence-state
                // lock, so other threads that lock the same state object cannot interleave
                // commits.
                synchronized (rrs.getSequenceState())
                {
                    
                    HttpRequestContext reqContext = (HttpRequestContext) 
                            mc.getProperty("com.bradetec.net.http.HttpRequestContext");

                    if (reqContext != null)
                    {
                        HttpLock lock = reqContext.getHttpLock();
                        // A lock status of 507 backs the message out of the sequence and blocks
                        // it; the early return also skips the acknowledgement logic below.
                        if (lock.getErrorType() == 507)
                        {
                            rrs.getSequenceState().backoutReceivedMessage(capsule);
                            rrs.messageBlocked(mc);
                            return;
                        }
                    }

                    rrs.getSequenceState().commitReceivedMessage(capsule);
                    
                    rrs.messageSent(mc);
                    // Buffered messages are pushed through the SOAP stack one after another.
                    // Delivery stops when a message's lock holds 507, which backs it out and
                    // returns from the whole method, or when delivery throws, which is logged and
                    // only ends the loop.
                    ReliableMessageWrapper rmw = rrs.getSequenceState().tryRetrieveBufferedMessage();
                    while (rmw != null)
                    {
                        MessageContext bufferedMc = rmw.getMsgContext();
                        WSHttpProtocolHandler handler = (WSHttpProtocolHandler) bufferedMc
                                .getProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler");
                        try
                        {
                            handler.sendBufferedMessageToSOAPStack(bufferedMc);
                            SequenceCapsule capsule2 = (SequenceCapsule) bufferedMc
                                    .getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");

                            reqContext = (HttpRequestContext) bufferedMc
                                    .getProperty("com.bradetec.net.http.HttpRequestContext");

                            if (reqContext != null)
                            {
                                HttpLock lock = reqContext.getHttpLock();
                                if (lock.getErrorType() == 507)
                                {
                                    rrs.getSequenceState().backoutReceivedMessage(capsule2);
                                    rrs.messageBlocked(bufferedMc);
                                    return;
                                }
                            }

                            rrs.messageSent(bufferedMc);
                            rrs.getSequenceState().commitReceivedMessage(capsule2);
                        }
                        catch (Exception e)
                        {
                            // log the exception and stop delivering buffered messages
                            BrokerComponent.getComponentContext().logMessage(
                                    "Problem delivering reliable sequenced message from buffer.",
                                    e, BrokerComponent.getLevelWarning());
                            break;
                        }
                        rmw = rrs.getSequenceState().tryRetrieveBufferedMessage();
                    }   
                }
            }

            // With a non-anonymous AcksTo, acknowledgements travel separately, and an ack request
            // is queued only for the last message of a request that was not discarded; with an
            // anonymous or missing AcksTo, the acknowledgement rides on this response.
            AcksTo a2 = rrs.getSequenceState().getAcksTo();
            
            if (a2 != null && !AddressingUtils.isAnonymousURI(a2.getAddress()
                    .getAddress().toString()))
            {
                if (!discardedRequest && capsule.getLast())
                {
                    enqueueRequestAckEvent(mc, rrs);
                }
            }
            else
            {
                /*
                 * Piggy back SequenceAck (if AcksTo anon or not present)
                 */
                DebugObjects.getHandlerDebug().debug("RMHandler:handleServerResponse: Piggybacking SequenceAck");
                try
                {
                    // if we are dealing with an empty response message, we need to make an axis message out of the SOAP 
                    // that we are going to create.
                    boolean useRMAckAction = false;
                    // If there is no response, a new empty envelope with the context's SOAP
                    // constants becomes the response, and its action is set to the acknowledgement
                    // action because the ack is its only content.
                    if(mc.getResponseMessage() == null)
                    {
                        SOAPEnvelope env = new SOAPEnvelope(mc.getSOAPConstants());
                        configAxisMessage(env, mc);
                        useRMAckAction = true;
                    }
                    // The sequence's current acknowledgement is written into the response envelope
                    // in either case.
                    rrs.getSequenceState().getSequenceAcknowledgement().toSOAPEnvelope(mc.getResponseMessage().getSOAPEnvelope());
                    if (useRMAckAction)
                    {
                        mc.setProperty("addressing.responseAction", rrs.getConstants().getSequenceAcknowledgementAction());
                    }
                }
                catch (Exception e)
                {
                    // Failures here become an AxisFault with the message only and bypass the
                    // warning log of the outer handler.
                    throw new AxisFault(e.getMessage());
                }
            }
            
            // piggy back RM sequence headers on the response, if a response mgram exists

            IMgram mg = (IMgram)mc.getProperty("COM_SONIC_RESPONSEMGRAM");
            // A response mgram means the response is itself sequenced data. As in
            // handleClientRequest, its group properties give the sequence id, number and last
            // flag, but here a missing number only suppresses the Sequence header.
            if (mg != null)
            {
                if (DebugObjects.getHandlerDebug().getDebug())
                {
                    DebugObjects.getHandlerDebug().debug("RMHandler:handleServerResponse: ResponseMgram: " + mg.toString() );
                }
                Message response = mc.getResponseMessage();
                ReliableHeaders rh = new ReliableHeaders();
                rh.fromSOAPEnvelope(response.getSOAPEnvelope());
                String id = (String)mg.getSidebandData().getProperty("JMSXGroupID");
                Integer iseq = (Integer)mg.getSidebandData().getProperty("JMSXGroupSeq");
                Constants RMConstants = getRMConstants(response);
                mc.setProperty("COM_SONIC_WS_RM_CONSTANTS",RMConstants);
                mc.setProperty("COM_SONIC_RM_REQUEST_HEADERS",rh);
                Long seq = null;
                if (iseq != null)
                {
                    seq = new Long(iseq.longValue());
                }
                
                
                Boolean last = (Boolean)mg.getSidebandData().getProperty("JMS_SonicMQ_lastMessageInGroup");
                if (last == null)
                {
                    last = new Boolean(false);
                }
                
                if (id != null)
                {
                    RMSendSequence ss = RMManager.getRMManager().getRMSendSequenceSupport(id);
                    if (ss != null)
                    {
                        RMConstants = ss.getConstants();
                    }
                    
                    mc.setProperty("COM_SONIC_WS_RM_CONSTANTS",RMConstants);
                    ElementCreator.addNamespaceDeclarations(response.getSOAPEnvelope(), RMConstants);
                    // The capsule is stored under the same key the client phases use for outbound
                    // sequenced data.
                    mc.setProperty("com.bradetec.ws.rm.common.SequenceCapsule",new SequenceCapsule(id, seq, last));
                    if(seq != null)
                    {
                        ElementCreator.insertSequenceElement(response.getSOAPEnvelope(), id, seq.longValue(), last.booleanValue(), RMConstants);
                    }
                    // A last message gets an AckRequested header even when no message number was
                    // available for a Sequence header.
                    if (last)
                    {
                        ElementCreator.insertAckRequestedElement(response.getSOAPEnvelope(), id, RMConstants);
                    }
                    
                    // before generating the sendcomplete be sure the sequence / id is around
                    if (ss != null)
                    {
                        SendCompleteEvent se = new SendCompleteEvent();
                        populateRMEvent(se, ss, mc);
                    }
                }
            }
            
        } 
        catch (AxisFault fault) 
        {
            // rethrow as is
            throw fault;
        }
        catch (Throwable e) 
        {
            BrokerComponent.getComponentContext().logMessage(FAILURE_IN_RM_HANDLER + e, e, BrokerComponent.getLevelWarning());
            throw new AxisFault(e.getMessage());
        }
    }

    /**
     * Wraps the envelope in a new Axis message bound to the context and makes it the response,
     * replacing any existing one.
     */
    private static void configAxisMessage(SOAPEnvelope env, MessageContext mc) {
        final Message axisMessage = new Message(env);
        axisMessage.setMessageContext(mc);
        mc.setResponseMessage(axisMessage);
    }

    /**
     * Removes headers of both supported RM namespaces, the 2005/02 one and the 2004/03 one; a
     * message without an envelope is left alone.
     */
    public void stripHeaders (Message m) throws AxisFault, SOAPException
    {
        if (!HandlerUtils.hasSOAPEnvelope(m)) return;
        HandlerUtils.stripHeaders(m.getSOAPEnvelope(), "http://schemas.xmlsoap.org/ws/2005/02/rm");
        HandlerUtils.stripHeaders(m.getSOAPEnvelope(), "http://schemas.xmlsoap.org/ws/2004/03/rm");
    }
    
    /**
     * Ignores faults on requests that are neither sequenced data nor RM control messages. For
     * sequenced data, only a socket failure completes the send; a failed create drops its create
     * context; a failed terminate still raises the terminate-response event.
     */
    @Override
    public void onClientRequestFault(MessageContext mc)
    {
        debug("RMHandler:onClientRequestFault:", mc);
        
        AxisFault af = (AxisFault)mc.getProperty("COM_SONIC_WS_AXISFAULT");
        WSHttpOutboundHandler handler = (WSHttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        SequenceCapsule capsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        ReliableHeaders rh = (ReliableHeaders) mc.getProperty("COM_SONIC_RM_REQUEST_HEADERS");
        
        if (capsule == null && !isControlMessage(rh)) return;
        boolean cancelled = false;
        if (capsule != null)
        {
            // Pending data is cleared before the processed check, so the entry is removed even
            // when the fault was already handled.
            cancelled = RMManager.getRMManager().getAndClearPendingSequencedData(capsule) == null;
        }
        
        
        // response already processed
        if (mc.getProperty("COM_SONIC_WS_AXISFAULT_PROCESSED") == af)
        {
            return;
        }
        if (capsule != null)
        {
            // Only a SocketException cause reports the send as complete and marks the fault
            // processed; any other cause on a data message leaves both untouched.
            Throwable cause = af.getCause();
            // on a socket failure, report the send as complete to the sequence
            if (cause != null && cause instanceof SocketException)
            {
                if (!cancelled) 
                {
                    RMSendSequence sentSeq = RMManager.getRMManager().getRMSendSequenceSupport(capsule.getId());
                    SendCompleteEvent se = new SendCompleteEvent();
                    populateRMEvent(se, sentSeq, mc);
                }
                mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
            }
        }
        else if (isCreateMessage(rh))
        {
            // delete create context
            AddressingHeaders headers = (AddressingHeaders)mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
            MessageID id = headers.getMessageID();
            if (id != null)
            {
                RMManager.getRMManager().removeCreateOperationContext(id.toString());
            }
        }
        else if (isTerminateMessage(rh))
        {
            TerminateSequenceResponseEvent tsre = new TerminateSequenceResponseEvent();
            String seqId = rh
                    .getTerminateSequence()
                    .getIdentifier()
                    .getIdentifier();
            tsre.setSequence(RMManager.getRMManager().getRMSendSequenceSupport( seqId ));
            tsre.setContext(mc);
            tsre.execute();
            mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
        }
        else 
        {
            mc.setProperty("COM_SONIC_WS_AXISFAULT_PROCESSED",af);
        }
    }
    
    /**
     * Response faults on the client side are only logged for debugging.
     */
    @Override
    public void onClientResponseFault(MessageContext mc)
    {
        debug("RMHandler:onClientResponseFault:", mc);
    }
    
    /**
     * Request faults on the server side are only logged for debugging.
     */
    @Override
    public void onServerRequestFault(MessageContext mc)
    {
        debug("RMHandler:onServetResponseFault:", mc);
    }
    
    
    /**
     * Response faults on the server side are only logged for debugging.
     */
    @Override
    public void onServerResponseFault(MessageContext mc)
    {
        debug("RMHandler:onServerResponseFault:", mc);
    }
    
    /**
     * Chooses the RM version by the namespace bound to the "wsrm" prefix: the 2004/03 namespace,
     * compared ignoring case, selects the March 2004 constants, and any other value, or no binding
     * at all, selects the February 2005 constants.
     */
    public Constants getRMConstants(Message m) throws Exception
    {
        SOAPEnvelope env = m.getSOAPEnvelope();
        String ns = env.getNamespaceURI("wsrm");
        if (ns != null && ns.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm"))
        {
            return Constants.MAR2004_CONSTANTS;
        }
        else
        {
            return Constants.FEB2005_CONSTANTS;
        }
    }
    
    public boolean isCreateResponseMessage (ReliableHeaders rh)
    {
        return rh.getCreateSequenceResponse() != null;
    }
    
    public boolean isCreateMessage (ReliableHeaders rh)
    {
        return rh.getCreateSequence() != null;
    }
    
    public boolean isTerminateMessage (ReliableHeaders rh)
    {
        return rh.getTerminateSequence() != null;
    }
    
    /**
     * Returns false for messages without an envelope; otherwise it parses the RM headers and tests
     * them.
     */
    public boolean isControlMessage (Message m) throws Exception
    {
        if (!HandlerUtils.hasSOAPEnvelope(m)) return false;
        ReliableHeaders rh = new ReliableHeaders();
        rh.fromSOAPEnvelope(m.getSOAPEnvelope());
        return isControlMessage(rh);
    }
    
    /**
     * A null header set counts as no control message; a create, create response or terminate
     * header makes it one.
     */
    public boolean isControlMessage (ReliableHeaders rh)
    {
        if (rh == null) return false;
        if (rh.getCreateSequence() != null) return true;
        if (rh.getCreateSequenceResponse() != null) return true;
        if (rh.getTerminateSequence() != null) return true;
        return false;
    }
        
    /**
     * Used for both server requests and client responses. Terminate and Sequence headers go to the
     * receiving sequence, or are forwarded to another broker when no local receive sequence
     * exists. It then hands every SequenceAcknowledgement to the manager and the send sequences,
     * and queues ack requests that are not already covered.
     */
    public void processCommon(MessageContext mc,
                              ReliableHeaders rhrecvd,
                              Message recvdMsg)
    {
        RMManager rmm = RMManager.getRMManager();
        SequenceCapsule receivedMessageCapsule = null;
        boolean ackRequestedForReceiveMessage = false;
        if (isTerminateMessage(rhrecvd))
        {
            boolean forwarded = false;
            String ID = rhrecvd
                                 .getTerminateSequence()
                                 .getIdentifier()
                                 .getIdentifier();
            RMReceiveSequence support = rmm.getRMReceiveSequenceSupport(ID);
            if (support == null)
            {
                // The broker id is the text after the last hyphen in the sequence id; for example,
                // "abc-B7" gives "B7", and an id without a hyphen is used whole.
                String brokerId = ID.substring(ID.lastIndexOf("-") + 1);
                if (brokerId != null)
                {
                    forwarded = rmm.onMsgReceived(brokerId, ID, recvdMsg);
                }
            }
            else
            {
                TerminateInboundSequenceEvent tsre = new TerminateInboundSequenceEvent();
                populateRMEvent(tsre, support, mc);
            }
        }
        else if (rhrecvd.getSequence() != null) // piggyback sequence
        {
            Sequence seqID = rhrecvd.getSequence();
            String ID = seqID.getIdentifier().getIdentifier();
            RMReceiveSequence support = rmm.getRMReceiveSequenceSupport(ID);
            boolean forwarded = false;
            
            // without local receive support, hand the message to the broker named in the sequence id
            if (support == null && ID != null)
            {
                String brokerId = ID.substring(ID.lastIndexOf("-") + 1);
                if (brokerId != null)
                {
                    forwarded = rmm.onMsgReceived(brokerId, ID, recvdMsg);
                }
            }
            
            // A forwarded message is flagged for removal, which handleServerResponse reads as a
            // discarded request.
            if (forwarded)
            {
                mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE",new Boolean(true));
            }
            else
            {
                // The last flag comes from the presence of a LastMessage element, not from its
                // content.
                Long seq = new Long(seqID.getMessageNumber().getMessageNumber());
                Boolean last = new Boolean(false);
                if (seqID.getLastMessage() != null)
                {
                    last = new Boolean(true);
                }
                
                InboundDataEvent ide = new InboundDataEvent();
                receivedMessageCapsule = new SequenceCapsule(ID, seq, last);
                // The return sequence id is copied onto the capsule only when a local receive
                // sequence exists.
                if (support != null)
                {
                    receivedMessageCapsule.setReturnId(support.getSequenceState().getReturnSequenceIdentifier());
                }
                mc.setProperty("com.bradetec.ws.rm.common.RxSequenceCapsule",receivedMessageCapsule);
                populateRMEvent(ide, support, mc);
                // Only when the inbound event produced a response, and the sequence still exists
                // after it, is an ack request queued for a last message; the flag then stops the
                // AckRequested loop below from queuing a second one.
                if (mc.getResponseMessage() != null)
                {
                    support = RMManager.getRMManager().getRMReceiveSequenceSupport(ID);
                    // may have been removed in inbound data event
                    if (support != null && last)
                    {
                        ackRequestedForReceiveMessage = true;
                        enqueueRequestAckEvent(mc, support);
                    }   
                }
            }
        }
        
        // The manager sees every acknowledgement, and an AckEvent is raised only for sequences
        // registered locally; the lookup happens before the manager is told of the ack.
        Vector v = rhrecvd.getSequenceAcknowledgements();
        
        if (v != null)
        {
            Iterator it = v.iterator();
            while (it.hasNext())
            {
                SequenceAcknowledgement sa = (SequenceAcknowledgement)it.next();
                String id = sa.getIdentifier().getIdentifier();
                RMSendSequence support = rmm.getRMSendSequenceSupport(id);
                rmm.onAckReceived(sa);
                if (support != null)
                {
                    AckEvent ae = new AckEvent();
                    ae.setSequence(support);
                    ae.setContext(mc);
                    ae.setAcknowledgement(sa);
                    ae.execute();
                }
            }
        }
        
        v = rhrecvd.getAckRequests();
        
        if (v != null)
        {
            Iterator it = v.iterator();
            while (it.hasNext())
            {
                AckRequested ar = (AckRequested)it.next();
                String id = ar.getIdentifier().getIdentifier();
                RMReceiveSequence support = RMManager.getRMManager().getRMReceiveSequenceSupport(id);
                // For a sequence other than the one of the received message, any registered
                // sequence gets a queued request. For the same sequence, a request is queued only
                // if none was queued above and the message is either past pivot or not the last
                // one; for example, message 5 of s1 without LastMessage and with AckRequested for
                // s1 gets one queued request.
                if ( support != null &&
                    (receivedMessageCapsule == null || 
                    !receivedMessageCapsule.getId().equals(id) ||
                    !ackRequestedForReceiveMessage)
                    &&
                    (receivedMessageCapsule == null || 
                       !receivedMessageCapsule.getId().equals(id) ||
                       mc.getPastPivot() || // this is a fault
                       !receivedMessageCapsule.getLast())
                  ) 
                {
                    enqueueRequestAckEvent(mc, support);
                }
            }
        }
    }
    
    /**
     * The generic variant takes the sequence directly; the sequence may be null when the caller
     * found no registered support.
     */
    private <T0 extends RMEvent,T1 extends RMSequenceSupport> void populateRMEvent(T0 ide, T1 support, MessageContext mc) {
        ide.setSequence(support);
        ide.setContext(mc);
        ide.execute();
    }

    /**
     * Unlike the other events here, ack requests are queued on the receive sequence instead of
     * being executed inline.
     */
    private static void enqueueRequestAckEvent(MessageContext mc, RMReceiveSequence support) {
        RequestAckEvent evt = new RequestAckEvent();
        evt.setContext(mc);
        evt.setSequence(support);
        support.enqueue(evt,12);
    }
}
