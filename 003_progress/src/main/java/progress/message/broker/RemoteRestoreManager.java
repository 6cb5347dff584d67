package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.HashSet;
import java.util.LinkedList;

import progress.message.zclient.DebugObject;

/**
 * Executes remote restores. Queued client contexts have their delivery
 * started on a single starter thread, while the number of active restores
 * is kept within Config.REMOTE_RESTORE_THREAD_CAP.
 */

public class RemoteRestoreManager extends DebugObject implements Runnable
{
    protected LinkedList s_remoteRestoreQueue = new LinkedList();
    protected HashSet s_activeRemoteRestoreThreads = new HashSet();
    private Thread m_restoreStarterThread = null;
    private boolean m_isShutdown = false;
    private boolean m_isRunning = false;
    private static final long IDLE_TIMEOUT = 5 * 60 * 1000;
    private Object m_runningSyncObject =
        new Object();

    private IClientContext m_startingCC = null;

    public RemoteRestoreManager()
    {
        super("RemoteRestoreManager");
    }
    
    public void run()
    {
        if (DEBUG)
            BrokerComponent.getComponentContext().logMessage("RemoteRestoreManager thread started.", 
                                                             Config.INFO);

	try
	{
	    while (!Broker.exiting && !Thread.currentThread().isInterrupted()) 
	    {
                synchronized(m_runningSyncObject)
                {
                    if (m_isShutdown)
                    {
                        return;
                    }
                }

	        synchronized (this) {
	            IClientContext cc = null;
	            // The starter waits when there is no work or when more than
	            // REMOTE_RESTORE_THREAD_CAP restores are active. Because the test is ">", it
	            // starts a new one when the active count equals the cap, allowing cap + 1 at once.
	            if (s_remoteRestoreQueue.size() == 0 ||
                s_activeRemoteRestoreThreads.size() > Config.REMOTE_RESTORE_THREAD_CAP) 
                {
	                int activeCount = s_activeRemoteRestoreThreads.size();
                    // Timed wait, so an idle starter thread ends after IDLE_TIMEOUT (five
                    // minutes). activeCount is taken before the wait, so the thread exits only if
                    // restores were idle both before and after.
                    this.wait(IDLE_TIMEOUT); 

                    // If no work, no active threads and no one added work while
                    // we were waiting, exit this thread.  Otherwise, keep going.
                    if (s_remoteRestoreQueue.isEmpty()) {
                        if (s_activeRemoteRestoreThreads.size() == 0 &&
                            activeCount == 0) {
                            break;
                        }
                        continue;
                    }
                }

                // Check if we are still over the thread cap.  If so go back and wait
                // some more.
                if (s_activeRemoteRestoreThreads.size() > 
                    Config.REMOTE_RESTORE_THREAD_CAP) {
                    continue;
                }

	            cc = (IClientContext) s_remoteRestoreQueue.removeFirst();
	            s_activeRemoteRestoreThreads.add(cc);
                    // Set under the lock so that cancelRemoteRestore can see which client is being
                    // started and wait for it.
                    m_startingCC = cc;
	        }

                if (m_startingCC != null) {
                    try {
                        if (DEBUG)
                            BrokerComponent.getComponentContext().logMessage
                                (this + ": Starting delivery for: " + m_startingCC,
                                 Config.INFO);
                        // startDelivery runs outside the monitor, so enqueue, cancel and done
                        // calls are not blocked while delivery starts.
                        m_startingCC.startDelivery(null);
                    } finally {
                        synchronized (this) {
                            // The starting CC is only valid if we are actively running it.
                            m_startingCC = null;
                            // Notify that we are done starting delivery on this 
                            // client context.
                            this.notifyAll();
                        }
                    }
                }
	    }
	}
	catch (InterruptedException ie) {
        // exit handling is done below
        return;
    }

	finally
	{
        // Unless shutting down, a thread that exits, whether idle or through an error, checks
        // whether work arrived meanwhile and starts a new starter if so.
        boolean doRestart = false;
        synchronized (m_runningSyncObject)
        {
            if (DEBUG)
                BrokerComponent.getComponentContext().logMessage(this + ": Exiting RemoteRestoreManager thread", 
                                                                 Config.INFO);
            m_isRunning = false;
            if (!Broker.exiting && !m_isShutdown)
                doRestart = true;
        }

        if (doRestart)
            checkStartRestoreStarterThread();
    }
}


public void shutdown()
{
    synchronized(m_runningSyncObject)
    {
        m_isShutdown = true;

        // Shutdown only interrupts the thread. The InterruptedException from wait then ends run,
        // and the finally block sees m_isShutdown, so no restart follows.
        if ((m_restoreStarterThread != null) && (m_isRunning == true) && m_restoreStarterThread.isAlive())
        {
            try 
            {
            	m_restoreStarterThread.interrupt();
            }
            catch(Exception e)
            {
            }
        }
    }
}

void enqueueRemoteRestore(IClientContext cc) {
    synchronized(m_runningSyncObject)
    {
        if (m_isShutdown || Broker.exiting)
            return;
    }

    synchronized (this) {
        // A client that is already queued or already active is not queued twice.
        if (s_activeRemoteRestoreThreads.contains(cc)
        || s_remoteRestoreQueue.contains(cc))
            return;
        s_remoteRestoreQueue.addLast(cc);

        if (DEBUG)
            BrokerComponent.getComponentContext().logMessage(this + ": Enqueued remote restore for: " + cc,
                                                             Config.INFO);

        this.notifyAll();
    }

    // Called after releasing this monitor, because checkStartRestoreStarterThread takes
    // m_runningSyncObject on its own.
    checkStartRestoreStarterThread();
}


private void checkStartRestoreStarterThread()
{
    boolean needStart = false;
    synchronized (this) {
        if (!s_remoteRestoreQueue.isEmpty())
            needStart = true;
    }
    if (!needStart)
        return;

    synchronized(m_runningSyncObject)
    {
        // m_isRunning is set before the thread starts, so at most one starter thread runs at a
        // time.
        if (m_isRunning == false && !Broker.exiting && !m_isShutdown)
        {
            m_isRunning = true;
        
            if (DEBUG)
                BrokerComponent.getComponentContext().logMessage(this + ": Starting RemoteRestoreStarter",
                                                                 Config.INFO);
        
            try 
            {
                m_restoreStarterThread = new Thread(this, toString());
                m_restoreStarterThread.start();
            }
            catch(Throwable t)
            {
                BrokerComponent.getComponentContext().logMessage(t, Config.WARNING);
            }
        }
    }
}


/** The client context is about to be closed. Dequeue it if it is
 *  still in the queue. Otherwise wait until a concurrent restore
 *  (if any) is finished. */
synchronized void cancelRemoteRestore(IClientContext cc) {
    if (s_remoteRestoreQueue.remove(cc))	// still queued
    {
        if (DEBUG)
            BrokerComponent.getComponentContext().logMessage(this + ": Cancelled remote restore for: " + cc,
                                                             Config.INFO);
    }
    else
    {
        // If the client is no longer queued, it is dropped from the active set. The caller then
        // waits while its delivery start is still running.
        remoteRestoreDone(cc);

    	// The starter thread itself must not wait for its own notification.
    	if (Thread.currentThread() == this.m_restoreStarterThread)
    	{
    	    return;
    	}

        // Wait at most 30 seconds; keep the interrupt status if interrupted.
        long finishTime = System.currentTimeMillis() + 30000;
        // wait releases this monitor, so the starter's finally block can clear m_startingCC and
        // notify.
        while (m_startingCC == cc) {
            try {
                long waitTime = finishTime - System.currentTimeMillis();
                if (waitTime <= 0)
                    break;
                this.wait(waitTime);
            }
            catch (InterruptedException ie) {
                // Re-set the interrupt status on this thread so that we know we were
                // interrupted.
                Thread.currentThread().interrupt();
                break;
            }
        }
        return;
    }
}

/** Signals that the remote restore for a client is complete */
synchronized void remoteRestoreDone(IClientContext cc) {
    if (s_activeRemoteRestoreThreads.remove(cc)) {
        if (DEBUG)
            BrokerComponent.getComponentContext().logMessage(this + ": Remote restore finished for: " + cc,
                                                             Config.INFO);

        // Notify everyone who might be waiting to queue remote restores.
        this.notifyAll();
    } 
}


 public String toString()
 {
     return "RemoteRestoreManager";
 }
}
