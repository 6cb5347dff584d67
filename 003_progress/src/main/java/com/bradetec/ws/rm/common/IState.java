package com.bradetec.ws.rm.common;

/**
 * A state of a reliable sequence's state machine. The sender and receiver state interfaces
 * extend it with the events they handle.
 */
public interface IState
{
}
