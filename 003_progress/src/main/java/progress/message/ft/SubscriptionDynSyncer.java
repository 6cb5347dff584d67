package progress.message.ft;

import java.util.ArrayList;

import progress.message.broker.Broker;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;

/**
 * The class implementing running the actual loop for Subscription syncing
 * between the Active and the Standby as part of Dynamic Sync.
 * <p>
 * From the Active's perspective it just waits for subscriptions to be added
 * then it replicates them to the Standby.
 * <p>
 * It must not be used on the Standby.
 */
public class SubscriptionDynSyncer extends DebugThread
{

    private DynamicSyncManager m_dsm;
    /**
     * Only 1 (active) is supported; 2 is rejected in the constructor and again in threadMain.
     */
    private int m_role = DynamicSyncManager.UNKNOWN_ROLE;
    /**
     * Stays null until addSubscriptions() runs; doActiveSync() waits on m_subMutex for it to
     * become non-null.
     */
    private ArrayList m_subscribes = null;
    private Object m_subMutex = new Object();

    /**
     * Constructor for SubScriptionDynSyncer
     *
     * @param dsm  the dynamic sync manager for this particular dynamic sync
     * @param role role of the broker where this is running (1 = ACTIVE, 2 = STANDBY)
     */
    public SubscriptionDynSyncer(DynamicSyncManager dsm, int role)
    {
        super("SubscriptionDynSyncer");
        m_dsm = dsm;
        m_role = role;
        if (m_role == DynamicSyncManager.STANDBY_ROLE)
        {
            throw new EAssertFailure("SubscriptionDynSyncer shouldn't be " +
                                     "used by the STANDBY during dynamic sync.");
        }
    }

    /**
     * sets the list of subscriptions to replicate and wakes up the waiting thread
     *
     * @param subscriptions the list of subscriptions to replicate
     */
    void addSubscriptions(ArrayList subscriptions)
    {
        // Null is reserved to mean "not yet supplied", so an empty list must be passed instead or
        // the syncer would wait forever.
        if (subscriptions == null)
        {
            throw new EAssertFailure("Subscriptions added should never be null.  Instead when no subscriptions " +
                                     "to replicate an empty ArrayList should be passed in");
        }

        synchronized (m_subMutex)
        {
            // A later call replaces the list; only the list present when the waiting thread wakes
            // is replicated.
            m_subscribes = subscriptions;
            m_subMutex.notifyAll();
        }
    }

    /**
     * on the active, waits for the list of subscriptions and replicates it to
     * the standby, then reports completion to the dynamic sync manager.
     */
    public void threadMain()
    {
        try
        {
            if (DEBUG)
                debug("SubcriptionDynSyncer running... m_role: " + m_role);

            if (m_role == DynamicSyncManager.ACTIVE_ROLE)
            {
                if (DEBUG)
                    debug("get and send subscription info to be replicated on the standby");
                doActiveSync();
            }
            else if (m_role == DynamicSyncManager.STANDBY_ROLE)
            {
                throw new EAssertFailure("SubscriptionDynSyncer shouldn't be used by the STANDBY during dynamic sync.");
            }
            if (DEBUG)
                debug("SubcriptionDynSyncer exiting...");
            // Reached only after a normal finish; an interrupt skips the status update and leaves
            // the sync incomplete.
            m_dsm.setStatus(DynamicSyncManager.SUB_SYNC_DONE);
        }
        catch (InterruptedException ie)
        {
            // Restores the interrupt flag that wait() cleared so the owner of the thread can see
            // it.
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (DEBUG)
                debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
        }
    }

    /**
     * For setting up replication of Subscriptions to the standby
     *
     * @throws InterruptedException if interrupted while waiting for subscriptions
     */
    private void doActiveSync() throws InterruptedException
    {
        // wait for subscriptions
        synchronized (m_subMutex)
        {
            // Loop guards against spurious wakeups; an empty list ends the wait just as a filled
            // one does.
            while (m_subscribes == null)
            {
                m_subMutex.wait();
            }
        }
        // Called outside the mutex so a slow replication does not block addSubscriptions().
        m_dsm.replicateSubscriptions(m_subscribes);
    }

}
