package com.bradetec.ws.rm.common;

/**
 * A reliable sequence driven by a state machine.
 */
public interface ISequence
{
    public IState getState();

    /**
     * Events executed after this call apply themselves to the state set here.
     */
    public void changeState(IState state);
}
