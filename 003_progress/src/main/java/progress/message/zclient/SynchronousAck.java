package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;

/**
 * An acknowledgement sent synchronously: it waits for the broker's ack of
 * the ack.
 */
public class SynchronousAck extends Job
{
    private final IMgram m_ack;
    private final Connection m_connection;

    public SynchronousAck(IMgram ack, Connection connection)
    {
        super(connection);
        m_ack = ack;
        m_connection = connection;
    }

    /** @return the ack mgram (resent when the job is resolved) */
    public IMgram getAck()
    {
        return m_ack;
    }

    /** Waits for the broker to confirm the ack; an error throws. */
    public void join() throws EGeneralException
    {
        // The status is read only after waiting, so the check below must stay after this call.
        waitComplete();
        // The error is looked up by the ack's subject; null means the ack went through.
        EGeneralException e = statusException(m_ack.getSubject());
        if (e != null)
            throw e;
    }
}
