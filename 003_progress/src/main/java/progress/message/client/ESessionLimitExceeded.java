package progress.message.client;

/**
 * The session limit of the connection was exceeded.
 */
public class ESessionLimitExceeded extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -41.
     */
    private static final int ERROR_ID = -41;

    public ESessionLimitExceeded()
    {
        super(ERROR_ID);
    }

    public ESessionLimitExceeded(String msg)
    {
        super(ERROR_ID, msg);
    }
}
