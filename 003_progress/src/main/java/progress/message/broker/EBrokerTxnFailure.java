package progress.message.broker;

/**
 * A broker-side transaction operation failed (unchecked, caught by the transaction
 * threads and logged).
 */
public class EBrokerTxnFailure extends RuntimeException
{
    /**
     * Unchecked, so transaction code can throw it without declaring it.
     */
    public EBrokerTxnFailure(String msg)
    {
        super(msg);
    }

    public EBrokerTxnFailure(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
