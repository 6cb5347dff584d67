package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.CreateOperationContext;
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
import com.bradetec.ws.rm.protocol.CreateSequenceResponse;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.Expires;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.prAccessor;
import com.bradetec.ws.rm.receiver.fsm.InitialReceiveState;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Destination;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.RelatesTo;
import org.apache.axis.message.addressing.To;
import org.apache.axis.types.URI;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

/**
 * The base class on which sender state implementations further refine multiple
 * inherited events.
 * 
 */
public abstract class BaseSendState implements ISendState {

/**
 * Implement the expiresTimeout event for the sender basic FSM. Raised when the sequence has
 * expired and is no longer valid. No TerminateSequence is issued; the sequence is
 * simply removed after queuing a Fault.
 */
    public void expiresTimeout(ExpiresEvent e) {
    	traceFSM(e);
        // Both this and the inactivity timeout queue the terminate fault before removal, so the
        // fault is recorded while the sequence is still registered with the manager.
        RMSequenceSupport support = e.getSequence();
        
        // fault the sequence before we remove it
        support.faultSequence(makeTerminateFault(support));
        RMManager rmm = RMManager.getRMManager();
        rmm.removeRMSequenceSupport(support);
    }
    
/**
 * The retransmission timeout event is raised when a message needs to be
 * retransmitted. See the header to ISendState for important implementation
 * notes.
 */
    abstract public void retransmitTimeout(RetransmitTimeoutEvent e);

    /**
     * Implements the inactivity timeout in the basic FSM. TerminateSequence is not issued.
     * Queues a fault and removes the sequence.
     */
        public void inactivityTimeout(InactivityTimeoutEvent e) {
    		traceFSM(e);
            RMSequenceSupport support = e.getSequence();
            // fault the sequence before we remove it
            support.faultSequence(makeTerminateFault(support));
            RMManager rmm = RMManager.getRMManager();
            rmm.removeRMSequenceSupport(support);
        }
    
/**
 *  Handles a terminate sequence request; only the event is traced here.
 * @param e
 */
    public void terminateSequence(TerminateSequenceEvent e){
    	traceFSM(e);
        // The sequence is fetched but not used; a terminate request changes no sequence state in
        // this base state.
        e.getSequence();
    }
    
/**
 * This event is raised when the remote target responds to the terminate
 * sequence request. For the http case an empty response message is set.
 * The sequence is marked for termination, faulted and removed.
 */
    
    public void terminateSequenceResponse(TerminateSequenceResponseEvent e) {
        traceFSM(e);
        
        // A non-null HTTP out request marks the HTTP transport; other transports skip the empty
        // response.
        WSHttpOutRequest request = (WSHttpOutRequest)e.getContext().getProperty("com.bradetec.net.http.HttpOutRequest");
        if (request != null) {

            // This is the http case so set an empty response message so that reliable messaging
            // body and envelope level issues are not relevant
            try {
                Message dummy = SOAPUtils.createEmptyMessage( SOAPUtils.getSoapConstants(request.getSoapVersion()) );
                e.getContext().setResponseMessage(dummy);
                
            } catch (Exception ex) {
                // A failure to build the empty response is only printed, and teardown of the
                // sequence still goes ahead.
                ex.printStackTrace();
            }
        }
        
        // tear down the appropriate sequence
       
        RMSendSequence support = (RMSendSequence) e.getSequence();
        // With no sequence attached there is nothing to tear down, but the empty HTTP response
        // above has already been set.
        if (support == null) {
            return;
        }
        // The sequence is marked for termination before the manager is told, so later events on it
        // see the terminating state.
        support.markForTermination(null);
        RMManager rmm = RMManager.getRMManager();

        // Remove this sequence as a created sequence
        rmm.onSequenceTermination( support.getId() );

        // Queue the fault up with no signal and no stopping of adapter
        // since the terminate work is done
        support.faultSequence(makeTerminateFault(support),false, false);

        // Removal comes last, after the fault is queued, matching the order used by the timeout
        // handlers.
        rmm.removeRMSequenceSupport(support);
    }
    
    
    
/**
 * Handles the raised event when the basic FSM sends a message without exception.
 */
    public void sendCompleted(SendCompleteEvent e) {       
    	
    	 traceFSM(e);
         
         MessageContext mc = e.getContext();
         // This assumes the capsule property is present; without it capsule.getId() below throws.
         SequenceCapsule capsule = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        
                
         EndpointReference epr = null;
         // If transport.url is missing or malformed the endpoint stays null and the sequence is
         // registered without one.
         try {
         epr = new EndpointReference(new Address(mc.getStrProp("transport.url")));
         } catch (Exception x) {
         }

         RMPolicy policy = (RMPolicy)mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");

         // Long.MAX_VALUE as the negotiated expiry means none was negotiated, so the configured
         // expiration applies only if this call creates the sequence.
         RMSendSequence support = registerSendSequence(epr, capsule.getId(), mc, policy, true, null, Long.MAX_VALUE, false);
         
         // verify if the message already exists (we do not queue it twice).
         // If this is a retransmission, the message is already
         // in the sequence and only its send time and transmission count are updated.
         
         ReliableMessageWrapper rmc = support.getSequenceState().retrieveMessage(capsule.getNr());
        
         // A new message number is wrapped and inserted once; the activity time is refreshed only
         // for first sends, not retransmissions.
         if (rmc == null) {
             rmc = createSendMessageWrapper(mc, capsule);
             support.getSequenceState().setLastActivity(System.currentTimeMillis()); // we sent the message
             support.getSequenceState().insertProducedMessage(rmc);
         } else {  
             boolean isProducerDup = isProducerDuplicate(rmc, mc);
             if (isProducerDup) {
                 // A different producer mgram under an already queued number is treated as a
                 // duplicate; it is acked and not counted as a transmission.
                 eliminateProducerDuplicate(mc, support);
                 return;
             }
         }
                
         // Retransmissions and first sends both reach here, so the transmission count starts at 1
         // after the first send.
         rmc.setLastSentTime(System.currentTimeMillis());
         rmc.incrementTransmissionCount();
    }


    // if this MC links to an IMgram at all and if its not the same as
    // the one on the passed in RMC then we probably have a dup request
    // from a producer.
    private boolean isProducerDuplicate(ReliableMessageWrapper queuedRMW, MessageContext prodMC) {

        // A queued wrapper without a message context can never be judged a duplicate.
        MessageContext queuedMC = queuedRMW.getMsgContext();
        if (queuedMC == null) {
            return false; // nothing to compare
        }

        IMgram queuedMgram = (IMgram)queuedMC.getProperty(IMgram.class.getName());
        if (queuedMgram == null) {
            // The response mgram property is the fallback for messages produced as replies;
            // initProdMgram applies the same lookup to the producer side.
            queuedMgram = (IMgram)queuedMC.getProperty("COM_SONIC_RESPONSEMGRAM");
        }

        IMgram prodMgram = initProdMgram(prodMC);
        
        
        // they better be the same
        return prodMgram != queuedMgram;
    }
    
    private void eliminateProducerDuplicate(MessageContext prodMC, RMSendSequence support) {
        IMgram prodMgram = initProdMgram(prodMC);
        // Acking the producer's mgram completes that duplicate send without queuing it again.
        support.ack(prodMgram);
    }

    private static IMgram initProdMgram(MessageContext prodMC) {
        IMgram prodMgram = (IMgram)prodMC.getProperty(IMgram.class.getName());
        if (prodMgram == null) {
            prodMgram = (IMgram)prodMC.getProperty("COM_SONIC_RESPONSEMGRAM");
        }
        return prodMgram;
    }
/**
 * Process ack received at the sender. If the sequence has detected that all messages
 * have been delivered, then terminate the sequence.
 */   
    public void ack(AckEvent e) {
    	traceFSM(e);

        MessageContext mc = e.getContext();
        SequenceAcknowledgement acknowledgement = e.getAcknowledgement();
        
        // Is there a proxy for this sequence? If not, the sequence may have been killed elsewhere
        
        String id = acknowledgement.getIdentifier().getIdentifier();
        // A null result means the sequence is already gone, and the ack is then silently dropped.
        RMSendSequence support = getSendSequence(mc, id);
        
        if(support != null) {
        	
        	// Acked messages are updated first, so the all-acknowledged check below sees this
        	// acknowledgement.
        	support.getSequenceState().updateAckedMessages(acknowledgement, support);
        
        	// Here's where we need to check for an anonymous endpoint.
        	
        	boolean anonEPR = AddressingUtils.isAnonymousURI(support.getSequenceState().getEndpointReference().getAddress().toString());
        	
        	if (support.getSequenceState().isAllAcknowledged()) {
        		if(anonEPR) {
            		BrokerComponent.getComponentContext().logMessage("Issuing TerminateSequence to an anonymous destination for reliable send sequence:" + id, BrokerComponent.getLevelWarning().intValue());
            		// message context property will cause endpoint to issue a TerminateSequence with the right addressing to terminate this sequence
            		mc.setProperty("COM_SONIC_TERMINATE_SEQUENCE_TO_ANONYMOUS", id);
        		} else {
	            	// queue the terminate request on the sequence
	                RequestTerminateEvent evt = new RequestTerminateEvent();
	                evt.setSequence(support);
	                evt.setContext(mc);
	                // The terminate request goes through the sequence queue rather than running
	                // inline, so it is ordered with other events on the sequence.
	                support.enqueue(evt, 12);
        		}
        	} else {
        		if(anonEPR) {
        			// The resend signal for anonymous endpoints is set only while some messages
        			// remain unacknowledged.
        			mc.setProperty("COM_SONIC_RESEND_SEQUENCE_TO_ANONYMOUS", id);
        		}
        	}
        }
    }


    /**
     * The fault has a sender code, a TerminateSequenceRefused subcode and a single Identifier
     * detail carrying the sequence id.
     */
    public AxisFault makeTerminateSequenceRefusedFault(RMSequenceSupport support) {
        AxisFault terminateFault = new AxisFault();
        Constants rmc = support.getConstants();
        QName qn = new QName( rmc.getNSURI(), "Identifier", "wsrm");
        
        terminateFault.setFaultCode( new QName( prAccessor.getString("CODE_SENDER") ) );
        
        terminateFault.addFaultSubCode( new QName( rmc.getNSURI(), "TerminateSequenceRefused", "wsrm") );

        // Existing details are cleared so the Identifier is the only detail entry.
        terminateFault.clearFaultDetails();
        terminateFault.addFaultDetail( qn, support.getId() );
        
        terminateFault.setFaultReason( prAccessor.getString("REASON_TERMINATE_REFUSED") );
        
        return terminateFault;
    }
    
    public AxisFault makeTerminateFault(RMSequenceSupport support) {
        return SequenceFault.makeSequenceTerminatedFault(support.getConstants(), support.getId()); 
    }
  
    /**
     * Processes the nack event.
     */
   abstract public void nack(NackEvent e);
    
 /**
  * If the policy does not allow sequence creation, a CreateSequenceResponse is
  * synthesized locally and set as the response. Otherwise the CreateSequence in
  * the SOAP body is completed (AcksTo, Expires, offered identifier) and a
  * CreateOperationContext is registered for correlating the response.
  */
    public void createSequence(CreateSequenceEvent e) {
        traceFSM(e);
    	RMPolicy policy = (RMPolicy) e.getContext().getProperty("com.bradetec.ws.rm.policy.RMPolicy");
    	// This assumes the policy property is present; a null policy throws here and is not
    	// caught.
    	if (!policy.getSequenceCreation()) {
    		WSHttpOutRequest request = (WSHttpOutRequest)e.getContext().getProperty("com.bradetec.net.http.HttpOutRequest");

    		try {
    			Constants RMConstants = (Constants) e.getContext().getProperty("COM_SONIC_WS_RM_CONSTANTS");
    			Message m = e.getContext().getRequestMessage();
       		        
    			ReliableHeaders rh = new ReliableHeaders();
    			rh.fromSOAPEnvelope(m.getSOAPEnvelope());
        		
    			AddressingHeaders ah = new AddressingHeaders(m.getSOAPEnvelope());
        		
    			// When creation is disabled, a response with a fresh identifier is built locally,
    			// and past-pivot is set so the request is never sent.
    			SOAPEnvelope se = ElementCreator.createCreateSequenceResponseEnvelope(ElementCreator.generateUUID(),
    					ah, e.getContext().getSOAPConstants(), RMConstants);
        		
    			Message dummy = new Message( se );
    			e.getContext().setResponseMessage(dummy);
    			e.getContext().setPastPivot(true);
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
        	} else {
        		// Assume the create sequence came from a factory on the SOAP Body.
        		try {
        	    	Constants RMConstants = (Constants) e.getContext().getProperty("COM_SONIC_WS_RM_CONSTANTS");
        	    	AcksTo acksTo = new AcksTo(RMConstants);
        	    	OfferContext offerContext = null;
        	    	
        	    	// This assumes request addressing headers exist; if not, the
        	    	// NullPointerException is caught and printed, and no context is registered.
        	    	AddressingHeaders headers = (AddressingHeaders)e.getContext().getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
        	    	
        	    	EndpointReference replyto = headers.getReplyTo();
                    acksTo.setAddress(replyto);
            		Message m = e.getContext().getRequestMessage();
            		
            		// We need to set the acks to and override any value supplied by the client
            		
            		SOAPEnvelope se =  m.getSOAPEnvelope();  
            		SOAPBody sb = (SOAPBody) se.getBody();
            		SOAPHeader sh = (SOAPHeader) se.getHeader();
            		
            		SOAPBodyElement createBodyElement = null;
            		MessageElement offerBodyElement = null;
            		MessageElement offerIdentifierBodyElement = null;
            		MessageElement offerExpiresBodyElement = null;
            		MessageElement expiresBodyElement = null;
            		
            		MessageID createMessageID  = headers.getMessageID();
            		// A message id is required because the response is correlated through its
            		// RelatesTo, which getCreateOperationContext looks up.
            		if(createMessageID == null) {
            			// must have a message id for later correlation, generate one
            			// and set it in the request
            			createMessageID = new MessageID(new URI(ElementCreator.generateUUID()));
            			headers.setMessageID(createMessageID);
            		}
            		
       				To to = headers.getTo();
       				if(to == null) {
       					// no To in the headers, so set it here
       					// for correlation with the CreateSequence response
       					to = new To(e.getContext().getStrProp("transport.url"));
       					headers.setTo(to);
       				}
            		
            		// Look for Offer attached to createSequence
            		String offerId = null;
            		
            		createBodyElement = (SOAPBodyElement)sb.getChildElement(
            			  new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "CreateSequence"));
            		
            		long expires = Long.MAX_VALUE;
            		

            		
            		// Without a CreateSequence body element no context is registered and AcksTo is
            		// not rewritten.
            		if(createBodyElement != null) {
            			expiresBodyElement = createBodyElement.getChildElement(
         					  new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Expires"));
            			// The CreateSequence expires is this element's Expires, else the
            			// configured expiry written into the body, else Long.MAX_VALUE.
            			expires = retrieveOfferExpires(expiresBodyElement, createBodyElement, e, RMConstants);
            			
            			// The fault destination stays null when no outbound mgram is on the
            			// context.
            			Destination internalFaultDest = null; // initialize to null when cannot be computed
            			IMgram mout = (IMgram)e.getContext().getProperty(IMgram.class.getName());
            			if (mout != null) {
            				internalFaultDest = AddressBinder.getFaultToDestination(mout);
            			}
     			
            			offerBodyElement = 
            				createBodyElement.getChildElement(
            				         new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Offer"));
            			
	            		if(offerBodyElement != null) {
	            			offerIdentifierBodyElement = 
	        				    offerBodyElement.getChildElement(
	        							  new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Identifier"));
	            			offerExpiresBodyElement = 
	           				    offerBodyElement.getChildElement(
	           							  new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Expires"));
	            			if(offerIdentifierBodyElement != null) {
	            				long offerExpires =  Long.MAX_VALUE;
	            				offerExpires = retrieveOfferExpires(offerExpiresBodyElement, offerBodyElement, e, RMConstants);
	            				// The client may ask for a generated offer identifier; a UUID
	            				// replaces the placeholder and the element is marked dirty so it
	            				// is reserialised.
	            				if(offerIdentifierBodyElement.getValue().equalsIgnoreCase("REQUEST_SYSTEM_ASSIGNED")) {
	            			   		offerIdentifierBodyElement.setValue(ElementCreator.generateUUID());
	            			   		offerIdentifierBodyElement.setDirty(true);
	            				}
	                			offerId = offerIdentifierBodyElement.getValue();
	                			offerContext = new OfferContext(replyto, offerIdentifierBodyElement.getValue(), offerExpires) ;  		
	            			}
	            		} else {
	            			// No offer: ask addressing to send the ReplyTo
	            			e.getContext().setProperty("addressing.sendReplyTo", "true");		
	            		}
          			
	            		CreateOperationContext context = new CreateOperationContext(new EndpointReference(to), 
		            			createMessageID.toString(), policy, expires, internalFaultDest, offerContext);

	            		RMManager.getRMManager().addCreateOperationContext(context);
	            		
            			// AcksTo is always overwritten with the request's ReplyTo, replacing any
            			// value supplied by the client.
            			acksTo.toSOAPEnvelope(createBodyElement);
    					createBodyElement.setDirty(true);
            		}
            		
            	} catch (Exception e2) {
            		e2.printStackTrace();
            	}
        	}

    }


	private long retrieveOfferExpires(
			 MessageElement offerExpiresBodyElement,
			 MessageElement offerBodyElement,
			 CreateSequenceEvent e, 
			 Constants RMConstants) throws SOAPException {
		
		// Returns milliseconds. A configured value of 0 or less means no expiry, given as
		// Long.MAX_VALUE, and nothing is written to the element.
		long offerExpires = 0;
           			
    	// if there is no expires set make one up
   		if(offerExpiresBodyElement != null) {    
   			// An existing Expires element wins over configuration and is not altered.
   			offerExpires = new Expires(offerExpiresBodyElement).getExpires();
   		} else {
   			// make one up if there is a configured value otherwise forever
   			offerExpires = getExpiresFromConfiguration(e.getContext());
   			if (offerExpires > 0) {
   	    		Expires ex = new Expires(RMConstants);
   		    	ex.setExpires(offerExpires);
   		    	// The made-up Expires is written into the element so the peer sees the same value
   		    	// that is returned.
   		    	ex.toSOAPEnvelope(offerBodyElement);
   			}
   			else {
   				offerExpires = Long.MAX_VALUE;	
   			}
       	}
		return offerExpires;
	}
    

/**
 * Correlates the create sequence response with the registered create operation
 * and registers the send sequence. If an offer was accepted, the receive
 * sequence is constructed as well.
 */
    public void createSequenceResponse(CreateSequenceResponseEvent e) {
    	
    	try {
    	   	
    		traceFSM(e);
    		
    		Message m = e.getContext().getCurrentMessage();

    		ReliableHeaders rh = new ReliableHeaders();
    		rh.fromSOAPEnvelope(m.getSOAPEnvelope());
    		

    		CreateSequenceResponse csr = rh.getCreateSequenceResponse();
    		if (csr == null) {
    			BrokerComponent.getComponentContext().logMessage("Create sequence response header missing." , BrokerComponent.getLevelWarning().intValue());
    			return;
    		}

    		long negotiatedExpiry = Long.MAX_VALUE;
    		RelatesTo relatesTo = null;

    		// Extract the relates-to from the addressing headers and obtain the createContext off of it
    		CreateOperationContext createContext  = null;
    		// Response headers are preferred, with request headers as the fallback when the
    		// response ones are absent.
    		AddressingHeaders headers1 = (AddressingHeaders)e.getContext().getProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
    		if(headers1 == null) {
    			headers1 = (AddressingHeaders)e.getContext().getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
    		}
    		if( headers1 != null ) {
    			if(headers1.getRelatesTo() != null) {
    				if (!headers1.getRelatesTo().isEmpty()) {
    					// Only the first RelatesTo entry is used for correlation.
    					relatesTo = (RelatesTo)headers1.getRelatesTo().get(0);
    				}
    			}

    		}
    		
    		if(relatesTo == null) {
    			BrokerComponent.getComponentContext().logMessage("Create sequence response has no relates to." , BrokerComponent.getLevelWarning().intValue());
    			return;
    		}
    		
    		String mid = relatesTo.getURI().toString();
    		createContext = RMManager.getRMManager().getCreateOperationContext(mid);
    		
    		
    		if(createContext == null) {
    			BrokerComponent.getComponentContext().logMessage("Create sequence response cannot be correlated. Received relates to:" + mid, BrokerComponent.getLevelWarning().intValue());
    			return;
    		}

    		// remove the outgoing context from the RMManager
    		RMManager.getRMManager().removeCreateOperationContext(createContext.getMsgId());
    		
    		// save the createContext on the message context
    		e.getContext().setProperty("com.bradetec.ws.rm.common.CreateOperationContext", createContext);
    		
    		negotiatedExpiry = createContext.getExpires();
    		
    		// Now let the server make a further downward adjustment
    		Expires ex = rh.getCreateSequenceResponse().getExpires();
    		if(ex != null) {
    			long exr = ex.getExpires();
    			// The server may only shorten the expiry; a longer server value is ignored. For
    			// example, 60000 requested against 30000 returned gives 30000.
    			if(exr < negotiatedExpiry) {
    				negotiatedExpiry = exr;
    			}
    		}	


    		// Establish the RM state sequences
    		// a) a proxy for the sender is established. This is locally homed.
    		// b) Establish receiver state here if an accepted offer has come with the response

    		String id = csr.getIdentifier().getIdentifier();
    		RMSendSequence support = registerSendSequence(createContext.getEndpoint(), id, e.getContext(),
    				createContext.getPolicy(),  false, createContext.getFaultDest(), 
    				negotiatedExpiry, true);
    		// Sequences built from a response are server-assigned and locally homed, unlike ones
    		// registered in sendCompleted.
    		support.getSequenceState().setClientAssigned(false);
    		support.setLocallyHomed(true);
    		if ( DebugObjects.getSenderFSMDebug().getDebug() ) DebugObjects.getSenderFSMDebug().debug(fdate() + "Created Outbound:" + support);
    		
    		Accept accept = rh.getCreateSequenceResponse().getAccept();
    		
    		// we can ignore the receipt of the AcksTo since we captured this from the CreateSequence itself

    		if(accept != null) {
    			OfferContext offered = createContext.getOfferContext();

    			// An Accept without a recorded offer is ignored, and no receive sequence is built.
    			if (offered != null) {
    				RMReceiveSequence rxsupport = (new InitialReceiveState()).constructReceiveSequenceFromAcceptedOffer(
    						e.getContext(), offered, accept, id);

    				if ( DebugObjects.getReceiverFSMDebug().getDebug() ) DebugObjects.getReceiverFSMDebug().debug(fdate() + "Created Inbound:" + rxsupport);

    			}

    		} 
        		

    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }


    // The send sequence to which this message is to be posted
    // may be on this endpoint it may not
    public RMSendSequence getSendSequence(MessageContext mc, String id) { 
         
        RMManager rmm = RMManager.getRMManager();
        return rmm.getRMSendSequenceSupport(id);        
    }

public RMSendSequence registerSendSequence(EndpointReference endpoint, String id, MessageContext mc, RMPolicy policyParam, boolean clientAssigned, Destination internalFaultDest, long negotiatedExpires, boolean log ) {

            RMPolicy policy = policyParam;

            // Registration is idempotent: an existing sequence is returned unchanged, and the
            // policy, expiry and endpoint arguments are ignored.
            RMSendSequence support = getSendSequence(mc, id);
         
         if(support == null) {
         	
         	// Create a new send sequence that we expect to receive acknowledgements and finally terminate at some
         	// later point in time
            if(policy == null) {
            	policy = new RMPolicy();        	
            }
			support = new RMSendSequence();
			RMSequence se = new RMSequence();
            Constants RMConstants = (Constants)mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
            Identifier ide = new Identifier(RMConstants);
            ide.setIdentifier(id);
            se.setSequenceIdentifier(ide);
            se.setPolicy(policy);
            
            long configuredExpires = getExpiresFromConfiguration(mc);
                
            RMPolicy p = se.getPolicy();
            
            if(negotiatedExpires != Long.MAX_VALUE) {
            	// negotiatedExpires is a duration in ms added to now; for example, 30000 gives an
            	// expiry 30 s ahead. Long.MAX_VALUE falls back to configuration.
            	se.setExpires(new Date(System.currentTimeMillis() + negotiatedExpires));
            } else {
            	if (configuredExpires > 0) {
            		se.setExpires(new Date(System.currentTimeMillis() + configuredExpires)); 
            	}
            		
            }
            
            // if the sending policy did not contain an inactivity
            // timeout just pick up the configured value
            
            if (p.getInactivityTimeout() < 0) {
                long configuredInactivity = getInactivityFromConfiguration(mc);           
                p.setInactivityTimeout(configuredInactivity);
            }
            
            se.setClientAssigned(clientAssigned);
            se.setEndpointReference(endpoint);
            se.setInternalFaultDestination(internalFaultDest);
            se.setRMConstants(RMConstants);
            se.setLastActivity(System.currentTimeMillis());
            support.setSequenceState(se);
            support.setConstants(RMConstants);
            support.setSOAPConstants(mc.getSOAPConstants());
            support.setWSANS((String)mc.getProperty("addressing.namespace.URI")); // the WSA namespace uri
            RMManager.getRMManager().addRMSequenceSupport(support, log, true);
         }

         return support;
    }

    public ReliableMessageWrapper createSendMessageWrapper(MessageContext mc, SequenceCapsule cap) {
           
        ReliableMessageWrapper rmc = new ReliableMessageWrapper();
        rmc.setLastSentTime(System.currentTimeMillis());
        rmc.setMsgContext(mc);                        
        rmc.setSequenceInfo(cap);
        return rmc;

    }


    
    
    
    
   /**
    * Retrieves the configured sequence inactivity timeout
    * 
    * @param mc
    *            the message context holding the outbound handler whose
    *            connection info supplies the rmIdleTimeout
    * 
    * @return long
    *            the configured value, 0 if there is no outbound handler
    */
    private long getInactivityFromConfiguration(MessageContext mc) {

        WSHttpOutboundHandler handler =
                (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        if (handler == null) {
            // With no outbound handler the result is 0.
            return 0;
        }

        RoutingConnectionInfo rci = handler.getRoutingConnectionInfo();
        long inactivity = rci.getRmIdleTimeout();

        return inactivity;
    }
    
    private long getExpiresFromConfiguration(MessageContext mc) {
        WSHttpOutboundHandler handler =
            (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        if (handler == null) {
            return 0;
        }

        RoutingConnectionInfo rci = handler.getRoutingConnectionInfo();
        // The value is in seconds and returned in ms; for example, 120 becomes 120000. No handler,
        // or 0, means no expiry.
        long expires = rci.getRmSequenceExpiration();

        // expires is configured in seconds we store in millis
        
        return expires * 1000l;
        
    }
       

    protected String fdate()
    {
        Date dt = new Date();
        // hh gives a 12-hour clock without AM/PM, so trace times are ambiguous across noon.
        SimpleDateFormat formatter = new SimpleDateFormat ("hh:mm:ss");
    	return formatter.format(dt);
    }
    
	protected void traceFSM(RMEvent e)
	{
    	RMSequenceSupport rmss = e.getSequence();
    	String seqStr = "";
    	if (rmss != null) {
    		seqStr = rmss.toString();
    	}
    	// The sequence is checked for null before tracing, and tracing is off unless the sender
    	// FSM debug is enabled.
    	if ( DebugObjects.getSenderFSMDebug().getDebug() ) DebugObjects.getSenderFSMDebug().debug(fdate() + ":" + this.toString() + " " + rmss + " " + e.toString());
	}
	

}
