/*
 * Event whose execute passes itself to the sequence's current state as an expiry timeout, casting
 * that state to IReceiveState.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

public class InboundExpiresEvent extends RMEvent
{

  public void execute()
  {
    // hand the expiry to the current receive state
    RMSequenceSupport sequence = getSequence();
    // No sequence, no effect.
    if (sequence != null)
    {
      ((IReceiveState) sequence.getState()).expiresTimeout(this);
    }
  }
  
  public String toString()
  {
    return "InboundExpiresEvent"; 
  }
}
