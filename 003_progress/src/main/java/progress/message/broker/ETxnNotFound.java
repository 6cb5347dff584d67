package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * No transaction with the given id is known.
 */
public class ETxnNotFound extends EGeneralException
{
    private static final int ERROR_ID = 173;

    private final int m_tid;

    public ETxnNotFound(int tid)
    {
        super(ERROR_ID, "tid: " + tid);
        m_tid = tid;
    }

    public int getTid()
    {
        return m_tid;
    }
}
