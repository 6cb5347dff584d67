package progress.message.gr;

/**
 * An interface to be implemented by users who wish to receive completion events
 * for an IDRATask.
 * @see IDRATask
 */
public interface ITaskCompletionListener
{
    /**
     * This method is invoked when an IDRATask has been completed.
     * @see IDRATask
     */
    public void taskCompleted(IDRATask task);
}
