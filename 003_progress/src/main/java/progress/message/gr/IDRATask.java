package progress.message.gr;

/**
 * A task to be completed by the IDRA task processor.
 */
public interface IDRATask {
    /**
     * Carries out the task on its target object.
     */
    public abstract void execute();

    /**
     * Marks the task as completed.
     */
    public abstract void setCompleted();

    /**
     * Do we need to notify the task dispatcher when this task is completed?
     */
    public abstract boolean notifyDispatcher();

    /**
     * Waits for the task's work to be completed.
     */
    public abstract void waitForCompletion()
        throws InterruptedException;

    /**
     * Returns an identifier of the task's target object.
     */
    public abstract Object getTargetObjectIdent();
}
