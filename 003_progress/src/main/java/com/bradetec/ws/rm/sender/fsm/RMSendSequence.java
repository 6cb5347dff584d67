package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.IRMAckListener;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.prAccessor;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.addressing.util.AddressingUtils;

import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.QueueMsgAckedEvt;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * The send side of a reliable messaging sequence. service() checks the sequence for
 * inactivity and expiry and requests resends of unacknowledged messages.
 */
public class RMSendSequence extends RMSequenceSupport implements IRMAckListener{

	/**
	 * Cap on the number of doublings applied to the retransmission interval when exponential
	 * backoff is enabled.
	 */
	private static final int MAX_BACKOFF = 10;
	
	/**
	 * Every send sequence starts in InitialSendState.
	 */
	public RMSendSequence(){
    	changeState(new InitialSendState());
    }
    
	public boolean isOutbound(){
    	return true;
    }
    
	/**
	 * Cause a sequence to go down irrecoverably, taking its messages out of circulation and raising
	 * 		an onSequenceFault() event internal to the agent.
	 */
	public void faultSequence(AxisFault f){
    	faultSequence(f, true, true);
	}
    
    public void faultSequence(Message f){
        faultSequence(f, true, true);
    }

    
	/**
	 * A null fault means normal termination: unacknowledged messages are acknowledged instead of
	 * being sent undelivered, and only the bare fault notification is shared. The handler is
	 * chosen before uncirculating, because the message list supplies it.
	 */
	public void faultSequence(AxisFault f, boolean postFault, boolean shareFault){
        HttpOutboundHandler hndlr = chooseSequenceHandler();
		boolean normal = f == null;
		uncirculateSequence(normal);
		if(!normal){
			// only post if the system has configured an internal 
			// destination for sending sequenceFault messages.
			boolean executePost = postFault && getSequenceState().getInternalFaultDestination() != null && isLocallyHomed();
			if(executePost || shareFault){
			    try{
			        // Conversion failures are only printed, so a failed fault post still leaves
			        // the sequence uncirculated.
			        Message m = axisFaultToMessage(f);
			        if(executePost){
			            postFaultInternally(m, hndlr);
			        }
			        invokeOnSequenceFault(shareFault, m);
			    }
			    catch(Exception e){
			        // not supposed to happen
			        e.printStackTrace();
			    }
			}
		}
		else if(shareFault){
            // A null sequence fault doesn't send a fault message, only the sequence fault notification
		    RMManager.getRMManager().onSequenceFault(getId());
		}
	}

    private Message axisFaultToMessage (AxisFault f)
        throws Exception
    {
        SOAPEnvelope envelope =
            ElementCreator.createSimpleEnvelope(
                                                AddressingUtils.getFaultActionURI(),
                                                null,
                                                getSOAPConstants(),
                                                getConstants());
        SOAPBody sb = (SOAPBody) envelope.getBody();
        SOAPFault ft = (SOAPFault) sb.addFault();
        ft.setFault(f);
        // Only the first fault subcode goes into the SequenceFault header; with no subcodes an
        // empty string is used.
        QName [] sc = f.getFaultSubCodes();
    
        String scode = "";
        if(sc != null && sc.length > 0){
            scode = sc[0].getLocalPart();
        }
        SequenceFault.toSequenceFaultHeader(getConstants(), envelope, getId(), scode);
    
        return new Message(envelope);
    }
    
    /**
     * In normal shutdown, unacknowledged messages are acknowledged and skipped. In a fault, every
     * unacknowledged message is passed to processUndelivered with reason 10 and the terminated
     * explanation text. Already acknowledged messages are skipped in both cases.
     */
    public void uncirculateSequence(boolean normal){
        int dmqReason = 10;
        String msg = prAccessor.getString("REASON_TERMINATED");

        SortedMap sm = getSequenceState().getMessageList();
		Collection se = sm.values();
		synchronized(sm) {			
			for (Iterator eList = se.iterator(); eList.hasNext();) {
				ReliableMessageWrapper rmc = (ReliableMessageWrapper) eList.next();
				HttpOutboundHandler h = (HttpOutboundHandler)rmc.getMsgContext().getProperty("com.bradetec.net.http.HttpOutboundHandler");
				IMgram m = retrieveIMgram(rmc);
				if (rmc.getAcknowledged()){
					continue;
				}
				// The continue keeps a normally terminated message from also being sent
				// undelivered.
				if ((!rmc.getAcknowledged()) && normal){
                    ack(m);      
                    continue;
                }
                
                Hashtable errorInfo = new Hashtable(); 
                errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
                        
                try{
                    AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, dmqReason, true, errorInfo);
                }
                catch(InterruptedException e){
                
                }
			}
		}
	}    


	/**
	 * Unlike the AxisFault variant, this always uncirculates as a fault, even when the message is
	 * null.
	 */
	public void faultSequence(Message flt, boolean postFault, boolean shareFault){
		HttpOutboundHandler hndlr = chooseSequenceHandler();
		
		uncirculateSequence(false);
		if(postFault && getSequenceState().getInternalFaultDestination() != null && isLocallyHomed()){ // only if the system has configured an internal 
		    
			// destination for sending sequenceFault messages.
		    
			postFaultInternally(flt, hndlr);
		}
		invokeOnSequenceFault(shareFault, flt);
	}

	private void invokeOnSequenceFault(boolean shareFault, Message flt){
		if(shareFault){
			RMManager.getRMManager().onSequenceFault(getId(), flt);
		}
	}
    
    /**
     * Returns the outbound handler of the first message in the list, or null when the list is
     * empty.
     */
    private HttpOutboundHandler chooseSequenceHandler(){
        HttpOutboundHandler hndlr = null;
        SortedMap sm = getSequenceState().getMessageList();
        Collection se = sm.values();
        synchronized(sm) {
            for (Iterator eList = se.iterator(); eList.hasNext();) {
                ReliableMessageWrapper rmc = (ReliableMessageWrapper) eList.next();
                hndlr = (HttpOutboundHandler)rmc.getMsgContext().getProperty("com.bradetec.net.http.HttpOutboundHandler");
                break;
            }
        }
        return hndlr;
    }

	/**
	 * This method causes a message to also be posted to an internal destination, in case a business process has been put in place
	 * 		by the user to respond to sequence fault events.
	 */
	public void postFaultInternally(Message flt, HttpOutboundHandler prefHndlrParam){
	    
	    // get a non anonymous transport which we can send the fault over
	    
	    HttpOutboundHandler prefHndlr = prefHndlrParam;
			
	    try{
	        // Without a handler from the message list, it falls back to the routing definition for
	        // the sequence's endpoint address.
	        if(prefHndlr == null){
	            prefHndlr = HandlerUtils.locateHttpRoutingHandler(getSequenceState().getEndpointReference().getAddress().toString());
	        }
	        
	        if(prefHndlr == null){
	            BrokerComponent.getComponentContext()
	                .logMessage("Unable to locate a routing definition to fault.", BrokerComponent.getLevelWarning().intValue());
	            return;
	        }
	        
	    	WSHttpOutResponse response = new WSHttpOutResponse();
	    	
	        org.apache.axis.MessageContext mc = new org.apache.axis.MessageContext(new org.apache.axis.client.AxisClient());

	        mc.setSOAPConstants(getSOAPConstants());
	        
	        mc.setProperty("addressing.namespace.URI", getWSANS());
	    	
	    	flt.setMessageContext(mc);
	    	
	        response.setAxisResponse(flt);
	        // The fault is wrapped as a 200 response so the routing handler forwards it as content
	        // to the internal fault destination.
	        response.setResponseCode(HttpURLConnection.HTTP_OK);
	                		
	        response.buildResponse(response, null, prefHndlr);
	        		        
	    	prefHndlr.processContentReply(response, AddressBinder.destinationToReplyToStr(getSequenceState().getInternalFaultDestination()));
	    }
	    catch(Exception e){
	        
	        e.printStackTrace();
	    }
	}

	/**
	 * Callback for a message acknowledged by the peer; it releases the broker-side copy.
	 */
	public void onAck(ReliableMessageWrapper rmw)	{
		IMgram m = retrieveIMgram(rmw);
		ack(m);
	}

	/**
	 * It is possible that the Outgoing Message Wrapper is actually the out-bound response message. Mgrams are always
	 * 		sent as attached context in message properties. 
	 */
	private IMgram retrieveIMgram(ReliableMessageWrapper rmw){
		// Outbound requests carry their mgram under one property and responses under another; null
		// is returned if neither is set.
		IMgram m = (IMgram) rmw.getMsgContext().getProperty("progress.message.msg.IMgram");
		if (m == null) {
			m = (IMgram) rmw.getMsgContext().getProperty("COM_SONIC_RESPONSEMGRAM");
		}
		return m;
	}

	/**
	 * Acknowledge an IMgram through its queue message tracker, or, if there is none, delete the saved message directly
	 * 		and log the acknowledgement for persistent messages.
	 */
	public void ack(IMgram mgram){
		// A zero-valued ack with no reply stands in for a client acknowledgement when releasing
		// the tracked message.
		IMgram ack = MgramFactory.getMgramFactory().buildAck(0L, (short) 0, 0);
		ack.getBrokerHandle().setAckNoReply(true);
		AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
		// if should be possible to get a hold of the tracker as long as the agent hasn't shutdown 
		if (tracker != null){
			tracker.acknowledged(ack, true);
		} 
		else {
			// Without a tracker, the saved copy is deleted directly; only persistent messages get
			// a logged QueueMsgAckedEvt.
			boolean deleted = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().deleteMsg(mgram.getGuarenteedTrackingNum(), mgram.isJMSPersistent());
			if (mgram.isJMSPersistent()){
				QueueMsgAckedEvt evt = new QueueMsgAckedEvt(mgram.getGuarenteedTrackingNum(), ack, deleted);
				AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, /* event must be logged*/ true);
			}
		}
	}

	/**
	 * Services the sequence.
	 * <P>
	 * If the sequence is homed on this agent, the inactivity timeout from the policy is compared with the time of the
	 * 		last activity on the sequence, and the expiry date of the sequence is checked. If either has passed, the
	 * 		sequence is marked for termination.
	 * <P>
	 * Otherwise, unless the sequence is addressed to an anonymous URI, every message which is neither acknowledged nor
	 * 		already enqueued for resend, and whose last send lies further back than the retransmission interval
	 * 		(with binary exponential backoff if the policy requests it), gets a RequestResendEvent enqueued.
	 */
	public void service(){
		long inact = 0;
		long last = 0;
		
		// if marked for termination, return
		if(isMarkedForTermination()){
			return;
		}
		
		RMSequence res = getSequenceState();
		RMPolicy p = res.getPolicy();
		
		// if this agent is protecting the send sequence 
		// check Inactivity and Expire timeouts
		// if either one is true, it will cause the sequence to get terminated
		
		
		if(isLocallyHomed()){
						
			if(p != null){
				inact = getSequenceState().getPolicy().getInactivityTimeout();
			}

			// A zero inactivity timeout or a zero last-activity time disables the inactivity
			// check.
			if((inact > 0) && ((last = getSequenceState().getLastActivity()) > 0)){
				long now = System.currentTimeMillis();
				long delta = now - last;
				if(delta > inact){
    				InactivityTimeoutEvent evt = new InactivityTimeoutEvent();
    				evt.setSequence(this);
					// Only one termination event is raised per pass, and marking it stops further
					// servicing, because the guard at the top returns early.
					markForTermination(evt);
					return;
				}
			}
			
			Date expiryDate = getSequenceState().getExpires();
			if (expiryDate != null){
				Date now = new Date();
				if (now.after(expiryDate)){
					ExpiresEvent evt = new ExpiresEvent();
    				evt.setSequence(this);
					markForTermination(evt);
					return;					
				}
			}
		}
		
		// With no policy there is no retransmission interval to evaluate, so no resends are
		// scheduled.
		if (p == null)
			return;
		
		// If the address is anonymous then we don't need to do the retransmission processing.
        if (com.bradetec.ws.addressing.AddressingUtils.isAnonymousURI(getSequenceState().getEndpointReference().getAddress().toString())){
            return;
        }
		synchronized(res) {
			if (res.isAllAcknowledged()){
				return;
			}
			long now = System.currentTimeMillis();
			long basic = p.getBaseRetransmissionInterval();
			boolean useBackoff = p.getExponentialBackoff();
			// With backoff disabled, -1 is passed as the backoff limit.
			long backoffs = useBackoff ? MAX_BACKOFF : -1;

			ReliableMessageWrapper rmc;
			SortedMap sm = res.getMessageList();
			Collection se = sm.values();
			synchronized(sm) {
				for (Iterator eList = se.iterator(); eList.hasNext();) {
					rmc = (ReliableMessageWrapper) eList.next();
					// The interval is based on transmissionCount-1, so the first resend waits the
					// base interval. Setting the enqueued flag keeps later passes from queuing the
					// same message twice until the resend runs.
					if (!rmc.getAcknowledged() && !rmc.getEnqueuedForResend() && rmc.getLastSentTime() < (now - evaluateBinaryExponentialInterval(basic, backoffs, rmc.getTransmissionCount()-1))) {
						RequestResendEvent evt = new RequestResendEvent();
						evt.setSequence(this);
						evt.setContext(rmc.getMsgContext());
						rmc.setEnqueuedForResend(true);
						
						// Resend events are enqueued with priority 12.
						enqueue(evt, 12);
					}
				}
			}
		}
	}
}
