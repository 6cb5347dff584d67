package progress.message.client;

/**
 * The application id is not valid.
 */
public class EInvalidApplicationId extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 109.
     */
    private static final int ERROR_ID = 109;

    public EInvalidApplicationId()
    {
        super(ERROR_ID);
    }

    public EInvalidApplicationId(String msg)
    {
        super(ERROR_ID, msg);
    }
}
