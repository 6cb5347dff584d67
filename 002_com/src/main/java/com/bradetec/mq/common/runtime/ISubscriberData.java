package com.bradetec.mq.common.runtime;

/**
 * Runtime information on one subscriber of a connection.
 */
public interface ISubscriberData
{
    public String getClientID();

    public String getSubscriptionName();

    public String getTopicName();

    public boolean isDurable();

    public boolean isConnectionConsumer();

    /**
     * Messages waiting for this subscriber: their number here, their size from getMessageSize.
     */
    public long getMessageCount();

    public long getMessageSize();

    /**
     * Reference of the subscriber's member in the connection tree.
     */
    public Long getConnectionMemberRef();
}
