package progress.message.client;

/**
 * The waiting thread was interrupted.
 */
public class EInterrupted extends EGeneralException
{
    private static final int ERROR_ID = 114;

    public EInterrupted()
    {
        // The default text STR006 is also the default for EInterruptedByFailover.
        super(ERROR_ID, prAccessor.getString("STR006"));
    }

    public EInterrupted(String msg)
    {
        super(ERROR_ID, msg);
    }
}
