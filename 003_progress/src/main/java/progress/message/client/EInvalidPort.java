package progress.message.client;

/**
 * The port of the broker url is not valid.
 */
public class EInvalidPort extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 117.
     */
    private static final int ERROR_ID = 117;

    public EInvalidPort()
    {
        super(ERROR_ID);
    }

    public EInvalidPort(String msg)
    {
        super(ERROR_ID, msg);
    }
}
