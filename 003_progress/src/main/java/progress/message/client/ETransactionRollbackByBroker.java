package progress.message.client;

/**
 * The broker rolled back the transaction.
 */
public class ETransactionRollbackByBroker extends ETransactionFailure
{
    /**
     * Has a message-only constructor; the id is always 137.
     */
    private static final int ERROR_ID = 137;

    public ETransactionRollbackByBroker(String msg)
    {
        super(ERROR_ID, msg);
    }
}
