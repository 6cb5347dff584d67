/*
 * Hands an inactivity timeout to the current send state; service() builds it when the time since
 * the last activity exceeds the policy's inactivity timeout.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * The Event response to an InactivityTimeout.
 */
public class InactivityTimeoutEvent extends RMEvent{
    public void execute()
    {
        RMSequenceSupport seq = getSequence(); 
        // A missing sequence makes this a no-op.
        if(seq != null)
        {
            ((ISendState)seq.getState()).inactivityTimeout(this);
        }
    }
    
    public String toString() {
        return "InactivityTimeoutEvent";
    }
}
