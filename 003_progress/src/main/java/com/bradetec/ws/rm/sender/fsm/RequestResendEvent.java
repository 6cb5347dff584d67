/*
 * Resends one unacknowledged message of a send sequence. RMSendSequence.service() enqueues this
 * event after setting the message's resend flag and attaching its message context. execute() looks
 * the sequence and message up again by the SequenceCapsule id and number, then clears the flag so
 * the message can be scheduled again. It then resets the context and passes it to the HTTP
 * outbound handler stored on it.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;

import java.net.SocketException;

import org.apache.axis.MessageContext;

/**
 * The Event response to RetransmitTimeout expiring w/ no response from remote service.
 */
public class RequestResendEvent extends RMEvent{
    
		
    
    public void execute()
    {
        org.apache.axis.MessageContext mc = null;
        
        try{
            SequenceCapsule ct = (SequenceCapsule) getContext().getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
            
            // The sequence is looked up by id, not taken from getSequence(), so a sequence that
            // was removed after this event was enqueued ends the event without a resend.
            RMSendSequence support = 
                RMManager.getRMManager().getRMSendSequenceSupport(ct.getId());
            if (support == null){
                // no op, because there is no longer a sequence to process
                return;
            }
            
            // The message may have been acknowledged and dropped from the list in the meantime;
            // then there is nothing to resend.
            ReliableMessageWrapper rmc = 
                support.getSequenceState().retrieveMessage(ct.getNr());
            if(rmc == null){
                // the message is no longer held by the sequence
                return;
            }
            
            if (DebugObjects.getSenderFSMDebug().getDebug()){
                DebugObjects.getSenderFSMDebug().debug("RequestResendEvent-" + ct.toString()); //$NON-NLS-1$
            }
    
            
            // clear the resend flag for that rmc
            
            rmc.setEnqueuedForResend(false);
            
            // The resend flag was cleared above, before sending, so if the resend throws, a later
            // service() pass can enqueue this message again.
            mc = cloneForResend(getContext());
            WSHttpOutboundHandler hndlr = (WSHttpOutboundHandler)mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
            // A context without a handler, such as one for an anonymous replyTo, is only logged,
            // and no send is attempted.
            if(hndlr != null){                
                hndlr.resendAxis(mc);
            }
            else{
                BrokerComponent.getComponentContext().logMessage("No transport available to resend reliable sequence message to:"+ this.getSequence().getSequenceState().getEndpointReference().getAddress()+", id="+this.getSequence().getId()+". This may be addressed to an anonymous replyTo destination, for which no transport is defined to resend.", BrokerComponent.getLevelWarning().intValue());
            }
        }
        catch(Exception e){
            // A failure whose cause is a SocketException is dropped without logging; any other
            // exception is logged as a warning.
            Throwable t = e.getCause();
            if(t == null || !(t instanceof SocketException))
                BrokerComponent.getComponentContext().logMessage("Failure attempting to resend over reliable sequence:"+this.getSequence().getId(), e, BrokerComponent.getLevelWarning().intValue());
        }
    }
    
    /**
     * No copy is made: the given context is changed in place and returned. Response headers, the
     * receive capsule, the remove marker and the fault properties are stripped, and the pivot flag
     * and response message are reset, so the context can go through sending again.
     */
    public org.apache.axis.MessageContext cloneForResend(org.apache.axis.MessageContext mc){
        mc.removeProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
        mc.removeProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
        mc.removeProperty("COM_SONIC_RM_REMOVE_MESSAGE");
        
        mc.removeProperty("COM_SONIC_WS_AXISFAULT_PROCESSED");
        mc.removeProperty("COM_SONIC_WS_AXISFAULT");
        mc.setPastPivot(false);
        mc.setResponseMessage(null);
        
        return mc;
    }
    
    public String toString() {
        return "RequestResendEvent";
    }
}
