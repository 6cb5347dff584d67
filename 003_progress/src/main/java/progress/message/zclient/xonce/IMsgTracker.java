package progress.message.zclient.xonce;

/**
 * Each tracker exposes a message type, a tracking number and two flags.
 */
public interface IMsgTracker
{
    short getType();

    boolean guarAckDone();

    long getTracking();

    boolean isReplicateOnly();
}
