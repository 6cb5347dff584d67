package progress.message.client;

/**
 * The client could not be authenticated.
 */
public class EInauthenticClient extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -25.
     */
    private static final int ERROR_ID = -25;

    public EInauthenticClient()
    {
        super(ERROR_ID);
    }

    public EInauthenticClient(String msg)
    {
        super(ERROR_ID, msg);
    }
}
