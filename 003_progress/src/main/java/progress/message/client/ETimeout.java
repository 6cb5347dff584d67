package progress.message.client;

/**
 * The operation timed out.
 */
public class ETimeout extends EGeneralException
{
    private static final int ERROR_ID = 135;

    public ETimeout()
    {
        super(ERROR_ID);
    }

    public ETimeout(String msg)
    {
        super(ERROR_ID, msg);
    }

    /**
     * Keeps the underlying failure chained under the same id, 135.
     */
    public ETimeout(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
