package progress.message.client;

/**
 * No subscriber was found for the subject.
 */
public class ENoSubscribersFound extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 124.
     */
    private static final int ERROR_ID = 124;

    public ENoSubscribersFound()
    {
        super(ERROR_ID);
    }

    public ENoSubscribersFound(String msg)
    {
        super(ERROR_ID, msg);
    }
}
