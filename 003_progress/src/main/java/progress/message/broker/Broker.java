package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.broker.mqtt.MqttBrokerConnection;
import progress.message.broker.stomp.StompBrokerConnection;
import progress.message.net.ISocket;
import progress.message.net.ISocketHandler;
import progress.message.security.SecurityCache;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;

/**
 * The message broker. The broker component creates it and calls {@link #start(Properties)}
 * with the broker's configuration; start loads the configuration, creates the registrar (which
 * creates, recovers and starts the managers), opens the configured acceptors and puts the
 * broker online. {@link #shutdown(int)} closes the acceptors and stops the managers again.
 */
public class Broker extends DebugObject implements ISocketHandler
{
    public static final String NEWLINE = System.getProperty("line.separator", "\n");

    /** Set once the broker starts to shut down; long running threads test it to end. */
    public static volatile boolean exiting = false;

    /** The running broker. */
    public static volatile Broker s_broker;

    /**
     * Guards shutdown so it runs only once. start clears it, so a broker that was stopped can be
     * started again.
     */
    private static volatile boolean s_inShutdown = false;

    /** ids of the accepted sockets (0 is the registrar's admin pipe) */
    private static final AtomicLong s_nextSocketId = new AtomicLong(0);

    private final BrokerComponent m_component;
    private Properties m_props;
    private AgentRegistrar m_reg;
    private AcceptorHolder m_acceptors;
    private AcceptorHolder m_ftPeerAcceptors;
    private SecurityCache m_securityCache;
    private BrokerLicenseMgr m_licenseMgr;
    private Hashtable m_queues;
    private Hashtable m_clusterPeerInfo;
    private HTTPDirectOutboundHolder m_httpOutboundHolder;
    private volatile boolean m_startupFailed;
    private volatile boolean m_started;

    public Broker(BrokerComponent component)
    {
        // The debug object gets a name only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "Broker" : null);
        m_component = component;
    }

    public static Broker getBroker()
    {
        return s_broker;
    }

    public static boolean isInShutdown()
    {
        return s_inShutdown;
    }

    /**
     * Starts the broker from its configuration. A failure is logged and rethrown; the broker is
     * then stopped again.
     */
    public synchronized void start(Properties props)
    {
        m_props = props;
        // The static flags are reset because an earlier start or shutdown may have left them set.
        exiting = false;
        s_inShutdown = false;
        m_startupFailed = false;
        // The broker is published before the registrar is created, so anything the registrar
        // starts can already reach it through getBroker.
        s_broker = this;

        // This failure is thrown before anything has been started, so no shutdown is needed here.
        if (!Config.loadConfig(props, true))
        {
            m_startupFailed = true;
            throw new RuntimeException(prAccessor.getString("STR043") + "configuration could not be loaded");
        }

        m_securityCache = (SecurityCache)props.get("SECURITY_CACHE");
        m_licenseMgr = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
        m_queues = (Hashtable)props.get("QUEUES_HASHTABLE");
        // A missing queue table is replaced with an empty one, so getQueuesHashtable never returns
        // null after this point.
        if (m_queues == null)
            m_queues = new Hashtable();
        m_clusterPeerInfo = (Hashtable)props.get("PEER_INFO_HASHTABLE");
        m_httpOutboundHolder = (HTTPDirectOutboundHolder)props.get("HTTP_OUTBOUND_HOLDER");
        m_acceptors = (AcceptorHolder)props.get("ACCEPTOR_HOLDER");
        m_ftPeerAcceptors = (AcceptorHolder)props.get("FTPEER_ACCEPTOR_HOLDER");

        try
        {
            m_reg = new AgentRegistrar(this);
            m_reg.start();
            // interceptors enabled in the configuration are loaded before clients connect
            if (Config.LG_ENABLE)
                InterceptorManager.initAgentAdvisors();

            // setStartupFailed may have been called while the registrar was starting. Checking
            // here keeps the acceptors closed, so no client ever connects to a failed broker.
            if (m_startupFailed)
                throw new RuntimeException(prAccessor.getString("STR043") + "startup failed");
            // The acceptors open last, after the managers and interceptors are ready. Only this
            // broker's acceptors are opened, not the peer's.
            startAcceptors(m_acceptors, null);

            // This is set only once the acceptors are open; until then getState reports UNKNOWN.
            m_started = true;
            String online = (m_licenseMgr != null ? m_licenseMgr.getLicenseBanner() + NEWLINE : "")
                            + "Broker " + Config.BROKER_NAME + " is online";
            BrokerComponent.getComponentContext().logMessage(online, Config.INFO);
        }
        catch (EStartupFailure e)
        {
            m_startupFailed = true;
            BrokerComponent.getComponentContext().logMessage(e, Config.SEVERE);
            // s_inShutdown is still false here, so this shutdown runs fully. STOP_IMMEDIATE skips
            // the syncpoint.
            shutdown(BrokerComponent.STOP_IMMEDIATE);
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (RuntimeException e)
        {
            m_startupFailed = true;
            BrokerComponent.getComponentContext().logMessage(e, Config.SEVERE);
            shutdown(BrokerComponent.STOP_IMMEDIATE);
            throw e;
        }
    }

    /** Marks the start as failed (or the broker as stopping), so it does not report itself online. */
    public void setStartupFailed()
    {
        m_startupFailed = true;
    }

    boolean isStartupFailed()
    {
        return m_startupFailed;
    }

    /**
     * The state of the broker (see {@link BrokerStatus}) once it is started; UNKNOWN before.
     */
    public int getState()
    {
        // && binds tighter than ||. The state is UNKNOWN when the broker was never started, or
        // when a failed start has begun exiting.
        if (!m_started || m_startupFailed && exiting)
            return BrokerStatus.UNKNOWN;
        return BrokerStateManager.getBrokerStateManager().getState();
    }

    /**
     * Stops the broker: the acceptors close (their connections are dropped), then the managers
     * stop. With STOP_IMMEDIATE (bit 0) pending work is not waited for.
     */
    public void shutdown(int stopBehaviorMask)
    {
        // The test and set happen under one lock, so only the first caller goes on and every later
        // caller returns at once. start already holds this lock when it calls shutdown; the lock
        // is reentrant.
        synchronized (this)
        {
            if (s_inShutdown)
                return;
            s_inShutdown = true;
        }
        boolean immediate = (stopBehaviorMask & BrokerComponent.STOP_IMMEDIATE) != 0;

        // Acceptors close first and their connections are dropped, so no client can arrive during
        // the syncpoint.
        stopAcceptors(m_acceptors, null, true);
        stopAcceptors(m_ftPeerAcceptors, null, true);

        // The syncpoint is forced only for a non-immediate stop of a registrar that actually
        // started.
        if (m_reg != null && !immediate && m_reg.isStarted())
        {
            try
            {
                m_reg.forceSyncpoint(true, true);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is restored and shutdown carries on without the syncpoint.
                Thread.currentThread().interrupt();
            }
            catch (RuntimeException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }

        // exiting is set only after the syncpoint, so threads that test it keep running until
        // then. wakeWaiters lets threads blocked on the broker state see the flag.
        exiting = true;
        BrokerStateManager.getBrokerStateManager().wakeWaiters();
        if (m_reg != null)
            m_reg.shutdown();
        // From here on getState returns UNKNOWN.
        m_started = false;
        BrokerComponent.getComponentContext().logMessage("Broker " + Config.BROKER_NAME + " is offline", Config.INFO);
    }

    /** Frees what the broker holds after it was shut down (the acceptors are destroyed by the component). */
    public void destroy()
    {
        // destroy without a prior shutdown stops the broker immediately.
        if (!s_inShutdown)
            shutdown(BrokerComponent.STOP_IMMEDIATE);
        // s_broker is cleared only if it still refers to this broker, so a newer broker stays
        // published.
        if (s_broker == this)
            s_broker = null;
        m_reg = null;
    }

    // ------------------------------------------------------------------
    // configuration held by the broker
    // ------------------------------------------------------------------

    public SecurityCache getSecurityCache()
    {
        return m_securityCache;
    }

    public BrokerLicenseMgr getBrokerLicenseMgr()
    {
        return m_licenseMgr;
    }

    /** The configured queues: queue name -> QueueHolder. */
    public Hashtable getQueuesHashtable()
    {
        return m_queues;
    }

    /** The fault-tolerant pairs of the cluster, or null for a stand-alone broker. */
    public Hashtable getClusterPeerInfoTable()
    {
        return m_clusterPeerInfo;
    }

    public HTTPDirectOutboundHolder getHTTPDirectOutboundHolder()
    {
        return m_httpOutboundHolder;
    }

    /** The broker runs as a component of the management container. */
    public boolean isMFComponent()
    {
        return m_component != null;
    }

    public String getDefaultRoutingURL()
    {
        return m_acceptors == null ? null : m_acceptors.getDefaultRoutingURL();
    }

    // ------------------------------------------------------------------
    // acceptors
    // ------------------------------------------------------------------

    /** Starts the acceptors of the name (all acceptors when the name is null). */
    public void startAcceptors(String acceptorName)
    {
        startAcceptors(m_acceptors, acceptorName);
    }

    private void startAcceptors(AcceptorHolder holder, String acceptorName)
    {
        List acceptors = collect(holder, acceptorName);
        for (int i = 0; i < acceptors.size(); i++)
        {
            Acceptor a = (Acceptor)acceptors.get(i);
            // Acceptors that are already running are skipped, so repeated calls leave them alone.
            if (!a.isAlive())
                a.start();
        }
    }

    /**
     * ISocketHandler: takes a socket an acceptor accepted. MQTT and STOMP sockets get their
     * protocol's connection; every other one (tcp, ssl, http, https) an agent connection. The
     * connection's listener does the handshake with the client.
     */
    public void handleSocket(ISocket socket, IAcceptor acceptor) throws IOException
    {
        // An id is taken even for a socket that is closed right below.
        long socketId = s_nextSocketId.incrementAndGet();
        String protocol = acceptor.getProtocol();
        // Sockets accepted while the broker exits are closed without creating a connection.
        if (exiting)
        {
            socket.close();
            return;
        }
        if ("mqtt".equalsIgnoreCase(protocol) || "mqtts".equalsIgnoreCase(protocol))
        {
            new MqttBrokerConnection(socket, acceptor, socketId).startListener();
        }
        else if ("stomp".equalsIgnoreCase(protocol) || "stomps".equalsIgnoreCase(protocol))
        {
            new StompBrokerConnection(socket, acceptor, socketId).startListener();
        }
        else if ("amqp".equalsIgnoreCase(protocol) || "amqps".equalsIgnoreCase(protocol))
        {
            // no AMQP connection in this broker
            BrokerComponent.getComponentContext().logMessage("AMQP connections are not supported; closing connection accepted by "
                                                             + acceptor.getAcceptorName(), Config.WARNING);
            socket.close();
        }
        else
        {
            new AgentConnection(socket, socketId).startListener();
        }
    }

    /** Stops the acceptors of the name (all when null); their connections are dropped if asked. */
    public void stopAcceptors(String acceptorName, Boolean dropConnections)
    {
        // A null flag means the connections are kept.
        stopAcceptors(m_acceptors, acceptorName, dropConnections != null && dropConnections.booleanValue());
    }

    private void stopAcceptors(AcceptorHolder holder, String acceptorName, boolean dropConnections)
    {
        List acceptors = collect(holder, acceptorName);
        for (int i = 0; i < acceptors.size(); i++)
        {
            Acceptor a = (Acceptor)acceptors.get(i);
            List<AgentConnection> conns = a.stopAcceptor(dropConnections);
            // Returned connections are closed only when dropping was requested.
            if (dropConnections && conns != null)
            {
                for (AgentConnection c : conns)
                    c.close();
            }
        }
    }

    /**
     * The acceptors whose name starts with the prefix (all with a null prefix), each as
     * { name, url, state }.
     */
    public ArrayList getAcceptors(String acceptorNamePrefix)
    {
        ArrayList result = new ArrayList();
        // Unlike getAcceptorURLs, this matches by name prefix. All acceptors are collected and
        // filtered here.
        List acceptors = collect(m_acceptors, null);
        for (int i = 0; i < acceptors.size(); i++)
        {
            Acceptor a = (Acceptor)acceptors.get(i);
            if (acceptorNamePrefix != null && !a.getAcceptorName().startsWith(acceptorNamePrefix))
                continue;
            result.add(new Object[] { a.getAcceptorName(), a.getURL(), Integer.valueOf(a.getAcceptorState()) });
        }
        return result;
    }

    /** The URLs (comma separated) of the acceptors of the name; all URLs with a null name. */
    public String getAcceptorURLs(String acceptorName)
    {
        return urls(m_acceptors, acceptorName);
    }

    /** The URLs (comma separated) of the fault-tolerant peer's acceptors of the name; all with a null name. */
    public String getStandbyAcceptorURLs(String acceptorName)
    {
        // the peer's acceptors as the component has them now (BackupBrokerChangeHandler keeps them up to date)
        AcceptorHolder peer = (m_component != null)
            ? (AcceptorHolder)m_component.getProperties().get("FTPEER_ACCEPTOR_HOLDER")
            : m_ftPeerAcceptors;
        return urls(peer, acceptorName);
    }

    /**
     * The acceptors of the fault-tolerant pair changed: each connected client is sent the new
     * URLs (this broker's, then its standby's) on its directed "$ISYS.acceptor" subject, where
     * the client's acceptor update handler reloads its connect table.
     */
    public void notifyClientsOfAcceptorsChange(String acceptorName)
    {
        AgentRegistrar reg = m_reg;
        // Without an admin session nothing can be published, so no client is told.
        if (reg == null || reg.getAdminSession() == null)
            return;
        // Both URL lists are built once and sent to every client.
        String local = getAcceptorURLs(acceptorName);
        String standby = getStandbyAcceptorURLs(acceptorName);
        for (IClientContext cc : reg.getClientContexts())
        {
            // Disconnected clients and the registrar's own connection are skipped.
            if (!cc.isConnected() || cc.getConnection() == reg.getAgentConnection())
                continue;
            try
            {
                String subject = SessionConfig.getDirectedSubject(cc.getUid(), cc.getAppid(), reg.getCollective(),
                                                                  Config.BROKER_UID, "acceptor.update");
                Message m = new Message("$ISYS." + subject);
                writeURLs(m, local);
                writeURLs(m, standby);
                reg.getAdminSession().publish(m);
            }
            catch (Exception e)
            {
                // A failure for one client is logged, and the remaining clients are still
                // notified.
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            }
        }
    }

    /**
     * Writes a count followed by each URL. For example, "u1,u2" writes 2, then "u1", then "u2". A
     * null list writes only 0, so the reader always finds a count.
     */
    private static void writeURLs(Message m, String urls) throws java.io.IOException
    {
        String[] list = urls == null ? new String[0] : urls.split(",");
        m.writeInt(list.length);
        for (int i = 0; i < list.length; i++)
            m.writeUTF(list[i]);
    }

    private static String urls(AcceptorHolder holder, String acceptorName)
    {
        StringBuilder sb = new StringBuilder();
        List acceptors = collect(holder, acceptorName);
        for (int i = 0; i < acceptors.size(); i++)
        {
            // the URL clients reach the acceptor by: its external URL if it has one
            Acceptor a = (Acceptor)acceptors.get(i);
            String url = a.getExternalURL() != null ? a.getExternalURL() : a.getURL();
            // Acceptors without any URL are left out of the list.
            if (url == null)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(url);
        }
        // Returns null rather than an empty string when no acceptor has a URL.
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Returns an empty list for a null holder. A null name takes every group; each group is a
     * table whose values are acceptors. A name lookup may return a null enumeration, which yields
     * an empty list.
     */
    private static List collect(AcceptorHolder holder, String acceptorName)
    {
        List result = new ArrayList();
        if (holder == null)
            return result;
        Enumeration groups;
        if (acceptorName == null)
        {
            groups = holder.getAcceptors();
            while (groups.hasMoreElements())
            {
                Hashtable byId = (Hashtable)groups.nextElement();
                result.addAll(byId.values());
            }
        }
        else
        {
            Enumeration e = holder.getAcceptors(acceptorName);
            while (e != null && e.hasMoreElements())
                result.add(e.nextElement());
        }
        return result;
    }
}
