package com.bradetec.mq.common.runtime;

/**
 * A destination as the broker reports it to management clients: either a name, or a routing
 * node (may be null) with the subject in its encoded form. JMSObjectFactory turns either form
 * into a JMS destination.
 */
public interface IDestination
{
    /**
     * The name of a name-based destination, null for a subject-based one.
     */
    public String getDestination();

    /**
     * The encoded subject of a subject-based destination, null for a name-based one.
     */
    public byte[] getSubject();

    /**
     * The routing node of a subject-based destination, or null.
     */
    public String getRouting();
}
