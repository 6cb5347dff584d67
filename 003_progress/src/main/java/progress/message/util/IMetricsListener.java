package progress.message.util;

/**
 * Told of the bytes a connection reads and delivers, for its statistics.
 */
public interface IMetricsListener
{
    /**
     * Both take a number of bytes for the connection's statistics.
     */
    void updateBytesRcvdStats(long bytes);

    void updateBytesDelvdStats(long bytes);
}
