package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IReliableSequenceData;

import java.io.Serializable;

/**
 * One WS-ReliableMessaging sequence and its outstanding message count.
 */
public class ReliableSequenceData implements IReliableSequenceData, Serializable
{
    static final long serialVersionUID = 1905571836244970311L;

    private String m_identifier;
    private long m_outstandingMessageCount;

    /**
     * The values are fixed once built, since there are no setters. The count is a long, unlike
     * QueueData's int message count.
     */
    ReliableSequenceData(String identifier, long outstandingMessageCount)
    {
        m_identifier = identifier;
        m_outstandingMessageCount = outstandingMessageCount;
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public long getOutstandingMessageCount()
    {
        return m_outstandingMessageCount;
    }
}
