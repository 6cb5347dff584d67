package progress.message.db;

import progress.message.client.EGeneralException;

/**
 * Error Exception thrown when configuration of a db is invalid
 */
public class EInvalidConfiguration extends EGeneralException
{
    private static final int ERROR_ID = 2006;

    private EInvalidConfiguration()
    {
        super(ERROR_ID);
    }

    /**
     * The only public constructor. The message is required and the error id is fixed at 2006.
     */
    public EInvalidConfiguration(String s)
    {
        super(ERROR_ID, s);
    }
}
