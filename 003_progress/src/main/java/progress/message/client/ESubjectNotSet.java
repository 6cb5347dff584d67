package progress.message.client;

/**
 * The message has no subject.
 */
public class ESubjectNotSet extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 134.
     */
    private static final int ERROR_ID = 134;

    public ESubjectNotSet()
    {
        super(ERROR_ID);
    }

    public ESubjectNotSet(String msg)
    {
        super(ERROR_ID, msg);
    }
}
