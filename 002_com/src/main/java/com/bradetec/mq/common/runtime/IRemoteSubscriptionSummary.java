package com.bradetec.mq.common.runtime;

/**
 * Summary of the messages held for the subscriptions of one remote routing node.
 */
public interface IRemoteSubscriptionSummary
{
    public String getNodeName();

    /**
     * The number, and with getMessageSize the total size, of messages held for the node.
     */
    public long getMessageCount();

    public long getMessageSize();

    /**
     * True when the remote node currently has a subscription here.
     */
    public boolean hasRemoteSubscription();
}
