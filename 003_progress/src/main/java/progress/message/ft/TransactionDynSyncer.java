package progress.message.ft;

import java.util.LinkedList;

import progress.message.broker.Broker;
import progress.message.zclient.DebugThread;

/**
 * TransactionDynSyncer syncs file based transactions to the standby during
 * dynamic sync.
 * <p/>
 * On the Active it delegates replication of the file based transactions to
 * the DynamicSyncManager.  On the Standby it processes the queued
 * TransactionSyncOps until a completion marker is received.
 */

public class TransactionDynSyncer extends DebugThread
{

    private DynamicSyncManager m_dsm;
    private int m_role = DynamicSyncManager.UNKNOWN_ROLE;

    /**
     * list of Operations to process from active
     */
    private LinkedList m_todoList = null;

    /**
     * Constructor for TransactionDynSyncer
     *
     * @param dsm  the dynamic sync manager for this particular dynamic sync
     * @param role role of the broker where this is running (1 = ACTIVE, 2 = STANDBY)
     */
    public TransactionDynSyncer(DynamicSyncManager dsm,
                                int role)
    {
        super("TransactionDynSyncer");

        m_dsm = dsm;
        m_role = role;
        if (m_role == DynamicSyncManager.STANDBY_ROLE)
            m_todoList = new LinkedList();
    }

    /**
     * Append the TransactionSyncOp to the process queue
     *
     * @param txnSyncOp the operation to queue up.
     * @see progress.message.ft.TransactionSyncOp#execute
     */
    public void addWorkItem(TransactionSyncOp txnSyncOp)
    {
        synchronized (m_todoList)
        {
            m_todoList.add(txnSyncOp);

            // Wakes doStandbySync(), which waits on this same list while it is empty.
            m_todoList.notifyAll();
        }
    }

    /**
     * thread entry point for transaction sync thread
     */
    public void threadMain()
    {
        try
        {
            if (DEBUG)
                debug("running... m_role: " + m_role);

            if (m_role == DynamicSyncManager.ACTIVE_ROLE)
            {
                if (DEBUG)
                    debug("get and send file based transaction information to be replicated on the standby");
                doActiveSync();
            }
            else if (m_role == DynamicSyncManager.STANDBY_ROLE)
            {
                if (DEBUG)
                    debug("receive and process file based txn info replicated from active");
                doStandbySync();
            }
            if (DEBUG)
                debug("exiting...");
            // Set only after a normal return, so an interrupted sync never reports completion.
            m_dsm.setStatus(DynamicSyncManager.TXN_SYNC_DONE);
        }
        catch (InterruptedException ie)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (DEBUG)
                debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
        }
    }

    /**
     * just delegates down to the DynamicSyncManager
     */
    private void doActiveSync() throws InterruptedException
    {
        m_dsm.replicateFileBasedTxns();
    }

    /**
     * receives TransactionSyncOps from the Active and executes them until the
     * completion marker arrives
     *
     * @throws InterruptedException if interrupted while waiting for work
     */
    private void doStandbySync() throws InterruptedException
    {
        // Also left through the break when a completion marker arrives; items queued after the
        // marker are never run.
        while (!isShuttingDown())
        {
            TransactionSyncOp txnSyncOp = null;

            synchronized (m_todoList)
            {
                // Loop guards against spurious wakeups before removing the head.
                while (m_todoList.isEmpty())
                {
                    m_todoList.wait();
                }

                // Executed outside the list lock so the active side can keep queuing while an op
                // runs.
                txnSyncOp = (TransactionSyncOp) m_todoList.removeFirst();
            }

            // check to see if we got a dummy work item that indicates we're done
            if (txnSyncOp.isTxnSyncComplete() == false)
            {
                // Ops run one at a time in arrival order, which keeps each txn file's appends in
                // sequence.
                txnSyncOp.execute();
                if (CALLBACK)
                    callback("Processed a txnsyncop", CallbackConstants.TransactionDynSyncer_PROCESSED_TXN_SYNCED, null);
            }
            else
            {
                if (DEBUG)
                    debug("No more work to do.  Received txn dyn sync complete");
                break;
            }
        }
    }
}
