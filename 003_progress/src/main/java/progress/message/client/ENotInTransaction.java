package progress.message.client;

/**
 * The session is not in a transaction.
 */
public class ENotInTransaction extends ETransactionFailure
{
    private static final int ERROR_ID = 127;

    public ENotInTransaction()
    {
        // With a null message, toString ends after the id: "...ENotInTransaction [127]".
        super(ERROR_ID, (String) null);
    }

    public ENotInTransaction(String msg)
    {
        super(ERROR_ID, msg);
    }
}
