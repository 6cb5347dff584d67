package progress.message.client;

/**
 * A required parameter is null.
 */
public class EParameterIsNull extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 128.
     */
    private static final int ERROR_ID = 128;

    public EParameterIsNull()
    {
        super(ERROR_ID);
    }

    public EParameterIsNull(String msg)
    {
        super(ERROR_ID, msg);
    }
}
