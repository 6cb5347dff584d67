package progress.message.client;

/**
 * The transaction is already prepared.
 */
public class ETransactionAlreadyPrepared extends ETransactionFailure
{
    /**
     * Has a message-only constructor; the id is always 136.
     */
    private static final int ERROR_ID = 136;

    public ETransactionAlreadyPrepared(String msg)
    {
        super(ERROR_ID, msg);
    }
}
