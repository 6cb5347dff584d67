package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;

/**
 * The create sequence event is raised when a message is detected that requires
 * sequence creation. It is handled by the initial send state.
 */
public class CreateSequenceEvent extends RMEvent {

    public void execute() {
        (new InitialSendState()).createSequence(this);
    }
    
    public String toString() {
    	return "CreateSequenceEvent";
    }

}
