package progress.message.client;

/**
 * The exclusive queue already has a receiver.
 */
public class EExclusiveQueueOpen extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 113.
     */
    private static final int ERROR_ID = 113;

    public EExclusiveQueueOpen()
    {
        super(ERROR_ID);
    }

    public EExclusiveQueueOpen(String msg)
    {
        super(ERROR_ID, msg);
    }
}
