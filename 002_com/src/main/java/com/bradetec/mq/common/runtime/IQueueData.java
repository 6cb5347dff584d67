package com.bradetec.mq.common.runtime;

/**
 * Runtime information on one of the broker's queues: its name, kind and how many messages (and
 * bytes) it holds.
 */
public interface IQueueData
{
    public String getQueueName();

    /**
     * An int count, while the total size below is a long.
     */
    public int getMessageCount();

    /**
     * False when the broker did not report the size; getTotalMessageSize is then meaningless.
     */
    public boolean hasTotalMessageSize();

    public long getTotalMessageSize();

    /**
     * These flags are separate booleans; nothing here makes them exclusive.
     */
    public boolean isSystemQueue();

    public boolean isTemporaryQueue();

    public boolean isClusteredQueue();

    public boolean isGlobalQueue();

    public boolean isExclusiveQueue();
}
