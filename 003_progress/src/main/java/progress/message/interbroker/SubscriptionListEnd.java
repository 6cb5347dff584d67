/*
 * Removes a neighbor's subscriptions that still carry an interbroker mark once that neighbor's
 * subscription list has ended, then starts a log flush. handleMessage reads the neighbor id and
 * connection token and locks the neighbor's client context in the AgentRegistrar. It ignores a
 * message whose token differs from the current neighbor connection, and unsubscribes the marked
 * entries while the lock is held. The two private helpers only format debug lines for those
 * removals.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.broker.UnsubscribeEvt;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.broker.Config;

/**
 * handle the end of a neighbor's subscription list
 */

final class SubscriptionListEnd
extends DebugObject
implements IMessageHandler
{
    /**
     * Supplies the agent registrar and the neighbor whose current token each message is checked
     * against.
     */
    private Interbroker m_ib;

    SubscriptionListEnd(Interbroker ib)
    {
        super("SubscriptionListEnd ");

        m_ib = ib;
    }

    @Override
    public void handleMessage(Session s,
                              Envelope  env)
    {
        try {
            AgentRegistrar reg  = m_ib.getAgentRegistrar();
            Message        m   = env.getMessage();
            // The payload holds the neighbor id followed by its connection token, read in that
            // order; an IOException here is logged as a warning and nothing is unsubscribed.
            long           id  = m.readLong();
            long           token = m.readLong();

            // When no context comes back for the id, the unsubscribe pass is skipped but the flush
            // below still begins.
            IClientContext cc = reg.lockContext(id);

            if (cc != null) {
                try {
                    // check to make sure connection isn't old
                    if (token != m_ib.getNeighborByID(id).getToken()) {
                        // Returning here still unlocks the context in finally, but it also skips
                        // beginFlush, so a stale message changes nothing.
                        return;
                    }

                    // "#" asks for all of the neighbor's subscriptions; the count is taken once,
                    // before the loop starts.
                    Vector v = reg.subscriptions(id, "#");
                    int    size = v.size();

                    for (int i=0; i<size;) {
                        BrokerSubscription bs =
                            (BrokerSubscription) v.elementAt(i);

                        // Only marked subscriptions are removed and unmarked ones stay registered;
                        // the unsubscribe event is built with no finish callback.
                        if (bs.hasIBMark()) {
                            reg.unsubscribe(new UnsubscribeEvt(null,
                                                               id,
                                                               bs.getSubject()));
                            if (DEBUG) {
                                debugUidSubject( bs, cc);
                                debugData(bs, cc);
                            }
                        }
                        ++i;
                    }
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag; the loop stops, the context is unlocked in
                    // finally, and the flush below still begins.
                    Thread.currentThread().interrupt();
                }
                catch (EInvalidSubjectSyntax e) {
                    // Subject and registration errors become assertion failures prefixed with the
                    // bundle text; the finally block still unlocks the context first.
                    throw new EAssertFailure(prAccessor.getString("STR068") + e, e);
                }
                catch (EClientNotRegistered e) {
                    throw new EAssertFailure(prAccessor.getString("STR069") + e, e);
                }
                finally {
                    cc.unlock();
                }
            }

            reg.getLogManager().beginFlush();
        }
        catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    /**
     * Logs only for merged subscriptions; uid and appid print as null when the subscription has no
     * client.
     */
    private void debugData(BrokerSubscription bs, IClientContext cc) {
        if ( bs instanceof MergedBrokerSubscription ) {
            String appid = null;
            String uid = null;
            
            if ( bs.getClient() != null ) {
                appid = bs.getClient().getAppid();
                uid = bs.getClient().getUid();
            }
            
            debug("SubscriptionListEnd.handleMessage(): from neighbor " +
                  cc.getUid() +
                  " unsubscribing Merged subscription to  " +
                  bs.getSubject() + " uid= " + uid + " appid= " + appid);
            
        }
    }

    /**
     * Logs only when the subscription has a virtual clock; other removals produce no line here.
     */
    private void debugUidSubject(BrokerSubscription bs, IClientContext cc) {
        if (bs.getVirtualClock() != null) {
            debug("SubscriptionListEnd.handleMessage(): from neighbor " +
                  cc.getUid() +
                  " unsubscribing remote subscription to  " +
                  bs.getSubject());
        }
    }
}
