package progress.message.client;

/**
 * The security attributes of a message make no sense.
 */
public class ESecuritySemanticsViolation extends ESecurityGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 133.
     */
    private static final int ERROR_ID = 133;

    public ESecuritySemanticsViolation()
    {
        super(ERROR_ID);
    }

    public ESecuritySemanticsViolation(String msg)
    {
        super(ERROR_ID, msg);
    }
}
