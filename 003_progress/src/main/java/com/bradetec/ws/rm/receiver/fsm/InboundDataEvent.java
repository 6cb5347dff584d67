/*
 * Dispatches inbound sequence data to the current state of the event's sequence, or to a fresh
 * InitialReceiveState when no sequence is attached. Its text form includes the message's sequence
 * capsule when the context carries one.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.SequenceCapsule;

import org.apache.axis.MessageContext;

public class InboundDataEvent extends RMEvent 
{

    public void execute() 
    {
        RMSequenceSupport support = getSequence();
        if( support != null)
            ((IReceiveState) support.getState()).receive(this);
        else
            new InitialReceiveState().receive( this);
    }
    
    public String toString()
    {
        // Stays "???" when either the context or the capsule property is missing.
        String extras = "???";

        MessageContext mc = getContext();
        if( mc != null)
        {
          SequenceCapsule cap = (SequenceCapsule) mc.getProperty( "com.bradetec.ws.rm.common.RxSequenceCapsule");
          if( cap != null)
          {
              extras = cap.toString();
          }
        }
        return( "InboundDataEvent:" + extras);
    }

}
