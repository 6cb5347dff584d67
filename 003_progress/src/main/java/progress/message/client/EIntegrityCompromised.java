package progress.message.client;

/**
 * A message failed its integrity check.
 */
public class EIntegrityCompromised extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id -3.
     */
    private static final int ERROR_ID = -3;

    public EIntegrityCompromised()
    {
        super(ERROR_ID);
    }

    public EIntegrityCompromised(String msg)
    {
        super(ERROR_ID, msg);
    }
}
