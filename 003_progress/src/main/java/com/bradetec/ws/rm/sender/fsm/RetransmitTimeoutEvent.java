package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * The Event response to RetransmitTimeout expiring w/ no response from remote service.
 */
public class RetransmitTimeoutEvent extends RMEvent{
    /**
     * Dispatches to the current send state's retransmitTimeout; InitialSendState ignores it.
     * Nothing happens without a sequence.
     */
    public void execute()
    {
        RMSequenceSupport seq = getSequence(); 
        if(seq != null)
        {
            ((ISendState)seq.getState()).retransmitTimeout(this);
        }
    }
    
    public String toString() {
        return "RetransmitTimeoutEvent";
    }
}
