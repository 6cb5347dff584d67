// Stand-in for the management framework's IState (outside code we do not have).
package com.bradetec.mf.common.runtime;

/**
 * A state reported by the runtime: one of the IComponentState numbers.
 */
public interface IState
{
    short getState();
}
