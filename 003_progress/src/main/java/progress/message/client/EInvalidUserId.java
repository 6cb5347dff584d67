package progress.message.client;

/**
 * The user id is not valid.
 */
public class EInvalidUserId extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 121.
     */
    private static final int ERROR_ID = 121;

    public EInvalidUserId()
    {
        super(ERROR_ID);
    }

    public EInvalidUserId(String msg)
    {
        super(ERROR_ID, msg);
    }
}
