package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The operation cannot be done asynchronously in this context.
 */
public class EAsyncOpNotSupported extends EGeneralException
{
    /**
     * Every instance of this class reports this error id.
     */
    private static final int ERROR_ID = 171;

    public EAsyncOpNotSupported(String msg)
    {
        super(ERROR_ID, msg);
    }
}
