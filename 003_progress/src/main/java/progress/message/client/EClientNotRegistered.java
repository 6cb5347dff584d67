package progress.message.client;

/**
 * The client is not registered with the broker.
 */
public class EClientNotRegistered extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 157.
     */
    private static final int ERROR_ID = 157;

    public EClientNotRegistered()
    {
        super(ERROR_ID);
    }

    public EClientNotRegistered(String msg)
    {
        super(ERROR_ID, msg);
    }
}
