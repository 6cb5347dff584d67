package progress.message.jimpl;

/**
 * A non-reentrant lock held across a close or a start/stop, so that a second
 * close waits for the first to finish. It waits on the monitor it was given,
 * so threads waiting on that monitor for other reasons see the same
 * notifications.
 */
public class Lock
{
    private final Object m_monitor;
    private boolean m_locked = false;

    public Lock() {
        // The lock uses its own monitor unless one is given.
        m_monitor = this;
    }

    /**
     * @param monitor the object whose monitor guards the lock
     */
    public Lock(Object monitor) {
        m_monitor = monitor;
    }

    /**
     * Waits until the lock is free, then takes it.
     */
    public void lock() {
        // Not reentrant: a thread that calls lock twice without unlock waits forever.
        synchronized (m_monitor) {
            boolean interrupted = false;
            while (m_locked) {
                try {
                    m_monitor.wait();
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait. The lock is still taken, and the
                    // interrupt status is set again afterwards so callers can see it.
                    interrupted = true;
                }
            }
            m_locked = true;
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }

    public void unlock() {
        synchronized (m_monitor) {
            m_locked = false;
            // The monitor may be shared with other waiters, and notify might wake one of them
            // instead of a thread waiting for the lock.
            m_monitor.notifyAll();
        }
    }
}
