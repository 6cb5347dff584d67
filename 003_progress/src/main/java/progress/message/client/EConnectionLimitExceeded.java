package progress.message.client;

/**
 * The broker connection limit was exceeded.
 */
public class EConnectionLimitExceeded extends EConnectFailure
{
    /**
     * The no-arg form uses the generic STR004 text, with id -18.
     */
    private static final int ERROR_ID = -18;

    public EConnectionLimitExceeded()
    {
        super(ERROR_ID);
    }

    public EConnectionLimitExceeded(String msg)
    {
        super(ERROR_ID, msg);
    }
}
