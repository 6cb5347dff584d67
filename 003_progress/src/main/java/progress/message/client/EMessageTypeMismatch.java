package progress.message.client;

/**
 * The message is not of the expected type.
 */
public class EMessageTypeMismatch extends EGeneralException
{
    private static final int ERROR_ID = 123;

    public EMessageTypeMismatch()
    {
        // The default text comes from resource STR007, not from the generic STR004.
        super(ERROR_ID, prAccessor.getString("STR007"));
    }

    public EMessageTypeMismatch(String msg)
    {
        super(ERROR_ID, msg);
    }
}
