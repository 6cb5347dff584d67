package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IQueueData;

import java.io.Serializable;

/**
 * Runtime information on one queue. The kind of queue travels as a bit mask built by the broker's
 * queue processor: 0x01 system queue (name starts with "SonicMQ."), 0x02 temporary queue, 0x04
 * clustered, 0x08 global, 0x20 read-exclusive.
 */
public class QueueData implements IQueueData, Serializable
{
    /**
     * The masks are single bits and can be combined. For example, a temporary clustered queue
     * arrives as 0x06 (0x02 | 0x04). Bit 0x10 has no getter here, so it is ignored.
     */
    static final long serialVersionUID = 2381750412209781342L;

    static final int SYSTEM_QUEUE_MASK    = 0x01;
    static final int TEMPORARY_QUEUE_MASK = 0x02;
    static final int CLUSTERED_QUEUE_MASK = 0x04;
    static final int GLOBAL_QUEUE_MASK    = 0x08;
    static final int EXCLUSIVE_QUEUE_MASK = 0x20;

    private String m_queueName;
    /**
     * This holds the mask exactly as the broker sent it. Each isXxxQueue getter tests one bit of
     * it on its own.
     */
    private int m_queueTypeMask;
    private int m_messageCount;
    private long m_totalMessageSize;

    /**
     * A negative size means the broker did not report one.
     */
    QueueData(String queueName, int queueTypeMask, int messageCount, long totalMessageSize)
    {
        m_queueName = queueName;
        m_queueTypeMask = queueTypeMask;
        m_messageCount = messageCount;
        m_totalMessageSize = totalMessageSize;
    }

    public String getQueueName()
    {
        return m_queueName;
    }

    public int getMessageCount()
    {
        return m_messageCount;
    }

    public boolean hasTotalMessageSize()
    {
        // Zero counts as a reported size, so an empty queue gives true. Only a negative value
        // means the broker did not report one.
        return m_totalMessageSize >= 0;
    }

    public long getTotalMessageSize()
    {
        return m_totalMessageSize;
    }

    public boolean isSystemQueue()
    {
        return (m_queueTypeMask & SYSTEM_QUEUE_MASK) != 0;
    }

    public boolean isTemporaryQueue()
    {
        return (m_queueTypeMask & TEMPORARY_QUEUE_MASK) != 0;
    }

    public boolean isClusteredQueue()
    {
        return (m_queueTypeMask & CLUSTERED_QUEUE_MASK) != 0;
    }

    public boolean isGlobalQueue()
    {
        return (m_queueTypeMask & GLOBAL_QUEUE_MASK) != 0;
    }

    public boolean isExclusiveQueue()
    {
        return (m_queueTypeMask & EXCLUSIVE_QUEUE_MASK) != 0;
    }

    public String toString()
    {
        // A size the broker did not report is printed as its negative value, for example
        // "size=-1".
        return m_queueName + " [messages=" + m_messageCount + ", size=" + m_totalMessageSize + "]";
    }
}
