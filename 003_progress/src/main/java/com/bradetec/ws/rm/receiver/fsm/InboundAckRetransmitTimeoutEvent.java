/*
 * Passes an ack-retransmit timeout to the current state of the event's sequence, and does nothing
 * when the event has no sequence.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

public class InboundAckRetransmitTimeoutEvent extends RMEvent 
{

    public void execute() 
    {
        RMSequenceSupport support = getSequence();
        if( support != null)
            ((IReceiveState) support.getState()).ackRetransmitTimeout(this);
    }
 
    public String toString()
    {
        return( "InboundAckRetransmitTimeoutEvent " );
    }

}
