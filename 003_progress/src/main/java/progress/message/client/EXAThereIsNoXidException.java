package progress.message.client;

/**
 * There is no transaction with this xid.
 */
public class EXAThereIsNoXidException extends ETransactionFailure
{
    /**
     * Both constructors pass this id; only the message differs.
     */
    private static final int ERROR_ID = 12;

    public EXAThereIsNoXidException()
    {
        super(ERROR_ID);
    }

    public EXAThereIsNoXidException(String msg)
    {
        super(ERROR_ID, msg);
    }
}
