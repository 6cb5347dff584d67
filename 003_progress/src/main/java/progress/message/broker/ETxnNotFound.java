package progress.message.broker;

/**
 * No transaction with the given id is known. A transaction failure like
 * EBrokerTxnFailure: callers that only care that the operation failed catch
 * that, the others catch this.
 */
public class ETxnNotFound extends EBrokerTxnFailure
{
    private final int m_tid;

    public ETxnNotFound(int tid)
    {
        // The message is "tid: " plus the id, e.g. "tid: 7"; getTid returns the number itself.
        super("tid: " + tid);
        m_tid = tid;
    }

    public int getTid()
    {
        return m_tid;
    }
}
