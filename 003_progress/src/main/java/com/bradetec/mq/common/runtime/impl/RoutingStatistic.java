package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IRoutingStatistic;

import java.io.Serializable;

/**
 * Messages waiting to be routed to one routing node. The queue processor adds up the counts it
 * finds for the node in the routing queue and in the pending queues.
 */
public class RoutingStatistic implements IRoutingStatistic, Serializable
{
    static final long serialVersionUID = 7712869045611730245L;

    private String m_routingNodeName;
    /**
     * The count starts at 0, and addMessageCount is the only way it changes.
     */
    private int m_messageCount;

    RoutingStatistic(String routingNodeName)
    {
        m_routingNodeName = routingNodeName;
    }

    public void addMessageCount(int count)
    {
        // The counts add up as an int with no overflow check. For example, 3 from the routing
        // queue plus 5 from a pending queue gives 8.
        m_messageCount += count;
    }

    public String getRoutingNodeName()
    {
        return m_routingNodeName;
    }

    public int getMessageCount()
    {
        return m_messageCount;
    }
}
