/*
 * Event whose execute passes itself to the sequence's current state as an inactivity timeout,
 * casting that state to IReceiveState.
 */
package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

public class InboundInactivityTimeoutEvent extends RMEvent
{

  public void execute()
  {
    // hand the inactivity timeout to the current receive state
    RMSequenceSupport sequence = getSequence();
    // Without a sequence, nothing happens.
    if (sequence != null)
    {
      ((IReceiveState) sequence.getState()).inactivityTimeout(this);
    }
  }
  
  public String toString()
  {
    return "InboundInactivityTimeoutEvent"; 
  }
}
