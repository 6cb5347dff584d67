package progress.message.msg;

import progress.message.util.AutoVec;

/**
 * A connection synchronization mgram: the state of the connection's channels (by channel
 * number), sent when a fault-tolerant connection moves to the other broker.
 */
public interface IConnectionSyncHandle
{
    /**
     * The channel states of the connection, indexed by channel number.
     */
    AutoVec getConnectionSyncData();

    void setConnectionSyncData(AutoVec data);

    String summaryString();
}
