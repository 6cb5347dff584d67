package progress.message.client;

/**
 * The connection is already connected.
 */
public class EAlreadyConnected extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text from EGeneralException.
     */
    private static final int ERROR_ID = 102;

    public EAlreadyConnected()
    {
        super(ERROR_ID);
    }

    public EAlreadyConnected(String msg)
    {
        super(ERROR_ID, msg);
    }
}
