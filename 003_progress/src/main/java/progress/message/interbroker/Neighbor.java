/*
 * Tracks one neighbouring broker of a cluster. It owns the interbroker connection to that broker:
 * a connect thread actively tries the neighbor's primary acceptor, then its secondary acceptor,
 * then the backup broker of its fault tolerant pair, while passiveConnect, passiveConvert and
 * okToConvert handle connects that the other side starts. A single int state moves from
 * DISCONNECTED through the passive or ACTIVE_CONNECT states to ACTIVE or ACTIVE_SECONDARY under
 * the object's monitor, and notifyAll wakes threads waiting on it. Tables guarded by
 * m_tableSyncObj hold guaranteed-message trackers and ack mappings; per-ack handlers drain them
 * one by one, and the bulk routines resolve them after a reconnect. Nested PeerAcceptor and
 * ConnectionCounter classes hold the peer's addresses and the connection count the neighbor
 * reports.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.GuarQAckDoneEvt;
import progress.message.broker.GuarQAckXchgEvt;
import progress.message.broker.IAckTracker;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.IMinEnqueuePriorityListener;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.InDoubtQMsgReenqueueEvt;
import progress.message.broker.PeerInfoHolder;
import progress.message.broker.PublishLimiterNotify;
import progress.message.client.EBrokerVersionMismatchNoSSL;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EUserAlreadyConnected;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.VersionData;
import progress.message.zclient.BrokerURL;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;

// A neighboring broker in a cluster. Manages the interbroker connection to it
// (active connect thread, passive connect and conversion) and the tracking
// state of guaranteed messages exchanged over that connection.
final class Neighbor extends DebugObject
    implements INeighbor, IRemoteBroker, Runnable {

    // values of m_state:
    // DISCONNECTED means that there is no connection between the Neighbors.
    static final int DISCONNECTED = 0;

    // PASSIVE_CONNECT means that the neighbor has connected to us.
    static final int PASSIVE_CONNECT = 1;

    // PASSIVE_CONVERT means that a passive connection is being converted to
    // a collective connection.
    static final int PASSIVE_CONVERT = 2;

    // CONVERT_IN_PROGRESS means that the guaranteed ack exchange of a convert
    // is in process.
    static final int CONVERT_IN_PROGRESS = 3;

    // ACTIVE_CONNECT means that we are actively connecting to the neighbor.
    static final int ACTIVE_CONNECT = 4;

    // ACTIVE means that a connection between the neighbor and us has been established
    // and is ready for regular communication.
    static final int ACTIVE = 5;

    // ACTIVE_SECONDARY means that we are connected through the neighbor's
    // secondary acceptor.
    static final int ACTIVE_SECONDARY = 6;

    // Properties required of acceptors supporting interbroker communication.
    public static final String s_IB_NUM_ACCEPTORS              = "IB_NUM_ACCEPTORS";
    /**
     * Property keys alongside s_IB_NUM_ACCEPTORS; this class only declares them as public
     * constants and reads none of them itself.
     */
    public static final String s_IB_PEER_ACCEPTOR_NAME         = "IB_PEER_ACCEPTOR_NAME";
    public static final String s_IB_PEER_INTERBROKER_ACCEPTOR_URL  = "IB_PEER_INTERBROKER_ACCEPTOR_URL";
    public static final String s_IB_PEER_PRIMARY_ACCEPTOR_URL = "IB_PEER_PRIMARY_ACCEPTOR_URL";

    /**
     * Read once when the class loads. run multiplies it by 1000 and sleeps that many milliseconds,
     * so the value is in seconds; a setting of 30 gives a 30000 ms pause between failed attempts.
     */
    private static final int RETRY_DELAY = Config.CLUSTER_RECONNECT_INTERVAL;

    /**
     * Passed unchanged to CollectiveConnect.convertToCollective on every active connect attempt.
     */
    private static final int CONVERT_REQ_TIMEOUT = 30; // seconds

    /**
     * generateToken multiplies the shared token by this constant on every call. The product wraps
     * around in 64-bit arithmetic rather than overflowing into an error.
     */
    private static final long KNUTH = 2654435761l; // multiplicative hash
                                 // const
    private static long s_token;
    private static Random s_random;
    static
    {
        // The generator is seeded with the negated start time, and the first token is a random
        // long multiplied by the current time. Each broker process therefore starts its token
        // sequence from a different point.
        s_random = new Random(-System.currentTimeMillis());
        s_token = s_random.nextLong();
        s_token *= (System.currentTimeMillis());
    }


    // get the interbroker object we belong to
    private static Interbroker s_ib = Interbroker.getInterbroker();
    private String m_name;
    /**
     * Updated by the constructor, by passiveConnect (the acceptor the neighbor came in on) and by
     * each connect attempt in run. Returned by getHostPort and shown by toString and in the
     * connect/disconnect log messages.
     */
    private String m_connectUrl = null;

    /**
     * Set true by passiveConnect and false by each active attempt. activate and disconnect use it
     * to pick between the passive and active wording of their log messages.
     */
    private boolean m_passivelyConnected = false;
    /**
     * Selects which member of the neighbor's fault tolerant pair is used: true for the primary
     * broker's PeerAcceptor, false for the backup's. Read by getActivePeerAcceptor and by run.
     */
    boolean m_usingPrimaryBroker = true;
    /**
     * True while the primary acceptor URL is used and false for the secondary one. activate turns
     * false into ACTIVE_SECONDARY, and the run loop moves it through its failure ladder.
     */
    boolean m_usingPrimaryAcceptor = false;
    /**
     * Set when a connect to our primary acceptor arrives while the neighbor is in
     * ACTIVE_SECONDARY. The next disconnect then logs a channel switch instead of a
     * lost-connection warning, and clears the flag.
     */
    boolean m_channelSwitchInitiated = false;
    /**
     * Set by run just before it asks the registrar to disconnect a neighbor that had already been
     * activated. disconnect reads the flag to relax its ACTIVE_CONNECT assertion, then resets it.
     */
    boolean m_activeConnectFailure = false;

    /**
     * Built and refreshed by setPeerInfo. It is null when the peer info carries no URLs for that
     * pair member.
     */
    private PeerAcceptor m_primaryPeerAcceptor;
    private PeerAcceptor m_backupPeerAcceptor;

    /**
     * Agent address of the neighbor. It is the key used with the registrar in getClient,
     * locateClientContextForNeighbour, disconnect and handleAckAck.
     */
    private long m_id;
    // id to use for connects to this Neighbour
    private long m_connectId;
    private CollectiveGroup m_group;
    private Thread m_connectThread;
    /**
     * Last token handed out by passiveConvert. okToConvert only goes ahead with a token equal to
     * this one.
     */
    private long m_convertToken;
    /**
     * Created by each successful passiveConvert. okToConvert runs its exchange, and disconnect
     * aborts it while the state is still PASSIVE_CONVERT.
     */
    private GuarAckExchanger m_guarAckXchanger;
    /**
     * Only stored and returned here through the synchronized getter and setter.
     */
    private long m_inDoubtTime;
    /**
     * Once invalidate sets it, passive connects fail with EConnectFailure, converts are refused
     * and disconnect no longer restarts the connect thread. No method here sets it back to false.
     */
    private boolean m_invalid;
    /**
     * Holds one of the DISCONNECTED..ACTIVE_SECONDARY constants. Every transition in this class
     * happens inside a synchronized method or block on this object.
     */
    private int m_state;
    /**
     * True when our broker name sorts after the neighbor's. On a connect collision only the side
     * whose name sorts first retries after 100 ms, and the other waits the full RETRY_DELAY, so
     * the two sides do not retry into each other every time.
     */
    private final boolean m_delayCollisionConnect;

    // Fields used to recover messages when a cluster connection is lost
    private final LongHashTable m_rcvdXOnceTrackNums = new LongHashTable();
    /**
     * Two-level table: message tracking number maps to a LongHashTable, which maps each redirect
     * ack client id to that client's tracker.
     */
    private final LongHashTable m_redirectXOnceTrackNums = new LongHashTable();
    /**
     * Maps the tracking number of a guaranteed ack to a Long holding the tracking number of the
     * message it acknowledges; handleAckAck consumes the entries.
     */
    private final LongHashTable m_guarAcks = new LongHashTable();

    /**
     * Registrar singleton, looked up once in the constructor; every client-context lookup and log
     * event goes through it.
     */
    private AgentRegistrar m_reg = null;

    /**
     * Label used when sending messages over the collective connection.
     */
    private static Label s_label;
    static
    {
        s_label  = new Label();
    }

    // QUEUE BASED TABLE RECOVERED MGRAM HANDLING
    private LongHashTable m_guarQAcks = new LongHashTable();
    // rcvdXOnceQTrackNums: a list of guar msgs, awaiting ack from other broker,
    //      of which we are the active broker
    // inDoubtQTrackNums: a list of guar msgs, received from another broker,
    //      that we did not get guar ack from local queue-holder
    private LongHashTable m_rcvdXOnceQTrackNums = new LongHashTable();
    /**
     * Keyed and valued by the tracking number itself. expireInDoubt and allInDoubtQAcksReceived
     * swap in a fresh list, so entries added during their work land in the new list.
     */
    private IndexedList m_inDoubtQTrackNums = new IndexedList();

    // Object used to synchronize access to the tracking tables
    private Object m_tableSyncObj = new Object();

    /** Debugging flag */
    private static final String cDebug = System.getProperty("progress.message.interbroker."+"Neighbor"+".debug",null);

    /**
     * The connect thread waits on this lock until the neighbor's host is known, and setPeerInfo
     * notifies it once a usable URL arrives.
     */
    private Object m_dynamicHostBindingSync = new Object();

    /**
     * Starts equal to the dynamic host binding setting, so without dynamic binding run never
     * waits. setPeerInfo clears it when it finds a URL with a non-blank host.
     */
    private boolean m_isNeighborAddressUnknown =
        // With dynamic host binding the neighbor's host is not known yet.
        Config.USE_DYNAMIC_HOST_BINDING;

    private static final int EARLIEST_CONNECTION_COUNT_LOAD_BALANCING_MAJOR_VERS = 10;
    /**
     * States of ConnectionCounter.m_state; its field comment describes the transitions between
     * them.
     */
    private static final int CONNECTION_COUNT_NORMAL = 0;
    private static final int CONNECTION_COUNT_INDOUBT = 1;
    private static final int CONNECTION_COUNT_SUSPENDED = 2;
    private final ConnectionCounter m_connectionCounter;

    /**
     * All five counts stay at -1 until their setters are called; this class only stores and
     * returns them.
     */
    private int m_sessionCount = -1;
    private int m_durableSubscribersCount = -1;
    private int m_nonDurableSubscribersCount = -1;
    private int m_queueReceiversCount = -1;
    private int m_queueBrowsersCount = -1;

    Neighbor( String name, FTPairPeerInfoHolder info )
    {
        // write debug info for this object.
        debugName("Neighbor " + name);
        if( cDebug != null )
        {
            // Example: a property value of "all,brokerb" upper-cases to "ALL,BROKERB", which
            // contains "BROKERB", so a neighbor named BrokerB gets debugging with the extra flag
            // bits. Any other neighbor only prints a notice.
            if( cDebug.toUpperCase().indexOf(name.toUpperCase()) >= 0 )
            {
                debug(true);
                debugFlags |= 0xFF;
                debugFlags |= 0x300;
            }
            else
                System.out.println("No connect debug specified for "+name);
        }

        // The name has to be set before the two ids below are derived from it.
        m_name = name;
        // Id used to address this neighbor through the normal agent routing.
        m_id = AddrUtil.stringToClientId( m_name, "Broker" );

        // connect ID is close but not quite the same (hence the substring
        // "connect"
        m_connectId = AddrUtil.stringToClientId( m_name, "Broker connect" );

        m_reg = AgentRegistrar.getAgentRegistrar();

        m_inDoubtTime = 0;

        // Builds the PeerAcceptors, which the next lines need in order to choose the initial
        // connect URL.
        setPeerInfo(info);

        m_usingPrimaryBroker = true;
        m_usingPrimaryAcceptor = true;
        m_connectUrl = m_primaryPeerAcceptor.getPrimaryHostPort();

        // Plain String ordering. With our broker "B2" and the neighbor "B1", "B2".compareTo("B1")
        // is positive, so this side takes the longer wait after a collision.
        if (Config.BROKER_NAME.compareTo(m_name) > 0)
            m_delayCollisionConnect = true;
        else
            m_delayCollisionConnect = false;

        // The counter starts suspended, so getNeighborConnectionCount returns -1 until the
        // neighbor reports new connections or a reset.
        m_connectionCounter = new ConnectionCounter();
    }

    /**
     * Can return null when the selected pair member has no URLs. getDefaultHostPort,
     * getAcceptorURLs and getWeight dereference the result directly, so they rely on that member
     * being configured.
     */
    private final PeerAcceptor getActivePeerAcceptor()
    {
        if (m_usingPrimaryBroker)
            return m_primaryPeerAcceptor;
        else
            return m_backupPeerAcceptor;
    }

    /**
     * Only records which broker and acceptor the current passive connection came through. It does
     * not change m_state.
     */
    final void setPassiveConnectInfo(boolean primaryBroker,
                                     boolean primaryAcceptor)
    {
        m_usingPrimaryBroker = primaryBroker;
        m_usingPrimaryAcceptor = primaryAcceptor;
    }

    public final void setPeerInfo(FTPairPeerInfoHolder info)
    {
        setPeerInfo(info, false);
    }

    /**
     * With refreshAcceptors false, an existing PeerAcceptor is updated in place, so references to
     * it stay valid. With true, a new object replaces it. An empty or null URL list always drops
     * the acceptor.
     */
    public final void setPeerInfo(FTPairPeerInfoHolder info,
                                  boolean refreshAcceptors)
    {
        ArrayList pUrls = info.getPrimaryIBConnectUrls();
        ArrayList bUrls = info.getBackupIBConnectUrls();
        // Collects the primary and backup URLs together, in that order, so the dynamic-binding
        // check below can look at all of them.
        ArrayList IBAcceptors = new ArrayList();

        if (pUrls == null || pUrls.isEmpty())
            m_primaryPeerAcceptor = null;
        else {
            IBAcceptors.addAll(pUrls);

            if(DEBUG)
                debug("Got peer info primary acceptor: " +
                      info.getPrimaryIBConnectUrls());

            // A PeerAcceptor is created the first time URLs appear, or whenever a refresh is
            // forced.
            if (refreshAcceptors || m_primaryPeerAcceptor == null)
                m_primaryPeerAcceptor = new PeerAcceptor(m_name, info, true);
            else
                m_primaryPeerAcceptor.setHostPort(info);
        }

        if (bUrls == null || bUrls.isEmpty())
            m_backupPeerAcceptor = null;
        else {
            IBAcceptors.addAll(bUrls);

            if(DEBUG)
                debug("Got peer info backup acceptor: " +
                      info.getBackupIBConnectUrls());

            if (refreshAcceptors || m_backupPeerAcceptor == null)
                m_backupPeerAcceptor = new PeerAcceptor(m_name, info, false);
            else
                m_backupPeerAcceptor.setHostPort(info);
        }

        // Dynamic host binding: revise our remote broker info, if we are missing any
        if (Config.USE_DYNAMIC_HOST_BINDING)
        {
            // if we are still waiting for neighbour address info
            if (m_isNeighborAddressUnknown
                    // and if we got IB acceptor URLs now
                    && !IBAcceptors.isEmpty())
            {
                // Stops at the first URL with a non-blank host. A malformed URL or blank host
                // skips to the next entry; if every URL fails, the flag stays set and run keeps
                // waiting.
                for (Iterator acceptors = IBAcceptors.iterator(); acceptors.hasNext();)
                {
                    String host = null;
                    try
                    {
                        // The only exception caught is MalformedURLException, and it just leaves
                        // host as null.
                        BrokerURL brokerURL = new BrokerURL((String) acceptors.next());
                        host = brokerURL.getBrokerHostName();
                    }
                    catch (MalformedURLException ex)
                    {
                        // ignored; the URL gives no host
                    }
                    if (host != null && host.trim().length() > 0)
                    {
                        m_isNeighborAddressUnknown = false;
                        break;
                    }
                }

                // wake up the connect thread once the address is known
                if (!m_isNeighborAddressUnknown)
                {
                    // notifyAll must be called while holding the same lock that run waits on;
                    // otherwise the call throws IllegalMonitorStateException.
                    synchronized (m_dynamicHostBindingSync)
                    {
                        m_dynamicHostBindingSync.notifyAll();
                    }
                }
            }
        }
    }

    // Methods required by INeighbor

    /**
     * Returns the name of the neighbor broker.
     */
    public final String getName()
    {
        return m_name;
    }

    /**
     * Returns whatever URL the last connect path recorded. It can be null if the chosen
     * PeerAcceptor had no secondary URL at the time.
     */
    final public String getHostPort()
    {
        return m_connectUrl;
    }

    final public String getDefaultHostPort()
    {
        return getActivePeerAcceptor().getDefaultHostPort();
    }

    /**
     * Returns the URLs registered under that acceptor name, joined by
     * InterbrokerConfig.HOSTS_SEPARATOR, or null when the name is unknown.
     */
    final public String getAcceptorURLs(String acceptorName)
    {
        return getActivePeerAcceptor().getHostPorts(acceptorName);
    }

    final public int getWeight()
    {
        return getActivePeerAcceptor().getWeight();
    }

    // get the agent id of the neighbour
    final long getID(){return m_id;}

    // get the connect id of this neighbour
    final long getConnectID(){return m_connectId;}

    /**
     * Throws NullPointerException when no group has been set.
     */
    public final String getCollectiveName() { return getGroup().getName();}

    // get the collective we belong to, null if we don't belong to one
    final CollectiveGroup getGroup() {return m_group;}


    /*
     * Returns true if neighbor is in the ACTIVE or ACTIVE_SECONDARY state.
     */
    final synchronized boolean isActive()
    {
        // Reads the state while holding the monitor. isConnected takes no lock itself.
        return isConnected();
    }

    /*
     * Set the collective group this neighbor is associated with.
     */
    final void setGroup(CollectiveGroup g) {m_group = g;}


    /*
     * getter/setter for the token used when converting to a collective connection.
     */
    final synchronized long getToken(){return m_convertToken;}

    final synchronized void setToken(long token){m_convertToken = token;}

    /**
     * Called when the neighbor connects to us.
     */
    final synchronized void passiveConnect( AgentConnection conn ) throws EConnectFailure
    {
        if( m_state == DISCONNECTED && !m_invalid )
        {
            // Before proceeding ensure client (remote broker) has come in
            // at an acceptable session layer version
            byte negotiatedSessionVer = conn.getAgentListener().getClientSessionVer();
            if (DEBUG)
                debug("Validating Neighbor SessionVer (passive side) " + negotiatedSessionVer);
            validateSessionVer(negotiatedSessionVer);
            if (DEBUG)
                debug("Validated Neighbor SessionVer (passive side) " + negotiatedSessionVer);

            // From here a passive connection counts as coming through the primary broker and
            // primary acceptor. The connect thread is then detached, so at its next check it finds
            // it is no longer m_connectThread and exits.
            m_state = PASSIVE_CONNECT;
            m_usingPrimaryAcceptor = true;
            m_usingPrimaryBroker =  true;
            m_connectUrl = conn.getAcceptorUrl();
            m_passivelyConnected = true;

            if( DEBUG )
                debug( "state changed to PASSIVE_CONNECT by thread " +
                   Thread.currentThread() );

            // The connect thread is not needed while passively connected
            stopConnectThread();
        }
        else
        {
            if( DEBUG )
                debug( "rejected passive connect, state is " + m_state );
            // An invalidated neighbor refuses every connect with EConnectFailure, whatever its
            // state.
            if (m_invalid)
                throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);

            // A connect to our primary acceptor while we use the secondary
            // path means the channel is switching back to the primary
            if (m_state == ACTIVE_SECONDARY)
            {
                // The first primary URL in this broker's own interbroker connect info. A match
                // means the neighbor reached our primary acceptor while the current link uses the
                // secondary path.
                String primaryUrl = (String)InterbrokerConfig.
                                        INTERBROKER_IB_CONNECT_INFO.
                                        getPrimaryIBConnectUrls().
                                        get(0);
                // The flag makes the disconnect of the secondary link, which follows, log as a
                // channel switch.
                if (conn.getAcceptorUrl().equalsIgnoreCase(primaryUrl))
                    m_channelSwitchInitiated = true;
            }

            // All other rejections, including the switch case, end here. The active side catches
            // EUserAlreadyConnected in run as a connect collision.
            throw new EUserAlreadyConnected( toString() );
        }
    }

    /**
     * Try a conversion of a passive connection.
     * @return the non-zero convert token, or 0 if the convert is rejected.
     */
    final synchronized long passiveConvert( )
    {
        if( !m_invalid && (m_state == PASSIVE_CONNECT || m_state == PASSIVE_CONVERT ))
        {
            long token = 0L;
            // Try until not zero!
            while( ( token = generateToken() ) == 0L )
            {
                // NOP
            }
            m_convertToken = token;
            try
            {
                // The exchanger is built with our registrar id, the neighbor's id and the new
                // token. If it cannot be built, the method returns 0 without touching m_state.
                m_guarAckXchanger = new GuarAckExchanger( s_ib.getIBSession(),
                   s_ib.getAgentRegistrar().getId(), m_id , token, false );
            }
            catch( EGeneralException e )
            {
                if( DEBUG )
                {
                    debug( "passive convert rejected: could not set up GuarAckExchanger: " + e );
                    BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
                }
                return 0L;
            }

            m_state = PASSIVE_CONVERT;
            if( DEBUG )
                debug( "state changed to PASSIVE_CONVERT by thread " +
                  Thread.currentThread() );
            return token;
        }
        else
        {
            if( DEBUG )
                debug( "attempted passive convert rejected, thread " +
                  Thread.currentThread() );
            return 0L;
        }
    }

    /**
     * Checks the convert token and does the guaranteed ack exchange.
     * Returns true if the conversion may go on.
     */
    final synchronized boolean okToConvert( long token )
    {
        if( !m_invalid && m_state == PASSIVE_CONVERT && token == m_convertToken )
        {
            if( DEBUG )
                debug( "state changed to CONVERT_IN_PROGRESS by thread " +
                       Thread.currentThread() );
            // The state changes before the exchange starts. A disconnect that arrives during the
            // exchange returns early, because disconnect ignores CONVERT_IN_PROGRESS.
            m_state = CONVERT_IN_PROGRESS;
            try
            {
                // The exchange runs while holding the monitor, so every other synchronized call on
                // this neighbor blocks until it finishes.
                m_guarAckXchanger.doExchange( );
                return true;
            }
            catch( EGeneralException e )
            {
                if( DEBUG )
                {
                    debug( "okToConvert() returning false due to exception in guar ack exchange, thread " +
                            Thread.currentThread() );
                    BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
                }
                // After a failed exchange the state stays CONVERT_IN_PROGRESS; abortConvert is the
                // method that moves it back to DISCONNECTED.
                return false;
            }
        }
        else
        {
            if( DEBUG )
                debug( "okToConvert() returned false for thread " +
                    Thread.currentThread() + ", state is " + m_state );
            return false;
        }
    }

    /**
     * Marks the neighbor as connected and logs the new connection.
     */
    final synchronized void activate()
    {
        if( DEBUG )
            debug( "state changed to ACTIVE by thread " + Thread.currentThread() );
        // Activation is only legal from a convert in progress or from an active connect; any other
        // state fails the assertion.
        if( m_state != CONVERT_IN_PROGRESS && m_state != ACTIVE_CONNECT )
        {
            throw new EAssertFailure( prAccessor.getString("STR054") + this + ", " + m_state );
        }
        // A link through the secondary acceptor becomes ACTIVE_SECONDARY. run watches for that
        // state to start probing the primary acceptor.
        if( !m_usingPrimaryAcceptor )
            m_state = ACTIVE_SECONDARY;
        else
            m_state = ACTIVE;
        // Wakes invalidate, which waits until the neighbor is connected or disconnected.
        notifyAll();

        // Show the neighbor's release when it differs from ours
        String bname = m_name;
        // The neighbor's release and build are appended to its name in the log only when its
        // version data differs from ours, for example "B1 (release-string)".
        VersionData thisV = SessionConfig.getCurrentVersionData();
        IClientContext cc = getClient();
        if( cc != null )
        {
            AgentConnection ac = cc.getConnection();
            if( ac != null )
            {
                VersionData remoteV = ac.getPartnerProductVersion();
                if( !thisV.equals(remoteV) )
                {
                    String vers = " (" + VersionData.getReleaseAndBuildString(remoteV, "Release Unknown") + ")";
                    bname = bname + vers;
                }
            }
        }

        if ( m_group != null )
        {
            String clusterName = m_group.getName();
            Object[] obj = {
                            bname,
                            m_connectUrl,
                            clusterName,
                            (m_usingPrimaryAcceptor ? "" : prAccessor.getString("SECONDARY_NETWORK_PATH"))
                           };

            // The log message is chosen by how the link was set up; the fourth format argument is
            // empty unless the secondary network path is in use.
            if (m_passivelyConnected)
            {
                BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR055B"), obj), Config.INFO);
            }
            else
            {
                BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR055A"), obj), Config.INFO);
            }
        }
        else
        {
            // A neighbor with no collective group gets the plain message followed by its name.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR055") + m_name, Config.INFO);
        }
    }

    public final String getNodeName()
    {
        return Config.ROUTING_NODE_NAME;
    }

    public final String getPendingQueueName()
    {
        // Joins the routing node name and the neighbor name with '$': node "N1" and neighbor "B2"
        // give "N1$B2".
        return Config.ROUTING_NODE_NAME+'$'+m_name;
    }
    /**
     * get the name of our broker
     */
    public final String getBrokerName() { return m_name; }

    /**
     * Not supported for neighbors.
     */
    public final String getConnectURL() { throw new EAssertFailure(""); }

    /**
     * get the connected state.
     */
    public final boolean isConnected()
    {
        if ( m_state == ACTIVE || m_state == ACTIVE_SECONDARY )
            return true;
        else
            return false;
    }

    /**
     * Returns true while a connection is being set up.
     */
    public final boolean isConnecting()
    {
        // True for every state from PASSIVE_CONNECT through ACTIVE_CONNECT, that is while a link
        // is being set up but is not yet usable.
        if ( !isConnected() && m_state != DISCONNECTED )
            return true;
        else
            return false;
    }

    /**
     * Returns true if connected and the client context allows dispatching.
     */
    public final boolean isOkToDispatch(IMinEnqueuePriorityListener pdl)
    {
        // Returns false when the neighbor is not connected or not registered; otherwise the client
        // context decides.
        if(!isConnected())
            return false;

        IClientContext cc = getClient();
        if (cc == null)
            return false;

        return cc.okToDispatch(pdl);
    }

    /**
     * Returns true if messages can be sent to the neighbor.
     */
    public final boolean isOkToSend(PublishLimiterNotify pln)
    {
        // A missing context passes this first check, but getMinSendPriority then returns 10, so
        // the method still returns false.
        IClientContext cc = getClient();
        if (cc != null && !cc.okToDispatchRemote())
            return false;

        int prio = getMinSendPriority(pln);
        // Priorities 0 through 9 can be sent; 10 is the value meaning nothing can be sent.
        if (prio > 9)
            return false;

        return true;
    }

    /**
     * Returns the minimum priority that can currently be sent to the
     * neighbor, or 10 if nothing can be sent.
     */
    public final int getMinSendPriority(PublishLimiterNotify itln)
    {
        // Returns 10 when disconnected or unregistered; otherwise it returns whatever the client
        // context computes for the notifier.
        if (!isConnected())
            return 10;

        IClientContext cc = locateClientContextForNeighbour();
        if (cc == null)
            return 10;

        return cc.getMinSendPriority( itln );

    }

    // Clears expired messages sent to the neighbor.
    public final void expireSent() throws InterruptedException
    {
        // Does nothing unless the neighbor is connected and registered.
        if (!isConnected())
            return;

        IClientContext cc = locateClientContextForNeighbour();
        if (cc == null)
            return;

        cc.clearExpiredMsgs();
    }

    /**
     * Returns the client context of the neighbor, or null if not registered.
     */
    private IClientContext locateClientContextForNeighbour()
    {
        IClientContext cc;
        try
        {
            // An unregistered neighbor is reported as null rather than as an exception.
            cc = m_reg.getClient(m_id);
        }
        catch (EClientNotRegistered e)
        {
            cc = null;
        }
        return cc;
    }

    /**
     * Sends a message to the neighbor. Persistent messages that could not
     * be delivered are rerouted or restored to their queue.
     */
    public final boolean send(IMgram m) throws InterruptedException
    {
        // Status 1 stands in when there is no client context, so the message is treated as
        // undelivered.
        int status;
        IClientContext ncc = getClient();
        boolean successfulDelivery = false;
        if (ncc != null)
            status = ncc.xOnceQSend(m, s_label, false);
        else
            status = 1;
        // Only statuses 0 and 2 count as delivered; every other value returns false.
        switch (status)
        {
            case 0:
            case 2:
                successfulDelivery = true;
                break;
        }

        // Undelivered persistent messages are put back where they came from. Undelivered
        // non-persistent messages are only reported through the false return.
        if( m.isJMSPersistent() )
        {
            switch( status )
            {
                case 0:
                case 2:
                    break;
                default:
                    String queueName = m.getBrokerHandle().getLocalQueueName();
                    // A message from the routing queue name goes back through the remote broker
                    // helper; any other queue gets the message restored locally.
                    if( queueName.equals( "SonicMQ.routingQueue" ) )
                    {
                        if( DEBUG )
                            debug(this + ": Rerouting: " + m + " to routing queue." );
                        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
                        rbh.rerouteUnacknowledged( m );
                    }
                    else
                    {
                        IAgentQueue iaq;
                        iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(queueName);
                        if (iaq != null)
                        {
                            IndexedList mgrams = new IndexedList();
                            // Wraps the single message in a list keyed 0, because restore takes a
                            // list.
                            mgrams.appendNoDup( 0, m );
                            iaq.restore( mgrams, true, false );
                            if( DEBUG )
                                debug("renqueued mgram: " + m + " to queueName = " + queueName);
                        }
                        else
                        {
                            // If the queue no longer exists the message is not restored anywhere,
                            // and only a debug line records it.
                            debugNotRestoreMgrams(queueName);
                        }
                    }
            }
        }

        return successfulDelivery;
    }

    public final String getUserID()
    {
        return "";
    }

    /**
     * client id
     */
    public final long getClientID() { return m_id; }


    /**
     * Same lookup as locateClientContextForNeighbour; null means the neighbor is not registered
     * with the registrar.
     */
    public final IClientContext getClient()
    {
        try
        {
            return m_reg.getClient(m_id);
        }
        catch (EClientNotRegistered ecnr)
        {
            return null;
        }
    }

    public final void sendThrough(IMgram m)
    {
        // Unlike most callers, sendThrough does not skip an unregistered neighbor: it throws
        // NullPointerException with the method name in the message.
        IClientContext cc = retrieveClientContext();
        if (cc == null)
            throw new NullPointerException("'cc' is null at " + Neighbor.class.getName() + ".sendThrough( IMgram m )");

        cc.sendThrough(m);
    }

    private IClientContext retrieveClientContext()
    {
        IClientContext cc = null;
        try
        {
            cc = m_reg.getClient(m_id);
        }
        catch (EClientNotRegistered ecnr)
        {
        }
        return cc;
    }

    /**
     * Get the in doubt time.
     */
    public final long getInDoubtTime()
    {
        synchronized( this )
        {
            return m_inDoubtTime;
        }
    }

    /**
     * Set the in doubt time.
     */
    public final void setInDoubtTime( long time )
    {
        synchronized( this )
        {
            m_inDoubtTime = time;
        }
    }

    /**
     * Validates the negotiated session version of a passive connection.
     */
    private void validateSessionVer(byte negotiatedSessionVer)
    throws EBrokerVersionMismatchNoSSL
    {
        // Passive side: an unsupported version is refused outright. The initiating side in
        // selectSessionVer falls back to another version instead.
        if (! SessionConfig.isIBSessionVersionSupported(negotiatedSessionVer))
        {
            if (checkDebugFlags(64))
                debug("validateSessionVer (passive side); SessionVer not supported "+negotiatedSessionVer);
            throw new EBrokerVersionMismatchNoSSL(prAccessor.getString("IB_BROKER_VERSION_MISMATCH"), negotiatedSessionVer, 32);
        }
    }

    /**
     * On initiating side make a determination for session
     * version to be negotiated with.
     */
    byte selectSessionVer(byte defaultSessionVer,
                          byte serverSessionVer)
    {
        // Example: if the server offers a version we support, it is used as is; if it offers one
        // we do not support, the result is our latest supported interbroker version.
        byte selectedVer = 0;

        //For Cluster Connection (i.e. between Neighbors) use actual
        //version if it's supported here. Otherwise
        //settle for our highest supported version.
        if (! SessionConfig.isIBSessionVersionSupported(serverSessionVer))
        {
            selectedVer = SessionConfig.getLatestSupportedIBSessionVers();
            if (checkDebugFlags(64))
                debug("validateSessionVer (initiating side); SessionVer not supported "+serverSessionVer + " returning " + selectedVer);
        }
        else
        {
            selectedVer = serverSessionVer;
        }
        return selectedVer;
    }

    /**
     * Determine whether we have any outstanding state to resolve
     * with this neighbour.
     */
    public final boolean hasInDoubtState()
    {
        // Holds the table lock for the whole check, so both tables are examined in one consistent
        // view.
        synchronized( m_tableSyncObj )
        {
            if( !m_rcvdXOnceQTrackNums.isEmpty() )
            {
                if( DEBUG )
                    debug(
                    "Has pending state; expecting "+
                    m_rcvdXOnceQTrackNums.size() +" responses to guaranteed acks"
                    );

                return true;
            }

            // Only the debug branch walks the list to count entries; without debugging, a single
            // element is enough to return true.
            Enumeration enu = m_inDoubtQTrackNums.elements();
            if( enu.hasMoreElements() )
            {
                if( DEBUG )
                {
                    int count = 0;
                    while( enu.hasMoreElements() )
                    {
                        ++count;
                        enu.nextElement();
                    }
                    debug(
                    "Has pending state; expects "+count+" acks to resolve in-doubt messages"
                    );
                }
                return true;

            }

            return false;
        }
    }

    /**
     * Connect thread: tries to connect to the neighbor until connected or
     * no longer needed.
     */
    final public void run()
    {
        // Wait until the neighbor's address is known
        while (m_isNeighborAddressUnknown)
        {
            synchronized (m_dynamicHostBindingSync) {
                try { m_dynamicHostBindingSync.wait(RETRY_DELAY*1000); }
                catch(InterruptedException e){ return; }
            }
        }

        int connectAttempts = 0;
        if((debugFlags & 0x20) >0 )
            debug("Connect Thread starting: "+m_name);

        // Every new connect thread starts with the primary acceptor but keeps the primary/backup
        // broker choice from before.
        m_usingPrimaryAcceptor = true;

        while( true )
        {
            PeerAcceptor acceptor = null;
            synchronized( this )
            {
                // The thread ends when the state has left DISCONNECTED (for example after a
                // passive connect was accepted), when stopConnectThread or startConnectThread has
                // replaced it, or when the broker is shutting down.
                if( m_state != DISCONNECTED ||
                    m_connectThread != Thread.currentThread() ||
                    Broker.isInShutdown() )
                {
                    return;
                }

                // Claiming ACTIVE_CONNECT under the lock makes passiveConnect reject connects from
                // the neighbor until this attempt ends.
                m_state = ACTIVE_CONNECT;

                // Picks the pair member first, then the acceptor URL within it. With a backup
                // choice and no secondary URL this gives that acceptor's null secondary host port
                // only when m_usingPrimaryAcceptor is false.
                acceptor = m_usingPrimaryBroker ? m_primaryPeerAcceptor :
                                  m_backupPeerAcceptor;

                m_connectUrl = m_usingPrimaryAcceptor ? acceptor.getPrimaryHostPort() :
                                  acceptor.getSecondaryHostPort();

                m_passivelyConnected = false;

                if( DEBUG )
                    debug( "state changed to ACTIVE_CONNECT by thread " +
                       Thread.currentThread() );
            }

            // Default pause before the next attempt. The catch blocks below may shorten it to 100
            // ms or 0.
            int delay = RETRY_DELAY*1000;
            CollectiveConnect con = null;
            try
            {
                // A fresh CollectiveConnect is created for every attempt; the one left from the
                // last attempt is examined after the try block.
                con = new CollectiveConnect( this );
                connectAttempts += 1l;
                if((debugFlags & 0x20) >0 )
                    debug(
                      "Connecting to ("+(m_usingPrimaryBroker ? "primary": "backup") +") "+m_name+" "+m_connectUrl +
                             (m_usingPrimaryAcceptor ? "" : "(SECONDARY URL)") + " ct= " + connectAttempts);
                // A true result means the convert finished. If the link landed on the secondary
                // acceptor, the thread stays alive to probe the primary acceptor; otherwise it
                // returns at once.
                if( con.convertToCollective( m_connectUrl,
                                        CONVERT_REQ_TIMEOUT, m_usingPrimaryAcceptor ) )
                {
                    if((debugFlags & 0x20) >0 )
                        debug(
                          "Connected to ("+(m_usingPrimaryBroker ? "primary": "backup") +") "+m_name+" "+m_connectUrl +
                                 (m_usingPrimaryAcceptor ? "" : "(SECONDARY URL)") +
                                 " ct= " + connectAttempts);
                    if (m_state == ACTIVE_SECONDARY)
                    {
                        // Connected through the secondary acceptor: keep trying
                        // the primary acceptor to switch the channel back to it.
                        Thread.currentThread().setName("IB Primary Acceptor Connect Thread for "+m_name);

                        int delay1 = RETRY_DELAY*1000;
                        // Probes the primary acceptor of the same pair member that the secondary
                        // link is using.
                        String primaryUrl = m_usingPrimaryBroker ?
                                                m_primaryPeerAcceptor.getPrimaryHostPort() :
                                                m_backupPeerAcceptor.getPrimaryHostPort();

                        while(true)
                        {
                           CollectiveConnect con1;
                           synchronized(this)
                           {
                              // The probing loop ends once the link leaves ACTIVE_SECONDARY, when
                              // this thread is replaced, or at shutdown.
                              if (m_state != ACTIVE_SECONDARY ||
                                  m_connectThread != Thread.currentThread() ||
                                  Broker.isInShutdown())
                              {
                                 if (DEBUG)
                                    debug(this + "Aborting secondary connect: " + m_state + " - " +
                                                 (m_connectThread != Thread.currentThread()));
                                 return;
                              }
                              con1 = null;
                           }
                           try
                           {
                              con1 = new CollectiveConnect(this);
                              // A successful connect means the primary acceptor is reachable
                              // again. The probe link is closed and connecting starts over.
                              con1.connect(primaryUrl);
                              // The primary acceptor is reachable; drop this probe
                              // connection and restart the connect process.
                              try
                              {
                                 con1.disconnect(false);
                              }
                              catch(Throwable ee)
                              {
                                 if( DEBUG )
                                 {
                                     debug( "Error closing successful primary reconnect connection" + ee.getMessage(), ee);
                                 }
                                 connectionCleanup(con1);
                                 return;
                              }
                              finally
                              {
                                 // The finally block runs after both a clean and a failed close of
                                 // the probe, so in either case this thread is detached and a new
                                 // connect thread is started before this one returns.
                                 stopConnectThread();
                                 startConnectThread(); // Restart the connection process
                              }
                              return;
                           }
                           catch (EUserAlreadyConnected ex)
                           {
                              if (DEBUG)
                                 debug(this +
                                    "Primary acceptor connection succeeded, killing secondary connection",
                                    ex);
                              synchronized(this)
                              {
                                 m_channelSwitchInitiated = true;
                              }
                              IClientContext cc = getClient();
                              if (cc != null)
                              {
                                 AgentConnection ac = cc.getConnection();
                                 if (ac != null)
                                 {
                                    ac.close();
                                 }
                              }

                              connectionCleanup(con1);
                              return;
                           }
                           catch (EGeneralException ege)
                           {
                              if (DEBUG)
                                 debug(
                                    "Unabled to reconnect to primary neighbor acceptor will try again in " +
                                    delay1 +"ms",
                                    ege);
                              connectionCleanup(con1);
                              try
                              {
                                 Thread.sleep(delay1);
                              } // Loop after reconnect fails.
                              catch(InterruptedException e)
                              {
                                 return;
                              }
                           }
                        }
                    }
                    else
                    {
                        return;
                    }
                }
            }
            catch( EUserAlreadyConnected e )
            {
                // The neighbor connected to us while we were connecting to it
                if( !m_delayCollisionConnect )
                    delay = 100;

                if( DEBUG )
                    debug( "connect collision: " + delay, e );

            }
            catch( EGeneralException ege)
            {
                // Failure ladder, e.g. primary broker on its primary acceptor fails with a
                // secondary URL known: retry at once on the secondary. That fails: try the backup
                // broker's primary acceptor at once. That also fails: reset to the primary broker
                // and primary acceptor and wait the full delay.
                if (m_usingPrimaryAcceptor && acceptor.getSecondaryHostPort() != null)
                {
                   if (DEBUG)
                     debug(
                         "Primary acceptor connect failed, attempting secondary connect: primary broker: " +
                         m_usingPrimaryBroker +
                         ", Primary Acceptor: " +
                         m_usingPrimaryAcceptor,
                         ege
                         );

                   m_usingPrimaryAcceptor = false;
                   delay = 0;
                }
                else if (m_usingPrimaryBroker && m_backupPeerAcceptor != null && m_backupPeerAcceptor.getPrimaryHostPort() != null)
                {
                   if (DEBUG)
                     debug(
                         "Primary neighbor connect failed, attempting backup connect: primary broker: " +
                         m_usingPrimaryBroker +
                         ", Primary Acceptor: " +
                         m_usingPrimaryAcceptor,
                         ege
                         );
                   m_usingPrimaryAcceptor = true;
                   m_usingPrimaryBroker = false;
                   delay = 0;
                }
                else
                {
                   if (DEBUG)
                       debug(
                           "Neighbor connect failed, attempting primary reconnect: primary broker: " +
                           m_usingPrimaryBroker +
                           ", Primary Acceptor: " +
                           m_usingPrimaryAcceptor,
                           ege
                      );
                   m_usingPrimaryBroker = true;
                   m_usingPrimaryAcceptor = true;
                }

                if( DEBUG )
                    debug( "failed to connect: " + ege );
            }

            boolean disconnect = false;
            synchronized( this )
            {
                if( con == null )
                {
                    throw new NullPointerException(
                            "'con' is null at " +
                            Neighbor.class.getName() +
                            ".run()"
                            );
                }

                // The connect failed after the neighbor was activated:
                // disconnect it.
                if( con.getActivated() && isConnected() )
                {
                    if( DEBUG )
                        debug( "Connect failed after Neighbor activation in state "
                          + m_state + " initiating disconnect." );
                    disconnect = true;
                    m_activeConnectFailure = true;
                }
                else
                {
                    // Otherwise the attempt never left ACTIVE_CONNECT. It returns to DISCONNECTED,
                    // and notifyAll wakes invalidate if it is waiting.
                    if( m_state != ACTIVE_CONNECT )
                    {
                        throw new EAssertFailure( prAccessor.getString("STR059") +
                                  this + ", " + m_state );
                    }
                    m_state = DISCONNECTED;
                    notifyAll();
                    if( DEBUG )
                        debug( "state changed back to DISCONNECTED by thread " +
                        Thread.currentThread() );
                }
            }

            if( disconnect )
            {
                // Called after leaving the synchronized block, so the registrar's disconnect work
                // runs without this neighbor's monitor held.
                m_reg.disconnect( m_id, false );
            }
            try
            {
                if((debugFlags & 0x20) >0 )
                    debug("Sleeping for " + delay);
                // A delay of 0 set by the failure ladder means the next acceptor is tried
                // immediately.
                if( delay > 0 )
                    Thread.sleep( delay );
            } // Loop after reconnect fails.
            catch( InterruptedException e )
            {
                return;
            }
        }
    }

    /**
     * Cleans up the given connection, if any.
     */
    private static void connectionCleanup(CollectiveConnect con)
    {
        // Accepts null, so callers can pass a connection whose construction never finished.
        if(con != null) {
            con.cleanUp();
        }
    }

    /**
     * Waits until the neighbor is connected or disconnected, then marks it
     * invalid and stops the connect thread.
     */
    final synchronized void invalidate()
    {
        if( DEBUG )
            debug( "invalidating, state is " + m_state );
        boolean interrupted = false;
        // Waits while a connect or convert is in progress, so invalidation always happens from a
        // connected or fully disconnected state. wait releases the monitor, and activate,
        // disconnect, abortConvert and run all call notifyAll.
        while( !isConnected() && m_state != DISCONNECTED )
        {
            try
            {
                wait();
            }
            catch( InterruptedException ee )
            {
                // An interrupt is remembered but does not stop the wait; the interrupt status is
                // set again once the wait loop ends.
                interrupted = true;
            }
        }
        // Restore the interrupt status
        if( interrupted )
            Thread.currentThread().interrupt();

        // In-doubt grouped sends are resolved before the neighbor is marked invalid and its
        // connect thread is detached.
        resolveInDoubtGroupSends();

        m_invalid = true;

        stopConnectThread();

        if( DEBUG )
            debug( "invalidated" );
    }
    /**
     * As it says on the box....
     */
    final synchronized boolean isInvalid() { return m_invalid; }

    /**
     * Called when the connection to the neighbor is lost. Logs the
     * disconnect and restarts the connect thread unless invalid.
     */
    final synchronized void disconnect()
    {
        // A disconnect during the guaranteed ack exchange is ignored; okToConvert or abortConvert
        // decides how that convert ends.
        if( m_state == CONVERT_IN_PROGRESS )
            return;

        // A convert that never reached okToConvert has its exchanger aborted before the state is
        // reset.
        if( m_state == PASSIVE_CONVERT )
        {
            m_guarAckXchanger.abort();
        }

        if( DEBUG )
            debug( "state changed to DISCONNECTED by thread " +
            Thread.currentThread());

        // Reaching here in ACTIVE_CONNECT is only expected after run has flagged a failed
        // activated connect; otherwise the assertion fails.
        if (m_state == ACTIVE_CONNECT && !m_activeConnectFailure)
        {
            throw new EAssertFailure( prAccessor.getString("STR056") + this );
        }
        m_activeConnectFailure = false;

        m_state = DISCONNECTED;
        // Reports a total of 0 with no new connections. In the normal state this sets both totals
        // to 0; in the suspended state it changes nothing.
        m_connectionCounter.updateNeighborConnectionInfo(0, false, false);
        notifyAll();

        // The switch flag only changes which message is logged; every path below still restarts
        // connecting.
        if ( !m_channelSwitchInitiated)
        {

            if ( m_group != null )
            {
                String clusterName = m_group.getName();
                Object[] obj = {
                                m_name,
                                m_connectUrl,
                                clusterName,
                                (m_usingPrimaryAcceptor ? "" : prAccessor.getString("SECONDARY_NETWORK_PATH"))
                               };

                if (!m_passivelyConnected)
                {
                    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR057A"), obj), Config.WARNING);
                }
                else
                {
                    BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("STR057B"), obj), Config.WARNING);
                }
            }
            else
            {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR057") + this,Config.WARNING);
            }
        }
        else
        {
            // The channel is switching to the primary acceptor
            m_channelSwitchInitiated = false;

            if (m_group != null)
            {
                String clusterName = m_group.getName();
                Object[] obj = {m_name, clusterName};

                BrokerComponent.getComponentContext().
                    logMessage(MessageFormat.format(prAccessor.getString("NEIGHBOR_CHANNEL_SWITCH"), obj),
                    Config.INFO);

            }
            else
            {
                BrokerComponent.getComponentContext().
                    logMessage(prAccessor.getString("STR057") + m_name, Config.WARNING);
            }
        }

        RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        // Wakes the remote broker helper's connect thread, since the link to this neighbor is
        // gone.
        rbh.wakeUpConnectThread();

        // Durable-subscription jobs tied to this neighbor are cancelled on every disconnect.
        AgentRegistrar.getAgentRegistrar()
            .getDurableManager().cancelJobs(this);

        if (CALLBACK)
        {
            callback("NeighborClientContext", IBCallbackConstants.Neighbor_STARTING_RECONNECT, new Object[]{});
        }
        // Only valid neighbors reconnect; the invalidated ones stay DISCONNECTED.
        if (!m_invalid)
            // Invalid neighbors never restart the connect thread.
            startConnectThread(); // Restart the connection process
    }

    /**
     * forget an in process convert.
     */
    final synchronized void abortConvert()
    {
        if( DEBUG )
            debug( "state changed to DISCONNECTED (abortConvert) by thread " +
        Thread.currentThread());
        // Only a convert whose exchange was started can be aborted; any other state fails the
        // assertion.
        if( m_state != CONVERT_IN_PROGRESS )
        {
            throw new EAssertFailure( this + prAccessor.getString("STR058") + m_state );
        }
        m_state = DISCONNECTED;
        notifyAll();
        // Resets the state to DISCONNECTED and wakes waiters before starting a new connect thread,
        // because run returns at once unless the state is DISCONNECTED.
        startConnectThread();
    }

    /**
     * Method to start connect thread.
     */
    final void startConnectThread()
    {
        if (!Broker.isInShutdown())
        {
            // Replaces m_connectThread, so a previous thread, if still running, exits at its next
            // check, where it no longer matches.
            m_connectThread = new Thread(this, "IB Connect Thread for " + m_name);
            m_connectThread.start();
        }
    }

    /**
     * Detaches the existing connect thread, if any; it is interrupted only
     * when the broker is exiting.
     */
    final void stopConnectThread()
    {
        // The field is cleared first, so the old thread stops at its next check. It is interrupted
        // only while the broker is exiting; otherwise it may finish its current sleep of up to
        // RETRY_DELAY seconds.
        Thread connectThread = m_connectThread;
        m_connectThread = null;
        if (connectThread != null &&
            Broker.exiting &&
            connectThread.isAlive())
        {
            connectThread.interrupt();
        }
    }

    /**
     * Records a received exactly-once message awaiting its guaranteed ack.
     */
    final void xOnceMsgReceived(long tracking, IAckTracker tracker)
    {
        synchronized( m_tableSyncObj )
        {
            // A redirect ack client of -1 means the message was not redirected; any other value
            // files the tracker under that client.
            if (tracker.getRedirectAckClient() != -1)
            {
                // Use 2d structure to avoid trying to create 1 big table
                LongHashTable redirectTrackers = (LongHashTable)
                    m_redirectXOnceTrackNums.get(tracking);

                if (redirectTrackers == null)
                {
                    redirectTrackers = new LongHashTable();
                    m_redirectXOnceTrackNums.put(tracking, redirectTrackers);
                }

                redirectTrackers.put(tracker.getRedirectAckClient(), tracker);

                if (CALLBACK)
                {
                    IClientContext cc = retrieveClientContext();
                    // Callbacks need the connection of a registered client context; an
                    // unregistered neighbor makes this throw NullPointerException.
                    if( cc == null )
                    {
                      throw new NullPointerException(
                            "'cc' is null at " +
                            Neighbor.class.getName() +
                            ".xOnceMsgReceived(long tracking, IAckTracker tracker)"
                            );
                    }
                    callback("Neighbor", IBCallbackConstants.Neighbor_XONCE_REDIRECT_MSG_RCVD, new Object[]{
                        cc.getConnection(),
                        tracker.getEvent()==null?null:tracker.getEvent().getMessage()});
                }
            }
            else
            {
                // Not redirected: retain it so we can get an X-once-ack later
                m_rcvdXOnceTrackNums.put(tracking, tracker);

                if (CALLBACK)
                {
                    IClientContext cc = retrieveClientContext();
                    if( cc == null )
                    {
                      throw new NullPointerException(
                            "'cc' is null at " +
                            Neighbor.class.getName() +
                            ".xOnceMsgReceived(long tracking, IAckTracker tracker)"
                            );
                    }
                    callback("Neighbor", IBCallbackConstants.Neighbor_XONCE_MSG_RCVD, new Object[]{
                        cc.getConnection(),
                        tracker.getEvent()==null?null:tracker.getEvent().getMessage()});
                }
            }
        }
    }

    /**
     * Maps the tracking number of a guaranteed ack to the tracking number
     * of the acked message.
     */
    final void addGuarAck(long ackTracking, long msgTracking)
    {
        synchronized( m_tableSyncObj )
        {
            // A second ack with the same ack tracking number replaces the earlier mapping.
            m_guarAcks.put(ackTracking, new Long(msgTracking));
        }
    }

    /**
     * Handles the ack of a guaranteed ack. Returns false if the ack is not
     * known.
     */
    final boolean handleAckAck(IMgram ack)
    {
        IAckTracker tracker = null;
        synchronized( m_tableSyncObj )
        {
            // The mapping is removed first, so a repeated ack for the same tracking number finds
            // nothing and returns false.
            Long msgTracking = (Long)m_guarAcks.remove(ack.getAckHandle().getTrackingNumber());

            if (msgTracking == null)
            {
                return false;
            }

            // A client id of -1 or the neighbor's own id means the message was not redirected, so
            // its tracker is in the flat table.
            if (ack.getAckHandle().getClientID() == -1 ||
                ack.getAckHandle().getClientID() == m_id)
            {
                // Message was acked but not redirected
                tracker = (IAckTracker)m_rcvdXOnceTrackNums.remove(msgTracking.longValue());
            }
            else
            {
                // Message was redirected to an agent for ack
                LongHashTable redirectTrackers = (LongHashTable)
                      m_redirectXOnceTrackNums.get(msgTracking.longValue());

                // If the redirect entry is already gone, the ack is still counted as known and
                // true is returned, with no event logged.
                if (redirectTrackers == null)
                {
                    return true;
                }

                tracker = (IAckTracker)redirectTrackers.remove(ack.getAckHandle().getClientID());

                // The inner table is dropped once its last redirect client has acked.
                if (redirectTrackers.isEmpty())
                    m_redirectXOnceTrackNums.remove(msgTracking.longValue());
            }
        }

        if( tracker != null )
        {
            // A done event is logged only when guarAckDone returns true. It is logged after the
            // table lock has been released.
            if( tracker.guarAckDone() )
            {
                GuarAckDoneEvt evt = new GuarAckDoneEvt( tracker.getTracking() );
                evt.setReplicateOnly( tracker.isReplicateOnly() );
                m_reg.getLogManager().addEvent( evt, true );
            }
            return true;
        }
        return true;
    }

    /**
     * Number of in-doubt queue messages.
     */
    final public int getInDoubtQMsgsCount()
    {
        // Reads the list size without taking the table lock.
        return m_inDoubtQTrackNums.count();
    }

    /**
     * Number of queue messages pending for the neighbor.
     */
    final public int getPendingQMsgsCount()
    {
        IClientContext cc = getClient();
        if (cc != null)
            return cc.getPendingQCount();
        else
            return 0;
    }

    public final boolean isHttp()
    {
        return false;
    }

    public final IRemoteBroker getAsRemoteBroker()
    {
        return this;
    }

    public final boolean isNeighbor()
    {
        return true;
    }

    /**
     * Return a vector of the tracking numbers in the x once table, with
     * batch messages expanded.
     */
    final Vector getXOnceMsgTrackNums()
    {
        // Lists each base tracking number followed by its batch members. Example: base 1000 with
        // batch size 3 adds 1000, 1001, 1002, 1003. Every tracker in the flat table must be an
        // AgentGuarMsgTracker for the cast to succeed.
        Vector expandedList = new Vector();

        synchronized( m_tableSyncObj )
        {
            Enumeration baseTrackingNums = m_rcvdXOnceTrackNums.keys();
            while (baseTrackingNums.hasMoreElements())
            {
                Long baseNum = (Long)baseTrackingNums.nextElement();
                AgentGuarMsgTracker tracker =
                    (AgentGuarMsgTracker)m_rcvdXOnceTrackNums.get(baseNum.longValue());
                expandedList.addElement(baseNum);
                if (tracker.isBatchMessage())
                {
                    int batchSize = tracker.getBatchSize();
                    long base = baseNum.longValue();
                    for (int i = 1; i <= batchSize; i++)
                        expandedList.addElement(new Long(base + i));
                }
            }
        }

        return expandedList;
    }

    /**
     * Create an "expanded" LongHashTable of the tracking numbers in the redirect
     * X once table.
     */
    final LongHashTable getXOnceRedirectTrkNums()
    {
        // shallow clone outer and deep clone inner
        LongHashTable redirectXOnceTrackNumsDeepClone = null;
        // Only the copying happens under the lock; the batch expansion below works on the copies,
        // so new acks are not held up.
        synchronized( m_tableSyncObj ) // lock structure
        {
            redirectXOnceTrackNumsDeepClone = new LongHashTable();
            Enumeration<Long> redirectXOnceTrackNumsKeys = m_redirectXOnceTrackNums.keys();
            while (redirectXOnceTrackNumsKeys.hasMoreElements())
            {
                LongHashTable redirectTrackersClone = null;
                Long redirectXOnceTrackNumsKey = redirectXOnceTrackNumsKeys.nextElement();
                LongHashTable redirectTrackers = (LongHashTable)m_redirectXOnceTrackNums.get(redirectXOnceTrackNumsKey);

                if (redirectTrackers != null)
                {
                    // Inner tables are cloned, so removals made later by handleAckAck do not
                    // change the returned structure.
                    redirectTrackersClone = (LongHashTable) redirectTrackers.clone();
                }
                redirectXOnceTrackNumsDeepClone.put(redirectXOnceTrackNumsKey, redirectTrackersClone);
            }
        }

        LongHashTable expandedTable = new LongHashTable();
        Enumeration baseTrackingNums = redirectXOnceTrackNumsDeepClone.keys();
        while (baseTrackingNums.hasMoreElements())
        {
            Long baseNum = (Long)baseTrackingNums.nextElement();
            long baseTracking = baseNum.longValue();
            Object trackerTable = redirectXOnceTrackNumsDeepClone.get(baseTracking);
            // Each base tracking number maps to its client table. For a batch, every member number
            // points to the same table: base 700 with batch size 2 maps 700, 701 and 702 to one
            // table.
            expandedTable.put(baseTracking, trackerTable);

            // Now check for batch messages
            // All redirect trackers share the same tracking number so just check one
            boolean isBatchTracker = false;
            int batchSize = 0;
            Enumeration clientTrackers = ((LongHashTable)trackerTable).elements();
            // All trackers in an inner table share the same tracking number, so the first one
            // settles the batch size; an empty inner table is treated as not a batch.
            if (clientTrackers.hasMoreElements())
            {
                AgentGuarMsgTracker tracker =
                    (AgentGuarMsgTracker)clientTrackers.nextElement();
                isBatchTracker = tracker.isBatchMessage();
                if (isBatchTracker)
                    batchSize = tracker.getBatchSize();
            }

            if (isBatchTracker)
            {
                for (int i = 1; i <= batchSize; i++)
                    expandedTable.put(baseTracking + i, trackerTable);
            }
        }
        return expandedTable;
    }

    /**
     * Marks all pending guaranteed acks as done and logs the events.
     */
    final void allXOnceAcksDone()
    {
        // Grouped sends are resolved before the tables are drained.
        resolveInDoubtGroupSends();

        GuarAckXchgEvt replOnlyEvt = new GuarAckXchgEvt();
        GuarAckXchgEvt evt = new GuarAckXchgEvt();
        int replOnlyCt = 0;
        int ct = 0;
        LongHashTable rcvdXOnceTrackNumsClone = null;
        LongHashTable redirectXOnceTrackNumsClone = null;

        synchronized( m_tableSyncObj )
        {
            // The tables are copied and cleared under the lock. Acks that arrive afterwards find
            // no mapping, and handleAckAck returns false for them.
            rcvdXOnceTrackNumsClone = (LongHashTable)m_rcvdXOnceTrackNums.clone();
            redirectXOnceTrackNumsClone = (LongHashTable)m_redirectXOnceTrackNums.clone();

            m_rcvdXOnceTrackNums.clear();
            m_redirectXOnceTrackNums.clear();
            m_guarAcks.clear();
        }

        Enumeration enu = rcvdXOnceTrackNumsClone.elements();
        while( enu.hasMoreElements() )
        {
            IAckTracker tracker = (IAckTracker)enu.nextElement();
            long ourTracking = tracker.getTracking();
            // Unlike handleAckAck, the result of guarAckDone is ignored here: every tracker is
            // added to one of the two events.
            tracker.guarAckDone();

            // Replicate-only trackers go into their own event, so each logged event has a single
            // replicate-only setting.
            if( tracker.isReplicateOnly() )
            {
                ++replOnlyCt;
                replOnlyEvt.addTracking( ourTracking );
            }
            else
            {
                ++ct;
                evt.addTracking( ourTracking );
            }
        }

        Enumeration redirects = redirectXOnceTrackNumsClone.elements();
        while (redirects.hasMoreElements())
        {
            enu = ((LongHashTable)redirects.nextElement()).elements();
            while( enu.hasMoreElements() )
            {
                IAckTracker tracker = (IAckTracker)enu.nextElement();
                tracker.guarAckDone();

                if( tracker.isReplicateOnly() )
                {
                    ++replOnlyCt;
                    replOnlyEvt.addTracking( tracker.getTracking() );
                }
                else
                {
                    ++ct;
                    evt.addTracking( tracker.getTracking() );
                }
            }
        }

        // An event is logged only when it holds at least one tracking number, so an empty drain
        // logs nothing.
        if( replOnlyCt > 0 )
        {
            replOnlyEvt.setReplicateOnly( true );
            m_reg.getLogManager().addEvent( replOnlyEvt, false );
        }

        if( ct > 0 )
        {
            evt.setReplicateOnly( false );
            m_reg.getLogManager().addEvent( evt, false );
        }
    }

    private void resolveInDoubtGroupSends()
    {
        // Does nothing when the neighbor is not registered.
        IClientContext cc = getClient();
        if (cc != null)
            cc.onInDoubtXOGroupSendsResolved();
    }

    /**
    * Get the session count from server.
    */
    public final int getSessionCount()
    {
        // The counts from here on return -1 until a setter stores a value.
        return m_sessionCount;
    }

    /**
    * Set the session counts from server.
    */
    public final void setSessionCount(int m_sessionCount)
    {
        this.m_sessionCount = m_sessionCount;
    }

    /**
    * Get the durable subscriber count from server.
    */
    public final int getDurableSubscribersCount()
    {
        return m_durableSubscribersCount;
    }

    /**
    * Set the durable subscriber count from server.
    */
    public final void setDurableSubscribersCount(int m_durableSubscribersCount)
    {
        this.m_durableSubscribersCount = m_durableSubscribersCount;
    }

    /**
    * Get the non-durable subscriber counts from server.
    */
    public final int getNonDurableSubscribersCount()
    {
        return m_nonDurableSubscribersCount;
    }

    /**
    * Set the non-durable subscriber count from server.
    */
    public final void setNonDurableSubscribersCount(int m_nonDurableSubscribersCount)
    {
        this.m_nonDurableSubscribersCount = m_nonDurableSubscribersCount;
    }

    /**
    * Get the queue receivers count from server.
    */
    public final int getQueueReceiversCount()
    {
        return m_queueReceiversCount;
    }

    /**
    * Set the queue receivers count from server.
    */
    public final void setQueueReceiversCount(int m_queueReceiversCount)
    {
        this.m_queueReceiversCount = m_queueReceiversCount;
    }

    /**
    * Get the queue browsers count from server.
    */
    public final int getQueueBrowsersCount()
    {
        return m_queueBrowsersCount;
    }

    /**
    * Set the queue browsers count from server.
    */
    public final void setQueueBrowsersCount(int m_queueBrowsersCount)
    {
        this.m_queueBrowsersCount = m_queueBrowsersCount;
    }

    /**
     * Utility method to generate a new, non-zero token.
     */
    private static final long generateToken()
    {
        // Holding the s_random lock serializes token generation across all neighbors. Each call
        // multiplies the shared token by KNUTH with 64-bit wraparound and returns the new value.
        synchronized( s_random )
        {
            do
            {
                s_token = s_token*KNUTH;
            }
            while( s_token == 0L ); // loop back any time we get a zero.
            return s_token;
        }
    }

    public final String toString()
    {
        // Example: "B1@host:port (secondary network path)" when the secondary acceptor is in use,
        // or just "B1@host:port" otherwise.
        return m_name + "@" + getHostPort() +
               (m_usingPrimaryAcceptor ? "" : " (secondary network path)");
    }

    // QUEUE BASED CODE (START)

    /**
     * Records a received queue message awaiting its guaranteed ack.
     */
    final void xOnceQMsgReceived( long tracking, AgentQueueMsgTracker tracker )
    {
        synchronized( m_tableSyncObj )
        {
            // A second tracker for the same tracking number replaces the first.
            m_rcvdXOnceQTrackNums.put( tracking, tracker );
        }
    }

    /**
     * Maps the tracking number of a guaranteed queue ack to the tracking
     * number of the acked message.
     */
    final void addGuarQAck( long ackTracking, long msgTracking )
    {
        synchronized( m_tableSyncObj )
        {
            m_guarQAcks.put( ackTracking, new Long( msgTracking ) );
        }
    }

    /**
     * Adds a queue message to the in-doubt list.
     */
    final void setQMsgInDoubt( long tracking )
    {
        synchronized( m_tableSyncObj )
        {
            if( DEBUG )
                debug("Added to in-doubt list " + tracking );
            // The tracking number is both key and value, so inDoubtQMsgAcknowledged can remove the
            // entry by number; appendNoDup takes care of numbers already in the list.
            m_inDoubtQTrackNums.appendNoDup(tracking, new Long(tracking));
        }
    }

    /**
     * Handles the ack of a guaranteed queue ack. Returns false if the ack
     * is not known.
     */
    public final boolean handleQAckAck( IMgram ack )
    {
    long acktrk = ack.getAckHandle().getTrackingNumber();

         if( DEBUG )
             debug("In handleQAckAck for "+acktrk);

        long ourTrackNum;
        boolean needEvent, replicateOnly;
        AgentQueueMsgTracker tracker = null;

        synchronized( m_tableSyncObj )
        {
        // The ack mapping is removed first, so a repeated ack returns false instead of completing
        // the tracker twice.
        Long msgTracking = (Long) m_guarQAcks.remove(acktrk);
            if( msgTracking == null )
            {
                return false;
            }

         if( DEBUG )
             debug("In handleQAckAck for "+acktrk+" remote's TrackingNum= "+msgTracking.longValue());


            // The mapping maps to the neighbor-side tracking number, and that number keys the
            // received-message table.
            tracker = (AgentQueueMsgTracker) m_rcvdXOnceQTrackNums.remove(msgTracking.longValue());

        }

        if( tracker != null )
        {
            ourTrackNum = tracker.getTracking();
            // The tracker is updated outside the table lock, and a done event is logged only when
            // guarAckDone returns true.
            needEvent = tracker.guarAckDone();
            replicateOnly = tracker.isReplicateOnly();

            if( needEvent )
            {
                GuarQAckDoneEvt evt = new GuarQAckDoneEvt( ourTrackNum );
                evt.setReplicateOnly(replicateOnly);
                m_reg.getLogManager().addEvent( evt, true );
            }

             if( DEBUG )
                debug("In handleQAckAck for "+acktrk+" returning true ");

            return true;
        }
        return true;
    }

    /**
     * Moves the in-doubt queue messages to the dead message queue.
     */
    public final void expireInDoubt() throws InterruptedException
    {
        IndexedList inDoubtList = null;
        int count = 0;

        synchronized( m_tableSyncObj )
        {
            // Each in-doubt entry is cleared from the state manager while the lock is held, before
            // any message is handled.
            Enumeration enu = m_inDoubtQTrackNums.elements();
            while( enu.hasMoreElements() )
            {
                ++count;
                long tracking = ( (Long) enu.nextElement() ).longValue();
                AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg( tracking );
            }

            // An empty list returns early and keeps the current list object.
            if( count == 0 )
            {

                if((debugFlags & 0x40) >0 )
                    debug("Expiring " + count +
                     " in-doubt messages to routing queue");
                return;
            }

            // The list is swapped for a fresh one, so messages marked in doubt from now on are not
            // caught in this expiry.
            inDoubtList = m_inDoubtQTrackNums;
            m_inDoubtQTrackNums = new IndexedList();
        }

        Enumeration enu = inDoubtList.elements();
        while( enu.hasMoreElements() )
        {
            long tracking = ( (Long) enu.nextElement() ).longValue();

            // Each message is read back from the queue store by its tracking number; one that is
            // no longer stored is skipped.
            IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram( tracking );

            if( m == null )
            {
                if( DEBUG )
                    debug( "Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking );
                continue;
            }

            // Each stored message is handed to the queue processor as undelivered, with reason
            // code 6.
            AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered( m,
               6, true );
        }

        if( DEBUG )
            debug( "Moved "+count+" in-doubt messages to dead message queue" );

    }
    /**
     * Called when an in-doubt queue message has been acknowledged.
     */
    final void inDoubtQMsgAcknowledged( long tracking )
    {
        Object obj;
        synchronized( m_tableSyncObj )
        {
            if( DEBUG )
                debug("Received ack for " + tracking );
            // An unknown tracking number is ignored. A known one is cleared from the state manager
            // while the lock is held, and its tracker is acknowledged after the lock is released.
            obj = m_inDoubtQTrackNums.remove( tracking );
            if( obj != null )
            {
                if( DEBUG )
                    debug("Message " + tracking + " foung in in-doubt list" );
                AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg( tracking );
            }
        }
        if (obj != null)
        {
            AgentQueueMsgTracker tracker = (AgentQueueMsgTracker)
                AgentQueueMsgTracker.getTracker( tracking );
            if( tracker != null )
                tracker.acknowledged( null, false );
        }
    }

    /**
     * Returns the tracking numbers of the received queue messages awaiting
     * their guaranteed ack.
     */
    final ISizedEnumeration getXOnceQMsgTrackNums()
    {
        synchronized( m_tableSyncObj )
        {
            // Returned while the lock is held. Whether the list is a snapshot depends on
            // LongHashTable.keyList.
            return m_rcvdXOnceQTrackNums.keyList();
        }
    }

    /**
     * Marks all pending guaranteed queue acks as done and logs the event.
     */
    final void allXOnceQAcksDone()
    {
        GuarQAckXchgEvt evt = new GuarQAckXchgEvt();
        int ct = 0;

        synchronized( m_tableSyncObj )
        {

            long ourTracking;
            AgentQueueMsgTracker tracker;
            // Unlike allXOnceAcksDone, every tracker is completed while the table lock is held,
            // and the results of guarAckDone are not checked.
            Enumeration enu = m_rcvdXOnceQTrackNums.elements();
            while( enu.hasMoreElements() )
            {
                ++ct;
                tracker = (AgentQueueMsgTracker)enu.nextElement();
                ourTracking = tracker.getTracking();
                tracker.guarAckDone();
                evt.addTracking( ourTracking );
            }
            // Both queue tables are emptied, so late acks for these messages return false in
            // handleQAckAck.
            m_rcvdXOnceQTrackNums.clear();
            m_guarQAcks.clear();

        } // End of synchronized
        if( ct > 0 )
            m_reg.getLogManager().addEvent( evt, false );

        if( (debugFlags & 0x40) > 0 )
            debug("Acks confirmed for " + ct + " messages");
    }

    /**
     * Restores the in-doubt queue messages to their queues, or reroutes
     * them if they belong to the routing queue.
     */
    final void allInDoubtQAcksReceived() throws InterruptedException
    {
        IndexedList inDoubtList = null;
        int count = 0;
        InDoubtQMsgReenqueueEvt evt = new InDoubtQMsgReenqueueEvt();
        InDoubtQMsgReenqueueEvt replOnlyEvt = new InDoubtQMsgReenqueueEvt();
        // Replicate-only messages and the others are logged in two separate re-enqueue events.
        replOnlyEvt.setReplicateOnly( true );


        synchronized( m_tableSyncObj )
        {
            Enumeration enu = m_inDoubtQTrackNums.elements();
            while( enu.hasMoreElements() )
            {

                ++count;
                long tracking = ( (Long) enu.nextElement() ).longValue();
                // The state manager entry is removed and the tracker looked up while the lock is
                // held; a missing tracker puts the tracking number into the normal event.
                AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().removeInDoubtMsg( tracking );

                AgentQueueMsgTracker tracker = (AgentQueueMsgTracker)
                    (AgentQueueMsgTracker.getTracker( tracking ) );

                if( DEBUG )
                    debug("during recovery neighbor = "+this+ " recovering message with tracker.getQueueName() " + (tracker == null ? null : tracker.getLocalQueueName()) + " tracking = "+ tracking );

                if( tracker != null && tracker.isReplicateOnly() )
                {
                    replOnlyEvt.addTracking( tracking );
                }
                else
                {
                    evt.addTracking( tracking );
                }
                // A receiver id of 0 detaches the message from its former receiver before it is
                // restored.
                if( tracker != null )
                    tracker.setReceiverId( 0L );
                else
                {
                    if( DEBUG )
                        debug( "Tracker for "+tracking+" not found" );
                }
            }

            // With nothing in doubt the log is still flushed before returning.
            if( count == 0 )
            {
                if((debugFlags & 0x40) >0 )
                    debug("Restored " + count +
                     " recovered in-doubt messages to queues");
                AgentRegistrar.
                     getAgentRegistrar().
                     getLogManager().flush();
                return;
            }

            // The list is swapped for a fresh one, so in-doubt marks that arrive during the
            // restore go to the new list.
            inDoubtList = m_inDoubtQTrackNums;
            m_inDoubtQTrackNums = new IndexedList();
        }

        m_reg.getLogManager().addEvent( replOnlyEvt, false );
        // The re-enqueue event is logged and the thread waits for it to be flushed before any
        // message goes back to a queue.
        m_reg.getLogManager().addEvent( evt, true );
        m_reg.getLogManager().waitForFlush( evt );

        // Group the messages by queue so each queue is restored at once
        String queueName = null;
        IndexedList mgrams = null;
        // Messages are grouped by queue so each queue gets one restore call. Example: trackings 11
        // and 12 in Q1 and 13 in Q2 give two lists, and Q1 is restored with [11, 12].
        Hashtable mgramsbyQueue = new Hashtable(); //keyed by queue name

        Enumeration enu = inDoubtList.elements();
        while( enu.hasMoreElements() )
        {
            long tracking = ( (Long) enu.nextElement() ).longValue();

            IMgram m = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver().retrieveMgram( tracking );

            if( m == null )
            {
                if( DEBUG )
                    debug( "Restoring inDoubt messages to queue: No mgram in db for tracking " + tracking );
                continue;
            }

            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker( tracking );
            // Trackers were looked up once already in the lock above, where they may be null. When
            // no tracker remains, the queue name is taken from the stored message itself.
            queueName = tracker != null ? tracker.getLocalQueueName() :
                            m.getBrokerHandle().getLocalQueueName();
            if( mgramsbyQueue.containsKey(queueName) )
            {
                mgrams = (IndexedList)mgramsbyQueue.get(queueName);
            }
            else
            {
                if (DEBUG)
                    debug("Adding indexed list of mgrams to restore to queueName = "+queueName);

                mgrams = new IndexedList();
                mgramsbyQueue.put( queueName, mgrams );
            }
            mgrams.appendNoDup(tracking, m);
            if (DEBUG)
                debug("appending message to list of messages to restore to queueName = "+queueName+" with tracking = "+tracking);
        }

        Enumeration en = mgramsbyQueue.keys();
        while( en.hasMoreElements() )
        {
            queueName = (String)en.nextElement();
            mgrams = (IndexedList)mgramsbyQueue.get(queueName);
            // Messages from the routing queue name are rerouted as a batch; all others are
            // restored to their local queue, or dropped with a debug line if it no longer exists.
            if( queueName.equals("SonicMQ.routingQueue") )
            {
                RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
                if( DEBUG )
                    debug(this + ": Restoring: " + mgrams.count()
                       + " to routing queue." );

                rbh.rerouteUnacknowledged( mgrams.elements(), false );
            }
            else
            {
                IAgentQueue iaq = AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue(queueName);
                if (iaq != null)
                {
                    // The restore flags here are false and true, the reverse of the single-message
                    // restore in send.
                    iaq.restore( mgrams, false, true );
                    if (DEBUG)
                        debug("restored mgrams to queueName = "+queueName);
                }
                else
                {
                    debugNotRestoreMgrams(queueName);
                }
            }
        }


        if( (debugFlags & 0x40) > 0 )
            debug("Restored " + count +
                " recovered in-doubt messages to above mentioned queues");
    }

    private void debugNotRestoreMgrams(String queueName)
    {
        if( DEBUG )
            debug( "could not restore mgrams to queueName = "+queueName + " b/c queue was not found/deleted. Drop the mgrams" );
    }

    /**
     * Connection information for one broker (primary or backup) of the
     * neighbor's fault tolerant pair.
     */
    final class PeerAcceptor
    {
        // true --> primary broker, else backup broker
        private final boolean m_primary;
        // IB host ports of peer
        private String  m_primaryIBHostPort;
        /**
         * Second interbroker URL of the list, used by run when the primary acceptor connect fails.
         */
        private String  m_secondaryIBHostPort;
        private String  m_primaryAcceptorURL;
        private boolean m_loadBalancingEnabled;
        private int     m_loadBalanceWeight;
        /**
         * Acceptor name mapped to its URLs joined by InterbrokerConfig.HOSTS_SEPARATOR; it is
         * rebuilt on every apply.
         */
        private Properties m_acceptors;

        /** Initialize peer's IB host port */
        PeerAcceptor(String name, FTPairPeerInfoHolder ftHolder, boolean primary)
        {
            m_primary = primary;
            applyFTHolderProperties(ftHolder);
        }

        /**
         * Reads one side of the pair info chosen by m_primary. The URL list must not be empty,
         * since element 0 is read unconditionally; setPeerInfo only calls this when it is
         * non-empty.
         */
        private final void applyFTHolderProperties(FTPairPeerInfoHolder ftHolder)
        {
            ArrayList ibUrls = null;

            if (m_primary)
                ibUrls = ftHolder.getPrimaryIBConnectUrls();
            else
                ibUrls = ftHolder.getBackupIBConnectUrls();

            m_primaryIBHostPort = (String)ibUrls.get(0);
            // URLs past the second are ignored. With a single URL the secondary field keeps its
            // earlier value: null for a new object, or the previous URL after an in-place refresh.
            if (ibUrls.size() > 1)
                m_secondaryIBHostPort = (String)ibUrls.get(1);

            // A new table on every call, so acceptors that disappear from the peer info are
            // dropped on refresh.
            m_acceptors = new Properties();
            PeerInfoHolder holder = m_primary ?
                ftHolder.getPrimaryPeerInfoHolder() :
                ftHolder.getBackupPeerInfoHolder() ;
            // Without a peer info holder, the acceptor URL, load balancing settings and weight
            // keep their earlier values.
            if (holder != null)
            {
                // Fall back to the IB host port if no primary acceptor URL is given
                m_primaryAcceptorURL =
                    (m_primaryAcceptorURL = holder.getPrimaryAcceptorURL()) == null ?
                        m_primaryIBHostPort : m_primaryAcceptorURL;
                m_loadBalancingEnabled = holder.getLoadBalancingEnabled();
                m_loadBalanceWeight = holder.getLoadBalanceWeight();
                Hashtable peerTable = holder.getPeerTable();
                if (peerTable != null)
                {
                    Enumeration names = peerTable.keys();
                    while (names.hasMoreElements())
                    {
                        String acceptorName = (String) names.nextElement();
                        Vector vec = (Vector) peerTable.get(acceptorName);
                        if (vec != null)
                        {
                            // Null URLs are skipped and separators go only between kept URLs: [u1,
                            // null, u2] becomes u1, the separator, then u2. A vector of only nulls
                            // stores an empty string.
                            StringBuffer sb = new StringBuffer();

                            Enumeration URLs = vec.elements();
                            boolean empty = true;
                            while (URLs.hasMoreElements())
                            {
                                String URL = (String) URLs.nextElement();
                                if (URL != null)
                                {
                                    if (!empty)
                                        sb.append(InterbrokerConfig.HOSTS_SEPARATOR);

                                    sb.append(URL);
                                    empty = false;
                                }
                            }
                            m_acceptors.put(acceptorName, sb.toString());
                        }
                    }
                }
            }
        }
        /*
         * Get the host:port for this neighbor's IB protocol
         */
        public final String getPrimaryHostPort() {
            return m_primaryIBHostPort;
        }

        public final String getSecondaryHostPort() {
            return m_secondaryIBHostPort;
        }

        /*
         * Returns the default URL.
         */
        public final String getDefaultHostPort()
        {
            return m_primaryAcceptorURL;
        }

        /*
         * Get the host:port for a specific acceptor.
         */
        public final String getHostPorts(String acceptorName)
        {
            return m_acceptors.getProperty(acceptorName);
        }

        /*
         * Get the load balancing weight.
         */
        public final int getWeight() { return m_loadBalanceWeight; }

        /*
         * Change peer server information after creation time.
         */
        final void setHostPort(FTPairPeerInfoHolder ftHolder) {
            applyFTHolderProperties(ftHolder);
        }
    }

    //--------------------------------------------------------------------------
    //                      Connection count support
    //--------------------------------------------------------------------------
    /**
     *  Updates the connection count reported by the neighbor.
     */
    public final void updateNeighborConnectionInfo(int total, boolean hasNewConnections, boolean reset)
    {
        if (checkDebugFlags(16384))
        {
            debug("connection count for " + m_name + " = " + total
                + " (" + (hasNewConnections ? "has" : "no") + " new connections since last ping)");
        }

        // The debug line is written before the counter applies its transition rules.
        m_connectionCounter.updateNeighborConnectionInfo(total, hasNewConnections, reset);
    }

    /**
     *  Counts a connection redirected to the neighbor.
     */
    public final void incrementNeighborConnectionCount()
    {
        // Called each time a connection is redirected to the neighbor; the counter counts it even
        // while suspended.
        m_connectionCounter.incrementNeighborConnectionCount();
    }

    /**
     *  Returns the expected connection count of the neighbor, or -1 if suspended.
     */
    public final int getNeighborConnectionCount()
    {
        // Returns -1 while the counter is suspended; otherwise it returns the reported total plus
        // the connections redirected since that report.
        return m_connectionCounter.getNeighborConnectionCount();
    }

    /**
     * Internal class to keep track of neighbor connection count.
     */
    final class ConnectionCounter
    {
        // The most recently reported connection count from that neighbor.
        private int m_lastReportedTotal = -1;

        // The number of connections we think there should be from that neighbor.
        // The difference between this number and the last reported total is the
        // number of connections redirected to it since the last report.
        private int m_expectedTotal = -1;

        // 0 = normal: reported counts match the redirected connections.
        // 1 = in doubt: the neighbor reported no new connections although
        //     connections were redirected to it.
        // 2 = suspended: redirected connections are considered lost; the
        //     count is not used until the neighbor reports new connections
        //     or a reset.
        private int m_state = CONNECTION_COUNT_SUSPENDED;

        /**
         * Example: normal state with last report 5 and two redirects since then (expected 7). A
         * report of 5 with no new connections turns the state to in doubt. The next report without
         * new connections after more redirects suspends the count with a warning; a report with
         * new connections in between goes back to normal.
         */
        synchronized void updateNeighborConnectionInfo(int reportedTotal, boolean hasNewConnections, boolean reset)
        {
            if (m_state == CONNECTION_COUNT_NORMAL)
            {
                // The last-reported check skips the very first report, when the totals are still
                // -1.
                if (m_lastReportedTotal >= 0 &&
                        m_expectedTotal > m_lastReportedTotal &&
                        !hasNewConnections)
                {
                    m_state = CONNECTION_COUNT_INDOUBT;

                    if (checkDebugFlags(16384))
                    {
                        debug("WARNING: neighbor reports no new connection while "
                            + (m_expectedTotal - m_lastReportedTotal)
                            + " connections were redirected to it.");
                    }
                }
                // Every report in the normal or in-doubt state resets both totals to the reported
                // value, so redirects are counted from that report on.
                m_lastReportedTotal = reportedTotal;
                m_expectedTotal = m_lastReportedTotal;
            }
            else if (m_state == CONNECTION_COUNT_INDOUBT)
            {
                // If we still have no connection reported
                if (!hasNewConnections)
                {
                    if (m_lastReportedTotal >= 0 &&
                            m_expectedTotal > m_lastReportedTotal)
                    {
                        m_state = CONNECTION_COUNT_SUSPENDED;

                        Object[] obj = {m_name};

                        BrokerComponent.getComponentContext().logMessage(
                            MessageFormat.format(prAccessor.getString("NEIGHBOR_CONNECTION_COUNT_SUSPENDED"),
                                obj),
                            Config.WARNING);
                    }
                }
                else
                {
                    m_state = CONNECTION_COUNT_NORMAL;
                }
                m_lastReportedTotal = reportedTotal;
                m_expectedTotal = m_lastReportedTotal;
            }
            else
            {
                //
                // Suspended state:
                //
                if (hasNewConnections || reset)
                {
                    m_state = CONNECTION_COUNT_NORMAL;

                    if (hasNewConnections)
                    {
                        Object[] obj = {m_name};

                        BrokerComponent.getComponentContext().logMessage(
                            MessageFormat.format(prAccessor.getString("NEIGHBOR_CONNECTION_COUNT_NORMAL"),
                                obj),
                            Config.INFO);
                    }
                    m_lastReportedTotal = reportedTotal;
                    m_expectedTotal = m_lastReportedTotal;
                }
            }
        }

        synchronized void incrementNeighborConnectionCount()
        {
            // No state check: while suspended, increments still accumulate, and the next resume
            // overwrites them with the reported total.
            m_expectedTotal++;
        }

        synchronized int getNeighborConnectionCount()
        {
            return (m_state == CONNECTION_COUNT_SUSPENDED ? -1 : m_expectedTotal);
        }
    }
}
