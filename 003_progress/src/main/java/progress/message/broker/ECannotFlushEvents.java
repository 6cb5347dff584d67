package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * Logged events cannot be flushed to the recovery log.
 */
public class ECannotFlushEvents extends EGeneralException
{
    /**
     * Both constructors report this same error id.
     */
    private static final int ERROR_ID = 166;

    public ECannotFlushEvents()
    {
        super(ERROR_ID);
    }

    public ECannotFlushEvents(String msg)
    {
        super(ERROR_ID, msg);
    }
}
