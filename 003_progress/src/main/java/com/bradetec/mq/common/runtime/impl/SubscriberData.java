package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.ISubscriberData;
import com.bradetec.mq.common.runtime.JMSObjectFactory;

import java.io.Serializable;

/**
 * Runtime information on one subscriber of a connection. The topic is kept as the encoded subject
 * and turned into a name on request, as DurableSubscriptionData does.
 */
public class SubscriberData implements ISubscriberData, Serializable
{
    static final long serialVersionUID = -3290467215525872021L;

    private String m_clientID;
    private String m_subscriptionName;
    /**
     * Only the encoded subject is kept here. No topic name exists until getTopicName decodes it.
     */
    private Destination m_destination;
    private boolean m_isDurable;
    private boolean m_isConnectionConsumer;
    private long m_messageCount;
    private long m_messageSize;
    private long m_connectionMemberRef;

    SubscriberData(String clientID, String subscriptionName, byte[] subject, boolean isDurable,
                   boolean isConnectionConsumer, long messageCount, long messageSize,
                   long connectionMemberRef)
    {
        m_clientID = clientID;
        m_subscriptionName = subscriptionName;
        // The subject is wrapped without decoding. The first argument is always null for a
        // subscriber.
        m_destination = new Destination(null, subject);
        m_isDurable = isDurable;
        m_isConnectionConsumer = isConnectionConsumer;
        m_messageCount = messageCount;
        m_messageSize = messageSize;
        m_connectionMemberRef = connectionMemberRef;
    }

    public String getClientID()
    {
        return m_clientID;
    }

    public String getSubscriptionName()
    {
        return m_subscriptionName;
    }

    /**
     * Returns null when no JMS destination can be built from the subject.
     */
    public String getTopicName()
    {
        // Each call builds a new JMS destination from the subject; nothing is cached. The result
        // must be a progress.message.jimpl.Destination, or the cast throws.
        progress.message.jimpl.Destination dest =
            (progress.message.jimpl.Destination) JMSObjectFactory.createJMSDestination(m_destination);
        if (dest == null) return null;
        return dest.getFullName();
    }

    public boolean isDurable()
    {
        return m_isDurable;
    }

    public boolean isConnectionConsumer()
    {
        return m_isConnectionConsumer;
    }

    public long getMessageCount()
    {
        return m_messageCount;
    }

    public long getMessageSize()
    {
        return m_messageSize;
    }

    public Long getConnectionMemberRef()
    {
        // Each call returns a new Long, so compare results with equals, not ==.
        return new Long(m_connectionMemberRef);
    }
}
