package progress.message.client;

/**
 * A security check failed.
 */
public class ESecurityGeneralException extends EGeneralException
{
    /**
     * Constructors without an id use 131; those taking an int pass it through unchanged.
     */
    private static final int ERROR_ID = 131;

    public ESecurityGeneralException()
    {
        super(ERROR_ID);
    }

    public ESecurityGeneralException(int errorId)
    {
        super(errorId);
    }

    public ESecurityGeneralException(String msg)
    {
        super(ERROR_ID, msg);
    }

    public ESecurityGeneralException(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public ESecurityGeneralException(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
