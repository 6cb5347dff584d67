/*
 * Runs a background thread that unsubscribes expired subscriptions taken from an ExpirationQueue.
 * Each pass runs after a wait of m_pollingInterval milliseconds, or straight away when expireNow
 * has set m_forceExpire. A pass takes every entry due at or before the time read at its start. A
 * BrokerSubscription of a remote-node client goes to the GS manager; other BrokerSubscriptions are
 * unsubscribed through the registrar. At the end of each pass the flag is cleared and waiting
 * expireNow callers are woken.
 */
package progress.message.broker;

import java.util.Date;

import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.DebugThread;

/**
 *
 * Does Subscription expiration.
 */
class SubscriptionExpirator extends DebugThread {
    private AgentRegistrar m_reg = null;
    private ExpirationQueue m_expSubs = null;
    /**
     * Guarded by this object's monitor; expireNow sets it and the thread clears it once a pass has
     * finished.
     */
    private boolean m_forceExpire = false;
    private int m_pollingInterval = 0;

    SubscriptionExpirator(AgentRegistrar reg, ExpirationQueue expSubs, int pollingInterval) {
        super("SubscriptionExpirator");
        m_pollingInterval = pollingInterval;
        m_reg = reg;
        m_expSubs = expSubs;
    }

    void startSubscriptionExpirator() {
        start();
    }

    /**
     * The main code of the thread is here.
     *
     */
    @Override
    public void threadMain() throws InterruptedException {
        if (DEBUG) {
            debug("SubscriptionExpirator thread started." +
                  "  m_pollingInterval = " + m_pollingInterval + " (millisecs).");
        }

        try {
            for (;;) {
                if (Broker.exiting
                        || isInterrupted()) return;
                IClientContext cc = null;
                boolean connected = false;
                synchronized (this) {
                    if (!m_forceExpire) {
                        // The wait is skipped when a forced expiry is already pending, so a
                        // request made before the wait still gets its pass.
                        wait(m_pollingInterval);
                    }
                }

                // The time is read once per pass, so anything that expires during the pass waits
                // for the next one.
                long curtime = System.currentTimeMillis();
                for (;;) {
                    if (Broker.exiting
                            || isInterrupted()) break;

                    IBrokerSubscription ibs;
                    // Locking the queue keeps the check of the soonest time and the extraction
                    // together as one step.
                    synchronized (m_expSubs) {
                        long nextExpTime = m_expSubs.getSoonestTime();
                        // -1 means the queue is empty; a later time means nothing else is due in
                        // this pass.
                        if (nextExpTime == -1
                                || nextExpTime > curtime) {
                            break;
                        }
                        ibs = m_expSubs.extractSoonest();
                    }
                    try {
                        if (ibs instanceof BrokerSubscription) // only plain broker subscriptions are expired here
                        {
                            BrokerSubscription bs = (BrokerSubscription)ibs;
                            if (DEBUG) debug(bs + " has expired. Unsubscribing it. bs.getExpiration()=" + new Date(bs.getTTE()) + " time=" + bs.getTTE());
                            if (bs.getClient().isRemoteNode()) {
                                // Remote-node subscriptions are given to the GS manager and skip
                                // the local unsubscribe.
                                m_reg.getGSManager().onExpire(bs);
                                continue;
                            }
                            UnsubscribeEvt evt = new UnsubscribeEvt(null, bs.getClient().getId(), bs.getSubject());
                            // CWADS propagation is suppressed for this unsubscribe.
                            evt.setSuppressCWADSPropagation(true);
                            try {
                                m_reg.unsubscribe(evt, true);
                            } catch (EUserAlreadyConnected ex) {
                                ; // ignored
                            }
                        }
                    } catch (EClientNotRegistered registered) { // Silently drop this expired subscription, its fine.
                    } catch (EOldVirtualClockException e) {
                        // not a problem
                    }
                }
                // Clearing the flag and calling notifyAll releases callers blocked in expireNow.
                synchronized (this) {
                    if (m_forceExpire) {
                        m_forceExpire = false;
                        notifyAll();
                    }
                }
            }
        } catch (InterruptedException ie) {
            // An interruption ends the thread quietly while the broker exits; otherwise it is
            // rethrown.
            if (!Broker.exiting) {
                throw ie;
            }
        }
        finally
        {
            if (DEBUG)
                debug("threadMain: Thread exiting, broker exiting = " + Broker.exiting);
        }
    } // threadMain

    /**
     * Attempts to expire pending expired subscriptions now.
     */
    synchronized void expireNow() throws InterruptedException {
        m_forceExpire = true;
        notifyAll();
        // The loop guards against spurious wakeups, so the caller returns only after the thread
        // has finished a pass.
        while (m_forceExpire) {
            wait();
        }
    }
}
