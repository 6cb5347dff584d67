package progress.message.zclient;

/**
 * Brings a pending job to its end after a reconnect (resends what it is
 * waiting for).
 */
public interface IJobResolver
{
    /**
     * Job.resolve calls this only while the job is still running.
     */
    void resolveJob(Job job);
}
