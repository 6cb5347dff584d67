package progress.message.client;

/**
 * The socket id given on reconnect does not match.
 */
public class ESocketIdMismatch extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -38.
     */
    private static final int ERROR_ID = -38;

    public ESocketIdMismatch()
    {
        super(ERROR_ID);
    }

    public ESocketIdMismatch(String msg)
    {
        super(ERROR_ID, msg);
    }
}
