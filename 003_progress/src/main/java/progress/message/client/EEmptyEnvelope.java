package progress.message.client;

/**
 * The envelope holds no message.
 */
public class EEmptyEnvelope extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 111.
     */
    private static final int ERROR_ID = 111;

    public EEmptyEnvelope()
    {
        super(ERROR_ID);
    }

    public EEmptyEnvelope(String msg)
    {
        super(ERROR_ID, msg);
    }
}
