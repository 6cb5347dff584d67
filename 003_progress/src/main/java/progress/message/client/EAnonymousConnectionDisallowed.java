package progress.message.client;

/**
 * The broker does not accept anonymous connections.
 */
public class EAnonymousConnectionDisallowed extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 105.
     */
    private static final int ERROR_ID = 105;

    public EAnonymousConnectionDisallowed()
    {
        super(ERROR_ID);
    }

    public EAnonymousConnectionDisallowed(String msg)
    {
        super(ERROR_ID, msg);
    }
}
