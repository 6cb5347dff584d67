package progress.message.client;

/**
 * A connect attempt failed.
 */
public class EConnectFailure extends EGeneralException
{
    /**
     * Has no id of its own; every subclass or caller must pass one, e.g. -18.
     */
    public EConnectFailure(int errorId)
    {
        super(errorId);
    }

    public EConnectFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public EConnectFailure(int errorId, String msg, Throwable cause)
    {
        super(errorId, msg, cause);
    }
}
