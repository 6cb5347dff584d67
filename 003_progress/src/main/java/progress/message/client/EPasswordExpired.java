package progress.message.client;

/**
 * The password has expired.
 */
public class EPasswordExpired extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 130.
     */
    private static final int ERROR_ID = 130;

    public EPasswordExpired()
    {
        super(ERROR_ID);
    }

    public EPasswordExpired(String msg)
    {
        super(ERROR_ID, msg);
    }
}
