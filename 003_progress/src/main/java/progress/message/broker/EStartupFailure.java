package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The broker cannot start; the message tells why.
 */
public class EStartupFailure extends EGeneralException
{
    private static final int ERROR_ID = 164;

    public EStartupFailure()
    {
        super(ERROR_ID);
    }

    public EStartupFailure(String msg)
    {
        super(ERROR_ID, msg);
    }

    /**
     * Keeps the underlying cause with the same error id as the other constructors.
     */
    public EStartupFailure(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
