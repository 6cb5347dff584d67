/*
 * Implements the receive-side handlers that the reliable-messaging state classes share, and each
 * handler is reached when an event's execute calls into the sequence's current state. Timeout,
 * fault and terminate events unregister the sequence from the process-wide RMManager; the expiry,
 * inactivity and fault handlers first fault it. receive checks an inbound message against its
 * sequence and stores it in the sequence state, while createSequence handles a CreateSequence
 * request, registers a new receive sequence (plus an offered send sequence) and builds the
 * response. Replies are written into the MessageContext as a response message with the pivot
 * marked passed, and deferred work is queued on the sequence with enqueue.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.OfferContext;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.Accept;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.Expires;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.Offer;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.prAccessor;
import com.bradetec.ws.rm.sender.fsm.InitialSendState;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Destination;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.soap.SOAP11Constants;
import org.apache.axis.soap.SOAPConstants;

public abstract class BaseReceiveState implements IReceiveState
{
	/**
	 * The sequence has expired, so it is faulted with a SequenceTerminated fault and then removed
	 * from the manager, so later lookups by its id return nothing.
	 */
	public void expiresTimeout(InboundExpiresEvent e)
	{
	    traceFSM(e);
	    RMSequenceSupport support = e.getSequence();
	    support.faultSequence( makeTerminateFault(support));
	    RMManager rmm = RMManager.getRMManager();
	    rmm.removeRMSequenceSupport(support);
	}


	/**
	 * Acknowledgements are not sent from here; a RequestAckEvent for the same context and sequence
	 * is queued so the sequence's current state produces the acknowledgement.
	 */
	public void ackRetransmitTimeout(InboundAckRetransmitTimeoutEvent e)
	{
	    traceFSM(e);
	    
	    // regenerate request to send the acknowledgement
	    RequestAckEvent evt = new RequestAckEvent();
	    evt.setContext( e.getContext());
	    evt.setSequence( e.getSequence());
	    e.getSequence().enqueue(evt, 12);
	}



	/**
	 * Same handling as expiresTimeout: fault the sequence with SequenceTerminated, then drop it
	 * from the manager.
	 */
	public void inactivityTimeout(InboundInactivityTimeoutEvent e)
	{
	    traceFSM(e);
	    RMSequenceSupport support = e.getSequence();
	    support.faultSequence( makeTerminateFault(support));
	    RMManager rmm = RMManager.getRMManager();
	    rmm.removeRMSequenceSupport( support);
	}


	/**
	 * Unlike the timeout handlers, a normal termination removes the sequence without faulting it.
	 */
	public void terminateSequence(TerminateInboundSequenceEvent e)
	{
	    traceFSM(e);
	    RMSequenceSupport support = e.getSequence();
	    RMManager rmm = RMManager.getRMManager();
	    rmm.removeRMSequenceSupport( support);
	}



	/**
	 * Builds the fault from the code, subcode and reason that the event carries, for example the
	 * sender code with LastMessageNumberExceeded queued by receive.
	 */
	public void faultSequence(RequestFaultEvent e)
	{
	    traceFSM(e);
	    RMSequenceSupport support = e.getSequence();
	    support.faultSequence( makeFault(support, e.getCode(), e.getSubCode(),e.getReason()));
	    RMManager rmm = RMManager.getRMManager();
	    rmm.removeRMSequenceSupport(support);
	}


	/**
	 * Validates an inbound data message against its sequence and inserts it into the sequence's
	 * received-message store, or answers with a fault instead.
	 */
	public void receive(InboundDataEvent e)
	{
	    traceFSM(e);
	    MessageContext mc = e.getContext();
	    
	    Constants rmc = (Constants) mc.getProperty( "COM_SONIC_WS_RM_CONSTANTS");
	    
	    // get policy and see if sequence creation is permitted
        RMPolicy policy = (RMPolicy) e.getContext().getProperty( "com.bradetec.ws.rm.policy.RMPolicy");
        
        // Explicit creation is required unless a policy is present and disallows sequence
        // creation. In that case unknown ids are registered on the fly as client-assigned
        // sequences.
        boolean mustBeExplicitCreate = true;
        if( policy != null && !policy.getSequenceCreation())
            mustBeExplicitCreate = false;
            
	    // sequence information of the incoming message
	    SequenceCapsule capsule = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
	    
	    // see if receive sequence was previously established
	    RMReceiveSequence support = null;
	    
	    // The capsule is read from the context without a null check, so the RxSequenceCapsule
	    // property must already be set before this event runs.
	    if( mustBeExplicitCreate)
	        support = getReceiveSequence( mc, capsule.getId());
	     else
	        support = registerReceiveSequence( mc, null, capsule.getId(), true, null,null,null);

	    // No sequence matches the capsule id, so an UnknownSequence fault is returned in the
	    // synchronous response.
	    if( support == null)
	    {
	    	faultAccordingToWSA(SequenceFault.makeUnknownSequenceFault( rmc, capsule.getId()), mc, rmc, capsule);
	    	return;
	    }
	    
	    // Refreshing the last-activity time here is what keeps an active sequence from hitting its
	    // inactivity timeout.
	    support.getSequenceState().setLastActivity( System.currentTimeMillis());
	    
	    // special case for last message number exceeded.
	    if( support.getSequenceState().getDesignatedLastMessageNumber() > 0 && 
	        capsule.getNr() > support.getSequenceState().getDesignatedLastMessageNumber())
	    {
	        // A designated last number of 0 or less means none is set. For example, with the last
	        // number designated as 5, message 6 is rejected here.
	        AcksTo acksTo =  support.getSequenceState().getAcksTo();
	        String transportURL = acksTo == null ? null : acksTo.getAddress().getAddress().toString(); 
	        
	        // Missing or anonymous AcksTo: return the fault in the response, otherwise enqueue a fault request.
	        if( acksTo == null || AddressingUtils.isAnonymousURI( transportURL))
	        {
	        	// Missing or anonymous AcksTo means the fault cannot be sent anywhere else, so it
	        	// goes back on the current response.
	        	faultAccordingToWSA(SequenceFault.makeLastMessageNumberExceededFault( rmc, capsule.getId()), mc, rmc, capsule);
	            return;
	        }
	        
	        // With an addressable AcksTo, a fault request is queued on the sequence instead, and
	        // the message is flagged for removal so it is not processed further.
	        RequestFaultEvent evt = new RequestFaultEvent();
	        evt.setContext( e.getContext());
	        evt.setSequence( e.getSequence());
	        evt.setCode( prAccessor.getString("CODE_SENDER"));
	        evt.setReason( prAccessor.getString("REASON_LAST_MESSAGE_NUMBER_EXCEEDED"));
	        evt.setSubCode( "LastMessageNumberExceeded");
	        e.getSequence().enqueue(evt, 12);
	        
	        mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE", new Boolean( true));
	        return;
	    }
	    
	    // insertReceivedMessage returns true when the message must be dropped; such a message is
	    // flagged for removal and the ack transmission count is left alone.
	    ReliableMessageWrapper rmw = createReceiveMessageWrapper( mc, capsule);
	    boolean discard = support.getSequenceState().insertReceivedMessage( rmw);
	    if( discard)
	    {
	        mc.setProperty("COM_SONIC_RM_REMOVE_MESSAGE", new Boolean( true));
	        return;
	    }
	    
	    // Resetting to zero after each accepted message restarts the acknowledgement transmission
	    // count for the new state.
	    support.setAcksTransmissionCount( 0);
	}
	
	/**
	 * Sends af back as a WS-Addressing fault on the current exchange. Any exception is printed and
	 * swallowed, so the caller always simply returns.
	 */
	private void faultAccordingToWSA(AxisFault af, MessageContext mc, Constants rmc, SequenceCapsule capsule )
	{
        try 
        {
        // Once past the pivot a response already exists, so nothing is replaced.
        if( mc.getPastPivot())
            return;
        AddressingHeaders headers = (AddressingHeaders) mc.getProperty( "org.apache.axis.message.addressing.REQUEST.HEADERS");
        SOAPEnvelope envelope = ElementCreator.createSimpleEnvelope( org.apache.axis.message.addressing.util.AddressingUtils.getFaultActionURI(),
                null, mc.getSOAPConstants(), rmc);

        // The fault envelope's addressing headers are derived from the request headers, which must
        // be present in the context.
        ElementCreator.reverseAddressesForFaultEnvelope( envelope, headers);
        SOAPBody sb = (SOAPBody) envelope.getBody();
        SOAPFault ft = (SOAPFault) sb.addFault();
        ft.setFault( af);
        
        
        // The sequence fault header is written with the capsule id and the subcode
        // UnknownSequence.
        SequenceFault.toSequenceFaultHeader( rmc, envelope, capsule.getId(), "UnknownSequence");
        createDummyMessage( envelope, mc);
        
        } catch( Exception e)
        {
        	e.printStackTrace();
        }

	}
	
	/**
	 * Combines the receiver code, the SequenceTerminated subcode and the terminated reason text
	 * into one fault for this sequence.
	 */
	public AxisFault makeTerminateFault( RMSequenceSupport support)
	{
	    return( makeFault( support, prAccessor.getString("CODE_RECEIVER"), "SequenceTerminated", prAccessor.getString("REASON_TERMINATED")));
	}
	
	/**
	 * The code becomes a QName with only a local part, while the subcode is placed in the RM
	 * namespace. The only detail is a wsrm Identifier holding the sequence id.
	 */
	public AxisFault makeFault( RMSequenceSupport support, String code, String sub, String reason)
	{
	    AxisFault flt = new AxisFault();
	    Constants rmc = support.getConstants();
	    QName qn = new QName( rmc.getNSURI(), "Identifier", "wsrm");
	    
	    flt.setFaultCode( new QName(code));
	    flt.addFaultSubCode( new QName( rmc.getNSURI(), sub, "wsrm"));
	    flt.clearFaultDetails();
	    flt.addFaultDetail(qn, support.getId());
	    flt.setFaultReason( reason);
	    return( flt);
	}
	
	/**
	 * Handles a CreateSequence request. A request that fails validation gets a refusal fault;
	 * otherwise the sequence is created or reused and the CreateSequenceResponse is returned
	 * inline or queued for asynchronous send.
	 */
	public void createSequence(CreateInboundSequenceEvent e)
	{
        traceFSM(e);
        try
        {
        MessageContext mc = e.getContext();
        
        Message m = mc.getRequestMessage();
        AddressingHeaders headers = (AddressingHeaders) mc.getProperty( "org.apache.axis.message.addressing.REQUEST.HEADERS");
        MessageID mid = headers.getMessageID(); 
        Constants RMConstants = (Constants) e.getContext().getProperty("COM_SONIC_WS_RM_CONSTANTS");
        
        // MessageID is required to create the sequence
        if( mid == null)
        {
            if( DebugObjects.getReceiverFSMDebug().getDebug())
                DebugObjects.getReceiverFSMDebug().debug(fdate() + ": Refusing sequence, no wsa:MessageID present");
            refuseSequence( mc, headers);
            return;
        }
      
        // reply endpoint: ReplyTo, then From, then anonymous
        EndpointReference replyTo = headers.getReplyTo();
        if( replyTo == null)
            replyTo = headers.getFrom();
        if( replyTo == null)
            replyTo = new EndpointReference( new org.apache.axis.message.addressing.Address( org.apache.axis.message.addressing.util.AddressingUtils.getAnonymousRoleURI()));

        // see if we already created a sequence with this messageID
        RMReceiveSequence support = RMManager.getRMManager().getRMReceiveSequenceSupportByRequestMid( replyTo, mid);
        // A repeated CreateSequence with the same reply endpoint and MessageID reuses the existing
        // sequence and only resends the response.
        if( support == null)
        {
            ReliableHeaders rh = new ReliableHeaders();
            rh.fromSOAPEnvelope( m.getSOAPEnvelope());

            // For the 2005/02 namespace an AcksTo is required
            if( RMConstants.getNSURI().equalsIgnoreCase( "http://schemas.xmlsoap.org/ws/2005/02/rm")
				&& rh.getCreateSequence().getAcksTo() == null)
			{
                if( DebugObjects.getReceiverFSMDebug().getDebug())
                    DebugObjects.getReceiverFSMDebug().debug(fdate() + ": Refusing sequence there is no acksTo present.");
                refuseSequence(mc, headers);
                return;
            }
            
            // make sure it is a valid WSA address for acksTo
            AcksTo acksTo =  rh.getCreateSequence().getAcksTo();
            try
            {
                // The address chain is evaluated only so that a malformed AcksTo throws here and
                // is refused, rather than failing later.
                if( acksTo != null)
                    acksTo.getAddress().getAddress().toString(); 
            } catch( Exception malformed)
            {
                if( DebugObjects.getReceiverFSMDebug().getDebug())
                    DebugObjects.getReceiverFSMDebug().debug(fdate() + ": Refusing sequence acksTo malformed.");
                refuseSequence(mc, headers);
                return;
            }
            
            // offer processing
            Offer offer =  rh.getCreateSequence().getOffer();
            
            String returnId = null;
           if( offer != null)
           {
               Identifier offered = offer.getIdentifier(); 
               // An offered identifier that already names a send sequence in the manager is
               // refused, so two send sequences never share an id.
               if( RMManager.getRMManager().getRMSendSequenceSupport(offered.getIdentifier()) != null)
               {
                   if( DebugObjects.getReceiverFSMDebug().getDebug())
                       DebugObjects.getReceiverFSMDebug().debug(fdate() + ": Refusing sequence offered identifier:" + offered.getIdentifier() + " is in use.");
                   refuseSequence(mc, headers);
                   return;
               }
               
               Destination dest = (Destination) mc.getProperty("DEST");
               
               // Long.MAX_VALUE stands for no expiry when the offer carries no Expires.
               long negotiatedExpires = Long.MAX_VALUE;
               Expires offerExpires = offer.getExpires();
               if( offerExpires != null)
                   negotiatedExpires = offerExpires.getExpires();
               
                // The offered sequence becomes a local send sequence back to the reply endpoint,
                // and its id is recorded as the return identifier of the new receive sequence.
                RMSendSequence rms = new InitialSendState().registerSendSequence( replyTo, offered.getIdentifier(),
                        e.getContext(),  (RMPolicy) e.getContext().getProperty( "com.bradetec.ws.rm.policy.RMPolicy"), false, 
                        dest,negotiatedExpires, true);
                
                rms.setLocallyHomed(true);
                rms.getSequenceState().setEndpointReference( replyTo); 
                returnId = offered.getIdentifier();
           }
            
            String id = ElementCreator.generateUUID();
            
            
            Expires ex = rh.getCreateSequence().getExpires();
            
            long now = System.currentTimeMillis();
            Date exd = null;
            // A relative expiry is turned into an absolute date, for example 60000 ms at time t
            // gives t+60000. Long.MAX_VALUE is skipped because adding to it would overflow; the
            // policy's expiry date is used instead, if there is one.
            if( ex != null && ex.getExpires() != Long.MAX_VALUE)
            {
                long expires = now + ex.getExpires();
                exd = new Date(expires);
            }
            else
            {
                RMPolicy p = (RMPolicy) mc.getProperty( "com.bradetec.ws.rm.policy.RMPolicy");
                if( p != null && p.getExpires() != null)
                    exd = p.getExpires();
            }
            // Server-generated UUID ids are registered with clientAssigned false, which is set
            // again on the state afterwards.
            support = registerReceiveSequence(e.getContext(), mid,id, false, acksTo, exd, returnId);            
            support.getSequenceState().setClientAssigned( false);
        }

        WSHttpOutRequest request = (WSHttpOutRequest) e.getContext().getProperty( "com.bradetec.net.http.HttpOutRequest");
        {
            try
            {
            SOAPEnvelope se = null;
    		// The 2004/03 namespace uses the plain response form. Later namespaces also pass the
    		// reply endpoint when an offer was accepted, so the response can accept it.
    		if( RMConstants.getNSURI().equalsIgnoreCase( "http://schemas.xmlsoap.org/ws/2004/03/rm"))
    		{
                AddressingHeaders ah = new AddressingHeaders( m.getSOAPEnvelope());
                se = ElementCreator.createCreateSequenceResponseEnvelope(support.getId(), ah, e.getContext().getSOAPConstants(), RMConstants);
    		}
    		else
    		{
    			EndpointReference sacks = null;
    			if( support.getSequenceState().getReturnSequenceIdentifier() != null)
    				sacks = support.getSequenceState().getEndpointReference();
    				
    			
                AddressingHeaders ah = new AddressingHeaders( m.getSOAPEnvelope());
                se = ElementCreator.createCreateSequenceResponseEnvelope( sacks, -1, support.getId(), ah, e.getContext().getSOAPConstants(), RMConstants);
    		}
            Message dummy = null;
            
            // non-anonymous reply endpoint: send the response asynchronously
            if( replyTo != null && AddressingUtils.isAnonymousURI( replyTo.getAddress().toString()) == false)
            {
                RequestAsynchronousSendEvent evt = new RequestAsynchronousSendEvent();
                evt.setContext( mc);
                evt.setEnvelope( se);
                support.enqueue(evt, 12);
            }
            else
                dummy = new Message( se);
            e.getContext().setResponseMessage( dummy);
            e.getContext().setPastPivot( true);
            } catch( Exception ee)
            {
                ee.printStackTrace();
            }
        }
        } catch( Exception e2)
        {
            e2.printStackTrace();
        }
	}
	
	/**
	 * Answers the request with a CreateSequenceRefused fault in the synchronous response.
	 * Exceptions propagate to the caller, where createSequence catches and prints them.
	 */
	public void refuseSequence( MessageContext mc, AddressingHeaders headers) throws Exception
	{
        Constants RMConstants = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
        SOAPEnvelope envelope = ElementCreator.createSimpleEnvelope( org.apache.axis.message.addressing.util.AddressingUtils.getFaultActionURI(),
                null, mc.getSOAPConstants(), RMConstants);

        ElementCreator.reverseAddressesForFaultEnvelope( envelope, headers);
        AxisFault af =  makeSequenceRefusedFault(RMConstants, mc.getSOAPConstants());
        SOAPBody sb = (SOAPBody) envelope.getBody();
        SOAPFault ft = (SOAPFault) sb.addFault();
        ft.setFault( af);
        createDummyMessage( envelope, mc);
	}
	
	/**
	 * Setting pastPivot along with the response tells Axis that the response is final and stops
	 * faultAccordingToWSA from overwriting it.
	 */
	private static void createDummyMessage(SOAPEnvelope envelope, MessageContext mc)
	{
		Message dummy = new Message( envelope);
		mc.setResponseMessage(dummy);
		mc.setPastPivot( true);
	}
	
	public AxisFault makeSequenceRefusedFault( Constants rmc, SOAPConstants soapConstants)
	{
	    AxisFault refusedFault = new AxisFault();
        // SOAP 1.1 has no subcodes, so the refused QName becomes the fault code itself. Other SOAP
        // versions use the sender code with the refused subcode.
        if (soapConstants instanceof SOAP11Constants )
        {
            refusedFault.setFaultCode( new QName( rmc.getNSURI(), "CreateSequenceRefused", "wsrm")); 
        }
        else
        {
            refusedFault.setFaultCode( prAccessor.getString("CODE_SENDER"));
            refusedFault.addFaultSubCode( new QName( rmc.getNSURI(), "CreateSequenceRefused", "wsrm")); 
        }
        refusedFault.clearFaultDetails();
        refusedFault.setFaultString( prAccessor.getString("REASON_SEQUENCE_REFUSED"));
        return( refusedFault); 
	}
	/**
	 * Lookup goes only by id through the manager; the context argument is not used.
	 */
	public RMReceiveSequence getReceiveSequence( MessageContext mc, String id)
	{
	    RMManager rmm = RMManager.getRMManager();
	    return( rmm.getRMReceiveSequenceSupport(id));
	}
	
	/**
	 * Returns the registered sequence for id if there is one. Otherwise it builds, registers and
	 * returns a new one, so calling it twice with the same id yields one sequence.
	 */
	public RMReceiveSequence registerReceiveSequence( MessageContext mc, MessageID mid, String id, boolean clientAssigned, AcksTo acksTo, Date expires, String returnId)
	{
	    RMReceiveSequence support = getReceiveSequence(mc, id);
	    if( support == null)
	    {
	        support = new RMReceiveSequence();
	        
	        RMSequence se = new RMSequence();
	        
	        Constants RMConstants = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
	        SOAPConstants soapConstants = mc.getSOAPConstants();
	        
	        Identifier ide = new Identifier(RMConstants);
	        ide.setIdentifier(id);
	        
	        se.setSequenceIdentifier( ide);
	        se.setReturnSequenceIdentifier(returnId);
	        
	        RMPolicy p = (RMPolicy) mc.getProperty( "com.bradetec.ws.rm.policy.RMPolicy");
	        // Without a policy, a default is used with its inactivity timeout set to 0.
	        if( p == null)
	        {
	            p = new RMPolicy();
	            p.setInactivityTimeout(0);
	        }
	        
	        se.setPolicy( p);
	        se.setClientAssigned( clientAssigned);
	        se.setRMConstants( RMConstants);
	        
	        AddressingHeaders headers = (AddressingHeaders) mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
	        // The sequence endpoint is the request's To address, so REQUEST.HEADERS must be
	        // present in the context.
	        se.setEndpointReference( new EndpointReference( headers.getTo()));
	        
	        se.setAcksTo( acksTo);
	        se.setExpires( expires);
	        se.setLastActivity( System.currentTimeMillis());
	        // The reorder buffer reports its conditions back to the owning support object.
	        se.getReorderBuffer().setConditionListener( support);
	        support.setSequenceState(se);
	        
	        support.setConstants( RMConstants);
	        support.setSOAPConstants( soapConstants);
	        support.setWSANS( (String) mc.getProperty( "addressing.namespace.URI"));

            support.setRequestMessageID(mid);
            EndpointReference replyTo = headers.getReplyTo();
            if( replyTo == null)
                replyTo = headers.getFrom();
            if( replyTo == null)
            {
                // If the anonymous address cannot be built, the exception is ignored and the
                // reply-to stays null.
                try
                {
                    replyTo = new EndpointReference( new org.apache.axis.message.addressing.Address( org.apache.axis.message.addressing.util.AddressingUtils.getAnonymousRoleURI()));
                } catch( Exception te)
                {
                    
                }
            }
            
            support.setRequestReplyTo(replyTo);
            
	        // The sequence is registered only after it is fully initialised, so that lookups by id
	        // see a complete object.
	        RMManager.getRMManager().addRMSequenceSupport( support);
	    }
	    return( support);
	}
	
	
	/**
	 * Builds the receive side of a sequence offered by this endpoint and accepted by the peer.
	 * Unlike registerReceiveSequence, it does not look up an existing sequence first.
	 */
	public RMReceiveSequence constructReceiveSequenceFromAcceptedOffer( MessageContext mc, OfferContext offer, Accept accept, String returnId)
	{
	    RMReceiveSequence support = new RMReceiveSequence();
	    
	    RMSequence se = new RMSequence();
	    
	    Constants RMConstants = (Constants) mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
	    
	    Identifier ide = new Identifier(RMConstants);
	    ide.setIdentifier(offer.getId());
	    
	    se.setSequenceIdentifier( ide);
        se.setReturnSequenceIdentifier(returnId);
	    se.setRMConstants( RMConstants);
	    se.setEndpointReference( offer.getEndpoint());
	    
	    
	    RMPolicy p = (RMPolicy) mc.getProperty( "com.bradetec.ws.rm.policy.RMPolicy");
	    if( p == null)
	        p = new RMPolicy();

	    se.setPolicy( p);
	    se.setClientAssigned( false);
	    
	    // A positive offer expiry is relative and becomes absolute, for example 30000 ms becomes
	    // now+30000. Long.MAX_VALUE is stored unchanged to avoid overflow; a value of 0 or less
	    // sets no expiry.
	    if( offer.getExpires() > 0)
	    {
	        long expire = offer.getExpires();
	        if( expire != Long.MAX_VALUE)
	            expire += System.currentTimeMillis();
	        
	        se.setExpires( new Date( expire));
	    }
	    se.setAcksTo( accept.getAcksTo());
	    
	    support.setSequenceState(se);
	    support.setConstants( (Constants) mc.getProperty( "COM_SONIC_WS_RM_CONSTANTS"));
	    support.setSOAPConstants( mc.getSOAPConstants());
	    support.setWSANS( (String) mc.getProperty( "addressing.namespace.URI"));
	    se.getReorderBuffer().setConditionListener( support);

	    RMManager.getRMManager().addRMSequenceSupport( support);
	    return( support);
	}
	
	
	/**
	 * Wraps the message context and its sequence capsule, stamped with the current time, for
	 * insertion into the sequence state.
	 */
	public ReliableMessageWrapper createReceiveMessageWrapper( MessageContext mc, SequenceCapsule cap)
	{
	    ReliableMessageWrapper rmc = new ReliableMessageWrapper();
	    rmc.setLastProcessedTime(System.currentTimeMillis());
	    rmc.setMsgContext( mc);
	    rmc.setSequenceInfo(cap);
	    return( rmc);
	}
	
	/**
	 * Returns the current time as hh:mm:ss on a 12-hour clock with no AM/PM marker; it is used
	 * only in debug lines.
	 */
	protected String fdate() 
	{
	    Date dt = new Date();
	    SimpleDateFormat formatter = new SimpleDateFormat ("hh:mm:ss");
        String str = formatter.format(dt);
        return(str);
	}
	 
	 /**
	  * Writes the state, sequence and event to the receiver FSM debug log only when that log is
	  * enabled.
	  */
	 protected void traceFSM(RMEvent e)
	 {
	     String str = "";
	     RMSequenceSupport rmss = e.getSequence();
	     if( rmss != null)
	         str = rmss.toString();
	     if( DebugObjects.getReceiverFSMDebug().getDebug())
	         DebugObjects.getReceiverFSMDebug().debug(fdate() + ":" + toString() + " " + rmss + " " + e.toString());
	 }
}
