package progress.message.client;

/**
 * The time to live is not valid.
 */
public class EInvalidTTLException extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 120.
     */
    private static final int ERROR_ID = 120;

    public EInvalidTTLException()
    {
        super(ERROR_ID);
    }

    public EInvalidTTLException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
