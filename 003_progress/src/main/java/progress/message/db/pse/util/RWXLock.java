package progress.message.db.pse.util;

import progress.message.db.pse.IRWXLock;

/**
 * Provides an implementation of the global RWX Lock that guarded shared access
 * to DB objects.  This is a non-reentrant version.
 */
public class RWXLock implements IRWXLock
{
    /**
     * Each slot holds the one thread owning that mode, or null; a thread may hold read and update
     * together, and exclusive may be held alongside either by the same thread.
     */
    private Thread m_currentReader;
    private Thread m_currentWriter;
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
        if (m_currentReader == t)
            return;

        // A thread holding exclusive must release it first; asking for read then fails instead of
        // waiting forever on itself.
        if (m_currentExclusive == t)
            throw new IllegalMonitorStateException(
                "DbLock.acquireReadLock: Exclusive Lock not released ");

        boolean interrupted = false;
        
        // Read conflicts only with another reader or an exclusive holder; an update holder does
        // not block it.
        while (m_currentReader != null || m_currentExclusive != null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // In the uninterruptible case the wait resumes, and the interrupt status is set
                // again once the lock is held.
                if (!interruptible)
                    interrupted = true;
                else
                    throw e;
                    
            }
        }
        
        m_currentReader = t;
        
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
        // Update is never blocked by a reader, only by another update holder or by exclusive.
        Thread t = Thread.currentThread();
        if (m_currentWriter == t)
            return;

        if (m_currentExclusive == t)
            throw new IllegalMonitorStateException(
                "DbLock.acquireUpdateLock: Exclusive Lock not released ");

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
        
        if (interrupted)
            Thread.currentThread().interrupt();
    }
    
    /**
     * Acquires an exclusive lock.
     */
    public synchronized void acquireExclusiveLock()
    {
        boolean interrupted = false;
        Thread t = Thread.currentThread();
        if (m_currentExclusive == t)
            return;


        // Upgrading from update: wait only for readers and exclusive, since this thread already
        // owns the writer slot.
        if (t == m_currentWriter)
        {
            //Only a read lock or an exclusive lock will block us: the update
            //lock held by the current thread (t) is kept
            while ((m_currentReader != null && m_currentReader != t) || m_currentExclusive != null)
            {
                try
                {                   
                    wait();
                }
                catch (InterruptedException e)
                {                   
                    interrupted = true;                  
                }
            }

            m_currentExclusive = t;
            
            if (interrupted)
                Thread.currentThread().interrupt();
            return;
        }

        // This branch is only reached when t is not the writer, so a thread holding both read and
        // update goes through the update branch above.
        if (t == m_currentReader)
        {
            // Only write_lock or exclusive_lock can block us when we already hold
            // a read lock. If we already hold a read lock, do not release
            // it until we can obtain the exclusive lock; otherwise the possibility
            // of deadlock exists. 
            while (m_currentWriter != null || m_currentExclusive != null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;                 
                }
            }

            m_currentExclusive = t;
            
            if (interrupted)
                Thread.currentThread().interrupt();
            return;
        }
        
        // A thread with no lock waits until all three slots are empty.
        while (m_currentWriter != null || m_currentReader != null 
                || m_currentExclusive != null)
        {
            try
            {               
                wait();
            }
            catch (InterruptedException e)
            {               
                interrupted = true;              
            }
        }

        // Exclusive never throws InterruptedException; interrupts are collected and reapplied
        // after the loop.
        m_currentExclusive = t;
        
        if (interrupted)
            Thread.currentThread().interrupt();
    }
       
    /**
     * Release the acquired read lock
     */
    public synchronized void releaseReadLock()
    {
        Thread thisThread = Thread.currentThread();
        // An exclusive holder must release exclusive before its read lock; the slots are never
        // cleared in another order.
        if (thisThread == m_currentExclusive)
            throw new IllegalMonitorStateException(
                "DbLock.releaseReadLock: Exclusive Lock not released ");
        else if (thisThread == m_currentReader)
        {
            m_currentReader = null;
            // notifyAll wakes every waiter because waiters for different modes share this one
            // monitor and each rechecks its own condition.
            notifyAll();
        }
        else
            throw new IllegalMonitorStateException(
                        "DbLock.releaseReadLock: currentThread not owner "+thisThread);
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
            m_currentWriter = null;
            notifyAll();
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
     * True if current thread holds read lock
     */
    public boolean hasReadLock()
    {
        if (Thread.currentThread() == m_currentReader)
            return true;
        return false;
    }
    
    /**
     * True if current thread holds update lock
     */
    public boolean hasUpdateLock()
    {
        if (Thread.currentThread() == m_currentWriter)
            return true;
        return false;
    }
    
    /**
     * True if current thread holds exclusive lock
     */
    public boolean hasExclusiveLock()
    {
        if (Thread.currentThread() == m_currentExclusive)
            return true;
        return false;   
    }
}
