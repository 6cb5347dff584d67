package progress.message.client;

/**
 * The XA operation is not valid in this state.
 */
public class EXAInvalidOperationException extends EGeneralException
{
    /**
     * Unlike the two xid failures, this extends EGeneralException, not ETransactionFailure.
     */
    private static final int ERROR_ID = 144;

    public EXAInvalidOperationException()
    {
        super(ERROR_ID);
    }

    public EXAInvalidOperationException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
