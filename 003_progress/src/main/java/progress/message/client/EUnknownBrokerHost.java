package progress.message.client;

/**
 * The broker host is unknown.
 */
public class EUnknownBrokerHost extends EGeneralException
{
    private static final int ERROR_ID = 138;

    public EUnknownBrokerHost()
    {
        super(ERROR_ID);
    }

    public EUnknownBrokerHost(String msg)
    {
        super(ERROR_ID, msg);
    }

    public EUnknownBrokerHost(Throwable cause)
    {
        // cause must not be null; its message becomes this exception's message.
        super(ERROR_ID, cause.getMessage(), cause);
    }
}
