package progress.message.client;

/**
 * The session is already in a transaction.
 */
public class EAlreadyInTransaction extends ETransactionFailure
{
    private static final int ERROR_ID = 103;

    public EAlreadyInTransaction()
    {
        // The default text comes from resource STR002; the id stays 103 either way.
        super(ERROR_ID, prAccessor.getString("STR002"));
    }

    public EAlreadyInTransaction(String msg)
    {
        super(ERROR_ID, msg);
    }
}
