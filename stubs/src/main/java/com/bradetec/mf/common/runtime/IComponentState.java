// Stand-in for the management framework's IComponentState (outside code we do not have).
package com.bradetec.mf.common.runtime;

/**
 * The states of a managed component.
 */
public interface IComponentState
{
    short STATE_UNKNOWN = 0;
    short STATE_OFFLINE = 1;
    short STATE_STARTING = 2;
    short STATE_ONLINE = 3;

    /** Names of the states, by state number. */
    String[] STATE_TEXT = { "Unknown", "Offline", "Starting", "Online" };
}
