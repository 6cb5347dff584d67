package progress.message.client;

/**
 * No default message handler has been set.
 */
public class EDefaultHandlerNotSet extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 110.
     */
    private static final int ERROR_ID = 110;

    public EDefaultHandlerNotSet()
    {
        super(ERROR_ID);
    }

    public EDefaultHandlerNotSet(String msg)
    {
        super(ERROR_ID, msg);
    }
}
