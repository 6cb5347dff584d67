package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.SequenceCapsule;

import org.apache.axis.MessageContext;

/**
 * The Event response to when a rm sequence has been fully sent
 */
public class SendCompleteEvent extends RMEvent
    {        
    /**
     * With no sequence yet, this is the first send; a fresh InitialSendState handles it and
     * registers the sequence.
     */
    public void execute()
    {
        RMSequenceSupport seq = getSequence(); 
        if(seq == null)
        {
            // if no seq, then assume init state
            new InitialSendState().sendCompleted(this);
        }
        else
        {
            ((ISendState)seq.getState()).sendCompleted(this);
        }
    }
    
    public String toString() {
        // Requires a SequenceCapsule on the context; otherwise this throws.
        MessageContext mc = getContext();
        SequenceCapsule ct = (SequenceCapsule) mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
        return "SendCompleteEvent-" + ct.toString();
    }
}
