package com.bradetec.mq.common.runtime;

/**
 * Runtime information on one durable subscription: its owner, topic, selector and the messages
 * waiting for it.
 */
public interface IDurableSubscriptionData
{
    public String getUser();

    public String getClientID();

    public String getSubscriptionName();

    public String getTopicName();

    public String getSelector();

    /**
     * True when the broker evaluates the selector.
     */
    public boolean isSelectorAtBroker();

    public boolean isConnectionConsumer();

    /**
     * Messages waiting for the subscription: their number here, their size from getMessageSize.
     */
    public long getMessageCount();

    public long getMessageSize();

    public long getLastConnectedTime();
}
