package com.bradetec.mq.common.runtime;

/**
 * Marks the replication connection of a fault-tolerant broker pair, whose channels are reported
 * as disconnected, connected or active (see ReplicationConnection.getChannelStateString).
 */
public interface ReplicationConnectionStateConstants
{
}
