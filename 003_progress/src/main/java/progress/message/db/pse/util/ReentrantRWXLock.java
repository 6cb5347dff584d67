package progress.message.db.pse.util;

import progress.message.db.pse.IRWXLock;

/**
 * Provides an implementation of the global RWX Lock that guarded shared access
 * to DB objects.  This is a reentrant version.  
 */
public class ReentrantRWXLock implements IRWXLock
{
    /**
     * Reader count is shared by all threads and not tied to an owner; the writer is counted
     * through m_writeLocks for re-entry. Read locks the update holder takes are counted apart in
     * m_writerReads, so they do not block its own upgrade to exclusive.
     */
    private int m_activeReaders;
    private int m_writerReads;
    private Thread m_currentWriter;
    private int m_writeLocks;
    private Thread m_currentExclusive;

    /**
     * Acquires a read lock.  
     */
    public void acquireReadLock()
    {
        try
        {
            acquireReadLock(false);
        }
        catch (InterruptedException ex)
        {
            // can't because interruptible == false
        }
    }
    
    /**
     * Acquires a read lock.  
     * @param interruptible true if InterruptedException should be thrown
     * @throws InterruptedException
     */
    public synchronized void acquireReadLock(boolean interruptible) throws InterruptedException
    {
        Thread t = Thread.currentThread();
        // The update holder may take read locks freely, even while readers from other threads are
        // active, unless it holds exclusive.
        if (t == m_currentWriter)
        {
            if (m_currentExclusive == null)
            {
                m_writerReads++;
                return;
            }
            throw new IllegalMonitorStateException(
                "DbLock.acquireReadLock: currentHolder of ExclusiveLock cannot acquire ReadLock;");
        }

        boolean interrupted = false;
        
        // Other threads read concurrently with the update holder; only exclusive blocks them.
        while (m_currentExclusive != null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                if (!interruptible)
                    interrupted = true;
                else
                    throw e;
                    
            }
        }
        
        // Each acquire adds one, so each must be matched by exactly one releaseReadLock.
        m_activeReaders++;
        
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    
    /**
     *  Acquires an update lock
     */
    public void acquireUpdateLock()
    {
        try
        {
            acquireUpdateLock(false);
        }
        catch (InterruptedException ex)
        {
            // can't because interruptible == false
        }
    }
    
    /**
     * Acquires an update lock
     * @param interruptible true if InterruptedException should be thrown
     * @throws InterruptedException
     */
    public synchronized void acquireUpdateLock(boolean interruptible) throws InterruptedException
    {
        Thread t = Thread.currentThread();
        // Re-entry by the update holder only increments the hold count; releaseUpdateLock must be
        // called that many times.
        if (t == m_currentWriter)
        {
            if (m_currentExclusive == null)
            {   
                m_writeLocks++;
                return;
            }
            throw new IllegalMonitorStateException(
                "DbLock.acquireUpdateLock: currentHolder of ExclusiveLock cannot acquire new Locks;");
        }

        boolean interrupted = false;
        
        while (m_currentWriter != null|| m_currentExclusive != null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                if (!interruptible)
                    interrupted = true;
                else
                    throw e;
                    
            }
        }
        
        m_currentWriter = t;
        // First acquisition starts the hold count at 1.
        m_writeLocks= 1;
        
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    
    /**
     * Acquires an exclusive lock.
     */
    public synchronized void acquireExclusiveLock()
    {
        boolean interrupted = false;
        // Throws if the caller already holds exclusive; exclusive is not reentrant here.
        Thread t = retrieveThread();
        // Update holder upgrades without giving up its update lock, so other threads cannot take
        // update meanwhile.
        if (t == m_currentWriter)
        {
            interrupted = performWait2(interrupted, t);
            return;
        }

        performWait(interrupted,  t);
    }

    private void performWait(boolean interruptedParam, Thread t)
    {
        boolean interrupted = interruptedParam;
        // Any nonzero reader count blocks.
        while (m_currentWriter != null || m_activeReaders != 0
            || m_currentExclusive != null)
        {
            interrupted = doWait(interrupted);
        }

        setCurrentThreadAndInterrupt(t, interrupted);
    }

    private boolean performWait2(boolean interruptedParam, Thread t)
    {
        boolean interrupted = interruptedParam;
        while (m_activeReaders != 0 || m_currentExclusive != null)
        {
            interrupted = doWait(interrupted);
        }
        setCurrentThreadAndInterrupt(t, interrupted);
        return interrupted;
    }

    private void setCurrentThreadAndInterrupt(Thread t, boolean interrupted)
    {
        m_currentExclusive = t;

        // Restores an interrupt that was swallowed while waiting.
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    private boolean doWait(boolean interruptedParam)
    {
        boolean interrupted = interruptedParam;
        try
        {
            wait();
        }
        catch (InterruptedException e)
        {
            interrupted = true;
        }
        return interrupted;
    }

    private Thread retrieveThread()
    {
        Thread t = Thread.currentThread();
        if (m_currentExclusive == t)
            throw new IllegalMonitorStateException(
                "DbLock.acquireExclusiveLock: owner of exclusiveLock can't acquire ExclusiveLock;");
        return t;
    }
       
    /**
     * Release the acquired read lock
     */
    public synchronized void releaseReadLock()
    {
        if (Thread.currentThread() == m_currentWriter && m_writerReads > 0)
        {
            m_writerReads--;
            return;
        }
        // No owner check: any thread can release a read lock, and extra releases drive the count
        // negative.
        m_activeReaders--;
        // Waiters are only woken when the last reader leaves, since nothing blocked on readers can
        // proceed before then.
        if (m_activeReaders == 0)
            notifyAll();
    }

    /**
     * Release acquired update lock
     */
    public synchronized void releaseUpdateLock()
    {
        Thread thisThread = Thread.currentThread();
    
        if (thisThread == m_currentExclusive)
            throw new IllegalMonitorStateException(
                "DbLock.releaseUpdateLock: Exclusive Lock not released ");
        else if (thisThread == m_currentWriter)
        {
            m_writeLocks--;
            // The writer slot is cleared only when every nested acquire has been released.
            if (m_writeLocks == 0)
            {
                // Read locks still held count as ordinary reads from here on.
                m_activeReaders += m_writerReads;
                m_writerReads = 0;
                m_currentWriter = null;
                notifyAll();
            }
        }
        else
            throw new IllegalMonitorStateException(
                        "DbLock.releaseUpdateLock: currentThread not owner "+thisThread +
                        " owner= "+m_currentWriter);    
    }

    /**
     * Release acquired exclusive lock
     */

    public synchronized void releaseExclusiveLock()
    {
        Thread thisThread = Thread.currentThread();
        if (thisThread == m_currentExclusive)
        {
            m_currentExclusive = null;
            notifyAll();
        }
        else
            throw new IllegalMonitorStateException(
                "DbLock.releaseExclusiveLock: currentThread not owner "+thisThread);
    }

 
    /** 
     * if {@link Thread#currentThread()}
     * owns this lock
     * @return true if current thread holds an update lock
     */
    public boolean hasUpdateLock()
    {
        if (Thread.currentThread() == m_currentWriter)
            return true;
        return false;
    }
    
    /**
     * if {@link Thread#currentThread()}
     * owns this lock
     * @return true if current thread holds an exclusive lock
     */
    public boolean hasExclusiveLock()
    {
        if (Thread.currentThread() == m_currentExclusive)
            return true;
        return false;
    }
}
