package progress.message.zclient;

/**
 * Told when a job completes (its status is final).
 */
public interface IJobCompletionListener
{
    /**
     * Job calls this once per job, outside its lock, when the first final status is set.
     */
    void onJobComplete(Job job);
}
