/*
 * Forwards an expiry to the sequence's current send state through expiresTimeout;
 * RMSendSequence.service() builds it once the sequence's expiry date has passed.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * The Event response to an expired sequence.
 */
public class ExpiresEvent extends RMEvent{
    public void execute()
    {
        RMSequenceSupport seq = getSequence(); 
        // With no sequence set, the event does nothing.
        if(seq != null)
        {
            ((ISendState)seq.getState()).expiresTimeout(this);
        }
    }
    
    public String toString() {
        return "ExpiresEvent";
    }
}
