package progress.message.ft;

/**
 * This interface is implemented by the FailureDetector owner
 * to tell whether the peer is alive.
 */
public interface FailureDetectCallback
{
    /**
     * Returns true while the owner still considers the peer alive.
     */
    public boolean isPeerAlive();
}
