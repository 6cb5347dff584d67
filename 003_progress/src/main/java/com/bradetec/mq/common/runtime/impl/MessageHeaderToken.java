package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IMessageHeaderToken;

import java.io.Serializable;

/**
 * Identifies one message held by the broker: its JMS message id, the id of the client (queue or
 * durable subscription) that holds it and, for a durable message, the broker it came from.
 */
public class MessageHeaderToken implements IMessageHeaderToken, Serializable
{
    /**
     * Fixed so that a token the broker hands out can be deserialized again when the client passes
     * it back. Changing this value or the field types breaks tokens from the other side.
     */
    static final long serialVersionUID = -2741086373016402650L;

    private String m_jmsMessageID;
    private long m_clientId;
    private String m_originationBroker;

    MessageHeaderToken(String jmsMessageID, long clientId, String originationBroker)
    {
        m_jmsMessageID = jmsMessageID;
        m_clientId = clientId;
        m_originationBroker = originationBroker;
    }

    String getJMSMessageID()
    {
        return m_jmsMessageID;
    }

    long getClientId()
    {
        return m_clientId;
    }

    String getOriginationBroker()
    {
        return m_originationBroker;
    }
}
