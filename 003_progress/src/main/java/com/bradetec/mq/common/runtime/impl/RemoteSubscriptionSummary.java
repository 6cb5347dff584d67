package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;

import java.io.Serializable;

/**
 * Messages held for the subscriptions of one remote routing node.
 */
public class RemoteSubscriptionSummary implements IRemoteSubscriptionSummary, Serializable
{
    static final long serialVersionUID = 4521976090533312118L;

    private String m_nodeName;
    private long m_messageCount;
    private long m_messageSize;
    /**
     * This flag lets a summary carry held messages for a node that has no subscription here.
     */
    private boolean m_hasRemoteSubscription;

    /**
     * A summary made without the flag stands for a node that does subscribe here.
     */
    RemoteSubscriptionSummary(String nodeName, long messageCount, long messageSize)
    {
        this(nodeName, messageCount, messageSize, true);
    }

    RemoteSubscriptionSummary(String nodeName, long messageCount, long messageSize,
                              boolean hasRemoteSubscription)
    {
        m_nodeName = nodeName;
        m_messageCount = messageCount;
        m_messageSize = messageSize;
        m_hasRemoteSubscription = hasRemoteSubscription;
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    public long getMessageCount()
    {
        return m_messageCount;
    }

    public long getMessageSize()
    {
        return m_messageSize;
    }

    /**
     * This is false only when the four-argument constructor was given false.
     */
    public boolean hasRemoteSubscription()
    {
        return m_hasRemoteSubscription;
    }
}
