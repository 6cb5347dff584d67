package progress.message.zclient.xonce;

import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IErrorCodes;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;

/**
 * Resolves an acknowledge-and-forward publication after a reconnect: its
 * envelope is sent again (the broker drops the duplicate if it has it).
 */
public class AAFJobResolver implements IJobResolver
{
    private final Envelope m_envelope;
    private final Connection m_connection;

    public AAFJobResolver(Envelope envelope, Connection connection)
    {
        m_envelope = envelope;
        m_connection = connection;
    }

    public void resolveJob(Job job)
    {
        // A job that is no longer running needs nothing sent again.
        if (!job.isRunning())
            return;
        try
        {
            // The envelope is synced to the current sender's message protection before its mgram
            // is taken for sending.
            m_envelope.syncAll(m_connection, m_connection.getClientSender().getMessageProtection());
            m_connection.send(m_envelope.getMgram());
        }
        catch (Exception e)
        {
            // Any failure, checked or not, marks the job as connection dropped instead of
            // propagating.
            job.setStatus(IErrorCodes.ERR_CONNECTION_DROPPED, e.toString());
        }
    }
}
