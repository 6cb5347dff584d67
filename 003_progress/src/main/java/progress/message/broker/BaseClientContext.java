package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.gr.RouterManager;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.SessionConfig;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.Label;
import java.util.Iterator;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.MgramTrace;
import java.util.HashSet;
import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.ISubject;
import progress.message.zclient.SecurityLogic;
import java.util.Hashtable;
import progress.message.zclient.ISubjectFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import progress.message.client.EConnectFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.IResumeCredentials;
import java.util.List;
import progress.message.client.EGeneralException;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.Message;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import progress.message.client.EIntegrityCompromised;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.FastVector;
import progress.message.util.server.EpochClock;
import progress.message.util.server.LongHolder;
import progress.message.zclient.IFlowControllableOutputQueue;

public class BaseClientContext
    extends     DebugObject
    implements  IClientContext
{
    /**
     * waitForOffloadedMsgs keeps waiting while this is locked.
     */
    private OffloadedMsgRestoreLock m_offloadedMsgRestoreLock = new OffloadedMsgRestoreLock();

    private static final boolean DEBUG_SECURITY_GUAR = false;

    private static final String SKIPPING_RESTORE_NO_MESSAGES_IN_DB = ": Skipping restore because no messages are in db";
    private static final int DEFAULT_SUBJECT = -1;
    private static final String SONIC_MQ_MF = "SonicMQ/mf/";
    private static final String SONIC_MQ_MF_JNDICLIENT = SONIC_MQ_MF + "JNDICLIENT/";
    private static final String SONIC_MQ_MF_JMXCLIENT = SONIC_MQ_MF + "JMXCLIENT/";

    private static final String OFFLOADING = "Offloading";
    private static final String COMMA_SPACE = ", ";

    private long m_disconnectTimerId;  // set after the timer is requested

    IClientContext m_delegator;
    protected static volatile AgentRegistrar s_reg;
    protected static volatile TransactionMgr s_txnmgr;
    private static volatile LogManager s_logmgr;
    private static volatile InitRestoreFlowController s_initRestoreFC;

    private boolean         disconnectPending = false;

    // A state > 1 indicates the CC is actively connected.
    protected volatile int  m_state;

    private MsgRestorer m_msgRestorer;
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;
    private MsgRestorePos m_msgRestorePos;

    /** Whether messages for this client may still be in the db */
    private boolean       m_msgsInDb=true;
    private boolean       m_restoreNonDurableMsgs=true;
    /** set to false once we get first non-durable message and db contains no more guaranteed
     * messages, allows the skipping of db lookups.
     */
    private boolean       m_hasGuarMsgsInDB=true;

    /*
        Variable to track number of msgs being saved. The value of
        this variable is protected by synching on the CC's sync object.
    */
    protected int       m_msgSavesInProgress;
    /*
        Subset of m_msgSavesInProgress whose dispatch was held pending
        written notification.
    */
    private int         m_msgSavesBeforeWaitQueueInProgress;
    /*
        max seq no associated with m_msgSavesBeforeWaitQueueInProgress.
    */
    private long       m_maxSeqNoSavedBeforeWaitQueue = -1;
    /** Virtually stored messages are not actually saved to
     * the db before the client disconnects. This is used
     * to determine when it is safe to enter doubt mode
     * for durables.
     */
    protected int       m_msgPostponedSavesInProgress;

    /** Subset of m_msgSavesInProgress which is used when the
        outqueue overflows and messages are routed to a remote broker
     */
    protected int       m_msgSavesForRemoteBrokerInProgress;

    /** a subset of the messages saved to the db as part of br-send via the offloadedMessages
        on the remote broker with the intention of adding them to the offloaded queue
     */
    protected int       m_msgsToBeAddedToOffloadedQueue;


    private MsgRestorePos m_remoteMsgRestorePos;

    private ClientConnectParms m_clientConnectParms;
    private Vector      m_inDoubtTxns;

    protected ClientContextMgramQueue m_outQueue;

    // a registered client may send multiple start requests. These occur
    // in the JMS client when multiple receivers are created for the same
    // CC instance. These start requests may be sent prior to the start of
    // the service thread, and hence all start requests must be recorded
    // prior to the service thread starting AND a start ack message generated
    // for each start request IF the client has requested them. However,
    // the actual start processing must only occur once.
    private Vector      m_startReqs = new Vector();

    // By default the m_flowController is NULL at instance creation time
    protected IFlowController m_flowController = null;

    // By default the publish limiter is null at instance creation time and must
    // be set by the appropriate path to correct value once message is received that
    // requires us to enforce publish rate limiting. Once set, it is never destroyed
    // until the cc itself does.
    protected PublishLimiter m_pubLimiter = null;

    long m_id;
    /**
     * Boxed once in the constructor so getIdAsLong returns the same object each time.
     */
    Long m_idAsLong;
    protected ClientSecurityContext m_secctx;

    // Points to the client's connection when it is connected
    AgentConnection m_connection;

    /**
     * the set of subscriptions to queues or topics
     * including both durable and non-durable.
     * Access to this table must be synchronized to avoid ConcurrentModificationExceptions.
     */
    private SubscriptionsTable m_subscriptions;

    // Thread, if any, that holds the lock taken by lock()
    Thread m_lockHolder;
    int m_lockCount;

    // true if a disconnect sequence is underway - set very early
    // during the disconnect sequence
    boolean m_disconnecting;

    // reason for disconnecting client (may be different than the cause
    // for last of multiple disconnects).
    int m_disconnectReason;

    // This is an incoming interbroker connection and NOT a REMOTE_BROKER
    boolean m_isInterbroker;

    // This is a REMOTE_BROKER connection
    boolean m_isRemoteBroker;

    // This indicates that the CC is associated with JMS session
    boolean m_isJMSSession = false;

    // This indicates that the CC is associated with JMS connection
    boolean m_isJMSConnection = false;

    // this indicates if the CC is associated with a JMS QueueReceiver
    boolean m_isJMSQueueReceiver = false;

    // this indicates if the CC is associated with a JMS QueueBrowser
    boolean m_isJMSQueueBrowser = false;

    // this indicates if the CC is associated with a JMS Topic Subscriber
    boolean m_isJMSTopicCC = false;

    // this indicates if the CC is associated with a JMS Topic regardless if it is
    // shared or not but not if it is durable
    boolean m_isJMSTopic = false;

    // this indicates if the CC is that of a JMS Durable Subscription
    boolean m_isJMSDurable = false;

    /** this connection supports routing to a remote node
     *
     */
    boolean m_isRemoteNode = false;
    private String m_remoteNode = null;  // the target node name
    public String getRemoteNode() {
        return m_remoteNode;
    }
    public void setRemoteNode(String remoteNode) {
        this.m_remoteNode = remoteNode;
    }



    // contains entries describing merge patterns for Durable sub
    // when duplicates are seen as a result of reconnect/resend
    // starting at the first message to be received. These encode
    // "batches" of messages that were all resent having been
    // received at servers A and B.  Entries are added as necessary
    // and removed as soon as the first message in a *contiguous*
    // resent sequence is received. Used to avoid having to look up
    // every received message id in the seen table when processing
    // resent messages.
    private LongHashTable m_mergeTable = new LongHashTable(10);

    // contains electronic disconnect batch ids of batches that have
    // been seen during connection processing. When a request to
    // process a stop message is received, the corresponding batch id
    // is removed from the list.
    // Table(BatchID) -> Object containing affected CWADS SelKey and
    // table of message ids seen in the batch
    private Map             m_batchIDTable = new HashMap();
    // used to count the number of publisher threads dispatching concurrently
    // with each other and concurrently with other Server threads
    private int            m_dispatchCount = 0;  
    private Object        m_dispatchCountSyncObject = new Object();

    // pre-checker for determining whether or not to send an
    // orphaned message to a remote broker.
    private IExpirePrecheck m_preChecker = null;

    //properties for Log Update
    /** The log entries that could be potentially replayed, i.e. the properties should match the subscription */
    protected Vector m_logMsgsExpectedIds = new Vector();


    /** this array contains log messages that should be re-enqueued into the
     * out queue when we can restore messages
     */
    protected Vector m_msgsToReenqueue = new Vector();



    // one-way calendar time at which the context was created
    // (for debugging etc).
    private final long m_creationTime = System.currentTimeMillis();

    // the last time this CC transitioned into a connected state.
    private long m_lastConnectedTime = -1;

    // the last time this CC changed state.
    private long m_lastStateChangeTime = -1;

    private volatile long m_maxDeletedMsgId = -1;

    // determines the ackMode as specified in the CSC.
    private volatile short m_ackMode = -1;

    private boolean m_restoringOffloaded = false;

    private boolean m_waitingForRestoreSpace = false;

    public void setRestoringOffloaded(boolean restoringOffloaded) {
        m_restoringOffloaded = restoringOffloaded;
    }

    public boolean getRestoringOffloaded() {
        return m_restoringOffloaded;
    }

    private GroupSubscriptionClientContext m_groupSubCC = null;
    private boolean m_groupOffloadCancelled = false;

    private IPTPFlowControlHandler m_ptpFlowControlHandler = null;   
    private CCSizeTracker m_ccSizeTracker = null;

    private CCFlowControlTracker m_CCFlowControlTracker;
    
    private boolean DEBUG1;

    private final GuarDoubtManager m_guarDoubtManager = new GuarDoubtManager();


    private Vector m_resumableSocketIds = new Vector();

    private boolean m_sentOffloadingStartedEvent = false;

    private Object m_ftdNotificationSyncObj = new Object();

    private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();
    private boolean m_rebuildSubjectAckMapOnResume = false;

    private ArrayList m_diagnostics = null;

    protected final Object m_syncObj;
    
    /**
     * In this class the CWADS broker setters do nothing and the getters always return null.
     */
    public void setCWADSActiveBroker(IClientContext brokercc,
                                     boolean SMOtoNonSMODowngrade)
    {
    }

    public IClientContext getCWADSActiveBroker()
    {
        return null;
    }

    /**
     * Final, so no subclass can store a durable subscription here. A call is logged as a warning
     * assertion and otherwise ignored.
     */
    public final void setDurableBrokerSubscription(BrokerSubscription bs)
    {
     BrokerComponent.logMessage(
                  new EAssertFailure("ATTEMPT to set durable subscription for a non durable client"),
                          BrokerComponent.getLevelWarning());
    }

    public final BrokerSubscription getDurableBrokerSubscription()
    {
        return null;
    }


    public IClientContext getCWADSPreviousBroker()
    {
        return null;
    }
    public void setCWADSPreviousBroker(IClientContext prevbroker)
    {

    }

    public void setCWADSRestoringBroker(IClientContext brokercc)
    {

    }

    public IClientContext getCWADSRestoringBroker()
    {
        return null;
    }


     private static Object s_dummyObj = new Object();
    

    private int     m_expiredMsgsPendingCount = 0;

    private long m_inDoubtTime = -1;    

    /** has the cc been modified and needs an UpdateClientRecord to be persisted accordingly. */
    private boolean m_dirty;

    /** Is there a ping pending useful for fault tolerance */
    private boolean m_pinging;  // set true on ping and false with ping response

    /**
     * Adds count unsynchronized.
     */
    public void updateExpiredMsgsPending(int count)
    {
        m_expiredMsgsPendingCount += count;
    }

    /**
     * Always null in this class.
     */
    public BrokerSubscription getSelectorSubscription()
    { return null; }

    public SubscriptionsTable getSubscriptions() { return m_subscriptions; }

    private volatile boolean m_preparedDisconnect = false;
    private volatile boolean m_isResumable = false;
    private boolean m_disconnectExpired = false;



    private IMessageProtection m_mp;

    IMessageProtection getMessageProtection() {
        return m_mp;
    }

    private boolean m_flowToDiskIsSupported = false;
    private int m_flowToDisk = 0;  // 0 indicates use the broker default
    public int getFlowToDisk() { return m_flowToDisk; }
    public void setFlowToDisk(int flowToDisk) { this.m_flowToDisk = flowToDisk; }
    /**
     * Returns false for the broker's own client id and for interbroker CCs, and whenever the appid
     * did not declare flow-to-disk support. Otherwise m_flowToDisk 1 forces it on, 2 forces it
     * off, and 0 or any other value falls back to Config.FLOW_TO_DISK.
     */
    public boolean useFlowToDisk()
    {
        if (m_id == s_reg.getId() || m_delegator.isInterbroker())
             return false;  // we dont need persistence for "our own" clients

        if(!m_flowToDiskIsSupported)
        {
            // this disallows attempts to use this feature with a client that does
            // not explicitly declare its intent to use it in the CSC's appid
            return false;
        }

        if(m_flowToDisk == 0)
        {
            return Config.FLOW_TO_DISK; // broker default
        }
        else if(m_flowToDisk == 1)
        {
            return true;
        }
        else if(m_flowToDisk == 2)
        {
            return false;
        }
        else
        {
            return Config.FLOW_TO_DISK; // broker default
        }
    }



    private int m_dbOverflowChecks = 0;
    private volatile boolean m_completedDbOverflowChecks = false;

    public int getDbOverflowChecks() { return m_dbOverflowChecks; }
    public void setDbOverflowChecks(int value) { this.m_dbOverflowChecks = value; }
    public void stopDbOverflowChecks() {
        m_completedDbOverflowChecks = true;
    }

    /**
     * Only actively connected JMS session CCs check, and only until stopDbOverflowChecks() is
     * called. Note the mapping differs from flow-to-disk: 2 means broker default, 1 on, and 0 or
     * any other value off.
     */
    public boolean performDbOverflowChecks()
    {
        if(!m_isJMSSession)
        {
            // only JMS session clients perform db overflow checks
            return false;
        }

        if (m_completedDbOverflowChecks)
            return false;

        if(!m_delegator.isActivelyConnected())
            return false;

        if(m_dbOverflowChecks == 2)
        {
            return Config.CHECK_DB_SIZE_ON_PUBLISH; // broker default
        }
        else if(m_dbOverflowChecks == 1)
        {
            return true;
        }
        else if(m_dbOverflowChecks == 0)
        {
            return false;
        }
        else
        {
            return false;
        }
    }


    /**
     * Sets the statics shared by every context. useFlowToDisk, setRemoteBroker, lock and the
     * remote-node lookups all read s_reg, so this must run before any of them.
     */
    static void initClass(AgentRegistrar reg)
    {
        s_reg = reg;
        s_logmgr = reg.getLogManager();
        s_txnmgr = reg.getTransactionMgr();
        s_initRestoreFC = reg.getInitRestoreFC();
        ClientContextMgramQueue.setMsgSaver(reg.getMsgSaver());
    }


    public BaseClientContext(long clientId,
                             ClientSecurityContext csc,
                             AgentConnection connection)
    {
        this(clientId, csc, connection, null);
    }
    
    /**
     * Construction order matters here. m_subscriptions must exist before setDelegator, which locks
     * and walks it. m_syncObj is taken from m_delegator afterwards, so with a wrapper the wrapper
     * object is the monitor for every synchronized CC call, and with no wrapper it is this
     * instance.
     */
    public BaseClientContext(long clientId,
                             ClientSecurityContext csc,
                             AgentConnection connection, 
                             IClientContextWrapper delegator ) {
        debugName("BaseClientContext");
        // Bit 0x40 of debugFlags enables this extra debug level.
        DEBUG1 = (debugFlags & 0x40) > 0;

        // This object is used for synch of all CC method calls
        m_subscriptions= new SubscriptionsTable();
        setDelegator(delegator);
        m_syncObj = m_delegator;
        m_state = DISCONNECTED;
        m_id = clientId;
        m_idAsLong = new Long(m_id);

        m_secctx = csc;
        this.assignConnection(connection);

        m_lockHolder = null;
        m_disconnecting = false;
        m_disconnectReason = -1;
        m_disconnectExpired = false;
        m_isRemoteBroker = false;

        if (csc != null)
        {
            String appId = csc.getAppid();
            this.m_remoteNode = RouterManager.getRemoteNodeFromGSAppID(appId);

            // determine if this CC is a Durable Subscription or not
            // to do this we check to see if the AppID string starts with
            // the string $DURABLE$
            if (appId.startsWith("$DURABLE$"))
            {
                if (DEBUG) debug("CWADS_DEBUG: creating new BaseClientContext for Durable Subscription \n appid = " +
                                 csc.getAppid() + "\n uid   = " + csc.getUid());
                m_isJMSDurable = true;
            }

            // determine if this cc is a part of Session->Producer->Destination
            else if (appId.indexOf("$SESSION$") > 0)
            {
                m_isJMSSession  = true;
            }
            else if (appId.indexOf("$QR$") >= 0)
            {
                m_isJMSQueueReceiver = true;
            }
            else if (appId.indexOf("$QB$") >= 0)
            {
                m_isJMSQueueBrowser = true;
            }
            else if (appId.indexOf("$CONNECTION$") >= 0)
            {
                m_isJMSConnection = true;
            }
            else if (appId.indexOf("$CC$$TS$") >= 0)
            {
                m_isJMSTopicCC = true;
            }
            else if (appId.indexOf("$NONDURABLE$") >= 0)
            {
                m_isJMSTopic = true;
            }
            else if (RouterManager.isRemoteNodeGSAppID(appId))
            {
                m_isRemoteNode = true;
            }

            // Flow-to-disk is only possible when the appid declares it; see useFlowToDisk.
            m_flowToDiskIsSupported = SessionConfig.isFlowToDiskSupported(appId);
        }

        // Created after setDelegator so the queue is bound to the delegator, not necessarily this
        // instance.
        m_outQueue = new ClientContextMgramQueue(m_delegator);
        m_msgRestorePos = new MsgRestorePos();           // For durables
        m_remoteMsgRestorePos = new MsgRestorePos();    // For interbroker clients

        // If message protection cannot be created, the error is logged as severe and construction
        // fails with EAssertFailure.
        if (Config.ENABLE_QOPSECURITY) {
            try {
                m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
            } catch (Exception e) {
                SessionConfig.logMessage(e, SessionConfig.getLevelSevere());
                throw new EAssertFailure(e);
            }
        }

    }

    /**
     * A null wrapper makes this instance its own delegator. If the delegator is unchanged nothing
     * is touched. Otherwise the out queue, the size tracker and every subscription are repointed
     * so callbacks go through the new delegator. During construction m_outQueue and
     * m_ccSizeTracker are still null, so only subscriptions are updated.
     */
    public final void setDelegator(IClientContextWrapper ccw) {
        IClientContext oldDelegator = m_delegator;
        if (ccw != null)
            m_delegator = ccw;
        else 
            m_delegator = this;
        if (m_delegator == oldDelegator)
            return;
        
        if (m_outQueue != null) {
            m_outQueue.setCC(m_delegator);
        }
        if (m_ccSizeTracker != null) {
            m_ccSizeTracker.setCC(m_delegator);
        }
        synchronized (m_subscriptions) {

            if (m_subscriptions != null) {
                Enumeration subs = m_subscriptions.elements();
                while (subs.hasMoreElements()) {
                    BrokerSubscription sub = (BrokerSubscription)subs.nextElement();
                    if (DEBUG)
                        debug("Updating subsciption reference: " + sub + " to point to: " + m_delegator);
                    sub.setClient(m_delegator);
                }
            }
        }
        
    }
    
    /**
     * Returns null when this instance is its own delegator, never this.
     */
    public IClientContextWrapper getDelegator() {
        return m_delegator == this ? null : (IClientContextWrapper)m_delegator;
        
    }
    
    /**
     * determine should we return true or false based on connection state
     */


    public boolean isConnected()
    {
        switch (m_state)
        {
            // States -1 and 0 are never connected; every state above 1 is.
            case UNREGISTERED:             // unregistered
            case DISCONNECTED:              // new
                return false;

            // State 1 is a disconnected CC awaiting reconnect; it counts as connected only while
            // resumable.
            case PENDING_RECONNECT:
                // a disconnected CC only counts as connected while resumable
                return (m_isResumable) ? true : false;

            default:
                return true;
        }
    }

    /*
     * Determine if queue processing can be performed while 
     * we are in this state
     */
    public boolean isActivelyConnected()
    {
        return (m_state > PENDING_RECONNECT);
    }

    public int getState() {
        return m_state;
    }

    /**
     * determine if a client is started ie just like isConnected but requires the active state
     */
    public boolean isStarted() {
        // Only state 8 counts as started, a stricter test than isActivelyConnected.
        if (m_state == STARTED) {
            return true;
        }
        return false;
    }

    public PublishLimiter getPublishLimiter() {
        return m_pubLimiter;
    }

    public void setPublishLimiter(PublishLimiter pubLimiter) {
        m_pubLimiter = pubLimiter;
    }

    /**
     * Retrieve a value indicating whether this client is
     * an interbroker connection or not.
     * WARNING -- this value may be too specific, i.e. an
     * interbroker connection appears to behave much like
     * any other client but with some specific features
     * having been added to determine proper behavior
     * in some corner scenarios. In a true distributed
     * broker architecture, this should not be necessary.
     */
    public boolean isInterbroker()
    {
        return m_isInterbroker;
    }
    /**
     * The argument is ignored; this always clears the interbroker flag.
     */
    public void setInterbroker(boolean val) {
        //isRemoteBroker() better be true
        //we turn off isInterbroker
        m_isInterbroker = false;
    }

    /**
     * get's the connection associated with this client
     * @return The client's connection
     */
    public AgentConnection getConnection()
    {
        return m_connection;
    }

    /**
     * returns true if this is a remote broker client
     */
    public boolean isRemoteBroker()
    {
        return m_isRemoteBroker;
    }

    /**
     * return whether the client is associated with a JMS Session
     */
    public boolean isJMSSession()
    {
        return m_isJMSSession;
    }

    /**
     * return whether the client is associated with a JMS Connection
     */
    public boolean isJMSConnection()
    {
        return m_isJMSConnection;
    }

    /**
     * return whether this instance is a HTTP direct connection
     */
    public boolean isHTTPDirect()
    {
        return false;
    }

    /**
     * Always false in this class.
     */
    public boolean isDurable()
    {
        return false;
    }


    /**
     * a routing node
     **/
    public boolean isRemoteNode() {
        return m_isRemoteNode;
    }

    /**
     * indicates whether the connection is managing a topic subscription.
     */
    public boolean isJMSSubscriber() {
        return m_isJMSTopic || m_isJMSDurable;
    }

    /**
     * return the target node name for a remote node subscription
     * */

    public String getTargetNodeName() {
        if (m_isRemoteNode) {
            return m_remoteNode;
        }
        return null;
    }


    /**
     * return the node name associated with this remote broker cc.
     */
    public String getNodeNameForRemoteBroker() {
        if (m_isRemoteBroker) {
            return s_reg.getRouterManager().getRemoteBroker(m_id).getNodeName();
        }
        return null;
    }


    /**
     * simple accessor to the agent queue destination that is 
     * consuming this connection's messages
     */
    public IAgentQueue getLocalQueue() {
        if (m_isRemoteNode) {
            return s_reg.getQueueProc().getRoutingQueue();
        }
        else {
            return null;
        }
    }    
    
    /**
     * return the name of the local queue that is
     * associated with this remote node
     * @return The name of the routing queue
     */
    public String getLocalQueueName() {
        // When the routing queue is not available, the fixed routing queue name is returned
        // instead; non-remote-node CCs get null.
        if (m_isRemoteNode) {
            IAgentQueue iaq = s_reg.getQueueProc().getRoutingQueue();
            if (iaq != null) {
                return iaq.getQueueName();
            } else {
                return "SonicMQ.routingQueue";
            }
        }
        return null;
    }
    

    /**
     * return whether this instance is managing a browser of a queue
     */
    public boolean isQueueBrowser()
    {
        return m_isJMSQueueBrowser;
    }

    /**
     * return whether this instance is managing a receiver of a queue
     */
    public boolean isQueueReceiver()
    {
        return m_isJMSQueueReceiver;
    }

    /**
     * Remote broker CCs get the orphaned-message precheck on their out queue. Requires initClass
     * and a constructed out queue.
     */
    public void setRemoteBroker()
    {
        m_isRemoteBroker = true;
        m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();
        m_outQueue.setExpirePrecheck(m_preChecker);
        if (DEBUG) debug(" is a RemoteBroker");
    }

    public boolean isDirty() {
         return m_dirty;
     }
     public void setDirty(boolean d) {
         this.m_dirty = d;
     }

    public Principal getPrincipal()
    {
        return m_secctx.getPrincipal();
    }


    public ClientSecurityContext getCSC() {
        return m_secctx;
    }

    public void setCSC(ClientSecurityContext csc) {
        this.m_secctx = csc;
    }


    /**
     * return a reference to the flow controller
     */
    public IFlowController getFlowController()
    {
        return m_flowController;
    }

    /**
     * Indicate that this CC is unregistered with its NMS.
     * No need to bother waiting for and processing the CC's
     * Server thread if we have already disconnected it.
     * There are some operations on the CC that can result
     * in a messages being published before the Server thread
     * sees its INTERNAL_TERMINATE message and finishes processing --
     * this state allows checking for the CC's validity before processing
     * for those cases.
     */
    public void setUnregistered()
    {
        synchronized (m_syncObj)
        {
            m_delegator.setState(UNREGISTERED);
            if (m_secctx != null)
            {
                String uid = retrieveUid();
                ClientContextTracker.getClientContextTracker().decreseClientContextUsageCount(uid);
            }
        }

        if(m_delegator.isGroupSubscriptionMember())
        {
            m_groupSubCC.notifyGroup();
        }
    }

    /**
     * Each registration adds one usage for the uid, balanced by setUnregistered. Topic CCs get a
     * size tracker only if the delegator does not already have one.
     */
    public void setRegistered()
    {
        if (m_secctx != null)
        {
            String uid = retrieveUid();
            ClientContextTracker.getClientContextTracker().increaseClientContextUsageCount(uid);
        }
        if((m_isJMSTopic || m_isJMSTopicCC) && (m_delegator.getCCSizeTracker() == null))
        {
            m_ccSizeTracker = new CCSizeTracker(m_delegator);
        }
    }

    private String retrieveUid() {
        return m_secctx.getUid();
    }

    /**
     * return whether this CC instance is unregistered
     */
    public boolean isUnregistered()
    {
        synchronized (m_syncObj)
        {
            return (m_state==UNREGISTERED);
        }
    }

    public boolean isDisconnected()
    {
        return !isConnected();
    }

    public boolean isPendingReconnect()
    {
        return m_state == PENDING_RECONNECT;
    }


    public boolean isResumable(){
        return this.m_isResumable;
    }

    public long getTimerId()
    {
        return m_disconnectTimerId;
    }

    /**
     * m_msgSavesInProgress is guarded by m_syncObj.
     */
    public int getSavesInProgress()
    {
        synchronized (m_syncObj)
        {
            return m_msgSavesInProgress;
        }
    }

    public String getUid()
    {
        return m_secctx.getUid();
    }

    public String getAppid()
    {
        return m_secctx.getAppid();
    }

    public long getId()
    {
        return m_id;
    }
    
    public Long getIdAsLong() {
        return m_idAsLong;
    }

    /**
     * The reason for disconnecting, e.g. cleanly disconnected
     * by client or temporary failure between server and client.
     * <p>
     * Note this value normally reflects the cause of the last disconnect,
     * however it can be set to another reason value, as the variable can be
     * "hijacked" so duplicate disconnect processing can be ignored.
     * @return disconnect reason
     */
    public int getDisconnectReason()
    {
        return m_disconnectReason;
    }

    public void setDisconnectReason(int disconnectReason){
        m_disconnectReason = disconnectReason;
    }

    /**
     * No-op when no connection is assigned.
     */
    public void closeAgentConnection() {
        if (m_connection != null) {
            m_connection.close(getChannel());
        }
    }
    public void killAgentConnection() {
        if (m_connection != null) {
            m_connection.kill(getChannel());
        }
    }

    /**
     * Describes this client context by id, uid and appid.
     * @return description of the client context
     */

    public String toString()
    {
        if (m_secctx != null)
            return "BaseClientContext " +m_id+":"+ m_secctx.getUid()+":"+m_secctx.getAppid();
        return "BaseClientContext " +m_id;
    }

    /**
     * Remote node and remote broker CCs do not track publisher dispatches, so notify, undo and
     * wait are all no-ops for them.
     */
    private boolean maintainsPubDispatchCount()
    {
        if (m_delegator.isRemoteNode() || m_delegator.isRemoteBroker())
        {
            return false;
        }
        return true;
    }

    /** Called by publisher to notify a sending CC that the publisher is
     *  going to be dispatching 1 message to this client.
     */
    public final void notifyPubDispatch()
    {
        notifyPubDispatch(1);
    }

    /** Called by publisher to notify a sending CC that the publisher is
     *  going to dispatch the given number of messages to the given client.
     */
    public final void notifyPubDispatch(int count)
    {
        if(!maintainsPubDispatchCount())
            return;

        synchronized (m_dispatchCountSyncObject)
        {
            m_dispatchCount += count;
        }
    }

    /** Called by publisher after it fails to dispatch a
     * message it notified.
     */
    public void undoPubDispatch()
    {
        if(!maintainsPubDispatchCount())
            return;

        synchronized (m_dispatchCountSyncObject)
        {
            // Kept only for the diagnostic report if the count underflows.
            int orig = m_dispatchCount;
            m_dispatchCount--;
            if(m_dispatchCount<0) {
                debugNegativeDispatchCount(orig,1,null,null);
                m_dispatchCount=0;
            }
            notifyDispatchCountSyncObject();
        }
    }

    /** Called by publisher to wait until all notified dispatches
     *  to this client are done.
     */
    public void waitForPubDispatches()
    {
        boolean interrupted = false;
        if(!maintainsPubDispatchCount())
            return;

        synchronized (m_dispatchCountSyncObject)
        {
            while (m_dispatchCount > 0)
            {
                try
                {
                    m_dispatchCountSyncObject.wait();
                }
                catch (InterruptedException ie)
                {
                    interrupted = true;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }


    /**
     * Waits on m_syncObj until offloaded pub/sub messages exist, restoring is allowed, and the
     * restore lock is free, or until timeout ms have passed since entry. Each wait uses the full
     * timeout, and the loop ends once elapsed time reaches it. For a group subscription whose
     * offload was cancelled, or whose restorer is gone or exiting, it returns false at once. The
     * condition is checked both inside the loop and after it.
     */
    public boolean waitForOffloadedMsgs(int timeout)
        throws InterruptedException
    {
        /*
         * Return true if after the wait there are offloaded messages
         * that can be restored.
         */
        boolean moreMessages = true;

        synchronized (m_syncObj)
        {
            long start = System.currentTimeMillis();
            while(    (m_outQueue.getOffloadedPubSubQueue().isEmpty()  ||
                       ! okToRestoreOffloadedMessages()                ||
                       m_offloadedMsgRestoreLock.isLocked() )
                   )
            {
                // Checked before each wait, so a cancelled group restore never blocks.
                if ( m_delegator.isGroupSubscription() &&  (m_groupOffloadCancelled || m_offloadedMsgRestorer == null ||
                                                            m_offloadedMsgRestorer.isRestorerExiting()))
                    return false;

                m_syncObj.wait(timeout);
                long now = System.currentTimeMillis();
                if(now-start >= timeout)
                    break;
            }

            if ( m_delegator.isGroupSubscription() &&  (m_groupOffloadCancelled || m_offloadedMsgRestorer == null ||
                                                        m_offloadedMsgRestorer.isRestorerExiting()))
                return false;

            // Re-evaluated under the lock, so the result reflects state after the last wakeup, not
            // the loop exit reason.
            moreMessages = ! (m_outQueue.getOffloadedPubSubQueue().isEmpty()) && okToRestoreOffloadedMessages();
        }
        return moreMessages;
    }

    public final Object getSyncObj() {
        return m_syncObj;
    }

    /** be careful when using this method !!!! */
    public void lock()
    {
        boolean interrupted = false;
        synchronized (m_syncObj)
        {
            Thread t = Thread.currentThread();

            // check if we already hold lock
            if (m_lockHolder == t)
            {
                // recursive lock
                m_lockCount++;
                return;
            }

            // wait until lock is avail.
            while (m_lockHolder != null)
            {
                try
                {
                    m_syncObj.wait();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }

            // set lock and count to 1
            m_lockHolder = t;
            m_lockCount = 1;
        }  //end synchronized

        s_reg.lockContext();

        if (interrupted)
            Thread.currentThread().interrupt();
    }


    public void unlock() throws IllegalMonitorStateException
    {
        boolean unlockRegistrarContext = false;

        synchronized (m_syncObj)
        {
            if (DEBUG)
                debug(m_delegator + " unlock() called");

            // Only the holding thread may unlock. Each call undoes one tryLock, and the lock is
            // released only when the count reaches 0.
            if (m_lockHolder != Thread.currentThread())
                throw new IllegalMonitorStateException("ClientContext.unlock() without lock(), id " + m_id);

            if (--m_lockCount == 0)
            {
                m_lockHolder = null;
                unlockRegistrarContext = true;
                // Wakes threads waiting on m_syncObj now that no thread holds the lock.
                m_syncObj.notifyAll();
            }
        }

        // release the AgentRegistrar context lock once the last hold is gone
        if (unlockRegistrarContext)
            s_reg.unlockContext();

        if (DEBUG)
            debug(m_delegator + " unlocked");
    }


    public boolean tryLock() {
        synchronized (m_syncObj)
        {
            // Reentrant. The holder just bumps the count. Another thread gets false at once
            // without blocking, and the registrar is not asked while some thread already holds
            // this context.
            Thread t = Thread.currentThread();

            if (m_lockHolder == t) {
                m_lockCount++;
                return true;

            } else if (m_lockHolder == null && s_reg.tryLockContext()) {
                // order is important: must lock context first, then locker.
                m_lockHolder = t;
                m_lockCount = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Converts a persistent message for a remote broker, interbroker or XOnce
     * context to a QueueMsgSendEvt and adds it to the log manager; any other
     * message is sent directly.
     *
     * @param m, IMgram to be sent.
     * @param opts, any options to apply to the queue msg.
     * @returns the result code of the send.
     */
    public int xOnceQSend(IMgram m, Label opts, boolean isTempQueue)
    {
        // Only JMS-persistent messages for remote broker, interbroker or XOnce contexts take the
        // log path. Everything else goes straight to the delegator's send.
        if(m.isJMSPersistent() &&
            (m_delegator.isRemoteBroker() ||
                m_delegator.isInterbroker() ||
                m_delegator.isXOnce()))
        {
            if (DEBUG)
                debug(this + ": in xOnceQSend(Mgram), persistent, " + m.getGuarenteedTrackingNum());

            boolean deliverOnFlush = true;
            // XOnce contexts don't wait for the log flush unless XOnce recovery is on
            if( m_delegator.isXOnce() &&
                ! Config.XONCE_RECOVERY )
                deliverOnFlush = false;

            // XOnceClientContext and those ccs not in a valid state should reject the message.
            switch (m_delegator.getState())
            {
                case INIT_REMOTE_RESTORE:
                case FINAL_REMOTE_RESTORE:
                case RESTORING_BROKER_STARTED:
                case INIT_RESTORE:
                case FINAL_RESTORE:
                case STARTED:
                    break;

                // Falls through to default on purpose. In state 2 only non-stop messages are
                // accepted; states 3 to 8 are always accepted and every other state returns 1.
                case STOPPED:
                    if (opts.isNonStop()) break;
                    // otherwise the message is rejected
                default:
                    if (DEBUG)
                    {
                        debug(this + ": xonceQSend rejecting message guar= " +
                              m.getGuarenteedTrackingNum() + " because cc state is: " +
                              m_delegator.getState());
                    }
                    return 1;
            }

            // This monitor also guards m_msgsToReenqueue, in both this method and
            // xOnceQSendFromLog.
            synchronized (m_logMsgsExpectedIds)
            {
                if (! m_msgsToReenqueue.isEmpty())
                {
                    // messages are still waiting to be reenqueued -> reject this one
                    if (DEBUG)
                    {
                        debug(this + ": xonceQSend rejecting message guar= " +
                            m.getGuarenteedTrackingNum() +
                            " because we already have messages to reenqueue.");
                    }
                    return 1;

                }
                // If already expecting this message from the log, this is a duplicate message.
                if (m_logMsgsExpectedIds.contains(new Long(m.getGuarenteedTrackingNum())))
                {
                    if (DEBUG)
                        debug("Queue message already expected from log flush thread: " +
                             m.getGuarenteedTrackingNum() + " for " + m_delegator + "(XOCCW)");
                    return 0;
                }
                m_logMsgsExpectedIds.add(new Long(m.getGuarenteedTrackingNum()));
            }

            // create the AgentQueueMsgTracker object for this guar before the
            // QueueMsgSendEvt
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m.getGuarenteedTrackingNum());
            if (tracker == null)
            {
                try
                {
                    tracker = new AgentQueueMsgTracker(m.getGuarenteedTrackingNum(),
                        m.getBrokerHandle().getLocalQueueName(), m.getPriority(),
                        m.getTTE(), m.getEnqueuedSize());
                }
                catch (EDuplicateKey x) {
                    // tracker stays null and the check below throws
                }
            }

            if (tracker == null)
              throw new NullPointerException("AgentQueueMsgTracker tracker is null at " + getClass().getName() + ".xOnceQSend(IMgram m, Label opts, boolean isTempQueue)");

            // set the queue msg tracker's receiver id to that of the destination
            // context
            tracker.setReceiverId(m_delegator.getId());
            tracker.setReplicateOnly(m.isNonPersistentReplicated());

            QueueMsgSendEvt evt =
                new QueueMsgSendEvt(m_delegator, m.getGuarenteedTrackingNum(), m, isTempQueue, deliverOnFlush);

            // With deliverOnFlush the log manager delivers the message. Otherwise the event is
            // still logged, but the message is delivered right away on this thread.
            if( deliverOnFlush )
            {
                s_reg.getLogManager().addEvent(evt, true);
            }
            else
            {
                s_reg.getLogManager().addEvent(evt, false);
                evt.deliverMsg();
            }
            return 0;
        }
        else
        {
            if (DEBUG)
                debug("in send(Mgram), " +
                    m.getGuarenteedTrackingNum() + " m_cc = " + m_delegator);
            return m_delegator.send(m,opts);
        }
    }

    public boolean hasRoomForMgram(IMgram msg)
    {
        // Room is judged from the message's in-memory length.
        return m_outQueue.hasRoomForMgram(
            msg, msg.memoryLength());
    }

    /**
     * Delivers a queue message coming back from the log flush.
     *
     * @return  the result code indicating the status of the message being sent
     */
    public int xOnceQSendFromLog(IMgram m, Label opts)
    {
        synchronized (m_logMsgsExpectedIds)
        {
            m_logMsgsExpectedIds.remove(new Long(m.getGuarenteedTrackingNum()));
            if (m_logMsgsExpectedIds.isEmpty())
            {
                m_logMsgsExpectedIds.notifyAll();
            }
            int status = REJECTED;

            // Once anything waits for reenqueue, later messages from the log are appended behind
            // it rather than sent, so they cannot overtake the earlier ones.
            if (! m_msgsToReenqueue.isEmpty())
            {
                // message list not empty -> messages have to be reenqueued first
                if (DEBUG)
                    debug(this + ": Adding new message to log msg reenqueue list. guar = " + m.getGuarenteedTrackingNum());

                m_msgsToReenqueue.add(m);
                status = REJECTED;
            }
            else
            {
                // send directly
                status = m_delegator.send(m, opts);
                switch (status)
                {
                case ACCEPTED:
                case DISCARDED:
                    break;
                // Any status other than 0 or 2 parks the message for reenqueue and is reported as
                // 1.
                default:
                    m_msgsToReenqueue.add(m);
                    status = REJECTED;
                    break;
                }
            }

            // The return value reports the whole log backlog, not just this message. It is 0 while
            // other tracking numbers are still expected, then 1 if anything is still waiting to be
            // reenqueued. Only when both lists are empty is this message's own send status
            // returned.
            if (! m_logMsgsExpectedIds.isEmpty())
            {
                // still messages expected from the log
                return ACCEPTED;
            }
            else if (! m_msgsToReenqueue.isEmpty())
            {
                // no more messages expected from the log, yet some messages
                // weren't sent
                return REJECTED;
            }
            else
            {
                // returns the status of the direct message send
                return status;
            }
        }
    }

    // general send
    public final int send(IMgram mg, Label opts)
    {
        // Remote node contexts must never reach this path; it asserts instead of sending.
        // Otherwise it forwards with no PublishLimiter.
        if( m_isRemoteNode )
        {
            throw new EAssertFailure(m_delegator + ": send(IMgram, Label) called for remote node CC");
        }
        else
        {
            return m_delegator.send(mg,opts, (PublishLimiter)null);
        }
    }

    public int send(IMgram mg, Label opts, PublishLimiter pubLimiter)
    {
        if( m_isRemoteNode )
        {
          throw new EAssertFailure(m_delegator + ": send(IMgram, Label, PublishLimiter) called for remote node CC");
        }
        else
        {
          boolean qMsg = mg.isQueueMessage();
          int retval = ACCEPTED;
          boolean canDelay = false;

            // special handling for queue messages
            if(qMsg)
            {
                retval = sendQmsg(mg, opts, pubLimiter);
            }
            else
            {
                retval = sendInternal(mg, opts, pubLimiter, false, null);
                // Only non-guaranteed, non-request, non-reply messages with priority 9 or lower
                // count as delayable.
                if(!mg.isGuarenteed() && !mg.isRequest() && !mg.isReply() && (mg.getPriority() <= 9))
                {
                    canDelay = true;
                }
            }

            informAgentSender(canDelay);

            try
            {
              // Expired messages are not processed on the log manager's event post-processor
              // thread.
              if(!s_logmgr.isEventPostProcessorThread(Thread.currentThread()))
                m_delegator.processExpiredMsgs();
            }
            catch (InterruptedException ie)
            {
              // Restores the interrupt flag so callers can still see the interruption.
              Thread.currentThread().interrupt();
            }
            return retval;
        }
    }

    /**
     * Adds the message to the offloaded queue and decrements the number of
     * messages still to be offloaded.
     * @return queue size after enqueue operation
     */
    public int enqueueOffloaded(IMgram message, long msgSaverOpIndx)
    {
        int size = 0;
        // hand over to the group subscription context if any
        if (m_groupSubCC != null)
        {
            synchronized (m_syncObj)
            {
                m_msgsToBeAddedToOffloadedQueue--;
            }
            return m_groupSubCC.enqueueOffloaded(message, msgSaverOpIndx);
        }
        synchronized (m_syncObj)
        {
            // decrease the counter of messages to be added
            m_msgsToBeAddedToOffloadedQueue--;
            // if the delegator doesn't allow us to offload
            // the message, then bail out and notify it
            if(!m_delegator.okToOffloadMessages()){
                m_delegator.checkFTDNotifyEventRequired(false);
                // When the delegator refuses offloading, the message is not enqueued and 0 is
                // returned.
                return 0;
            }
            // enqueue the message in the offloaded queue
            size = m_outQueue.getOffloadedPubSubQueue().enqueue(message, msgSaverOpIndx);
            // try to restore offloaded messages
            startOffloadedMsgRestorer();
        }
        return size;
    }

    /**
     * Starts the thread restoring offloaded messages if restoring is
     * allowed and none is running yet.
     */
    protected void startOffloadedMsgRestorer()
    {
        synchronized (m_syncObj)
        {
            if (! okToRestoreOffloadedMessages())
            {
                return;
            }

            checkAndReplaceThread();

            // At most one restorer is created while m_offloadedMsgRestorer is set; starting is
            // skipped entirely when restoring is not allowed.
            if (m_offloadedMsgRestorer == null)
            {
                // create and start a new offloaded msgs restorer
                m_offloadedMsgRestorer = new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());

                m_offloadedMsgRestorer.start();

                // earlier offload cancellations don't apply to the new thread
                m_groupOffloadCancelled = false;
            }
            // Wakes waiters on m_syncObj even when a restorer was already running.
            m_syncObj.notifyAll();
        }
    }

    /**
     * @return offloaded message from the offloaded queue
     */
    public OffloadedPubSubMessage dequeueOffloaded()
    {
        OffloadedPubSubMessage offloadedMsg = null;
        synchronized (m_syncObj)
        {
            offloadedMsg = m_outQueue.getOffloadedPubSubQueue().dequeue();
            // An empty dequeue triggers the delegator's notification check.
            if(offloadedMsg == null){
                m_delegator.checkFTDNotifyEventRequired(false);
            }
            // Waiters on m_syncObj are woken once the offloaded queue drains.
            if(m_outQueue.getOffloadedPubSubQueue().isEmpty())
            {
                m_syncObj.notifyAll();
            }
        }
        return offloadedMsg;
    }

    public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
    {
        int resultRestore = 0;
        synchronized (m_syncObj)
        {
            resultRestore =
                m_outQueue.getOffloadedPubSubQueue().completeMessageRestore(offloadedMsg);
        }
        return resultRestore;
    }
    /**
     * Given a unique batch ID, retrieves the corresponding Mgram (which will be a batched
     * Mgram).  After retrieving the Mgram, the Mgram will be removed from the internal table.
     *
     * @return - the Mgram and SendInfo which are associated with the given batch ID, null if none
     * exists.
     */
    public IClientContext.MsgInfo retrieveBatch(long batchId)
    {
        IClientContext.MsgInfo result;
        synchronized (m_batchIDTable)
        {
            // Removing on retrieval means each batch is handed out at most once. An unknown id
            // gives null.
            result = (IClientContext.MsgInfo)m_batchIDTable.remove(new Long(batchId));
        }
        return result;
    }

    public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        int retval = ACCEPTED;
        // Remote nodes and brokers get the mgram as it is;
        // for other contexts batching is handled on this end.

        if(!m_delegator.isRemoteNode() && !m_delegator.isRemoteBroker() && !m_delegator.isInterbroker())
        {

            long batchId = m.getBrokerHandle().getBatchId();

            // A batch id of -1 means the message is not batched and is sent directly.
            if (batchId != -1)
            {
                synchronized(m_batchIDTable)
                {
                    Long longBatchId = new Long(batchId);
                    IClientContext.MsgInfo info = (IClientContext.MsgInfo)m_batchIDTable.get(longBatchId);
                    // The first message for a batch id builds the batch mgram. Later ones are
                    // appended to it, and 0 is returned without sending.
                    if(info == null)
                    {
                        info = new IClientContext.MsgInfo();
                        info.m_mgram = MgramFactory.getMgramFactory().buildBatchMgram(m);

                        // marks the message as non-atomic
                        info.m_mgram.getBatchHandle().setAtomic(false);

                        info.m_opts = opts;
                        info.m_pubLimiter = pubLimiter;

                        // if the Mgram is guaranteed, allocate a new sequence number for the
                        // batched Mgram.
                        if (m.isGuarenteed())
                            info.m_mgram.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xFFFFFFFFFFFFL);

                        m_batchIDTable.put(new Long(batchId), info);
                    }
                    else
                    {
                        info.m_mgram.getOperationHandle().addMgram(m);
                    }
                }
            }
            else
            {
                retval = m_delegator.send(m, opts, pubLimiter);
            }
        }
        else
        {
            retval = m_delegator.send(m, opts, pubLimiter);
        }
        return retval;
    }

    /**
     * Takes the expired messages of the outbound queue and hands them
     * to the delegator.
     */
    public void processExpiredMsgs() throws InterruptedException
    {
        Vector expiredMsgs = null;
        Vector tempExpiredMsgs = null;

        // Gets the expired messages of the outgoing Q.
        expiredMsgs = m_outQueue.getExpiredMsgs();

        // The messages are copied and cleared under the vector's own lock. handleExpiredMsgs then
        // runs outside it, and messages expiring after the clone wait for the next call.
        synchronized (expiredMsgs)
        {
            // If there are expired messages, this will copy the vector
            // of expired messages and then delete them from the old vector.
            if (!expiredMsgs.isEmpty())
            {
                // Creates a temp vector of expired messages, that will later be handled
                tempExpiredMsgs = (Vector)expiredMsgs.clone();
                expiredMsgs.removeAllElements();
            }
        }

        if (tempExpiredMsgs != null)
          m_delegator.handleExpiredMsgs(tempExpiredMsgs);
    }

    private int sendQmsg(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        int  retval = DISCARDED;

        synchronized (m_syncObj)
        {
            // A null message returns 2 without touching the queue.
            if(m == null)
                return DISCARDED;

            if (DEBUG)
                debug(m_delegator + "got queue message to " +
                    (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() :
                    m.getSubject().toString()));

            try
            {
                // States -1 and 0 reject the message. States 1 and 2 queue only non-stop messages,
                // and 6 to 8 always queue. Any other state is an assertion failure.
                switch (m_state)
                {
                    // client disconnected or unregistered, cannot send
                    case UNREGISTERED:
                    case DISCONNECTED:
                        if (DEBUG)
                            debug(m_delegator + " DISCONNECTED or UNREGISTERED - rejecting the sent queue message");

                        return REJECTED;

                    // if session is stopped, and nonstop message, queue it
                    // do the same if pending reconnect
                    case PENDING_RECONNECT:
                    case STOPPED:
                        if (DEBUG)
                            debug(m_delegator + " STOPPED or PENDING_RECONNECT - rejecting the sent queue message");

                        if(opts.isNonStop())
                        {
                            m_outQueue.enqueue(m, pubLimiter);
                        }
                        else
                        {
                            return REJECTED;
                        }
                        break;

                    // client started,
                    // send mgram to the out queue
                    case INIT_RESTORE:
                    case FINAL_RESTORE:
                    case STARTED:
                        if (DEBUG)
                            debug(m_delegator + " STARTED - sending the queue message to out queue");

                        m_outQueue.enqueue(m, pubLimiter);
                       break;

                    default:
                        throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                }

                if (DEBUG)
                    debug(m_delegator + " accepted mgram" +
                        (m.isSecure() ? m.getBrokerHandle().getLocalQueueName() :
                        " to " + m.getSubject().toString()));

                retval = ACCEPTED;
            }
            catch (EDuplicateKey e)
            {
                // treat it as a system failure
                // and report the error accordingly
                Throwable t = new EAssertFailure(m_delegator +
                                    ": duplicate tracking number: " +
                                    m.getGuarenteedTrackingNum(), e);
                BrokerComponent.getComponentContext().
                    logMessage(t, Config.SEVERE);
                retval = DISCARDED;
            }
        }

        return retval;
    }

    /**
     * Can Be Sent:
     * checks whether the message could be sent, without sending it.
     */
    public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter)
    {
        // Passes the check-only flag, so sendInternal evaluates the send without enqueueing.
        return sendInternal(m, opts, pubLimiter, true, null);
    }

    /**
     * Core send path. Result codes as used here: 0 accepted, 1 rejected, 2 discarded, 3 deferred;
     * queue calls may also yield 4, which verifyAndNotifySave handles as offloaded. freezeProxy is
     * paired with unfreezeProxy in the finally block, so each exit path below must stay inside the
     * try.
     */
    private int sendInternal(
        IMgram m,
        Label opts,
        PublishLimiter pubLimiter,
        boolean checkRoomOnly,
        GroupMsgAllocationEvt xoGroupEvt)
    {
        try
        {
            freezeProxy();

            synchronized( m_syncObj )
            {
                // A null message is discarded inside the lock; the finally block still runs
                // afterwards.
                if (m == null) return DISCARDED;

                if (DEBUG) debug(m_delegator + " got mgram type " + m.getType()
                                 + " to " + (m.isSecure() ? "" : m.getSubject().toString()));

                int rte = m.getRouteLimit();
                // A route limit of zero means the message may travel no further and is discarded.
                if (rte == 0) return DISCARDED;

                if (m_delegator.isInterbroker())
                {
                    // On an interbroker context the hook may drop the message based on this
                    // context id, the sender id and the route limit.
                    if (InterbrokerHook.isDiscardMessage(m_id, m.getBrokerHandle().getSenderID(), rte))
                    {
                        return DISCARDED;
                    }
                }

                IXOnceHandle xoh = m_delegator.getXOnceHandle();

                // skip messages the exactly-once handle marks as DNR
                if (xoh != null && xoh.isDNR(m))
                {
                    // A message the exactly-once handle marks DNR returns 0, the same code as an
                    // accepted message, though it is never queued.
                    return ACCEPTED;
                }

                boolean isGuar = m.isGuarenteed();

                // Guaranteed messages replayed from the log are checked against the doubt manager.
                // A persistent one already acknowledged is discarded (2). A multi-subject one has
                // its acknowledged subject trackings removed before it is sent on.
                if (isGuar && m.getBrokerHandle().isFromLog())
                {
                    if (m.isJMSPersistent())
                    {
                        if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(m.getGuarenteedTrackingNum()))
                        {
                            return DISCARDED;
                        }

                        // now check the subject trackings

                        if (m.hasSubject() && m.getSubject().isMultiSubject())
                        {
                            m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(m);
                        }
                    }
                }

                // Guaranteed, non-nonstop messages in states 1 and 2 are parked for reconnect
                // instead of running the state switch. This happens only when nothing is offloaded
                // for this priority and sender, the pending-reconnect queue has room, and the
                // context is neither a group subscription nor a member and no xo group event is
                // given. Otherwise they fall through to the normal handling below.
                if ((m_state == PENDING_RECONNECT || m_state == STOPPED) &&
                    ! opts.isNonStop() && m.isGuarenteed() &&
                    m_outQueue.getOffloadedPubSubQueue().isEmpty(m.getPriority(), m.getBrokerHandle().getSenderID()) &&
                    m_outQueue.hasRoomForPendingReconnect(m)  &&
                    ! m_delegator.isGroupSubscription() &&
                    ! m_delegator.isGroupSubscriptionMember() &&
                    xoGroupEvt == null)
                {
                    switch (m_state)
                    {
                        case PENDING_RECONNECT:
                        case STOPPED:
                        m_outQueue.addPendingReconnect(m);
                        return ACCEPTED;
                    }
                }


                // When another context is the active broker, the message does not enter this
                // context's queues. It goes back to the group context if one is set, otherwise to
                // the proxying handle.
                if (m_delegator.getProxyingHandle() != null && InterbrokerHook.isSet())
                {
                    if (m_delegator.getCWADSActiveBroker() != null && m_delegator.getCWADSActiveBroker() != m_delegator)
                    {
                        if (m_groupSubCC != null)
                        {
                            if (DEBUG_UNEXPECTED) debug("Sending forwarded remote message back to group: " + m.getGuarenteedTrackingNum());
                            m_groupSubCC.processGroupMemberMgram(m, pubLimiter, m_delegator, false, false, false);
                            return ACCEPTED;
                        }

                        if (DEBUG) debug("forwarding mgram.");
                        int ret = m_delegator.getProxyingHandle().forward(m, opts, pubLimiter);

                        switch (ret)
                        {
                            // Deliberate fall-through: a deferred forward (3) in state 6 with
                            // throttling on first updates the restore publish count, then also
                            // gets the save notification given to a rejected forward (1). Every
                            // other result skips both. The forward result is returned unchanged
                            // either way.
                            case DEFERRED:

                                 if (m_state == INIT_RESTORE && Config.THROTTLE_PUBS_DURING_RESTORE)
                                 {
                                     updateInitRestorePubCount(m, pubLimiter);
                                 }
                            case REJECTED:

                                 m_delegator.notifySave(m, false);

                            default:
                            break;
                        }

                        return ret;
                    }
                }

                if (DEBUG) debug("sending mgram");

                try
                {
                    switch (m_state)
                    {
                        case UNREGISTERED: // unregistered

                            if (DEBUG) debug("UNREGISTERED - discarding mgram");
                            return DISCARDED;

                        case DISCONNECTED: // disconnected

                            // While disconnected, only guaranteed, non-discardable messages are
                            // rejected with 1 and saved; everything else is discarded.
                            if (m.isDiscardable() || ! m.isGuarenteed())
                            {
                                if (DEBUG) debug("DISCONNECTED - discarding mgram");
                                return DISCARDED;
                            }

                            if (DEBUG) debug("DISCONNECTED - rejecting mgram");
                            if (!checkRoomOnly) {
                                m_delegator.notifySave(m, false);
                            }

                            return REJECTED;

                        case PENDING_RECONNECT:

                            // Nonstop messages are enqueued and end at the accepted return below.
                            // In state 1 all others are rejected and saved if guaranteed and not
                            // discardable, and discarded otherwise.
                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (! m.isDiscardable() && m.isGuarenteed())
                                {
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return REJECTED;
                                }

                                return DISCARDED;
                            }

                        break; // case

                        case STOPPED: // stopped

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugStoppedDiscardingMgram();
                                }

                                // A non-guaranteed message with an xo group event is not discarded
                                // here; it is deferred and saved like a guaranteed one.
                                if (! m.isGuarenteed() && xoGroupEvt == null)
                                {
                                    // With this flag set, non-guaranteed messages stay in the out
                                    // queue instead of being discarded while stopped; the same
                                    // flag is reused in the restore states.
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                    }
                                    else
                                    {
                                        return debugStoppedDiscardingMgram();
                                    }
                                }
                                else
                                {
                                    if (DEBUG) debug("STOPPED - deferring mgram");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return DEFERRED;
                                }
                            }

                            } // block

                        break; // case

                        case INIT_REMOTE_RESTORE: // init remote restore

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable() || !m.isGuarenteed())
                                {
                                    if (DEBUG) debug("INIT_REMOTE_RESTORE - discarding mgram");
                                    return DISCARDED;
                                }

                                if (DEBUG) debug("INIT_REMOTE_RESTORE - deferring mgram");
                                delegatorNotifySave(checkRoomOnly, m);
                                return DEFERRED;
                            }

                        break; // case

                        case FINAL_REMOTE_RESTORE: // final remote restore

                            if (DEBUG) debug("FINAL_REMOTE_RESTORE - to wait queue if not nonstop");

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - discarding mgram");
                                    return DISCARDED;
                                }
                                else
                                // only messages from the restoring broker are accepted
                                if (xoGroupEvt != null ||
                                    m_delegator.getCWADSRestoringBroker() == null ||
                                    m_delegator.getCWADSRestoringBroker().getId() != m.getBrokerHandle().getSenderID())
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - deferring mgram :");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return DEFERRED;
                                }
                                else
                                {
                                    if (DEBUG) debug("FINAL_REMOTE_RESTORE - accepting mgram from restoring broker into wait queue.");
                                    int ret = m_outQueue.enqueueWaitOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                    Integer result = verifyAndNotifySave(ret, m);
                                    if (result != null) return result;
                                }
                            }

                        break; // case

                        case RESTORING_BROKER_STARTED: // restoring broker started

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - discarding mgram");
                                    return DISCARDED;
                                }
                                else
                                // only messages from the restoring broker are accepted
                                if (xoGroupEvt != null ||
                                    m_delegator.getCWADSRestoringBroker() == null ||
                                    m_delegator.getCWADSRestoringBroker().getId() != m.getBrokerHandle().getSenderID())
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - deferring mgram:");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    return DEFERRED;
                                }
                                else
                                {
                                    if (DEBUG) debug("RESTORING_BROKER_STARTED - accepting mgram from restoring broker into out queue");
                                    int ret = m_outQueue.enqueueOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                    Integer result = verifyAndNotifySave(ret, m);
                                    if (result != null) return result;
                                }
                            }

                        break; // case

                        case INIT_RESTORE: // init restore

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (opts.isNonStop())
                            {
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugInitRestoreDiscardingMgram();
                                }

                                if (! m.isGuarenteed()  && xoGroupEvt == null)
                                {
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                    }
                                    else
                                    {
                                        return debugInitRestoreDiscardingMgram();
                                    }
                                }
                                else
                                {
                                    if (DEBUG) debug("INIT_RESTORE - deferring mgram");
                                    delegatorNotifySave(checkRoomOnly, m);
                                    if (Config.THROTTLE_PUBS_DURING_RESTORE)
                                    {
                                        updateInitRestorePubCount(m, pubLimiter);
                                    }
                                    return DEFERRED;
                                }
                            }

                            } // block

                        break; // case

                        case FINAL_RESTORE: // final restore

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (DEBUG) debug("FINAL_RESTORE - to wait queue if not nonstop");

                            if (opts.isNonStop())
                            {
                                // nonstop messages always go to the out queue
                                m_outQueue.enqueue(m, pubLimiter);
                            }
                            else
                            {
                                if (m.isDiscardable())
                                {
                                    return debugFinalRestoreDiscardingMgram();
                                }

                                if (! m.isGuarenteed())
                                {
                                    if (Config.PRESERVE_NON_DURABLE_WHEN_STOPPED)
                                    {
                                        // keeps the message in the out Queue ...
                                        m_outQueue.enqueue(m, pubLimiter, opts);
                                        // Leaves the switch, so the preserved message ends at the
                                        // accepted return (0).
                                        break;
                                    }

                                    return debugFinalRestoreDiscardingMgram();
                                }

                                // Xo group sends are deferred here without a save notification,
                                // unlike the other deferred paths.
                                if (xoGroupEvt != null) {
                                    if (DEBUG) debug("FINAL_RESTORE xo Group Send - deferring mgram");
                                    return DEFERRED;
                                }

                                // Only guaranteed messages without an xo group event reach the
                                // wait queue in the final restore state.
                                int ret = m_outQueue.enqueueWaitOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                Integer result = verifyAndNotifySave(ret, m);
                                if (result != null) return result;
                            }

                            } // block

                        break; // case

                        case STARTED: // started

                            { // block ... avoid Java reporting an error trying to declare an int variable inside Case

                            if (DEBUG) debug("STARTED - to out queue");

                            if (m_delegator.isInterbroker())
                            {
                                // Interbroker results other than 0 are returned as they are. The
                                // offload bookkeeping done by verifyAndNotifySave applies only to
                                // the non-interbroker branch.
                                int ret = performInterbrokerDelivery(m, pubLimiter, checkRoomOnly, xoGroupEvt);

                                if (ret != ACCEPTED)
                                {
                                    return ret;
                                }
                            }
                            else
                            {
                                int ret = m_outQueue.enqueueOrOffload(m, pubLimiter, opts, checkRoomOnly);
                                Integer result = verifyAndNotifySave(ret, m);

                                if (result != null)
                                {
                                    return result;
                                }
                            }

                            } // block

                        break; // case

                        default:

                            throw new EAssertFailure(m_delegator + ": invalid state in send(): " + m_state);
                    }

                    if (DEBUG) debug("accepted mgram" + (m.isSecure() ? "" : " to " + m.getSubject().toString()));

                    return ACCEPTED;
                }
                catch (EDuplicateKey e)
                {
                    // A duplicate tracking number is logged as an assertion failure and the
                    // message is discarded (2) instead of the exception being propagated.
                    Throwable t = new EAssertFailure(m_delegator +
                                                     ": duplicate tracking number: " +
                                                     m.getGuarenteedTrackingNum(),
                                                     e);

                    BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);

                    return DISCARDED;
                }
            } // synchronized
        }
        // update publisher's publish count
        // (regardless of success or failure)
        finally
        {
            // Runs on every exit from the locked block, including early returns and the
            // duplicate-key path, so each non-checkRoomOnly send lowers the dispatch count
            // whatever its outcome. A room check alone never touches the count.
            if (!checkRoomOnly && maintainsPubDispatchCount())
            {
                // (1) a single message counts once
                int dispatchIncrement = 1;

                if (m == null)
                {
                    throw new NullPointerException("IMgram m is null at " +
                                                   BaseClientContext.class.getName() +
                                                   ".sendInternal(" +
                                                   " IMgram m, Label opts, PublishLimiter pubLimiter, " +
                                                   "boolean checkRoomOnly, " +
                                                   "GroupMsgAllocationEvt xoGroupEvt )");
                }

                // (2) a batch mgram that is not a batched publish counts each of its messages
                if (m.getType() == 27 &&
                    !m.getBrokerHandle().isBatchedPublish())
                {
                    dispatchIncrement = m.getBatchHandle().getBatchSize();
                }

                synchronized (m_dispatchCountSyncObject)
                {
                    int orig = m_dispatchCount;

                    m_dispatchCount -= dispatchIncrement;
                    // The count is clamped at zero after logging, so an extra decrement cannot
                    // leave it negative and keep waiters from ever seeing zero.
                    if (m_dispatchCount < 0)
                    {
                        IClientContext publisher = null;

                        if (pubLimiter != null)
                        {
                            publisher = pubLimiter.getPublisherCC();
                        }
                        debugNegativeDispatchCount(orig, dispatchIncrement, publisher, m);
                        // don't allow negative dispatch count
                        m_dispatchCount = 0;
                    }

                    // Called while m_dispatchCountSyncObject is held, which notifyAll requires.
                    notifyDispatchCountSyncObject();
                }
            }

            unfreezeProxy();
        }
    }

    // Call by:
    // sendInternal
    private Integer verifyAndNotifySave( int ret, IMgram m )
    {
        // A null result means 0, and the caller continues to the accepted path. Any other code is
        // returned to the caller. Only 4 (offloaded) gets DB tracking numbers, a save
        // notification, a count toward the offloaded queue and an FTD notify check. Tracking is
        // assigned before the save notification.
        if ( ret != ACCEPTED ){
            if ( ret == OFFLOADED ) {
                setDbTracking(m);
                m_delegator.notifySave(m, false);
                m_msgsToBeAddedToOffloadedQueue++;
                m_delegator.checkFTDNotifyEventRequired(true);
            }
            return ret;
        }

        return null;
    }

    /**
     * With checkRoomOnly the caller only asks whether the message would fit, so no save
     * notification is sent.
     */
    private void delegatorNotifySave(boolean checkRoomOnly, IMgram m)
    {
        if (! checkRoomOnly) {
            m_delegator.notifySave(m, false);
        }
    }

    private int debugInitRestoreDiscardingMgram()
    {
        if (DEBUG) debug("INIT_RESTORE - discarding mgram");
        return DISCARDED;
    }

    private int debugStoppedDiscardingMgram()
    {
        if (DEBUG) debug("STOPPED - discarding mgram");
        return DISCARDED;
    }

    private int debugFinalRestoreDiscardingMgram()
    {
        if (DEBUG) debug("FINAL_RESTORE - discarding mgram");
        return DISCARDED;
    }

    // call by:
    // BaseClientContext.sendInternal( ..., )
    private void notifyDispatchCountSyncObject()
    {
        // wake waiting threads only once m_dispatchCount has dropped to 0
        if(m_dispatchCount == 0)
        {
            m_dispatchCountSyncObject.notifyAll();
        }
    }

    /**
     * A batch mgram (type 27) counts as its batch size, anything else as 1, matching the dispatch
     * count rule in sendInternal.
     */
    private void updateInitRestorePubCount (IMgram m, PublishLimiter pubLimiter)
    {
        if (m.getType() == 27)
        {
            s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, m.getBatchHandle().getBatchSize());
        }
        else
        {
            s_initRestoreFC.updatePubCount(m_delegator, pubLimiter, 1);
        }
    }

    private int performInterbrokerDelivery(IMgram m, PublishLimiter pubLimiter, boolean checkRoomOnly, GroupMsgAllocationEvt xoGroupEvt) throws EDuplicateKey
    {
        boolean isBatchAtomic = false;
        boolean isLB = false;
        boolean isBatch = false;

        // A batch is either a type 27 mgram or a type 25 operation of type 13 or 14 whose first
        // listed mgram is a batch. Only element 0 of the operation list is inspected.
        if (m.getType() == 27)
        {
            isBatchAtomic = m.getBatchHandle().isAtomic();
            isBatch = true;

        }
        else if (m.getType() == 25)
        {
            if (m.getOperationHandle().getOperationType() == 14 || m.getOperationHandle().getOperationType() == 13)
            {
                IMgram subMgram = (IMgram)m.getOperationHandle().getMgramList().get(0);
                if (subMgram.getType() == 27)
                {
                    isBatchAtomic = subMgram.getBatchHandle().isAtomic();
                    isLB = true;
                    isBatch = true;
                }
            }
        }

        // group message allocations are enqueued as a whole

        if (xoGroupEvt != null)
        {
            if (isBatch && DEBUG_UNEXPECTED) debug("Unexpected xo group batch send: " + MgramTrace.diagnosticString(m));

            return m_outQueue.enqueueXOnceGroupMessage(m, pubLimiter, null, xoGroupEvt);
        }

        // non-atomic batches are dispatched message by message
        if (isBatch && ! isBatchAtomic)
        {
            IMgram batchMgram = null;

            if (isLB)
            {
                // get actual batch mgram so we can iterate
                batchMgram = (IMgram)m.getOperationHandle().getMgramList().get(0);
            }
            else
            {
                // we were passed the actual
                batchMgram = m;
            }

            // send all
            Iterator iter = batchMgram.getBatchHandle().getBatchIterator();

            while (iter.hasNext())
            {
                IMgram result = null;

                // Each message inside a wrapped batch is rebuilt as its own target message. It
                // takes the wrapper's operation type, raw body, group subscription context (-1
                // means none), route limit and, if guaranteed, a freshly allocated sequence
                // number.
                if (isLB)
                {
                    IMgram subMgram = (IMgram)iter.next();
                    // result will be within an LB
                    result = MgramFactory.getMgramFactory()
                        .buildLBSTargetMessage(subMgram,
                                        m.getOperationHandle().getOperationType(),
                                        m.getRawBody(),
                                        m.getBodyLength());

                    long gscc = m.getBrokerHandle().getGroupSubscriptionCC();

                    if (gscc != -1)
                    {
                        result.getBrokerHandle().setGroupSubscriptionCC(gscc);
                    }

                    result.getOperationHandle().setOperationType(m.getOperationHandle().getOperationType());

                    if (m.isGuarenteed())
                    {
                        // The mask keeps the low 48 bits. A value of 0x1000000000005 becomes 5.
                        result.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
                    }

                    result.setRouteLimit( m.getRouteLimit() );

                    // now result should mirror what incoming was
                }
                else
                {
                    result = (IMgram)iter.next();
                }

                int res = m_outQueue.enqueueOrOffload(result, pubLimiter, null, checkRoomOnly);

                // The first non-zero enqueue result stops the loop and is returned; the remaining
                // batch messages are not enqueued.
                if (res != 0)
                {
                    return res;
                }
            }

            return ACCEPTED;
        }

        // all other non-batch and atomic batch dispatches
        return m_outQueue.enqueueOrOffload(m, pubLimiter, null, checkRoomOnly);
    }

    /**
     * Assigns DB tracking and subject tracking numbers to the message,
     * or to each message of a batch, where they are not yet set.
     *
     * @param msg - The message to be saved
     */

    protected void setDbTracking(IMgram msg)
    {
        boolean needsDbTracking = false;
        boolean needsSubjectTracking = false;
        int trackingNumbersNeeded = 0;

        if (msg.getType() != 27)
        {
            needsDbTracking = !msg.getBrokerHandle().isDbTrackingSet();

            needsSubjectTracking = checkSubject(msg);

            trackingNumbersNeeded = incrementTrackingNumbersNeeded(
                    needsDbTracking, trackingNumbersNeeded,
                    needsSubjectTracking, msg
            );
            populateTrackingNumbers(
                    trackingNumbersNeeded, needsDbTracking,
                    msg, needsSubjectTracking
            );
        }
        else
        {
            Iterator iter = msg.getBatchHandle().getBatchIterator();
            IMgram subMgram = null;
            while (iter.hasNext())
            {
                // Reset per message so each sub-message allocates only its own block.
                trackingNumbersNeeded = 0;
                subMgram = (IMgram)iter.next();

                needsDbTracking = !subMgram.getBrokerHandle().isDbTrackingSet();

                needsSubjectTracking = checkSubject(subMgram);

                trackingNumbersNeeded = incrementTrackingNumbersNeeded(
                        needsDbTracking, trackingNumbersNeeded,
                        needsSubjectTracking, subMgram
                );

                populateTrackingNumbers(
                        trackingNumbersNeeded, needsDbTracking,
                        subMgram, needsSubjectTracking
                );
            }
        }
    }

    private boolean checkSubject(IMgram subMgram)
    {
        return subMgram.hasSubject() &&
               subMgram.getSubject().isMultiSubject() &&
               ! subMgram.getSubject().hasSubjectTracking();
    }

    /**
     * trackingNumbersNeeded gets incremented by one if needsDbTracking is asserted
     * trackingNumbersNeeded gets incremented by multiSubjectCount if needsSubjectTracking is asserted
     */
    private int incrementTrackingNumbersNeeded(
            boolean needsDbTracking,
            int trackingNumbersNeededParam,
            boolean needsSubjectTracking,
            IMgram msg
    )
    {
        // One number for DB tracking plus one per subject when subject tracking is missing. Both
        // missing with 3 subjects gives 4.
        int trackingNumbersNeeded = trackingNumbersNeededParam;

        if (needsDbTracking)
        {
            trackingNumbersNeeded++;
        }

        if (needsSubjectTracking)
        {
            trackingNumbersNeeded += msg.getSubject().getMultiSubjectCount();
        }

        return trackingNumbersNeeded;
    }

    /**
     * if trackingNumbersNeeded greater than zero, then
     *
     * logSeqNo is allocated a value from the log manager
     * needsDbTracking as asserted, results in the setting of the db tracking value
     * of subMgram
     * needsSubjectTracking as asserted, assignSubjectTrackingNumbers is called on subMgram
     */
    private long populateTrackingNumbers(
            int trackingNumbersNeeded,
            boolean needsDbTracking,
            IMgram subMgram,
            boolean needsSubjectTracking)
    {
        long logSeqNo = 0;

        if (trackingNumbersNeeded > 0)
        {
            // One block of n numbers is allocated per message. DB tracking and subject tracking
            // are both given the same masked starting value. When nothing is needed no number is
            // allocated and 0 is returned.
            logSeqNo = s_reg.getLogManager().allocMultipleSeqNos(trackingNumbersNeeded);

            if (needsDbTracking)
            {
                subMgram.getBrokerHandle().setDbTracking(logSeqNo & 0xffffffffffffL);
            }

            if (needsSubjectTracking)
            {
                subMgram.getBrokerHandle().assignSubjectTrackingNumbers( logSeqNo & 0xffffffffffffL);
            }
        }

        return logSeqNo;
    }

    /**
     * Enqueues a message on the out queue with a priority push.
     * @param m the message to be enqueued
     * @param prio the priority of the message
     * @param pushPrio the priority to be assigned if the message is pushed back
     **/
    @Override
    public void sendPriorityPush(IMgram m, int prio, int pushPrio)
    {
        m_outQueue.enqueuePriorityPush(m, prio, pushPrio);
        informAgentSender();   // tell AgentSender we are ready to send data
    }

    /**
     * Enqueues a message directly on the out queue;
     * not allowed for a remote node client context.
     * @param mg the message to send
     */
    @Override
    public void sendThrough(IMgram mg)
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": sendThrough(IMgram) called for remote node CC");
        }

        // Drops the message without error when the delegator is not actively connected. The agent
        // sender is still informed.
        sendInternal(mg);
        informAgentSender();   // tell AgentSender we are ready to send data
    }

    private final void sendInternal(IMgram im)
    {
        synchronized (m_syncObj)
        {
            if (! m_delegator.isActivelyConnected())
            {
                return;
            }

            m_outQueue.enqueue(im);
        }
    }

    /**
     * Whether the current state allows messages to be offloaded.
     */
    @Override
    public boolean okToOffloadMessages()
    {
        // Reads the volatile state once so all comparisons use the same snapshot, without taking
        // m_syncObj.
        int state = m_state;

        // no Offload during UNREGISTERED, DISCONNECTED
        return  (state == STARTED) ||
                (state == FINAL_RESTORE) ||
                (state == RESTORING_BROKER_STARTED) ||
                (state == FINAL_REMOTE_RESTORE);
    }

    private boolean okToRestoreOffloadedMessages()
    {
        int state = m_state;

        // Restoring offloaded messages is allowed only in states 8 and 5, a subset of the states
        // that allow offloading.
        return  (state == STARTED) ||
                (state == RESTORING_BROKER_STARTED);
    }

    /**
     * Determine if we are ok to unregister. Checks that we are in the
     * disconnected state, that we have no pending transactions,
     * no messages pending expiration and no remaining subscriptions.
     *
     * If we are ok to unregister, it also restores queue messages left in the outQueue and
     * sends a disconnectClient() notification to the queue proc.
     *
     * If we are not ok to unregister, it leaves the queue proc untouched
     *
     * @return true if we are ok to unregister, false if not
     */
    @Override
    public boolean okToUnregister()
    {
        boolean okToUnreg = false;

        synchronized (m_syncObj)
        {
            // The check and the restore/disconnect run under one lock, so the state cannot change
            // between them. With no queue proc the result can still be true, but nothing is
            // restored or disconnected.
            okToUnreg = ((m_state == DISCONNECTED) &&
                         m_subscriptions.isEmpty() &&
                         ( // can't unregister if we're pending mgram expiration
                          m_expiredMsgsPendingCount == 0) && ! s_txnmgr.isParticipantOfTxn(m_id));
            if (okToUnreg && s_reg.getQueueProc() != null)
            {
                if (DEBUG) debug("-------> About to Unregister; Restoring pending queue messages " + m_delegator);
                m_outQueue.restorePendingQmsgs();

                s_reg.getQueueProc().disconnectClient(m_id);
            }
        }

        return okToUnreg;
    }

    /**
     * Release blocked publishers only if the client context
     * has no subscriptions.
     */
    @Override
    public void releasePublishersBlockedOnDbSpace()
    {
        boolean releasePublishers = false;

        synchronized (m_syncObj)
        {
            if (m_subscriptions.isEmpty())
            {
                releasePublishers = true;
                m_outQueue.dbSpaceReleaseBlockedPublishers();
            }

        }

        // The database release runs after m_syncObj is released, so the broker database call is
        // made without this context's lock held.
        if (releasePublishers)
        {
            s_reg.getBrokerDatabase().releaseClientBlockedOnDbSpace(m_delegator);
        }
    }

 /**
  * Collects, per dispatchId, the strongest delivery requirements asked for and the multi-subject
  * matches already authorized.
  */
 final class MergeScratchPad 
  {
    int m_nextMsgGuarState;
    int m_nextMsgNonStop;
    HashSet<ISubject> m_subjectFilter;
    Label m_deliveryLabel;
  }
	
	
  public boolean dbSpaceFlowControlPublisher(PublishLimiter pubLimiter)
  {
    boolean unblock = false;
    if(pubLimiter != null)
    {
      IClientContext publisher = pubLimiter.getPublisherCC();
      if(publisher != null)
      {
        synchronized(m_syncObj)
        {
          // Management application publishers are never flow controlled.
          if(BrokerComponent.isManagementAppId(publisher.getAppid()))
          {
            return false;		
          }

          // Returns false when offloading is allowed and the publisher has nothing offloaded; true
          // means the queue applied the database space control.
          if(m_delegator.okToOffloadMessages() && m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
          {
            return unblock;
          }

          m_outQueue.dbSpaceFlowControlPublisher(pubLimiter);
          unblock = true;
        }
      }
    }
    return unblock;
  }

  public boolean flowToDiskFlowControlPublisher(PublishLimiter pubLimiter)
  {
    boolean unblock = false;
    if(pubLimiter != null)
    {
      IClientContext publisher = pubLimiter.getPublisherCC();
      if(publisher != null)
      {
        synchronized(m_syncObj)
        {
          if(BrokerComponent.isManagementAppId(publisher.getAppid()))
          {
            return false;		
          }

          // This is the reverse of the database space case: offloading must be allowed and the
          // publisher must have offloaded messages.
          if(!m_delegator.okToOffloadMessages() || m_outQueue.getOffloadedPubSubQueue().isEmpty(publisher.getId()))
          {
            return unblock;
          }

          m_outQueue.flowToDiskFlowControlPublisher(pubLimiter);
          unblock = true;
        }
      }
    }
    return unblock;
  }
  public int msgSaveDone(IMgram message, boolean postponedSave) 
  {
    // Group subscription members, and messages tied to a group subscription when this context is
    // not the group subscription, leave the save counters untouched; the count is returned without
    // taking the lock.
    if (m_delegator.isGroupSubscriptionMember() ||
        (message.getBrokerHandle().getGroupSubscriptionCC() != -1 &&
         !m_delegator.isGroupSubscription())) 
    {
      return m_msgSavesInProgress;
    }

    boolean forRemoteBroker = (InterbrokerHook.isSet() &&
                               InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID()));
    int msgSaveCount = 0;
    synchronized (m_syncObj) 
    {
      if(postponedSave) 
      {
        m_msgPostponedSavesInProgress--;
      }

      if (forRemoteBroker &&  m_delegator.isDurable())
      {
        m_msgSavesForRemoteBrokerInProgress--;
      }
      // record saves acknowledged in states 7 and 4 (4 only for remote broker saves)
      // to determine the restore position of the final phase
      if (m_msgSavesBeforeWaitQueueInProgress > 0)
      {
        // m_state is volatile, so it is read once and every test below sees the same state.
        int state = m_state;
        boolean relevant = false;
        if (state == FINAL_RESTORE)
        { 
          m_msgSavesBeforeWaitQueueInProgress--;
          relevant = true;
        }
        else if (state == FINAL_REMOTE_RESTORE && forRemoteBroker)
        {
          m_msgSavesBeforeWaitQueueInProgress--;
          relevant = true;
        }
        if (relevant) 
        { // get msg expected seq # (hi-seq # for batch)
          long seqNo = -1;
          if (message.getType() != 27)
          {
            seqNo = message.getBrokerHandle().getSequenceNumber();
          }
          else
          {
            IMgram lastSubMgram = (IMgram) message.getOperationHandle().getMgramList().getLast();
            seqNo = lastSubMgram.getBrokerHandle().getSequenceNumber();
          }
          m_maxSeqNoSavedBeforeWaitQueue = Math.max(m_maxSeqNoSavedBeforeWaitQueue, seqNo);
        }                        
        // Once the last of these saves is acknowledged, the highest sequence number is handed
        // over; acknowledged saves at 10, 14 and 12 give 14. The -1 reset lets the next phase
        // start fresh.
        if (m_msgSavesBeforeWaitQueueInProgress == 0 && 
            (state == FINAL_RESTORE || state == FINAL_REMOTE_RESTORE) &&
            m_msgRestorer != null)
        { // hand the position to the restorer and clear it for next use
          m_msgRestorer.setMaxDBSequenceNumber(m_maxSeqNoSavedBeforeWaitQueue);
          m_maxSeqNoSavedBeforeWaitQueue = -1; // for next use
        }
      }

      // notifyAll wakes the waits on m_syncObj for postponed saves, for saves before the wait
      // queue, and for restore space. The assertion fires only after the count has already gone
      // negative.
      m_msgSavesInProgress--;
      m_syncObj.notifyAll();
      
      if(m_msgSavesInProgress < 0)
      {
        throw new EAssertFailure(m_delegator+": Negative message save count");
      }

      msgSaveCount = m_msgSavesInProgress;
    }
    return msgSaveCount;
  }

  /*
   * Block until the restore for this client may start
   */
  public void waitToStartRestore() throws InterruptedException
  {
    // The recheck runs before waiting, so messages that fail it are dropped before the restore
    // starts.
    recheckPendingReconnectGuars();
    synchronized (m_syncObj)
    {
      waitForPostponedMessageSaves();
    }
  }

  /*
   * Tests the messages waiting for restore on the pending reconnect queue
   * and removes those that no longer pass the recheck
   */
  public final void recheckPendingReconnectGuars()
  {
    // The queue is copied under the lock so that recheckRestoredMgram runs without holding
    // m_syncObj; each removal takes the lock again.
    Iterator prgList = null;
    synchronized(m_syncObj)
    {
      if (m_outQueue.getPendingReconnectCount() == 0)
      {
        return;
      }
      ArrayList list = new ArrayList(m_outQueue.getPendingReconnectCount());
      Iterator i = m_outQueue.getPendingReconnectGuars();
      while(i.hasNext())
      {
        list.add(i.next());
      }
      prgList = list.iterator();
    }
    while (prgList.hasNext())
    {
      IMgram m = (IMgram) prgList.next();
      if (!m_delegator.recheckRestoredMgram(m))
      {
        synchronized(m_syncObj)
        {
          m_outQueue.removePendingReconnectGuar(m.getGuarenteedTrackingNum());
        }
      }
    }
  }


  /*
   * Block until the final restore for this client may start
   */
  public void waitToStartFinalRestore() throws InterruptedException
  {
    waitForPendingBeforeWaitQueueMessageSaves();
  }

  /*
   * Block until the final restore from a remote broker for this client may start
   */
  public void waitToStartFinalRemoteRestore() throws InterruptedException
  {
    synchronized(m_syncObj)
    {
      waitForPendingBeforeWaitQueueMessageSaves();
    }
  }
  
  /*
   * Waits for all outstanding messages to be saved
   * before they count towards the restore position
   */
  private void waitForPendingBeforeWaitQueueMessageSaves() throws InterruptedException
  {
    synchronized(m_syncObj)
    {
      while(m_msgSavesBeforeWaitQueueInProgress > 0)
      {
        m_syncObj.wait();
      }
    }
  }


  private void waitForPostponedMessageSaves() throws InterruptedException
  {
    synchronized(m_syncObj)
    {
      if(DEBUG_UNEXPECTED)
      {
        if(m_msgPostponedSavesInProgress > 0)
        {
          debug("waitForPostponedMessageSaves: count= "+m_msgPostponedSavesInProgress+" cc= "+m_delegator);
        }
      }			

      while(m_msgPostponedSavesInProgress > 0)
      {
        m_syncObj.wait();
      }

    }
  }

  public synchronized long getPostponedMessageSaves()
  {
    return m_msgPostponedSavesInProgress;
  }

  public void deletingAllMsgs(long maxMessageId)
  {
    // Both positions restart from the highest deleted id, each keeping the sequence number that
    // reset leaves.
    m_maxDeletedMsgId = maxMessageId;
    m_msgRestorePos.reset();
    m_remoteMsgRestorePos.reset();
    m_msgRestorePos.update(m_maxDeletedMsgId, m_msgRestorePos.getSeqno());
    m_remoteMsgRestorePos.update(m_maxDeletedMsgId, m_remoteMsgRestorePos.getSeqno());
  }
	
  public long maxDeletedMsgId() { return m_maxDeletedMsgId; }
  public boolean preparedToSend(long dispatchId) { return m_mergeTable.containsKey(dispatchId);}

//notifyFcs input parameter is not used
public final boolean prepareToSend(
                             IMgram mg,
                             Label label, 
                             boolean notifyFcs,
                             long dispatchId,
                             ISubject matchSubject)     
  {
    ISubject subject = mg.getSubject();
    MergeScratchPad msp = (MergeScratchPad)m_mergeTable.get(dispatchId);
    boolean merge = true;
    boolean bCheckPermission = false; 

    if(msp == null) 
    {
      msp = new MergeScratchPad();
      merge = false;

      if (subject.isMultiSubject()) 
      {
        msp.m_subjectFilter = new HashSet();
      }
       bCheckPermission = Config.ENABLE_SECURITY;
     }
    else if (Config.ENABLE_SECURITY &&
             subject.isMultiSubject() && 
             !msp.m_subjectFilter.contains(matchSubject)) 
    {
      // check permissions for this additional subject
      bCheckPermission = true;
    }

    // Permission is checked on the first prepare for a dispatchId and again for each multi-subject
    // match subject not yet in the filter.
    if(bCheckPermission)
    {
      Principal principal = null;
      // A remote node without a principal is refused quietly; a local client without a principal
      // is logged as an assertion failure and refused.
      if(m_remoteNode != null)
      {
        principal = s_reg.getGSManager().getRemoteNodePrincipal(m_remoteNode);
        if(principal == null)
        {
          return false;
        }
      }
      else
      {
        principal = m_secctx.getPrincipal();
        if(principal == null)
        {
          Throwable t = new EAssertFailure("Null principal for client "+m_secctx.getUid());
          BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
          return false;
        }
      }

      if (!Authorize.checkPermission(principal,matchSubject,2))
      {
        if(DEBUG)
        {
          debug("Subscribe not allowed on: "+matchSubject);
        }			
        return false;
      }
    }

    if (!merge) 
    {
      // new dispatchId - create message state
      msp.m_nextMsgGuarState = 
        label.isGuaranteed()
        ? 2 
        : label.isPersistent() ? 1 : 0;
      msp.m_nextMsgNonStop = label.isNonStop()?1:0;
      m_mergeTable.put(dispatchId,msp);
    }
    else 
    {
      // update message state given new ask
      if (msp.m_nextMsgNonStop == 0 && label.isNonStop()) 
        msp.m_nextMsgNonStop = 1;
      if (msp.m_nextMsgGuarState < 2 && label.isGuaranteed())
        msp.m_nextMsgGuarState = 2;
      if (msp.m_nextMsgGuarState == 0 &&			
          !label.isGuaranteed() && label.isPersistent())
        msp.m_nextMsgGuarState = 1;
    }

    if (subject.isMultiSubject()) 
    {
      msp.m_subjectFilter.add(matchSubject);
    }
    // Returns true only on the first call for a dispatchId. Later calls only raise the merged
    // requirements, never lower them: a persistent ask gives 1, a later guaranteed ask raises it
    // to 2, and a later plain ask leaves it at 2.
    return !merge;   // return true only first time
  }

  public final MergeScratchPad getMergeScratchPad(long dispatchId)
  {
    // Removing the entry means a second call for the same dispatchId throws, and preparedToSend
    // returns false afterwards.
    MergeScratchPad msp = (MergeScratchPad) m_mergeTable.remove(dispatchId);
    if (msp != null) 
    {
      // The indexes are the merged non-stop flag (0 or 1) and guarantee state (0 to 2), matching
      // the 2 by 3 table; a non-stop guaranteed merge reads [1][2].
      msp.m_deliveryLabel = s_mergeLabels[msp.m_nextMsgNonStop][msp.m_nextMsgGuarState];
      return msp;
    }
    else 
      throw new EAssertFailure(this+": Merged delivery label not found!");
  }

  private static Label  s_mergeLabels[][] = 
    new Label[2][3];

  private static DebugObject s_debugObject;
  private static boolean m_done;

  public ClientContextMgramQueue getOutQueue(){
	  return m_outQueue;
  }
  
  public IMgram getPendingGuar(long tracking)
  {

    return m_outQueue.getPendingGuar(tracking);
  }

  public boolean addRestoredMgram(IMgram mParam,
                                  boolean durableSMORestore,
                                  boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException
  {

    IMgram m= mParam;
        IMgram mgToSend = m;
        boolean fromdb = m.getBrokerHandle().isFromDB();

    if (!m_delegator.isInterbroker())
    {
      m = MsgSaver.removeLBSWrapper(m);
    }
    if (mgToSend.isSecure())
    {
      try{
        if (SecurityLogic.isMKeyMacHeader((mgToSend).getSecurity()))
        {
          if(fromdb)
          {
            mgToSend.getBrokerHandle().macHeaderWithMessageKey(m_mp);
          }
        }
      }
      catch(ESecurityGeneralException sx)
      {
          throw new EAssertFailure("Caught ESecurityGeneralException while remac'ing the header",sx);
      }
    }
    boolean retval = addRestoredMgramInternal(mgToSend, durableSMORestore, fromRemoteBroker);
    informAgentSender();

    return retval;
  }
  
  private boolean addRestoredMgramInternal(IMgram msgParam, 
      boolean durableSMORestore,
      boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException
  {
    boolean ok = true;
    IMgram msg = msgParam;
    try
    {
      // Paired with unfreezeProxy in the finally block, so every return path unfreezes.
      freezeProxy();

      if (!m_delegator.waitForRestoreSpace(msg))
      {
        return false;
      }
      synchronized(m_syncObj)
      {
        // The state is checked again under the lock because it may have changed while waiting for
        // space.
        if (!checkRestoringState())
        {
         
          return false;
        }
        IXOnceHandle xoh = m_delegator.getXOnceHandle();
        boolean isDNR = false;
        if (xoh != null)
          isDNR = xoh.isDNR(msg);

        if (DEBUG)
        {
          debug(this+": Restoring "+msg.getGuarenteedTrackingNum()+" from db");
        }
        boolean onlyReleaseRemoteMsgs = false;
        // states 3 and 4 only release messages from remote brokers
        switch(m_state)
        {
        case INIT_REMOTE_RESTORE:
        case FINAL_REMOTE_RESTORE:
          onlyReleaseRemoteMsgs = true;
          break;
        }				
        // The restored message is sent only when it is not DNR and no pending reconnect copy
        // covers it. releasePendingReconnectGuars runs, with its side effects, only for guaranteed
        // non-batch messages while not restoring offloaded messages.
        if (!isDNR && 
            (!msg.isGuarenteed() ||
            msg.getType() == 27 ||
            m_restoringOffloaded || 
            !releasePendingReconnectGuars(msg, onlyReleaseRemoteMsgs)))
        {
          msg = m_delegator.getGuarDoubtManager().makeSuccessorClone(msg);

          if(!sendRestored(msg))
          {
            return false;
          }
        }

        if(DEBUG) debug("Restore updated durableSMORestore: " + durableSMORestore + "fromRemoteBroker: " + fromRemoteBroker + " msg.getID(): " + msg.getID()); 
        // The restore position never advances while offloaded messages are restored. Only a
        // durable restore from a remote broker moves the remote position.
        if(!m_restoringOffloaded)
        {
          if(!durableSMORestore) 
          {
            m_msgRestorePos.update(msg);
          }
          else if(fromRemoteBroker)
          {
            m_remoteMsgRestorePos.update(msg);
          }
          else
          {
            m_msgRestorePos.update(msg);
          }
        }
      }
    } 
    finally
    {
      unfreezeProxy();
    }			
    return ok;		
  }	
  
  public final boolean waitForRestoreSpace(IMgram m) throws InterruptedException
  {
    synchronized(m_syncObj)
    {
      try
      {
        // The state is rechecked on each wakeup, so a restore that is no longer allowed stops
        // waiting; the flag is cleared on every exit, including interruption.
        while(!m_outQueue.hasRoomForMgram(m, m.getLimiterSize()))
        {
          if(!checkRestoringState())
          {
            return false;
          }

          m_waitingForRestoreSpace = true;
          m_syncObj.wait();
        }
        return true;
      } finally
      {
        m_waitingForRestoreSpace = false;
      }
    }
  }

  public final boolean checkRestoringState() 
  {
    // An offloaded restore is valid only in states 5 and 8; any other restore is valid in states 3
    // to 7.
    if (m_restoringOffloaded)
    {
      switch (m_state)
      {
      case RESTORING_BROKER_STARTED:
      case STARTED:
        return true;
      }

      return false;
    }

    switch (m_state) 
    {
      case INIT_REMOTE_RESTORE:
      case FINAL_REMOTE_RESTORE:
      case RESTORING_BROKER_STARTED:
      case INIT_RESTORE:
      case FINAL_RESTORE:
        return true;
    }
    return false;
  }

  public void releasePendingReconnectGuars(boolean onlyFromRemote)
  {
    ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
    boolean releasedSome = false;
    Iterator msgs = null;
    // A full release empties the whole queue. A remote-only release walks the live queue, and the
    // skipped local messages stay queued.
    if(!onlyFromRemote)
    {
      msgs = m_outQueue.clearPendingReconnectGuars().values().iterator();
    }
    else
    {
      msgs = m_outQueue.getPendingReconnectGuars();
    }

    while(msgs.hasNext())
    {
      IMgram m = (IMgram)msgs.next();
      if(onlyFromRemote)
      {
        if(m.getBrokerHandle().isFromRemoteBroker())
        {//go ahead
        }
        else
        {
          if(DEBUG)
          {
            debug(this+": Skipping release of non remote message during full release: "
                +m.getGuarenteedTrackingNum());
          }					
          continue; 
        }
      } 
	  
      try
      {
        if(DEBUG)
        {
          debug(this+":"+m.getGuarenteedTrackingNum()+" Released from PRQ, succ="+m.isSuccessor());
        }
        m = dm.makeSuccessorClone(m);
        m_outQueue.enqueueRestored(m);
        releasedSome = true;
      }
      catch(EDuplicateKey ek)
      {//already queued - ignore
      }			

      // Reached for duplicates too, so an entry that was already queued still leaves the pending
      // queue.
      msgs.remove();
    }

    if (releasedSome) 
    {
      informAgentSender();
    }
  }
  
  private boolean releasePendingReconnectGuars(IMgram msg, boolean onlyFromRemote)
  {
    long maxTracking = msg.getGuarenteedTrackingNum();
    boolean trackingFound = false;
    boolean restore = false;
    ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();

    Iterator msgs = m_outQueue.getPendingReconnectGuars();
    while(msgs.hasNext())
    {
      IMgram m = (IMgram)msgs.next();
      // Stopping here assumes the pending reconnect queue iterates in ascending tracking order;
      // entries past the restored message's tracking are left for later restores.
      if (m.getGuarenteedTrackingNum() > maxTracking)
        break;

      if(onlyFromRemote)
      {
        if(m.getBrokerHandle().isFromRemoteBroker())
        {//go ahead
        }
        else
        {
          if(DEBUG)
          {
            debug(this+": Skipping release of non remote message: "+m.getGuarenteedTrackingNum());
          }					
          continue; 
        }
      } 

      int size = m.getLimiterSize();
      int prio = m.getPriority();
      if(DEBUG)
      {
        debug(this+":"+m.getGuarenteedTrackingNum()+" Released from PRQ");
      }
      restore = true;
      if (m.getType() != 27) 
      {
        if (m.getGuarenteedTrackingNum() == maxTracking) 
        {
          trackingFound = true;
        }     
      }
      else
      {
        long batchTracking = m.getGuarenteedTrackingNum();   
        // A batch covers the tracking numbers above its own up to its own plus its size; batch 100
        // with size 5 covers 101 to 105. A restored message at 103 matches but only part of the
        // batch is restored, so the batch stays queued; at 105 the whole batch is released.
        if (maxTracking > batchTracking && 
            maxTracking <= batchTracking + m.getBatchHandle().getBatchSize())
        {
          trackingFound = true;
          // if batch is only partially being restored cannot use msg
          // as fully restored
          if (maxTracking < batchTracking + m.getBatchHandle().getBatchSize())
          {
            restore = false;
          }
        }
      }

      if (restore) 
      {
      
        // For a single message the restored copy is sent in place of the pending one, keeping the
        // pending copy's log event. For a batch the pending batch itself is sent, since the
        // restored message is only one of its members.
        if (trackingFound && m.getType() != 27) 
        {
          msg.getBrokerHandle().setLogEvent(m.getBrokerHandle().getLogEvent());
          m = msg; // only use restored in single message case, otherwise need actual batch with many
        }
        m = dm.makeSuccessorClone(m);
        try 
        {
          if (!sendRestored(m))
          {
            return false;
          }
        }
        catch(EDuplicateKey ek)
        {//already queued - ignore
        }
        catch(InterruptedException ie)
        {
          // The interrupt flag is set again because this method cannot throw InterruptedException;
          // returning false makes the caller send the restored message itself.
          Thread.currentThread().interrupt();
          return false;
        }
        // The entry is removed and its space freed even when it was already queued
        // (EDuplicateKey). When sendRestored refuses, the early return leaves the entry in the
        // queue.
        msgs.remove();
        m_outQueue.freePendingReconnectSpace(size, prio);
      }
    }
    return trackingFound;
  }
  
  private final boolean sendRestored(IMgram msg) throws EDuplicateKey, InterruptedException
  {
    if (msg.isGuarenteed() && msg.getType() != 27) 
    {
      // An already acknowledged guaranteed message counts as sent without being queued;
      // multi-subject messages have their acknowledged subject trackings filtered out first.
      if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(msg.getGuarenteedTrackingNum()))
      {
        return true;
      }
      else if(msg.hasSubject() && msg.getSubject().isMultiSubject())
      {
        m_delegator.getGuarDoubtManager().filterAckedSubjectTrackings(msg);
      }
    }
    
    if (m_delegator.getProxyingHandle() != null &&
        m_delegator.getProxyingHandle().forwardRestored(msg))
    {//forwarded by the proxying handle
    }
    else
    {
      if(DEBUG)
      {
        debug("restored message "+msg.getGuarenteedTrackingNum());
      }
      if (!checkRestoringState())
      {
        return false;
      }
      if (m_delegator.getProxyingHandle() != null)
      {
        // While proxying, nothing is enqueued if the active broker's proxy is disconnecting or not
        // connected.
        IClientContext proxy = m_delegator.getCWADSActiveBroker();
        if (proxy != null)
          if (proxy.getProxyHandle() != null)
            if (proxy.isDisconnecting() || ! proxy.isConnected()) 
			   return false;

      }
      m_outQueue.enqueueRestored(msg);
      informAgentSender();
      if(DEBUG)
      {
      	debug("\nCWADS_DEBUG --- " + getAppid()+  " enqueued restored mgram ******* " + msg);
      }
    }
    // Applies to forwarded messages as well; the throttle count is updated only in state 6 and not
    // for offloaded restores.
    if (!m_restoringOffloaded && 
        Config.THROTTLE_PUBS_DURING_RESTORE &&
        m_state == INIT_RESTORE )
    {
      s_initRestoreFC.updateSubCount(m_delegator);
    }

    return true;
  }
  
  public final void acknowledge(IMgram ack)
    throws InterruptedException
  {
    try 
    {
      m_delegator.acknowledge(ack.getAckHandle().getTrackingNumber(), false, ack, null);
    }
    catch(IndexOutOfBoundsException iox)
    {
      // An index error during acknowledgement is logged and not rethrown.
      BrokerComponent.getComponentContext().logMessage(m_delegator+prAccessor.getString("STR061"),iox, Config.WARNING);
    }  
  }

public IMgram getPendingQMessage(long tracking )
{
  IMgram pendingQmsg = null;
  synchronized(m_syncObj)
  {
     pendingQmsg = m_outQueue.getPendingQmsg(tracking );
  }
  return pendingQmsg;
}

public IClientContext redirectAckForward(long clientID)
 
{
   IClientContext ctxt = null;
   // A client id of -1 or this client's own id maps to the delegator; an unregistered other client
   // yields null.
   if(clientID != -1 && m_id != clientID)
   {
      try
      { 
      	ctxt = s_reg.getClient(clientID);
      }
      catch(EClientNotRegistered er)
      {
        return null;
      }
    }
    else
    {
      ctxt = m_delegator;
    }
    return ctxt;
}
  
  public void txnAcknowledge(long tracking, IMgram ack)
  throws InterruptedException
  {
    m_delegator.acknowledge(tracking, true, ack, null);
  }

  
  
  public void addLegacySubjectAckMapping(long newTracking, long mgramTracking)
  {
    if (DEBUG)
    {
      debug(m_secctx.getAppid()+":Adding Legacy Subject Ack: "+newTracking+" -> "+mgramTracking);
    }
    m_legacySubjectTrackingMap.put(newTracking, new Long(mgramTracking));
  }

  public void setLegacySubjectAckMappings(LongHashTable mappings)
  {
    synchronized(m_syncObj)
    {
      // An empty map is replaced by the passed table itself; otherwise entries are merged, with
      // passed entries overwriting equal keys. Waiters are woken once the rebuild flag is cleared.
      if(m_legacySubjectTrackingMap.isEmpty())
      {
        m_legacySubjectTrackingMap = mappings;
        if (DEBUG)
        {
          debug("Retrieved "+m_legacySubjectTrackingMap.size() +" mt trackings");
        }
      }
      else
      {
        Enumeration e = mappings.keys();
        while(e.hasMoreElements())
        {
          Long key = (Long)e.nextElement();
          Long value =(Long) mappings.get(key.longValue());
          m_legacySubjectTrackingMap.put(key.longValue(), value);
        }
        if (DEBUG)
        {
          debug("Joined legacy subject trackings "+m_legacySubjectTrackingMap.size() +" mt trackings");
        }
      }
      m_rebuildSubjectAckMapOnResume=false;
      m_syncObj.notifyAll();
    }
  }
	
	private static class HandleAckParameters
	{
		private final IMgram ackedMgram;
		private final boolean fromDb;
		private final boolean fromLog;
		
		/**
		 * Is message "persisted"?  That is,
		 * True if:
		 * - message was from db or log, OR
		 * - message is JMS_persistent (and non-persistent replicated only in presence of replication).
		 */
		private final boolean persisted;
		
		/**
		 * Explicitly, if the ackMode is not transacted, or if we haven't signalled commit
		 */
		private boolean trackDbDelete;
		
		/**
		 * Message persistence is fixed at construction; trackDbDelete is filled in later by
		 * initializeTrackDbDelete.
		 */
		private HandleAckParameters(IMgram ackedMgram)
		{
			this.ackedMgram = ackedMgram;
			this.fromDb = ackedMgram.getBrokerHandle().isFromDB();
			this.fromLog = ackedMgram.getBrokerHandle().isFromLog();
			persisted =	fromDb || fromLog ||
				(ackedMgram.isJMSPersistent() && (!ackedMgram.isNonPersistentReplicated() || Config.REPLICATED));
		}
	}
	

	@Override
	public void convertLegacySubjectAck(IMgram ack) throws InterruptedException 
	{
		long tracking = ack.getAckHandle().getTrackingNumber();
		long clientID = -1;
		
		if(ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		if(clientID != -1 && m_id != clientID && !m_delegator.isGroupSubscription())
		{
			try
			{
				if( (debugFlags & 0x100) != 0 )
					debug("Redirecting ack conversion for " + tracking + " to ClientContext " + clientID);
				
				IClientContext cc = s_reg.getClient(clientID);
				cc.convertLegacySubjectAck(ack);
			}
			catch(EClientNotRegistered e)
			{
				// Client is no longer registered, ignore this ack
			}
			
			return;
		}
		
		synchronized (m_syncObj)
		{
			// If we are in the middle of retrieving the legacy subjects then we can't just look
			// at the trackingMap, if we do we might have an incomplete mapping. Wait until
			// we've retrieved all subjects before continuing
			if(m_rebuildSubjectAckMapOnResume)
			{
				// Loop rather than a single wait so that a wakeup while the rebuild is still
				// running waits again; the rebuilder must notify on m_syncObj.
				while(m_rebuildSubjectAckMapOnResume)
				{
				    if(DEBUG) debug("Waiting for legacy subject retrieval");
					m_syncObj.wait();
				}
			}
			
			// With no legacy subjects recorded, the ack is passed through untouched.
			if(m_legacySubjectTrackingMap.isEmpty())
				return;

			// If this isn't a subject ack it doesn't remove a tracking from the map
			Long realTracking = (Long) m_legacySubjectTrackingMap.remove(tracking);
			long subjectTracking = -1;
			
			// The subject tracking is the offset of the ack's tracking from the real one. For
			// example, an ack with tracking 1005 mapped to 1000 gives 5, and the ack is rewritten
			// as type 36 with subject tracking 5 and tracking 1000. The offset is stored as a
			// short.
			if(realTracking != null)
				subjectTracking = tracking - realTracking;
			
			if(subjectTracking > 0)
			{
				if (DEBUG) 
					debug(getAppid() + ": Found bc subject tracking trk: " + realTracking + " sTrk: " + subjectTracking);
				
				if(ack != null)
				{
					ack.getAckHandle().setSubjectTracking((short) subjectTracking);
					ack.setType((byte) 36);
					
					if(realTracking == null)
						throw new NullPointerException("realTracking is null at " + 
							this.getClass().getName() + ".convertLegacySubjectAck(IMgram ack)");
					
					tracking = realTracking; 
					ack.getAckHandle().setTrackingNumber(tracking);
				}
			}
		}
	}
	
	/***********************************************************************************************
	 * 	ACKNOWLEDGE related functions.
	 **********************************************************************************************/

	@Override
	final public void acknowledge(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgram)
			throws InterruptedException
	{
		long clientID = -1;
		if(ack != null)
			clientID = ack.getAckHandle().getClientID();

		// Route this tracking to the ClientContext that owns it
		if(clientID != -1 && m_id != clientID && !m_delegator.isGroupSubscription())
		{
			try
			{
				if( (debugFlags & 0x100) != 0 )
					debug("Redirecting ack for " + tracking + " to ClientContext " + clientID);
				
				IClientContext cc = s_reg.getClient(clientID);
				cc.acknowledge(tracking, isCommit, ack, ackedMgram);
			}
			catch(EClientNotRegistered e)
			{
				// The owning client is gone, but the ack is still answered with an ack-ack.
				m_delegator.sendAckAck(ack);
			}
			
			return;
		}
		
		// State -1 means unregistered; the ack is logged as an assertion failure and dropped.
		if (m_state == UNREGISTERED)
		{
			// Should never occur
			Throwable t = new EAssertFailure(m_delegator + ": acknowledge of msg " + tracking + " while unregistered");
			BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
			return;
		}

		// work out if this is the ack of an ack.
		if (handleAckAck(ack, tracking))
			return;

		// this may be a markForRedelivery call
		if(ack != null && ack.getType() == 14)
		{
			m_delegator.acknowledgeQueue(tracking, isCommit, ack);
			return;
		}

		GroupSubscriptionClientContext groupcc = null;
		
		// Only interbroker contexts look up the GS queue, so that we don't call
		// getGroupSubGuarPendingCC for every single ack (heavy synchro).
		if (m_delegator.isInterbroker())
			groupcc = m_outQueue.getGroupSubGuarPendingCC(tracking);
		
		
        // if nothing is passed in just remove and handle as normal ack
        if(ackedMgram == null)
        {
        	// A subject ack only looks the message up without removing it; the pending entry is
        	// dropped only once its subject filter holds no more tracking numbers.
        	if (ack != null && ack.getAckHandle().isSubjectAck())
        	{
                synchronized(m_delegator.getSyncObj())
                {	
                	ackedMgram = m_delegator.getPendingGuar(tracking);
                	
                	// If it's not in guarQueue it might be a group subscription
                	if (ackedMgram == null && m_delegator.isGroupSubscriptionMember())
                		ackedMgram = m_delegator.getGroupSubscriptionCC().getPendingGuar(tracking);
                	
                	// If it's a legacy connection then we could have put it in the outQ
            		if(ackedMgram == null && getClientSessionVer() < 28)
            			ackedMgram = m_outQueue.getPendingGuar(tracking);
                	
                	if(ackedMgram != null)
                	{
	                	LongHashTable sfTable = ackedMgram.getBrokerHandle().getSubjectFilters();
	            		
	            		// The filter table is locked inside the delegator's sync object, so this
	            		// is the lock order to keep.
	            		synchronized(sfTable)
	            		{
		            		ISubjectFilter sf = (ISubjectFilter) sfTable.get(m_delegator.getSubjectFilterId());
		            	
		            		if(sf != null)
		            		{
		            			sf.removeTrackingNum(ackedMgram.getSubject(), ack.getAckHandle().getSubjectTracking());
			            		if(sf.filterSize() == 0)
			            		{
			            			if(DEBUG) 
			            				debug(getAppid() + ": Swapping subject ack for real ack " + tracking + " sTrk: " + ack.getAckHandle().getSubjectTracking());
			            			
			            			m_delegator.removeMsgPendingAck(tracking);
			            			sfTable.remove(m_delegator.getSubjectFilterId());
			            			// handleNormalAck reads the subject tracking from this ack, so
			            			// it sees -1 once the last subject is acked.
			            			ack.getAckHandle().setSubjectTracking((short) -1);
			            		}
		            		}
		            		else
		            		{
		            			m_delegator.removeMsgPendingAck(tracking);
		            		}
	            		}
                	}
                }
        	}
        	else
        	{
	            synchronized(m_delegator.getSyncObj())
	            {	
	            	ackedMgram = m_delegator.removeMsgPendingAck(tracking);
				}
        	}
        }

		// ackedMgram may still be null here when no pending copy was found.
		m_delegator.handleNormalAck(tracking, isCommit, ack, ackedMgram);
		
		// notify any threads waiting on this new ack.
		if (null != groupcc)
			groupcc.notifyGroupRestoreThreads();
	}

	/**
	 * @see IClientContext#handleNewPreviousBrokerNotification(long)
	 */
	@Override
	public void handleNewPreviousBrokerNotification(long newPrevBrokerId)
	{
		// NULL IMPLEMENTATION
	}
	
	/**
	 * @see IClientContext#handleRemoteRestoreDone()
	 */
	@Override
	public void handleRemoteRestoreDone()
	{
		// NULL IMPLEMENTATION		
	}
	
	private boolean handleAckAck(IMgram ack, long tracking)
	{
		// With no ack, each kind of ack-of-ack is tried in turn and the first to claim the
		// tracking ends handling. With an ack, only types 3 and 14 are tried; any other type is
		// never treated as an ack-of-ack.
		if (ack == null)
		{
			// special case - if no ack is sent then we just try
			// each delegator type of the ack message
			if (m_delegator.handleGuarQAckAck(tracking) ||
			    m_delegator.handleGuarAckAck(tracking) ||
			    m_delegator.handleXOReplyAck(tracking))
				return true;
		}
		else
		{
			switch (ack.getType())
			{
			case 3:
				// fall thru
			case 14:
				if (m_delegator.handleGuarQAckAck(tracking) ||
				    m_delegator.handleGuarAckAck(tracking) ||
				    m_delegator.handleXOReplyAck(tracking))
					return true;
			}
		}
		return false;
	}

	// This needs to be public so it can be called by GroupSubscription
	@Override
	final public void handleNormalAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgramParameter)
	{
		IMgram ackedMgram = ackedMgramParameter;

		// Group subscription members hand the whole ack to their group context and only clear the
		// in-doubt entry here.
		if (m_delegator.isGroupSubscriptionMember())
		{
			handleGroupSubscriptionAck(tracking, isCommit, ack, ackedMgram);
			return;
		}

		// May replace ackedMgram with the message an SimpleLB wrapper carries.
		if (m_delegator.isInterbroker())
			ackedMgram = handleInterBrokerAck(tracking, isCommit, ack, ackedMgram);

		AgentGuarMsgTracker tracker = null;
		
		boolean subjectAck = ack != null ? ack.getAckHandle().isSubjectAck() : false;
		short subjectTracking = -1;

	    if (subjectAck)
            subjectTracking =  ack.getAckHandle().getSubjectTracking();
	    
		logTracking(tracking, subjectAck);

		ClientAckEvt ackevt;
		if (ackedMgram != null)
		{
			HandleAckParameters p = new HandleAckParameters(ackedMgram);
			
			removeMessageInDoubt(tracking, subjectAck);

			if (p.fromDb || p.fromLog)
			{
				initializeTrackDbDelete(isCommit, ack, p);
				acknowledge(tracking, ack, subjectAck, p.trackDbDelete);
				deleteMessage(tracking, subjectAck, subjectTracking, p);
				tracker = getTracker(tracking, p.fromLog);
			}
			else
			{
				// Live message: only the tracker is looked up here
				tracker = getTrackerForLiveMessage(tracking);
			}

			ackevt = getClientAckEvt(tracking, ack, p);

		} else
		{
			// With no pending message, a commit still deletes and logs an event; a live ack also
			// looks up the tracker before deleting.
			if (isCommit)
			{
				ackevt = createCommitClientAckEvent(tracking, ack, subjectAck, subjectTracking);
			} else
			{
				logMessageNotInQueue(tracking);

				ackevt = new ClientAckEvt(m_id, tracking, ack, true);
				acknowledge(tracking, ack, subjectAck, true);
				tracker = getTracker(tracking, tracker);
				s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);
			}
		}

		// ackevt may be null here
		setNotifyDelete(ackevt);

		// When the tracker reports the acknowledgement as not yet complete, the event is flushed
		// and dropped, so nothing is logged for this ack.
		ackevt = flushEvent(ackevt, tracker, subjectAck);

		if (null != ackevt)
		{
			// replicateOnly comes from the message when there is one, else from the tracker; with
			// neither it keeps the event's default.
			if (null != ackedMgram)
			{
				ackevt.setReplicateOnly(ackedMgram.isNonPersistentReplicated());
			}
			else if (null != tracker)
			// The replicateOnly flag should be the same as the tracker's
			{
				ackevt.setReplicateOnly(tracker.isReplicateOnly());
			}
			
			addEvent(isCommit, ack, ackevt, tracker);
		}
	}

	private void logMessageNotInQueue(long tracking)
	{
		if (DEBUG)
			debug("acknowledged message " + tracking + " not in pending queue and not in a transaction.");
	}

	private void setNotifyDelete(ClientAckEvt ackevt)
	{
		if (ackevt != null && m_delegator.isGroupSubscription())
			ackevt.setNotifyDelete(!ackevt.hasDelete());
	}

	/**
	 * @param ackevt
	 * @param tracker
	 * @param subjectAck
	 * @return Returns the event, or null if the event was just flushed
	 */
	private ClientAckEvt flushEvent(ClientAckEvt ackevt, AgentGuarMsgTracker tracker, boolean subjectAck)
	{
		if (tracker != null)
		{
			if (!tracker.msgAcknowledged(m_delegator, subjectAck) && ackevt != null)
			{
				ackevt.onFlush();
				ackevt = null;
			}
		}
		return ackevt;
	}

	private void logTracking(long tracking, boolean subjectAck)
	{
		if (DEBUG)
			debug("Received ack for tracking # " + tracking  + ", subjectAckTrk: " + subjectAck);
	}

	private static void addEvent(boolean isCommit, IMgram ack, ClientAckEvt ackevt, AgentGuarMsgTracker tracker)
	{
        // Only a non-commit guaranteed ack forces a flush. It goes high priority only if the
        // tracker's event was also logged or removed from the log.
        boolean flush = !isCommit && (ack != null && ack.isGuarenteed());
        boolean logHP = ( tracker != null && ( tracker.getEvent().removedFromLog() || tracker.getEvent().isLogged() ) );
        if (flush && logHP)
           s_reg.getLogManager().addHighPriorityEvt(ackevt, true);
        else
           s_reg.getLogManager().addEvent(ackevt, flush);
	}

	/**
	 * On lookup failure the passed-in tracker is returned, so callers get their previous value
	 * back.
	 */
	private AgentGuarMsgTracker getTracker(long tracking, AgentGuarMsgTracker tracker)
	{
		try
		{
			tracker = AgentGuarMsgTracker.getTracker(tracking);
		}
		catch (ETrackingNumNotFound e)
		{
			debug("Got ETrackingNumNotFound exception", e);
		}
		return tracker;
	}

	private void initializeTrackDbDelete(boolean isCommit, IMgram ack, HandleAckParameters p)
	{
		// Store deletion is tracked for persisted messages, for group subscriptions, and for live
		// acks outside ack mode 3.
		p.trackDbDelete = p.persisted || m_delegator.isGroupSubscription() || (!isCommit && ack != null && m_ackMode != 3);
	}

	private AgentGuarMsgTracker getTrackerForLiveMessage(long tracking)
	{
		AgentGuarMsgTracker tracker;
		if (DEBUG)
			debug("acknowledging live message " + tracking);
		
		tracker = getTracker(tracking);

		if (tracker == null)
			if (DEBUG)
				debug("tracker " + tracking + " not found");
		return tracker;
	}

	/**
	 * A null result for messages not from the log means no tracker is consulted for them below.
	 */
	private AgentGuarMsgTracker getTracker(long tracking, boolean fromLog)
	{
		// Only messages from the log look up their tracker
		return fromLog ? getTracker(tracking, null) : null;
	}

	private void deleteMessage(long tracking, boolean subjectAck, short subjectTrk, HandleAckParameters p)
	{
		// Type 27 messages are deleted by message rather than by tracking number.
		if (p.ackedMgram.getType() == 27)
		{
			// Type 27 messages are deleted by message rather than by tracking number
			s_reg.getMsgSaver().deleteMsg(m_delegator, p.ackedMgram, p.trackDbDelete, true);
		}
		else
			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, p.ackedMgram.getBrokerHandle().getTrackedSize(), p.trackDbDelete, true, subjectAck, subjectTrk);
	}

	private void acknowledge(long tracking, IMgram ack, boolean subjectAck, boolean trackDbDelete)
	{
		if(subjectAck)
		{
			m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
		}
		else
		{
			m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, trackDbDelete);
		}
	}

	private void removeMessageInDoubt(long tracking, boolean subjectAck)
	{
		if(!subjectAck)
			m_delegator.getGuarDoubtManager().removeMessageInDoubt(tracking);
	}

	/**
	 * Returns null for a message that is neither persisted nor group subscription. A guaranteed
	 * ack is then answered straight to its sender instead of being logged.
	 */
	private ClientAckEvt getClientAckEvt(long tracking, IMgram ack, HandleAckParameters p)
	{
		ClientAckEvt ackevt = null;
		if(p.persisted)
		{
			ackevt = new ClientAckEvt(m_id, tracking, ack, p.fromDb || p.fromLog);
		}
		else 
			if( m_delegator.isGroupSubscription() )
		{
				ackevt = new ClientAckEvt(m_id, tracking, ack, p.fromDb || p.fromLog);
		}
		else if (ack != null && ack.isGuarenteed())
		{
			try 
			{
				s_reg.getClient(ack.getBrokerHandle().getSenderID()).sendAckAck(ack);
			}
			catch (EClientNotRegistered ecnr)
			{
				if (DEBUG)
					SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
			}
		}
		return ackevt;
	}

	private ClientAckEvt createCommitClientAckEvent(long tracking, IMgram ack, boolean subjectAck, short subjectTracking)
	{
		ClientAckEvt ackevt;
		acknowledge(tracking, ack, subjectAck, true);
		s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);
		ackevt = new ClientAckEvt(m_id, tracking, ack, true);
		return ackevt;
	}

	private static AgentGuarMsgTracker getTracker(long tracking)
	{
		return AgentGuarMsgTracker.getTrackerIfExists(tracking);
	}

	private IMgram handleInterBrokerAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgramParam)
	{
		IMgram ackedMgram = ackedMgramParam;
		// Check to see if the acked mgram is actually a SimpleLB wrapped mgram
		if (GroupSubscriptions.isLBSWrappedMessage(ackedMgram))
		{
		    // Drop any in-doubt copy kept for an XOnce group send
            m_outQueue.removeInDoubtXOGroupSend(ackedMgram.getGuarenteedTrackingNum());

			long clientId = ackedMgram.getBrokerHandle().getGroupSubscriptionCC();
			
			// With no group subscription context, the wrapper is replaced by its first wrapped
			// message, which inherits the wrapper's from-DB flag. Otherwise the wrapped message is
			// acked on the group context and the wrapper itself is returned.
			if (clientId == -1)
			{
				// Swap the mgram out of the table
				IMgram wrappedMgram = (IMgram) ackedMgram.getOperationHandle().getMgramList().get(0);
				
                // 	we must retain the
				//  m_fromDB flag of the ack so that we pass it along to
				//  the wrapped message
				wrappedMgram.getBrokerHandle().setFromDB(ackedMgram.getBrokerHandle().isFromDB());
				
                ackedMgram = wrappedMgram;

				m_delegator.removeLBSWrapperInfo(ackedMgram.getGuarenteedTrackingNum());
			} else
			{
				try
				{
					IClientContext groupcc = s_reg.getClient(clientId);
					if (groupcc instanceof GroupSubscriptionClientContext)
					{
						IMgram wrappedMgram = (IMgram) ackedMgram.getOperationHandle().getMgramList().get(0);
						if (wrappedMgram.isGuarenteed())
						{
							groupcc.removeMsgPendingAck(wrappedMgram.getGuarenteedTrackingNum());
							groupcc.handleNormalAck(wrappedMgram.getGuarenteedTrackingNum(), isCommit, ack, wrappedMgram);
	
							// remove the GDMI for this guaranteed message
							m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
						}
					}
				}
				catch (EClientNotRegistered e)
				{
					debug("Got EClientNotRegistered exception", e);
				}
			}
		}
		return ackedMgram;
	}
	
	private void handleGroupSubscriptionAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgram)
	{
		m_groupSubCC.handleNormalAck(tracking, isCommit, ack, ackedMgram);

		// remove the GDMI for this guaranteed message
		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
	}	

	/***********************************************************************************************
	 * QUEUE related code
	 **********************************************************************************************/

	@Override
	public IMgram acknowledgeQueue(long trackingNum, boolean isCommit, IMgram ack)
			throws InterruptedException
	{
		// The queue state manager is told of every ack first, including ones that end up
		// undelivered.
		s_reg.getQMsgStateMgr().msgAcknowledged(trackingNum);
		IMgram m = null;
		if (!isCommit)
		{
			if (DEBUG) debug(m_delegator + " Live acknowledge for " + trackingNum);

			synchronized( m_delegator.getSyncObj() )
			{
			    m = m_outQueue.removePendingQmsg(trackingNum);
			}
			// A message missing from the out queue may still be held as in-doubt by the
			// exactly-once handle.
			if( m == null )
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle(); 
				if(xoh != null)
				{
					m = xoh.removeInDoubtQMsg(trackingNum);
				}
			}
			
			// The live path reads the ack's error code, so ack must be non-null here.
			int status = ack.getAckHandle().getErr();
			switch (status)
			{
				// The DMQ explanation is only attached when the message was found. These error
				// codes return null instead of the message.
				case -41 :
				{
					if (m != null){
						// Message will go to DMQ
						Hashtable<String, String> errorInfo = new Hashtable<String, String>();
						String msg = prAccessor.getString("MAX_DELIVERY_LIMIT_CLIENT_DMQ_EXPLAIN");
						errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
						s_reg.getQueueProc().processUndelivered(m, 28, true, errorInfo);
					}
					return null;
				}
				case -16 :
				{
					s_reg.getQueueProc().processUndelivered(m, 9, true);
					return null;
				}
				case -7 :
				{
					s_reg.getQueueProc().processUndelivered(m, 19, true);
					return null;
				}
				default :
				{
					AgentQueueMsgTracker tracker = null;
					// A tracker is looked up only for persistent or unknown messages.
					if( m == null || m.isJMSPersistent() )
						tracker = AgentQueueMsgTracker.getTracker(trackingNum);
							
					if (tracker != null)
					{
						debugFoundMessageTracker(ack, tracker, trackingNum);
					}
					else
					{
						if ((debugFlags & 0x100) != 0)
						{
							debug("Tracker not found " + trackingNum);
						}
						if (ack != null && ack.isGuarenteed())
							try 
							{
								s_reg.getClient(ack.getBrokerHandle().getSenderID()).sendAckAck(ack);
							}
							catch (EClientNotRegistered ecnr) { /*DO NOT TRACE*/ }

						// Only delete messages that are or may be stored
						if( m == null || m.getBrokerHandle().isFromDB() || m.getBrokerHandle().isDBSaveRequested() )
							s_reg.getQueueMsgSaver().deleteMsg(trackingNum, (m == null) || m.isJMSPersistent());
					}
					break;
				}
			}
		} else
		{
			if ((debugFlags & 0x100) != 0)
			{
				debug(m_delegator + " Commiting acknowledgement for " + trackingNum);
			}
			synchronized( m_syncObj )
			{
			    m = m_outQueue.removePendingQmsg(trackingNum);
			}
			
			if( m == null )
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle(); 
				if(xoh != null)
				{
					m = xoh.removeInDoubtQMsg(trackingNum);
				}
			}
			
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(trackingNum);
		
			if (tracker != null)
			{
				debugFoundMessageTracker(ack, tracker, trackingNum);
			}
			else
			{
				if ((debugFlags & 0x100) != 0)
				{
					debug(m_delegator + " Tracker not found " + trackingNum);
				}

				s_reg.getQueueMsgSaver().deleteMsg(trackingNum, m == null || m.isJMSPersistent());
				
                // Non-persistent messages get no log event. A synchronous guaranteed ack is
                // answered with an ack using the ack's own tracking number.
                if (m != null && !m.isJMSPersistent())
                {
                	if ((debugFlags & 0x100) != 0) 
                		debug(m_delegator + " Ack for " + trackingNum + " NON_PERSISTENT message");
                	
                	if (ack.isGuarenteed() && !ack.getBrokerHandle().isAckNoReply())
                	{
                		if((debugFlags & 0x100) != 0) 
                			debug(m_delegator + " Ack " + ack.getGuarenteedTrackingNum() + " for " + trackingNum + " is synchronous, replying to " + ack.getAckHandle().getClientID());

                		try
                		{
                			IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
                			cc.sendThrough(MgramFactory.getMgramFactory().buildAck(ack.getGuarenteedTrackingNum(), (short) 0, ack.getChannel()));
                		}
                		catch (EClientNotRegistered ecnr)
                		{/* Ignore */}
                	}
                }
                else
                {
					// Log an acked event for this tracking number
					QueueMsgAckedEvt evt = new QueueMsgAckedEvt(trackingNum, ack, m == null || m.isJMSPersistent());
					// This is for replication
					evt.setReplicateOnly(m != null && m.isNonPersistentReplicated());
					s_reg.getLogManager().addEvent(evt, false);
                }
			}
		}
		return m;
	}

	private void debugFoundMessageTracker(IMgram ack, AgentQueueMsgTracker tracker, long trackingNum)
	{
		if ((debugFlags & 0x100) != 0)
			debug(m_delegator + " Found message tracker for " + trackingNum);
		tracker.acknowledged(ack, ack.isGuarenteed());
	}	

	/**
	 * @see progress.message.broker.IClientContext#sendSecurityError(int)
	 */
	@Override
	public void sendSecurityError(int errCode)
	{
		m_delegator.sendThrough(MgramFactory.getMgramFactory().buildErrorMgram(errCode, 0, null, getChannel()));
	}

	@Override
	public boolean isAdminGroup()
	{
		return true;
	}

    private static DebugObject m_Sonic00027420;


    @Override
    public void pingIfIdle(long preemptingRootId) throws InterruptedException
    {
        boolean fatal = false;
        AgentSender sender = null;
        AgentListener listener = null;
        AgentConnection connection = null;

        synchronized (m_syncObj)
        {
            boolean badConnection = false;

            connection = m_connection;
            if (connection == null)
            {
                badConnection = true;
            }
            else
            {
                sender = connection.getAgentSender();
                listener = connection.getAgentListener();
                if (sender == null || listener == null)
                {
                    badConnection = true;
                }
            }

            if (badConnection)
            {
                if(m_delegator.isActivelyConnected())
                {
                    Config.logMessage("Assertion failure pinging client: " +
                                      s_reg.getClientFullName(this) + ": invalid connection for state: " +
                                      m_state + " connection: " + connection + " sender: " + sender + " listener: " + listener, 2/*ASSERT*/);
                }
                return;
            }

            boolean senderIsAlive = sender.isAlive();

            if (DEBUG_UNEXPECTED && (m_outQueue.isMgramAvailable()))
            {
                debug("pingIfIdle for " + s_reg.getClientFullName(m_delegator) + " ping with " + "non empty " + "outqueue");
            }

            IMgram req = MgramFactory.getMgramFactory().buildPingRequest(new byte[0],
            		m_delegator.getChannel());
            m_pinging = true;

            // A live sender thread takes the ping through the delegator; otherwise the ping is
            // written straight through the sender, and any failure counts as an unresponsive
            // client.
            if (senderIsAlive)
            {
                m_delegator.sendThrough(req);
            }
            else
            {
                try
                {
                    sender.sendThrough(req);
                }
                catch (IOException ioe)
                {
                    fatal = true;
                }
                catch (ClassCastException cce)
                {
                    if (DEBUG_UNEXPECTED)
                        Config.logMessage(cce, 2/*ASSERT*/);
                
                    fatal = true;
                }
                catch (NullPointerException npe)
                {
                    if (DEBUG_UNEXPECTED)
                        Config.logMessage(npe, 2/*ASSERT*/);                
                    fatal = true;
                }
                catch (RuntimeException re)
                {
                    Config.logMessage(re, Config.SEVERE);
                    fatal = true;
                }
            }
            // A timeout of 0 fails the ping at once, a positive value is a budget in milliseconds,
            // and a negative value waits with no limit until pingReplyRcvd or a loss of active
            // connection.
            int timeLeft = Config.CONNECT_PING_TIMEOUT;
            while (!fatal && m_pinging && m_delegator.isActivelyConnected())
            {
                if (timeLeft == 0)
                {
                    fatal = true;
                    continue;
                }
                if (timeLeft > 0)
                {
                    long currentTime = System.currentTimeMillis();
                    m_syncObj.wait(timeLeft);
                    currentTime = System.currentTimeMillis() - currentTime;
                    // The elapsed time is subtracted after each wakeup, so early or spurious
                    // wakeups never extend the total wait. With a 5000 ms timeout and a wakeup
                    // after 1200 ms, 3800 ms remain.
                    timeLeft -= currentTime;
                    if ((m_pinging) && (timeLeft <= 0))
                    {
                        fatal = true;
                    }
                }
                else
                {
                    try
                    {
                        m_syncObj.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw ie;
                    }
                }
            }
        } // synchronized (m_syncObj)

        if (fatal)
        {
            String connectId = null;
            String userId = null;
            String ipAddress = null;
            ClientSecurityContext csc = (connection == null) ? null : connection.getSecurityContext(0);
            if (csc != null)
            {
                connectId = csc.getAppid();
                if (connectId != null &&         // remove $CONNECTION$ marker
                    connectId.endsWith("$CONNECTION$"))
                {
                    // The trailing $CONNECTION$ marker is cut off, so "app$CONNECTION$" is logged
                    // as "app".
                    connectId = connectId.substring(0, connectId.lastIndexOf("$CONNECTION$"));
                }
                if (csc.getPrincipal() != null)
                {
                    userId = csc.getPrincipal().getName();
                }
                ipAddress = csc.getClientIPAddress();
            }
            Object[] args =
                new Object[] {Integer.toString(Config.CONNECT_PING_TIMEOUT), connectId, userId, ipAddress};
            BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DISCONNECTING_UNRESPONSIVE_DUPLICATE_CONNECTION"), args),
                BrokerComponent.getLevelWarning());
            // This runs after m_syncObj is released, so fatalError never runs while the context
            // lock is held. listener was captured under the lock and is non-null here, because a
            // bad connection returned early.
            listener.fatalError(null);
        }
    }

    @Override
    public void pingReplyRcvd()
    {
        synchronized (m_syncObj)
        {
            // Ends the wait loop in pingIfIdle.
            m_pinging = false;
            m_syncObj.notifyAll();
        }
    }

    @Override
    public void connect(AgentConnection conn, boolean isInterbroker, short ackMode) throws EConnectFailure
    {
        if (m_isRemoteNode)
        {
            throw new EAssertFailure(m_delegator + ": connect() called for remote node CC");
        }
        // m_state is read here without m_syncObj, which the volatile field allows. The durable
        // tracker is flagged before the state is validated under the lock.
        if (m_state != DISCONNECTED && m_delegator.getDurableCCTracker() != null)
        	m_delegator.getDurableCCTracker().isSubscriptionTrimInProgress(true);        

        synchronized (m_syncObj)
        {
            // Only the two disconnected states may connect. Any other state means a connection is
            // already attached.
            if (m_state != PENDING_RECONNECT &&
                m_state != DISCONNECTED)
            {
                throw new EAssertFailure(m_delegator + ": connect() called while already connected: " + m_state);
            }

            resetResumeAndNotify();

            // The maximum delete message id is computed before topic contexts reset, because it
            // bounds the non-durable messages retrieved.
            long msgId = findMaxDeleteMsgIdAndUpdateRestorePos();

            if (m_isJMSTopic || m_isJMSTopicCC)
            {
                m_restoreNonDurableMsgs = false;
                m_hasGuarMsgsInDB = resetAndRetrieveNonDurableMsgs(msgId);
            }
            
            m_delegator.setAckMode(ackMode);
            // The state goes to 2 (logged as STOPPED) before the connection is attached. Delivery
            // starts only through startDelivery.
            m_delegator.setState(STOPPED);
            assignConnection(conn);
            
            if (conn != null)
            {
                m_secctx = conn.getSecurityContextFromId(m_id);
                m_clientConnectParms = conn.getClientConnectParms();
                // m_secctx is assigned just above. The helper needs it whenever connect parameters
                // are present.
                configFaultTolerantReconnectTimeout();  // config fault tolerance attributes
            }
            
            m_delegator.setInterbroker(isInterbroker);
            if (isInterbroker)
            {
                m_preChecker = s_reg.getGSManager().getGSOrphanedMessageChecker();            
                m_outQueue.setExpirePrecheck(m_preChecker);
            }            
            m_inDoubtTxns = s_txnmgr.getInDoubtTxns(m_id);

            m_disconnecting = false;
            m_disconnectReason = -1;            
            m_disconnectExpired = false;
            setupPTPFlowController();
                        
            m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
            if (DEBUG) {debug("state set to STOPPED");}
        }

        if (m_delegator.isGroupSubscriptionMember())
          m_groupSubCC.notifyGroup();
        if(m_delegator.isGroupSubscription())
          m_groupOffloadCancelled=false;
    }

    /**
     * Every attached connection's socket id is kept as a resume credential. A null connection
     * clears the history, so goodResumeCredentials then accepts anything.
     */
    private void assignConnection(AgentConnection connection)
    {
        m_connection = connection;
        if ( connection != null ) {
            m_resumableSocketIds.add(new Long(connection.getSocketId()));
        } else {
            m_resumableSocketIds.clear();
        }
    }

    @Override
    public boolean goodResumeCredentials(IResumeCredentials credentials)
    {
        synchronized (m_resumableSocketIds) {
            // With no recorded socket ids, any credentials are accepted.
            if(m_resumableSocketIds.isEmpty()) return true;
            long presentedSocketId = credentials.getResumeSocketId();
            boolean found = false;
            int idx = 0;
            for ( idx=0; idx < m_resumableSocketIds.size(); idx++ ) {
                if (presentedSocketId == ((Long)m_resumableSocketIds.elementAt(idx)).longValue()) {
                    found = true;
                    break;
                }
            }
            if (found) { // discard older socket ids
                // On a match at index idx, idx-1 of the oldest ids are removed. With ids [10, 11,
                // 12] and 12 presented, idx is 2, so one entry goes and [11, 12] remain; with 11
                // presented (idx 1), nothing is removed.
                for (int i=0; i < idx-1; i++)  m_resumableSocketIds.removeElementAt(0);
            }
            return found;
        }
    }

    @Override
    public final void resumePreempted()
    {
        setResumable(false);
        m_disconnectExpired = false;
    }

    @Override
    public void resume(AgentConnection conn, boolean isInterbroker, short ackMode) throws  EAssertFailure, InterruptedException, EConnectionNotResumable
    {
        synchronized (m_syncObj)
        {
            // If the flag is not set, resume is refused. The diagnostic dump runs at most once per
            // JVM, because m_done is static; its failures are only printed, and the exception is
            // thrown anyway.
            if(!m_isResumable) {
                if (m_Sonic00027420.getDebug() && !m_done) {
                    try {
                        m_done = true;
                        System.out.println("Resumable flag is not set for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??") + " " + m_id);
                        Class clz = java.lang.Class.forName("qa.sonicmq.faulttolerance.callbacks.LogTraceCallback");
                        java.lang.reflect.Method printCaptureBuffer = clz.getMethod("printCaptureBuffer",new Class[] {});
                        printCaptureBuffer.invoke(null, new Object[] {});

                        clz = java.lang.Class.forName("qa.sonicmq.faulttolerance.callbacks.FailoverTestCallback");
                        printCaptureBuffer = clz.getMethod("printCaptureBuffer",new Class[] {});
                        printCaptureBuffer.invoke(null, new Object[] {});
                    } catch (Exception pe) {
                        pe.printStackTrace();
                    }
                }
                throw new EConnectionNotResumable("Resumable flag is not set for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??"));
            }
            if ( m_state <= DISCONNECTED ) {
                throw new EConnectionNotResumable("Invalid state to resume:" + m_state +
                                                  " for:" + ((m_secctx != null) ? m_secctx.getAppid() : "??"));
            }
            // The flag is cleared under the lock before any other work, so a second resume for the
            // same context fails the check above.
            setResumable(false);

            if (DEBUG) debug("Resuming " + m_delegator.toString());
            assignConnection(conn);
            m_clientConnectParms = conn.getClientConnectParms();
            m_secctx = conn.getSecurityContextFromId(m_id);
            configFaultTolerantReconnectTimeout();  // config fault tolerance attributes

            m_delegator.setInterbroker(isInterbroker);
            m_delegator.setAckMode(ackMode);
            
            setupPTPFlowController();
            m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
            setState(STOPPED);
            m_disconnectExpired = false;
            // The rebuild flag is cleared only for session version 28 or later; older sessions
            // keep it set.
            if(getClientSessionVer()>= 28 && m_rebuildSubjectAckMapOnResume)
            {
                m_rebuildSubjectAckMapOnResume = false;
            }
            m_syncObj.notifyAll();
            if (DEBUG) debug("client context resumed !");
        }
    }

    /**
     * Precondition: m_secctx is non-null whenever m_clientConnectParms is non-null.
     */
    private void configFaultTolerantReconnectTimeout()
    {
        // config fault tolerance attributes
        if (m_clientConnectParms != null)
        {
            m_secctx.setFaultTolerantReconnectTimeout(m_clientConnectParms.getFaultTolerantReconnectTimeout());
        }
    }
    
    @Override
    public ClientConnectParms getClientConnectParms()
    {
    	return m_clientConnectParms;
    }
    
    @Override
    public void setClientConnectParms(ClientConnectParms parms)
    {
    	m_clientConnectParms = parms;
    }

    @Override
    public boolean startDelivery(Envelope req)
    {
        boolean restoring = false;

        try
        {
            synchronized (m_syncObj)
            {
                switch (m_state)
                {
                    case UNREGISTERED:
                    case DISCONNECTED:
                    case PENDING_RECONNECT:
                        return false;
                    case STOPPED:
                        // True means the context started without a restorer. False means a
                        // restorer was created, and the fall-through to case 6 then answers the
                        // pending start requests.
                        if ( processStoppedState() )
                        {
                            return true;
                        }
                        // NOTE - intentional fall-through to next case
                    case INIT_RESTORE:
                        restoring = processInitRestoreState(req);
                        break;
                    case RESTORING_BROKER_STARTED:
                        restoring = processRestoringBrokerStartedState();
                        break;
                    case FINAL_RESTORE:
                        // A restore is already running, so startDeliveryInternal must not report
                        // remote restore done.
                        restoring = true; // FALL THROUGH
                    case STARTED:
                        return true;
                }
            }
        }
        finally
        {
            // This runs on every path out of the switch, including early returns and the unhandled
            // states, and it runs outside m_syncObj.
            startDeliveryInternal(restoring);
        }

        // Reached for state 5 and 6 paths and for states not listed in the switch.
        return false;
    }

    private void startDeliveryInternal(boolean restoring)
    {

        if (s_reg.getQueueProc() != null &&
            s_reg.getQueueProc().getDispatcher() != null)
        {
            s_reg.getQueueProc().startDelivery(m_id);
        }

        // We have just now started delivery to a proxy handler on this remote
        // broker, so tell the remote restore manager that restore is done.
        if (!restoring && InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null)
        {
            s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
        }
        //Activate the flow control monitor if configured
        if(m_CCFlowControlTracker != null)
            m_CCFlowControlTracker.startFCMonitor();
            
        // notify the group that I am up
        if (isGroupSubscriptionMember())
        {
          m_delegator.restoreComplete(m_msgRestorePos);
          m_groupSubCC.notifyGroup();
        }
    }

    private boolean processInitRestoreState(Envelope req)
    {
        if (req != null)
        {
            m_startReqs.addElement(req);
        }

        Vector reqs = m_startReqs;
        m_startReqs = new Vector();

        m_syncObj.notifyAll();
        sendStartDeliveryReplies(reqs);
        return true;
    }
  
    private boolean processStoppedState()
    {
      // check for startable JMS cases
      if (checkIfAbleToStart())
      {
        return true;
      }

      boolean doRemoteRestorePhases = false;
      boolean durableSMO = false;

      if ( m_delegator.isDurable() )
      {
        durableSMO = m_delegator.getDurableBrokerSubscription().
                      getDurableStrictMessageOrder();
        // Remote restore phases apply only to strict-message-order durables whose active broker is
        // this context itself.
        doRemoteRestorePhases =
              durableSMO &&
              m_delegator.getCWADSActiveBroker() != null &&
              (m_delegator.getCWADSActiveBroker().getId() ==
                m_delegator.getId());
      }

      // do not create msgRestorer thread when no messages are in the db
      if (!(m_msgsInDb) && !InterbrokerHook.isSet() && !m_groupOffloadCancelled )
      {
          return dumpPRQandWQsets();
      }

      createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases, false);
      m_syncObj.notifyAll();

      return false;
    }

    private boolean checkIfAbleToStart()
    {
        if (DEBUG) {debug("starting delivery");}

        // check for JMS connection, session, QueueReceiver or QueueBrowser
        // if JMS then don't start restore thread
        if ( m_isJMSConnection    ||
             m_isJMSQueueReceiver ||
             m_isJMSQueueBrowser  ||
             SessionConfig.isJMSSession(m_delegator.getAppid()) )
        {

            // change state to STARTED and return
            m_delegator.setState(STARTED);
            if (DEBUG)
            {
                debug("state set to STARTED");
                debug("JMS connection, session, queue receiver or " +
                      "browser - do not start MsgRestore thread");
            }
            m_syncObj.notifyAll();
            return true;
        }

        // A topic whose non-durable messages need no restore completes its restore at once,
        // without a restorer.
        if ( (m_isJMSTopic || m_isJMSTopicCC) && (m_restoreNonDurableMsgs == false))
        {
          return dumpPRQandWQsets();
        }

        // Allow remote broker channels to be started by default
        if (m_delegator.isRemoteBroker())
        {
            m_delegator.setState(STARTED);

            if (DEBUG)
            {
                debug("remote broker CC, state set to STARTED");
            }
            m_syncObj.notifyAll();
            return true;
        }

        //nudge any member waiting for this membership
        //downside... it is under the synchronized block
        if(m_delegator.isGroupSubscriptionMember())
        {
          if (DEBUG)
          {
              debug(this + ": Skipping restorer creation because member is part of group");
          }

          m_syncObj.notifyAll();
          return true;
        }
        return false;
    }
  
    private boolean dumpPRQandWQsets()
    {
       if (DEBUG)
       {
          debug(this + ": Skipping restore because no messages are in db");
       }
       
       // The restore is marked complete at the current position with no restorer thread, and this
       // always reports started.
       m_delegator.restoreComplete(m_msgRestorePos);
       m_syncObj.notifyAll();
       // Callers return this value as "started".
       return true;
    }

    private boolean processRestoringBrokerStartedState()
    {
        IClientContext activeCC = m_delegator.getCWADSActiveBroker();
        if (activeCC != null)
        {
            // this context is itself the active broker
            if (activeCC.getId() == m_delegator.getId())
            {
              return false;
            }

            createMsgRestorerAndStart(true,false, false);
            return true;
        }

        return false;
    }

    @Override
    public void stopDelivery()
    {
        LinkedList waitQGuars = null;
        Vector reqs = null;
        boolean deleteMsgs = false;  // reset volatile state and delete DB msgs
        long maxMsgIdToDelete = 0;


        synchronized (m_syncObj)
        {
            // States 4 and 7 also hand their wait-queue messages back for saving. States 3, 5 and
            // 6 only collect pending start requests. State 8 has nothing to collect. Any other
            // state returns without changing state.
            switch (m_state)
            {
                case FINAL_REMOTE_RESTORE:
                case FINAL_RESTORE:
                    m_msgSavesBeforeWaitQueueInProgress = 0;
                    m_maxSeqNoSavedBeforeWaitQueue = -1;
                    // extract the messages of the wait queue too
                    waitQGuars = m_outQueue.dumpWaitQueue();
                    notifySave(waitQGuars, true);
                    // NOTE - intentional fall-through to next case
                case INIT_REMOTE_RESTORE:
                case RESTORING_BROKER_STARTED:
                case INIT_RESTORE:
                    reqs = m_startReqs;
                    m_startReqs = new Vector();
                    break;

                case STARTED:
                    break;

                default:
                    return;
            }
            m_delegator.setState(STOPPED);

            // clean up volatile msgs and possibly db msgs
            if (( (m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs)&&(!m_hasGuarMsgsInDB))
            {
                deleteMsgs = true;
                maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
                m_restoreNonDurableMsgs =
                    resetAndRetrieveNonDurableMsgs(maxMsgIdToDelete);
            }

            // Tell the publishers doing a blocker send that we've stopped
            m_outQueue.informStoppedPublishers();

            if (m_delegator.getActivityMonitorHandle() != null)
            {
                m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
            }
            m_syncObj.notifyAll();
        }

        //Stop monitoring control session
        stopFCMonitorForControlTracker();

        // Saving, group notification, replies and restorer cancellation run outside m_syncObj. The
        // DB delete comes last, after the restorer is cancelled.
        saveMgramList(waitQGuars, false, false, false);

        if (m_delegator.isGroupSubscriptionMember())
        {
          m_groupSubCC.notifyGroup();
        }

        s_reg.getQueueProc().clearGetRequests(m_id);

        if (reqs != null)
        {
          sendStartDeliveryReplies(reqs);
        }

        // cancel msgRestorer thread now
        m_delegator.cancelMsgRestore();

        // delete db msgs
        if (deleteMsgs)
        {
            s_reg.getDeleteSubscriptionManager().
                beginDeleteSubscription(m_delegator, maxMsgIdToDelete, false, false);
        }
    }


    @Override
    public boolean isMsgRestoreCancelled()
    {
        synchronized (m_syncObj)
        {
            // A missing or finished restorer counts as cancelled.
            return (m_msgRestorer == null) ||
                ((MsgRestorerBase) m_msgRestorer).isRestoreCancelled() ||
                !m_msgRestorer.isAlive();
        }
    }

    /**
     * An object to enable locking, and checking if locked
     */
    private static class OffloadedMsgRestoreLock
    {
        private int count = 0;
        public synchronized void lock()
        {
            count++;
        }
        public synchronized void unlock()
        {
            if (count <= 0)
                throw new IllegalMonitorStateException();
            count--;
        }
        public synchronized boolean isLocked()
        {
            return count > 0;
        }
    }    

    @Override
    public void cancelMsgRestore()
    {
        // wait until the restorer is completely stopped
        if (m_msgRestorer != null)
        {
            // The restorer thread joining itself would never return, so a cancel from that thread
            // only resets the flag.
            if (Thread.currentThread() == m_msgRestorer)
            {
                if (DEBUG)
                    debug("cancelMsgRestore called by m_msgRestorer thread for m_cc: " +
                          getAppid());
                // reset flag for next cancel call
                m_delegator.setDisconnectAfterFinalRemoteRestore(false);
                // no real cancel to request
                return;
            }

            m_msgRestorer.cancelRestore();

            boolean interrupted = false;
            // A restorer that is disconnecting is not waited for. An interrupt during join is
            // remembered and re-asserted afterwards, so the wait still finishes.
            while (m_msgRestorer.isAlive() && !m_msgRestorer.isDisconnecting())
            {
                // keep joining until msgrestorer is definitely gone
                try
                {
                    if (DEBUG)
                        debug(getAppid() + "Waiting for MsgRestorer to stop " + new Date());

                    m_msgRestorer.join();

                    if (DEBUG)
                        debug(getAppid() + "Wait for MsgRestorer join has exited " + new Date());
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
            if (interrupted)
                Thread.currentThread().interrupt();
        }

        OffloadedMsgRestorer offloadedMsgRestorer = null;
        boolean exit = false;

        synchronized (m_syncObj)
        {            
            offloadedMsgRestorer = m_offloadedMsgRestorer;
            // This is a counter, not an exclusive lock. It is taken under m_syncObj before the
            // state check and always released in the finally block below.
            m_offloadedMsgRestoreLock.lock();

            // In the initial state the reference is dropped and the thread is joined until it
            // dies, instead of only asking it to cancel.
            if (m_state == DISCONNECTED)
            {
                exit = true; //don't wait, just exit
                m_offloadedMsgRestorer=null;
            }
        }

        try
        {
            if (offloadedMsgRestorer != null)
            {
                boolean interrupted = false;

                // stop offloaded msg restorer
                try
                {
                    offloadedMsgRestorer.cancelRestoreAndWait(exit);
                    if (exit)
                    {
                        while (offloadedMsgRestorer.isAlive())
                            offloadedMsgRestorer.join();
                    }
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
                if (interrupted)
                    Thread.currentThread().interrupt();
            }

            long offloadedQueueMemoryLen = 0;

            synchronized (m_syncObj)
            {
                // The in-memory length is read before reset, so the flow-to-disk manager can be
                // credited by exactly that amount.
                offloadedQueueMemoryLen = m_outQueue.getOffloadedPubSubQueue().getMemoryLength();

                if (m_delegator.isGroupSubscription() && offloadedMsgRestorer != null)
                    m_groupOffloadCancelled=true;

                m_outQueue.getOffloadedPubSubQueue().reset();
                m_syncObj.notifyAll();
            }

            if (offloadedQueueMemoryLen > 0)
                FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(-offloadedQueueMemoryLen, null, null);

            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().releasePublishersBlockedOnMemoryForSubscriber(m_delegator);

            if (offloadedMsgRestorer != null)
            {
                synchronized (m_syncObj)
                {
                    m_delegator.checkFTDNotifyEventRequired(false);
                }
            }
        }
        finally
        {
            // release offloaded msgs restore lock
            m_offloadedMsgRestoreLock.unlock();
        }
    }

    @Override
    public void joinInDoubtTxns() throws InterruptedException
    {
        if (m_inDoubtTxns != null)
        {
            // Transactions are joined from last to first. The list is then dropped, so a second
            // call joins nothing.
            for (int i = m_inDoubtTxns.size() - 1; i >= 0; i--)
            {
                ((Transaction) m_inDoubtTxns.elementAt(i)).join();
            }
            m_inDoubtTxns = null;
        }
    }

    @Override
    public void waitForStart() throws InterruptedException
    {
        synchronized (m_syncObj)
        {
            int state = m_state;
            // There is no timeout. This relies on notifyAll from every state change, and an
            // interrupt propagates.
            while (state != STARTED)
            {
                m_syncObj.wait();
                state = m_state;
            }
        }
    }

  public void initialRemoteRestoreComplete(MsgRestorePos pos)
    throws java.lang.InterruptedException
  {
    if (DEBUG)
      debug("called initialRemoteRestoreComplete(pos) " + this.toString());

    // An earlier non-zero count is only logged as an assertion failure; the new snapshot replaces
    // it anyway.
    if (m_msgSavesBeforeWaitQueueInProgress != 0)
    {
      Throwable t = new EAssertFailure(this + " Overwriting non-zero  m_msgSavesBeforeWaitQueueInProgress");
      BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
    }
    m_msgSavesBeforeWaitQueueInProgress = m_msgSavesForRemoteBrokerInProgress;
    m_maxSeqNoSavedBeforeWaitQueue = -1;

    m_delegator.setState(FINAL_REMOTE_RESTORE);
    if(DEBUG) debug("setting state to FINAL_REMOTE_RESTORE");

    // notifyAll needs the monitor held, and waiters such as waitForRemoteRestoreDone wait on this
    // same object.
    synchronized(m_delegator.getSyncObj())
    {
      m_delegator.getSyncObj().notifyAll();
    }
  }

  public boolean finalRemoteRestoreComplete(MsgRestorePos pos)
  {
    if (DEBUG)
      debug(" called finalRemoteRestoreComplete(pos) " + this.toString());
    // The restore position is updated before the held guarantees and wait queue are released and
    // before the state becomes RESTORING_BROKER_STARTED (5).
    m_remoteMsgRestorePos.update(pos);
    m_delegator.releasePendingReconnectGuars(true);
    m_delegator.releaseWaitQueue();
    informAgentSender();
    m_delegator.setState(RESTORING_BROKER_STARTED);
    if(DEBUG) debug("state set to RESTORING_BROKER_STARTED");

    synchronized(m_delegator.getSyncObj())
    {
      m_delegator.getSyncObj().notifyAll();
    }
    // The result is false in every path.
    return false;
  }

// State: INIT_RESTORE -> FINAL_RESTORE, then answers the queued start requests
  public void initialRestoreComplete(MsgRestorePos pos)
  {
    Vector reqs = null;
    synchronized (m_syncObj)
    {
      if (m_state != INIT_RESTORE)
        return;
      if (DEBUG)
        debug("initial restore complete");

      m_msgSavesBeforeWaitQueueInProgress = m_msgSavesInProgress;
      m_maxSeqNoSavedBeforeWaitQueue = -1;
      m_delegator.setState(FINAL_RESTORE);
      m_msgRestorePos.update(pos);
      if(DEBUG) debug(s_reg.getClientFullName(m_delegator) + " Initial restored complete: " + m_msgSavesInProgress + "/"
          + m_msgPostponedSavesInProgress + "/" + m_msgSavesBeforeWaitQueueInProgress + " - " + m_msgRestorePos);

      // The pending start requests are swapped for a fresh vector under the lock, so requests
      // arriving later are kept for the next restore; the replies go out after the lock is
      // released.
      reqs = m_startReqs;
      m_startReqs = new Vector();
      m_syncObj.notifyAll();
      if (DEBUG)
        debug("state set to FINAL_RESTORE");
    }

    sendStartDeliveryReplies(reqs);
  }

  private void sendStartDeliveryReplies(Vector reqs)
  {
    try
    {
      Envelope env;
      Message msg;
      int i, size = reqs.size();
      // An EGeneralException on one reply ends the loop, so the remaining requests get no reply;
      // it is logged unless the broker is shutting down.
      for (i = 0; i < size; i += 1)
      {
        msg = new Message();
        env = (Envelope)reqs.elementAt(i);
        s_reg.getAdminSession().reply(msg, env, false);
      }
    }
    catch (EGeneralException e)
    {
      if(!Broker.isInShutdown())
        BrokerComponent.getComponentContext()
        .logMessage(prAccessor.getString("STR062") + m_id + ": ", e, Config.WARNING);
    }
  }
  
// State: FINAL_RESTORE      -> summary: ends crash recovery, begins runtime
  public void restoreComplete(MsgRestorePos pos)
  {
    try
    {
      freezeProxy();

      synchronized (m_syncObj)
      {
        if (DEBUG)
          debug("restore complete");

        // States 2 and 7 do the restore-complete work and then fall through into the INIT_RESTORE
        // case, so 2, 6 and 7 all end in STARTED (8); any other state leaves the context
        // unchanged.
        switch (m_state)
        {
        case STOPPED:
        case FINAL_RESTORE:
          m_msgSavesBeforeWaitQueueInProgress = 0;
          m_maxSeqNoSavedBeforeWaitQueue = -1;
          m_msgRestorePos.update(pos);
          if(Config.ENABLE_INTERBROKER && m_delegator.isDurable())
          {
            BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();
            if (bs != null && bs.getDurableStrictMessageOrder())
            {
              m_delegator.releasePendingReconnectGuars(true);            
            }
          }
          m_delegator.releasePendingReconnectGuars(false);
          m_delegator.releaseWaitQueue();
          informAgentSender();

          // don't break -- drop into the next case to change state if necessary
        case INIT_RESTORE:
        {
          if(DEBUG) debug(this + ": Setting msgsInDb = false");
          
          // Messages stay flagged as in the db unless nothing is offloaded, queued for offload or
          // still being saved; for example, one save in progress keeps m_msgsInDb true.
          if (m_outQueue.getOffloadedPubSubQueue().isEmpty() && (m_msgsToBeAddedToOffloadedQueue == 0)
              && (m_msgSavesInProgress == 0))
          {
            m_msgsInDb = false;
            if (m_isJMSTopic || m_isJMSTopicCC)
            {
              // no messages left in the db, so no further checks for stored
              // non-durable messages are needed
              m_restoreNonDurableMsgs = false;
              m_hasGuarMsgsInDB = false;
              ICCSizeTracker trk = m_delegator.getCCSizeTracker();
              if(trk != null)
              {
                trk.reset();
              }
            }
          }
          m_delegator.setState(STARTED);
          m_syncObj.notifyAll();
          if (DEBUG)
            debug("state set to STARTED");
          break;
        }
        default:
        }
      }
    }
    finally
    {
      // Runs even if the release or state change throws, so a freezeProxy call is always paired
      // with an unfreeze.
      unfreezeProxy();
    }
  }

  public void releaseWaitQueue()
  {
    m_outQueue.releaseWaitQueue();
  }

  public void waitForLogQMsgFlush()
  {
  }

  /**
   * Waits until the offloaded pub/sub queue is empty, then sets the state
   * to INIT_RESTORE and wakes the waiting threads.
   */
  public void waitForRemoteRestoreDone() throws java.lang.InterruptedException
  {
    synchronized (m_delegator.getSyncObj())
    {
      // The loop rechecks after each wakeup; an interrupt propagates before the state changes,
      // leaving the state as it was.
      while (!m_outQueue.getOffloadedPubSubQueue().isEmpty())
      {
        m_delegator.getSyncObj().wait();
      }
      m_delegator.setState(INIT_RESTORE);
      if(DEBUG) debug("state set to INIT_RESTORE");

      informAgentSender();
      m_delegator.getSyncObj().notifyAll();
    }
  }

  /**
           * remove Unsent guar messages from outQueue or waitq
           * 
           */
  private final LinkedList removeUnsentGuarMsgs(IndexedList pending)
  {
    IMgram m;
    LinkedList ret = null;
    synchronized (m_syncObj)
    {
      boolean mainEmpty = m_outQueue.isOutQueueEmpty();
      Enumeration pendingGuars = pending.elements();
      while (pendingGuars.hasMoreElements())
      {
        m = (IMgram) pendingGuars.nextElement();
        // A pending message that is no longer in the outgoing queue is only marked in doubt and
        // stays pending; one still waiting to go out is taken off the pending list and returned.
        if ((mainEmpty) || (!m_outQueue.containsOutgoingMsg(m)))
        {
          m_delegator.getGuarDoubtManager().setMessageInDoubt(m.getGuarenteedTrackingNum());
        }
        else
        {
          if (ret == null)
            ret = new LinkedList();
          ret.add(m);
          // The out queue's own pending list is also tracked for the group subscription, so it
          // must be cleared through the out queue rather than directly.
          if (pending == m_outQueue.getPendingGuars())
          {
            m_outQueue.removePendingGuar(m.getGuarenteedTrackingNum());
            // if I am a member of group subscription, then I need to
            // remove from group pending guars as well
            m_outQueue.removeGroupSubGuarPending(m.getGuarenteedTrackingNum());
          }
          else
          {
            pending.remove(m.getGuarenteedTrackingNum());
          }
        }
      }
      if (m_outQueue.countWaitQEnqueued() != 0)
      {
        PriorityQueue waitQGuars = m_outQueue.clearWaitQueue();
        while (waitQGuars.getEnqueued() > 0)
        {
          if (ret == null)
            ret = new LinkedList();
          m = (IMgram) waitQGuars.dequeue();
          ret.add(m);
        }
      }
    }
    // Null, not an empty list, when no message was collected.
    return ret;
  }


  // guards against concurrent restores of unsent xonce q msgs
  private boolean m_xonceUnsentQMsgsRestoreInProgress = false;
  /**
   * Separate from m_syncObj, so claiming the restore never waits on the context's main lock.
   */
  private Object m_xonceUnsentQMsgsRestoreInProgressSyncObj = new Object();
  private static final long WORKING_INFINITE = Long.MAX_VALUE;

  /**
   * This routines need to occure in an exclusive manner for a client .
   * @return true if I should perform this operation.
   */
  private boolean beginXonceUnsentQMsgsRestore()
  {
    synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
    {
      // Test-and-set under its own lock: only one thread runs the restore, and a losing caller
      // returns at once even when sync is true.
      if(m_xonceUnsentQMsgsRestoreInProgress) return false;
      m_xonceUnsentQMsgsRestoreInProgress = true;
      return true;
    }
  }

  
  private void endXonceUnsentQMsgsRestore()
  {
    synchronized(m_xonceUnsentQMsgsRestoreInProgressSyncObj)
    {
      m_xonceUnsentQMsgsRestoreInProgress = false;
    }
  }

  /**
   * Restore q msgs sent to this conn but not yet dispatched to qs.
   * @param sync if true, caller waits for msgs to be enqueued.
   */

  public void restoreUnsentQMsgs(boolean sync)
  {
    if(
      (m_delegator.isRemoteBroker()) ||
      (m_delegator.isInterbroker()) ||
      ((m_delegator.isXOnce()) && isQueueReceiver())
      )
    {
      if(DEBUG)
        debug(this + ": Restoring unsent queueu messages, sync = " + sync);

      synchronized(m_logMsgsExpectedIds)
      {
        // With sync true, waits until a previous hand-off of messages to re-enqueue has been
        // consumed; an interrupt restores the thread's flag and returns without restoring
        // anything.
        while(sync && !m_msgsToReenqueue.isEmpty())
        {
          if(DEBUG)
            debug(this + "AgentListener waiting for LogFlushThread to flush and re-enqueue messages"
                  + "," + "no of messages to re-enqueue-:" + m_msgsToReenqueue.size());
          try
          {
            m_logMsgsExpectedIds.wait();
          }
          catch(InterruptedException ie)
          {
            Thread.currentThread().interrupt();
            return;
          }
        }
      }
        
      if(beginXonceUnsentQMsgsRestore())
      {
        try
        {
          synchronized(m_logMsgsExpectedIds)
          {
            while(sync && !m_logMsgsExpectedIds.isEmpty())
            {
              try
              {
                m_logMsgsExpectedIds.wait();
              }
              catch(InterruptedException ie)
              {
                Thread.currentThread().interrupt(); //restore interrupted status on this thread
                return;
              }
            }
            int count = m_msgsToReenqueue.size();
            // With sync false and ids still expected, nothing is re-enqueued on this call.
            if(m_logMsgsExpectedIds.isEmpty())
            {
              AgentConnection c = m_delegator.getConnection();
              IReenqueuer reenqueuer = ((c != null)?c.getAgentSender():null);
              if(count > 0)
              {
                try
                {
                  s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(m_msgsToReenqueue, sync, reenqueuer);
                }
                catch(EAsyncOpNotSupported eaonp)
                {
                  SessionConfig.logMessage(eaonp, SessionConfig.getLevelSevere() );
                  // The unchecked assertion still lets the finally block clear the in-progress
                  // flag.
                  throw new EAssertFailure(this + " Unable to reenqueue queue messages.");
                }
                // Replaced rather than cleared, because the old vector was handed to
                // restoreXOnceMsgsToQueues.
                m_msgsToReenqueue = new Vector();
              }
              else
              {
                if(sync && (reenqueuer != null))
                {
                  reenqueuer.flushReenqueues();
                }
              } 
            }
            if(m_msgsToReenqueue.isEmpty())
            {
              // nothing left to re-enqueue: wake all waiters
              m_logMsgsExpectedIds.notifyAll();
            }
          }    
        }
        finally
        {
          endXonceUnsentQMsgsRestore();
        }
      }
    }
    else
    {
      IMgram qMsg;
      IAgentQueue q = s_reg.getQueueProc().getQueueFromClientId(m_delegator.getId());
      if (q == null)
        return;

      Enumeration qMsgsToRestore;
      Vector toRestore = new Vector();
      int i, removed = 0;
      InDoubtQMsgReenqueueEvt idmrEvt = new InDoubtQMsgReenqueueEvt();
      InDoubtQMsgReenqueueEvt replOnlyIdmrEvt = new InDoubtQMsgReenqueueEvt();
      replOnlyIdmrEvt.setReplicateOnly(true);
      idmrEvt.setReplOnlyEvt(replOnlyIdmrEvt);

      // Block out other threads while collecting the msgs to restore
      synchronized (m_delegator.getSyncObj())
      {
        // Messages are collected only when the state is 1 or lower; otherwise toRestore stays
        // empty and nothing is re-enqueued.
        if (m_state <= PENDING_RECONNECT)
        {
          // Remove the pending q msgs that are still in the out queue
          qMsgsToRestore = m_outQueue.getPendingQMsgs();
          while (qMsgsToRestore.hasMoreElements())
          {
            qMsg = (IMgram) qMsgsToRestore.nextElement();
            if (m_outQueue.containsOutgoingMsg(qMsg))
            {
              m_outQueue.removePendingQmsg(qMsg.getGuarenteedTrackingNum());
              toRestore.add(qMsg);
              removed += 1;

              // Non-persistent replicated messages are tracked in the replicate-only event, all
              // others in the main event that carries it.
              if (qMsg.isNonPersistentReplicated())
              {
                replOnlyIdmrEvt.addTracking(qMsg.getGuarenteedTrackingNum());
              }
              else
              {
                idmrEvt.addTracking(qMsg.getGuarenteedTrackingNum());
              }
            }
          }
        }
      }
      for (i = 0; i < toRestore.size(); i += 1)
      {
        qMsg = (IMgram) toRestore.elementAt(i);
        if (qMsg.isJMSPersistent())
        {
          AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(qMsg.getGuarenteedTrackingNum());
          if (tracker != null)
          {
            tracker.setReceiverId(0);
          }
        }
      }
      if (!toRestore.isEmpty())
      {
        if(DEBUG) debug("Restoring " + toRestore.size() + " Queue Msgs to " + q + " sync=" + sync);
        // Re-enqueueing happens after the sync object is released.
        if (m_delegator.getConnection().getAgentSender() != null)
        {
          m_delegator.getConnection().getAgentSender().notifyReenqueue(q, toRestore, sync, idmrEvt);
        }
      }

    }
  }
  

  /**
   * Postpone the broker/client disconnect, so that we hold onto our
   * unacknowledged messages in case we disconnect and reconnect.
   */
  public boolean postponeDisconnect()
  {
    LinkedList unsentGuars;
    LinkedList inDoubtGuars = null;

    // Returns false when already prepared, not fault tolerant or expired; returns true without
    // repeating the work when the state is already 1.
    if(m_preparedDisconnect)
    {
      return false;
    }

    if ((m_connection == null) || !m_connection.getFaultTolerant())
    {
      // dont postpone for non fault tolerant sessions..
      return false;
    }

    if(m_disconnectExpired)
    {
      // Its too late for this one
      return false;
    }

    synchronized(m_syncObj)
    {
      if(m_state == PENDING_RECONNECT)
      {
        return true;
      }

      try
      {
        if ( m_delegator.isDurable() )
        {
          m_disconnectTimerId = m_id ;
        }
        else
        {
          m_disconnectTimerId = getRootId();
        }
      }
      catch (EClientNotRegistered e)
      {
        return false ;
      }

      // Move messages to the PRQ
      moveMessagesToPendingReconnectQueue();

      // unsentGuars contains guaranteed msgs still in the out queue or wait queue
      unsentGuars = removeUnsentGuarMsgs(m_outQueue.getPendingGuars());
      notifySave(unsentGuars, true);

      // inDoubtGuars contains the remaining new pending guaranteed msgs
      IndexedList remainingGuars = m_outQueue.newPendingGuarsList();
      if (remainingGuars != null && remainingGuars.count() > 0)
      {
        inDoubtGuars = new LinkedList();
        Enumeration elements = remainingGuars.elements();
        while (elements.hasMoreElements())
        {
          IMgram nextElement = (IMgram) elements.nextElement();
          inDoubtGuars.add(nextElement);          
        }
        notifySave(inDoubtGuars, true);
      }

      setMinSendPriority(0);

      // Cleared so the db overflow checks run again after the reconnect.
      m_completedDbOverflowChecks = false;

      // Queued start requests are dropped without a reply.
      m_startReqs.clear();
      m_syncObj.notifyAll();
    }
    // Runs after m_syncObj is released, since it flushes the log and calls
    // restoreUnsentQMsgs(true), which may wait.
    clearP2PRequests();

    // flush point - must wait for these guars
    saveMgramList(unsentGuars, false, false, false);
    // Saved only after the lock is released; both lists may be null when nothing was collected.
    saveMgramList(inDoubtGuars, true, true, false);

    informAgentSender();

    cancelMessageRestore();
      
    startPostponeDisconnect();
    
    return true ;
  }

  private void moveMessagesToPendingReconnectQueue()
  {
    IMgram iMgram;
    Enumeration pendingGuars;
    
    // Always flip to resumable
    if (m_secctx.isFaultTolerant())
      setResumable(true);
    
    m_delegator.setState(PENDING_RECONNECT);
    if (m_delegator.getActivityMonitorHandle() != null)
    {
      m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
    }
    boolean resumableQueueDumped = true;
    pendingGuars = m_outQueue.getPendingGuars().elements();
    while (pendingGuars.hasMoreElements())
    {
      iMgram = (IMgram) pendingGuars.nextElement();
      // messages without room in the pending reconnect queue stay in the
      // pending queue
      if(m_groupSubCC != null || m_outQueue.hasRoomForPendingReconnect(iMgram))
      {
        if (DEBUG)
        {
          debug(this + "postponeDisconnect moving "
              + iMgram.getGuarenteedTrackingNum() + " from PQ to PRQ");
        }

        // If the message hasn't been sent out yet, mark it so that when we
        // reconnect, we check with the database to find out whether we
        // should continue sending it.
        if (!m_outQueue.containsOutgoingMsg(iMgram))
        {
          m_delegator.getGuarDoubtManager().setMessageInDoubt(iMgram.getGuarenteedTrackingNum());
        }

        m_outQueue.addPendingReconnect(iMgram);
        m_outQueue.removePendingGuar(iMgram.getGuarenteedTrackingNum());
      }
      else
      {
        // not everything was moved, so the wait queue is not released to the PRQ
        resumableQueueDumped = false;
      }
    }
    // The wait queue goes to the pending reconnect queue only if every pending guarantee was
    // moved.
    if(resumableQueueDumped)
    {
      m_outQueue.releaseWaitQueueToPRQ();
    }
    if (DEBUG)
    {
      debug(this + ": saving unsent guar messages.");
    }
  }

  private void clearP2PRequests()
  {
	// discard p2p requests if any
    s_reg.getQueueProc().clearGetRequests(m_id);

    // flush the log
    try
    {
      s_logmgr.flush(true );
    }
    catch( InterruptedException e )
    {
      // if interrupted prematurely there will be retransmission of messages
    }

    // Re-enqueue messages to the outQueue, particularly p2p messages
    m_delegator.restoreUnsentQMsgs(true);

    // if any and xonce is enabled
    // update the set of in doubt p2p messages with what is not queued yet.
    IXOnceHandle xOnceHandle = m_delegator.getXOnceHandle();
    if(xOnceHandle != null)
    {
      synchronized (m_syncObj)
      {
        IndexedList qlist = m_outQueue.newPendingQMsgsList();
        Enumeration es = qlist.elements();
        while (es.hasMoreElements())
        {
          IMgram nextElement = (IMgram)es.nextElement();
          xOnceHandle.addInDoubtQMsg(nextElement);
        }
      }
    }
  }

  /**
   * Cancels the existing message restore and, for JMS topic subscribers
   * whose non-durable messages may still be stored, starts deleting them.
   */
  private void cancelMessageRestore()
  {
    m_delegator.cancelMsgRestore();

    synchronized (m_syncObj)
    {
      // Stored non-durable messages are deleted only for JMS topic contexts still flagged for
      // restore and without guaranteed messages in the db, up to the log's current sequence
      // number.
      if ((m_isJMSTopic || m_isJMSTopicCC) && m_restoreNonDurableMsgs
          && !m_hasGuarMsgsInDB)
      {
        long maxMsgIdToDelete = s_reg.getLogManager().getSeqNo();
        s_reg.getDeleteSubscriptionManager().beginDeleteSubscription(m_delegator, maxMsgIdToDelete, false, false);
        m_restoreNonDurableMsgs = resetAndRetrieveNonDurableMsgs(maxMsgIdToDelete);
      }
    }
  }

  private boolean resetAndRetrieveNonDurableMsgs(long maxMsgIdToDelete)
  {
    boolean m_restoreNonDurableMsgs = false;
    ICCSizeTracker trk = m_delegator.getCCSizeTracker();
    if(trk != null)
    {
      trk.reset(maxMsgIdToDelete);
    }
    return m_restoreNonDurableMsgs;
  }

  private void startPostponeDisconnect()
  {
    m_outQueue.informStoppedPublishers();

    /**
     * Dump the outQueue immediately, rather than waiting for the activity
     * monitor to do it.
     */
    
    m_outQueue.dumpOutQueue();

    disconnectFlowController() ;
    configFlowControlHandlerToNull();

    startTimerForPendingReconnect();

    if(m_delegator.isGroupSubscriptionMember())
    {
      m_groupSubCC.notifyGroup();
    }

    if (DEBUG)
    {
      debug(m_delegator + " starting postponement of disconnect.");
    }
  }
  
  /**
   * Notification to a client context that restore of messages has completed.
   * This will be called for all client contexts (partial restore, resume, etc.)
   * so appropriate resume state needs to be set here.
   *
   */
  public void recoveryComplete()
  {
    if (m_secctx.isFaultTolerant())
    {
      // This is a client that wants to reconnect, if either of the following 
      // is true:
      //    - it is non-durable.
      //    - it is durable and has not completed a successful connect
      if(!m_delegator.isDurable() || m_delegator.getLastConnectedTime() == -1)
        setResumable(true);
      
      // Durable and JMS topic contexts rebuild their subject ack map when resumed.
      if (m_delegator.isDurable() || m_isJMSTopicCC || m_isJMSTopic) {
        if (DEBUG)
          debug("Setting rebuild subject map for "
              + m_delegator);

        m_rebuildSubjectAckMapOnResume = true;
      }
    }
      
    try
    {
      if ( m_delegator.isDurable() )
      {
        m_disconnectTimerId = m_id; // Use the durable id
      }
      else
      {
        m_disconnectTimerId = getRootId();
      }
    } catch (EClientNotRegistered e)
    {
      // Fall back to this context's id as the timer id.
      if (!m_secctx.isFaultTolerant()) {
        m_disconnectTimerId = m_id;
      } else {
        m_disconnectTimerId = m_id;
      }
    }
    
    // The timer starts only in state 1, since startDisconnectTimer throws in any other state.
    if (m_state == PENDING_RECONNECT)
    {
      // If this client is in a pending reconnect state, then
      // start the timer to monitor it.
      startTimerForPendingReconnect();
    }
  }
  
  /**
   * Starts a timer, using the disconnect timer manager to mark the start of a 
   * fault tolerant reconnect period.
   */

  private void startTimerForPendingReconnect()
  {
    // Connection counts are reserved only for a non-durable session without a parent (parent id
    // -1).
    if ((m_secctx.getParentId() == -1) && (m_delegator.isDurable() == false))
      AgentConnection.reserveConnectionCounts(getId(), getAppid(), m_secctx.getClientIPAddress());
    
    startDisconnectTimer(getDisconnectTimeout());
  }

  /**
   * @param to timeout in milliseconds
   */
  private final void startDisconnectTimer(long to)
  {
    // Callers must set state 1 before starting the timer.
    if( m_state != PENDING_RECONNECT )
    {
      throw new EAssertFailure( getAppid()+"/" +getUid() +
        " ERROR: Attempting to start pending reconnect timer in state: " + m_state) ;
    }

    long expiry = System.currentTimeMillis();
    
    expiry += to;

    // The timer is registered under the durable id or the root id, chosen in postponeDisconnect or
    // recoveryComplete.
    s_reg.getDisconnectTimerManager().register( m_disconnectTimerId, m_id,
                                                expiry, true );
  }

  /**
   * @return Disconnect timeout in milliseconds for fault tolerant
   * reconnects that was specified when this session was created.
   * Disconnect timeout is - a broker restriction,
   * or a client session provided one.
   */
  private long getDisconnectTimeout()
  {
    long brokerLimit, configuredBrokerLimit;

    // get the broker level timeout setting
    configuredBrokerLimit = Config.CLIENT_RECONNECT_TIMEOUT;

    // A broker setting of 0 or less means no broker limit.
    if ( configuredBrokerLimit <= 0 )
    {
      // it's disabled -- value translates to an eternal timeout
      brokerLimit = Long.MAX_VALUE ;
    }
    else
    {
      // convert broker configured limit setting in seconds to milliseconds
      brokerLimit = configuredBrokerLimit * 1000 ;
    }

    if (m_secctx!= null)
    {
      long presented = m_secctx.getFaultTolerantReconnectTimeout();

      // The session's timeout is in milliseconds; 0 or less falls back to the broker limit.
      if (presented <= 0)
      {
        return brokerLimit ;
      }
      else
      {
        // return lower
        return ( (brokerLimit < presented) ? brokerLimit : presented ) ;
      }
    }

    return brokerLimit ;
  }
    
    /**
     * Walks the parent chain to the topmost ancestor; a client with no parent (-1) is its own
     * root. Example: id 7 with parent 5, whose parent is 3, whose parent is -1, gives 3.
     */
    @Override
    public long getRootId ()
    	throws EClientNotRegistered
    {
    	long parentId = m_secctx.getParentId();
    	long rootId = -1;
    	
    	// Only a direct self-parent is rejected here.
    	if (parentId == m_id)
    		throw new EAssertFailure("Error obtaining root id. Parent id equals child id: " + this);
    	
    	while (parentId != -1)
    	{
    	    rootId = parentId; 
    		// An unregistered ancestor ends the walk with EClientNotRegistered.
    		IClientContext parent = s_reg.getClient(parentId);
    		parentId = parent.getCSC().getParentId();
    	}
    	
    	if (rootId == -1)
    		rootId = m_id;
    	
    	return rootId;
    }

    private final void setResumable (boolean resumable)
    {
    	this.m_isResumable = resumable;
    }

    /**
	 * Disconnects this client and saves or releases its pending messages.
	 */
	@Override
	public void disconnect(boolean sync) {
		try
		{
			// The proxy stays frozen for the whole state change and is unfrozen in the finally
			// block, also on the early return for states -1 and 0.
			freezeProxy();
			synchronized (m_syncObj)
			{
				if (DEBUG) {
                    this.debug("disconnecting");
                }
				
				resetResumeAndNotify ();
				m_legacySubjectTrackingMap.clear();
				
				// states 3, 4 and 5 leave the block without being set to disconnected
				setDisconnected:
				{
					switch (m_state)
					{
					// States -1 and 0 return at once, so none of the teardown below the lock runs
					// for them.
					case UNREGISTERED : // fall thru
					case DISCONNECTED :
						return;
				
					case PENDING_RECONNECT :
						setResumable (false);
						break;
						
					case STOPPED : // fall thru
					case STARTED : 
	                    break;

					case INIT_REMOTE_RESTORE :
						// Clearing the start requests applies to state 3 only; it then continues
						// with the state 4 steps.
						m_startReqs.setSize (0); // fall thru on purpose

					case FINAL_REMOTE_RESTORE :	
						m_msgSavesBeforeWaitQueueInProgress = 0;
						m_maxSeqNoSavedBeforeWaitQueue = -1;
						
						m_remoteMsgRestorePos.update (m_remoteMsgRestorePos);
						m_delegator.releaseWaitQueue ();
						informAgentSender ();
						break setDisconnected;

					case RESTORING_BROKER_STARTED :
	                    break setDisconnected;
	                        
					case INIT_RESTORE :
						m_startReqs.setSize (0); // fall thru on purpose
				
					case FINAL_RESTORE :
						m_msgSavesBeforeWaitQueueInProgress = 0;
						m_maxSeqNoSavedBeforeWaitQueue = -1;
						m_msgRestorePos.update (m_msgRestorePos);
						informAgentSender ();
						setResumable (false);
						break;
						
					default:
						throw new EAssertFailure ( m_delegator + ": invalid state " + m_state);
					}

					// Only states 1, 2, 7 and 8 reach this point; the minimum dequeue priority is
					// reset to 0 along with the state.
					m_delegator.setState (0);
					m_outQueue.setMinDequeuePriority(0);
					if (m_delegator.getActivityMonitorHandle() != null) {
						m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
					}
					informAgentSender ();
					if (DEBUG) {
                        this.debug("state set to DISCONNECTED");
                    }
				}
				
			}//sync
		}
		finally 
		{
			unfreezeProxy();
		}
		
		// The proxy is chosen after the first lock is released, and only when it is not this
		// client itself.
		IClientContext proxy = null;
		boolean proxyMessagesDoubtful = false;
		if (InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null && m_delegator.getCWADSActiveBroker() != null) {
		    if (m_delegator.getCWADSActiveBroker() != m_delegator) {
                proxy = m_delegator.getCWADSActiveBroker();
                m_delegator.getProxyingHandle().saveUnsentProxyMessages();
            }
		}
		
		disconnectFlowController();
		
		stopFCMonitorForControlTracker();
		
		if (m_isJMSQueueBrowser)
		{
			s_reg.getQueueProc().disconnectBrowserClient(m_id);
		}
		System.out.print("");
		s_reg.getQueueProc().closeReceiver(m_id);
		m_delegator.restoreUnsentQMsgs(true); //add messages pending in Qmsgs queue map to outqueue for restoration

       // Disconnect the AgentSender so it processes no more incoming messages
       try {
           if (m_connection != null && m_connection.getAgentSender() != null) {
               m_connection.getAgentSender().kill(m_delegator, sync);
           }
           s_reg.getQueueProc().removeTemporaryQueues(this.m_id);
       }catch(InterruptedException e) {}
		
        if(m_delegator.isInterbroker()){
        	s_reg.getClusteredQueueManager().disconnectAllClusteredQueueInstances(m_idAsLong);
        }
		   
         // These are filled under m_syncObj and processed after it is released, so saving messages
         // and log work run without holding the lock.
         boolean okToDisconnectClient = false;
         boolean txnParticipant = false;
         ReleasedIndoubtQMsgs  releasedQMsgs  = null;
         IndexedList xoGroupSends = null;
         
         LinkedList unsentPRQGuars = null;
         LinkedList unsentGuars = null;
         LinkedList inDoubtGuars = null;

		synchronized (m_syncObj)
		{
    		if (DEBUG) {
        this.debug (" -----> CC.disconnect() m_id=" +m_id+" appId="+getAppid()+" parentId="+m_secctx.getParentId());
    		}

            xoGroupSends = m_outQueue.resetUnflushedXOnceGroupSends();
            IXOnceHandle xoh = m_delegator.getXOnceHandle();
            if ( xoh != null) {
                releasedQMsgs = xoh.releaseInDoubtQMsgs();       
            }

            // Without transactions the pending queue messages are restored;
            // otherwise the transactions are aborted or, if still pending,
            // the client is marked as a transaction participant.

            if (!s_txnmgr.isParticipantOfTxn( m_id)) {
				m_outQueue.restorePendingQmsgs();
                okToDisconnectClient = true;
				if (DEBUG) {
                    this.debug(" -----> Restored Messages to Q; no Tx Pending  " + m_delegator);
                }
            } 
			else 
			if (s_txnmgr.hasTxns(m_delegator.getId())) {

				try {     
					disconnectPending = true;	           
		    		s_txnmgr.abortTxns( m_id);
				}
				catch( InterruptedException ignore) {
				    Thread.currentThread().interrupt();
				}
            } 
			else {
                disconnectPending = true;
                txnParticipant = true;
				if (DEBUG) {
                    this.debug(" -----> Failed to restore, transactions pending " + m_delegator);
                }
            } 

            if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker()){
                if(DEBUG)
                   {this.debug(" is routing broker or neighbor");}
                
                s_reg.getRouterManager().disconnect(m_id,m_disconnectReason);                
            } 
			
            unsentPRQGuars = m_outQueue.emptySaveablePendingReconnectGuars(!m_isJMSTopic && !m_isJMSTopicCC); //JMS topic messages are not saved
			notifySave(unsentPRQGuars, true) ;

           // empty the outQueue of guars - and persist them
           IndexedList pendingGuars = m_outQueue.newPendingGuarsList();
           // What remains in pendingGuars after this call is treated as in-doubt below.
           unsentGuars = removeUnsentGuarMsgs( pendingGuars ) ;
           notifySave(unsentGuars, true);

			if ((pendingGuars != null) && (pendingGuars.count() > 0)) {
				// the remaining pending guars are in doubt
				inDoubtGuars = new LinkedList();
				Enumeration enu = pendingGuars.elements();
				while(enu.hasMoreElements()) {
					IMgram m = (IMgram)enu.nextElement();
					inDoubtGuars.add(m);
				}
				notifySave(inDoubtGuars, true) ;
			}
			// In-doubt messages are handed to the proxy only while it is still connected;
			// otherwise it is notified after saving, further down.
			if (proxy != null && (!proxy.isDisconnecting() && !proxy.isDisconnected())) {
					m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
			}
			m_outQueue.dumpOutQueue();
			// Wakes threads waiting on m_syncObj, such as getNextMgram waiting while the state is
			// 1.
			m_syncObj.notifyAll ();              
		}
		
		deallocateXOGroupSends(xoGroupSends);
        try {
            handleReleasedIndoubtQMsgs(releasedQMsgs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Unsent guaranteed messages are saved first, then the pending-reconnect ones, then the
        // in-doubt ones.
        saveMgramList( unsentGuars, false, false, false);
        saveMgramList( unsentPRQGuars, false, true, false);

		if ((inDoubtGuars != null) && (!inDoubtGuars.isEmpty()))
		{
			Iterator msgs = inDoubtGuars.iterator();
			if (checkDebugFlags(64))
			{
				if (!inDoubtGuars.isEmpty()) {
				    debug("Disconnect: "+m_delegator+" (in-doubt) PendingGuars size= " + inDoubtGuars.size());
				}
			}
			boolean needsLogFlush = false;
			while (msgs.hasNext())
			{
				IMgram m = (IMgram)msgs.next();				
				if ((m.getBrokerHandle().isFromDB()) && !m_delegator.isGroupSubscriptionMember())
				{ // Don't persist in-doubt messages from DB unless it's a Group subscription
					if (m.getBrokerHandle().isFromLog())
					{
						try 
						{
							long tracking = m.getGuarenteedTrackingNum();
							AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(tracking);
							tracker.msgSavedForXOnceClient(m_delegator.getId(), false /* in-doubt message is not committed */);
						}
						catch (ETrackingNumNotFound ignore)
						{
							// tracking num may not exist
						}
					}
					// Removing the message keeps saveMgramList below from saving it again, and
					// msgSaveDone still completes its save accounting.
					msgs.remove();
					msgSaveDone(m, true);					
				}
				else
				{
                    if (DEBUG) {
                        debug(m_delegator + ": Saving in-doubt message: GUAR:"
                                      + m.getGuarenteedTrackingNum());
                    }
					// One proxy-recipient message is enough to need a flush, so the check stops
					// once the flag is set.
					if (!needsLogFlush && (m.getBrokerHandle().getProxyRecipsTable() != null) && (m_delegator.getProxyHandle() != null) 
				 			&& m.getBrokerHandle().getProxyRecipsTable().containsKey(m_delegator.getId())) {
						needsLogFlush = true;
						if (DEBUG) {
                            debug(this+" Flushing log before saving in doubt messages for proxying clients.");
                        }
					}
				}
			}
			// The list may be empty by now because DB messages were removed in the loop.
			if (!inDoubtGuars.isEmpty())
			{
				if (needsLogFlush) {
				    try {
                        s_reg.getLogManager().flush(true);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
				}
				proxyMessagesDoubtful = true;				
				saveMgramList (inDoubtGuars, true, true, txnParticipant);
			}
		}
		else
		{
			m_outQueue.dumpOutQueue();
		}
		
		if (proxyMessagesDoubtful && proxy != null && (proxy.isDisconnecting() || proxy.isDisconnected()))
		{
			m_delegator.getProxyingHandle().notifyProxyInDoubt(proxy);
		}
		configFlowControlHandlerToNull();
		m_delegator.cancelMsgRestore();
        m_delegator.getGuarDoubtManager().syncRedeliveries();
        s_reg.getMsgRestoreMgr().clearRestoreState(m_id);
        
        // The queue processor is told only when no transaction was involved.
        if (okToDisconnectClient) {
            s_reg.getQueueProc().disconnectClient(m_id);
        }
        
		// Group subscription pending state is kept while the client is still a transaction
		// participant.
		if (!txnParticipant && (m_delegator.isGroupSubscriptionMember() || m_delegator.isInterbroker())) {
		    m_outQueue.clearGroupSubGuarPending();
		}
               
		assignConnection (null);
		if (DEBUG) {
            this.debug ("disconnect complete");
        }
	}

    private void freezeProxy() {
        if (m_delegator.getProxyingHandle() != null) {
            m_delegator.getProxyingHandle().freezeProxy();
        }       
    }
    
    private void unfreezeProxy() {
        if (m_delegator.getProxyingHandle() != null) {
            m_delegator.getProxyingHandle().unfreezeProxy();
        }       
    }
    
    private void resetResumeAndNotify () {
        if ( m_rebuildSubjectAckMapOnResume ) {
            m_rebuildSubjectAckMapOnResume = false;
            m_syncObj.notifyAll();
        }
    }
     
    private void stopFCMonitorForControlTracker(){
        if(m_CCFlowControlTracker != null){
            m_CCFlowControlTracker.stopFCMonitor();
         
        }
    }
     

	private void configFlowControlHandlerToNull()
	 {
	 	if (m_ptpFlowControlHandler != null) 
        {
        	m_ptpFlowControlHandler = null;
        }
	 }
	 
	 private void handleReleasedIndoubtQMsgs(ReleasedIndoubtQMsgs released) throws InterruptedException {
	 	if (released != null)
	 	{
	 		IStateEvent indoubtEvt = released.getReenqueueEvt();
            if (indoubtEvt != null) {
                if (indoubtEvt.getReplOnlyEvt() != null) {
                    s_reg.getLogManager().addEvent(indoubtEvt.getReplOnlyEvt(), false);
                }
                s_reg.getLogManager().addEvent(indoubtEvt, false);
            }
            LinkedList ll = released.getCancelledList();
            if (ll != null) {
                Iterator iter = ll.iterator();
                while(iter.hasNext()) {
                    long id = ((Long)iter.next()).longValue();
                    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(id);
                    if (tracker != null) {
                        tracker.canceled(false);
                    }
                }
            }
        }
	}
        
    @Override
    public void setDisconnectAfterFinalRemoteRestore(boolean flag) {
    }
    
    @Override
    public boolean getDisconnectAfterFinalRemoteRestore() {
    	return false;    	
    }
    
	@Override
	public boolean isDisconnectPending() {
        return disconnectPending;
    }

	@Override
	public void setDisconnecting(boolean val)
	{
        m_disconnecting = val;
		// Clearing the disconnecting flag also clears the prepared-disconnect flag; setting it
		// does not touch that flag.
		if (!val) {
            m_preparedDisconnect = val;
        } else {
            if (!isDurable()) {
                //check the abnormal shutdown transaction dependencies
                m_delegator.checkFTDNotifyEventRequired(false);
            }
        }
	}
	
	@Override
	public void setMsgsInDb(boolean msgsInDb)
	{		
        synchronized (m_syncObj) {
 // Clearing the flag is silently refused while anything could still be restored: offloaded
 // messages, pending additions to the offloaded queue, or saves in progress. Setting it to true is
 // always applied.
 if (!msgsInDb 
 	&& okToRestoreOffloadedMessages())
 {
     // make sure there's nothing we could possibly restore
     if (!m_outQueue.getOffloadedPubSubQueue().isEmpty() 
            || m_msgsToBeAddedToOffloadedQueue > 0 
            || m_msgSavesInProgress > 0) {
         return;
     }

     // For JMS topics these two flags are cleared as well, and setting m_msgsInDb back to true
     // does not restore them.
     if (m_isJMSTopic || m_isJMSTopicCC) {
         m_restoreNonDurableMsgs = false;
         m_hasGuarMsgsInDB = false;
     }
 } // end setting flag

 m_msgsInDb = msgsInDb; 
        } // end sync
    }

	@Override
	public boolean hasMsgsInDb()
	{
        synchronized (m_syncObj) {
            return m_msgsInDb;
        }
	}
		
	@Override
	public boolean isDisconnecting() {
		return m_disconnecting;
	}

		/////////////////////////////////////////////
		// Message and NoticeList movement methods //
		/////////////////////////////////////////////

	/**
	 * Is the message queue empty?
	 */
	@Override
	public boolean isMgramQueueEmpty() {
		return m_outQueue.isOutQueueEmpty();
	}

	/**
	 * return the next message to send to the client.
	 * Return null if there are no more
	 */
	@Override
	public IMgram getNextMgram() {
		IMgram m = null;
		// An interrupt gives null instead of a message.
		try {
			m = getNextMgram (false);
		}
		catch (InterruptedException e) {
		}
		
		return m;
	}

	/**
	 * Dequeues the next unexpired message; expired ones are collected
	 * and handled after the lock is released.
	 */
	private IMgram getNextMgram (boolean wait)
		throws InterruptedException
	{
		IMgram m = null;
		boolean expired = false;
		Vector expiredMsgs = null;
		synchronized (m_syncObj) {
			// Expired messages are skipped, so the loop ends on the first unexpired message or on
			// null.
			do {
				if (wait) {
					while (m_state == PENDING_RECONNECT)
						m_syncObj.wait ();
		
					m = (IMgram)m_outQueue.dequeueWait ();		
				}
				else {
					if (m_state == PENDING_RECONNECT) {
                        return null;
                    }
				
					m = (IMgram)m_outQueue.dequeue ();		
				}
				expired = false;
				if (m != null && !m_isJMSQueueReceiver
							&& !m_isJMSQueueBrowser 
							&& !m_delegator.isUnregistered()) { //expired messages of JMS queue receivers and browsers are not cleared here
                    // Type 27 is a batch; it expires by its TTE timestamp instead of hasExpired.
                    if (m.getType() != 27) {
						if (hasExpired (m)) {
                            if (m.isGuarenteed()) {
								m_outQueue.removeMsgFromGuar(m);
							}
							if (expiredMsgs == null) {
								expiredMsgs = new Vector();
							}
							expiredMsgs.addElement (m);
							expired = true;
						}
					} else {
						// batch
						IMgram batch = m;
						if (batch.isTTE() && batch.getTTE() < System.currentTimeMillis()) {
							expired = true;
							if (expiredMsgs == null) {
								expiredMsgs = new Vector();
							}
							// An atomic batch expires as one unit; otherwise each contained
							// message is handled on its own.
							if (batch.getBatchHandle().isAtomic()) {
								m_outQueue.removeMsgFromGuar(batch);
								expiredMsgs.addElement (batch);
							} else {
								Iterator iter = batch.getBatchHandle().getBatchIterator();
								while (iter.hasNext()) {
									IMgram sub = (IMgram) iter.next();
									m_outQueue.removeMsgFromGuar(sub);
									expiredMsgs.addElement(sub);
								}
							}
						}
					}
				}
			}
			while (m != null && expired);

			if (expiredMsgs != null)
			{
				// The count is raised under the lock before handling outside it. handleExpiredMsgs
				// lowers it again and unregisters only at zero, so the count must be raised first.
				m_expiredMsgsPendingCount += expiredMsgs.size();
			}
		}//sync
				
		handleExpiredMessagesAndRemoveElements (expiredMsgs);
		return m;
	}

	@Override
	public Object waitNextMgram()
		throws InterruptedException			
	{
		IMgram m = getNextMgram (true);
		
		return m;
	}

	@Override
	public void setMinSendPriority (int prio) {
		synchronized (m_syncObj) {
			m_outQueue.setMinDequeuePriority(prio);
		} //sync

        if (m_CCFlowControlTracker != null) {
            m_CCFlowControlTracker.checkTopicResume(prio);
        }
         
        this.informAgentSender();
	}
	
	@Override
	public int getMinSendPriority (PublishLimiterNotify notifyLimiter) {
		return (m_outQueue.getMinEnqueuePriority(notifyLimiter));
	}
	
	
	/**
	 * Checks whether queue messages may be dispatched to this client.
	 * If the queue message enqueue priority is over the limit, the
	 * listener is registered and false is returned.
	 */
	@Override
	public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener)
	{
        if (!Config.PTP_GUAR_MSG_BUFFER_LIMIT_CHECK)
		{
			// With the buffer check off, only the state decides, and it must be above 2.
			return m_state > STOPPED; 
		}		

        boolean okToDispatch = true;
		
		synchronized(m_outQueue.getMinEnqueuePriorityListenerLock())
		{		
			int prio = m_outQueue.getQmsgMinEnqueuePriority(null);
            okToDispatch = populateMinEnqueueListenerAndRetrieveDispatch(prio,
                                                                         listener, okToDispatch);
		}
       // The state is tested after the listener check, so a listener can be registered even when
       // the state alone would refuse dispatch.
       okToDispatch = okToDispatch && m_state > STOPPED;
       return okToDispatch;
	}
	
	/**
	 * Checks whether messages may be dispatched to this client.
	 * If the enqueue priority is over the limit, the listener is
	 * registered and false is returned.
	 */
	@Override
	public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener)
	{
        boolean okToDispatch = true;

		synchronized(m_outQueue.getMinEnqueuePriorityListenerLock())
		{		
        	int prio = m_outQueue.getMinEnqueuePriority(null);
        	okToDispatch = populateMinEnqueueListenerAndRetrieveDispatch(prio,
                                                                     iMinEnqueueListener, okToDispatch);
		}
        return okToDispatch;		
	}

    private boolean populateMinEnqueueListenerAndRetrieveDispatch(int prio,
    		IMinEnqueuePriorityListener iMinEnqueueListener,
    		boolean okToDispatchParam)
	{
        boolean okToDispatch = okToDispatchParam;
    	// A priority above 9 means the limit is reached. The listener is registered to be called
    	// later, and dispatch is refused.
    	if (prio > 9)
		{
    		m_outQueue.addIMinEnqueuePriorityListener(iMinEnqueueListener);
			okToDispatch = false;
		}
		
		return okToDispatch;
	}
	
	@Override
	public boolean okToDispatchRemote() {
		// Remote dispatch is allowed only in state 8.
		return m_state == STARTED;
	}

	@Override
	public void clearExpiredMsgs()
		throws InterruptedException
	{
		Vector v = null;
		
		// Nothing is cleared for an unregistered client, and the pending count is left as it is.
		if (m_delegator.isUnregistered())
		{
			return;
		}
		
		synchronized (m_syncObj)
		{		
			v = m_outQueue.clearExpiredMsgs ();
			if (v != null)
			{
				m_expiredMsgsPendingCount += v.size();
			}
		}//sync
		
		handleExpiredMessagesAndRemoveElements (v);
	}
	
	/**
	 * A null vector is a no-op; otherwise the vector is emptied after handling.
	 */
	private void handleExpiredMessagesAndRemoveElements (Vector v)
		throws InterruptedException
	{
		if (v != null)
		{
			m_delegator.handleExpiredMsgs (v);
			v.removeAllElements();
		}
	}
	
	@Override
	public void clearDbExpiredMsg (long tracking)
	{
		if (m_delegator.isUnregistered())
		{
			return;
		}
		m_delegator.removeMsgPendingAck (tracking);		
		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);		
		m_outQueue.removeGroupSubGuarPending (tracking);
	}

	@Override
	public void handleExpiredMsgs (Vector v) 
		throws InterruptedException
	{
		AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();
		
		for (int i=0; i<v.size(); i++) // for each msg
		{
            IMgram m = (IMgram)v.elementAt(i);
			if (m.getType() == 25)
			{
				// For operation type 3, the payload starts with a target client id. The first
				// message in the operation's list is acknowledged on that client, and the continue
				// skips the handling below.
				switch(m.getOperationHandle().getOperationType())
				{
					case 3: 
						try
						{
							long clientID = m.getPayloadInputStreamHandle().readLong();
							IClientContext target = s_reg.getClient(clientID);
							m = (IMgram)m.getOperationHandle().getMgramList().getFirst();								
							target.removeMsgPendingAck(m.getGuarenteedTrackingNum());
							target.handleNormalAck(m.getGuarenteedTrackingNum(),false,null,m);								
							continue; 
						}
						catch (EClientNotRegistered e)
						{							
							// On either failure, break leaves the switch, and the message is
							// handled below like any other.
							break;
						}							
						catch (IOException ioe) 
						{							
							break;
						}
					default:
						break;
				}
			}
			if (m.isQueueMessage())
			{
			    // Queue messages go back to the queue processor as undelivered with the narrowed
			    // reason.
			    int reason = narrowExpiryReason(m);
				qproc.processUndelivered(m, reason, true);
			}
			else
			{
				// the message cannot be sent, so no ack is to be waited for
				delegatorHandleNormalAck (m);
			}
		}
		
		boolean unregister = false;
		synchronized (m_syncObj)
		{
			// Expects the vector's messages to have been counted in m_expiredMsgsPendingCount
			// before this call, as both callers in this class do.
			m_expiredMsgsPendingCount -= v.size();						
			if (m_expiredMsgsPendingCount == 0 && m_delegator.okToUnregister())
			{
				unregister = true;
			}
		}
		if (unregister)
		{
			// The delegator is locked around the unregister check, outside m_syncObj.
			m_delegator.lock();
			try
			{
				s_reg.checkUnregister(m_delegator);
			}
			finally
			{
				m_delegator.unlock();
			}
		}
	}
 
    /**
     * A non-zero precheck result overrides the default reason 1.
     */
    private int narrowExpiryReason(IMgram m) {
        if (m_preChecker != null) {
            int preCheckReason = m_preChecker.precheck(m);
            if (preCheckReason != 0) {
                return preCheckReason;
            }
        }
        return 1;
    }

    /**
     * Should this message be forgotten?
     *
     * @param m
     * @return false if the message should be sent, true if it should be
     * discarded
     */
    private boolean hasExpired(IMgram m) {
        // Check for disabling expire
        if (m.getNoOutqueueExpire()) {
            // The no-outqueue-expire flag overrides both the TTE check and the precheck, so such a
            // message is never discarded here.
            return false;
        }

        // Check first for TTE
        if (m.isTTE()) {
            long now = System.currentTimeMillis();
            // Strict less-than: a message whose TTE equals the current millisecond is still sent.
            if (m.getTTE() < now) {
                return true;
            }
        }
        if (m_preChecker != null) {
            // Any nonzero precheck result counts as expired; only zero lets the message through.
            if (m_preChecker.precheck(m) != 0) {
                return true;
            }
        }
        return false;
    }

    private void informAgentSender()
    {
        informAgentSender(false);
    }

    /**
     * canDelay is passed to the sender unchanged; the no-argument form always passes false.
     */
    private void informAgentSender(boolean canDelay)
    {
        // Read the field once so a concurrent disconnect that clears m_connection cannot null it
        // between the check and the use.
        AgentConnection connection = m_connection;
        if (connection == null)
        {
            return;
        }
        AgentSender as = connection.getAgentSender();
        if (as != null)
        {
            connection.getAgentSender().notifyEnqueue(this, canDelay);
        }
    }

    // This is broadcast when an out-bound message is enqueued.  It needs to
    // be inexpensive.
    public final void notifyMsgEnqueued() {
        informAgentSender();
    }

    public final void notifyPTPFlowControlRelease() {
        informAgentSender();
    }

    public void addAcknowledgment(long tracking) {
        synchronized (m_syncObj) {
            m_delegator.getGuarDoubtManager()
                .msgAcknowledged(tracking, true);
        }
    }

    public int getChannel() {
        // Local copy for the same reason as in informAgentSender; -1 is returned when there is no
        // connection.
        AgentConnection connection = m_connection;
        if (connection == null)
        {
            return -1;
        }

        return connection.getChannel(m_id);
    }

    public byte getClientSessionVer() {
        // Without a connection the reported version is 32. Since 32 >= 28, allInDoubtMsgsAcked
        // returns at once for a disconnected context.
        return (m_connection == null) ? (byte) 32 :
                                        m_connection.getClientSessionVer();
    }

    public void prepareDisconnect(int reason) {
        m_disconnecting = true;
        // Both flags are set before the reason is recorded; m_preparedDisconnect is volatile, so
        // other threads see it without locking.
        m_preparedDisconnect = true;
        setDisconnectReason(reason);
    }

    public boolean onStateChanged(int state) {
        if (DEBUG) {
            debug("state changed to " + state + ", cid = " + m_id);
        }

        return true;
    }

    /**
     * set state of the client context
     *
     * @param state the new state
     */
    public boolean setState(int state) {
        if (DEBUG) {
            debug("changing state to " + state + ", cid = " + m_id);
        }

        // The state and its timestamp are always written and the method always returns true; the
        // switch only adds side effects for some states.
        m_state = state;

        m_lastStateChangeTime = System.currentTimeMillis();

        switch (state) {
            case FINAL_REMOTE_RESTORE:
                if (m_delegator.getCWADSRestoringBroker() != null) {
                    m_outQueue.dbSpaceReleaseBlockedPublisher(m_delegator.getCWADSRestoringBroker().getId(), true);
                }
                break;
            case STARTED:
                // Only remote or interbroker contexts wake the connect thread, but every context
                // reaching state 8 starts activity monitoring and then runs the state 5 handling.
                if ((m_delegator.isRemoteBroker() || m_delegator.isInterbroker())) {
                    s_reg.getQueueProc().getRemoteBrokerHelper().wakeUpConnectThread();
                } 

                // Call startActivityMonitoring
                delegatorStartActivityMonitoring();
                // falls through to restart the offloaded message restorer
            case RESTORING_BROKER_STARTED:
                // A restorer is started only when offloaded pub/sub messages exist. A dead one is
                // dropped first so a fresh thread replaces it.
                if ( !m_outQueue.getOffloadedPubSubQueue().isEmpty() ) {
                    checkAndReplaceThread();
                    if (m_offloadedMsgRestorer == null) {
                        m_offloadedMsgRestorer =
                            new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                        m_offloadedMsgRestorer.start();
                    }
                    // The caller must hold m_syncObj here, or notifyAll throws
                    // IllegalMonitorStateException. Waiters are woken whether or not a new
                    // restorer was started.
                    m_syncObj.notifyAll();
                }
                break;
            case FINAL_RESTORE:
                m_outQueue.dbSpaceReleaseBlockedPublishers();
                break;
            default:
                break;
        }

        return true;
    }

    private void checkAndReplaceThread() {
        // Only a finished thread is discarded; the FTD notify check runs just in that case.
        if (m_offloadedMsgRestorer != null &&
            !(m_offloadedMsgRestorer.isAlive())) {
                m_offloadedMsgRestorer = null;
            m_delegator.checkFTDNotifyEventRequired(false);
        }
    }

    private boolean m_resumeAttemptInProgress = false;

    public void waitForPendingResumeAttempt() throws InterruptedException {
        synchronized(m_syncObj) {
            // A negative state ends the wait even if the flag was never cleared. The loop
            // re-checks after each wakeup.
            while (m_resumeAttemptInProgress && m_state > UNREGISTERED) {
                // Wait until the pending resume attempt is over
                m_syncObj.wait();
            }
        }
    }

    public void setAttemptingResume(boolean flag) {
        // Setting the flag needs no notification; only clearing it wakes threads in
        // waitForPendingResumeAttempt.
        m_resumeAttemptInProgress = flag;
        if (!flag) {
            // A thread waiting for this condition can proceed
            synchronized(m_syncObj) {
                // If we're removing the pending resume, notify any
                // waiting threads that they may proceed.
                m_syncObj.notifyAll();
            }
        }
    }

    public boolean isResumeAttemptInProgress() {
        return m_resumeAttemptInProgress;
    }

    public void createMsgRestorerAndStart(boolean durableSMO,
                                          boolean doRemoteRestorePhases,
                                          boolean isRestoringBroker) {
        if (DEBUG) {
            debug(" m_id: " + m_id + " doRemoteRestorePhases: " + doRemoteRestorePhases +
                  " isRestoringBroker: " + isRestoringBroker);
        }
        // Group subscription members are restored by their group subscription
        if (m_delegator.isGroupSubscriptionMember()) {
            // Members report restore complete at their current position and never start their own
            // restorer.
            m_delegator.restoreComplete(m_msgRestorePos);
            m_delegator.getGroupSubscriptionCC().notifyGroupRestoreThreads();
            return;
        }
        if (doRemoteRestorePhases) {
            // State 3 is set on this context, but state 6 on the delegator, so a delegator
            // override of setState applies only to the local restore path.
            setState(INIT_REMOTE_RESTORE);
            if (DEBUG) {
                debug("state set to INIT_REMOTE_RESTORE");
            }
        } else {
            m_delegator.setState(INIT_RESTORE);
            if (DEBUG) {
                debug("state set to INIT_RESTORE getId(): " + getId());
            }
        }
        if (m_delegator.isGroupSubscription()) {
            // Restore positions must be adjusted before the restorer is built, because the
            // restorer takes them at construction.
            findMaxDeleteMsgIdAndUpdateRestorePos();
        }
        m_msgRestorer = new MsgRestorerBase(m_delegator, m_msgRestorePos, durableSMO,
                                            doRemoteRestorePhases, isRestoringBroker,
                                            m_remoteMsgRestorePos);
        m_msgRestorer.start();
        if (m_delegator.isGroupSubscription()) {
            // Cleared only after the restorer has started.
            m_groupOffloadCancelled = false;
        }
        delegatorStartActivityMonitoring();
    }

    private void delegatorStartActivityMonitoring() {
        if (m_delegator.getActivityMonitorHandle() != null) {
            m_delegator.getActivityMonitorHandle()
                    .startActivityMonitoring();
        }
    }

    // Resets both restore positions and moves them past the highest
    // deleted message id, if there is one.
    private long findMaxDeleteMsgIdAndUpdateRestorePos() {
        // Both positions are reset whatever the lookup returns. update keeps each position's seqno
        // and replaces only the message id. For example, a max delete id of 500 moves both to
        // message id 500; -1 leaves them at their reset values.
        m_msgRestorePos.reset();
        m_remoteMsgRestorePos.reset();
        long msgId = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager()
                .getMaxDeleteMsgId(m_id);
        if (msgId > -1) {
            m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
            m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
        }
        return msgId;
    }

    public void reconnectTimeOutExpired(boolean removeSubs) throws InterruptedException {
        if (DEBUG) {
            debug("posponed disconnect period expired !");
        }
        // if the client isn't a loopback client and it's not durable,
        // we need clean up the connection.
        if (m_secctx.getParentId() == -1
                && !m_delegator.isDurable()) {
             // Connection counts are released only for a context with no parent that is not
             // durable.
             AgentConnection.releaseConnectionCounts(getId(), getConnection());
        }
        // Set before disconnect so the flag is already visible while s_reg.disconnect runs.
        m_disconnectExpired = true;
        s_reg.disconnect(m_id, removeSubs);
    }

    public IActivityMonitorHandle getActivityMonitorHandle() {
        return null;
    }

    public boolean hasStoppedPublishers() {
        return this.m_outQueue.hasFlowControlledPublishers();
    }

    public boolean isWaitingForRestoreSpace() {
        return m_waitingForRestoreSpace;
    }

    public boolean needsGuarAck() {
        return false;
    }

    public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker) {
    }

    final public void rcvdGuarMsg(long backTracking, IMsgTracker tracker) {
    }

    public List getGuarQMsgTrkNums() {
        return null;
    }

    public List getGuarMsgTrkNums() {
        return null;
    }

    /**
     * This should be called instead of sending an ACK right away
     *
     * @param acktracking AGENT generated tracking #, sent to CLIENT in ACK_REQ
     * @param tracking The msgid, Header.acknowledge needs to be set for this
     * ack
     */
    public void setQAckPendingConfirm(long acktracking, long tracking) {
    }

    public List getUnconfirmedGuarQAcks() {
        return new Vector();
    }

    public void sendAckAck(IMgram ack) {
        // Only a non-null guaranteed ack that is neither a transactional publish nor ack-no-reply
        // gets a confirmation. It uses error code 0 and the ack's own channel, not the
        // delegator's.
        if ((ack != null) && 
            ack.isGuarenteed() && 
            !(ack.getBrokerHandle().isTransactionalPublish()) &&
            !(ack.getBrokerHandle().isAckNoReply())) {
            if (DEBUG) {
                debug("Sending Ack Confirm: " +
                      "ack tracking: " + ack.getGuarenteedTrackingNum());
            }
        	m_delegator.sendThrough(MgramFactory.getMgramFactory()
                .buildAck(ack.getGuarenteedTrackingNum(),
                          (short) 0, ack.getChannel()));
        }
    }

    final public void sendAck(IMgram m) {
    	m_delegator.sendAck(m.getGuarenteedTrackingNum(), m, -1);
    }

    final public void sendAck(long backTracking, IMgram m) {
    	m_delegator.sendAck(backTracking, m, -1);
    }

    final public void sendErrorAck(IMgram m,
                                    short errCode,
    		                        boolean queueAckParam) {

    	boolean queueAck = queueAckParam;

    	// Non-guaranteed rejectable messages are sent back as a rejection ack
    	if (!m.isGuarenteed() && m.isRejectable()) {
    	    if (m.isSecure() && Config.ENABLE_SECURITY) {
    	        try {
    	            // The security attribute is recomputed before the rejection is built. An
    	            // integrity failure here becomes an assertion failure rather than a checked
    	            // error.
    	            byte sa = s_reg.getMsgProc().handleQopSecurity(m, true, true);

                    // Force sidecar encryption when per-message encryption
                    // is requested on the message.
    	            if ((SecurityLogic.getPubAttr(sa) != SecurityLogic.QOP_PRIVACY) &&
    	                    (m.hasSidebandData())) {
    	                Boolean val = (Boolean) m.getSidebandData().getProperty("JMS_SonicMQ_perMessageEncryption");
    	                // A missing or false property leaves the attribute from handleQopSecurity
    	                // unchanged.
    	                if ((val != null) && val.booleanValue()) {
    	                    try {
        	                    sa = SecurityLogic.AttribsFromPublic(SecurityLogic.STAGE_BROKER_KEEP,
        	                                        (byte) SecurityLogic.QOP_PRIVACY);
    	                    } catch (ESecurityInvalidLogistics eife) {
    	                        throw new EAssertFailure(eife);
    	                    }
    	                }
    	            }
                    m.setSecurityAttribute(sa);
    	        } catch (EIntegrityCompromised eic) {
    	            throw new EAssertFailure(eic);
    	        }
    	    }

    	    m_delegator.sendThrough(
             MgramFactory.getMgramFactory().buildRejectionAckOp(m, errCode, null,
              m_delegator.getChannel()));
        } else {
    		// The routing test can only add a queue ack; a true queueAckParam is never turned off.
    		queueAck = queueAck ||
    		           (m_delegator.isRemoteBroker() &&
    		            (m.getRouting() != null));
    		if (queueAck) {
    	        m_delegator.sendThrough(
				 MgramFactory.getMgramFactory().buildQAck(m.getGuarenteedTrackingNum(),
				                                          -1,
						                                    errCode,
						                                    false,
						                                    0,
						                                    false,
						                                    0,
				                                          m_delegator.getChannel()));
    		} else {
    	        m_delegator.sendThrough(
             MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(),
                                                     errCode,
                                                     m_delegator.getChannel()));
    		}
        }
    }

    final public void sendAck(long backTracking, IMgram m, long redirectClient) {

		// m may be null. On a remote broker a null message is treated like a routed one and gets a
		// queue ack. The plain-ack branch never reads m.
		if (m_delegator.isRemoteBroker() && ((m == null) || (m.getRouting() != null))) { // queue Ack
	        m_delegator.sendThrough(
			 MgramFactory.getMgramFactory().buildQAck(backTracking, redirectClient,
					  								(short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		} else {
	        m_delegator.sendThrough(
	             MgramFactory.getMgramFactory().buildAck(backTracking, redirectClient,
	            		 	      		 			 (short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		}
    }

    final public void sendQAck(long backTracking, IMgram m) {
		// Interbroker contexts get a queue ack only while InterbrokerHook is set; remote brokers
		// always do.
		if ((m_delegator.isInterbroker() && InterbrokerHook.isSet()) || m_delegator.isRemoteBroker())  {
		    m_delegator.sendThrough(
				 MgramFactory.getMgramFactory().buildQAck(backTracking, -1,
		    		  								  (short)0,false,0,false,
                                                      0,
                                                      m_delegator.getChannel()));
		} else {
	        m_delegator.sendThrough(
	             MgramFactory.getMgramFactory().buildAck(backTracking,
	            		 	      		 			 (short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		}
    }

    /**
     * This should be called instead of sending an ACK right away
     *
     * @param acktracking AGENT generated tracking #, sent to CLIENT in ACK_REQ
     * @param tracking The msgid, Header.acknowledge needs to be set for this
     * ack
     */
    public void setGuarAckPendingConfirm(long acktracking, long tracking) {
    }

    public List getUnconfirmedGuarAcks() {
        return new Vector();
    }

    public boolean handleGuarQAckAck(long ackTracking) {
        return false;
    }

    public boolean handleGuarAckAck(long ackTracking) {
        return false;
    }

    public void guarQAcksDone(List acked) {
    }

    public void guarAcksDone(List acked) {
    }

    public void notifyRequestsPendingReply(List pending) {
    }

    public void rcvdXORequest(long reqId, IMgram mgram) {
    }

    public void prepareXOReply(long reqId, IMgram mgram) {
    }

    public void sendReply(int reqId, IMgram mgram) {
    	sendThrough(mgram);
    }

    public boolean handleXOReplyAck(long replyAckTracking) {
        return false;
    }

    public List getPendingReplies() {
        return new Vector();
    }

    public ICCSizeTracker getCCSizeTracker() {
        return m_ccSizeTracker;
    }

    public boolean isXOnce() {
        return false;
    }

    public boolean setRecoveredGroupDNRPending(IMgram msg) {
        // Sync obj is the delegator's
        synchronized (m_delegator.getSyncObj()) {
            // Locks the delegator's sync object. Returns false when disconnected or not
            // group-pending. Returns true when group-pending, even if the message was already
            // pending and the duplicate was ignored.
            if (!this.isConnected()) {
                return false;
            }
            if (m_outQueue.isGroupSubGuarPending(msg.getGuarenteedTrackingNum())) {
                try {
                    m_outQueue.setGuarMsgPending(msg);
                }
                catch(EDuplicateKey ede) {
                    // do nothing, we tried
                }
                return true;
            }
        }
        return false;
    }

    public IMgram removeQMsgPendingAck(long tracking) {
        synchronized (m_delegator.getSyncObj()) {
            return m_outQueue.removePendingQmsg(tracking);
        }
    }

    final public IMgram removeMsgPendingAck(long tracking) {
        IMgram ret = null;
        synchronized (m_delegator.getSyncObj()) {
            // The normal pending set is checked before the reconnect set.
            ret = m_outQueue.removePendingGuar(tracking);
            if (ret == null) {
                ret = m_outQueue.removePendingReconnectGuar(tracking);
            }
        }
        // If is group subscription member then check groupSubscriptionCC Also.
        if (m_delegator.isGroupSubscriptionMember()) {
            IMgram groupPendingMgram = null;
            groupPendingMgram = m_delegator.getGroupSubscriptionCC()
                .removeMsgPendingAck(tracking);
            if ((groupPendingMgram != null) && (ret == null)) {
                ret = groupPendingMgram;
            }
        }
        return ret;
    }

    public void inDoubtQMsgAcked(long tracking) {
        throw new UnsupportedOperationException(this + "inDoubtQMsgAcked(long tracking)");
    }

    public void inDoubtMsgAcked(long tracking) {
        throw new UnsupportedOperationException(this + "inDoubtMsgAcked(long tracking)");
    }

    public void allInDoubtMsgsAcked(List leavePendingQ,
                                    List leavePendingGuar,
                                    List leavePendingRsp) {
        // Clients at session version 28 or above return without touching any pending state.
        if (getClientSessionVer() >= 28) {
            return;
        }

        synchronized (m_syncObj) {
            // With no DNRs left, no mapping can be rebuilt, so the rebuild flag is cleared and
            // waiters are released.
            if ((leavePendingGuar == null) || leavePendingGuar.isEmpty()) {
                if (m_rebuildSubjectAckMapOnResume) {
                    debugWithCheck("No DNR messages so subject ack mappings not being rebuilt for " + getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    // There could be threads waiting for these mappings
                    m_syncObj.notifyAll();
                }
                return;
            }

            // Build the set of dnrs that remain after processing the PREQ
            Set<Long> dnrs = new TreeSet(leavePendingGuar);

            // Build the mapping between client subtracks and dnrs for DNRs
            // represented by messages in PREQ
            List<Long> setPending = findPendings(dnrs);

            // There could be MT messages with enough subtracks acked to be removable
            movePendingMessages(setPending);

            // Update the subtrack map
            if (m_rebuildSubjectAckMapOnResume) {
                if (dnrs.isEmpty()) {
                    // Mapping generated in full, stop rebuilding when resumed
                    debugWithCheck("All required subject ack mapping dnrs found in PRQ for " + getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                } else {
                    // Attempt to build the mapping from the DB.
                    debugWithCheck("Retrieving remaining subject ack mappings from DB for " + getAppid() + ": " + dnrs);
                    // dnrs was created as a TreeSet, so the cast holds and last() is the highest
                    // remaining tracking number, which bounds the DB lookup.
                    Long highestDnr = ((TreeSet<Long>)dnrs).last();
                    s_reg.getMsgSaver().retrieveSubjectAckMappings(m_delegator, highestDnr);
                }
            }
        }       
    }

    /**
     * Removes each matched subject tracking from dnrs as a side effect. Returns null, not an empty
     * list, when no multi-subject message is fully acked; movePendingMessages accepts null.
     */
    private List<Long> findPendings(Set<Long> dnrs) {
        Iterator msgs = m_outQueue.getPendingReconnectGuars();
        List<Long> setPending = null;
        while (msgs.hasNext()) {
            IMgram mgram = (IMgram)msgs.next();
            // Only MT messages
            if (mgram.hasSubject() && mgram.getSubject().isMultiSubject()) {
                ISubjectFilter filter 
                    = mgram.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
                // Only tracking number where deliver is still true for this connection
                Collection undelSubjects = filter.filterTrackingNums(mgram.getSubject());
                for (Iterator sTrackings = undelSubjects.iterator(); sTrackings.hasNext();) {
                    // A subject tracking is the message's guaranteed tracking number plus the
                    // short subject offset, e.g. 1000 + 3 = 1003. It is boxed to Long so it
                    // matches entries in dnrs.
                    Long sTracking = mgram.getGuarenteedTrackingNum()+((Short)sTrackings.next()).shortValue();
                    if (m_rebuildSubjectAckMapOnResume) {
                        // Build legacy dnr map if required
                        // This must be done BEFORE calling dnrs.remove!
                        debugWithCheck("Adding legacy subject ack mapping for " + getAppid() + ": " +
                                       sTracking + "/" + mgram.getGuarenteedTrackingNum());
                        m_legacySubjectTrackingMap.put(sTracking.longValue(), Long.valueOf(mgram.getGuarenteedTrackingNum()));
                    }
                    // Was still needing this
                    if (dnrs.remove(sTracking)) {
                        // Remove from filter only if this has a DNR in the PREQ
                        sTrackings.remove();
                    }
                }
                // Find any MT messages that can be removed
                if (undelSubjects.isEmpty()) {
                    // The list is created only when the first removable message is found.
                    if (setPending == null) {
                        setPending = new ArrayList<Long>();
                    }
                    setPending.add(mgram.getGuarenteedTrackingNum());
                    debugWithCheck("Found MT message that needs removal: " +
                                   getAppid() + ": " + mgram.getGuarenteedTrackingNum() +
                                   " - " + filter.filterSize());
                } else {
                    debugWithCheck("Found MT message with undel subjects: " + undelSubjects);
                }
            }
        }
        return setPending;
    }

    private void movePendingMessages(List<Long> setPending) {
        if (setPending != null) {
            // Move these messages from PREQ to PQ
            for (Long tracking : setPending) {
                try {
                    // The reconnect entry is removed before setGuarMsgPending runs. On a duplicate
                    // key it is already in the pending queue and is simply not re-added.
                    m_outQueue.setGuarMsgPending(m_outQueue.removePendingReconnectGuar(tracking));
                }
                catch(EDuplicateKey ede) {
                    // do nothing, we tried
                }
            }
        }
    }

    private void debugWithCheck(String message) {
        if (DEBUG) {
            debug(message);
        }
    }

    public void expireInDoubt() {
    }

    public boolean hasInDoubtState() {
        synchronized (m_delegator.getSyncObj()) {
            // Any pending entry of either kind counts as in doubt.
            return m_outQueue.countPending()>0;
        }
    }

    public int getPendingQCount() {
        return m_outQueue.countQPending();
    }

    public int getPendingGuarCount() {
        return m_outQueue.countGuarPending();
    }

    public void setInDoubtTime() {
        m_inDoubtTime = System.currentTimeMillis();
    }

    public long getInDoubtTime() {
        return m_inDoubtTime;
    }

    public List getPendingRequests() {
        return new Vector();
    }

    public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter) {
        // A null limiter is ignored without taking the lock.
        if (pubLimiter == null) {
            return;
        }
        synchronized (m_syncObj) {
            m_outQueue.initRestoreFlowControlPublisher(pubLimiter);
        }
    }

    public void releaseInitRestoreBlockedPublishers() {
        synchronized (m_syncObj) {
            m_outQueue.initRestoreReleaseBlockedPublishers();
        }
    }

    private BrokerSubscription m_specialGroupSub = null;

    static {
       // The label for guaranteed only sets guaranteed and leaves the persistent flag untouched.
       s_mergeLabels[0][0] = new Label();
       s_mergeLabels[0][0].setPersistent(false);

       s_mergeLabels[0][1] = new Label();
       s_mergeLabels[0][1].setPersistent(true);

       s_mergeLabels[0][2] = new Label();
       s_mergeLabels[0][2].setGuaranteed(true);

       for (int i = 0; i < 3; i++) {
           // Row 1 is cloned rather than shared; otherwise setNonStop would also change row 0.
           s_mergeLabels[1][i] = (Label)s_mergeLabels[0][i].clone();
           s_mergeLabels[1][i].setNonStop(true);
       }

       m_Sonic00027420 = new DebugObject("Sonic00027420");
       m_done = false;
    }

    public BrokerSubscription getSpecialGroupSubscription() {
        return m_specialGroupSub;
    }
        
	/**********************************************************************
	 * Handle Group Subscriptions for clients with an older session version
	 *********************************************************************/
        
        public void checkSpecialGroupSubscription()
        {
            // Clients at session version 25 or above never get a special group subscription. The
            // field is cleared so an earlier value does not linger.
            if(getClientSessionVer() >= 25)
            {
                m_specialGroupSub = null;
                return;
            }
            
            // Held while enumerating, so the subscription set cannot change during the scan.
            synchronized(m_subscriptions)
            {
                Enumeration brokerSubs = m_subscriptions.elements();
                int subCount = 0;
                m_specialGroupSub = null;
                BrokerSubscription bs;
                while(brokerSubs.hasMoreElements())
                {
                    bs = (BrokerSubscription) brokerSubs.nextElement();
                    ISubject bsSubject = bs.getSubject();
                    if(SessionConfig.isSystemSubject(bsSubject) == true)
                        continue;
                    // System subjects are skipped and do not count. The field ends non-null only
                    // when exactly one non-system subscription exists and that subscription has a
                    // group.
                    subCount++;
                    if(bsSubject.hasGroup())
                        m_specialGroupSub = bs;
                    // Once a second non-system subscription is seen, any group subscription found
                    // is removed from the group subscriptions. This also applies to one found
                    // later in the scan, because subCount stays above 1.
                    if(subCount > 1 && m_specialGroupSub != null)
                    {
                        //If old client has subscribed to anything other than .GRP, don't
                        //treat it as a "member" of the .GRP.
                        if(DEBUG) debug("Found EXTRA BrokerSubscription in pre-5.0 BaseClientContext -- removing it from Group");
                        AgentRegistrar.getAgentRegistrar().getGroupSubscriptions().removeSubscription(m_specialGroupSub);
                        m_specialGroupSub = null;
                    }
                }
                if(DEBUG) debug("Setting special Group Subscription for pre-Tahiti clients: " + m_specialGroupSub);
            }
        }

        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#rcvdSingleTargetMsg(progress.message.msg.IMgram)
         */
        public void rcvdSingleTargetMsg(IMgram msg)
        {
            throw new EAssertFailure("ERROR: " + m_delegator.toString() + " shouldn't receive targeted messages!");
        }
        

        private void notifySave(LinkedList<IMgram> msgList, boolean postponedSave)
        {
            if (msgList == null || msgList.isEmpty()) return;

            Iterator<IMgram> msgs = msgList.iterator();
            while (msgs.hasNext())
            {
                IMgram m = msgs.next();
                notifySave(m, postponedSave);
            }
        }


        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#notifySave(progress.message.msg.IMgram)
         */
        public void notifySave(IMgram message, boolean postponedSave)
        {
             // No save is counted for group members. A message tied to a group subscription
             // context (not -1L) is counted only when this context is the group subscription
             // itself.
             if(m_delegator.isGroupSubscriptionMember() ||
                   (message.getBrokerHandle().getGroupSubscriptionCC() != -1L && !m_delegator.isGroupSubscription()))
                 return;
                         
             // Computed before taking m_syncObj, so the hook lookups run outside the lock.
             boolean forRemoteBroker = InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID());

             // All save counters and the db flags change only under m_syncObj.
             synchronized (m_syncObj)
             {
                 m_msgSavesInProgress++;
                                  
                 if (DEBUG) debug(this + ": " + "Setting msgsInDb = true");
                 m_msgsInDb = true;
                 
                 // The restore flags are raised only for JMS topic contexts. m_hasGuarMsgsInDB is
                 // raised only for guaranteed messages.
                 if (m_isJMSTopic || m_isJMSTopicCC)
                 {
                     m_restoreNonDurableMsgs = true;
                     if (message.isGuarenteed())
                     {
                         m_hasGuarMsgsInDB = true;
                     }
                 }
                 if (postponedSave)
                 {
                     m_msgPostponedSavesInProgress++;
                 }
                 // Saves counted for a remote broker must come from a neighbour sender and have a
                 // durable delegator.
                 if (forRemoteBroker && m_delegator.isDurable())
                 {
                            m_msgSavesForRemoteBrokerInProgress++;
                 }
                 
             }
        }
 

        
	public long getLastConnectedTime() 
	{
		return m_lastConnectedTime;
	}

	public void setLastConnectedTime(long connectionTime) 
	{
		m_lastConnectedTime = connectionTime;
	}

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#getProxyHandle()
     */
    public IProxyHandle getProxyHandle() 
    {
        return null;
    }

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#getProxyingHandle()
     */
    public IProxyingHandle getProxyingHandle() 
    {       
        return null;
    }
    

    /* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getAckMode()
	 */
	public short getAckMode() 
	{
		return m_ackMode;
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#setAckMode(short)
	 */
	public void setAckMode(short mode) {
		short oldMode = m_ackMode;
		m_ackMode = mode;
		// Nothing happens unless the delegator is durable and the mode actually changed. Then the
		// batch flags are marked dirty, and a group member's group recomputes its dups-ok state.
		if (m_delegator.isDurable() && oldMode != m_ackMode)
		{
			s_reg.m_regSub.batchFlagsDirty();
			BrokerSubscription durableSub = m_delegator.getDurableBrokerSubscription();
			if (durableSub != null && durableSub.isGroupMember()) 
			{
				GroupSubscription group = s_reg.getGroupSubscriptions().getGroup(durableSub.getSubject());
				if (group != null)
				{
					group.resetDupsOK();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getXOnceHandle()
	 */
	public IXOnceHandle getXOnceHandle() {
	    return null;
	}

    public IWindowAckManager getWindowAckManager()
    {
        return null;
    }

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getGuarDoubtManager()
	 */
	public ICCGuarDoubtManager getGuarDoubtManager() {
		return m_guarDoubtManager;
	}

        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#msgDeleteDone(long)
         */
        public void msgDeleteDone(long tracking)
        {
            m_guarDoubtManager.msgDeleteDone(tracking);
        }  

        @Override
        public void addLBSWrapperInfo(long tracking, FastVector groupMemberIds)
        {
            // No state is recorded here. The call only logs an IllegalStateException at level 1
            // and returns normally.
            Config.logMessage(new IllegalStateException(), Config.SEVERE);
        }
        @Override
        public void removeLBSWrapperInfo(long tracking)
        {
        }
        
        /*********************************************************
         * ICCGuarDoubtManger implementation
         *********************************************************/
        
        private class GuarDoubtManager implements ICCGuarDoubtManager
	{

                //These set's are used in synchronized block on either 'this' of 
                //GuarDoubtManager or on BCC.m_syncObj.  Therefore, we have to operate
                //on the assumption that we might not be able to acquire BCC.m_syncObj
                //after we've started operating on these.
                // (Deadlock Detection)

                private final LongHashTable m_inDoubtList = new LongHashTable();
                private final LongHashTable m_restoredFromDb = new LongHashTable();
                
                // map guaranteed message tracking #s to ArrayList<Short>
                private final LongHashTable m_subjectAcks = new LongHashTable();
                                
                // tags whose messages have been acked/deleted from the DB. 
                private final LongHashTable  m_ackedTrackingNums = new LongHashTable();
                
                /**
                 * Null unless a snapshot was taken. While set, it changes what
                 * wasMessageAcknowledged reports.
                 */
                private LongHashTable  m_ackedTrackingNumsSnapshot;
                
                //Tracking numbers of pending group txn msgs for group subscription members.
                //All ack'd msgs are removed from this list.
                private final LongHashTable  m_groupIndoubtTrackingNums = new LongHashTable();
                
                //During restoring of group subscription db's, we put deleted msg trk #'s in here so that queued up messages
                //recieved during a restore during an Recover can determine if it had been deleted on a restore.
                private final LongHashTable  m_groupDeletedTrackingNums = new LongHashTable();
                
                private LongHashTable m_recoverdGroupMemberDNRs;
                
                
		/**
		 * Many methods here first look up a group subscription context that has the tracking
		 * number pending. If one exists, the call is forwarded to that context's manager while
		 * this manager's lock is still held, so two manager locks nest.
		 */
		public synchronized boolean isMessageInDoubt(long trackingNumber)
		{
                      GroupSubscriptionClientContext groupcc = null;
                      if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                          return groupcc.getGuarDoubtManager().isMessageInDoubt(trackingNumber);
                      
                      // Tracking numbers recovered for group members count as in doubt, even when
                      // they are absent from m_inDoubtList.
                      if(m_recoverdGroupMemberDNRs != null && m_recoverdGroupMemberDNRs.containsKey(trackingNumber))
                              return true;
                      
				return m_inDoubtList.containsKey(trackingNumber);
		}

		public synchronized void setMessageInDoubt(long trackingNumber)
		{
                        GroupSubscriptionClientContext groupcc = null;
                        // Once forwarded, the number is not added to this manager's in-doubt list.
                        if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        {
                            groupcc.getGuarDoubtManager().setMessageInDoubt(trackingNumber);
                            return;
                        }
                        
			m_inDoubtList.put(trackingNumber, s_dummyObj);
		}

		public synchronized void removeMessageInDoubt(long trackingNumber)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    // Unlike setMessageInDoubt, the local entries are removed even after
                    // forwarding.
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                    {
                        groupcc.getGuarDoubtManager().removeMessageInDoubt(trackingNumber);
                    }
                    m_inDoubtList.remove(trackingNumber);
                    m_restoredFromDb.remove(trackingNumber);
                    if(m_recoverdGroupMemberDNRs != null)
                        m_recoverdGroupMemberDNRs.remove(trackingNumber);
                }
                
                public synchronized void removeRestoredFromDb(long tracking)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                        groupcc.getGuarDoubtManager().removeRestoredFromDb(tracking);
                    m_restoredFromDb.remove(tracking);
                }
		
		public synchronized void clearDoubtList()
		{
			m_inDoubtList.clear();
		}
		

		/**
		 * With ack mode 3, 0 or -1, the new ids are merged into the existing list rather than
		 * replacing it. The list must hold Long elements; anything else throws ClassCastException.
		 */
		public synchronized void setDoubtList(List inDoubtMsgIds)
		{
			// Unless the ack mode is 3, 0 or unset, drop the previous in-doubt ids
			// along with their restored-from-db entries.
    			if ((m_ackMode != 3) &&
			    (m_ackMode != 0) && (m_ackMode != -1))
			{
				Enumeration enu = m_inDoubtList.keyList();
				while(enu.hasMoreElements())
				{
					long k = ((Long)enu.nextElement()).longValue();
					m_restoredFromDb.remove(k);
				}

				clearDoubtList();
			}

			Iterator iter = inDoubtMsgIds.iterator();
			while (iter.hasNext())
				m_inDoubtList.put(((Long)iter.next()).longValue(), s_dummyObj);                      

			if (DEBUG1 && inDoubtMsgIds.size()!=0)
			    debug("ICCGuarDoubtManager.setDoubtList; added inDoubtIds; size=: "+ inDoubtMsgIds.size());
		}				

	        public synchronized void msgAcknowledged(long trackingNumber, boolean trackDbDeletion)
	        {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
			    groupcc.getGuarDoubtManager().msgAcknowledged(trackingNumber, trackDbDeletion);

                    // Forwarding does not skip local processing. Both this manager and the group
                    // context record the ack.
                    msgAcknowledgedInternal(new Long(trackingNumber), trackDbDeletion, false, (short)-1);
	        }

	        public synchronized void msgSubjectAcked(long trackingNumber, short subjectTrackingNumber)
	        {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
			    groupcc.getGuarDoubtManager().msgSubjectAcked(trackingNumber, subjectTrackingNumber);

                    msgAcknowledgedInternal(new Long(trackingNumber), false, true, subjectTrackingNumber);
	        }


		/**
		 * A subject ack only appends to the per-message list, and duplicates are kept. A full ack
		 * clears every per-tracking record held here. With trackDbDeletion set, it also records
		 * the number until msgDeleteDone removes it.
		 */
		private final synchronized void msgAcknowledgedInternal(
                                Long trackingNumber, boolean trackDbDeletion,
				boolean subjectAck, short subjectTrackingNumber)
		{
			if (subjectAck)
			{
				ArrayList ackedSubs =
						(ArrayList)
						m_subjectAcks.get(trackingNumber.longValue());
				if (ackedSubs == null)
				{
					ackedSubs = new ArrayList();
					m_subjectAcks.put(
						trackingNumber.longValue(),
						ackedSubs);
				}
				ackedSubs.add(new Short(subjectTrackingNumber));
			}
			else
			{
                                // Goes through the delegator's manager. The pending entry is only
                                // removed when that delegator is a group subscription member.
                                m_delegator.getGuarDoubtManager().removePendingGroupTxnMessage(trackingNumber.longValue());
                        	// While a group subscription restore is running and has not been
                        	// cancelled, the ack is also remembered as deleted. Queued messages
                        	// met during the restore can then be recognised.
                        	if(m_delegator.isGroupSubscription() && m_delegator.checkRestoringState()
                                        && !m_delegator.isMsgRestoreCancelled())
                	        {
        	                    m_groupDeletedTrackingNums.put(trackingNumber.longValue(), s_dummyObj);
                                }
                                m_delegator.getOutQueue().removeGroupSubGuarPending(trackingNumber.longValue());
			    // An empty table is left untouched.
			    if (!m_subjectAcks.isEmpty())
                                m_subjectAcks.remove(trackingNumber.longValue());
                            
			    m_inDoubtList.remove(trackingNumber.longValue());
			    m_restoredFromDb.remove(trackingNumber.longValue());
                            
			    if (trackDbDeletion)
				m_ackedTrackingNums.put(trackingNumber.longValue(), s_dummyObj);
			}
		}


		/**
		 * The result also includes whatever the pending group context reports.
		 */
		public synchronized boolean wasMessageAcknowledged(long trackingNumber)
		{
                    boolean ret = false;
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        ret = groupcc.getGuarDoubtManager().wasMessageAcknowledged(trackingNumber);
                    
                	// For group subscriptions the snapshot, the live acked set and the
                	// group-deleted set are combined.
                	if(m_delegator.isGroupSubscription())
        	        {
                            // If we're currently recovering take a snapshot of ackednums.  During recoving
                            // will keep putting deleted/acked'd TRK#'s in acked list, so take a snapshot
                            // here to make backup & redelivery of same queued msgs.  AckedSnapShot will
                            // get set to null on either a Recover Host or Offload End
                            if(m_ackedTrackingNumsSnapshot != null)
                                ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNumber);
                            ret |= m_ackedTrackingNums.containsKey(trackingNumber);
                            ret |= m_groupDeletedTrackingNums.containsKey(trackingNumber);
                        }
                        else
		        {
                            // For other contexts the snapshot, while present, is used instead of
                            // the live acked set.
                            if(m_ackedTrackingNumsSnapshot != null)
                                ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNumber);
                            else
                                ret |= m_ackedTrackingNums.containsKey(trackingNumber);
                        }
                        
                        return ret;
		}


		public synchronized void filterAckedSubjectTrackings(IMgram m)
		{
			//
			// If the message being processed is a wildcard
			// subject, and the message had previously been
			// read (during a CLIENT_ACKNOWLEDGE), then find
			// the list of sub-subjects that were acked during
			// the previous read.
			//
			// Filter out these sub-subjects when performing
			// the subject match for this message (since the
			// set match.subject(s) uses BrokerHandle.getSubject()
			// - we can make use of static methods in
			// BrokerHandle to pass the filter into it.
			//

			Collection c =
				(Collection)
				m_subjectAcks.get(m.getGuarenteedTrackingNum());

			ISubjectFilter sf =
				m.getBrokerHandle().
				getSubjectFilter(m_delegator.getSubjectFilterId());
			// With no recorded subject acks for this message, the filter is left unchanged.
			if (c != null)
				for (	Iterator i = c.iterator();
					i.hasNext();
					)
				{
					sf.removeTrackingNum(
						m.getSubject(),
						((Short) i.next()).shortValue());
				}
		}


		public synchronized void takeAcknowledgeSnapshot()
		{
			// From now until clearAcknowledgeSnapshot, non-group contexts answer
			// wasMessageAcknowledged from this snapshot.
			m_ackedTrackingNumsSnapshot = (LongHashTable) m_ackedTrackingNums.clone();
		}

		public synchronized void clearAcknowledgeSnapshot()
		{
			m_ackedTrackingNumsSnapshot = null;
		}


                //Called when a guaranteed msg has been deleted from the db.
		public synchronized void msgDeleteDone(long trackingNumber)
		{
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        groupcc.getGuarDoubtManager().msgDeleteDone(trackingNumber);
                    
                    // For a group subscription, a delete during a restore is remembered in the
                    // group-deleted set. Outside a restore, that set is cleared only when no
                    // offloaded restore is running and the offloaded queue is empty.
                    if (m_delegator.isGroupSubscription() && m_ackedTrackingNums.containsKey(trackingNumber))
                    {
                        if(m_delegator.checkRestoringState())
                            m_groupDeletedTrackingNums.put(trackingNumber, s_dummyObj);
                        else if(!m_delegator.getRestoringOffloaded()
                                && m_outQueue.getOffloadedPubSubQueue().isEmpty())
                            m_groupDeletedTrackingNums.clear();
                    }
                    
                    // The acked entry is dropped even when the delegator is not a group
                    // subscription.
                    m_ackedTrackingNums.remove(trackingNumber);
                    if (!m_subjectAcks.isEmpty())
                        m_subjectAcks.remove(trackingNumber);
		}

		public synchronized IMgram makeSuccessorClone(IMgram mParam)
		{
                    IMgram m = mParam;
                    boolean changeSuccessor = false;
                    
                    // Non-guaranteed messages and type 27 are returned as they are.
                    if (!m.isGuarenteed() || m.getType() == 27)
                                return m;
                    
                    // An in-doubt message not yet marked as a successor is flagged to be marked.
                    if (!m.isSuccessor() && isMessageInDoubt(m.getGuarenteedTrackingNum()))
                    {
				if (DEBUG1) debug(this + ":" + " Setting successor for " +
                                                        "in doubt msg: " + m.getGuarenteedTrackingNum());
                                
				changeSuccessor = true;
                    } 
                    else if(m.isSuccessor() && 
                               m.getBrokerHandle().isFromDB())
                    {
                        // A guaranteed message from the db that is marked as a successor is compared
                        // against the highest sequence number used at startup, to decide whether it
                        // has been delivered before.

                        // the seequence no of message is determined when it is fetched from db
                        // if it is from db.
                        long msgSeqNo = m.getBrokerHandle().getSequenceNumber();
                        // A message read from the db with a sequence number above the startup
                        // maximum has not been delivered before. If it is not in doubt, its
                        // successor flag is cleared.
                        long maxStartUpSeqNo = s_reg.getBrokerDatabase().getStartupMaxSeqNoUsed();
                                
                        if (msgSeqNo > maxStartUpSeqNo)
			{
                                //never been delivered to client before
                                if (!isMessageInDoubt(m.getGuarenteedTrackingNum()))
                                {
                                            if (DEBUG1) debug(this + ":" + " UnSetting successor for " +
                                                                              "not-in-doubt msg: " + m.getGuarenteedTrackingNum());
                                                                      
                                        changeSuccessor = true;
                                }
			}
                        else if (m_restoredFromDb.containsKey(m.getGuarenteedTrackingNum()))
                        {
                                    changeSuccessor = true;
                        }
                    }
                    
                    if(changeSuccessor)
                    {
                            if (DEBUG) debug(this + ":" + " Clearing successor for msg not " +
                                                              "in doubt: " + m.getGuarenteedTrackingNum());

			    // Only messages not from the db are cloned before the flag changes. If the clone
			    // fails, the warning is logged and the passed message itself is changed.
			    if(!m.getBrokerHandle().isFromDB()) 
                            { 
                                    if (DEBUG) debug(this + ":" + " Making succsessor clone: " +
                                                                      m.getGuarenteedTrackingNum());

                                    try
                                    {
                                            m = (IMgram)m.protectedClone();
                                    } 
                                    catch (CloneNotSupportedException cnse)
                                    {
                                            SessionConfig.logMessage(cnse, SessionConfig.getLevelWarning());
                                    }
                            }

                            // The flag is toggled, not set. It becomes true on the in-doubt path
                            // and false on the db paths.
                            m.setSuccessor(!m.isSuccessor());
                            
                            // Secure messages with a message-key MAC header get their header MAC'd
                            // again after the flag changes. A security failure here becomes an
                            // EAssertFailure.
                            if(m.isSecure())
			    {
                                    try
                                    {
                            	        if(SecurityLogic.isMKeyMacHeader(m.getSecurity()))
                            	            m.getBrokerHandle().macHeaderWithMessageKey(m_mp);
                                    }
                                    catch(ESecurityGeneralException e)
                                    {
			    	    	    	    throw new EAssertFailure("Caught ESecurityGeneralException while remac'ing the header", e);
                                    }		            
			    }		        
                        }
			
                    return m;
		}

                public synchronized void addRestoredFromDb(long tracking)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                    {
                        groupcc.getGuarDoubtManager().addRestoredFromDb(tracking);
                        return;
                    }
                    
                    m_restoredFromDb.put(tracking, s_dummyObj);
                }
                
                public synchronized void syncRedeliveries()
                {
                    // Keys come from a clone so that entries can be removed from m_restoredFromDb
                    // inside the loop. Every entry is updated through the msg saver and removed,
                    // so the table is empty on return.
                    Enumeration updateTrkNums = ((LongHashTable)(m_restoredFromDb.clone())).keyList();
                    int strtSize = m_restoredFromDb.size();
                    int updated = 0;
                    while(updateTrkNums.hasMoreElements())
                    {
                        long tracking = ((Long)updateTrkNums.nextElement()).longValue();
                        updated++;
                        s_reg.getMsgSaver().updateMsg(m_delegator.getId(), tracking, tracking, null, true);
                        
                        m_restoredFromDb.remove(tracking);
                    }
                    if (DEBUG1 && strtSize > 0)
                        debug("ICCGuarDoubtManager.syncRedeliveries  strtsize= " + strtSize +
                                                                     " updatedRedeliv=" + updated +
                                                                     " remaining= " + m_restoredFromDb.size() +
                                                                     " inDoubtSize= " + m_inDoubtList.size() + " " + m_delegator);
                }

                /**
                 * Not synchronized, so the size may be stale while other threads hold the lock.
                 */
                public int getRestoredFromDbCount()
                {
                    return m_restoredFromDb.size();
                }

		/**
		 * Returns null for contexts that are not group subscription members. Otherwise it returns
		 * a clone of the pending numbers and empties the table.
		 */
		public synchronized LongHashTable clearPendingGroupTxnMessages()
		{
		    if(!m_delegator.isGroupSubscriptionMember())
		        return null;
		    LongHashTable keys = (LongHashTable)m_groupIndoubtTrackingNums.clone();
		    m_groupIndoubtTrackingNums.clear();
		    return keys;
		}
		
                /**
                 * Only group subscription members record pending group txn messages. For other
                 * contexts this is a no-op.
                 */
                public synchronized void addPendingGroupTxnMessage(long tracking)
                {
                    if(m_delegator.isGroupSubscriptionMember())
		        m_groupIndoubtTrackingNums.put(tracking, s_dummyObj);
                }
		
                public synchronized boolean isPendingGroupTxnMessage(long tracking)
                {
                    return m_groupIndoubtTrackingNums.containsKey(tracking);
                }
             
		public synchronized void removePendingGroupTxnMessage(long tracking)
		{
                    if(m_delegator.isGroupSubscriptionMember())
		        m_groupIndoubtTrackingNums.remove(tracking);
		}
                
                /**
                 * Each recovered tracking number maps to the member that owns it. The table is
                 * created on first use.
                 */
                public synchronized void addRecoveredGroupMemberDNRs(IClientContext member, List dnrs)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        m_recoverdGroupMemberDNRs = new LongHashTable();
                    Iterator i = dnrs.iterator();
                    while (i.hasNext())
                        m_recoverdGroupMemberDNRs.put(((Long)i.next()).longValue(), member);
                }
                
                public synchronized void clearRecoveredGroupMemberDNRs(List dnrs)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        return;
                    Iterator i = dnrs.iterator();
                    while (i.hasNext())
                        m_recoverdGroupMemberDNRs.remove(((Long)i.next()).longValue());
                    // Reset to null when empty, so a null table means no recovered numbers
                    // everywhere it is checked.
                    if(m_recoverdGroupMemberDNRs.isEmpty())
                        m_recoverdGroupMemberDNRs = null;
                }
                
                public synchronized IClientContext getRecoveredGroupMemberDNR(long tracking)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        return null;
                    
                    return (IClientContext)m_recoverdGroupMemberDNRs.get(tracking);
                }
            }

  @Override
  public void checkFTDNotifyEventRequired(boolean starting) {
    // The started/stopped notification is sent only when the state actually changes. The flag is
    // flipped under the lock before sending, so repeated calls with the same value emit nothing.
    synchronized (m_ftdNotificationSyncObj) {
      // Make sure FTD notification events are enabled.
      if (Config.FLOW_TO_DISK_NOTIFY) {
        if (m_sentOffloadingStartedEvent && !starting) {
          IClientContext cc = m_delegator;
          m_sentOffloadingStartedEvent = false;
          OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, false);
        } else if (!m_sentOffloadingStartedEvent && starting) {
          IClientContext cc = m_delegator;
          m_sentOffloadingStartedEvent = true;
          OffloadedMsgRestorer.sendFlowToDiskStateChangeNotification(cc, true);
        }
      }
    }
  }

  /**
   * Saves each Mgram of the list for this client context.
   *
   * @param msgList a linked list of IMgrams
   */
  private void saveMgramList(LinkedList msgList, boolean jmsRedelivery, boolean checkDoubt, boolean groupTxnParticipant)
  {
    if (msgList != null) {
      Iterator msgs = msgList.iterator();
      while (msgs.hasNext()) {
        IMgram m = (IMgram) msgs.next();
        boolean inDoubt = false;
        if(checkDoubt)
        {
          inDoubt = m_guarDoubtManager.isMessageInDoubt(m.getGuarenteedTrackingNum());
        }
        // The message is handed on as a redelivery if it is a successor, the caller asked for
        // redelivery, or it is in doubt.
        saveMgram(m, (m.isSuccessor() || jmsRedelivery || inDoubt), inDoubt, groupTxnParticipant);
      }
    }
  }

  /**
   * Saves the message for this client context, routing it to a group subscription
   * when it belongs to one.
   */
  private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt, boolean groupTxnParticipant)
  {
    // An in-doubt exactly-once group send takes precedence over every other route. The save is
    // marked done here and the group context takes over the message.
    ClientContextMgramQueue.InDoubtXOGroupSend idgs = m_outQueue.getInDoubtXOGroupSend(m.getGuarenteedTrackingNum());
    if (idgs != null) {
      msgSaveDone(m, /*postponedSave*/ true);
      idgs.groupcc.saveInDoubtXOGroupMessage(m, m_delegator, jms_redelivery, inDoubt);
    } else if (m.getBrokerHandle().getGroupSubscriptionCC() != -1) {
      try {
        IClientContext cc = s_reg.getClient(m.getBrokerHandle().getGroupSubscriptionCC());
        if (cc.isGroupSubscription()) {
          // If this client is a member reconnecting to a group, we route the acknowledged message to the group and it
          // will normally be resent to this client if it is the proper round robin target.
          ((GroupSubscriptionClientContext) cc).processGroupMemberMgram(m,
                                                                        /*pubLimiter*/null,
                                                                        m_delegator,
                                                                        jms_redelivery,
                                                                        inDoubt,
                                                                        true);
        }
      } catch (EClientNotRegistered ex) {
        // source group may be gone, will proceed as normal persistent, pub/sub message
      }
    } else if (m_delegator.isGroupSubscriptionMember()) {
      // For a member taking part in a recovered group transaction, the message is parked as
      // pending in the group's queue and tracked as in doubt instead of being dispatched.
      if (groupTxnParticipant) {
        m_delegator.getGuarDoubtManager().addPendingGroupTxnMessage(m.getGuarenteedTrackingNum());
        try {
          m_groupSubCC.getOutQueue().setGuarMsgPending(m);
        } catch (EDuplicateKey ex) {
          // should never occur because msg is part of a recovered pending txn
        }
      } else {
        // Outside a pending group transaction the message is no longer in doubt. It is cleared
        // before the group re-processes it.
        m_delegator.getGuarDoubtManager().removeMessageInDoubt(m.getGuarenteedTrackingNum());
        // If this client is a member reconnecting and was not part of a pending group txn, we process the acknowledged
        // message within its group and it may be resent to this client if it is the proper round robin target.
        m_groupSubCC.processGroupMemberMgram(m, /*pubLimiter*/null, m_delegator, jms_redelivery, inDoubt, true);
      }
    } else if (!m.getBrokerHandle().isFromDB()) { // If it is from DB then it is already persisted
      // Only messages not already read from the database are saved again. Messages from the
      // database just have their save marked done.
      s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
    } else {
      msgSaveDone(m, /*postponedSave*/ true);
    }
  }

  @Override
  public boolean isGroupSubscriptionMember() {
    return m_groupSubCC != null;
  }

  @Override
  public boolean isGroupSubscription() {
    return false;
  }

  @Override
  public void setGroupSubscriptionCC(GroupSubscriptionClientContext cc) {
    m_groupSubCC = cc;
  }

  @Override
  public GroupSubscriptionClientContext getGroupSubscriptionCC() {
    return m_groupSubCC;
  }

  @Override
  public void processGroupMemberMgram(IMgram msg,
                                      PublishLimiter pubLimiter,
                                      IClientContext cc,
                                      boolean jms_redelivery,
                                      boolean inDoubt,
                                      boolean postpone) {
  }

  /**
   * This method is defined in order to keep in sync with
   * IClientContext. This IClientContext deals neither with
   * durables nor Group subscriptions.
   */
  @Override
  public DurableCCTracker getDurableCCTracker() {
    return null;
  }

  /**
   * Get or create (for client the broker is connected to) the IPTPFlowControlHandler
   * for this IClientContext.
   *
   */
  @Override
  public final IPTPFlowControlHandler getPTPFlowControlHandler() {
    // The handler is created only when this context has a connection; otherwise null is returned.
    // The check is repeated under m_syncObj so that concurrent callers create just one handler.
    if (m_ptpFlowControlHandler == null) {
      synchronized(m_syncObj) {
        if (m_ptpFlowControlHandler == null && m_connection != null) {
          m_ptpFlowControlHandler = SessionConfig.createPTPFlowControlHandler(m_delegator);
        }
      }
    }
    return m_ptpFlowControlHandler;
  }

  /**
   * Gets the IFlowControllableOutputQueue interface of the queue of outgoing messages to then
   * client context.
   */
  @Override
  public final IFlowControllableOutputQueue getFlowControllableOutputQueue() {
    return m_outQueue.m_senderQueue;
  }

  /**
   * Get the version of client session paired with the broker
   * for this IClientContext.
   */
  @Override
  public final byte getPeerSessionVer() {
    return m_delegator.getClientSessionVer();
  }

  /**
   * Notify this IClientContext the given dest is now accepting publish.
   */
  @Override
  public final void notifyPTPResumed(String dest) {
    if (m_CCFlowControlTracker != null) {
      m_CCFlowControlTracker.checkQueueResumed(dest);
    }
  }

  /**
   * Create a flow controller for this client depending on the version of the
   * client session paired with the broker.
   *
   */
  protected final void setupPTPFlowController() {
    // Disconnecting the old controller first unregisters its callback, so two controllers never
    // stay registered for one context.
    disconnectFlowController();
    // Only connected peers with a client session version below 28 get the P27 controller. Every
    // other case, including contexts without a connection, gets P28.
    if (m_connection != null && getClientSessionVer() < 28) {
      m_flowController = new FlowControllerP27(s_reg.getFlowControlManager(), m_delegator);
    } else {
      m_flowController = new FlowControllerP28(s_reg.getFlowControlManager(), m_delegator);
    }
  }

  private void disconnectFlowController() {
    if (m_flowController != null) { // unregister callback with flow controller thread
      m_flowController.disconnect();
    }
  }

  @Override
  public long getSubjectFilterId() {
    // Group members filter subjects under the group's id, not their own.
    if (m_groupSubCC != null) {
      return m_groupSubCC.getId();
    } else {
      return m_id;
    }
  }

  @Override
  public boolean recheckRestoredMgram(IMgram m) {
    // Restored messages whose time-to-expire has passed are acknowledged and rejected.
    // Non-guaranteed messages are just rejected.
    if (m.isTTE() && m.getTTE() <= EpochClock.getTime()) {
      delegatorHandleNormalAck(m);
      return false;
    } else {
      // With security, access mediation and restore-time ACL checks all enabled, a message the
      // principal may no longer access is acknowledged and dropped.
      if (Config.ENABLE_SECURITY && Config.ENABLE_ACCESS_MEDIATION && Config.ENABLE_ACL_CHECK_AT_RESTORE &&
        !Authorize.checkPermission(m_delegator.getPrincipal(), m.getSubject(), 2)) {
        delegatorHandleNormalAck(m);
        return false;
      }
    }
    return true;
  }

  private void delegatorHandleNormalAck(IMgram m) {
    if (m.isGuarenteed()) {
      m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), /*expected*/false,/*acker*/null,m);
    }
  }

  @Override
  public boolean waitForRegistryUpdate() throws InterruptedException {
    return false;
  }

  @Override
  public boolean beginRegistryUpdate() {
    return true;
  }

  @Override
  public void endRegistryUpdate() {
  }

  @Override
  public long getCreationTime() {
    return m_creationTime;
  }

  @Override
  public long getLastStateChangeTime() {
    return m_lastStateChangeTime;
  }

  /**
   * Populates properties to be visible via management client
   *
   * @param properties
   */
  @Override
  public void appendConnectionMemberProperties(Map properties) {
    // account for the case when the security context is null (e.g. durable sub or sub-sub)
    String appId = m_secctx == null ? null : m_secctx.getAppid();

    addConnectionProperties(properties, appId);
    addSessionProperties(properties);
    addConsumerProperties(properties, appId);
    addCommonProperties(properties);
    flowControlPubSub(properties);
    flowControlInfoPtp(properties);
  }

  private void addConnectionProperties(Map<String, String> properties, String appId) {
    // Connection-level properties apply only to JMS connections, interbroker contexts and remote
    // brokers.
    if (m_isJMSConnection || m_delegator.isInterbroker() || m_isRemoteBroker) {
      if(m_connection != null) {
        m_connection.appendConnectionMemberProperties(properties);
      }
      // Add AMC specific connection property
      if (appId != null && appId.startsWith("SonicMQ/mf/")) {
        String type;
        if (appId.startsWith("SonicMQ/mf/JNDICLIENT/")) {
          type = "JNDI";
        } else if (appId.startsWith("SonicMQ/mf/JMXCLIENT/")) {
          type = "Management Client";
        } else {
          type = "Management Container";
        }
        properties.put("ConnectionType", type);
      }
    }
  }

  private void addSessionProperties(Map<String, String> properties) {
    if(m_isJMSSession) {
      String ackMode = null;
      // Only ack modes 2 to 6 are reported. Any other value, including the initial -1, adds no
      // property.
      switch(m_ackMode) {
        case 2:
          ackMode = "AUTO_ACKNOWLEDGE";
          break;
        case 3:
          ackMode = "DUPS_OK_ACKNOWLEDGE";
          break;
        case 4:
          ackMode = "CLIENT_ACKNOWLEDGE";
          break;
        case 5:
          ackMode = "SINGLE_MESSAGE_ACKNOWLEDGE";
          break;
        case 6:
          ackMode = "TRANSACTED";
          break;
      }
      if(ackMode != null) {
        properties.put("AcknowledgeMode", ackMode);
      }
    }
  }

  private void addConsumerProperties(Map<String, String> properties, String appId) {
    BrokerSubscription subscription = m_subscriptions.getUserSubscription();
    if (subscription != null) {
      if(m_isJMSTopic || m_isJMSTopicCC || m_isJMSQueueReceiver || m_isJMSQueueBrowser || m_delegator.isDurable()) {
        String selector = subscription.getSelectorString();
        if (selector != null && !selector.isEmpty()) {
          properties.put("Selector", selector);
          properties.put("SelectorAtBroker", Boolean.toString(subscription.getSelectorAtBroker()));
        }

        if (subscription.getDurableStrictMessageOrder()) {
          properties.put("DurableMessageOrder", Boolean.toString(true));
        }
      }

      if(m_isJMSTopic || m_isJMSTopicCC || m_delegator.isDurable()) {
        if(m_delegator.isDurable() && appId != null) {
          // non-durable Topic/TopicCC connections and session's destinations don't have explicitly set unique JMS ClientIDs
          String jmsClientID = DurableSubscriptionUtil.getJMSClientID(appId);
          if(jmsClientID != null && !jmsClientID.isEmpty()) {
            properties.put("ClientID", jmsClientID);
          }
        }

        properties.put("FlowToDiskEnabled", Boolean.toString(useFlowToDisk()));

        // The status reads "Offloading" while messages wait to be added to the offloaded queue, or
        // while this context's or its group's offloaded pub/sub queue is non-empty.
        if(m_msgsToBeAddedToOffloadedQueue > 0 ||
           (m_outQueue != null && !m_outQueue.getOffloadedPubSubQueue().isEmpty()) ||
           (m_groupSubCC != null && m_groupSubCC.getOutQueue() != null && !m_groupSubCC.getOutQueue().getOffloadedPubSubQueue().isEmpty())) {
          properties.put("FlowToDiskStatus", "Offloading");
        }
      }
    }
  }

  private void addCommonProperties(Map<String, String> properties)
  {
    if(getOutQueue() != null) {
      long[] countSize = getOutQueue().getCountSizeOutgoingMsgs(true, true);
      if(countSize[0] > 0) {
        properties.put("MessagesOutgoingCount", Long.toString(countSize[0]));
      }
      if(countSize[1] > 0) {
        properties.put("MessagesOutgoingSize", Long.toString(countSize[1]));
      }

      countSize = getOutQueue().getCountSizePendingGuars(true, true);
      // The pending totals add pending guaranteed messages to pending queue messages.
      long pendingCount = countSize[0];
      long pendingSize = countSize[1];

      countSize = getOutQueue().getCountSizePendingQMsgs();
      pendingCount += countSize[0];
      pendingSize += countSize[1];

      if(pendingCount > 0) {
        properties.put("MessagesPendingCount", Long.toString(pendingCount));
      }
      if(pendingSize > 0) {
        properties.put("MessagesPendingSize", Long.toString(pendingSize));
      }

      int minDequeuePriority = getOutQueue().getMinDequeuePriority();
      if(minDequeuePriority > 0) {
        properties.put("FlowControlByPeerMinPriority", Integer.toString(minDequeuePriority));
      }

      Set blockedSenders;
      // The blocked-sender set is fetched under m_syncObj.
      synchronized(m_syncObj) {
        blockedSenders = getOutQueue().getBlockedSenders();
      }
      if (!blockedSenders.isEmpty()) {
        StringBuilder blockedSendersString = new StringBuilder();
        boolean first = true;
        for (Object sender : blockedSenders) {
          if (first) {
            first = false;
          } else {
            blockedSendersString.append(", ");
          }
          IClientContext blockedSender = (IClientContext) sender;
          // A null entry still gets its separator, leaving an empty slot, e.g. "12, , 15".
          if (blockedSender != null) {
            blockedSendersString.append(blockedSender.getId());
          }
        }
        properties.put("FlowControlBlockedSenderRefs", blockedSendersString.toString());
      }
    }
  }

  private void flowControlPubSub(Map<String, String> properties) {
    if (m_pubLimiter != null) {
      int minPubPriority = m_pubLimiter.getMinPublishPriority();
      if (minPubPriority > 0) {
        properties.put("FlowControlMinPublishPriority", Integer.toString(minPubPriority));
      }
      List<Object> blockingSubs = m_pubLimiter.getBlockingSubscribers();
      if (!blockingSubs.isEmpty()) {
        StringBuilder blockingSubsString = new StringBuilder();
        for (int i = 0; i < blockingSubs.size(); i++) {
          if (i > 0) {
            blockingSubsString.append(", ");
          }
          IClientContext blockingSub = (IClientContext) blockingSubs.get(i);
          // As with blocked senders, a null subscriber leaves an empty slot between separators.
          if (blockingSub != null) {
            blockingSubsString.append(blockingSub.getId());
          }
        }
        properties.put("FlowControlBlockingConsumerRefs", blockingSubsString.toString());
      }
    }
  }

  private void flowControlInfoPtp(Map<String, String> properties) {
    if(m_flowController != null) {
      String blockedDestinations = m_flowController.getBlockedDestinationsAsString();
      if(blockedDestinations != null) {
        properties.put("FlowControlBlockingDestinations", blockedDestinations);
      }
    }
  }

  @Override
  public CCFlowControlTracker getCCFlowControlTracker() {
    return m_CCFlowControlTracker;
  }

  @Override
  public void setCCFlowControlTracker(CCFlowControlTracker ccfct) {
    m_CCFlowControlTracker = ccfct;
  }

  /**
   * Records each negative dispatch count. m_diagnostics holds a running tally at index 0, followed
   * by groups of four entries: publisher string, stack trace, error info and a LongHolder count.
   * Readers depend on this exact order.
   */
  private void debugNegativeDispatchCount(int origCount,
                                          int dispatchIncrement,
                                          IClientContext publisher,
                                          IMgram m) {
    String errorInfo = "; dispatchIncrement= "+dispatchIncrement;
    if (m != null) {
      errorInfo += " mtype= "+m.getType();
    }
    String pubInfo = publisher == null ? "" : publisher.getDelegator().toString();
    Throwable t = new EAssertFailure(m_delegator+": Negative dispatch count! currentCount= "+origCount+errorInfo+" Thread: "+Thread.currentThread().getName());
    StackTraceElement[] st = t.getStackTrace();
    // walk down the list, accumulating totals for each dup

    if (m_diagnostics == null || m_diagnostics.isEmpty()) {
      m_diagnostics = new ArrayList();
      m_diagnostics.add(new LongHolder(1));
    }
    // find an existing duplicate
    boolean found = false;
    // List
    //   LongHolder(tally)
    //   String(pubInfo)
    //   StackTraceElement[](st)
    //   String(errorInfo)
    //   LongHolder(count)
    //   String(pubInfo)
    //   StackTraceElement[](st)
    //   String(errorInfo)
    //   LongHolder(count)
    Iterator ii = m_diagnostics.listIterator(1); // skip initial count
    // Each pass consumes one whole four-entry group, even after a mismatch, so the iterator stays
    // aligned on group boundaries.
    while(ii.hasNext() && !found) {
      boolean match = true;

      // check pub: uses equals()
      String obj = (String)ii.next();
      if (!obj.equals(pubInfo)) {
        match = false;
      }
      // check stack trace: use equals()
      StackTraceElement[] stes = (StackTraceElement[])ii.next();
      // Traces of different lengths never match. The element loop is skipped so it cannot index
      // past the shorter array.
      if (stes.length != st.length) {
        match = false;
      }
      if (match) {
        for(int i=0;i<stes.length;i++) {
          if(!stes[i].equals(st[i])) {
            match = false;
            break;
          }
        }
      }
      // check error info: use equals()
      String s = (String)ii.next();
      if (match && !s.equals(errorInfo)) {
        match = false;
      }
      LongHolder count = (LongHolder) ii.next();

      if (match) {
        // Accumulate
        count.set(count.get()+1);
        found = true;
      }
    }
    LongHolder totalLH = (LongHolder) m_diagnostics.get(0);
    totalLH.set(totalLH.get()+1);
    // New signatures are kept only while the list has at most 21 entries (the tally plus five
    // groups). A sixth group brings it to 25, and later new signatures are only counted. That caps
    // the list at six distinct signatures.
    if (found || m_diagnostics.size() > 21) {
      // The tally starts at 1, so totalLH-1 is the number of occurrences so far, including this
      // one. Repeats and overflow are logged only on every 100th occurrence, e.g. "(100) previous
      // occurrences", then "(200)".
      if((totalLH.get()-1)%100 == 0) {
        String s = t.getMessage() + " ("+(totalLH.get()-1)+") previous occurrences";
        BrokerComponent.getComponentContext().logMessage(s, Config.WARNING);
      }
    } else {
      // This is a new signature: store it with a count of 1 and log the full trace once, with the
      // message's diagnostic string when one is available.
      m_diagnostics.add(pubInfo);
      m_diagnostics.add(st);
      m_diagnostics.add(errorInfo);
      m_diagnostics.add(new LongHolder(1));
      t = new EAssertFailure(t.getMessage()+
                             (m != null ?
                              MgramTrace.diagnosticString(" ", null, m) :
                              " Mgram Unavailable"));
      BrokerComponent.getComponentContext().logMessage(t, Config.WARNING);
    }
  }

  /**
   * Adds a one-shot persistent message to this client's queue.
   * This is used for sending an XOnceGroup message to a single group
   * member.
   */
  @Override
  public int xOnceGroupSend(IMgram m, PublishLimiter pubLimiter, Label opts, GroupMsgAllocationEvt xoGroupResult) {
    return sendInternal(m, opts, pubLimiter, false, xoGroupResult);
  }

  @Override
  public void xOnceGroupSendRelease(GroupMsgAllocationEvt evt) {
    synchronized(m_syncObj) {
      // The agent sender is informed only when the release succeeded.
      if (!m_outQueue.releaseXOnceGroupMessage(evt.getRecipientTracking())) {
        if (DEBUG_UNEXPECTED) {
          debug("Failed to release xonce to remote " + this.getAppid() + " - " + evt.getMessageTracking());
        }
      } else {
        informAgentSender();
      }
    }
  }

  @Override
  public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma, GroupSubscriptionClientContext gscc) {
    if (DEBUG) { debug("Adding in doubt xo group send " + gscc.getAppid() + " - " + gma.msgTracking); }
    synchronized(m_syncObj) {
      m_outQueue.addInDoubtXOGroupSend(gma, gscc);
    }
  }

  @Override
  public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long tracking) {
    ClientContextMgramQueue.InDoubtXOGroupSend send = null;
    synchronized(m_syncObj) {
      send = m_outQueue.removeInDoubtXOGroupSend(tracking);
    }
    return send;
  }

  public void deallocateXOGroupSends(IndexedList xoGroupSends) {
    if (xoGroupSends != null && xoGroupSends.count() > 0) {
      Enumeration deallocations = xoGroupSends.elements();
      while (deallocations.hasMoreElements()) {
        GroupMsgAllocationEvt toUndo = (GroupMsgAllocationEvt)deallocations.nextElement();
        boolean interrupted = false;
        // Polls every 50 ms until the allocation is queued or flushed. An interrupt does not end
        // the wait; it is remembered and restored once this allocation has been undone.
        while (!toUndo.isInQueue() && !toUndo.isFlushed()) {
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
        toUndo.getGroupCC().removeXOnceAllocation(toUndo.getMessageTracking());
        GroupMsgDeallocationEvt evt = new GroupMsgDeallocationEvt(m_delegator,
                                                                  toUndo.getGroupCC(),
                                                                  toUndo.getMessageTracking(),
                                                                  toUndo.getMessage());
        // The second argument is true only for the last deallocation in the list.
        s_reg.getLogManager().addEvent(evt, !deallocations.hasMoreElements());
        if (interrupted) {
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  @Override
  public void onInDoubtXOGroupSendsResolved() {
    IndexedList resolvedList = null;
    synchronized(m_syncObj) {
      // The in-doubt list is taken and reset under the lock, then processed outside it.
      resolvedList = m_outQueue.resetInDoubtXOGroupSends();
    }
    if (resolvedList != null && resolvedList.count() > 0) {
      Enumeration resolved = resolvedList.elements();
      while (resolved.hasMoreElements()) {
        ClientContextMgramQueue.InDoubtXOGroupSend idgs = (ClientContextMgramQueue.InDoubtXOGroupSend)resolved.nextElement();
        IMgram m = idgs.groupcc.getPendingGuar(idgs.gma.msgTracking);
        if (m != null) {
          // Marking the message as from the database makes saveMgram skip saving it again and only
          // mark its save done.
          m.getBrokerHandle().setFromDB(true);
        }
        idgs.groupcc.removeXOnceAllocation(idgs.gma.msgTracking);
        GroupMsgDeallocationEvt evt = new GroupMsgDeallocationEvt(idgs, m_delegator, m);
        s_reg.getLogManager().addEvent(evt, !resolved.hasMoreElements());
      }
    }
  }
}
