package progress.message.client;

/**
 * The operation is not implemented.
 */
public class ENotImplemented extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 126.
     */
    private static final int ERROR_ID = 126;

    public ENotImplemented()
    {
        super(ERROR_ID);
    }

    public ENotImplemented(String msg)
    {
        super(ERROR_ID, msg);
    }
}
