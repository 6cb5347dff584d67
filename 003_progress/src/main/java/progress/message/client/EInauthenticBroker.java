package progress.message.client;

/**
 * The broker could not be authenticated.
 */
public class EInauthenticBroker extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -26.
     */
    private static final int ERROR_ID = -26;

    public EInauthenticBroker()
    {
        super(ERROR_ID);
    }

    public EInauthenticBroker(String msg)
    {
        super(ERROR_ID, msg);
    }
}
