package progress.message.client;

/**
 * The xid is already in use.
 */
public class EXADuplicateXidException extends ETransactionFailure
{
    /**
     * Both constructors pass this id to ETransactionFailure; only the message differs.
     */
    private static final int ERROR_ID = 11;

    public EXADuplicateXidException()
    {
        super(ERROR_ID);
    }

    public EXADuplicateXidException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
