package progress.message.client;

/**
 * The connection cannot be resumed.
 */
public class EConnectionNotResumable extends EConnectFailure
{
    private static final int ERROR_ID = -39;

    public EConnectionNotResumable()
    {
        super(ERROR_ID);
    }

    public EConnectionNotResumable(String msg)
    {
        super(ERROR_ID, msg);
    }

    public EConnectionNotResumable(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }

    public EConnectionNotResumable(Throwable cause)
    {
        // A null cause is allowed and gives a null message.
        super(ERROR_ID, cause == null ? null : cause.getMessage(), cause);
    }
}
