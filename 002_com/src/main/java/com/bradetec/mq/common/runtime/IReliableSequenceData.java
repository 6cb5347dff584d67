package com.bradetec.mq.common.runtime;

/**
 * One WS-ReliableMessaging sequence the broker keeps, with the number of messages still
 * outstanding on it.
 */
public interface IReliableSequenceData
{
    public String getIdentifier();

    /**
     * Messages of this sequence the broker still counts as outstanding.
     */
    public long getOutstandingMessageCount();
}
