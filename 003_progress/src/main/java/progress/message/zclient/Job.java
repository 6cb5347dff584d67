package progress.message.zclient;

import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
 * Something a connection waits for the broker to complete (a publication,
 * a request, an acknowledgement), kept under its tracking number. A job
 * is running while its status is positive (3 when created, 1 once its
 * mgram is enqueued to send) and complete once the status is 0 (success)
 * or a negative error code.
 */
public class Job
{
    /** status of a job that has not been sent yet */
    public static final int CREATED = 3;
    /** status of a job whose mgram was enqueued to send */
    public static final int ENQUEUED = 1;
    /** status of a job that completed successfully */
    public static final int SUCCESS = 0;

    /**
     * The field is volatile so isRunning and isComplete can read it without the lock, while
     * setStatus writes it under the lock.
     */
    private volatile int m_status = CREATED;
    private String m_statusMessage;
    private boolean m_unrecoverable;
    private IJobCompletionListener m_jobCompletionListener;
    protected final IJobResolver m_resolver;

    public Job()
    {
        this(null);
    }

    public Job(IJobResolver resolver)
    {
        m_resolver = resolver;
    }

    public boolean isRunning()
    {
        return m_status > 0;
    }

    public boolean isComplete()
    {
        return m_status <= 0;
    }

    public int getStatus()
    {
        return m_status;
    }

    /** @return the message given with the final status, if any */
    public String getStatusMessage()
    {
        return m_statusMessage;
    }

    public void setStatus(int status)
    {
        setStatus(status, null);
    }

    /**
     * Sets the status; a final status (0 or an error) wakes the threads
     * joining the job and tells the completion listener. A completed job
     * keeps its final status.
     */
    public void setStatus(int status, String message)
    {
        // The listener is called after the lock is released, so it runs without holding the job's
        // monitor.
        IJobCompletionListener listener = null;
        synchronized (this)
        {
            // A completed job ignores a positive status, but a later final status still replaces
            // the earlier one.
            if (isComplete() && status > 0)
                return;
            boolean wasComplete = isComplete();
            m_status = status;
            if (message != null)
                m_statusMessage = message;
            if (status <= 0)
            {
                // This wakes every thread in waitComplete so it can recheck isRunning.
                notifyAll();
                // Only the first final status reaches the listener, and later ones only change the
                // stored status.
                if (!wasComplete)
                    listener = m_jobCompletionListener;
            }
        }
        if (listener != null)
            listener.onJobComplete(this);
    }

    public void setJobCompletionListener(IJobCompletionListener listener)
    {
        m_jobCompletionListener = listener;
    }

    public boolean getUnrecoverable()
    {
        return m_unrecoverable;
    }

    public void setUnrecoverable(boolean unrecoverable)
    {
        m_unrecoverable = unrecoverable;
    }

    /** Asks the resolver to bring the job to its end (after a reconnect). */
    public void resolve()
    {
        if (m_resolver != null && isRunning())
            m_resolver.resolveJob(this);
    }

    /** Waits until the job completes. */
    protected synchronized void waitComplete() throws EInterrupted
    {
        try
        {
            while (isRunning())
                wait();
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored before the interrupt is turned into EInterrupted.
            Thread.currentThread().interrupt();
            throw new EInterrupted();
        }
    }

    /** Waits until the job completes or millis pass. */
    protected synchronized void waitComplete(long millis) throws ETimeout, EInterrupted
    {
        long end = System.currentTimeMillis() + millis;
        try
        {
            while (isRunning())
            {
                // The time left is recomputed on each pass, so an early wakeup waits only for the
                // rest: with 5000 ms, a wakeup at 2000 waits another 3000.
                long left = end - System.currentTimeMillis();
                // A millis of 0 or less times out at once if the job is still running.
                if (left <= 0)
                    throw new ETimeout(SessionConfig.REQ_TIMEOUT);
                wait(left);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new EInterrupted();
        }
    }

    /** @return the exception for the final status; null on success */
    protected EGeneralException statusException(ISubject subject)
    {
        // A running job (positive status) and a successful one (0) both give null.
        if (m_status >= 0)
            return null;
        return Publication.buildException(m_status, subject, m_statusMessage);
    }

    public String toString()
    {
        return getClass().getName() + "[status=" + m_status + "]";
    }
}
