package com.bradetec.mq.common.runtime;

/**
 * The number of messages waiting in the broker to be routed to one routing node.
 */
public interface IRoutingStatistic
{
    public String getRoutingNodeName();

    /**
     * Messages waiting to be routed to the node of getRoutingNodeName.
     */
    public int getMessageCount();
}
