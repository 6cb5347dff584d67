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
        m_state = 0;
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
            case -1:             // unregistered
            case 0:              // new
                return false;

            // State 1 is a disconnected CC awaiting reconnect; it counts as connected only while
            // resumable.
            case 1:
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
        return (m_state > 1);
    }

    public int getState() {
        return m_state;
    }

    /**
     * determine if a client is started ie just like isConnected but requires the active state
     */
    public boolean isStarted() {
        // Only state 8 counts as started, a stricter test than isActivelyConnected.
        if (m_state == 8) {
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
            m_delegator.setState(-1);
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
        String uid = m_secctx.getUid();
        return uid;
    }

    /**
     * return whether this CC instance is unregistered
     */
    public boolean isUnregistered()
    {
        synchronized (m_syncObj)
        {
            return (m_state==-1);
        }
    }

    public boolean isDisconnected()
    {
        return !isConnected();
    }

    public boolean isPendingReconnect()
    {
        return m_state == 1;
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

}
