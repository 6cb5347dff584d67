/*
 * Runs online dynamic sync between an active broker and its standby, acting as either the sending
 * or the receiving side. beginActiveSync or beginStandbySync sets the role, builds the worker
 * syncers and, on the standby, starts them; on the active side startActiveSyncBrokerThreads starts
 * them later. Workers report progress by ORing bits into m_status through setStatus. The manager
 * thread waits until every bit is set and then until onSyncpointComplete sets a flag on m_syncObj;
 * the active side then replicates an end-syncpoint op and the standby calls
 * onStandbyDynamicSyncDone. The replicate methods send snapshots in chunks bounded by the
 * replication chunk size, and okToReplicate holds back saver ops until the matching snapshot is
 * complete.
 */
package progress.message.ft;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.SubscribeEvt;
import progress.message.gr.RemoteBroker;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * This class manages the online dynamic sync process.
 * It uses worker threads to handle the various message types it 
 * must deal with
 */
public class DynamicSyncManager extends DebugObject {

    /**
     * Role values held in m_role during a sync. resetStatus returns it to UNKNOWN_ROLE, which
     * turns setStatus into a no-op.
     */
    static final int ACTIVE_ROLE = 1;
    static final int STANDBY_ROLE = 2;
    static final int UNKNOWN_ROLE = -1;
    private int m_role = UNKNOWN_ROLE;
    
    /**
     * True from beginActiveSync or beginStandbySync until stopDynamicSync or
     * onDynamicSyncComplete; setStatus, startDynSyncThreads and okToReplicate all check it.
     */
    private boolean m_inDynSync = false;
    /**
     * Set by startDynSyncThreads so the same threads are never started twice in one sync.
     */
    private boolean m_started = false;
    private DynamicSyncMgrThread m_dsmThread = null;
    /**
     * Separate monitor for the two syncpoint flags; the manager thread waits on it without holding
     * this object's lock.
     */
    private Object m_syncObj = null;
    /**
     * Volatile because queueSnapshotComplete and pubSubSnapshotComplete write these without a
     * lock, and okToReplicate's default branch reads m_pubSubSnapshotComplete without one.
     */
    private volatile boolean m_queueSnapshotComplete = false;
    private volatile boolean m_pubSubSnapshotComplete = false;
    
    private ReplicationManager m_rm = null;
    private DupDetectionDynSyncer m_dupDetectDynSyncer = null;
    private DurableMsgDynSyncer m_durMsgDynSyncer = null;
    private QueueMsgDynSyncer m_qMsgDynSyncer = null;
    private RBRegistryDynSyncer m_rbRegistryDynSyncer = null;
    private SubscriptionDynSyncer m_subscriptionDynSyncer = null;
    private TransactionDynSyncer m_transactionDynSyncer = null;
    private UserIDMappingDynSyncer m_userIDDynSyncer = null;
    /**
     * Guarded by m_syncObj: onSyncpointComplete sets them and the manager thread waits on them.
     */
    private boolean m_activeSyncpointComplete = false;
    private boolean m_standbySyncpointComplete = false;

    /**
     * m_status starts at zero, and each component ORs in its own bit below when it finishes.
     */
    static final int RESET_SYNC_STATUS      = 0x00;
    private int m_status = RESET_SYNC_STATUS;
    static final int DUP_DET_SYNC_DONE      = 0x01;
    static final int DUR_MSG_SYNC_DONE      = 0x02;
    static final int Q_MSG_SYNC_DONE        = 0x04;
    static final int RB_REG_SYNC_DONE       = 0x08;
    static final int SUB_SYNC_DONE          = 0x10;
    static final int USERID_SYNC_DONE       = 0x20;
    static final int ROUTES_SYNC_DONE       = 0x40;
    /**
     * OR of the seven bits 0x01 through 0x40, i.e. every component except transactions;
     * replicateFileBasedTxns waits for this mask.
     */
    static final int PRE_TXN_SYNC_COMPLETE  = 0x7F;
    static final int TXN_SYNC_DONE          = 0x80;
    /**
     * 0x7F | 0x80, meaning every component, including transactions, is done.
     */
    static final int DYN_SYNC_COMPLETE      = 0xFF;
    
    /**
     * Ignored while no role is set or no sync is running, so late reports after a reset change
     * nothing. Because bits are ORed, reporting the same bit twice is harmless. The subscription
     * and user-ID bits are also forwarded to the demultiplexer's recovery controller.
     */
    synchronized void setStatus(int status) {
        if (m_role == UNKNOWN_ROLE) return;
        if (!m_inDynSync) return;
        
        switch (status) {
            case SUB_SYNC_DONE:
                m_rm.getReplicationDemultiplexer().getDSRecoveryController().setSubscriptionSyncComplete();
                break;
            case USERID_SYNC_DONE:
                m_rm.getReplicationDemultiplexer().getDSRecoveryController().setClientRegistrySyncComplete();
                break;
            default:
                break;
        }
        
        if(DEBUG) debug("setStatus pre-applying of status: " + status + " m_status" + m_status);
        // Example: with m_status 0x7F, applying TXN_SYNC_DONE 0x80 gives 0xFF, so allDone becomes
        // true.
        m_status |= status;
        if(DEBUG) debug("setStatus post-applying of status: " + status + " m_status" + m_status);
        
        // Wakes threads blocked in waitUntilAllComponentsDone or waitUntilPreTxnComponentsDone,
        // which wait on this object's monitor.
        notifyAll();
    }

    /**
     * Ends the sync by clearing flags and status; unlike stopDynamicSync it does not shut down or
     * join the worker threads.
     */
    synchronized void onDynamicSyncComplete() {
        m_inDynSync = false;
        m_started = false;
        resetStatus();
    }
    
    /**
     * Clears the role, all status bits, both syncpoint flags and both snapshot flags, so the next
     * sync starts from zero.
     */
    private synchronized void resetStatus() {
        m_role = UNKNOWN_ROLE;
        m_status = RESET_SYNC_STATUS;
        m_activeSyncpointComplete = false;
        m_standbySyncpointComplete = false;
        m_pubSubSnapshotComplete = false;
        m_queueSnapshotComplete = false;
    }
    
    /**
     * Loops on wait() so a spurious wakeup or a partial status update just re-checks the mask. An
     * interrupt propagates to the manager thread, which then exits.
     */
    private synchronized void waitUntilAllComponentsDone() throws InterruptedException {
        while(!allDone()) {
            wait();
        }
        
        if(DEBUG) debug("Done waiting for all dynamic sync components to finish m_status:" + m_status);
    }

    /**
     * Used by replicateFileBasedTxns; returns once the seven pre-transaction bits are set, whether
     * or not TXN_SYNC_DONE is.
     */
    private synchronized void waitUntilPreTxnComponentsDone() throws InterruptedException {
        while(!allPreTxnComponentsDone()) {
            wait();
        }
        
        if(DEBUG) debug("Done waitForPreTxnSyncComponents  to finish m_status:" + m_status);
    }
  
    // must be called while holding object lock
    private boolean allDone() {
        // Masks and compares. For example, m_status 0x7F gives 0x7F, not 0xFF, so this returns
        // false until the transaction bit arrives.
        return ((m_status & DYN_SYNC_COMPLETE) == DYN_SYNC_COMPLETE);
    }
    
    // must be called while holding object lock
    private boolean allPreTxnComponentsDone() {
        return ((m_status & PRE_TXN_SYNC_COMPLETE) == PRE_TXN_SYNC_COMPLETE);
    }
    
    /**
     * The debug name is passed only when global debugging is on. m_syncObj is created once here
     * and reused by every later sync.
     */
    public DynamicSyncManager(ReplicationManager rm) throws Exception {
        super((DebugState.GLOBAL_DEBUG_ON ? "DynamicSyncManager" : null));
        m_rm = rm;
        m_syncObj = new Object();
    }

    public ReplicationManager getReplicationManager() {
        return m_rm;
    }
    
    void acknowledge(long trackingNum) {
        m_rm.acknowledge(trackingNum);
    }
    
    /**
     * Only builds the worker threads on the active side; they start when
     * startActiveSyncBrokerThreads is called. m_role must be set before setup because every syncer
     * is constructed with it.
     */
    synchronized void beginActiveSync() {
        if (DEBUG) debug("beginActiveSync called");
        m_inDynSync = true;
        m_started = false;
        m_role = ACTIVE_ROLE;
        setupActiveDynSyncThreads();
    }

    /**
     * Standby data is cleared before the syncers are created, and setup must run before
     * startDynSyncThreads because that method starts the fields setup assigns.
     */
    synchronized void beginStandbySync() {
        if (DEBUG) debug("beginStandbySync called");
        m_inDynSync = true;
        m_started = false;
        m_role = STANDBY_ROLE;
        m_rm.clearStandbyDataPreDynSync();
        setupStandbyDynSyncThreads();
        startDynSyncThreads();
    }
    
    /**
     * Ops arriving when no user-ID syncer exists, before setup or after stopDynamicSync cleared
     * it, are dropped; the null check and enqueue happen under this object's lock.
     */
    void handleUserIDMappingSyncOp(UserIDMappingSyncOp uIdSyncOp) {
        synchronized (this) {
            if (m_userIDDynSyncer != null) m_userIDDynSyncer.addWorkItem(uIdSyncOp);
        }
    }
    
    /**
     * Same drop-when-null pattern as the user-ID handler, for remote-broker registry ops.
     */
    void handleRBRegistrySyncOp(RBRegistrySyncOp rbRegistrySyncOp) {
        synchronized (this) {
            if (m_rbRegistryDynSyncer != null) m_rbRegistryDynSyncer.addWorkItem(rbRegistrySyncOp);
        }
    }
    
    /**
     * Same drop-when-null pattern, for transaction ops.
     */
    void handleTransactionSyncOp(TransactionSyncOp txnSyncOp) {
        synchronized (this) {
            if (m_transactionDynSyncer != null) m_transactionDynSyncer.addWorkItem(txnSyncOp);
        }
    }
    
    /**
     * Hands the last tracking number to the queue syncer so it can finish the standby side of
     * queue sync; does nothing if no queue syncer exists.
     */
    void completeQDynamicSync(long lastTracking){
        synchronized (this) {
            if (m_qMsgDynSyncer != null) m_qMsgDynSyncer.endStandbyDynamicSync(lastTracking);
        }
    }
    
    /**
     * m_inDynSync is cleared under the lock first, which makes setStatus and startDynSyncThreads
     * no-ops. The threads are then shut down and joined outside the lock, so a worker that calls a
     * synchronized method here while finishing is not blocked by this thread.
     */
    void stopDynamicSync() throws InterruptedException {
        boolean throwIE = false;
        InterruptedException caughtIE = null;

        synchronized (this) {

            // A second call, or a call outside a sync, returns without touching any thread.
            if (! m_inDynSync) return;  // Not dynamic sync.

            m_inDynSync = false;
            
        } // End synchronized.

        // Note: if more than one threw an exception, we will only
        // throw the last one (which is fine in our case).
        
        try {
            // Each shutdown is in its own try block, so an interrupt while joining one thread
            // still lets the rest be shut down; only the last InterruptedException is kept.
            m_dsmThread = shutdownAndJoin(m_dsmThread);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_dupDetectDynSyncer = shutdownAndJoin(m_dupDetectDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_durMsgDynSyncer = shutdownAndJoin(m_durMsgDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_qMsgDynSyncer = shutdownAndJoin(m_qMsgDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_rbRegistryDynSyncer = shutdownAndJoin(m_rbRegistryDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            // Only active setup creates a subscription syncer, so it is shut down and cleared only
            // in the active role.
            if (m_role == ACTIVE_ROLE) {
                m_subscriptionDynSyncer.shutdown();
                m_subscriptionDynSyncer.join();
                m_subscriptionDynSyncer = null;
            }
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_transactionDynSyncer = shutdownAndJoin(m_transactionDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        try {
            m_userIDDynSyncer = shutdownAndJoin(m_userIDDynSyncer);
        } catch (InterruptedException ie) { 
            throwIE = true;
            caughtIE = ie;
        }
        
        // When an interrupt was caught, the method throws here, so m_started and the status are
        // not reset on that path.
        if (throwIE) throw caughtIE;
        
        synchronized (this) {
            m_started = false;
        }
        
        // Called only after every thread has been joined, so no worker can set a bit after the
        // reset.
        resetStatus();
    }

    /**
     * Shuts down and joins the given thread and returns null so the caller can clear its field in
     * one assignment; a null input is returned unchanged with no action. The type parameter keeps
     * each field's own type.
     */
    private <T0 extends DebugThread> T0 shutdownAndJoin(T0 syncer)
        throws InterruptedException
    {
        T0 current = syncer;

        if (current != null) {
            current.shutdown();
            current.join();
            current = null;
        }

        return current;
    }
    
    /**
     * Active side: creates the manager thread plus seven syncers, each built with the current
     * m_role.
     */
    void setupActiveDynSyncThreads() {
        m_dsmThread = new DynamicSyncMgrThread();
        m_dupDetectDynSyncer = new DupDetectionDynSyncer(this, m_role);
        m_durMsgDynSyncer = new DurableMsgDynSyncer(this, m_role);
        m_qMsgDynSyncer = new QueueMsgDynSyncer(this, m_role);
        m_rbRegistryDynSyncer = new RBRegistryDynSyncer (m_rm, this, m_role);
        m_subscriptionDynSyncer = new SubscriptionDynSyncer (this, m_role);
        m_transactionDynSyncer = new TransactionDynSyncer (this, m_role);
        m_userIDDynSyncer = new UserIDMappingDynSyncer (this, m_role);
    }
    
    /**
     * Standby side: creates no duplicate-detection or subscription syncer, and no durable-message
     * syncer instance, calling DurableMsgDynSyncer.initRequestHandler instead.
     */
    void setupStandbyDynSyncThreads() {
        m_dsmThread = new DynamicSyncMgrThread();
        DurableMsgDynSyncer.initRequestHandler();
        m_qMsgDynSyncer = new QueueMsgDynSyncer(this, m_role);
        m_rbRegistryDynSyncer = new RBRegistryDynSyncer (m_rm, this, m_role);
        m_transactionDynSyncer = new TransactionDynSyncer (this, m_role);
        m_userIDDynSyncer = new UserIDMappingDynSyncer (this, m_role);
    }

    /**
     * The role check makes this a no-op on a standby or after a reset.
     */
    synchronized void startActiveSyncBrokerThreads() {
        if (m_role == ACTIVE_ROLE) {
            startDynSyncThreads();
        }
    }

    /**
     * Both callers hold this object's lock. The flag checks make a second call, or a call after
     * stopDynamicSync, do nothing. The three syncers that exist only on the active side are
     * started only in that role.
     */
    void startDynSyncThreads() {
        if (!m_inDynSync || m_started) return;
        m_started = true;
        
        m_dsmThread.start();
        m_userIDDynSyncer.start();
        m_qMsgDynSyncer.start();
        m_rbRegistryDynSyncer.start();
        
        if (m_role == ACTIVE_ROLE) {
	        m_dupDetectDynSyncer.start();
            m_durMsgDynSyncer.start();
	        m_subscriptionDynSyncer.start();
        }
        
        m_transactionDynSyncer.start();
    }


    private boolean isActiveRole() {
        return m_role == ACTIVE_ROLE;
    }
    
    private boolean isStandbyRole() {
        return m_role == STANDBY_ROLE;
    }
    
    /**
     * Returns true only when no sync is running, telling the caller to replicate the end-syncpoint
     * op itself. During a sync, it sets the role's flag and wakes the manager thread. Locks are
     * taken in the order this, then m_syncObj.
     */
    synchronized boolean onSyncpointComplete() {
        
        boolean replicateEndSyncpointOp = false;
        
        if (m_inDynSync) {

            switch (m_role) {
                // A syncpoint arriving while a sync runs with no role set is treated as an
                // assertion failure.
                case UNKNOWN_ROLE:
                    throw new EAssertFailure("Unsupported role in DynamicSyncManager during a syncpoint m_role: " + m_role);
                case ACTIVE_ROLE:
                    synchronized (m_syncObj) {
                        m_activeSyncpointComplete = true;
                        //wake up the DynamicSyncMgr thread to continue its workflow
                        m_syncObj.notifyAll();
                    }
                    break;
                case STANDBY_ROLE:
                    synchronized (m_syncObj) {
                        m_standbySyncpointComplete = true;
                        //wake up the DynamicSyncManager thread to continue its workflow
                        m_syncObj.notifyAll();
                    }
                    break;
                default:
                    throw new EAssertFailure("Unsupported role in DynamicSyncManager m_role: " + m_role);
            }
            
        } else {
            // if not in dynamic sync the data store will replicate the op
            replicateEndSyncpointOp = true;
        }
        
        return replicateEndSyncpointOp;
    }
    
    /**
     * getAllInMemoryClientContexts fills the static lists in DynamicSyncClientInfo, so it must run
     * before they are read. The subscriptions go to the subscription syncer, if one exists, and
     * the client contexts are sent here in chunks.
     */
    void replicateAllInMemoryClientContexts()  {
        
        // Collect the in-memory clients.
        m_rm.getAllInMemoryClientContexts();
        
        // Hang on to a pointer to it.
        ArrayList clientDescs = DynamicSyncClientInfo.m_clients;
        // also hang on to the subscriptions
        ArrayList subscribes = DynamicSyncClientInfo.m_subscribes;
        
        synchronized (this) {
            
            if (m_subscriptionDynSyncer != null) {
                // hand the subscriptions to the subscription syncer
                m_subscriptionDynSyncer.addSubscriptions(subscribes);
            }
        }
        ClientContextDescriptor ccd = null;
        int currentChunkSize = 0;
        
        //if the client registry is empty we need to make an empty usersdSyncOp and send it
        //so that the standby can coalesce once the dynamic sync is complete
        int size = clientDescs.size();
        ArrayList<ClientContextDescriptor> chunkedClients = new ArrayList<ClientContextDescriptor>(size);
        boolean lastClient = false;
        IMgram m = null;
        
        // An empty registry still sends one op with lastClient true, so the standby always
        // receives a final marker.
        if (size == 0) {
            lastClient = true;
            m = FTMgramFactory.createUserIdMappingSyncOp(chunkedClients, lastClient);
            if (DEBUG) debug("Sending EMPTY UserIdMappingSyncOp  with lastClient: " + lastClient);
            m_rm.replicateDynamicSyncData(m, true);
        } else {
        
            // Replicate out the client information.
            for (int i = 0; i < size; i++) {
                ccd = (ClientContextDescriptor)clientDescs.get(i);
                
                // Chunks close once the summed lengths reach the chunk size. Example with size
                // 1000 and lengths 600, 500, 300: after the second client the total is 1100, so
                // [600,500] is sent with lastClient false; the third is last, so [300] is sent
                // with lastClient true.
                currentChunkSize += ccd.length();
                
                chunkedClients.add(ccd);
                
                lastClient = ( i == clientDescs.size() -1 );
                
                // replication chunk size has been reached or we are at the last client
                if (currentChunkSize >= m_rm.getReplicationChunkSize() || lastClient) {
                    m = FTMgramFactory.createUserIdMappingSyncOp(chunkedClients, lastClient);
                    if (DEBUG) debug("Sending UserIdMappingSyncOp with chunkedClients.size(): " + chunkedClients.size() + " with lastClient: " + lastClient);
                    m_rm.replicateDynamicSyncData(m, true);
                    // reset chunkedclients and current chunksize
                    chunkedClients = new ArrayList<ClientContextDescriptor>(chunkedClients.size());
                    currentChunkSize = 0;
                } 
            }
        }
    }
    
    /**
     * Uses the same chunking as the client contexts: sums subscription lengths, sends a chunk once
     * the total reaches the replication chunk size or the last event is added, and sends one empty
     * op when there are none.
     */
    void replicateSubscriptions(ArrayList subscribes) {
        
        if (DEBUG) debug("create SUBSCRIPTION_SYNC_OP mgrams in REPLICATION_CHUNK_SIZE ");
        
        SubscribeEvt subEvt = null;
        int currentChunkSize = 0;
        
        //if the subscription registry is empty we need to make an empty subscriptionSyncOp and send it
        //so that the standby can coalesce once this online sync is complete
        int size = subscribes.size();
        ArrayList<SubscribeEvt> chunkedSubscribeEvts = new ArrayList<SubscribeEvt>(size);
        boolean lastSubscribeEvt = false;
        IMgram m = null;
        
        if (size == 0) {
            lastSubscribeEvt = true;
            m = FTMgramFactory.createSubscriptionSyncOp(chunkedSubscribeEvts, lastSubscribeEvt);
            if (DEBUG) debug("Sending EMPTY SubcribeSyncOp  with lastSubscribeEvt: " + lastSubscribeEvt);
            m_rm.replicateDynamicSyncData(m, true);
        } else {
        
            for (int i = 0; i < size; i++) {
                subEvt = (SubscribeEvt) subscribes.get(i);
    
                currentChunkSize += subEvt.length();
                
                if (DEBUG) debug("currentChunkSize: " + currentChunkSize + " subEvt.length(): " + subEvt.length());
                
                chunkedSubscribeEvts.add(subEvt);
                
                // Marks the final chunk so the standby knows the subscription list is complete.
                lastSubscribeEvt = (i == subscribes.size()-1);
                
                // replication chunk size has been reached or we are at the last subscription
                if (currentChunkSize >= m_rm.getReplicationChunkSize() || lastSubscribeEvt) {
    
                    m = FTMgramFactory.createSubscriptionSyncOp(chunkedSubscribeEvts, lastSubscribeEvt);
                    if (DEBUG) debug("Sending SubcribeSyncOp with chunkedSubscribeEvts.size(): " + chunkedSubscribeEvts.size() + " with lastSubscribeEvt: " + lastSubscribeEvt);
                    m_rm.replicateDynamicSyncData(m, true);
                    // reset chunkedSubscribeEvts and current chunksize
                    chunkedSubscribeEvts = new ArrayList<SubscribeEvt>(chunkedSubscribeEvts.size());
                    currentChunkSize = 0;
                } 
            }
        }
    }
    
    /**
     * The snapshot, and the iterator over it, are taken before waiting, so the set of transactions
     * sent is fixed at that point. Transactions are replicated by ID in snapshot order, followed
     * by one completion op.
     */
    void replicateFileBasedTxns() throws InterruptedException {
        ArrayList fileBasedTxns = m_rm.snapshotFileBasedTxns();

        // Callback to the test framework that the snapshot has been taken.
        if (CALLBACK) callback("Txn Snapshot taken", CallbackConstants.DynamicSyncManager_POST_TXN_SNAPSHOT, new Integer(fileBasedTxns.size()));
        
        Iterator it = fileBasedTxns.iterator();

        // wait for pre-txn components since we are now about to send out DURABLE_MESSAGE_OPs
        // and DBQ_DCSS_OPs that belong to the file-based txn
        waitUntilPreTxnComponentsDone();

        while (it.hasNext()) {
            // Snapshot entries are unboxed to int here; a null entry would throw
            // NullPointerException.
            int tid = (Integer)it.next();

            m_rm.replicateFileBasedTxn(tid);

            // Callback to the test framework that the snapshot entry has been replicated.
            if (CALLBACK) {
                callback("Online Sync'd File Based Txn", CallbackConstants.DynamicSyncManager_TXN_SYNCED, new Integer(tid));
            }
        }
        // Sent even when the snapshot is empty, so the end of the transaction phase is always
        // marked.
        IMgram txnDynSyncCompleteOp = FTMgramFactory.createTxnDynSyncCompleteOp();
        m_rm.replicateDynamicSyncData(txnDynSyncCompleteOp, true);
    }

    /**
     * Empties the caller's vector as it goes: routes are removed from the front, and the last
     * route is detected when the vector becomes empty. Chunking otherwise matches the other
     * replicate methods, and ROUTES_SYNC_DONE is reported at the end on both paths.
     */
    void replicateRoutes(Vector routes) {
        // replicate active route info
        // using the routes vector
        if (CALLBACK) callback("Entered Replicate Routes", CallbackConstants.DynamicSyncManager_POST_ROUTE_INFO_SNAPSHOT, null);

        int currentChunkSize = 0;
        
        //if the routes vector is empty we need to make an empty routInfosSyncOp and send it
        //so that the standby can coalesce once this online sync is complete
        int size = routes.size();
        ArrayList<RouteInfo> chunkedRoutes = new ArrayList<RouteInfo>(size);
        boolean lastRoute = false;
        IMgram m = null;
        
        if (size == 0) {
                lastRoute = true;
                m = FTMgramFactory.createRouteInfosSyncOp(chunkedRoutes, lastRoute);
                if (DEBUG) debug("Sending EMPTY RouteInfosSyncOp  with lastRoute: " + lastRoute);
                m_rm.replicateDynamicSyncData(m, true);
                if (CALLBACK) callback("Sent Empty Route Info Op", CallbackConstants.DynamicSyncManager_SENT_EMPTY_ROUTE_INFO_OP, null);
        } else {

            RouteInfo ri = null;
    
            while (!routes.isEmpty()) {
                // remove(0) on a Vector shifts every remaining element, so draining n routes costs
                // on the order of n squared copies.
                ri = (RouteInfo) routes.remove(0);
    
                currentChunkSize += ri.length();
                
                chunkedRoutes.add(ri);
                
                lastRoute = routes.isEmpty();
                
                // replication chunk size has been reached or we are at the last route
                if (currentChunkSize >= m_rm.getReplicationChunkSize() || lastRoute) {
    
                    m = FTMgramFactory.createRouteInfosSyncOp(chunkedRoutes, lastRoute);
                    if (DEBUG) debug("Sending RouteInfosSyncOp with chunkedRoutes.size(): " + chunkedRoutes.size() + " with lastRoute: " + lastRoute);
                    m_rm.replicateDynamicSyncData(m, true);
                    if (CALLBACK) callback("Sent Route Info Op", CallbackConstants.DynamicSyncManager_SENT_ROUTE_INFO_OP, null);
                    
                    // reset chunkedroutes and current chunksize
                    chunkedRoutes = new ArrayList<RouteInfo>(chunkedRoutes.size());
                    currentChunkSize = 0;
                }
            }
        }
        
        // One of the seven pre-transaction bits, so transaction replication can go ahead only
        // after this call.
        setStatus(ROUTES_SYNC_DONE);
    }
    
    /**
     * Holds the registry sync object while copying each remote broker into a descriptor and while
     * sending the chunks, so code that also locks that object is held back until every chunk has
     * gone. Unlike replicateRoutes, this method reports no status bit.
     */
    void replicateRBRegistry() {
        synchronized (m_rm.getRBRegistrySyncObj()) {
            //replicate the RBRegistry
            Enumeration remoteBrokers = m_rm.getRBRegistry();
            RemoteBroker rb = null;
            RemoteBrokerDescriptor rbd = null;
            ArrayList<RemoteBrokerDescriptor> rbds = new ArrayList<RemoteBrokerDescriptor>();
            
            while (remoteBrokers.hasMoreElements()) {
                rb = (RemoteBroker) remoteBrokers.nextElement();
                rbd = new RemoteBrokerDescriptor();
                rbd.setClientId(rb.getClientID());
                rbd.setUrl(rb.getConnectURL());
                rbd.setFtPeerUrl(rb.getStandbyConnectURL());
                rbd.setUser(rb.getUser());
                rbd.setPassword(rb.getPassword());
                rbd.setBroker(rb.getBrokerName());
                rbd.setNode(rb.getNodeName());                

                if(DEBUG) debug("Created rbd for replication rbd : " + rbd);
                rbds.add(rbd);
            }

            int currentChunkSize = 0;
            
            int size = rbds.size();
            ArrayList<RemoteBrokerDescriptor> chunkedRBs = new ArrayList<RemoteBrokerDescriptor>(size);
            boolean lastRB = false;
            IMgram m = null;
            
            // If there are no remote brokers in the rb registry
            // ie. this will be a single node system
            // we send an empty RB registry op with lastRB set to true
            // so that standbys can coalesce once the dynamic sync is complete
            if (size == 0) {
                lastRB = true;
                m = FTMgramFactory.createRBRegistrySyncOp(chunkedRBs, lastRB);
                if (DEBUG) debug("Sending EMPTY RBRegistrySyncOp  with lastRB: " + lastRB);
                m_rm.replicateDynamicSyncData(m, true);
                if (CALLBACK) callback("Sent Empty RBRegistry Op", CallbackConstants.DynamicSyncManager_SENT_EMPTY_RBREGISTRY_OP, null);
            } else {
    
                for (int i = 0; i < size; i++) {
                    // Same chunking rule as the other replicate methods: the running total of
                    // descriptor lengths is compared with the replication chunk size after each
                    // one is added.
                    rbd = rbds.get(i);        
                    currentChunkSize += rbd.length();
                    chunkedRBs.add(rbd);
                    lastRB = (i == rbds.size()-1);    
                    // replication chunk size has been reached or we are at the last RB
                    if (currentChunkSize >= m_rm.getReplicationChunkSize() || lastRB) {
    
                        m = FTMgramFactory.createRBRegistrySyncOp(chunkedRBs, lastRB);
                        if (DEBUG) debug("Sending RBRegistrySyncOp with chunkedRBs.size(): " + chunkedRBs.size() + " with lastRB: " + lastRB);
                        m_rm.replicateDynamicSyncData(m, true);
                        if (CALLBACK) callback("SentRBRegistry Op", CallbackConstants.DynamicSyncManager_SENT_RBREGISTRY_OP, null);
                        // reset chunkedRBs and current chunksize
                        chunkedRBs = new ArrayList<RemoteBrokerDescriptor>(chunkedRBs.size());
                        currentChunkSize = 0;
                    }
                }
            }            
        }
    }

    /**
     * Runs the sync to its end once per start. The active side queues the routes op, waits for all
     * component bits and its syncpoint, and replicates the end-syncpoint op; the standby waits for
     * the same bits and its syncpoint, then reports completion.
     */
    class DynamicSyncMgrThread extends DebugThread {

        DynamicSyncMgrThread () {
            super("DynamicSyncMgrThread");
        }

        @Override
        public void threadMain() {

            try {

                if (DEBUG) debug("starting DynamicSyncManager thread m_role = " + m_role);
                
                // m_role is read without a lock here; it was set under the lock before this thread
                // was started.
                if (isActiveRole()) { 
                    // push a DynamicSyncRoutesReplicationOp onto the route saver queue;
                    // when it gets to the head of the queue the route info is replicated
                    AgentRegistrar.getAgentRegistrar().getRouterManager().getRouteForwarder().getRouteSaver()
                        .enqueueNoLimiterWait(new DynamicSyncRoutesReplicationOp(AgentRegistrar.getAgentRegistrar()));
                    waitUntilAllComponentsDone();

                    // wait for syncpoint
                    synchronized (m_syncObj) {
                        // The while loop re-checks the flag after every wakeup, since notifyAll on
                        // m_syncObj also fires for the other role's flag.
                        while (!m_activeSyncpointComplete) {
                            if (DEBUG) debug( "waiting for syncpoint to complete on the active DynamicSyncManager thread m_role = " + m_role);
                            m_syncObj.wait();
                        }
                    }
                    // once sync point is done then 
                    IMgram endSyncpoint = FTMgramFactory.createEndSyncpointOp();
                    
                    // Sent with replicateMgram rather than replicateDynamicSyncData.
                    m_rm.replicateMgram(endSyncpoint);
                    
                    return;                
                } else if (isStandbyRole()) {
                    // wait for all components to finish
                    waitUntilAllComponentsDone();

                    // wait for syncpoint
                    synchronized (m_syncObj) {
                        while (!m_standbySyncpointComplete) { 
                            if(DEBUG) debug( "waiting for syncpoint to complete on the standby DynamicSyncManager thread m_role = " + m_role);
                            m_syncObj.wait();
                        }
                    }

                    m_rm.onStandbyDynamicSyncDone();
                    return;
                } else {
                    if (DEBUG) debug("DynamicSyncThread started but not in active or standby role..exiting DynamicSyncManager thread m_role = " + m_role);
                    return;
                }
            } catch (InterruptedException ie) {
                // exiting..
            }
        }
    }

    public StandbyDBQMsgs getStandbyDBQMsgs() {
        return m_rm.getReplicationDemultiplexer().getStandbyDBQMsgs();
    }

    public void queueSnapshotComplete() {
        m_queueSnapshotComplete = true;
    }

    public void pubSubSnapshotComplete() {
        m_pubSubSnapshotComplete = true;
    }

    /**
     * Decides whether a saver op may be replicated now. Outside a sync, every type passes. During
     * a sync, queue save and delete ops are held until the queue snapshot is done and then left to
     * the DBQ tracker; route and DBQ message ops always pass; any other type waits for the pub/sub
     * snapshot.
     */
    boolean okToReplicate(IReplicateableSaverOp op) {
        switch(op.getType()) {
            case IReplicateableSaverOp.QMSGSAVEOP :
            case IReplicateableSaverOp.QMSGDELETEOP :
                synchronized (this) {
                    if (m_inDynSync) {
                        // While this returns false, queue ops are held back until the queue
                        // snapshot is complete.
                        if (!m_queueSnapshotComplete) {
                            return false;
                        } else {
                            return m_qMsgDynSyncer.getDynamicSyncDBQTracker().okToReplicate(op);
                        }
                    } else {
                        return true;
                    }
                }
            case IReplicateableSaverOp.ROUTESAVEOP :
            case IReplicateableSaverOp.ROUTEDELETEOP :
            case IReplicateableSaverOp.DBQMSGSAVEOP :
            case IReplicateableSaverOp.DBQMSGDELETEOP :
                return true;
            default :
                // Unlike the queue branch, this read of m_inDynSync is not under this object's
                // lock.
                if (m_inDynSync) {
                    return m_pubSubSnapshotComplete;
                } else {
                    return true;
                }
        }
    }
    
    /**
     * Static holders that getAllInMemoryClientContexts fills and
     * replicateAllInMemoryClientContexts reads; being static, they are shared by every manager
     * instance.
     */
    public static class DynamicSyncClientInfo {
        
        public static ArrayList m_clients = null;
        public static ArrayList m_subscribes = null;
    }
    
}
