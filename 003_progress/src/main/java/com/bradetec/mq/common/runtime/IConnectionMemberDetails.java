package com.bradetec.mq.common.runtime;

import java.util.Map;

/**
 * Runtime details of one connection member: its state, when it connected and last changed state,
 * the destination it consumes from, if any, and further properties (acceptor URL, version,
 * session and consumer counts ...) as strings.
 */
public interface IConnectionMemberDetails
{
    public IConnectionMemberInfo getInfo();

    /**
     * Readable form of the member's state.
     */
    public String getStateString();

    /**
     * Compare this with getTimeOfLastStateChange to see how long the member has held its current
     * state.
     */
    public long getTimeConnected();

    public long getTimeOfLastStateChange();

    /**
     * The destination the member consumes from, or null.
     */
    public IDestination getDestination();

    /**
     * The member's further properties; the broker adds to this map in place.
     */
    public Map getProperties();
}
