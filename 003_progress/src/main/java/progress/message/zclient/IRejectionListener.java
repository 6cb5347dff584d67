package progress.message.zclient;

/**
 * Told of the messages the broker (or the connection) could not deliver.
 */
public interface IRejectionListener
{
    /**
     * Called once per undelivered envelope, with the exception that caused it.
     */
    void onRejection(Envelope rejected, Exception error);
}
