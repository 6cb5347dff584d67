package progress.message.client;

/**
 * A transaction failed.
 */
public class ETransactionFailure extends EGeneralException
{
    /**
     * Has no id of its own; subclasses pass one, e.g. 137 or 140.
     */
    public ETransactionFailure(int errorId)
    {
        super(errorId);
    }

    public ETransactionFailure(int errorId, String msg)
    {
        super(errorId, msg);
    }

    public ETransactionFailure(int errorId, String msg, Throwable cause)
    {
        super(errorId, msg, cause);
    }
}
