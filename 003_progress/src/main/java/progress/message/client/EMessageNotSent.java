package progress.message.client;

/**
 * The message was not sent.
 */
public class EMessageNotSent extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 122.
     */
    private static final int ERROR_ID = 122;

    public EMessageNotSent()
    {
        super(ERROR_ID);
    }

    public EMessageNotSent(String msg)
    {
        super(ERROR_ID, msg);
    }
}
