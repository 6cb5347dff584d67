/*
 * Passes a TerminateSequence to the sequence's current send state. When no sequence is set, a new
 * InitialSendState handles it, and that state's terminateSequence has an empty body, so nothing
 * happens.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * The Event response to a TerminateSequence.
 */
public class TerminateSequenceEvent extends RMEvent{
    public void execute()
    {
        RMSequenceSupport sec = getSequence(); 
        if(sec == null)
        {
            new InitialSendState().terminateSequence(this);
        }
        else
        {
            ((ISendState)sec.getState()).terminateSequence(this);
        }
    }
    
    public String toString() {
        return "TerminateSequenceEvent";
    }
}
