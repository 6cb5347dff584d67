package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * A store operation was cancelled because the broker is shutting down.
 */
public class EOperationCancelled extends EGeneralException
{
    /**
     * Both constructors report this same error id.
     */
    private static final int ERROR_ID = 165;

    public EOperationCancelled()
    {
        super(ERROR_ID);
    }

    public EOperationCancelled(String msg)
    {
        super(ERROR_ID, msg);
    }
}
