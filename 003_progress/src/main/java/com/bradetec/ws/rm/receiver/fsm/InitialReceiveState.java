package com.bradetec.ws.rm.receiver.fsm;

/**
 * State after initial construction of a receive sequence.
 */
public class InitialReceiveState extends BaseReceiveState implements IReceiveState
{
	
  public String toString()
  {
    // The colon is part of the returned text.
    return "RECEIVE-INIT:";
  }
}
