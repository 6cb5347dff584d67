package progress.message.broker;

/**
 * The operation is not allowed in the current state of the transaction; the
 * message names the operation.
 */
public class ETxnSequenceError extends EBrokerTxnFailure
{
    /**
     * Unchecked like its parent, so it reaches handlers of EBrokerTxnFailure.
     */
    public ETxnSequenceError(String msg)
    {
        super(msg);
    }
}
