package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * 
 * The create sequence response event is raised once the basic FSM detects
 * an exchange with a create sequence response.
 * 
 */
public class CreateSequenceResponseEvent extends RMEvent {
    
    public void execute() {
        // The sequence is usually null because the send sequence is only registered while handling
        // this response.
        RMSequenceSupport support = getSequence();
        if (support == null) {
        // no sequence yet, so let the initial state handle the response
            (new InitialSendState()).createSequenceResponse(this);
        } else {
            ((ISendState)support.getState()).createSequenceResponse(this);    
        }
    } 
    
    public String toString() {
    	return "CreateSequenceResponseEvent";
    }

}
