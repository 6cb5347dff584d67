package progress.message.broker;

import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.impl.ConnectionData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.mq.components.ExternalDomainAuthSPIConfig;
import com.bradetec.mq.components.ReplicationConnDef;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.ws.WSDLCache;
import com.bradetec.security.pass.broker.IAuthentication;
import com.bradetec.security.pcs.IPluggableCipherSuite;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.util.WSAClusteringHelper;
import com.bradetec.wsp.OperationContextManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import progress.message.broker.fc.FlowControlMonitor;
import progress.message.broker.gs.GSManager;
import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.ParseException;
import progress.message.security.EPrincipalConflict;
import progress.message.security.EPrincipalExists;
import progress.message.client.Credentials;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidSelectorException;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUserAlreadyConnected;
import progress.message.cwaq.ClusteredQueueManager;
import progress.message.db.EDatabaseException;
import progress.message.ft.ClientContextDescriptor;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.DynamicSyncManager;
import progress.message.ft.ReplicationChannel;
import progress.message.ft.ReplicationConnection;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RouterManager;
import progress.message.security.SecurityBean;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.interbroker.Interbroker;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.IUser;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.QOP;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

/**
 * The broker's registry. It creates, wires, starts and stops the managers of the broker
 * (log, store, savers, transactions, queues, pub/sub, routing, replication, ...) and hands them
 * out; it keeps the table of registered client contexts (by client id) and the broker-wide
 * subscription space, and does the client registration, connect/disconnect and
 * subscribe/unsubscribe work, logging each change to the recovery log.
 *
 * There is one registrar per broker; {@link #getAgentRegistrar()} returns it.
 */
public final class AgentRegistrar extends DebugObject implements IUser
{
    /**
     * Volatile: set by the constructor and read by threads that never synchronize with it.
     */
    private static volatile AgentRegistrar s_reg;

    // set by BrokerComponent.init before the registrar exists
    private static volatile IPluggableCipherSuite s_cipherSuite;
    private static volatile boolean s_badCipherConfiguration;
    private static volatile ExternalDomainAuthSPIConfig s_externalDomainAuthSPIConfig;
    private static volatile IAuthentication s_authenticationSPI;

    /** broker-wide subscription space (subject -> subscriptions) */
    final AgentSubjectSpace m_regSub;

    private final Broker m_broker;

    // registered clients: client id -> top level client context
    private final Map<Long, IClientContext> m_clients = Collections.synchronizedMap(new HashMap<Long, IClientContext>());

    // client contexts take this lock shared while they are locked; the registrar takes it
    // exclusively when it needs a stable view of all clients (syncpoint of the client registry)
    private final ReentrantReadWriteLock m_contextLock = new ReentrantReadWriteLock();
    /**
     * Monitor for m_subscriptionTableHolder and m_subscriptionTableCount. Both are read and
     * written only under it.
     */
    private final Object m_subscriptionTableLock = new Object();
    private Thread m_subscriptionTableHolder;
    private int m_subscriptionTableCount;

    // managers
    private StatsManager m_statsMgr;
    private BrokerDatabase m_db;
    private LogManager m_logMgr;
    private PipeSocket m_adminPipe;
    private AgentConnection m_agentConnection;
    private AgentAdminConnection m_adminConnection;
    private MsgSaver m_msgSaver;
    private QueueMsgSaver m_queueMsgSaver;
    private PostponedMsgSaver m_postponedMsgSaver;
    private TransactionMgr m_txnMgr;
    private QMsgStateMgr m_qMsgStateMgr;
    private DeleteSubscriptionManager m_deleteSubMgr;
    private DeleteMsgManager m_deleteMsgMgr;
    private CounterManager m_counterMgr;
    private AgentQueueProcessor m_queueProc;
    private AgentMessageProcessor m_msgProc;
    private DurableManager m_durableMgr;
    private FlowControlManager m_fcMgr;
    private FlowControlMonitor m_fcMonitor;
    private WatchDogThread m_watchDog;
    private IntervalPollingThread m_pollingThread;
    private DisconnectTimerManager m_disconnectTimerMgr;
    private InitRestoreFlowController m_initRestoreFC;
    private MsgRestoreMgr m_msgRestoreMgr;
    private RemoteRestoreManager m_remoteRestoreMgr;
    private RoutingConfiguration m_routingConfig;
    private RouterManager m_routerMgr;
    private GSManager m_gsMgr;
    private GroupSubscriptions m_groupSubscriptions;
    private CWADSMessageHandler m_cwadsMsgHandler;
    private ClusteredQueueManager m_clusteredQueueMgr;
    private IDRMgramHandler m_idrHandler;
    private RecoveryMgr m_recoveryMgr;
    private SubscriptionExpirator m_subscriptionExpirator;
    private ExpirationQueue m_expiringSubscriptions;
    private DurableSyncReplicationMgr m_durableSyncReplMgr;
    private ReplicationManager m_replMgr;
    private WSDLCache m_wsdlCache;
    private WSAClusteringHelper m_wsaClusteringHelper;
    private RMManager m_rmMgr;
    private OperationContextManager m_opCtxMgr;
    private progress.message.broker.loadbalancing.ILoadBalancer m_loadBalancer;
    private SecurityBean m_securityBean;

    private final long m_id;
    private String m_collective;
    private int m_collectiveSCode;
    /**
     * Accessed through the synchronized getter and setter.
     */
    private long m_lastConnectionId;
    private long m_logTime;
    private boolean m_recoveredFromLog;
    /**
     * Read by other threads while the start thread sets it.
     */
    private volatile boolean m_started;
    // a replicated broker's start: released once it waits for its peer (or failed before)
    private final CountDownLatch m_waiting = new CountDownLatch(1);
    /**
     * Written by the start thread before its countDown, and read by start() after await.
     */
    private volatile EStartupFailure m_startFailure;

    /**
     * Creates the registrar of the broker and the managers that need nothing but the
     * configuration; the rest is done by {@link #start()}.
     */
    AgentRegistrar(Broker broker)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentRegistrar" : null);
        m_broker = broker;
        m_regSub = new AgentSubjectSpace();
        // The broker's own client id comes from its configured uid and appid.
        m_id = AddrUtil.stringToClientId(Config.BROKER_UID, Config.BROKER_APPID);
        setCollective(Config.BROKER_NAME);
        // Published last, so getAgentRegistrar returns null until the subject space, id and
        // collective are set.
        s_reg = this;
    }

    public static AgentRegistrar getAgentRegistrar()
    {
        return s_reg;
    }

    // ------------------------------------------------------------------
    // lifecycle
    // ------------------------------------------------------------------

    /**
     * Starts the broker (see startBroker). A replicated broker starts on a thread of its own:
     * this returns once the broker waits for its peer, and the start goes on when the replication
     * manager has resolved the roles; a failure after that aborts the broker.
     */
    void start() throws EStartupFailure
    {
        if (!Config.REPLICATED)
        {
            startBroker();
            return;
        }
        new Thread("Broker start")
        {
            public void run()
            {
                try
                {
                    startBroker();
                }
                catch (EStartupFailure | RuntimeException e)
                {
                    // A latch still at 1 means start() is still blocked in await, so the failure
                    // is kept for it to rethrow. Once startReplication has counted the latch down,
                    // start() has already returned to its caller. A later failure can then only
                    // abort the broker, and not while the broker is already exiting.
                    if (m_waiting.getCount() > 0)
                        m_startFailure = e instanceof EStartupFailure ? (EStartupFailure)e : new EStartupFailure(e.toString(), e);
                    else if (!Broker.exiting)
                        abortStart(e);
                }
                finally
                {
                    // Always counted down, so start() is never left blocked when startBroker fails
                    // or returns before startReplication has released it. A countDown on a latch
                    // that is already at zero does nothing.
                    m_waiting.countDown();
                }
            }
        }.start();
        try
        {
            m_waiting.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new EStartupFailure("interrupted during startup", e);
        }
        // Read after await. The start thread writes the field before its countDown, and the latch
        // makes that write visible here.
        if (m_startFailure != null)
            throw m_startFailure;
    }

    private static void abortStart(Exception e)
    {
        try
        {
            BrokerComponent.getBrokerComponent().abort(e.toString(), e, BrokerComponent.STOP_IMMEDIATE);
        }
        catch (EBrokerAborted eba)
        {
            // the broker stops
        }
    }

    /**
     * Creates and wires the managers in the order that their constructors need, recovers the
     * broker state from the store and the recovery log and starts the worker threads.
     */
    private void startBroker() throws EStartupFailure
    {
        try
        {
            BrokerStateManager.getBrokerStateManager().reset();
            m_statsMgr = new StatsManager(this);
            m_db = new BrokerDatabase();
            m_logTime = m_db.getLogTime();
            // Read from the store before recovery or any connect. From here on,
            // setLastConnectionId only ever raises it.
            m_lastConnectionId = m_db.getLastConnectionID();

            m_logMgr = new LogManager(this);
            m_logMgr.initLog(false);
            m_logMgr.verifyTimestamps();

            m_securityBean = Config.ENABLE_SECURITY ? SecurityBean.createLocalBean() : null;
            if (m_securityBean != null)
            {
                // the subject space holds the configured ACLs and QoPs for the checks, and follows
                // their changes
                m_regSub.loadPolicies();
                m_securityBean.addSecurityListener(m_regSub);
                Authorize.setSubjectSpace(m_regSub);
            }

            // the broker's own admin connection talks to the broker over an in-process pipe
            m_adminPipe = new PipeSocket();
            m_agentConnection = new AgentConnection(new PipeSocket(m_adminPipe), 0L, false);
            // marked before its threads exist: they take the flag when they are made
            m_agentConnection.setAdminConnection(true);
            m_agentConnection.setAgentSender(new AgentSender(m_agentConnection));
            m_agentConnection.setAgentListener(new AgentListener(m_agentConnection));
            m_adminConnection = new AgentAdminConnection(this, m_adminPipe, new Credentials(Config.BROKER_UID, Config.BROKER_PWD));

            m_msgSaver = new MsgSaver(this);
            m_postponedMsgSaver = new PostponedMsgSaver(m_msgSaver);
            m_queueMsgSaver = new QueueMsgSaver(this);
            // the savers work their queues from here on: recovery already flushes through them
            m_msgSaver.start();
            m_queueMsgSaver.start();
            m_txnMgr = new TransactionMgr(this);
            m_qMsgStateMgr = new QMsgStateMgr(this);
            m_deleteSubMgr = new DeleteSubscriptionManager();
            m_deleteMsgMgr = new DeleteMsgManager();
            m_counterMgr = new CounterManager(this);
            m_durableMgr = new DurableManager();
            m_fcMgr = new FlowControlManager();
            m_fcMonitor = new FlowControlMonitor();
            m_watchDog = new WatchDogThread(WATCHDOG_POLLING_INTERVAL_MS);
            m_pollingThread = new IntervalPollingThread();
            m_disconnectTimerMgr = new DisconnectTimerManager(this);
            m_initRestoreFC = new InitRestoreFlowController();
            m_msgRestoreMgr = new MsgRestoreMgr(this);
            m_remoteRestoreMgr = new RemoteRestoreManager();
            m_routingConfig = new RoutingConfiguration(this, (Vector)BrokerComponent.getBrokerComponent().getProperties().get("ROUTES_VECTOR"));
            m_queueProc = new AgentQueueProcessor(this);
            m_msgProc = new AgentMessageProcessor(this);
            m_groupSubscriptions = new GroupSubscriptions(this);
            m_cwadsMsgHandler = new CWADSMessageHandler(this);
            m_idrHandler = new IDRMgramHandler(this);
            m_routerMgr = new RouterManager(this, m_logMgr, m_adminConnection);
            m_gsMgr = new GSManager(this);
            m_clusteredQueueMgr = new ClusteredQueueManager(this);
            m_durableSyncReplMgr = new DurableSyncReplicationMgr();
            m_wsdlCache = new WSDLCache();
            // only a clustered broker has one: its callers take null for not clustered
            m_wsaClusteringHelper = Config.ENABLE_INTERBROKER ? new WSAClusteringHelper() : null;
            m_rmMgr = new RMManager();
            m_opCtxMgr = new OperationContextManager();
            m_expiringSubscriptions = new ExpirationQueue();
            // The poll interval is configured in seconds; a configured 30 becomes 30000 ms.
            m_subscriptionExpirator = new SubscriptionExpirator(this, m_expiringSubscriptions,
                                                                Config.DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL * 1000);

            // the classes that keep the managers in statics, before recovery makes clients
            ClientContextCreator.loadFactories();
            AgentListener.initClass(this);
            BaseClientContext.initClass(this);
            BaseClientContextWrapper.initClass(this);
            AgentGuarMsgTracker.initClass(this);
            AgentQueueMsgTracker.initClass(this);

            // the queue processor makes the configured queues on STARTUP (recovery fills them)
            // and starts dispatching on ACTIVE
            BrokerStateManager.getBrokerStateManager().registerListener(m_queueProc);
            // global subscriptions send their requests once the broker is active
            BrokerStateManager.getBrokerStateManager().registerListener(m_gsMgr);
            // Set only after both listeners are registered, so the queue processor and the global
            // subscription manager see STARTUP.
            BrokerStateManager.getBrokerStateManager().setState(BrokerStatus.STARTUP, null);

            // recovery: the store first, then the log from the last syncpoint
            m_recoveryMgr = new RecoveryMgr(this, IEventProcessor.LOG);
            IEventProcessor processor = m_recoveryMgr.getEventProcessor();
            // processEvents returns the sequence number the log continues from. The log manager
            // starts there, so new events follow the recovered ones.
            long nextSeqNo = processor.processEvents();
            m_recoveredFromLog = processor.recoveredFromLog();
            m_logMgr.startup(nextSeqNo);

            // the broker's admin connection connects to its agent connection over the pipe
            m_agentConnection.startListener();
            // without delivery: it answers the admin requests, so delivery to it is started here
            m_adminConnection.connect("", false);
            m_adminConnection.subscribeAdminHandler();
            m_durableMgr.initialize();
            m_fcMonitor.init();
            m_queueProc.start();
            if (Config.REPLICATED)
                startReplication();
            // the broker is active once recovered and its queue processor is ready (a standby
            // that took over already is): the log takes events from here on
            BrokerStateManager.getBrokerStateManager().setState(BrokerStatus.STANDALONE, m_replMgr);
            m_recoveryMgr.redeliverMsgs();
            // the queues of the store or the recovery log are loaded (their recovered messages
            // find the trackers made just above) and start dispatching
            m_queueProc.startQueues(m_recoveryMgr.getRecoveredQueueSet());
            // the routing queue's and the delayed delivery queue's dispatch threads
            m_queueProc.startThreads();
            m_msgProc.start();
            getClient(m_adminConnection.getClientId()).startDelivery(null);
            // the global subscription requests of remote nodes come to the admin connection, which
            // takes requests from here on; so does a clustered broker's interbroker layer
            m_gsMgr.setupAdminHandlers();
            if (Config.ENABLE_INTERBROKER)
                InterbrokerHook.initialize(this);
            m_counterMgr.recoveryComplete();
            m_deleteSubMgr.recoverDeleteSubscriptions();

            m_txnMgr.startup();
            m_logMgr.startSyncThread();
            // A daemon thread, so the watchdog alone does not keep the JVM running.
            m_watchDog.setDaemon(true);
            m_watchDog.start();
            m_pollingThread.startThread();
            m_subscriptionExpirator.startSubscriptionExpirator();
            // contacts the neighbors; RMManager subscribes on its session
            if (Config.ENABLE_INTERBROKER)
                InterbrokerHook.start();
            m_routerMgr.loadRegisteredRemoterBrokersFromDataStore();
            m_routerMgr.start();
            m_routerMgr.startThreads();
            m_gsMgr.start();
            m_groupSubscriptions.start();
            RMManager.getRMManager().start();
            OperationContextManager.getOperationContextManager().start();
            // the WS-Addressing propagation subjects are subscribed on the cluster's interbroker session
            if (Interbroker.getInterbroker() != null)
                m_wsaClusteringHelper.start();
            new Thread(m_remoteRestoreMgr, "RemoteRestoreManager").start();

            // m_started is set as the very last step. Until then isStarted is false, and
            // subscriptions added or removed (including those redone by recovery) are not passed
            // to the global subscription rules.
            m_recoveryMgr.redeliverPostponedMsgs();
            m_started = true;
        }
        catch (EStartupFailure e)
        {
            // An EStartupFailure is rethrown as it is; every other checked failure is wrapped in
            // one.
            throw e;
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt status before the failure is reported.
            Thread.currentThread().interrupt();
            throw new EStartupFailure("interrupted during startup", e);
        }
        catch (EDatabaseException e)
        {
            throw new EStartupFailure(e.toString(), e);
        }
        catch (EGeneralException e)
        {
            throw new EStartupFailure(e.toString(), e);
        }
        catch (IOException e)
        {
            throw new EStartupFailure(e.toString(), e);
        }
    }

    /**
     * Once the admin connection is set up (and answered, for the manager's own subscription): the
     * replication channels of the configured replication connections and the replication manager,
     * which accepts on them; the broker then waits for its peer while the manager resolves the
     * roles. The broker that is to be active goes on with its start; the standby reads the active
     * broker's replication stream as its recovery until it takes over (a stream that is reset is
     * read again once the roles are resolved again).
     */
    private void startReplication() throws EStartupFailure, EClientNotRegistered, InterruptedException
    {
        // The admin client's delivery starts before the replication manager does. The manager's
        // own subscription needs the admin connection to answer.
        getClient(m_adminConnection.getClientId()).startDelivery(null);
        Hashtable conns = (Hashtable)BrokerComponent.getBrokerComponent().getProperties().get("REPLCONNS_TABLE");
        // With no configured table (null), the loop adds no channel.
        for (Enumeration e = conns == null ? null : conns.elements(); e != null && e.hasMoreElements(); )
        {
            ReplicationConnDef d = (ReplicationConnDef)e.nextElement();
            ReplicationChannel.addChannel(d.getName(), d.getProtocol(), d.getPrimaryAddr(), d.getPrimaryPort(), d.getBackupAddr(),
                                          d.getBackupPort(), d.getPrivateDynamicHostName(), d.getPublicDynamicHostName(),
                                          d.getWeight(), d.getProperties());
        }
        m_replMgr = ReplicationManager.getReplicationManager();
        try
        {
            m_replMgr.start();
        }
        catch (Exception e)
        {
            throw new EStartupFailure(e.toString(), e);
        }
        BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();
        bsm.setState(BrokerStatus.WAITING, m_replMgr);
        // Releases start(). From here on, the caller of start() goes on while this thread waits
        // for the role. Any failure after this point goes to abortStart, not back to that caller.
        m_waiting.countDown();
        // Each role other than RECOVERY makes this broker a standby that reads the peer's
        // replication stream. A negative result from processEvents means the stream was reset, and
        // the loop waits for the next role. RECOVERY ends the loop, and the broker goes on with
        // its own start.
        for (int state = bsm.waitForRole(); state != BrokerStatus.RECOVERY; state = bsm.waitForRole())
        {
            if (Broker.exiting)
                throw new EStartupFailure("stopped while " + BrokerStatus.State.get(state));
            // A new recovery manager for each pass, so a stream that is read again starts from a
            // fresh event processor. It replaces the log recovery manager made in startBroker.
            m_recoveryMgr = new RecoveryMgr(this, IEventProcessor.REPLICATION);
            if (m_recoveryMgr.getEventProcessor().processEvents() >= 0)
                return;
        }
    }

    /**
     * Stops the managers in the reverse order of their start. Each step is independent, so a
     * failure of one does not keep the others from stopping.
     */
    void shutdown()
    {
        // Cleared first. From here on, removeSubscription and globalSubscribe no longer pass
        // changes to the global subscription manager while the managers stop.
        m_started = false;
        try { if (m_replMgr != null) m_replMgr.shutdown(false); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_opCtxMgr != null) OperationContextManager.getOperationContextManager().stop(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_started || m_routerMgr != null) RMManager.getRMManager().stopThreads(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (InterbrokerHook.isSet()) Interbroker.getInterbroker().stopInterbroker(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_groupSubscriptions != null) m_groupSubscriptions.stop(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_gsMgr != null) m_gsMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_routerMgr != null) m_routerMgr.stopThreads(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_subscriptionExpirator != null) m_subscriptionExpirator.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_pollingThread != null) m_pollingThread.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_watchDog != null) m_watchDog.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_disconnectTimerMgr != null) m_disconnectTimerMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_remoteRestoreMgr != null) m_remoteRestoreMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_fcMonitor != null) m_fcMonitor.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_queueProc != null) m_queueProc.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_txnMgr != null) m_txnMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_durableMgr != null) m_durableMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_postponedMsgSaver != null) m_postponedMsgSaver.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_msgSaver != null) m_msgSaver.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_queueMsgSaver != null) m_queueMsgSaver.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_logMgr != null) m_logMgr.shutdown(); } catch (Throwable t) { logShutdownFailure(t); }
        try { if (m_statsMgr != null) m_statsMgr.interrupt(); } catch (Throwable t) { logShutdownFailure(t); }
        // The highest connection id is written to the store after the log manager has stopped. A
        // value of 0 means no id was given out, and nothing is written.
        try { if (m_db != null && m_lastConnectionId > 0) m_db.setLastConnectionID(m_lastConnectionId); } catch (Throwable t) { logShutdownFailure(t); }
    }

    private void logShutdownFailure(Throwable t)
    {
        if (DEBUG)
            debug("shutdown step failed: " + t);
    }

    boolean isStarted()
    {
        return m_started;
    }

    Broker getBroker()
    {
        return m_broker;
    }

    // ------------------------------------------------------------------
    // static configuration handed in by the component
    // ------------------------------------------------------------------

    public static void setCipherSuite(IPluggableCipherSuite cipherSuite)
    {
        s_cipherSuite = cipherSuite;
    }

    public static IPluggableCipherSuite getCipherSuite()
    {
        return s_cipherSuite;
    }

    public static void setBadCipherConfiguration(boolean bad)
    {
        s_badCipherConfiguration = bad;
    }

    static boolean isBadCipherConfiguration()
    {
        return s_badCipherConfiguration;
    }

    public static void setExternalDomainAuthSPIConfig(ExternalDomainAuthSPIConfig config)
    {
        s_externalDomainAuthSPIConfig = config;
    }

    public static ExternalDomainAuthSPIConfig getExternalDomainAuthSPIConfig()
    {
        return s_externalDomainAuthSPIConfig;
    }

    /**
     * Loads the external authentication SPI named by the external domain configuration; with no
     * external domain configured there is none.
     */
    public static synchronized void initAuthenticationSPI()
    {
        ExternalDomainAuthSPIConfig config = s_externalDomainAuthSPIConfig;
        // With no configuration or no class name, any earlier SPI is cleared.
        if (config == null || config.getClassName() == null)
        {
            s_authenticationSPI = null;
            return;
        }
        try
        {
            Class c = Class.forName(config.getClassName(), true, getAuthenticationSPIClassLoader(config));
            IAuthentication spi = (IAuthentication)c.getDeclaredConstructor().newInstance();
            HashMap settings = config.getAttributeSettings();
            // A configuration without attribute settings is handed over as an empty map.
            spi.setConfigInfo(settings == null ? new HashMap() : settings);
            spi.init();
            s_authenticationSPI = spi;
        }
        catch (Exception e)
        {
            // Any failure in loading, constructing, configuring or initializing leaves no SPI. It
            // is logged as a warning, and the broker goes on without one.
            s_authenticationSPI = null;
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    /**
     * The loader of the authentication SPI class: the SPI's class path entries (file or
     * directory names, or URLs) ahead of the broker's own classes.
     */
    private static ClassLoader getAuthenticationSPIClassLoader(ExternalDomainAuthSPIConfig config)
        throws MalformedURLException
    {
        ClassLoader parent = AgentRegistrar.class.getClassLoader();
        List classpath = config.getClasspath();
        // With no class path entries, the SPI class comes from the broker's own loader.
        if (classpath == null || classpath.isEmpty())
            return parent;
        URL[] urls = new URL[classpath.size()];
        for (int i = 0; i < urls.length; i++)
        {
            String entry = String.valueOf(classpath.get(i)).trim();
            File file = new File(entry);
            // An entry that names an existing file, or that holds no ":/", is taken as a path; for
            // example, lib/auth.jar becomes a file URL. Any other entry is parsed as a URL, and a
            // malformed one ends up logged by initAuthenticationSPI.
            if (file.exists() || entry.indexOf(":/") < 0)
                urls[i] = file.toURI().toURL();
            else
                urls[i] = new URL(entry);
        }
        return new URLClassLoader(urls, parent);
    }

    public static IAuthentication getAuthenticationSPI()
    {
        return s_authenticationSPI;
    }

    public static IClientContextTracker getClientContextTracker()
    {
        return ClientContextTracker.getClientContextTracker();
    }

    public static WSDLCache getWSDLCache()
    {
        // Null before the registrar exists.
        AgentRegistrar reg = s_reg;
        return reg == null ? null : reg.m_wsdlCache;
    }

    /**
     * Another broker's durable subscriber (by root client id) wants the subscription of this
     * client context: the local connection is dropped so the other one can take over.
     */
    public static void attemptToPreempt(IClientContext cc, long preemptingRootId)
        throws EUserAlreadyConnected, InterruptedException
    {
        // the caller hands the client context over locked; it is released here, before the
        // disconnect locks it again
        cc.unlock();
        // The context has already been unlocked. Before the registrar exists there is nothing to
        // preempt.
        AgentRegistrar reg = s_reg;
        if (reg == null)
            return;
        if (DEBUG_STATIC)
            System.out.println("AgentRegistrar: preempting " + cc + " for " + preemptingRootId);
        try
        {
            // Reason 5 goes to the context's prepareDisconnect. The disconnect is forced, does not
            // wait for output and keeps the subscriptions (removeSubs false), so the subscription
            // stays for the preempting subscriber.
            reg.prepareDisconnect(cc.getId(), 5);
            reg.disconnect(cc.getId(), false, false, null, true);
        }
        catch (EClientNotRegistered e)
        {
            // already gone
            return;
        }
        // Checked after the disconnect, so an interrupt that came during it is reported rather
        // than taken as success.
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedException("preempting " + cc.getUid() + "/" + cc.getAppid());
        // Still connected after the forced disconnect means the client connected again meanwhile,
        // and the preemption fails.
        if (cc.isConnected())
            throw new EUserAlreadyConnected(cc.getUid());
    }

    private static final boolean DEBUG_STATIC = false;

    /** how often (ms) the watchdog looks at the objects it monitors (transaction timeouts) */
    private static final int WATCHDOG_POLLING_INTERVAL_MS = 1000;

    // ------------------------------------------------------------------
    // manager getters
    // ------------------------------------------------------------------

    public StatsManager getStatsManager() { return m_statsMgr; }
    public BrokerDatabase getBrokerDatabase() { return m_db; }
    public LogManager getLogManager() { return m_logMgr; }
    public AgentConnection getAgentConnection() { return m_agentConnection; }
    public AgentAdminConnection getAdminConnection() { return m_adminConnection; }
    public AgentAdminSession getAdminSession() { return m_adminConnection == null ? null : (AgentAdminSession)m_adminConnection.getDefaultSession(); }
    public MsgSaver getMsgSaver() { return m_msgSaver; }
    public QueueMsgSaver getQueueMsgSaver() { return m_queueMsgSaver; }
    public PostponedMsgSaver getPostponedMsgSaver() { return m_postponedMsgSaver; }
    public TransactionMgr getTransactionMgr() { return m_txnMgr; }
    public QMsgStateMgr getQMsgStateMgr() { return m_qMsgStateMgr; }
    public DeleteSubscriptionManager getDeleteSubscriptionManager() { return m_deleteSubMgr; }
    public DeleteMsgManager getDeleteMsgManager() { return m_deleteMsgMgr; }
    public CounterManager getCounterManager() { return m_counterMgr; }
    public AgentQueueProcessor getQueueProc() { return m_queueProc; }
    public AgentMessageProcessor getMsgProc() { return m_msgProc; }
    public DurableManager getDurableManager() { return m_durableMgr; }
    public FlowControlManager getFlowControlManager() { return m_fcMgr; }
    public FlowControlMonitor getFCMonitor() { return m_fcMonitor; }
    public WatchDogThread getWatchDogThread() { return m_watchDog; }
    public IntervalPollingThread getPollingThread() { return m_pollingThread; }
    public DisconnectTimerManager getDisconnectTimerManager() { return m_disconnectTimerMgr; }
    public InitRestoreFlowController getInitRestoreFC() { return m_initRestoreFC; }
    public MsgRestoreMgr getMsgRestoreMgr() { return m_msgRestoreMgr; }
    public RemoteRestoreManager getRemoteRestoreManager() { return m_remoteRestoreMgr; }
    public RoutingConfiguration getRoutingConfig() { return m_routingConfig; }
    public RouterManager getRouterManager() { return m_routerMgr; }
    public GSManager getGSManager() { return m_gsMgr; }
    public GroupSubscriptions getGroupSubscriptions() { return m_groupSubscriptions; }
    public CWADSMessageHandler getCWADSMsgHandler() { return m_cwadsMsgHandler; }
    public ClusteredQueueManager getClusteredQueueManager() { return m_clusteredQueueMgr; }
    public IDRMgramHandler getIDRMgramHandler() { return m_idrHandler; }
    public ReplicationManager getReplicationManager() { return m_replMgr; }
    public DurableSyncReplicationMgr getDurableSyncReplicationMgr() { return m_durableSyncReplMgr; }
    public RMManager getReliableSequenceMgr() { return m_rmMgr; }
    public OperationContextManager getOperationContextMgr() { return m_opCtxMgr; }
    public WSAClusteringHelper getWSAClusteringHelper() { return m_wsaClusteringHelper; }
    public AgentSubjectSpace getSubjectSpace() { return m_regSub; }
    public SecurityBean getSecurityBean() { return m_securityBean; }
    public RecoveryMgr getRecoveryMgr() { return m_recoveryMgr; }

    /** The load balancer picks the broker a new connection is redirected to, if any. */
    public synchronized progress.message.broker.loadbalancing.ILoadBalancer getLoadBalancer()
    {
        // Made on the first call. It stays null while load balancing is off. The method is
        // synchronized, so only one instance is ever made.
        if (m_loadBalancer == null && Config.ENABLE_LOAD_BALANCING)
            m_loadBalancer = new ConnectionCountLoadBalancer();
        return m_loadBalancer;
    }

    /** The id of the broker's own (admin) client. */
    public long getId()
    {
        return m_id;
    }

    public String getCollective()
    {
        return m_collective;
    }

    public void setCollective(String collective)
    {
        // A null name falls back to the broker's appid. The subject code is computed over the
        // whole name and recomputed on every set.
        m_collective = collective == null ? Config.BROKER_APPID : collective;
        m_collectiveSCode = SubjectUtil.computeSCode(m_collective, 0, m_collective.length());
    }

    public int getCollectiveSCode()
    {
        return m_collectiveSCode;
    }

    /** The time stamp of the recovery log that belongs to this store. */
    public long getLogTime()
    {
        return m_logTime;
    }

    public boolean recoveredFromLog()
    {
        return m_recoveredFromLog;
    }

    public synchronized long getLastConnectionId()
    {
        return m_lastConnectionId;
    }

    public synchronized void setLastConnectionId(long id)
    {
        // The value only ever rises: setting 40 and then 35 keeps 40. Replayed or late ids
        // therefore never lower it.
        if (id > m_lastConnectionId)
            m_lastConnectionId = id;
    }

    /** Writes the highest connection id given out so far to the store (at each syncpoint). */
    public void writeLastConnectionId()
    {
        try
        {
            // A failed write is logged as a warning and not thrown. The next syncpoint writes the
            // value again.
            m_db.setLastConnectionID(getLastConnectionId());
        }
        catch (EDatabaseException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
    }

    public void forceSyncpoint(boolean waitForStart, boolean waitToComplete) throws InterruptedException
    {
        m_logMgr.forceSyncpoint(waitForStart, waitToComplete);
    }

    // ------------------------------------------------------------------
    // locks
    // ------------------------------------------------------------------

    /** Taken (shared) by each client context while it is locked. */
    public void lockContext()
    {
        // Shared, so any number of clients may be locked at once. Only the registry-wide snapshots
        // take this lock exclusively and wait for all of them.
        m_contextLock.readLock().lock();
    }

    public boolean tryLockContext()
    {
        // Fails at once while a snapshot holds the exclusive side.
        return m_contextLock.readLock().tryLock();
    }

    public void unlockContext()
    {
        m_contextLock.readLock().unlock();
    }

    /** Locks the subscription table for the current thread (re-entrant). */
    public void lockSubscriptionTable()
    {
        boolean interrupted = false;
        synchronized (m_subscriptionTableLock)
        {
            Thread t = Thread.currentThread();
            // A thread that already holds the table only counts up. Each lock needs its own
            // unlockSubscriptionTable, and the table is free again when the count is back to 0.
            // For example, lock, lock, unlock leaves it held with a count of 1.
            if (m_subscriptionTableHolder == t)
            {
                m_subscriptionTableCount++;
                return;
            }
            // Waits in a loop because wait can return without a notify, and another waiter may
            // take the table first.
            while (m_subscriptionTableHolder != null)
            {
                try
                {
                    m_subscriptionTableLock.wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt does not abandon the wait; the table is still taken. The
                    // interrupt status is set again afterwards, so callers still see it.
                    interrupted = true;
                }
            }
            m_subscriptionTableHolder = t;
            m_subscriptionTableCount = 1;
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public void unlockSubscriptionTable()
    {
        synchronized (m_subscriptionTableLock)
        {
            // A thread that does not hold the table cannot release it, so a holder is never
            // released from elsewhere.
            if (m_subscriptionTableHolder != Thread.currentThread())
                throw new IllegalMonitorStateException("subscription table not locked by this thread");
            if (--m_subscriptionTableCount == 0)
            {
                m_subscriptionTableHolder = null;
                // notifyAll rather than notify: every waiter rechecks, one takes the table and the
                // rest wait again.
                m_subscriptionTableLock.notifyAll();
            }
        }
    }

    /**
     * Returns the registered client, locked; null if no such client is registered.
     */
    public IClientContext lockContext(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        if (cc == null)
            return null;
        cc.lock();
        // it may have been unregistered while we waited for the lock
        if (m_clients.get(Long.valueOf(id)) != cc)
        {
            cc.unlock();
            return null;
        }
        return cc;
    }

    /**
     * Returns the registered client, locked; if it is not registered and a security context is
     * given, a context is created and registered for it first.
     */
    public IClientContext lockContext(long id, boolean create, ClientSecurityContext csc, AgentConnection conn)
    {
        IClientContext cc = lockContext(id);
        if (cc != null || !create || csc == null)
            return cc;
        // A synchronized map uses itself as the monitor, so holding it makes the get-then-put
        // atomic against connect, redoConnect and unregister. Two threads can therefore never
        // create two contexts for one id.
        synchronized (m_clients)
        {
            cc = m_clients.get(Long.valueOf(id));
            if (cc == null)
            {
                cc = createContext(id, csc, conn);
                m_clients.put(Long.valueOf(id), cc);
            }
        }
        // Locked after leaving the map's monitor, so a thread waiting for a context lock does not
        // hold up all other users of the client table.
        cc.lock();
        return cc;
    }

    // ------------------------------------------------------------------
    // client table
    // ------------------------------------------------------------------

    public IClientContext getClient(long id) throws EClientNotRegistered
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        if (cc == null)
            throw new EClientNotRegistered(id);
        return cc;
    }

    public IClientContext getClient(Long id) throws EClientNotRegistered
    {
        return getClient(id.longValue());
    }

    public IClientContext getClient(Object id) throws EClientNotRegistered
    {
        return getClient(((Number)id).longValue());
    }

    /** All registered client contexts (a copy). */
    public Collection<IClientContext> getClientContexts()
    {
        // Iterating a synchronized map's values needs the map's monitor. The copy lets callers
        // walk the clients without holding it, but it may still hold clients unregistered since.
        synchronized (m_clients)
        {
            return new ArrayList<IClientContext>(m_clients.values());
        }
    }

    public String getClientName(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        return cc == null ? ("<" + id + ">") : (cc.getUid() + "/" + cc.getAppid());
    }

    public String getClientFullName(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        return cc == null ? ("<" + id + ">") : getClientFullName(cc);
    }

    public String getClientFullName(IClientContext cc)
    {
        return cc.getUid() + "/" + cc.getAppid() + " (" + cc.getId() + ")";
    }

    public String getClientFullName(BaseClientContext cc)
    {
        return getClientFullName((IClientContext)cc);
    }

    public ClientSecurityContext getClientSecurityContext(long id) throws EClientNotRegistered
    {
        return getClient(id).getCSC();
    }

    /** Internal (management framework) clients are not counted against the licence. */
    public boolean isInternalAppid(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        // Clients of the management framework are recognized by their appid prefix only. An
        // unknown id is not internal.
        return cc != null && cc.getAppid() != null && cc.getAppid().startsWith("SonicMQ/mf/");
    }

    /**
     * Creates (but does not register) the client context for a client id.
     */
    public IClientContext createContext(long id, ClientSecurityContext csc, AgentConnection conn)
    {
        return ClientContextCreator.createCC(id, csc, conn, Config.REPLICATED);
    }

    /**
     * Connects a client: the registered context of the client id is (re)attached to the
     * connection, or a new context is created, registered and logged.
     *
     * @return the client id
     */
    public long connect(long id, AgentConnection conn, ClientSecurityContext cscParam, boolean customActive, short ackMode)
        throws EConnectFailure, EUserAlreadyConnected, InterruptedException
    {
        ClientSecurityContext csc = cscParam;
        // A caller that passes no security context gets the one the connection holds for the id.
        // Without either, the connect is refused.
        if (csc == null && conn != null)
            csc = conn.getSecurityContextFromId(id);
        if (csc == null)
            throw new EConnectFailure(0, "no security context for client " + id);
        // the peer of a replicated broker connects to start the replication connection
        if (m_replMgr != null)
            m_replMgr.onConnect(id, conn);
        // a neighbor's broker connect becomes its passive connect (or is refused)
        if (InterbrokerHook.isSet())
            InterbrokerHook.clientConnect(id, conn);

        IClientContext cc;
        boolean created = false;
        synchronized (m_clients)
        {
            cc = m_clients.get(Long.valueOf(id));
            if (cc == null)
            {
                cc = createContext(id, csc, conn);
                m_clients.put(Long.valueOf(id), cc);
                created = true;
            }
        }
        cc.lock();
        try
        {
            // Refused only for a context that already existed and is connected on a different
            // connection. Connecting again on the same connection, or to a registered context that
            // is not connected, goes on.
            if (!created && cc.isConnected() && cc.getConnection() != conn)
                throw new EUserAlreadyConnected(csc.getUid());
            cc.setRegistered();
            cc.connect(conn, customActive, ackMode);
            // Each connect makes sure the client has its directed subscription; subscribeDirected
            // adds it only when missing.
            subscribeDirected(cc);
        }
        finally
        {
            cc.unlock();
        }
        setLastConnectionId(id);
        // The broker's own in-process agent connection raises no management notification.
        if (conn != null && conn != m_agentConnection)
            BrokerManagementNotificationsHelper.sendConnectionConnectNotification(Config.BROKER_NAME, csc.getUid(), csc.getAppid(),
                                                                                 conn.getHostIpAddrStr(), conn.getAcceptorUrl());
        // Only a newly created context is logged, and not one whose appid is a system subject. A
        // reconnect to a registered context writes no ConnectEvt.
        if (created && !SessionConfig.isSystemSubject(csc.getAppid()))
        {
            ConnectEvt evt = new ConnectEvt(id, csc, cc.isInterbroker());
            m_logMgr.addEvent(evt, true);
        }
        return id;
    }

    public long connect(long id, AgentConnection conn, boolean customActive)
        throws EConnectFailure, EUserAlreadyConnected, InterruptedException
    {
        // The overloads without an ack mode pass -1.
        return connect(id, conn, null, customActive, (short)-1);
    }

    public long connect(long id, ReplicationConnection conn, boolean customActive)
        throws EConnectFailure, EUserAlreadyConnected, InterruptedException
    {
        return connect(id, (AgentConnection)conn, null, customActive, (short)-1);
    }

    /**
     * Resumes a fault-tolerant client on its new connection (on a broker that took over, its
     * directed subject is subscribed here: the replication stream holds only the logged
     * subscriptions).
     */
    public void resume(long id, AgentConnection conn, boolean customActive, short ackMode)
        throws EConnectFailure, InterruptedException
    {
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EConnectFailure(0, "client " + id + " is not registered; cannot resume");
        try
        {
            cc.resume(conn, customActive, ackMode);
            subscribeDirected(cc);
        }
        catch (EConnectionNotResumable e)
        {
            // A context that cannot be resumed is reported to the client as a connect failure.
            throw new EConnectFailure(0, e.getMessage());
        }
        finally
        {
            cc.unlock();
        }
    }

    public void resume(long id, AgentConnection conn, boolean customActive)
        throws EConnectFailure, InterruptedException
    {
        resume(id, conn, customActive, (short)-1);
    }

    /** Called once the connect reply has gone out: delivery to the client may start. */
    public void postConnect(long id, int channel)
    {
        IClientContext cc = lockContext(id);
        if (cc == null)
            return;
        try
        {
            // Delivery to the client can start only after the connect reply, so recovery of the
            // context is completed here.
            cc.recoveryComplete();
            // from here on the connection's sender thread writes the context's out queue on its channel
            AgentConnection conn = cc.getConnection();
            if (conn != null && conn.getAgentSender() != null)
            {
                conn.getAgentSender().connect(cc, channel);
                conn.getAgentSender().startIfNotStartedOrShutdown();
            }
        }
        finally
        {
            cc.unlock();
        }
    }

    public void prepareDisconnect(long id) throws EClientNotRegistered
    {
        prepareDisconnect(id, 0);
    }

    public void prepareDisconnect(long id, int reason) throws EClientNotRegistered
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        if (cc == null)
            throw new EClientNotRegistered(id);
        cc.prepareDisconnect(reason);
    }

    /**
     * The client's queued output goes out first: the connection converts
     * return their convert mgram through the old client before they disconnect it.
     */
    public void disconnect(long id, boolean removeSubs)
    {
        disconnect(id, removeSubs, true, null, false);
    }

    public void disconnect(long id, boolean removeSubs, boolean waitForOutput, AgentConnection conn)
    {
        disconnect(id, removeSubs, waitForOutput, conn, false);
    }

    /**
     * Disconnects a client. When the connection is given, only a client still attached to that
     * connection is disconnected. With removeSubs the client's subscriptions go as well and the
     * client is unregistered; with waitForOutput the connection's sender sends what is queued for
     * the client before it lets the client go.
     */
    public void disconnect(long id, boolean removeSubs, boolean waitForOutput, AgentConnection conn, boolean force)
    {
        // The replication manager hears of every disconnect, before the lookup, so also of a
        // client that is not registered.
        if (m_replMgr != null)
            m_replMgr.onDisconnect(id);
        IClientContext cc = lockContext(id);
        if (cc == null)
            return;
        AgentConnection lost = null;
        // Read before cc.disconnect. A reason of -1 later turns the notification into a drop
        // notification.
        int reason = cc.getDisconnectReason();
        try
        {
            // With a connection given, a client that has meanwhile moved to another connection is
            // left alone unless force is set.
            if (conn != null && cc.getConnection() != conn && !force)
                return;
            // Only a live connection other than the broker's own agent connection gets a
            // notification. The connection is taken before cc.disconnect runs.
            if (cc.isActivelyConnected() && cc.getConnection() != m_agentConnection)
                lost = cc.getConnection();
            // && binds before ||. Output is waited for when asked, and also for a resumable client
            // that keeps its subscriptions (removeSubs false).
            cc.disconnect(waitForOutput || !removeSubs && cc.isResumable());
            if (removeSubs)
                unsubscribeAllInternal(cc, null);
        }
        finally
        {
            cc.unlock();
        }
        // Runs after the client is unlocked. It unregisters only a context left with no
        // subscriptions and no connection.
        if (removeSubs)
            checkUnregister(cc);
        if (InterbrokerHook.isSet())
            InterbrokerHook.disconnect(id);
        if (lost != null && !Broker.isInShutdown()) // a stopping broker has let its component context go
            sendDisconnectNotification(cc, lost, reason);
    }

    /** A connection lost with no disconnect asked for (no reason given) is notified as a drop. */
    private static void sendDisconnectNotification(IClientContext cc, AgentConnection conn, int reason)
    {
        if (reason == -1)
            BrokerManagementNotificationsHelper.sendConnectionDropNotification(Config.BROKER_NAME, cc.getUid(), cc.getAppid(),
                conn.getHostIpAddrStr(), cc.isResumable(), Config.CLIENT_RECONNECT_TIMEOUT);
        else
            BrokerManagementNotificationsHelper.sendConnectionDisconnectNotification(Config.BROKER_NAME, cc.getUid(), cc.getAppid(),
                conn.getHostIpAddrStr(), conn.getAcceptorUrl());
    }

    public void cancelDisconnectTimer(IClientContext cc)
    {
        m_disconnectTimerMgr.unregister(cc.getTimerId());
    }

    /** Disconnects and unregisters the client, whatever its subscriptions. */
    public void terminateClient(long id)
    {
        try
        {
            prepareDisconnect(id);
            // Forced, removes the subscriptions and does not wait for output.
            disconnect(id, true, false, null, true);
        }
        catch (EClientNotRegistered e)
        {
            // already disconnected; unregistered below if still known
        }
        // A context that the disconnect left registered (checkUnregister refused it) is
        // unregistered here regardless.
        IClientContext cc = m_clients.get(Long.valueOf(id));
        if (cc != null)
            unregister(cc);
    }

    public void dropConnection(IClientContext cc)
    {
        cc.killAgentConnection();
    }

    /**
     * Drops the connections named by their connection member reference (a Long) or their
     * IConnectionData, as getConnections gives them: the whole connection is closed.
     */
    public void dropConnections(ArrayList connections)
    {
        for (int i = 0; i < connections.size(); i++)
        {
            Object item = connections.get(i);
            // Items are either IConnectionData or a Long; anything else fails the cast. The
            // reference is a client id, and an id no longer registered is skipped.
            Long ref = item instanceof IConnectionData ? ((IConnectionData)item).getConnectionMemberRef() : (Long)item;
            IClientContext cc = ref == null ? null : m_clients.get(ref);
            if (cc != null && cc.getConnection() != null)
                cc.getConnection().kill();
        }
    }

    /** Unregisters a client that has nothing left (no subscriptions, not connected). */
    public void checkUnregister(IClientContext cc)
    {
        // All three must hold: the context allows it, it has no subscriptions (the directed one
        // included) and no connection.
        if (cc.okToUnregister() && cc.getSubscriptions().isEmpty() && !cc.isConnected())
            unregister(cc);
    }

    public void checkUnregister(IClientContextWrapper cc)
    {
        checkUnregister((IClientContext)cc);
    }

    public void unregister(IClientContext cc)
    {
        boolean removed;
        synchronized (m_clients)
        {
            // Only the call that actually removes the context goes on. A second call for the same
            // client returns, so the UnregisterEvt is logged once.
            removed = m_clients.remove(Long.valueOf(cc.getId())) != null;
        }
        if (!removed)
            return;
        cc.setUnregistered();
        if (m_durableMgr != null && cc.isDurable())
            m_durableMgr.unregister(cc);
        // Logged without a flush.
        m_logMgr.addEvent(new UnregisterEvt(cc.getId()), false);
    }

    public void unregister(HttpClientContext cc)
    {
        unregister((IClientContext)cc);
    }

    /** The ids of the clients with a live connection (management framework clients optional). */
    public Set getAllConnectionClients(boolean includeInternal)
    {
        Set result = new HashSet();
        for (IClientContext cc : getClientContexts())
        {
            // The broker's own agent connection is never counted.
            if (!cc.isConnected() || cc.getConnection() == m_agentConnection)
                continue;
            if (!includeInternal && cc.getAppid() != null && cc.getAppid().startsWith("SonicMQ/mf/"))
                continue;
            result.add(Long.valueOf(cc.getId()));
        }
        return result;
    }

    /** The connected client contexts of one user (all users when uid is null). */
    private List getConnectedContexts(String uid)
    {
        List result = new ArrayList();
        for (IClientContext cc : getClientContexts())
        {
            if (cc.isConnected() && (uid == null || uid.equals(cc.getUid())))
                result.add(cc);
        }
        return result;
    }

    /**
     * The connections (IConnectionData) of the users whose name starts with the prefix (all
     * when it is null or empty): one per connected application connection, cluster neighbor
     * and routing connection. The connection member reference is the client id.
     */
    public ArrayList getConnections(String userPrefix)
    {
        ArrayList result = new ArrayList();
        for (IClientContext cc : getClientContexts())
        {
            if (!cc.isConnected() || cc.getConnection() == null || cc.getConnection() == m_agentConnection)
                continue;
            String uid = cc.getUid();
            // A null or empty prefix selects every user. With a prefix, a client without a uid is
            // left out.
            if (userPrefix != null && userPrefix.length() > 0 && (uid == null || !uid.startsWith(userPrefix)))
                continue;
            // only the connection's own (channel 0) context stands for the connection
            if (cc.getConnection().getClientId(0) != cc.getId())
                continue;
            String host = String.valueOf(cc.getConnection().getHostIpAddrStr());
            String[] id;
            int type;
            if (cc.isInterbroker())
            {
                id = new String[] { cc.getAppid() };
                type = ConnectionData.CLUSTER_TYPE;
            }
            else if (cc.isRemoteBroker())
            {
                // A host with no known routing node gives an empty node name.
                String node = routingNodeReverseLookup(host);
                id = new String[] { node == null ? "" : node, cc.getAppid() };
                type = ConnectionData.ROUTING_TYPE;
            }
            else
            {
                id = new String[] { SessionConfig.getConnectIDFromSessionAppID(cc.getAppid()) };
                type = ConnectionData.APPLICATION_TYPE;
            }
            result.add(RuntimeDataFactory.createConnectionData(uid, id, host, type, cc.getId()));
        }
        return result;
    }

    /**
     * Reply to a getConnections request: the count, then user, application id, host and
     * client id of each connected client.
     */
    public Message getAllConnections() throws IOException
    {
        Message rep = new Message();
        List list = getConnectedContexts(null);
        rep.writeInt(list.size());
        for (int i = 0; i < list.size(); i++)
        {
            IClientContext cc = (IClientContext)list.get(i);
            rep.writeUTF(cc.getUid());
            rep.writeUTF(cc.getAppid());
            AgentConnection conn = cc.getConnection();
            rep.writeUTF(conn == null ? "" : String.valueOf(conn.getHostIpAddrStr()));
            rep.writeLong(cc.getId());
        }
        return rep;
    }

    /** Reply to a getConnectionInfo request for the requesting client. */
    public Message getConnectionInfo(Envelope env) throws IOException, EGeneralException
    {
        long id = AddrUtil.getIdFromAdmin(env.getSubject());
        IClientContext cc = getClient(id);
        Message rep = new Message();
        rep.writeUTF(cc.getUid());
        rep.writeUTF(cc.getAppid());
        rep.writeLong(cc.getId());
        rep.writeBoolean(cc.isConnected());
        return rep;
    }

    /**
     * The subscribers (ISubscriberData) of the connection whose member reference (client id) is
     * given: the subscriptions of the client contexts on that connection. Empty when the
     * connection is gone.
     */
    public ArrayList getConnectedSubscribers(long ref)
    {
        ArrayList result = new ArrayList();
        IClientContext owner = m_clients.get(Long.valueOf(ref));
        // The reference is the client id of the connection's channel 0 context. Every context on
        // that same connection is reported under it.
        if (owner == null || !owner.isConnected() || owner.getConnection() == null)
            return result;
        for (IClientContext cc : getClientContexts())
        {
            if (cc.isConnected() && cc.getConnection() == owner.getConnection())
                addSubscriberData(cc, ref, result);
        }
        return result;
    }

    /**
     * The subscribers (ISubscriberData) of the connections of the user with that connect id.
     */
    public ArrayList getConnectedSubscribers(String connectId, String userId)
    {
        ArrayList result = new ArrayList();
        for (IClientContext cc : getClientContexts())
        {
            if (!cc.isConnected() || (userId != null && !userId.equals(cc.getUid())))
                continue;
            String appid = cc.getAppid();
            // A durable appid yields no connect id of its own. A client on a live connection takes
            // the connect id of that connection's channel 0 context instead. connectId must not be
            // null.
            String ccConnectId = appid.startsWith("$DURABLE$") ? null
                                 : SessionConfig.getConnectIDFromSubscriberAppid(
                                       SessionConfig.getConnectIDFromSessionAppID(appid));
            AgentConnection conn = cc.getConnection();
            IClientContext chan0 = (conn == null) ? null : m_clients.get(Long.valueOf(conn.getClientId(0)));
            if (chan0 != null)
                ccConnectId = SessionConfig.getConnectIDFromSessionAppID(chan0.getAppid());
            if (connectId.equals(ccConnectId))
                addSubscriberData(cc, (chan0 == null) ? cc.getId() : chan0.getId(), result);
        }
        return result;
    }

    private static void addSubscriberData(IClientContext cc, long ref, ArrayList result)
    {
        String appid = cc.getAppid();
        boolean durable = cc.isDurable();
        boolean connectionConsumer = appid != null
                                     && (appid.startsWith("$DURABLE$$CC$") || appid.indexOf("$CC$$TS$") >= 0);
        String jmsClientID = durable ? SessionConfig.getDurableJMSClientIDFromAppid(appid) : null;
        String subscriptionName = durable ? SessionConfig.getDurableSubNameFromAppid(appid) : null;
        long count = 0;
        long size = 0;
        DurableCCTracker tracker = durable ? cc.getDurableCCTracker() : null;
        // Restorable count and size are given only for a durable client that has a tracker;
        // otherwise both are 0.
        if (tracker != null)
        {
            count = tracker.getRestorableMessageCount();
            size = tracker.getRestorableMessageSize();
        }
        for (BrokerSubscription bs : cc.getSubscriptions().values())
        {
            // Subscriptions on system subjects are not reported.
            if (bs.getSubject().isAnySystem())
                continue;
            result.add(RuntimeDataFactory.createSubscriberData(jmsClientID, subscriptionName,
                                                               bs.getSubject().toByteArray(), durable,
                                                               connectionConsumer, count, size, ref));
        }
    }

    /**
     * Collects the in-memory client contexts (as descriptors) and their subscriptions for the
     * dynamic synchronization of a standby broker.
     */
    public DynamicSyncManager.DynamicSyncClientInfo getAllInMemoryClientContexts()
    {
        ArrayList clients = new ArrayList();
        ArrayList subscribes = new ArrayList();
        // Each client context holds the shared side of this lock while it is locked. The write
        // lock therefore waits until no context is mid-change, and keeps new context locks out
        // while the descriptors and subscribe events are taken.
        m_contextLock.writeLock().lock();
        try
        {
            for (IClientContext cc : getClientContexts())
            {
                ClientContextDescriptor ccd = new ClientContextDescriptor();
                ccd.setUserId(cc.getUid());
                ccd.setAppId(cc.getAppid());
                ccd.setClientId(cc.getId());
                ccd.setInterbroker(cc.isInterbroker());
                ccd.setLastConnectedTime(cc.getLastConnectedTime());
                ccd.setCSC(cc.getCSC());
                clients.add(ccd);
                for (BrokerSubscription bs : cc.getSubscriptions().values())
                {
                    SubscribeEvt evt = new SubscribeEvt(null, cc.getId(), bs.getSubject(), bs.getLabel());
                    subscribes.add(evt);
                }
            }
        }
        finally
        {
            m_contextLock.writeLock().unlock();
        }
        // The lists are set on the class fields of DynamicSyncClientInfo, not on the returned
        // object. A later call replaces them.
        DynamicSyncManager.DynamicSyncClientInfo.m_clients = clients;
        DynamicSyncManager.DynamicSyncClientInfo.m_subscribes = subscribes;
        return new DynamicSyncManager.DynamicSyncClientInfo();
    }

    public void pingReplyRcvd(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        if (cc != null)
            cc.pingReplyRcvd();
    }

    /** Publishes the quality of protection the client asked for on the subject. */
    public void publishQop(long senderId, byte qop, ISubject subject)
    {
        try
        {
            // An invalid subject is logged as a warning and not passed back to the sender.
            m_regSub.put(subject, new QOP(qop));
        }
        catch (EInvalidSubjectSyntax e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    public void setUnfilteredStatus(IClientContext cc, boolean unfiltered, boolean log)
    {
        cc.lock();
        try
        {
            markUnfiltered(cc, unfiltered);
            if (log)
                m_logMgr.addEvent(new UnfilteredEvt(cc.getId(), unfiltered), false);
        }
        finally
        {
            cc.unlock();
        }
    }

    /** Like setUnfilteredStatus, but gives up (false) if the client is locked by another thread. */
    public boolean trySetUnfilteredStatus(IClientContext cc, boolean unfiltered, boolean log)
    {
        if (!cc.tryLock())
            return false;
        try
        {
            markUnfiltered(cc, unfiltered);
            if (log)
                m_logMgr.addEvent(new UnfilteredEvt(cc.getId(), unfiltered), false);
            return true;
        }
        finally
        {
            cc.unlock();
        }
    }

    /** Unfiltered subscriptions get every message of their subjects, without the selector. */
    private void markUnfiltered(IClientContext cc, boolean unfiltered)
    {
        synchronized (cc.getSubscriptions())
        {
            for (BrokerSubscription bs : cc.getSubscriptions().values())
                bs.setUnfiltered(unfiltered);
        }
        cc.setDirty(true);
    }

    /** The proxies whose messages to the durable subscriber are in doubt. */
    public void setProxyDoubtStatus(IClientContextWrapper cc, HashSet inDoubtProxyIds)
    {
        BrokerSubscription bs = ((IClientContext)cc).getDurableBrokerSubscription();
        if (bs != null)
            bs.setInDoubtProxies(inDoubtProxyIds);
    }

    /** The routing node name that owns the URL (for HTTP direct routing). */
    public String routingNodeReverseLookup(String url)
    {
        return MgramURLHelper.routingNodeReverseLookup(url);
    }

    // ------------------------------------------------------------------
    // external users
    // ------------------------------------------------------------------

    /** Puts an externally authenticated user (and its group mapping) into the security bean. */
    public void processExternalUsersAndGroupMap(ProgressPasswordUser user)
    {
        if (m_securityBean == null || user == null)
            return;
        try
        {
            // A user the security bean already has is left as it is. A conflicting one is logged.
            m_securityBean.setUser(user);
        }
        catch (EPrincipalExists e)
        {
            // already known to the security bean
        }
        catch (EPrincipalConflict e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Takes an externally authenticated user out of the security bean.
     * @return true if the user was there and is removed
     */
    public boolean removeExternalUserFromSecBean(String uid)
    {
        // Nothing is removed while security is off or the user is unknown; that is reported as
        // false.
        if (m_securityBean == null || uid == null || m_securityBean.getUser(uid) == null)
            return false;
        try
        {
            m_securityBean.delUser(uid);
            return true;
        }
        catch (IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
            return false;
        }
    }

    /**
     * IUser: the user of that name in the security bean, null when there is none or security
     * is off.
     */
    public ProgressPasswordUser getUser(String name)
    {
        return (m_securityBean == null) ? null : m_securityBean.getUser(name);
    }

    // ------------------------------------------------------------------
    // subscriptions
    // ------------------------------------------------------------------

    public void subscribe(SubscribeEvt evt)
        throws EClientNotRegistered, ESecurityPolicyViolation, EOldVirtualClockException,
               EInvalidSubjectSyntax, ParseException
    {
        try
        {
            subscribe(evt, true);
        }
        catch (EInvalidTTLException e)
        {
            // Callers of this overload get a TTL problem as a subject syntax error.
            throw new EInvalidSubjectSyntax(e.getMessage());
        }
    }

    /**
     * Adds the subscription of the event to its client and to the subscription space, then
     * logs the event (its flush sends the reply). The log takes no events while the broker is not
     * active (a replicated broker waiting for its role, or a standby): the reply goes at once then.
     */
    public void subscribe(SubscribeEvt evt, boolean log)
        throws EClientNotRegistered, ESecurityPolicyViolation, EOldVirtualClockException,
               EInvalidSubjectSyntax, EInvalidTTLException, ParseException
    {
        IClientContext cc = lockContext(evt.getClientId());
        if (cc == null)
            throw new EClientNotRegistered(evt.getClientId());
        BrokerSubscription bs;
        boolean isNew;
        try
        {
            // Whether the subscription is new is decided before addSubscription, under the client
            // lock. globalSubscribe needs that answer.
            isNew = cc.getSubscriptions().get(evt.getSubject()) == null;
            bs = addSubscription(cc, evt);
        }
        finally
        {
            cc.unlock();
        }
        // Runs outside the client lock. It does nothing until the broker is started.
        globalSubscribe(bs, isNew);
        if (log && BrokerStateManager.getBrokerStateManager().isActive())
            m_logMgr.addEvent(evt, true);
        else
            evt.localSubscribeDone();
    }

    public void subscribe(SubscribeEvtForSelector evt, boolean log)
        throws EClientNotRegistered, ESecurityPolicyViolation, EOldVirtualClockException,
               EInvalidSubjectSyntax, EInvalidTTLException, ParseException
    {
        subscribe((SubscribeEvt)evt, log);
    }

    /**
     * Subscribes a remote broker's global subscription and waits until the subscribe event is
     * flushed to the log. A request older (by virtual clock) than the subscription already held
     * is refused unless forceOverride. replaceSelectors, when given, replace the selectors of a
     * subscription already held.
     */
    public void subscribeAndWaitForFlush(GSSubscribeEvt evt, boolean log, boolean forceOverride,
                                         String[] replaceSelectors)
        throws EClientNotRegistered, EOldVirtualClockException, ESecurityPolicyViolation,
               EInvalidSubjectSyntax, EInvalidTTLException, ParseException, InterruptedException
    {
        IClientContext cc = lockContext(evt.getClientId());
        if (cc == null)
            throw new EClientNotRegistered(evt.getClientId());
        BrokerSubscription bs;
        boolean isNew;
        try
        {
            BrokerSubscription held = cc.getSubscriptions().get(evt.getSubject());
            isNew = held == null;
            GSVirtualClock clock = evt.getVirtualClock();
            // A held subscription with a later virtual clock refuses an older request, unless
            // forceOverride is set. Equal clocks, or a missing clock on either side, let the
            // request through.
            if (held != null && clock != null && held.hasVirtualClock() && !forceOverride
                && held.getVirtualClock().compareTo(clock) > 0)
            {
                throw new EOldVirtualClockException("subscription " + evt.getSubject()
                    + " has virtual clock " + held.getVirtualClock() + ", request has " + clock);
            }
            bs = addSubscription(cc, evt);
            // The request's clock replaces the one held.
            if (clock != null)
                bs.setVirtualClock(clock);
            // Selectors are replaced only on a subscription that was already held. A new one keeps
            // the event's selector.
            if (held != null && replaceSelectors != null)
                bs.setMessageSelectors(replaceSelectors, new Vector(), new Vector());
        }
        finally
        {
            cc.unlock();
        }
        globalSubscribe(bs, isNew);
        // Unlike subscribe, this logs whether or not the broker is active. waitForFlush blocks the
        // caller until the log has flushed the event.
        if (log)
        {
            m_logMgr.addEvent(evt, true);
            evt.waitForFlush();
        }
        else
            ((SubscribeEvt)evt).localSubscribeDone();
    }

    private BrokerSubscription addSubscription(IClientContext cc, SubscribeEvt evt)
        throws ParseException, EInvalidSubjectSyntax
    {
        // a remote broker's global subscription counts towards its node's merged subscription
        IClientContext nodeCC = isRemoteBrokerGS(cc) ? m_gsMgr.createRemoteNodeCC(cc.getRemoteNode()) : null;
        lockSubscriptionTable();
        try
        {
            ISubject subject = evt.getSubject();
            BrokerSubscription bs = cc.getSubscriptions().get(subject);
            if (bs == null)
            {
                bs = new BrokerSubscription(cc, subject, evt.getLabel());
                cc.getSubscriptions().put(subject, bs);
                // For a remote broker's global subscription, the subscription space gets the
                // node's merged subscription, not this one.
                if (nodeCC != null)
                    mergeGlobalSubscription(nodeCC, bs);
                else
                    m_regSub.put(subject, bs);
                // a durable subscriber's context delivers, restores and stores by its subscription
                if (cc.isDurable())
                    cc.setDurableBrokerSubscription(bs);
                if (InterbrokerHook.isSet())
                    InterbrokerHook.subscribeEvent(bs);
            }
            else
            {
                // The hook is told of the label update before the new label is set on the
                // subscription.
                if (InterbrokerHook.isSet())
                    InterbrokerHook.labelUpdateEvent(bs, evt.getLabel());
                bs.setLabel(evt.getLabel());
            }
            if (evt.getMessageSelector() != null)
            {
                // An event selector replaces all selectors of the subscription with this single
                // one. An event without a selector leaves the existing selectors alone.
                bs.setMessageSelectors(new String[] { evt.getMessageSelector() }, new Vector(), new Vector());
            }
            // Expiry is set only for a positive TTE. Zero or less leaves any expiry already set
            // unchanged.
            if (evt.getTTE() > 0)
            {
                bs.setTTE(evt.getTTE());
                if (m_expiringSubscriptions != null)
                    m_expiringSubscriptions.add(bs, evt.getTTE());
            }
            return bs;
        }
        finally
        {
            unlockSubscriptionTable();
        }
    }

    /**
     * The replies and directed messages to a client ($ISYS.USERS.&lt;operation&gt;.&lt;uid&gt;.&lt;appid&gt;...)
     * reach it through a subscription of its own, as the client binds them on its side.
     */
    private void subscribeDirected(IClientContext cc)
    {
        // One wildcard subscription per client covers every directed subject of its uid and appid.
        ISubject subject = new Subject(SessionConfig.getDirectedSubject(cc.getUid(), cc.getAppid(), "*", "#", "*"));
        lockSubscriptionTable();
        try
        {
            if (cc.getSubscriptions().get(subject) == null)
            {
                Label label = new Label();
                // Non-persistent: directed replies are not stored for the client.
                label.setPersistent(false);
                // replies reach a client also while its delivery is stopped
                label.setNonStop(true);
                // local: the neighbors of a cluster send this broker what is directed to its
                // clients through the broker's own directed subscription
                label.setRouteLimit(1);
                BrokerSubscription bs = new BrokerSubscription(cc, subject, label);
                cc.getSubscriptions().put(subject, bs);
                m_regSub.put(subject, bs);
            }
        }
        catch (EInvalidSubjectSyntax e)
        {
            // The subject is built by the broker from the client's uid and appid. A syntax error
            // here is treated as an assertion failure, not reported to the caller.
            throw new EAssertFailure("directed subject of " + cc.getUid() + "/" + cc.getAppid() + ": " + e, e);
        }
        finally
        {
            unlockSubscriptionTable();
        }
    }

    /** Redo of a subscribe from the store or the log. */
    public void recoverSubscribe(SubscribeEvt evt, Boolean fromDb, boolean onStandby)
        throws EClientNotRegistered, EInvalidSubjectSyntax, EOldVirtualClockException, ParseException
    {
        IClientContext cc = lockContext(evt.getClientId());
        if (cc == null)
            throw new EClientNotRegistered(evt.getClientId());
        try
        {
            // A redo adds the subscription only. Nothing is logged, no reply is sent and no global
            // subscription is made.
            addSubscription(cc, evt);
        }
        finally
        {
            cc.unlock();
        }
    }

    public void unsubscribe(UnsubscribeEvt evt) throws EClientNotRegistered, InterruptedException, EOldVirtualClockException
    {
        doUnsubscribe(evt, true, false);
    }

    /**
     * Unsubscribes on the broker's own account (an expired subscription): the subscription of
     * a durable subscriber that is connected stays.
     * @throws EUserAlreadyConnected if the durable subscriber is connected
     */
    public void unsubscribe(UnsubscribeEvt evt, boolean log)
        throws EClientNotRegistered, InterruptedException, EOldVirtualClockException, EUserAlreadyConnected
    {
        if (!doUnsubscribe(evt, log, true))
            throw new EUserAlreadyConnected("durable subscriber " + evt.getClientId() + " is connected");
    }

    /**
     * @return false if nothing was done because the durable subscriber is connected (only
     * when refuseConnectedDurable)
     */
    private boolean doUnsubscribe(UnsubscribeEvt evt, boolean log, boolean refuseConnectedDurable)
        throws EClientNotRegistered, InterruptedException, EOldVirtualClockException
    {
        IClientContext cc = lockContext(evt.getClientId());
        if (cc == null)
            throw new EClientNotRegistered(evt.getClientId());
        // a durable client that is away goes with its durable subscription, and what it kept
        boolean dropDurable = refuseConnectedDurable && cc.isDurable();
        try
        {
            if (dropDurable && cc.isConnected())
                return false;
            removeSubscription(cc, evt.getSubject());
            // A durable client that is away loses all its remaining subscriptions as well.
            if (dropDurable)
                recoverUnsubscribeAllInternal(cc);
        }
        finally
        {
            cc.unlock();
        }
        if (log)
            m_logMgr.addEvent(evt, true);
        else
            evt.localUnsubscribeDone();
        // Deletion of the durable subscription's stored data starts after the unsubscribe is
        // logged, under that event's sequence number.
        if (dropDurable)
            m_deleteSubMgr.beginDeleteSubscription(cc, evt.getSeqNo(), true, false);
        checkUnregister(cc);
        return true;
    }

    /**
     * Recovery takes back the subscriptions of clients that are not connected; a client that is
     * connected here keeps its own (a standby's admin client, which has the id of the active
     * broker's, while the standby reads the active broker's replication stream). The clients left
     * without subscriptions are unregistered once recovery is done (fixupClientsAfterRecovery).
     */
    public void recoverUnsubscribe(UnsubscribeEvt evt)
        throws EClientNotRegistered, InterruptedException, EOldVirtualClockException
    {
        IClientContext cc = lockContext(evt.getClientId());
        if (cc == null)
            throw new EClientNotRegistered(evt.getClientId());
        try
        {
            if (!cc.isConnected())
                removeSubscription(cc, evt.getSubject());
        }
        finally
        {
            cc.unlock();
        }
        evt.localUnsubscribeDone();
    }

    private BrokerSubscription removeSubscription(IClientContext cc, ISubject subject)
    {
        lockSubscriptionTable();
        try
        {
            BrokerSubscription bs = cc.getSubscriptions().remove(subject);
            if (bs != null)
            {
                // A remote broker's global subscription is taken out of its node's merged
                // subscription rather than out of the space.
                if (isRemoteBrokerGS(cc))
                    unmergeGlobalSubscription(bs);
                else
                    m_regSub.removeSubscription(subject, cc);
                if (m_expiringSubscriptions != null)
                    m_expiringSubscriptions.remove(bs);
                if (InterbrokerHook.isSet())
                    InterbrokerHook.unsubscribeEvent(bs);
            }
            // Only a running broker passes the removal to the global subscription manager.
            // Removals during recovery or shutdown stay local.
            if (bs != null && m_started)
                m_gsMgr.globalUnsubscribe(bs);
            return bs;
        }
        finally
        {
            unlockSubscriptionTable();
        }
    }

    /** The context of a remote broker's global subscriptions (not that of its node). */
    private static boolean isRemoteBrokerGS(IClientContext cc)
    {
        return cc.getRemoteNode() != null && !cc.isRemoteNode();
    }

    /**
     * A remote broker's global subscription is a contributor of its node's merged subscription
     * to the subject, which is the one in the subscription space: the node's context routes what
     * matches to the node.
     */
    private void mergeGlobalSubscription(IClientContext nodeCC, BrokerSubscription bs) throws EInvalidSubjectSyntax
    {
        ISubject subject = bs.getSubject();
        MergedBrokerSubscription mbs = (MergedBrokerSubscription)nodeCC.getSubscriptions().get(subject);
        // The first contributor creates the node's merged subscription, puts it into the space and
        // gets it a global subscription tracker.
        if (mbs == null)
        {
            mbs = new MergedBrokerSubscription(nodeCC, subject, bs.getLabel());
            nodeCC.getSubscriptions().put(subject, mbs);
            m_regSub.put(subject, mbs);
            m_gsMgr.allocateGSTracker(mbs);
        }
        mbs.addSubscription(bs);
    }

    /** The node's merged subscription goes with its last contributor. */
    private void unmergeGlobalSubscription(BrokerSubscription bs)
    {
        MergedBrokerSubscription mbs = bs.getParent();
        // removeSubscription is true when the last contributor leaves. Only then do the merged
        // subscription, its entry in the space and its tracker go.
        if (mbs != null && mbs.removeSubscription(bs))
        {
            mbs.getClient().getSubscriptions().remove(mbs.getSubject());
            m_regSub.removeSubscription(mbs.getSubject(), mbs.getClient());
            m_gsMgr.freeGSTracker(mbs);
        }
    }

    /**
     * A subscription made while the broker runs (not one redone by recovery) goes, where a
     * global subscription rule covers it, to the rule's remote nodes.
     */
    private void globalSubscribe(BrokerSubscription bs, boolean isNew)
    {
        if (m_started)
            m_gsMgr.globalSubscribe(bs, isNew, false, null, null, null, null);
    }

    /** Removes every subscription of the client; the caller holds the client's lock. */
    private void unsubscribeAllInternal(IClientContext cc, Envelope req)
    {
        // The keys are copied because removeSubscription changes the map being walked.
        ArrayList subjects = new ArrayList(cc.getSubscriptions().keySet());
        for (int i = 0; i < subjects.size(); i++)
            removeSubscription(cc, (ISubject)subjects.get(i));
        // Logged, with a flush, only when something was removed.
        if (!subjects.isEmpty())
            m_logMgr.addEvent(new UnsubscribeAllEvt(cc.getId(), req), true);
    }

    public void recoverUnsubscribeAllInternal(IClientContext cc)
    {
        ArrayList subjects = new ArrayList(cc.getSubscriptions().keySet());
        for (int i = 0; i < subjects.size(); i++)
            removeSubscription(cc, (ISubject)subjects.get(i));
    }

    /** Removes the client's subscriptions that are not on system subjects (an unsubscribeAll request). */
    public void unsubscribeAllExternal(long id, boolean log, boolean check, Envelope req)
        throws EClientNotRegistered
    {
        IClientContext cc = lockContext(id);
        if (cc == null)
            throw new EClientNotRegistered(id);
        try
        {
            ArrayList subjects = new ArrayList(cc.getSubscriptions().keySet());
            for (int i = 0; i < subjects.size(); i++)
            {
                ISubject s = (ISubject)subjects.get(i);
                // Subscriptions on system subjects stay, and so does the client's directed one.
                if (!SessionConfig.isSystemSubject(s))
                    removeSubscription(cc, s);
            }
        }
        finally
        {
            cc.unlock();
        }
        // Logged whenever asked, even when no subscription was removed.
        if (log)
            m_logMgr.addEvent(new UnsubscribeAllEvt(id, req), true);
        if (check)
            checkUnregister(cc);
    }

    /** Drops the non-durable subscriptions of a transient client. */
    public void unsubscribeTransient(IClientContext cc)
    {
        // A durable client keeps its subscriptions. The removals of a transient client are not
        // logged.
        if (cc.isDurable())
            return;
        cc.lock();
        try
        {
            recoverUnsubscribeAllInternal(cc);
        }
        finally
        {
            cc.unlock();
        }
    }

    /** The subscriptions of the client whose subject matches the pattern. */
    public Vector subscriptions(long id, String pattern) throws EInvalidSubjectSyntax, EClientNotRegistered
    {
        IClientContext cc = getClient(id);
        ISubject p = new Subject(pattern);
        Vector result = new Vector();
        // The map is iterated under its own monitor.
        synchronized (cc.getSubscriptions())
        {
            for (BrokerSubscription bs : cc.getSubscriptions().values())
            {
                // Matching by intersection, so a wildcard pattern selects every subscription it
                // overlaps.
                if (bs.getSubject().hasIntersect(p))
                    result.add(bs);
            }
        }
        return result;
    }

    public ArrayList getSubscriptions(long id, String pattern) throws EInvalidSubjectSyntax, EClientNotRegistered
    {
        return new ArrayList(subscriptions(id, pattern));
    }

    /** Finds the subscriptions matching a subject. */
    public void subscribers(ISubject subject, BrokerSearchResults bsr)
    {
        m_regSub.get(subject, bsr);
    }

    /** All subscriptions of all registered clients. */
    public Enumeration getAllSubscriptions()
    {
        Vector all = new Vector();
        for (IClientContext cc : getClientContexts())
            all.addAll(cc.getSubscriptions().values());
        return all.elements();
    }

    /** The durable subscription of the client restored from the store, if any. */
    public BrokerSubscription getRecoveredDurableBrokerSubscription(long id)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        return cc == null ? null : cc.getDurableBrokerSubscription();
    }

    /** Adds the users that own durable subscriptions to the vector (once each). */
    public void getDurableSubscriptionUserIds(Vector uids)
    {
        for (IClientContext cc : getClientContexts())
        {
            if (cc.isDurable() && !uids.contains(cc.getUid()))
                uids.addElement(cc.getUid());
        }
    }

    /** Reply listing the durable subscriptions of a user (older reply format). */
    public Message OLDgetDurableSubscriptions(String uid) throws IOException
    {
        Message rep = new Message();
        Vector names = new Vector();
        for (IClientContext cc : getClientContexts())
        {
            if (!cc.isDurable() || !uid.equals(cc.getUid()))
                continue;
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs != null)
                names.add(new Object[] { cc.getAppid(), bs.getSubject().getSubjectString() });
        }
        // Reply format: the count, then an appid and a subject string for each durable
        // subscription.
        rep.writeInt(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            Object[] o = (Object[])names.elementAt(i);
            rep.writeUTF((String)o[0]);
            rep.writeUTF((String)o[1]);
        }
        return rep;
    }

    /** Deletes the durable subscriptions named in the request (user, then count and names). */
    public Message delDurableSubscriptions(Message req) throws IOException
    {
        Message rep = new Message();
        String uid = req.readUTF();
        int count = req.readInt();
        int deleted = 0;
        for (int i = 0; i < count; i++)
        {
            String appid = req.readUTF();
            long id = AddrUtil.stringToClientId(uid, appid);
            IClientContext cc = m_clients.get(Long.valueOf(id));
            // Unknown or connected clients are skipped and not counted. The reply gives only the
            // number deleted.
            if (cc == null || cc.isConnected())
                continue;
            terminateClient(id);
            deleted++;
        }
        rep.writeInt(deleted);
        return rep;
    }

    /** Logs a change of the broker that owns a durable subscription (SMO). */
    public void logDurableSubscriptionSMOUpdate(boolean flush, IClientContextWrapper cc, DurableSMOUpdateEvt evt)
    {
        m_logMgr.addEvent(evt, flush);
    }

    // ------------------------------------------------------------------
    // recovery
    // ------------------------------------------------------------------

    public void redoConnect(long id, ClientSecurityContext csc, boolean interbroker)
    {
        redoConnect(id, csc, interbroker, System.currentTimeMillis());
    }

    /**
     * Redo of a client registration: the context is created (not connected) if not there; a
     * fault-tolerant client's waits for its reconnect (see BaseClientContext.recoveryComplete).
     */
    public void redoConnect(long id, ClientSecurityContext csc, boolean interbroker, long lastConnectedTime)
    {
        synchronized (m_clients)
        {
            IClientContext cc = m_clients.get(Long.valueOf(id));
            if (cc == null)
            {
                cc = createContext(id, csc, null);
                cc.setInterbroker(interbroker);
                cc.setLastConnectedTime(lastConnectedTime);
                cc.setRegistered();
                // A fault-tolerant client's context waits for its reconnect instead of counting as
                // disconnected.
                if (csc.isFaultTolerant())
                    cc.setState(IClientContext.PENDING_RECONNECT);
                m_clients.put(Long.valueOf(id), cc);
            }
        }
        setLastConnectionId(id);
    }

    public void redoUnregister(long id)
    {
        IClientContext cc;
        synchronized (m_clients)
        {
            // Unlike unregister, a redo logs no UnregisterEvt.
            cc = m_clients.remove(Long.valueOf(id));
        }
        if (cc != null)
            cc.setUnregistered();
    }

    public void redoDurableDisconnect(long id, long disconnectTime, boolean replicateOnly)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        // Only a durable client's last connected time is redone; other clients are left alone.
        if (cc != null && cc.isDurable())
            cc.setLastConnectedTime(disconnectTime);
    }

    public void redoDurableSMOUpdate(long id, long previousId, long restoringId)
    {
        IClientContext cc = m_clients.get(Long.valueOf(id));
        BrokerSubscription bs = cc == null ? null : cc.getDurableBrokerSubscription();
        if (bs != null)
        {
            bs.setPreviousBrokerCID(previousId);
            bs.setRestoreToBrokerCID(restoringId);
        }
    }

    public void redoCounter(short category, long value)
    {
        m_counterMgr.redoCounter(category, value);
    }

    /**
     * After recovery, clients left without subscriptions and connection are unregistered (but not
     * a fault-tolerant client, which may resume until its reconnect timeout).
     */
    public void fixupClientsAfterRecovery()
    {
        for (IClientContext cc : getClientContexts())
        {
            // Every context finishes recovery before the check, so the check sees its final state.
            cc.recoveryComplete();
            // Durable and resumable clients stay registered even with no subscriptions.
            if (!cc.isDurable() && !cc.isResumable() && cc.getSubscriptions().isEmpty() && !cc.isConnected())
                redoUnregister(cc.getId());
        }
    }

    /**
     * At a syncpoint the client registry and the subscriptions are written to the store, so
     * that recovery can start from there.
     */
    public void writeSyncSubscriptions(SyncpointLoc spl) throws IOException
    {
        // The write lock keeps every client context unlocked while the registry is written, so
        // each saved client is consistent with its subscriptions.
        m_contextLock.writeLock().lock();
        try
        {
            // one registry transaction: the writes below need its update lock
            m_db.beginRegDBTran();
            try
            {
                for (IClientContext cc : getClientContexts())
                {
                    // Only contexts changed since the last syncpoint are written. The flag is
                    // cleared only after the save succeeds, so a failed save leaves the client
                    // dirty.
                    if (cc.isDirty())
                    {
                        m_db.saveClient(cc, true);
                        cc.setDirty(false);
                    }
                }
                // The syncpoint location is committed in the same registry transaction as the
                // clients, so both are committed together.
                m_db.writeSyncPtLoc(spl);
                m_db.commitRegTran();
            }
            finally
            {
                // Released on every path, also after a failed write or commit.
                m_db.releaseRegDBTran();
            }
        }
        finally
        {
            m_contextLock.writeLock().unlock();
        }
    }

    /** The standby broker writes the same records from its replicated state. */
    public void writeSyncSubscriptionsStandby(SyncpointLoc spl) throws IOException
    {
        writeSyncSubscriptions(spl);
    }

    public String toString()
    {
        return "AgentRegistrar[" + m_collective + ", clients=" + m_clients.size() + "]";
    }
}
