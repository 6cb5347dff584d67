package progress.message.broker;

/**
 * Publishing the messages of a committed transaction failed.
 */
public class ETxnCommitPublishFailed extends EBrokerTxnFailure
{
    /**
     * Unchecked like its parent, so it reaches handlers of EBrokerTxnFailure.
     */
    public ETxnCommitPublishFailed(String msg)
    {
        super(msg);
    }

    public ETxnCommitPublishFailed(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
