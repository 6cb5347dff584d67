package progress.message.ft;

import java.io.IOException;
import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 * Remote broker registry synchronization code for Dynamic synchronization.
 */
public class RBRegistryDynSyncer extends DebugThread
{
    private DynamicSyncManager m_dsm = null;
    private ReplicationManager m_rm = null;
    private int                m_role = DynamicSyncManager.UNKNOWN_ROLE;
    private LinkedList         m_todoList = null;
    private boolean            m_activeSyncFailed = false;

    public RBRegistryDynSyncer(ReplicationManager  rm, 
                              DynamicSyncManager dsm, 
                              int                role)
    {
        super("RBRegistryDynSyncer");

        m_dsm = dsm; 
        m_rm = rm;
        m_role = role;

        // only the standby role receives work items
        if (m_role == DynamicSyncManager.STANDBY_ROLE)
            m_todoList = new LinkedList();
    }

    /**
     * Only a syncer built with role 2 has a queue, so this is callable only on that role.
     * notifyAll wakes doStandbySync, which waits on the same list.
     */
    public void addWorkItem(RBRegistrySyncOp rbRegistrySyncOp) 
    { 
        synchronized (m_todoList) 
        { 
            m_todoList.add(rbRegistrySyncOp); 
            m_todoList.notifyAll();
        } 
    }

    /**
     * Status 8 is set only when the role's sync returns normally; an interrupt, an IOException or
     * a failed active replication skips it. A role other than 1 or 2 does no work and sets the
     * status at once.
     */
    public void threadMain()
    {
        try
        {
            if (DEBUG) debug("RBRegistryDynSyncer running...m_role: " + m_role);

            if (m_role == DynamicSyncManager.ACTIVE_ROLE)
            {
                if (DEBUG) debug("get and send remote broker registry info to be replicated on the standby");
                doActiveSync();
            }
            else if (m_role == DynamicSyncManager.STANDBY_ROLE)
            {
                if (DEBUG) debug("receive and process remote broker registry info replicated from active");
                doStandbySync();
            }

            if (DEBUG) debug("RBRegistryDynSyncer exiting...");
            if (!m_activeSyncFailed)
                m_dsm.setStatus(DynamicSyncManager.RB_REG_SYNC_DONE);
        }
        catch (InterruptedException e)
        {
            // Re-asserts the interrupt flag so the thread's owner can still see it after this
            // method returns.
            Thread.currentThread().interrupt();
        }
        catch (IOException io)
        {
            // thread could have been cancelled due to an orderly shutdown.
            if (!isShuttingDown())
                io.printStackTrace();
        }
        finally
        {
            if (DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting );
        }
    }

    private void doActiveSync() throws InterruptedException
    {
        try
        {
            // Failures are printed and recorded, so threadMain does not set status 8 after a failed
            // replication.
            m_dsm.replicateRBRegistry();
        }
        catch (Exception ex)
        {
            m_activeSyncFailed = true;
            ex.printStackTrace();
        }
    }

    private void doStandbySync() throws InterruptedException, IOException
    {
        RBRegistrySyncOp rbRegistryOp;
        boolean          firstChunk = true;

        while (!isShuttingDown())
        {
            rbRegistryOp = null;
            
            synchronized (m_todoList)
            {
                // A loop, not an if, so spurious wakeups are ignored. Shutdown is checked only
                // between ops, so a waiting thread stays blocked until an item arrives or it is
                // interrupted.
                while (m_todoList.isEmpty())
                    m_todoList.wait();

                rbRegistryOp = (RBRegistrySyncOp)m_todoList.removeFirst();
            }

            if (firstChunk)
            {
                firstChunk = false;
               
                // since the first replication chunk is received here, it is
                // important that any existing remote broker registry table 
                // is vacated first.
                m_rm.deleteRBRegistryDbData();
            }
 
            rbRegistryOp.execute();          

            // Sent only after execute returns. If execute throws, no acknowledgement is sent and
            // the thread ends.
            m_dsm.acknowledge(rbRegistryOp.getGuarTrackingNum());

            if (rbRegistryOp.isLastChunk())
            {
                if (DEBUG) debug("Received last replication chunk RBRegistrySyncOp");
                // Items queued after the last chunk are never taken.
                return;
            }
        }

    }
 
}
