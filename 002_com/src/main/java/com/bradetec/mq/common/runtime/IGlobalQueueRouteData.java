package com.bradetec.mq.common.runtime;

/**
 * A global queue that a remote routing node advertises to this broker.
 */
public interface IGlobalQueueRouteData
{
    /**
     * The remote node that advertises the queue named by getGlobalQueueName.
     */
    public String getRoutingNode();

    public String getGlobalQueueName();
}
