package progress.message.client;

/**
 * The message selector is not valid.
 */
public class EInvalidSelectorException extends EGeneralException
{
    /**
     * The no-arg form uses the generic STR004 text, with id 118.
     */
    private static final int ERROR_ID = 118;

    public EInvalidSelectorException()
    {
        super(ERROR_ID);
    }

    public EInvalidSelectorException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
