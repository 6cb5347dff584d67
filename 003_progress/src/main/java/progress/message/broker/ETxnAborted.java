package progress.message.broker;

/**
 * The transaction was aborted by the broker; it cannot be prepared or committed.
 */
public class ETxnAborted extends EBrokerTxnFailure
{
    /**
     * Unchecked like its parent, so it reaches handlers of EBrokerTxnFailure.
     */
    public ETxnAborted(String msg)
    {
        super(msg);
    }

    public ETxnAborted(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
