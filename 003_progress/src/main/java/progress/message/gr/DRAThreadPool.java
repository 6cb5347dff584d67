package progress.message.gr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * Thread pool for DRA tasks.
 * Tasks are queued and run by worker threads; the pool grows up to the configured maximum.
 * 
 */
public class DRAThreadPool extends DebugObject
{
    /** Config value with the maximum number of threads in the pool */
    private int m_configMaxPoolSize;

    /** Initial number of threads in the pool */
    private int m_initialPoolSize = 1;
    
    /** Current number of threads in the pool */
    private int m_currentPoolSize;

    /** Total number of times a task was queued while no thread could be added for it */
    private long  m_numPoolWaits;
    
    /** Total number of DRATasks submitted */
    private long m_numTasks;

    /** Max work-queue size */
    private long  m_maxWaitingTasks;

    /** Id of the last DRAWorkerThread created */
    private int m_workerId;

    /** List of DRAWorkerThread objects that are currently busy */
    private ArrayList m_busyThreads;

    /** List of DRAWorkerThread objects that are currently blocked or waiting */
    private ArrayList m_availableThreads;

    /** Has this object been started */
    private boolean m_started;

    /** List containing incoming DRATasks */
    private LinkedList m_workQueue;

    /** Destination for callbacks */
    private ITaskCompletionListener m_taskCompletionListener;
    
    /** Debug1 messages */
    private boolean DEBUG1;

    /**
     * Debug statistics are logged once every m_mod pool waits or completed tasks.
     */
    private int m_mod = 100;
    
    public DRAThreadPool()
    {
        super("DRAThreadPool");
    
        m_configMaxPoolSize = Config.ROUTING_THREADS;
            
        // Capped by the configured maximum. With ROUTING_THREADS of 0, start creates no threads.
        m_initialPoolSize = Math.min(m_initialPoolSize,m_configMaxPoolSize);

        m_workQueue = new LinkedList();
        
        DEBUG1 = (debugFlags & 0x40)>0;
        if (DEBUG1) debug("constructed; m_configMaxPoolSize= "+m_configMaxPoolSize);
    }
    
    /**
     * Start the threads if they have not already been started
     *
     */
    synchronized void start()
    {
        if (m_started) {
            return;  // already started
        }
        m_busyThreads      = new ArrayList();
        m_availableThreads = new ArrayList();
        
        
        // With nothing queued, only the initial threads are created. Otherwise the pool grows at
        // once to match the backlog, still bounded by the maximum.
        if (m_workQueue.isEmpty()) {
            // Start a small initial number of threads
            for (int i=0; i < m_initialPoolSize; i++) {
                createNewWorkerThread();
            }
            if (DEBUG1) debug("Starting worker threads; initialPoolSize= "+m_initialPoolSize);
        } else {
            // DRATasks have already been queued.  Increase the pool to the level needed, 
            // in one phase, so we don't interrupt the flow of processing of adds
            int workQSize = m_workQueue.size();
            increaseThreadPool();
            if (DEBUG1) debug("Starting worker threads; workQSize= "+workQSize+" initialPoolSize= "+m_currentPoolSize);
        }
        
        m_started = true;
    }

    public void setTaskCompletionListener(ITaskCompletionListener obj)
    {
        m_taskCompletionListener = obj;
    }
    
    /**
     * Notify and wait for the worker threads to exit
     */
    void stopThreads() 
    {
        if (DEBUG1) debug("Stopping All Worker Threads; Broker.exiting= "+Broker.exiting);
        
        // extra notify now. Just in case...
        synchronized(this) {
            notifyAll();
        }
        // Create shallow copies of our thread lists that we can 
        // iterate through without synch.
        ArrayList availableThreads = null;
        ArrayList busyThreads = null;
        // Copy the lists under the lock. Exiting workers remove themselves through
        // workerThreadExiting while this method iterates without the lock.
        synchronized (this) {
            availableThreads = (ArrayList)m_availableThreads.clone();
            busyThreads = (ArrayList)m_busyThreads.clone();
        }

        // Start with the busy threads since they are most likely to have work 
        // remaining to finish
        if (DEBUG1) debug("Stopping busy threads "+busyThreads.size());
        
        Iterator it = busyThreads.iterator();
        while (it.hasNext()) {
            DRAWorkerThread worker = (DRAWorkerThread)it.next();
            if (worker != null && worker.isAlive()) {
                if (DEBUG1) debug("Shutting down (busy): "+worker);
                worker.shutdown();
            }
        }
        
        if (DEBUG1) debug("Stopping available threads "+availableThreads.size());
        
        it = availableThreads.iterator();
        while (it.hasNext()) {
            DRAWorkerThread worker = (DRAWorkerThread)it.next();
            if (worker != null  && worker.isAlive()) {
                if (DEBUG1) debug("Shutting down (available): "+worker);
                worker.shutdown();
            }
        }
        
        // wait for threads to exit
        
        if (DEBUG1) debug("Waiting for available threads to exit ");
        
        // Joins have no timeout, so this blocks until every worker whose shutdown took effect has
        // returned from threadMain.
        it = availableThreads.iterator();
        while (it.hasNext()) workerJoin(it);
        
        if (DEBUG1) debug("Waiting for busy threads to exit ");
        
        it = busyThreads.iterator();
        while (it.hasNext()) workerJoin(it);

        if (DEBUG1) debug("All Threads exited");

        m_started = false;    
    }

    private static void workerJoin(Iterator it) 
    {
        // An interrupted join is abandoned for this worker and the caller moves on to the next
        // one.
        DRAWorkerThread worker = (DRAWorkerThread)it.next();
        if (worker != null && worker.isAlive()) {
            try {
                worker.join(); // wait (forever) for the thread to exit.
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Set the maximum number of threads in the pool
     */
    synchronized void setConfigMaxPoolSize(int size) 
    {
        // An unchanged size returns before the negative check and logs nothing.
        if (size==m_configMaxPoolSize) return;
        if (size<0) {
            throw new EAssertFailure("setConfigMaxPoolSize: pool size < 0 "+size);
        }
        int oldMaxSize = m_configMaxPoolSize;
        m_configMaxPoolSize = size;

        if (DEBUG1) {
            debug(" setConfigMaxPoolSize: oldMaxSize= "+oldMaxSize+
                  " newMaxSize= "+m_configMaxPoolSize+" currentSize= "+m_currentPoolSize+
                  " numBusy= "+m_busyThreads.size()+ " numAvailable= "+m_availableThreads.size()+
                  " taskQueueSize= "+m_workQueue.size());
        }

        // Growing creates threads only while tasks are queued. Shrinking only wakes waiters, and
        // excess threads exit themselves in getNextDRATask.
        if (m_configMaxPoolSize > oldMaxSize) {
            increaseThreadPool();
        } else {
            decreaseThreadPool();
        }

    }

    /**
     * Add a task for execution.  Does not block; the task is queued until a worker
     * thread picks it up
     */
    synchronized void addDRATask(IDRATask task)
    {
        m_workQueue.add(task); // add the task to the end of the work queue
        m_numTasks++;
        
        // Before start, tasks only accumulate. start sizes the pool from the backlog.
        if (!m_started) {
            // Threads not running.  The task will be handled when they become available.
            return;
        } else if (m_availableThreads.size() >= m_workQueue.size()) {
            // Notify any blocked threads that there is work to be processed
            notifyAll(); 
        } else {
            // Need to grow pool.
            boolean increasedPool = false;
            
            // Reached only when queued tasks outnumber available threads. increaseThreadPool
            // returns false once the pool is at its maximum.
            if (m_availableThreads.size() < m_workQueue.size()) {
                // Increase thread pool size if needed.
                increasedPool = increaseThreadPool();
            }
            
            // Counts tasks left queued because no thread could be added. The task still runs once
            // a worker frees up.
            if (!increasedPool) {
                // All threads busy
                m_numPoolWaits++;
                if (DEBUG1) {
                    if ((m_numPoolWaits%m_mod)==0) {
                        debug("addDRATask: task wait stats: "+
                                " totTasks= "+m_numTasks+
                                " numPoolWaits "+m_numPoolWaits+
                                " taskQueueSize= "+m_workQueue.size()+
                                " poolSize "+m_currentPoolSize);
                    }
                }
            }
        }
        
        if (DEBUG) {  
            debug("addDRATask: added "+task+" ident= "+task.getTargetObjectIdent()+
                     " taskQueueSize= "+m_workQueue.size()+" availableThreads= "+m_availableThreads.size());
        }
        
        // High-water mark of the work queue, checked after every add.
        if (m_workQueue.size() > m_maxWaitingTasks) {
            m_maxWaitingTasks = m_workQueue.size();
            if (DEBUG1) {
                debug("MaxWorkQueueSize= "+m_maxWaitingTasks);
            }
        }
    }

    /**
     * Called when the specified worker thread is exiting
     */
    synchronized void workerThreadExiting(DRAWorkerThread worker)
    {
        // A worker can arrive here twice: from getNextDRATask and again from the finally block in
        // threadMain. The removed flag makes sure the pool size is decremented only once.
        boolean removed = false;
        if (m_availableThreads.contains(worker)) {
            m_availableThreads.remove(worker);
            removed = true;
        }
        if (m_busyThreads.contains(worker)) {
            m_busyThreads.remove(worker);
            removed = true;
        }
        if (removed) {
            m_currentPoolSize--;
            if (DEBUG1) debug("workerThreadExiting: "+worker+" m_currentPoolSize= "+m_currentPoolSize);
        }
    }
    
    /**
     * Get the next task to be processed from the work queue, or null if thread should exit
     */
    synchronized IDRATask getNextDRATask() throws InterruptedException
    {
        IDRATask task = null;
        // Only DRAWorkerThread may call this. Any other thread fails the cast.
        DRAWorkerThread worker = (DRAWorkerThread)Thread.currentThread();

        // Block only while there is no work, the broker is running, and the pool is not over its
        // maximum. Any other state falls through to exit or to take a task.
        while ((Broker.exiting==false) && (m_workQueue.size() == 0) 
                && (m_currentPoolSize <= m_configMaxPoolSize)) {
            setWorkerAvailable(worker);
            
            try {
                wait();
            } catch (InterruptedException ex) {
                // Deregister and wake the others before rethrowing. threadMain then returns, and
                // its second workerThreadExiting call is a no-op.
                workerThreadExiting(worker);
                notifyAll();
                throw ex;
            }

        }
        
        // An over-size pool sheds threads even with tasks queued. notifyAll lets another waiter
        // recheck the same condition.
        if (Broker.exiting || (m_currentPoolSize > m_configMaxPoolSize)) {
            workerThreadExiting(worker);
            if (DEBUG1) debug("getNextDRATask: threadExiting; "+worker+
                            " numBusy= "+m_busyThreads.size()+" numAvailable= "+m_availableThreads.size());
            notifyAll();
            return null;
        }
        
        // Not empty here: the loop ended with neither exit condition true, which leaves only a
        // non-empty queue.
        task = (IDRATask)m_workQueue.removeFirst();
        setWorkerBusy(worker);
        return task;
    }

    /**
     * Called by workers outside the pool lock. The listener may be null until
     * setTaskCompletionListener is called.
     */
    void taskCompleted(IDRATask task)
    {
        if (m_taskCompletionListener!=null) {
            m_taskCompletionListener.taskCompleted(task);
        }
    }
    
    
    /**
     * Create and start a new worker thread, adding it to the available list
     */
    private void createNewWorkerThread()
    {
        // Worker ids start at 1 and are never reused.
        DRAWorkerThread newWorker = new DRAWorkerThread(++m_workerId);
        m_currentPoolSize++;
        newWorker.setDaemon(true);
        
        // Listed as available before it runs, so that increaseThreadPool's loop sees the available
        // count rise and terminates.
        m_availableThreads.add(newWorker); // will be available when thread starts running
        newWorker.start();
    }
    
    /**
     * Increase the number of threads in the pool, up to the maximum configured for the pool,
     * while there are more queued tasks than available threads
     * @return true if one or more threads were created
     */
    private boolean increaseThreadPool()
    {
        boolean created = false;
        // Example: with 5 queued, 1 available, 2 current and a maximum of 4, two threads are
        // created before the size limit stops the loop.
        while ((m_workQueue.size()>0) && (m_availableThreads.size() < m_workQueue.size()) 
                                      && (m_currentPoolSize < m_configMaxPoolSize)) {
            createNewWorkerThread();
            created = true;
        }
        return created;
    }
    
    /**
     * Decrease the number of threads in the pool to the maximum configured for the pool.
     */
    private synchronized void decreaseThreadPool()
    {
        // Waking all waiters lets each recheck the size. Busy threads exit on their next call to
        // getNextDRATask. Example: current 6, maximum 4, available 1 gives decrement 1.
        if (m_configMaxPoolSize < m_currentPoolSize) {
            // Notify available threads now so that the next available threads will exit when
            // m_configMaxPoolSize is below m_currentPoolSize in getNextDRATask()
            int decrement = m_currentPoolSize - m_configMaxPoolSize;
            decrement = Math.min(decrement, m_availableThreads.size());
            for (int i=0; i < decrement; i++) {
                notifyAll();
            }
            
            
        }   
    }

    /**
     * Move the specified worker to m_busyThreads. Called with the pool lock held
     */
    private void setWorkerBusy(DRAWorkerThread worker)
    {
        updateWorkerThreads(m_availableThreads, worker, m_busyThreads);
    }

    /**
     * Move the specified worker to m_availableThreads. Called with the pool lock held
     */
    private void setWorkerAvailable(DRAWorkerThread worker)
    {
        updateWorkerThreads(m_busyThreads, worker, m_availableThreads);
    }

    /**
     * The parameters shadow the fields. The worker moves from the first list to the third only if
     * it is in the first, so it is never listed twice.
     */
    private void updateWorkerThreads(ArrayList m_busyThreads,
            DRAWorkerThread worker, ArrayList m_availableThreads)
    {
        if (m_busyThreads.contains(worker)) {
            m_busyThreads.remove(worker);
            m_availableThreads.add(worker);
        }
    }
    

    

        
    /**
     * Class representing a worker thread in the DRA thread pool 
     */
    class DRAWorkerThread extends DebugThread
    {
        private int m_id;
        private boolean DEBUG1;
        
        DRAWorkerThread(int id)
        {
            super("DRAWorkerThread " + id);
            m_id = id;
            DEBUG1 = (debugFlags & 0x40)>0;
        }

        public void threadMain()
        {
            long tasks = 0;
            if (DEBUG1) debug("Starting");
            try {
                while (true) {
                    // Checked before blocking, so an interrupt restored by a task ends the loop.
                    if (Broker.exiting || isInterrupted()) break;
                    
                    IDRATask task = getNextDRATask();
                    if (task==null) break;
                    
                    try {
                        if (DEBUG) debug("About to execute "+task.toString());
                        task.execute();
                        tasks++;
                        if (DEBUG) debug("Completed "+task.toString()+"; totTasks= "+tasks);
                        if (DEBUG1) {
                            if ((tasks%m_mod)==0) {
                                debug("totTasks= "+tasks);
                            }
                        }
                    } finally {
                        // Reported even if execute throws. The exception then ends this thread,
                        // and the finally block below removes it from the pool.
                        taskCompleted(task);
                    }
                }               
            } catch (InterruptedException ie) {
                return;
            } finally {
                workerThreadExiting(this);
                if (DEBUG1) debug("Exiting, broker exiting = "+Broker.exiting+"; numTasksCompleted= "+tasks);
            }
        }
    }    
   
}
