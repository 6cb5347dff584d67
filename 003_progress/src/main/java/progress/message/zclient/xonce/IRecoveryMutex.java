package progress.message.zclient.xonce;

/**
 * Holds a recovering flag that callers set and test.
 */
public interface IRecoveryMutex
{
    boolean isRecovering();

    void setRecovering(boolean arg0);
}
