package progress.message.gr;

public abstract class DRATaskBase implements IDRATask
{
    boolean m_completed;
    
    /**
     * Execute the task.  Subclasses should implement this method
     */
    public abstract void execute();
    public abstract Object getTargetObjectIdent();
    
    /**
     * Whether the dispatcher should be notified when this task completes
     */
    public boolean notifyDispatcher()
    {
        return true;
    }

    /**
     * Wait for completion of this task by the DRA worker thread
     */
    public synchronized void waitForCompletion() throws InterruptedException
    {
        // Loop rather than a single wait, so a spurious wakeup cannot return before setCompleted
        // has run.
        while (!m_completed) {
            wait();
        }
    }
    
    /**
     * Set this task completed and wake up any waiters
     */
    public synchronized void setCompleted()
    {
        // Set under the same lock as waitForCompletion, so a waiter either sees true or is woken
        // by this notifyAll.
        m_completed = true;
        notifyAll();
    }
}
