package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;

/**
 * The Start state of a Send Sequence.
 */
public class InitialSendState extends BaseSendState implements ISendState
{	
	/**
	 * There are no sendable messages on this sequence during this state.
	 */
	public void retransmitTimeout(RetransmitTimeoutEvent retransEv) {
		
	}

	/**
	 * InitialSendState requires no response to TerminateSequence requests.
	 */
	public void terminateSequence(TerminateSequenceEvent termSeqEv) {
		
	}	

	/**
	 * After sending, sequence state changes to Established.
	 */
    public void sendCompleted(SendCompleteEvent sendEv){
        
        // The capsule on the context supplies the id of the sequence being registered; if it is
        // absent, ct.getId() below throws.
        MessageContext mc = sendEv.getContext();
        SequenceCapsule ct = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        
        // determine the replyTo destination for the new sequence
        EndpointReference destinationReplyTo = null;
        // A missing or malformed transport URL leaves destinationReplyTo null, and the sequence is
        // registered without a replyTo rather than failing.
        try
        {
            String replyToStr = mc.getStrProp(MessageContext.TRANS_URL);
            Address destAddr = new Address(replyToStr);
            destinationReplyTo = new EndpointReference(destAddr); 
        }
        catch (Exception e)
        {
            // do nothing, there is no replyTo for the sequence
        }      
        
        // register & change the state
        RMPolicy policy = (RMPolicy)mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy");
        // Registered with Long.MAX_VALUE as the expiry value, with no replyTo-dependent branching;
        // registration has to happen before the state change, since the change is applied to the
        // returned support.
        RMSendSequence support = registerSendSequence(destinationReplyTo, ct.getId(), mc, policy, true, null, Long.MAX_VALUE, false);
        super.sendCompleted(sendEv);      
        // The new state is told that no CreateSequence exchange is needed, because this send
        // already established the sequence.
        EstablishedSendState nextState = new EstablishedSendState();
        nextState.setNeedsCreateSequence(false);
        support.changeState(nextState);
    }
    
	/**
	 * There are no out-bound messages being managed during this state.
	 */
	public void nack(NackEvent sendEv){
	}
	
    public String toString() {
        return "SEND-INIT:";
    }
    
}
