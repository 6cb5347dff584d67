package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * No message with the given tracking number is known.
 */
public class ETrackingNumNotFound extends EGeneralException
{
    /**
     * Every instance of this class reports this error id.
     */
    private static final int ERROR_ID = 163;

    public ETrackingNumNotFound(String msg)
    {
        super(ERROR_ID, msg);
    }
}
