/*
 * Always routes a CreateSequence request to a fresh InitialReceiveState, whatever sequence the
 * event carries.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;

public class CreateInboundSequenceEvent extends RMEvent 
{

    public void execute() 
    {
         new InitialReceiveState().createSequence( this);
    }
    
    public String toString()
    {
        return( "CreateInboundSequenceEvent");
    }

}
