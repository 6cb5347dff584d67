package progress.message.client;

/**
 * The temporary queue limit was exceeded.
 */
public class ETemporaryQueueLimitExceeded extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -42.
     */
    private static final int ERROR_ID = -42;

    public ETemporaryQueueLimitExceeded()
    {
        super(ERROR_ID);
    }

    public ETemporaryQueueLimitExceeded(String msg)
    {
        super(ERROR_ID, msg);
    }
}
