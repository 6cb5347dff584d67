package progress.message.client;

/**
 * The credential is in use by another connection.
 */
public class ECredentialInUse extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 108.
     */
    private static final int ERROR_ID = 108;

    public ECredentialInUse()
    {
        super(ERROR_ID);
    }

    public ECredentialInUse(String msg)
    {
        super(ERROR_ID, msg);
    }
}
