package progress.message.client;

/**
 * The subject is not well formed.
 */
public class EInvalidSubjectSyntax extends EGeneralException
{
    private static final int ERROR_ID = 119;

    public EInvalidSubjectSyntax()
    {
        super(ERROR_ID);
    }

    public EInvalidSubjectSyntax(String msg)
    {
        super(ERROR_ID, msg);
    }

    /**
     * Keeps the underlying failure chained under the same id, 119.
     */
    public EInvalidSubjectSyntax(String msg, Throwable cause)
    {
        super(ERROR_ID, msg, cause);
    }
}
