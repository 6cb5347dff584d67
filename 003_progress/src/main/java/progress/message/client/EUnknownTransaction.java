package progress.message.client;

/**
 * The transaction is unknown.
 */
public class EUnknownTransaction extends ETransactionFailure
{
    /**
     * Has a message-only constructor; the id is always 140.
     */
    private static final int ERROR_ID = 140;

    public EUnknownTransaction(String msg)
    {
        super(ERROR_ID, msg);
    }
}
