package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.InterruptedIOException;

import progress.message.db.EDatabaseException;
import progress.message.msg.IMgram;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugThread;

/**
 * Brings a subscriber's offloaded (flowed to disk) messages back, oldest
 * first, while the subscriber can take them: each entry of its offloaded
 * queue is taken from the message saver if the save has not been done yet,
 * otherwise read from the store, and handed to the client context as a
 * restored message. The thread ends when it is told to, when the client is
 * gone, or when nothing is left and the client can no longer offload.
 */
class OffloadedMsgRestorer extends DebugThread
{
    /** how long to wait for offloaded messages before looking at the client's state again */
    private static final int WAIT_TIMEOUT = 1000;

    private final IClientContext m_cc;
    private final MsgSaver m_msgSaver;

    /** true while one message is being restored */
    private boolean m_restoring = false;
    /** set to stop the restore of the current message */
    private boolean m_cancelled = false;
    private volatile boolean m_exiting = false;

    OffloadedMsgRestorer(IClientContext cc, MsgSaver msgSaver)
    {
        super("OffloadedMsgRestorer");
        m_cc = cc;
        m_msgSaver = msgSaver;
        setDaemon(true);
    }

    /** @return true once the thread has decided to end, or was told to */
    boolean isRestorerExiting()
    {
        // This is m_exiting || (!isAlive() && m_started), so a thread that has not been started
        // yet is not counted as ended.
        return m_exiting || !isAlive() && m_started;
    }

    private volatile boolean m_started = false;

    public synchronized void start()
    {
        // The flag is set before the thread starts, so isRestorerExiting never sees a started
        // thread as unstarted.
        m_started = true;
        super.start();
    }

    /**
     * Stops the restore of the current message and waits until the thread is
     * no longer restoring one. With exit, the thread also ends.
     */
    void cancelRestoreAndWait(boolean exit) throws InterruptedException
    {
        synchronized (this)
        {
            if (exit)
            {
                m_exiting = true;
            }
            // On the restorer's own thread the cancel is only flagged. Waiting for m_restoring to
            // clear would never end, because this thread is the one that clears it.
            if (Thread.currentThread() == this)
            {
                m_cancelled = true;
                return;
            }
            // The interrupt breaks the thread out of a blocking wait or read.
            if (m_restoring || exit)
            {
                m_cancelled = true;
                interrupt();
            }
            // The timed wait re-checks isAlive, so a caller does not wait forever on a thread that
            // has died.
            while (m_restoring && isAlive())
            {
                wait(WAIT_TIMEOUT);
            }
        }
    }

    public void threadMain()
    {
        if (DEBUG)
        {
            debug("starting for " + m_cc.getAppid());
        }
        try
        {
            while (!m_exiting && !Broker.exiting)
            {
                boolean more;
                try
                {
                    more = m_cc.waitForOffloadedMsgs(WAIT_TIMEOUT);
                }
                catch (InterruptedException e)
                {
                    // An interrupt while waiting clears the cancel and the interrupt status, and
                    // the loop then re-checks m_exiting.
                    clearCancel();
                    continue;
                }
                if (!more)
                {
                    // Having no messages ends the thread only when isDone says so; otherwise it
                    // waits again.
                    if (isDone())
                    {
                        break;
                    }
                    continue;
                }
                OffloadedPubSubMessage pm = m_cc.dequeueOffloaded();
                // The queue can be emptied between the wait and the dequeue.
                if (pm == null)
                {
                    continue;
                }
                restore(pm);
            }
        }
        finally
        {
            // The thread is marked as exiting and waiters are woken even when it ends with an
            // exception.
            synchronized (this)
            {
                m_exiting = true;
                m_restoring = false;
                notifyAll();
            }
            if (DEBUG)
            {
                debug("exiting for " + m_cc.getAppid());
            }
        }
    }

    /** @return true when the thread has nothing more to do for its client */
    private boolean isDone()
    {
        // A state ordered before DISCONNECTED ends the thread.
        if (m_cc.getState() < IClientContext.DISCONNECTED)
        {
            return true;
        }
        synchronized (m_cc.getSyncObj())
        {
            if (!m_cc.getOutQueue().getOffloadedPubSubQueue().isEmpty())
            {
                // offloaded messages left, but restoring is not allowed now (group cancelled)
                return m_cc.isGroupSubscription();
            }
            // With an empty queue, the thread ends once the client can no longer offload.
            return !m_cc.okToOffloadMessages();
        }
    }

    private synchronized void clearCancel()
    {
        m_cancelled = false;
        // This also clears the interrupt status, so a stale interrupt does not cut short the next
        // wait.
        Thread.interrupted();
    }

    private void restore(OffloadedPubSubMessage pm)
    {
        synchronized (this)
        {
            // A cancel that arrives before the restore starts skips only this one message, because
            // the flag is reset here.
            if (m_cancelled || m_exiting)
            {
                m_cancelled = false;
                // the message stays saved for the client and comes back with the next restore
                synchronized (m_cc.getSyncObj())
                {
                    m_cc.setMsgsInDb(true);
                }
                releaseEntry(pm);
                return;
            }
            // This is set under the lock so that cancelRestoreAndWait sees it and waits.
            m_restoring = true;
        }
        boolean delivered = false;
        try
        {
            IMgram m = retrieve(pm);
            if (m == null)
            {
                // no longer saved for the client (acknowledged or expired meanwhile)
                delivered = true;
                return;
            }
            // The flag is reset in the finally block even when the add throws.
            m_cc.setRestoringOffloaded(true);
            try
            {
                delivered = m_cc.addRestoredMgram(m, false, false);
            }
            catch (EDuplicateKey e)
            {
                // already queued to the client
                delivered = true;
            }
            finally
            {
                m_cc.setRestoringOffloaded(false);
            }
        }
        catch (InterruptedException e)
        {
            // cancelled
        }
        catch (InterruptedIOException e)
        {
            // cancelled
        }
        catch (EDatabaseException e)
        {
            if (!Broker.exiting)
            {
                // The warning is not logged while the broker is shutting down.
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR220")
                    + m_cc.getUid() + "/" + m_cc.getAppid() + ": " + e.getMessage(), e, Config.WARNING);
            }
        }
        finally
        {
            // A restore that was cancelled, interrupted or failed on the database reaches here
            // with delivered false.
            if (!delivered)
            {
                // the message stays saved for the client and comes back with the next restore
                synchronized (m_cc.getSyncObj())
                {
                    m_cc.setMsgsInDb(true);
                }
            }
            // The entry is always released, whether the message was delivered or not.
            releaseEntry(pm);
            synchronized (this)
            {
                m_restoring = false;
                m_cancelled = false;
                notifyAll();
            }
            // The interrupt status is cleared unless the thread is exiting, so a cancel meant for
            // this message does not break the next wait.
            if (!m_exiting)
            {
                Thread.interrupted();
            }
        }
    }

    /**
     * @return the message of the entry: from the message saver while its save
     *         has not been done, otherwise from the store
     */
    private IMgram retrieve(OffloadedPubSubMessage pm)
        throws EDatabaseException, InterruptedIOException
    {
        IMgram m = null;
        // The saver is asked first, since it holds the message until the save is done.
        if (m_msgSaver != null)
        {
            m = m_msgSaver.retrieveMessageForRecipient(pm.getMsgSaverOpIndx(), m_cc);
        }
        if (m == null)
        {
            // s_db stays null until some MsgRestorer has been made, so the registrar's database is
            // used instead.
            m = MsgRestorer.s_db != null
                ? MsgRestorer.s_db.getOffloadedMgram(pm.getMessageId(), m_cc.getId())
                : AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getOffloadedMgram(pm.getMessageId(), m_cc.getId());
            if (m != null)
            {
                m.getBrokerHandle().setFromDB(true);
            }
        }
        return m;
    }

    private void releaseEntry(OffloadedPubSubMessage pm)
    {
        int released = m_cc.completeOffloadedMessageRestore(pm);
        if (released > 0)
        {
            // The released size is passed as a negative change, which lowers the flow-to-disk
            // memory count.
            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-released, null, null);
        }
    }

    /**
     * Sends the management notification that flow to disk started (true) or
     * ended (false) for the subscriber.
     */
    static void sendFlowToDiskStateChangeNotification(IClientContext cc, boolean started)
    {
        String appid = cc.getAppid();
        // These default to empty strings, so the notification is still sent when an id lookup
        // throws.
        String connectId = "";
        String durableClientId = "";
        String durableSubName = "";
        String topic = "";
        try
        {
            connectId = DurableSubscriptionUtil.getConnectID(appid, cc);
            if (cc.isDurable())
            {
                durableClientId = DurableSubscriptionUtil.getJMSClientID(appid);
                durableSubName = DurableSubscriptionUtil.getSubscriptionName(appid);
            }
        }
        catch (IllegalArgumentException e)
        {
            // sent without the ids
        }
        SubscriptionsTable subs = cc.getSubscriptions();
        BrokerSubscription userSub = (subs != null) ? subs.getUserSubscription() : null;
        // The topic is taken only from the user subscription; otherwise it stays empty.
        if (userSub != null && userSub.getTopic() != null)
        {
            topic = userSub.getTopic();
        }
        BrokerManagementNotificationsHelper.sendFlowToDiskNotification(connectId, cc.getUid(),
            durableClientId, durableSubName, topic, started);
    }
}
