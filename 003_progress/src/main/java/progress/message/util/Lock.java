package progress.message.util;

/**
 * A reentrant lock that waits on a monitor of the caller's choosing, so that a thread that
 * holds that monitor gives it up while it waits for the lock. Every lock() is matched by an
 * unlock().
 */
public class Lock
{
    private final Object m_sync;
    private Thread m_owner;
    /**
     * The number of lock() calls of the owner not yet matched by unlock(); the lock is free when
     * it falls to 0.
     */
    private int m_holds;

    public Lock()
    {
        m_sync = new Object();
    }

    /**
     * @param sync the monitor waited on
     */
    public Lock(Object sync)
    {
        m_sync = sync;
    }

    /**
     * Takes the lock, waiting as long as another thread holds it; an interrupt while waiting
     * is kept for the thread and the wait goes on.
     */
    public void lock()
    {
        boolean interrupted = false;
        synchronized (m_sync)
        {
            Thread me = Thread.currentThread();
            while (m_owner != null && m_owner != me)
            {
                try
                {
                    // wait() gives up m_sync, also when the caller already held it before calling
                    // lock().
                    m_sync.wait();
                }
                catch (InterruptedException e)
                {
                    // The interrupt is kept and the wait goes on; it is set again once the lock is
                    // taken.
                    interrupted = true;
                }
            }
            m_owner = me;
            m_holds++;
        }
        // Set again outside the monitor, so code after lock() sees the interrupt.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Takes the lock; if interruptible, an interrupt while waiting ends the wait.
     *
     * @exception InterruptedException if interrupted while waiting (the lock is not taken)
     */
    public void lock(boolean interruptible) throws InterruptedException
    {
        if (!interruptible)
        {
            lock();
            return;
        }
        synchronized (m_sync)
        {
            Thread me = Thread.currentThread();
            while (m_owner != null && m_owner != me)
                m_sync.wait();
            m_owner = me;
            m_holds++;
        }
    }

    /**
     * Gives up one hold of the lock; the last one lets a waiting thread take it.
     */
    public void unlock()
    {
        synchronized (m_sync)
        {
            // Only the owner may unlock; any other thread gets IllegalMonitorStateException.
            if (m_owner != Thread.currentThread())
                throw new IllegalMonitorStateException("Lock not held by " + Thread.currentThread().getName());
            if (--m_holds == 0)
            {
                m_owner = null;
                // notifyAll, not notify: every waiter checks m_owner again and one takes the lock.
                m_sync.notifyAll();
            }
        }
    }
}
