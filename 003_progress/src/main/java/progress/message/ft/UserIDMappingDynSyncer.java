package progress.message.ft;

import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 * Client registry (user id mapping) synchronization for dynamic synchronization. On the active
 * broker it replicates the in-memory client contexts in chunks; on the standby it registers the
 * replicated chunks in order and acknowledges each.
 */
public class UserIDMappingDynSyncer extends DebugThread
{
    private DynamicSyncManager m_dsm = null;
    private int                m_role = DynamicSyncManager.UNKNOWN_ROLE;
    private LinkedList         m_todoList = null;

    public UserIDMappingDynSyncer(DynamicSyncManager dsm, int role)
    {
        super("UserIDMappingDynSyncer");

        m_dsm = dsm;
        m_role = role;

        // only the standby role receives work items
        if (m_role == DynamicSyncManager.STANDBY_ROLE)
            m_todoList = new LinkedList();
    }

    /**
     * Queues a replicated chunk; only a syncer of the standby role has a queue.
     */
    public void addWorkItem(UserIDMappingSyncOp userIDMappingSyncOp)
    {
        // Call this only on a standby syncer. For other roles m_todoList is null, and
        // synchronizing on null throws NullPointerException.
        synchronized (m_todoList)
        {
            m_todoList.add(userIDMappingSyncOp);
            // Wakes doStandbySync, which waits on the same list.
            m_todoList.notifyAll();
        }
    }

    /**
     * USERID_SYNC_DONE is set only when the role's sync returns normally; an interrupt skips it.
     */
    public void threadMain()
    {
        try
        {
            if (DEBUG) debug("UserIDMappingDynSyncer running...m_role: " + m_role);

            // A role that is neither active nor standby syncs nothing but still reaches
            // USERID_SYNC_DONE.
            if (m_role == DynamicSyncManager.ACTIVE_ROLE)
            {
                if (DEBUG) debug("replicating the client registry to the standby");
                doActiveSync();
            }
            else if (m_role == DynamicSyncManager.STANDBY_ROLE)
            {
                if (DEBUG) debug("registering the client registry replicated from the active");
                doStandbySync();
            }

            if (DEBUG) debug("UserIDMappingDynSyncer exiting...");
            m_dsm.setStatus(DynamicSyncManager.USERID_SYNC_DONE);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored, and USERID_SYNC_DONE is not set.
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
        }
    }

    private void doActiveSync()
    {
        try
        {
            m_dsm.replicateAllInMemoryClientContexts();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // This leaves threadMain unchecked, so a failed active sync never sets
            // USERID_SYNC_DONE.
            throw new RuntimeException(ex);
        }
    }

    private void doStandbySync() throws InterruptedException
    {
        UserIDMappingSyncOp op;

        // Shutdown is checked only between chunks, and leaving the loop this way still sets
        // USERID_SYNC_DONE. A thread waiting on an empty list stays there until a chunk arrives or
        // it is interrupted.
        while (!isShuttingDown())
        {
            synchronized (m_todoList)
            {
                // The loop guards against wakeups that leave the list empty.
                while (m_todoList.isEmpty())
                    m_todoList.wait();

                op = (UserIDMappingSyncOp) m_todoList.removeFirst();
            }

            // The chunk runs outside the lock, so addWorkItem is not blocked while clients are
            // registered.
            op.execute();

            // The acknowledgement comes after registration, so the active broker only learns of
            // chunks already applied. If the number was never set, -1 is sent.
            m_dsm.acknowledge(op.getGuarTrackingNum());

            // Chunks queued after the last chunk are never processed.
            if (op.isLastChunk())
            {
                if (DEBUG) debug("Received last replication chunk UserIDMappingSyncOp");
                return;
            }
        }
    }
}
