package progress.message.client;

/**
 * The principal is unknown.
 */
public class EUnknownPrincipal extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 139.
     */
    private static final int ERROR_ID = 139;

    public EUnknownPrincipal()
    {
        super(ERROR_ID);
    }

    public EUnknownPrincipal(String msg)
    {
        super(ERROR_ID, msg);
    }
}
