package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * Raised when the response to a TerminateSequence that this broker sent comes back.
 */
public class TerminateSequenceResponseEvent extends RMEvent {
    public void execute()
    {
        // Without a sequence, InitialSendState handles the response.
        RMSequenceSupport sec = getSequence();
        if(sec == null)
        {
            // A response that matches no sequence is handled by a fresh InitialSendState.
            // Otherwise the sequence's current state must be an ISendState, or the cast fails.
            new InitialSendState().terminateSequenceResponse(this);
        }
        else
        {
            ((ISendState)sec.getState()).terminateSequenceResponse(this);
        }
    }

    public String toString() {
        return "TerminateSequenceResponseEvent";
    }
}
