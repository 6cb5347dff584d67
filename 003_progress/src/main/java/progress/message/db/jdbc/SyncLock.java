package progress.message.db.jdbc;

/**
 * A SyncLock is the same as a lock. This lock implementation supports
 * recursive holding by the same thread. I.e. a thread can acquire the lock
 * recursively.
 * The usual try {} finally{} pattern used when entering the lock is not
 * provided in these methods. For example:
 * <PRE>
 * SyncLock myLock = new SyncLock();
 *
 * myLock.acquire();
 * ... do some work under the protection of the lock.
 * myLock.release();
 * </PRE>
 * Think of each acquire as being followed by a try block and each release
 * as being in the finally block of that try.
 * 
 */
public class SyncLock { 

	private Thread m_currentOwner;
	private int m_nesting;

  /**
   * Acquire the lock. If the lock is already held by another thread,
   * the current thread blocks until the holding thread releases the lock.
   */
  public synchronized void acquire() {
    Thread t = Thread.currentThread();
    // If the current thread already holds the lock, simply 
    // increment the nesting count and return
    if (m_currentOwner == t) {
    	m_nesting++;
        return;
    }

    // An interrupt during the wait is remembered rather than thrown, so acquire never gives up on
    // the lock; the interrupt status is restored once the lock is held.
    boolean interrupted = false;
    // while the lock is held by another thread, wait. When the 
    // lock is freed (m_currentOwner == null, it is acquired for
    // this thread by setting m_currentOwner to this thread.
    while (m_currentOwner != null) {
      try {
        wait();
      } catch (InterruptedException ie) {
          // don't actually handle here.
    	 interrupted = true;
      }
    }

    // Reached only when no thread owns the lock, so the nesting count starts fresh at one.
    m_currentOwner = t;
    m_nesting = 1;

    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    
  }


  /**
   *  Release the lock. If the current thread does not hold
   *  the lock, an IllegalMonitorStateException is thrown.
   */
  public synchronized void release() {
	  
	  // If the current thread holds the lock, release it.
    if (m_currentOwner == Thread.currentThread()) {
    	// Each acquire by the owner must be matched by one release; only the last release frees
    	// the lock and wakes the waiters.
    	m_nesting--;
    	if (m_nesting == 0) {
    		m_currentOwner = null;
    		// Notify any and all waiters
    		notifyAll();
    	}
    	return;
    } else {
	    // raise IllegalMonitorStateException like java.lang.Object.wait
    	throw new IllegalMonitorStateException("SyncLock.release " +
			"currentThread not owner " + Thread.currentThread());    	
    }
  }
  

  /**
   * Reads the owner without synchronizing; the answer is reliable only for the calling thread
   * itself, because only that thread sets or clears itself as owner.
   */
  public boolean hasLock() {
	  if (Thread.currentThread() == m_currentOwner) {
		  return true;
	  }
	  return false;
  }
  
}
