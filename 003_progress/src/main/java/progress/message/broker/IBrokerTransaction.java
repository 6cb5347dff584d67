package progress.message.broker;

/**
 * A broker-side transaction, as seen by the log events that take part in it.
 */
public interface IBrokerTransaction
{
    /**
     * Sends (or keeps, until the transaction is done) the storage acks of the given tracking
     * numbers; returns true if the transaction took care of them.
     */
    boolean sendStorageAcks(long[] backTrackings, boolean sendNow);
}
