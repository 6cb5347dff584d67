package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;

/**
 * Resolves an undeliverable-message operation after a reconnect: the
 * operation mgram is sent again.
 */
public class UndelJobResolver implements IJobResolver
{
    private final IMgram m_operation;
    private final Connection m_connection;

    public UndelJobResolver(IMgram operation, Connection connection)
    {
        m_operation = operation;
        m_connection = connection;
    }

    public void resolveJob(Job job)
    {
        // Sent again only while the job is running. Send failures are not caught here.
        if (job.isRunning())
            m_connection.send(m_operation);
    }
}
