package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A request for a clustered-wide durable subscription (CWADS) failed.
 */
public class EGeneralCWADSException extends EGeneralException
{
    private static final int ERROR_ID = 170;

    public EGeneralCWADSException(String msg)
    {
        super(ERROR_ID, msg);
    }

    /**
     * Keeps the cause while reporting the same error id as the message-only form.
     */
    public EGeneralCWADSException(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
