package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * Directive to the receiver state machine to terminate the inbound sequence.
 */
public class TerminateInboundSequenceEvent extends RMEvent
{   
    /**
     * @see com.bradetec.ws.rm.common.RMEvent#execute()
     */
    public void execute()
    {
        RMSequenceSupport rm = super.getSequence();
        // Unlike the fault and ack events, a terminate request is never dropped when no sequence
        // exists.
        if (rm == null)
        {
        	// no sequence exists, so let the initial state handle the termination
            new InitialReceiveState().terminateSequence(this);
        }
        else
        {
        	// The state must implement IReceiveState, or this throws ClassCastException.
        	IReceiveState irs =(IReceiveState)rm.getState();
	        irs.terminateSequence(this);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "TerminateInboundSequenceEvent";
    }
}
