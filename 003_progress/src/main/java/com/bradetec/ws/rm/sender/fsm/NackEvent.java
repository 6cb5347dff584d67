package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * An event handling the negative ack from the receiver.
 */
public class NackEvent extends RMEvent
{
    /**
     * Dispatches the nack to the current send state; with no sequence attached the nack is
     * ignored.
     */
    public void execute()
    {
        RMSequenceSupport seq = getSequence(); 
        if(seq != null)
        {
            ((ISendState)seq.getState()).nack(this);
        }
    }
}
