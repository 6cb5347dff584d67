package progress.message.broker.gs;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

/**
 * Expires the subscriptions of remote nodes that stay unreachable. Every node holding
 * subscriptions here is monitored; when the connection to it fails a timer starts, and a new
 * connection (or a new way out to the node) stops it. When the timer runs out (the route's
 * GLOBAL_SUBSCRIPTION_EXPIRATION hours, else the broker's; 0 never expires) an admin delete with
 * the expired reason is published, on which every broker of the cluster removes the node's
 * subscriptions (GSAdminDeleteHandler).
 */
class GSSubscriptionExpirationManager extends DebugObject implements IGSSubscriptionExpirationManager
{
    private static final byte CURRENT_VERSION = 0;

    private AgentRegistrar m_reg;
    private GSTransport m_transport;

    private HashSet m_monitored = new HashSet();
    // node name -> running TimerTask
    private HashMap m_timers = new HashMap();
    private Timer m_timer;

    GSSubscriptionExpirationManager(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
        super("GSSubscriptionExpirationManager");
        m_reg = reg;
        m_transport = transport;
    }

    public synchronized void start()
    {
        if (m_timer == null) {
            // A daemon thread, so the timer never keeps the JVM alive; a second start keeps the
            // same timer.
            m_timer = new Timer("GSSubscriptionExpirationTimer", true);
        }
    }

    public synchronized void shutdown()
    {
        if (m_timer != null) {
            // Cancelling drops every scheduled task. The map is cleared as well, so a later
            // start() begins with no timers.
            m_timer.cancel();
            m_timer = null;
        }
        m_timers.clear();
    }

    /** A subscription of a remote node passed its expiration time: remove it. */
    public void onExpire(BrokerSubscription sub)
    {
        try {
            // Only an interruption is passed on; any other failure is logged in debug mode alone.
            m_reg.unsubscribe(new UnsubscribeEvt(null, sub.getClientId(), sub.getSubject(), null));
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            if (DEBUG) debug("onExpire: " + sub + ": " + e);
        }
    }

    public void onFailedConnectInitiation(IRemoteBroker neighbor)
    {
        startExpirationTimer(neighbor.getNodeName());
    }

    public void onFailedConnection(IRemoteBroker neighbor)
    {
        startExpirationTimer(neighbor.getNodeName());
    }

    public void notifyRemoteNodeWayOutUpdate(String nodeName)
    {
        stopExpirationTimer(nodeName);
    }

    public void onNewConnection(IRemoteBroker neighbor, boolean initiator)
    {
        stopExpirationTimer(neighbor.getNodeName());
    }

    public synchronized void startExpirationMonitoring(String nodeName)
    {
        m_monitored.add(nodeName);
    }

    public synchronized void stopExpirationMonitoring(String nodeName)
    {
        m_monitored.remove(nodeName);
        // Leaving monitoring also cancels a running timer.
        stopExpirationTimer(nodeName);
    }

    /** Starts the node's timer unless it runs already, the node is not monitored, or it never expires. */
    public synchronized void startExpirationTimer(final String nodeName)
    {
        // No timer is started before start() or after shutdown(). A repeated failure keeps the
        // running timer, so the deadline counts from the first failure.
        if (nodeName == null || m_timer == null || !m_monitored.contains(nodeName)
            || m_timers.containsKey(nodeName)) {
            return;
        }
        long hours = getExpirationHours(nodeName);
        // Zero or less means the node's subscriptions never expire.
        if (hours <= 0) {
            return;
        }
        TimerTask task = new TimerTask() {
            public void run() {
                synchronized (GSSubscriptionExpirationManager.this) {
                    // If the timer was stopped, or stopped and restarted, after this task fired,
                    // the map no longer holds this task and it does nothing. Only the removal is
                    // done under the lock; expire() runs outside it.
                    if (m_timers.get(nodeName) != this) {
                        return;
                    }
                    m_timers.remove(nodeName);
                }
                expire(nodeName);
            }
        };
        m_timers.put(nodeName, task);
        // Hours to milliseconds, in long arithmetic. For example, 24 h = 24 * 3600 * 1000 =
        // 86,400,000 ms.
        m_timer.schedule(task, hours * 3600L * 1000L);
        if (DEBUG) debug("startExpirationTimer: " + nodeName + " expires in " + hours + " h");
    }

    public synchronized void stopExpirationTimer(String nodeName)
    {
        // Does nothing for a node with no running timer.
        TimerTask task = (TimerTask)m_timers.remove(nodeName);
        if (task != null) {
            task.cancel();
            if (DEBUG) debug("stopExpirationTimer: " + nodeName);
        }
    }

    private long getExpirationHours(String nodeName)
    {
        try {
            RoutingConnectionInfo r = m_reg.getRoutingConfig().getRoutingConnection(nodeName);
            // The route's value counts only when positive. A zero value, a missing route or a
            // failed lookup falls back to the broker-wide setting.
            if (r != null && r.getGlobalSubscriptionExpiration() > 0) {
                return r.getGlobalSubscriptionExpiration();
            }
        }
        catch (Exception e) {
            if (DEBUG) debug("getExpirationHours: " + e);
        }
        return Config.GLOBAL_SUBSCRIPTION_EXPIRATION;
    }

    /**
     * Publishes the admin delete of the node's subscriptions: version, origin broker, reason,
     * node, as GSAdminDeleteHandler reads it.
     */
    private void expire(String nodeName)
    {
        if (DEBUG) debug("expire: subscriptions of node " + nodeName);
        try {
            IMgram mgram = m_transport.createMgram(null, GSTransport.ADMIN_DELETE_SUBJECT);
            DataOutput out = mgram.getPayloadOutputStreamHandle();
            // The field order must match what GSAdminDeleteHandler reads.
            out.writeByte(CURRENT_VERSION);
            out.writeUTF(Config.BROKER_NAME);
            out.writeInt(GSTransport.GS_DELETE_EXPIRED_REASON);
            out.writeUTF(nodeName);

            Envelope env = new Envelope(new Message(GSTransport.ADMIN_DELETE_SUBJECT, mgram.getRawBody()));
            Label label = new Label();
            // The delete is published with a persistent label.
            label.setPersistent(true);
            env.setLabel(label);
            m_reg.getAdminSession().publishInternal(env, 0, true, true);
        }
        catch (IOException e) {
            // Write failures are always logged; other failures are logged only when the broker is
            // not shutting down.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        catch (Exception e) {
            if (!Broker.isInShutdown()) {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }
    }
}
