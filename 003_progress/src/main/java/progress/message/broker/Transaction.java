/*
 * Tracks one broker transaction, local or XA, through a state machine that runs from NEW through
 * optional SUSPENDED or ENDED, then PREPARED and PRECOMMITTED, to COMMITTED or ABORTED, with a
 * side state for no-duplicate commits. Consumed messages are held as acks in a TxnAckPool, and
 * published messages go to a TxnContentMgr that is log-based while small and file-based once the
 * buffer size is exceeded. Each state change writes a LogEvent through the shared LogManager
 * before the in-memory state moves. The static collaborators from initClass must be installed
 * first. During recovery the redo methods rebuild state from log events, and
 * initializeRuntimeState then recreates the content manager and participants; for XOnce owners,
 * receipt and storage acks are batched into window acks.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import progress.message.broker.interceptor.InterceptorManager;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.xonce.IXOnceHandle;

/*
 * Internal class that represents a transaction at the broker
 */

/**
 * Represents state and
 * behavior of a single transaction context (local or global) and the messages and acknowledgments associated with it.
 */

class Transaction extends DebugObject implements IMonitoredObject, IBrokerTransaction {

    /**
     * When false, both getTxSize and initializeRuntimeState choose file storage no matter how
     * small the transaction is.
     */
    private static boolean ENABLE_PERSISTENCE_IN_LOG = true;
    /**
     * These state codes go into sync records through writeSyncRecord and come back through the
     * SyncTxnEvt constructor, so changing a value changes what recovery reads; no state uses the
     * value 2.
     */
    private static final short NEW = 0;
    private static final short PREPARED = 1;
    private static final short PRECOMMITTED = 3;
    private static final short COMMITTED = 4;
    private static final short ABORTED = 5;
    private static final short NO_DUP_COMMIT_BEG = 6;
    private static final short ENDED = 7;
    private static final short SUSPENDED = 8;

    /**
     * These persistence codes are written into the prepare, precommit and sync log events, and the
     * redo methods read them back.
     */
    static final byte PERSIST_TYPE_NONE = 0; // nothing was received
    static final byte PERSIST_TYPE_LOG = 1;
    static final byte PERSIST_TYPE_FILE = 2;

    /**
     * These are shared by every transaction and set once by initClass; they are volatile so that
     * threads other than the initializing one see them.
     */
    private static volatile AgentRegistrar s_reg;
    private static volatile LogManager s_logMgr;
    private static volatile TransactionMgr s_txnmgr;
    private static volatile AgentAdminSession s_adminSession;

    private int m_tid;
    private short m_state;
    private long m_owner;
    private String m_ownerUid;
    private String m_ownerAppid;
    private String m_userXid;
    private Object m_xid;
    private boolean m_XAtxn=false;
    private Vector m_participants;
    private boolean m_doNotReplicateLive = false;
    
    /**
     * Created lazily: by getTxSize on the first publish, or during recovery by publishRecovered,
     * initContentMgr or checkForGoodTxnFileContent; while it is null, no message content exists
     * for this transaction.
     */
    TxnContentMgr m_contentMgr; // One per txn
    /**
     * NONE until the first message decides the storage; getTxSize can later switch LOG to FILE
     * when the total size outgrows the buffer.
     */
    byte m_msgPersistenceType = PERSIST_TYPE_NONE;
    private TxnAckPool m_ackPool=null; // For ACK events

    /**
     * Only raised, and only while PRECOMMITTED (see setLastMsgSeqNo); commit passes it to
     * commitMsgs.
     */
    private int m_lastMsgSeqPublish;
    /**
     * True between addingMsgToLog and the matching publish(TxMsg); abort waits on this flag so
     * that it does not discard content that is still arriving.
     */
    private boolean m_pendingIncomingMsg;
    private long m_prepTime;
    private long m_lastActiveTime;
    /**
     * The idle limit is held in milliseconds; for example, a TXN_IDLE_TIMEOUT of 10 minutes gives
     * 600000.
     */
    private int m_idleTimeOut;
    /**
     * Cached owner context, filled lazily by getOwnerCC or commitAckMsg; it stays null while the
     * owner is not registered.
     */
    private IClientContext m_ownerCtx;
    private static IMessageProtection s_mp;
    private boolean m_inDoubtReqPending;
    private int m_inDoubtReqTracking;
    private boolean m_qCleared;
    private String m_noDupCommitId = "";
    /**
     * Starts as "" and is replaced by startNoDupCommit or by a restored sync record.
     */
    private long m_noDupTimestamp; // Used for cross checking No-Duplicate commit
    private int m_channelStatus;
    private boolean m_isChannel=false;
    private String m_channelId;

    /**
     * Debug statistics shared by all instances; only updateCounter changes them, and only when
     * DEBUG1 is set.
     */
    private static int type_file;
    private static int type_log;
    private static int type_none;
    private static int tx_tot;

    /**
     * These request and chaining fields come from RequestContext on each logged operation and are
     * copied into the log events; a tid of -1 means no linked transaction.
     */
    private long m_requestId = 0;
    private long m_lifespan = 0;
    private boolean m_chained = false;
    private int m_nextTid = -1;
    private int m_previousTid = -1;
    private short m_replyStatus = 0;
    /**
     * Read once, when the instance is built, from the inherited debugFlags.
     */
    private boolean DEBUG1 = (debugFlags & 0x40) > 0;

    /**
     * Must run before any transaction is used, because the instance methods call the static
     * managers without null checks.
     */
    static void initClass(TransactionMgr txnmgr, AgentRegistrar reg) {
        s_txnmgr = txnmgr;
        s_logMgr = reg.getLogManager();
        s_adminSession = reg.getAdminSession();
        s_reg = reg;
    }

    /**
     * Base constructor: the state starts at NEW, persistence starts at NONE, and the idle timer
     * starts at the time of creation.
     */
    Transaction(int tid, long owner, String uid, String appid, boolean fromLog) {
        super(DebugState.GLOBAL_DEBUG_ON ? "Transaction " + tid : null);
        if(DEBUG){debug("begin");}
        m_tid = tid;
        m_owner = owner;
        m_ownerUid = uid;
        m_ownerAppid = appid;
        m_state = NEW;
        m_userXid = "";  
        m_qCleared = fromLog;
        m_lastActiveTime = System.currentTimeMillis();
        m_idleTimeOut = Config.TXN_IDLE_TIMEOUT * 60 * 1000; // Minutes to millis

        m_msgPersistenceType = PERSIST_TYPE_NONE;
		}

    /**
     * XA variant; m_XAtxn later decides which prepare, precommit, commit and abort events are
     * logged and which calls are allowed.
     */
    Transaction(int tid, long owner, String uid, String appid,  Object xid,boolean fromLog) {
        this(tid,owner,uid,appid, fromLog);
        m_xid=xid;
        m_XAtxn=true;
    }


    /**
     * Rebuilds a transaction from a logged sync record; the channel fields get defaults here and
     * are overwritten only when the event is a ChannelTxnSyncEvt.
     */
    Transaction(SyncTxnEvt evt,boolean cloneAcks) {
        this(evt.getTid(), evt.getOwner(), evt.getUid(),evt.getAppid(),true);
        m_state = evt.getState();
        m_userXid = evt.getUserXid();
        m_noDupCommitId = evt.getNoDupCommitId();
        m_noDupTimestamp = evt.getNoDupTimestamp();
        m_isChannel = false;
        m_channelId = "";
        m_channelStatus =  14;
        // With cloneAcks the pool is copied under this transaction's tid, so the rebuilt
        // transaction does not share the event's pool object.
        if (cloneAcks && evt.getTxnAckPool() != null) {
            // need another txn id
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        } else m_ackPool = evt.getTxnAckPool();
        m_msgPersistenceType = evt.getPersistenceType();
        
        m_requestId = evt.getRequestId();
        m_lifespan = evt.getLifespan();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReplyStatus();
        m_previousTid = evt.getPreviousTid();
        
        if(evt instanceof GlobalTxnSyncEvt){
        	m_xid = ((GlobalTxnSyncEvt)evt).getXid(); 
        	m_XAtxn = true;
        	}              

        if(evt instanceof ChannelTxnSyncEvt){
            ChannelTxnSyncEvt cevt = (ChannelTxnSyncEvt)evt;
        	m_isChannel = true;
            m_channelId = cevt.getChannelId();
            m_channelStatus = cevt.getChannelStatus(); 
        	}              
    	}

    /**
     * m_nextTid is not restored from sync records, so after recovery it stays -1 until setNextTid
     * is called.
     */
    int getTid() { return m_tid; }
    long getOwner() { return m_owner; }
    String getOwnerUid() { return m_ownerUid; }
    String getOwnerAppid() { return m_ownerAppid; }
    TransactionMgr getTransactionMgr() { return s_txnmgr; }
    long getRequestId() { return m_requestId; }
    boolean getChained() { return m_chained; }
    long getLifespan() {return m_lifespan;}
    short getReplyStatus() { return m_replyStatus; }
    int getPreviousTid() {return m_previousTid;}
    int getNextTid() {return m_nextTid;}
    
    
    public boolean isFileBased() {
        return m_msgPersistenceType == PERSIST_TYPE_FILE;
    }

    /**
     * If the owner is not registered this returns null, and because nothing is cached the lookup
     * is tried again on the next call.
     */
    IClientContext getOwnerCC() {
        if (m_ownerCtx == null) {
            try {
                m_ownerCtx = s_reg.getClient(getOwner());
            } catch (EClientNotRegistered e) {
                // Just fall through
            }
        }
        
        return m_ownerCtx;
    }

    synchronized boolean isNew() { return m_state == NEW; }    
    synchronized boolean isPrepared() { return m_state == PREPARED; }
    synchronized boolean isPrecommitted() { return m_state == PRECOMMITTED; }
    synchronized boolean isCommitted() { return m_state == COMMITTED; }
    synchronized boolean isAborted() { return m_state == ABORTED; }
    synchronized boolean isXAtransaction() { return m_XAtxn; }
    synchronized boolean isEnded() { return m_state == ENDED; }
    synchronized boolean isSuspended() { return m_state == SUSPENDED; }
    synchronized boolean isChannel() { return m_isChannel; }

    synchronized boolean isCompleted() {
        return m_state == COMMITTED || m_state == ABORTED;
    }

    /**
     * Static form of isCompleted, for a state code taken from somewhere other than a live
     * instance.
     */
    static boolean isInCompletedState(short state) {
        return (state == COMMITTED || state == ABORTED) ? true : false;
    }

    
    void setRequestId(long requestId) {  m_requestId = requestId;    }
    void setReplyStatus(short replyStatus) { m_replyStatus = replyStatus; }
    void setPreviousTid(int previousTid) {m_previousTid = previousTid;}
    void setNextTid(int nextTid) {m_nextTid = nextTid;}

    /**
     * A transaction whose parent disconnects is an orphan.
     */
    boolean isOrphan(){
        // Looks the owner up fresh rather than using m_ownerCtx; a missing registration, a null
        // context, or a context that is disconnected or unregistered all count as orphaned.
        IClientContext cc = null;
        try {
            cc = s_reg.getClient(getOwner());
        }
        catch (EClientNotRegistered e) {
            return true;
        }
        if (cc == null) {
            return true;
        }

        return cc.isDisconnected() || cc.isUnregistered();
    }

    short getStatus() { return m_state; }

    Object getXid() { return m_xid;}
    String getUserXid() {return m_userXid;}
    long getPrepTime() { return m_prepTime;}

    synchronized int getLastMsgSeqNo() { return m_lastMsgSeqPublish; }

    /**
     * Ignored unless PRECOMMITTED, and only moves upward: with a current value of 10, a call with
     * 7 leaves it at 10, and a call with 12 sets it to 12.
     */
    synchronized void setLastMsgSeqNo(int seq) {
        if (m_state == PRECOMMITTED && seq > m_lastMsgSeqPublish) {
            m_lastMsgSeqPublish = seq;
        }
    }

    synchronized void updateLastActiveTime() {
        m_lastActiveTime = System.currentTimeMillis();
    }

    synchronized boolean isInNoDupCommitBeg() {
        return m_state == NO_DUP_COMMIT_BEG;
    }

    String getNoDupCommitId() { return m_noDupCommitId; }

    synchronized void addAckMsg(IMgram m) throws 
    ETxnSequenceError,ETxnAborted {

        // The idle timer is refreshed even when the state check below then rejects the call.
        updateLastActiveTime();
        if (DEBUG){
            long cid=m.getAckHandle().getClientID();
            long trk=m.getAckHandle().getTrackingNumber();

            if(cid==-1L){
                debug("************ ack cid == ClientSecurityContext.NO_PARENT");
            }
            debug("addAckMsg "  + "cid= "+cid+" trk= "+trk);
            }

        // Acks can join only while NEW; after suspend, end, prepare or precommit they are
        // rejected.
        if (m_state != NEW) {
            throw new ETxnSequenceError("addAckMsg");
        }

        // The pool is created on the first ack and tagged with this tid.
        if (m_ackPool == null) {
            m_ackPool = new TxnAckPool(m_tid);
        }
        m_ackPool.add(m);
    }


    /**
     * Set by getMsgTrackings; a prepared transaction marked this way returns its acked messages to
     * their queues when it is aborted.
     */
    private boolean m_recoveredPreparedTxn = false;

    private boolean isRecoveredPreparedTxn() { return m_recoveredPreparedTxn; }

    // This is only called for a prepared txn
    Hashtable getMsgTrackings() {
        // Returns null when no acks were taken; a non-null result marks the transaction as a
        // recovered prepared one, which changes how abort treats it.
        if (m_ackPool == null) {
            return null;
        }
        m_recoveredPreparedTxn = true;
        return m_ackPool.getMsgTrackings();
    }

    private void sendMsgsBackToQ() {
        if (m_ackPool == null) {
            return;
        }

        m_ackPool.sendMsgsBackToQ(s_txnmgr,m_tid);
    }
    
    /**
     * An XOnce owner may lower the buffer but never raise it: with TXN_BUFFER_SIZE 1000000, a
     * client value of 200000 is used as it is, while 0 or 5000000 falls back to 1000000.
     */
    int getBufferSize(){
    	int clientTxnBufferSize = Config.TXN_BUFFER_SIZE;
    	IClientContext owner = getOwnerCC();
    	if(owner != null && owner.isXOnce()){
    		clientTxnBufferSize = (int)owner.getClientConnectParms().getClientTransactionBufferSize();
    		if(clientTxnBufferSize == 0 || clientTxnBufferSize > Config.TXN_BUFFER_SIZE){
    			clientTxnBufferSize = Config.TXN_BUFFER_SIZE;
    		}
    	}
    	return clientTxnBufferSize;
    }

    /*
     * Non-ack Msg added by owner thread of this transaction. Owner thread publishes a tx msg to be
     * deleted upon the commit of the transaction or recycled upon abort.
     */
    synchronized boolean publish(IMgram m, IClientContext sender) throws ETxnSequenceError,
			    ETxnAborted, InterruptedException {
    	
        // Returns true only when the message was stored in the file-based store here; false tells
        // the caller that this method did not store it.
        updateLastActivityOnPublish(m);
        
        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");
        }

        // getTxSize may create or replace m_contentMgr, so it must run before m_contentMgr is
        // locked below; after it returns, the manager is not null.
        int clientTxnBufferSize = getBufferSize();
        int txSize = getTxSize(m,  clientTxnBufferSize);
        
        synchronized (m_contentMgr) { 
            
            // For an XOnce owner the receipt ack is handled first; sendReceiptAcks throws
            // ETxnAborted if an earlier receipt ack is still deferred.
            if(getOwnerCC() != null && getOwnerCC().isXOnce()){
                sendReceiptAcks(m.getGuarenteedTrackingNum(), m.memoryLength());
            }
    		
            if ( m_msgPersistenceType == PERSIST_TYPE_FILE) {
                if(DEBUG){
                    debug("publish mgram (file based): new Tx Size= "+txSize);
                    }
                
                /*
                 * we re-use the same m instance of the msg for several client connections(sender and receiver are different).
                 */
                if(progress.message.broker.Config.LG_ENABLE){
                    
                    //if a trans document is present, remove the information in the TransHeader
                    if(m.hasTxn()){
                        // The transaction header is removed first because the routing checks below
                        // must see the message without it.
                        m.removeTxn();
                    }
                    //This MUST be get after removeTxn()
                    if( (m.isPTP()) || (((m.isPubSub())) && (m.forRemoteNode(progress.message.broker.Config.ROUTING_NODE_NAME)))){ 
                        InterceptorManager.doActionalP2PReceiveJointPoint(m, sender);
                    }else{
                        InterceptorManager.doActionalPubSubReceiveJointPoint(m, sender);
                        if (Config.ENABLE_SECURITY && m.isSecure()
                                && InterceptorManager.isMessageLGInstrumented(m)) {
                            try {
                                m.getSecurity();
                                // The security attribute is recomputed after interception; an
                                // integrity failure is only logged, and the message is still
                                // added.
                                byte attr = s_reg.getMsgProc().handleQopSecurity(m, true,
                                        true);
                                m.setSecurityAttribute(attr);
                            } catch (EIntegrityCompromised ex) {
                                debug("Exception occurred", ex);
                            }
                        }
                    }
                
                }
                
                // The original guaranteed tracking number is kept so that publishRecovered can
                // report the same receipt to the XOnce window after a restart.
                TxMsg txm = new TxMsg(m_tid,getOwner(),getOwnerCC(), m);
                txm.setOrigTracking(m.getGuarenteedTrackingNum());
                m_contentMgr.addMsg(txm);
                return true;
            } else 
                {
                // Not file based: message was not stored here
                return false;
            }
        }
    }
    
    /**
     * Decides the storage and returns the size including m. Example with a buffer of 100000: a
     * first message of 40000 selects log storage; a second of 70000 makes 110000, which converts
     * the transaction to file storage.
     */
    private int getTxSize(IMgram m, int clientTxnBufferSize) throws InterruptedException {
        int txSize;
        // The first message fixes the storage type from its own size alone.
        if (m_contentMgr == null) { // First msg published. Decide on storage mgr
            txSize = m.memoryLength();
            // For debugging, turn off use of logs for messages
            if (!ENABLE_PERSISTENCE_IN_LOG) {
                m_contentMgr = new TxnContentMgrFile(this);
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            } else if (txSize <= clientTxnBufferSize) {
                m_contentMgr = new TxnContentMgrLog(this);
                m_msgPersistenceType = PERSIST_TYPE_LOG;
            } else {
                m_contentMgr = new TxnContentMgrFile(this);
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            }
        } else {  // Additional message
            // The returned size counts the new message even though the caller has not added it
            // yet.
            txSize = m_contentMgr.getTotalSize() + m.memoryLength();
            if (m_msgPersistenceType != PERSIST_TYPE_FILE &&
                txSize > clientTxnBufferSize) {
                // Convert to file based and flush old messages
                // Save old content mgr
                if(DEBUG){debug("publish mgram: Converting to fileBased; new Tx Size= "+txSize);}

                // Order matters: the file manager takes over the old queue and total size, is
                // flushed, and only then are the old log messages cancelled and the memory queue
                // released.
                TxnContentMgr oldMgr = m_contentMgr;
                m_contentMgr =
                    new TxnContentMgrFile(this,
                                          m_contentMgr.getMsgQueue(),
                                          m_contentMgr.getTotalSize());
                // Flush old messages
                try {
                    ((TxnContentMgrFile) m_contentMgr).flush(false,true,false);
                } catch (IOException ioe){
                    BrokerComponent.getComponentContext().logMessage(ioe,
                            Config.WARNING);
                    // On a flush failure the old log-based manager is restored, so nothing has
                    // been cancelled and the transaction stays log-based even though it is over
                    // the buffer.
                    m_contentMgr = oldMgr;
                    return txSize;
                }
                oldMgr.cancelMsgs();
                m_contentMgr.cleanupMemoryQ();
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            }
        }
        return txSize;
    }
    
    /**
     * Messages of type 27 leave the idle timer unchanged.
     */
    private void updateLastActivityOnPublish(IMgram m) {
        if (m.getType() != 27) {
            updateLastActiveTime();
        }
    }

    /*
     *  Marks that a TxMsg is about to be added through the log.
     */
    synchronized void addingMsgToLog() throws
        ETxnSequenceError {
        // Counterpart of publish(TxMsg): while the flag is set, abort blocks until the message
        // arrives.
        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");
        }
        m_pendingIncomingMsg = true;
    }


    /*
     * Non-ack Msg added by owner thread of this transaction. Owner thread publishes a tx msg to be
     * deleted upon the commit of the transaction or recycled upon abort.
     */
    synchronized void publish(TxMsg m) throws
        ETxnSequenceError {
        // abort is woken and the flag cleared before the state check, so a rejected message still
        // releases a waiting abort.
        if (m_pendingIncomingMsg) {
            notifyAll();
        }
        m_pendingIncomingMsg = false;
        if (m.getMsg().getType() != 27) {
            updateLastActiveTime();
        }

        if (m_state != NEW) {
            throw new ETxnSequenceError("publish");
        }
        // Log-based content can only arrive after publish(IMgram, ...) has created the manager
        // through getTxSize.
        if (m_contentMgr == null) {
            throw new EAssertFailure("ContentMgr is null");
        }

        m_contentMgr.addMsg(m);
        if (DEBUG) {
            debug("publish TxMsg: new Tx Size= " + m_contentMgr.getTotalSize());
        }

    }

    /**
     *  Published during recovery
     */
    synchronized void publishRecovered(TxMsg m) throws
        ETxnSequenceError, ETxnAborted {

        // This is a recovered txmsg; without a content mgr it must live in a logstore
        if (m_state != PREPARED && m_state != PRECOMMITTED &&
            m_state != NEW && m_state != SUSPENDED && m_state != ENDED) {
            // Recovered messages are accepted in NEW, SUSPENDED, ENDED, PREPARED and PRECOMMITTED;
            // COMMITTED, ABORTED and NO_DUP_COMMIT_BEG reject them.
            throw new ETxnSequenceError("publishRecovered");
        }

        // Only a log-based manager may be created here; file-based content must already have been
        // loaded, for example by checkForGoodTxnFileContent.
        if (m_contentMgr == null) {
            if (m_msgPersistenceType != PERSIST_TYPE_LOG) {
                throw new EAssertFailure(
                    "PublishRecovered: msg; persistence type is not log based ");
            }
            m_contentMgr =  new TxnContentMgrLog(this);
        }
        m_contentMgr.addMsg(m);
        
        // For a reconnected XOnce owner, the recovered message's receipt is registered again in
        // the window ack manager and the XOnce handle.
        if(getOwnerCC() != null){
        	IXOnceHandle xoh = getOwnerCC().getXOnceHandle();
            if(xoh != null){
                long trk = m.getOrigTracking();
                getOwnerCC().getWindowAckManager().receivedTxnMsg(m_tid, trk);
                getOwnerCC().getXOnceHandle().addGuarUGA(trk);
            }
        }

        if(DEBUG1){debug("publishRecovered TxMsg: txstate= "+ m_state +" new Tx Size= " + m_contentMgr.getTotalSize());}
    
    }
    
    synchronized void resumeTxn() throws
    ETxnSequenceError, InterruptedException {
            // Resume is only allowed after suspend
            if (DEBUG) {
                debug("resume as " + m_xid);
            }

            if (m_state != SUSPENDED) {
                    throw new ETxnSequenceError("resume");
            }
            
            // The current request id is captured so that the logged event and later sync records
            // carry it; the same pattern is used in joinTxn, endTxn and suspendTxn.
            m_requestId = RequestContext.getRequestIdAsLong();

            GlobalTxnResumeEvt evt = new GlobalTxnResumeEvt(m_tid,m_requestId);
            // The event is added before the state changes; the wait for the flush happens only for
            // XOnce requests, as decided in addEventAndWaitForFlush.
            addEventAndWaitForFlush(evt);

            m_state = NEW;

        }

        /**
         * XA join: ENDED goes back to NEW, logged like resume.
         */
        synchronized void joinTxn() throws
        ETxnSequenceError, InterruptedException {
            // Join is only allowed after end
            if (DEBUG) {
                debug("join as " + m_xid);
            }

            if (m_state != ENDED) {
                throw new ETxnSequenceError("join");
            }
            
            m_requestId = RequestContext.getRequestIdAsLong();
            
            GlobalTxnJoinEvt evt = new GlobalTxnJoinEvt(m_tid,m_requestId);
            addEventAndWaitForFlush(evt);

            m_state = NEW;
        }

        /**
         * XA end: NEW or SUSPENDED goes to ENDED; the xid argument is used only for debug output.
         */
        synchronized void endTxn(Object xid) throws
        ETxnSequenceError, InterruptedException {
        
            if (DEBUG) {
                debug("end as " + xid);
            }

            if ( (m_state != NEW && m_state != SUSPENDED)) {
                
                    throw new ETxnSequenceError("end");
            }
            
            m_requestId = RequestContext.getRequestIdAsLong();
            
            GlobalTxnEndEvt evt = new GlobalTxnEndEvt(m_tid,m_requestId);
            addEventAndWaitForFlush(evt);

            m_state = ENDED;
        }

    
        /**
         * XA suspend: only NEW may move to SUSPENDED.
         */
        synchronized void suspendTxn(Object xid) throws ETxnSequenceError,
        InterruptedException {
        
            if (DEBUG) {
                debug("suspend as " + xid);
            }

            if (m_state != NEW ) {

                    throw new ETxnSequenceError("suspend");
            }
            
            m_requestId = RequestContext.getRequestIdAsLong();

            GlobalTxnSuspendEvt evt = new GlobalTxnSuspendEvt(m_tid,m_requestId);
            addEventAndWaitForFlush(evt);

            m_state = SUSPENDED;
        }

    


    /**
     * Local two-phase prepare from NEW. ABORTED gives ETxnAborted rather than a sequence error,
     * and any other state gives ETxnSequenceError.
     */
    synchronized void prepare(String xid) throws
    ETxnSequenceError
    ,ETxnAborted, InterruptedException
    {
        if (DEBUG) {
            debug("prepare as " + xid);
        }

        if (m_state == ABORTED) {
            throw new ETxnAborted(prAccessor.getString("STR260"));
        }

        if (m_state != NEW) { // only NEW can prepare
            throw new ETxnSequenceError("prepare");
        }

        // Content is finalized before logging; an I/O failure there aborts the transaction and
        // throws ETxnAborted, so no prepare event is written.
        finalizeMsgsBeforeEventFlush();
        m_prepTime = System.currentTimeMillis();
        m_userXid = xid;
        // The event carries the ack pool and persistence type so that redoPrepare can rebuild
        // them; andEventAndFlush always waits for the flush before moving to PREPARED.
        TxnPrepareEvt evt = new TxnPrepareEvt(m_tid, xid,m_prepTime, m_ackPool, m_msgPersistenceType,RequestContext.getRequestIdAsLong());
        andEventAndFlush(evt,PREPARED);
    }

        // XA prepare; only an ended or suspended transaction can be prepared
        synchronized void prepare() throws
                        ETxnSequenceError
                        ,ETxnAborted, InterruptedException
        {
            // XA prepare from ENDED or SUSPENDED; calling it again on an already PREPARED
            // transaction returns without logging anything.
            if (DEBUG) {
                debug("XA prepare as " + m_xid.toString());
            }

            if(!m_XAtxn){
                throw new ETxnAborted("can not prepare a non-XA transaction");
            }

            if (m_state == PREPARED) {
                return;
            }

            if (m_state == ABORTED) {
                throw new ETxnAborted(prAccessor.getString("STR260"));
            }

            if (m_state != ENDED && m_state != SUSPENDED) {
                throw new ETxnSequenceError("prepare");
            }

            finalizeMsgsBeforeEventFlush();
            m_prepTime = System.currentTimeMillis();
            m_requestId = RequestContext.getRequestIdAsLong();
            
            // m_userXid is not set on this path, so the event carries whatever value it already
            // holds, "" by default.
            GlobalTxnPrepareEvt evt = new GlobalTxnPrepareEvt(m_tid, m_userXid, m_xid,m_prepTime, m_ackPool, m_msgPersistenceType,m_requestId);
            andEventAndFlush(evt,PREPARED);
        }

    synchronized void abort() throws ETxnSequenceError,
        InterruptedException {
        if (DEBUG) {
            debug("abort");
        }

        // Once precommit has been logged, the transaction can no longer be aborted.
        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("abort");
        }

        // The wait releases the lock, so the state can change in the meantime; that is why the
        // same check is repeated after the loop.
        while (m_pendingIncomingMsg) {
            if (DEBUG1) {
                debug("Waiting for Msg");
            }
            wait();
        }

        // below can only happen in rare cases
        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("abort");
        }

        // The reply status is read from RequestContext; finalizeMsgsBeforeEventFlush sets it to
        // TXN_ABORT before calling abort, so that reason is what gets logged.
        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();
        m_replyStatus = RequestContext.getReplyStatus();
        
        if(m_state == PREPARED){
            
        	// Acks of a prepared transaction recovered from the log are sent back to their queues
        	// before the pool is cleared below.
        	if(isRecoveredPreparedTxn()) {
				sendMsgsBackToQ();
        	}

			/*
        	 * Flush the log up to the abort begin before the
			 * transaction content store is deleted.
			 */
        	TxnAbortBeginEvt evt = new TxnAbortBeginEvt(m_tid, m_requestId, m_chained, m_replyStatus);
		s_logMgr.addEvent(evt,true);
		s_logMgr.waitForFlush(evt);	
        }

        // Acks and stored messages are discarded before the final abort event is written.
        clearAckPool();
        
        if (m_contentMgr != null) {
            m_contentMgr.cancelMsgs();
            m_contentMgr.deleteMsgStore();
        }

        // XA transactions log a global abort event
        TxnAbortEvt evt;
        if(m_XAtxn){
        	evt = new GlobalTxnAbortEvt(m_tid, m_xid, m_requestId, m_chained, m_replyStatus);        	
        }
        else {   
        	evt = new TxnAbortEvt(m_tid, m_requestId, m_chained, m_replyStatus);
        }
        
        // The flush depends on the state: PREPARED adds the event without waiting, because
        // abort-begin was already flushed; NO_DUP_COMMIT_BEG always waits; other states wait only
        // for XOnce requests.
        if (m_state == PREPARED) {
            s_logMgr.addEvent(evt,false); // w/o flush
        } else if(m_state == NO_DUP_COMMIT_BEG) {
            s_logMgr.addEvent(evt, true);
            s_logMgr.waitForFlush(evt);   
        } else{     
            addEventAndWaitForFlush(evt);
            }

        // Aborting an already ABORTED transaction writes the event again but does not count it
        // twice.
        if (m_state != ABORTED) {
            s_txnmgr.incAbortCount();
        }
        m_state = ABORTED;

        // Wakes threads blocked in join().
        notifyAll();

        disconnectPendingParticipants();

        if(DEBUG1){updateCounter(); }
    }

    private void clearAckPool(){
        if (m_ackPool == null) {
            return;
        }

        m_ackPool.clear();
        m_ackPool = null;
    }

    /**
     * Moves to PRECOMMITTED, from NEW or NO_DUP_COMMIT_BEG for local transactions, or from ENDED
     * or SUSPENDED for XA; PREPARED is also accepted, because no state check below rejects it.
     */
    synchronized void precommit() throws
        ETxnAborted,
        ETxnSequenceError, InterruptedException {
        boolean logPrecommitEvent = true;
        if (DEBUG) {
            debug("precommit");
        }

        if (m_state == ABORTED) {
            throw new ETxnAborted(prAccessor.getString("STR261"));
        }
        if (m_state == COMMITTED || m_state == PRECOMMITTED) {
            throw new ETxnSequenceError("precommit");
        }

        // An XA transaction must be ended or suspended first; it is finalized only in those
        // states.
        if(m_XAtxn){
        	if (m_state == NEW) {
                throw new ETxnSequenceError("precommit");
        	}
        	checkAndFinalizeMsgsBeforeEventFlush(ENDED,SUSPENDED);
        }
        
        // For XA this call acts only in NO_DUP_COMMIT_BEG, since NEW was rejected above; a
        // PREPARED transaction skips both calls because prepare already finalized it.
        checkAndFinalizeMsgsBeforeEventFlush(NEW,NO_DUP_COMMIT_BEG);

        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();
        
        TxnPrecommitEvt pce;
        if(m_XAtxn){
        	pce = new GlobalTxnPrecommitEvt(m_tid, m_xid, m_ackPool, m_msgPersistenceType, m_requestId);
        }
        else{
        	pce = new TxnPrecommitEvt(m_tid, m_ackPool, m_msgPersistenceType,m_requestId,m_chained);
        }                       
        andEventAndFlush(pce,PRECOMMITTED);
    }

    
    /**
     * Unlike addEventAndWaitForFlush, this always waits for the flush, then finalizes the content
     * and only then sets the state given by the short parameter.
     */
    private <T0 extends LogEvent> void andEventAndFlush(T0 evt, short PREPARED)throws InterruptedException{
    		s_logMgr.addEvent(evt,true);
    		s_logMgr.waitForFlush(evt);    	
    		finalizeMsgsAfterEventFlush();
    		m_state = PREPARED;
    }
    
    private void checkAndFinalizeMsgsBeforeEventFlush(short state1, short state2)  throws
    ETxnAborted, InterruptedException {
    	// Finalizes only when the current state is one of the two given; any other state passes
    	// through without finalizing.
    	if(m_state == state1 || m_state == state2){
    		finalizeMsgsBeforeEventFlush();
    	}
    }

    // Waits until the transaction is committed or aborted
    synchronized void join() throws InterruptedException {
        // Loops because notifyAll is also called in states other than COMMITTED or ABORTED, for
        // example by publish(TxMsg).
        while (m_state != COMMITTED && m_state != ABORTED) {
            wait();
        }
    }

    synchronized void commit(boolean recommit) throws ETxnSequenceError,
        ETxnCommitPublishFailed, InterruptedException {
        if (DEBUG) {
            debug("commit; lastMsgSeq= " + m_lastMsgSeqPublish);
        }

        if (recommit && (debugFlags & 0x1000) > 0) {
            debug("recommitting ");
        }

        // Commit messages and acks, log the commit, then delete the content store
        if (m_state != PRECOMMITTED) {
            // Commit needs a logged precommit; if it fails, the state stays PRECOMMITTED, so
            // commit can be called again, for example with recommit true.
            throw new ETxnSequenceError("commit");
        }
        
        try {
            if (m_contentMgr != null) {
                
                if (DEBUG1) {
                    int count = m_contentMgr.getMsgQueue().count();
                    if (recommit && count > 0) {
                        debug("Recommitting " + count +
                                     " messages");
                    }
                }
                // Messages are committed before acks, and the last sequence set by setLastMsgSeqNo
                // is passed along.
                m_contentMgr.commitMsgs(m_lastMsgSeqPublish, recommit);
            }
            if (m_ackPool != null) {
                if (DEBUG1) {
                	int count = m_ackPool.getCount();
                	if (recommit && count > 0) {
                        debug("Recommitting "+ count + " acks");
                    }
                }
                m_ackPool.commitAcks(this);
                if (recommit) {
                    m_ackPool.markAcksRecommitted(s_txnmgr);
                }
            }

        } catch (Exception e) {
            // Any failure in either step is logged and wrapped, and the commit event is not
            // written.
            BrokerComponent.getComponentContext().logMessage(e,
                Config.WARNING);
            throw new ETxnCommitPublishFailed(null, e);
        }

        m_requestId = RequestContext.getRequestIdAsLong();
        m_chained = RequestContext.getChained();

        TxnCommitEvt tce;
        if(m_XAtxn){
        	tce = new GlobalTxnCommitEvt(m_tid, m_xid, m_requestId);
        }
        else {
        	tce = new TxnCommitEvt(m_tid,m_requestId,m_chained);
        }
        boolean flushed = false;
        // A local log-based commit waits for the flush only for XOnce requests; an XA or
        // file-based commit always waits, and records that it did.
        if (!m_XAtxn && m_msgPersistenceType != PERSIST_TYPE_FILE) {
            addEventAndWaitForFlush(tce);
        }
        else {
            s_logMgr.addEvent(tce,true);
            s_logMgr.waitForFlush(tce);
            flushed = true;
        }
        
        s_txnmgr.incCommitCount();

        // The pool is cleared only after a flush confirmed the commit; otherwise only the
        // reference is dropped, and the pool's contents are left untouched.
        if (flushed){
            clearAckPool();
        }
        else{ 
            m_ackPool = null;
            }

        // The content store is removed before the state changes and waiters are woken.
        deleteMsgStoreCheckingNull();
        m_state = COMMITTED;

        notifyAll();

        disconnectPendingParticipants();
        if (DEBUG) {
            debug("Commit completed");
        }
        
        if(DEBUG1){updateCounter(); };
    }
    
    private void deleteMsgStoreCheckingNull() {
    	if (m_contentMgr != null) {
            m_contentMgr.deleteMsgStore();
        }
	}

    /**
     * Always adds the event with flush requested, but blocks only when the current request is
     * XOnce.
     */
    private void addEventAndWaitForFlush(LogEvent tce)throws InterruptedException{
	    	s_logMgr.addEvent(tce,true);
	        if ( RequestContext.getXonce()){
	        		s_logMgr.waitForFlush(tce);
	        	}
    }

    /**
     * Called for each ack as it is committed; commitCC is the owner, or, if the owner is no longer
     * registered, the client named in the ack handle.
     */
    void commitAckMsg(IMgram m) throws
        ETxnCommitPublishFailed {
        if (DEBUG) {
            debug("commit: Acknowledging " +
                         m.getAckHandle().getTrackingNumber() +
                         " m_owner= " + getOwner() +
                         " clientId from ack= " +
                         m.getAckHandle().getClientID());
        }

        // Use the cached owner; if the owner is not registered, fall back to the client id of the ack
        IClientContext commitCC = m_ownerCtx;
        try{
            if(m_ownerCtx == null){
                m_ownerCtx = s_reg.getClient(getOwner());
                commitCC = m_ownerCtx;
            }
        }catch (EClientNotRegistered e) {
            long clientID = m.getAckHandle().getClientID();
            // A client id of -1 marks an ack with no parent client (the NO_PARENT case logged in
            // addAckMsg), so no fallback lookup is tried.
            if (clientID != -1) {
                try{
                    commitCC = s_reg.getClient(clientID);
                }catch(EClientNotRegistered e2){
                    //everything decided already.
                }
            }
        }

        // When neither client is registered, the ack is skipped without an error.
        if (commitCC == null) {
            return;
        }

        try {
            commitCC.txnAcknowledge(m.getAckHandle().getTrackingNumber(), m);
        } catch (Exception e) {
            throw new ETxnCommitPublishFailed(null, e);
        }
    }


    /**
     * Registers the ack's client as a participant again, so that the transaction manager links
     * that client to this transaction after recovery.
     */
    void recoverAckParticipant(IMgram m) {
        s_txnmgr.registerTxnParticipant(m.getAckHandle().getClientID(), this);
    }

    void addParticipant(Long participantID) {
        if (m_participants == null) {
            m_participants = new Vector();
        }
        synchronized (m_participants) {

            // Duplicate ids are ignored, so each participant appears at most once.
            if (!m_participants.contains(participantID)) {
                m_participants.addElement(participantID);
            }
        }
        if(DEBUG){debug("add "+participantID+ "; $$$ m_participants="+m_participants.toString());}
    }

    private void removeParticipant(Long participantID) {
        if (m_participants == null) {
            return;
        }
        synchronized (m_participants) {

            m_participants.removeElement(participantID);
        }
        if(DEBUG){debug("remove "+participantID+ "; $$$ m_participants="+m_participants.toString());}
    }

    private void disconnectPendingParticipants() {
        if(m_participants == null) return;

        // Iterates over a clone because removeParticipant changes the Vector during the loop.
        Enumeration participants = ((Vector) m_participants.clone()).elements();

        while (participants.hasMoreElements()) {
            Long pid = (Long) participants.nextElement();
            removeParticipant(pid);
            s_txnmgr.unregisterTxnParticipant(pid, this);
        }
    }

    boolean isOwner(int uid) {
        // Compares the uid part of the owner's client id; for example, two connections of the same
        // user give the same uid.
        return AddrUtil.clientIdToUid(getOwner()) == uid;
    }

    boolean isAuthenticatedXAUser(long clientId) throws EClientNotRegistered{

        // With security off, any caller passes; otherwise a caller passes if it has the owner's
        // uid or is a member of the TxnAdministrators group.
        if(!Config.ENABLE_SECURITY){return true;}

        // 1. See if the caller's application username is owner's
        if(isOwner(AddrUtil.clientIdToUid(clientId))){return true;}

        // we have a different application level username. check if it belongs to TxnAdministrators group
        ClientSecurityContext csc = s_reg.getClientSecurityContext(clientId);
        ProgressGroup txnAdminGroup =
                 s_reg.getSecurityBean().getGroup("TxnAdministrators");
        return txnAdminGroup.isMember(csc.getPrincipal());
    }


    void flushMsgs() throws
        ETxnAborted, InterruptedException {

        // On an I/O failure the transaction is aborted and ETxnAborted is thrown; an abort refused
        // because the transaction is precommitted or committed becomes EAssertFailure.
        try {
            m_contentMgr.flushMsgs();
        } catch (IOException e) {
            synchronized (this) {
            	try {
					abort();
				} catch (ETxnSequenceError ee) {
					throw new EAssertFailure("Error aborting transaction "+m_tid +" in flush(): "+ee, ee);
				}
                notifyAll();
                throw new ETxnAborted(e.toString());
            }
        }
    }

    // On an I/O failure the transaction is aborted
    private void finalizeMsgsBeforeEventFlush() throws
        ETxnAborted, InterruptedException {
        // A transaction aborted earlier reports ETxnAborted instead of being finalized.
        if (m_state == ABORTED) {
            throw new ETxnAborted("finalizeTxnFile()") ;
        }
        
        try{
        	if(m_contentMgr != null){
        		m_contentMgr.finalizeMsgsBeforeEventFlush();
        	}
        	callBackTransactionFinalized();
        }catch (IOException e) {
        	// TXN_ABORT is set before abort so that abort copies it into m_replyStatus and the
        	// logged abort event.
        	RequestContext.setReplyStatus(Config.TXN_ABORT);
            try {
            	abort();
            } catch (ETxnSequenceError ee) {
				BrokerComponent.getComponentContext().logMessage(ee + " in Transaction.finalizeTxnFile()",Config.WARNING);
            }
            throw new ETxnAborted(e.toString());
        }
    }


    private void finalizeMsgsAfterEventFlush() {
         if(m_contentMgr != null){
             m_contentMgr.finalizeMsgsAfterEventFlush();
            }
    	 callBackTransactionFinalized();
    }

	
    private void callBackTransactionFinalized(){
        if (CALLBACK) {
            callback("Transaction Finalized",  0, null);
        }
    }

    /**
     * Appends the tid to the prefix: prefix "txn" with tid 42 gives the file "txn42".
     */
    static File getTxnFileName(String prefix, int tid) {
        return new File(prefix + tid);
    }

    static File getTxnFileName(int tid) {
        return getTxnFileName(Config.TXN_FILE_FULLPATH_PREFIX, tid);
    }

    synchronized void closeTxnFile() {
        if (m_contentMgr != null) {
            m_contentMgr.closeMsgStore();
        }
    }

    /**
     * Only the most recent tracking number is kept; cancelInDoubtReq hides it, so
     * getInDoubtReqTracking returns null until the next request.
     */
    synchronized void setInDoubtReqPending(int tracking) {
        m_inDoubtReqPending = true;
        m_inDoubtReqTracking = tracking;
    }

    synchronized Integer getInDoubtReqTracking() {
        if (m_inDoubtReqPending) {
            return new Integer(m_inDoubtReqTracking);
        } else {
            return null;
        }
    }

    synchronized void cancelInDoubtReq() {
        m_inDoubtReqPending = false;
    }

    synchronized void writeSyncRecord() throws
        ECannotFlushEvents {
        // XA takes precedence over channel. The channel and plain records carry m_previousTid, the
        // XA record does not, and none of them waits for a flush.
        if(isXAtransaction()){
        	s_logMgr.tryAddEvent(new GlobalTxnSyncEvt(m_tid, m_ownerUid,m_ownerAppid,
        						m_state,m_userXid, m_noDupCommitId,
        						m_noDupTimestamp,m_xid, m_ackPool, m_msgPersistenceType,
        						m_requestId,m_lifespan, m_chained,m_replyStatus),false);
        }
        else if(isChannel()){
            s_logMgr.tryAddEvent(new ChannelTxnSyncEvt(m_tid, m_previousTid, m_ownerUid,m_ownerAppid,
                                m_state,m_userXid, m_noDupCommitId,
                                m_noDupTimestamp, m_channelId,m_channelStatus, m_ackPool, m_msgPersistenceType,
                                m_requestId,m_lifespan, m_chained,m_replyStatus),false);
        }
        else {
        	s_logMgr.tryAddEvent(new SyncTxnEvt(m_tid, m_previousTid, m_ownerUid,m_ownerAppid,
        						m_state,m_userXid, m_noDupCommitId,
        						m_noDupTimestamp, m_ackPool, m_msgPersistenceType,
        						m_requestId,m_lifespan, m_chained,m_replyStatus),false);
        }

    }

    
    /**
     * Windowed-ack state for XOnce owners, guarded by m_windowedAckLock; -1 means no storage ack
     * sent and no receipt ack deferred.
     */
    private ArrayList m_pendingStorageAcks = null;
    private long m_lastSentStorageAck = -1;  // last storage ack  
    private long m_pendingReceiptAck = -1;
	private Object m_windowedAckLock = new Object();	
	
    /**
     * Returns false only when the owner is not XOnce. After NEW, incoming storage acks are dropped
     * but true is still returned, so the caller treats them as handled.
     */
    public boolean sendStorageAcks(long[] backTrackings, boolean sendNow) {
	if ( getOwnerCC() != null && getOwnerCC().isXOnce()) {
		if (m_state != Transaction.NEW) {
			if (DEBUG && backTrackings != null && backTrackings.length > 0) {
				debug("sendStorageAcks(): discarding "
						+ backTrackings.length
						+ " storage ack(s), ack[0] = " + backTrackings[0]
						+ ", txn state = " + m_state);
			}
			return true;
		}
		synchronized (m_windowedAckLock) {
			if (m_pendingStorageAcks == null) {
				m_pendingStorageAcks = new ArrayList();
			}
			if ( backTrackings != null && backTrackings.length > 0 ) {
				if (DEBUG) {
					StringBuffer ackList = new StringBuffer();
					for (int i = 0; i < backTrackings.length; i++) {
						ackList.append(backTrackings[i] + "\t");
					}
					debug("sendStorageAcks(): adding "
							+ backTrackings.length
							+ " storage ack(s) to pending storage ack list, ack(s) = "
							+ ackList.toString());
				}
				// Each storage ack is queued, and its tracking number leaves the list of receipts
				// still waiting for storage.
				for (int i = 0; i < backTrackings.length; i++) {
					m_pendingStorageAcks.add(new Long(backTrackings[i]));
					m_receiptAcksPendingStorageAck
							.remove(Long.valueOf(backTrackings[i]));
				}
			}
			if (m_pendingStorageAcks.isEmpty()) {
				return true;
			}
			int index = -1;
			// Everything up to and including the last storage ack already sent is dropped: pending
			// [5, 6, 7] with last sent 6 leaves [7].
			if (( index = m_pendingStorageAcks.indexOf(new Long(m_lastSentStorageAck))) != -1 ) {
				m_pendingStorageAcks.subList(0, ++index).clear();
			}
			if ( m_pendingStorageAcks.isEmpty() ) {
				return true;
			}
			if ( sendNow ) {
				long[] storageTrackings = backTrackings;
				if ( storageTrackings == null ) {
					storageTrackings = new long[0];
				}
				int count = m_pendingStorageAcks.size();
				// An argument array with exactly as many entries as the pending list is sent as it
				// is; otherwise the pending list is drained, in order, into a new array.
				if (storageTrackings.length != count) {
					storageTrackings = new long[count];
					fillStorageTrackings(count, storageTrackings);
				}
				m_lastSentStorageAck = storageTrackings[count - 1];
				// Any deferred receipt ack rides along with this window ack and is then cleared,
				// which lets sendReceiptAcks accept the next message.
				long pendingReceiptAck = m_pendingReceiptAck;
				m_pendingReceiptAck = -1;	// Reset the pending receipt ack as we are sending it
				if (DEBUG) {
					debug("sendStorageAcks(): sending window ack, receipt ack tracking = "
									+ pendingReceiptAck
									+ ", storage ack tracking = "
									+ m_lastSentStorageAck
									+ ", total storage ack count = "
									+ storageTrackings.length);
				}
				m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid, pendingReceiptAck, storageTrackings);
			}
		}
		return true;
	}
	return false;
    }
    
    /**
     * A load that throws counts as invalid content; an invalid store is deleted, and the
     * transaction reverts to having no stored messages.
     */
    void checkForGoodTxnFileContent() {
        TxnContentMgrFile cmgr = new TxnContentMgrFile(this);
        boolean validFileContent = false;
        try {
            validFileContent = cmgr.load();
        } catch (Exception e) {
        }
        if (validFileContent) {
            m_msgPersistenceType = PERSIST_TYPE_FILE;
            m_contentMgr = cmgr;
        } else {
            cmgr.deleteMsgStore();
            m_msgPersistenceType = PERSIST_TYPE_NONE;
        }
    }

    /**
     * Synchronized list, because sendReceiptAcks adds to it outside m_windowedAckLock while
     * sendStorageAcks removes from it inside.
     */
    private List<Long> m_receiptAcksPendingStorageAck = Collections.synchronizedList(new ArrayList<Long>());
    
    static {
            // If no protection instance can be created, s_mp stays null and the failure is only
            // logged, so class loading still succeeds.
            s_mp = null;
            try {
                  s_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
            } catch (ClassNotFoundException ex) {
                  BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            } catch (IllegalAccessException ex) {
                  BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            } catch (InstantiationException ex) {
                  BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            }
    }
    
    List<Long> getReceiptAcksPendingStorageAck(){
    	return m_receiptAcksPendingStorageAck;
    }
    
    void clearReceiptAcksPendingStorageAck() {
		m_receiptAcksPendingStorageAck.clear();
	}
    
    /**
     * Called from publish while m_contentMgr is locked; the receipt is always registered first.
     * Example with a buffer of 100000: a memory queue of 95000 plus a 10000-byte message gives
     * 105000, so the receipt ack is deferred until a storage ack is sent.
     */
    private boolean sendReceiptAcks(long receiptTracking, int msgSize) throws ETxnAborted{
        if  ( getOwnerCC() != null && getOwnerCC().isXOnce()){
        	m_ownerCtx.getWindowAckManager().receivedTxnMsg(m_tid, receiptTracking);
        	
			m_receiptAcksPendingStorageAck.add(Long.valueOf(receiptTracking));
			synchronized( m_windowedAckLock ) {
				// At most one receipt ack can be deferred; a second message arriving before it is
				// sent aborts with ETxnAborted.
				if ( m_pendingReceiptAck != -1 ) {
					throw new ETxnAborted("Message " +
							receiptTracking +
							" received while receipt ack " +
							m_pendingReceiptAck + " pending");
				} else if ( m_contentMgr.getMemoryQsize() + msgSize > getBufferSize() ){
					if(DEBUG){debug("sendReceiptAcks(" + receiptTracking + "): " +
							"receipt ack pending txn buffer flush");}
					m_pendingReceiptAck = receiptTracking;
					return true;
				} else if ( m_pendingStorageAcks == null || m_pendingStorageAcks.isEmpty() ) {
					if(DEBUG){debug("sendReceiptAcks(" + receiptTracking + "): sending window ack, no storage available");}
					m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid, receiptTracking, null);
				} else {	// Send the storage ack
					int count = m_pendingStorageAcks.size();
					long[] storageTrackings = new long[count];
					fillStorageTrackings(count, storageTrackings);
					m_lastSentStorageAck = storageTrackings[count - 1];
					if(DEBUG){debug("sendReceiptAcks(" + receiptTracking + "): sending window ack, " +
							"storage ack tracking = " + m_lastSentStorageAck + ", total storage ack count = " +
							storageTrackings.length);}
					m_ownerCtx.getWindowAckManager().sendWindowAck(m_tid, receiptTracking, storageTrackings);
				}
			}
			return true;
		}
		return false;
	}
    
    /**
     * Removes from the front, so the array keeps arrival order; count must not exceed the list
     * size.
     */
    private void fillStorageTrackings(int count, long[] storageTrackings) {
		for (int i = 0; i < count; i++) {
			storageTrackings[i] = ((Long) m_pendingStorageAcks.remove(0)).longValue();
		}
	}
    
    /*
     **************************************************************************************
     *  Redo methods
     **************************************************************************************
     */
    void redoPrepare(TxnPrepareEvt evt, boolean cloneAcks) {
        // Redo of a logged prepare: restores the xid, prepare time, acks and persistence type,
        // cloning the pool when asked, as the sync-record constructor does.
        m_userXid = evt.getUserXid();

        m_prepTime = evt.getTime();
        if (cloneAcks && evt.getTxnAckPool() != null) {
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        } else m_ackPool = evt.getTxnAckPool();

        m_msgPersistenceType = evt.getPersistenceType();
        m_state = PREPARED;
        if((debugFlags & 0x1000) > 0) {
            debug("redoPrepare; persistType= "+m_msgPersistenceType);}
    }
    
    void redoJoin(GlobalTxnJoinEvt  evt) {
        // The XA redo methods only restore the state and request id; content and acks are restored
        // through other events.
        m_state = NEW;
        m_requestId = evt.getRequestId();
        if((debugFlags & 0x1000) > 0) {
            debug("redoJoin");}
        }
    
    void redoSuspend(GlobalTxnSuspendEvt evt) {
        m_state = SUSPENDED;
        m_requestId = evt.getRequestId();
        if((debugFlags & 0x1000) > 0) {
            debug("redoSuspend");}
        }
        
    void redoResume(GlobalTxnResumeEvt evt) {
        m_state = NEW;
        m_requestId = evt.getRequestId();
        if((debugFlags & 0x1000) > 0) {
            debug("redoResume");}
        }

    void redoEnd(GlobalTxnEndEvt evt) {
        m_state = ENDED;
        m_requestId = evt.getRequestId();
        if((debugFlags & 0x1000) > 0) {
            debug("redoEnd");}
        }
    
    /**
     * Restores acks and persistence type; the content store is kept so that a later redoCommit or
     * recommit can act on it.
     */
    void redoPrecommit(TxnPrecommitEvt evt, boolean cloneAcks) {
        if (cloneAcks && evt.getTxnAckPool() != null) {
            m_ackPool = evt.getTxnAckPool().makeCopy(m_tid);
        } else
        	m_ackPool = evt.getTxnAckPool();
        m_msgPersistenceType = evt.getPersistenceType();

        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        
        // The msgstore is not removed here
        if((debugFlags & 0x1000) > 0) {
            debug("redoPrecommit; persistType= "+m_msgPersistenceType);
        }
        m_state = PRECOMMITTED;
    }

    /**
     * A manager is created from the persistence type so that a store that only exists on disk can
     * still be deleted.
     */
    void redoCommit(TxnCommitEvt evt) {
        // Delete the contentStore.
        initContentMgr();
        deleteMsgStoreCheckingNull();
        clearAckPool();
        
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();

        m_state = COMMITTED;
        if((debugFlags & 0x1000) > 0) {
        		debug("redoCommit; persistType= "+m_msgPersistenceType+
        				" contentMgr= "+m_contentMgr);       		
        }
    	}

    /**
     * Both log and file stores are deleted because the persistence type may not be known at this
     * point of the redo.
     */
    void redoAbort(TxnAbortEvt evt) {
        deleteMsgStoreTypes();
        clearAckPool();
        m_state = ABORTED;
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReason();
        if((debugFlags & 0x1000) > 0) { debug("redoAbort; ");}
    }

    /**
     * Unlike redoAbort, this leaves the content store and the ack pool as they are.
     */
    void redoAbortBegin(TxnAbortBeginEvt evt) {
        if((debugFlags & 0x1000) > 0) {
            debug("RedoAbortBegin ");}
        m_state = ABORTED;
        m_requestId = evt.getRequestId();
        m_chained = evt.getChained();
        m_replyStatus = evt.getReason();

        m_state = ABORTED;
        }

    void undo() {
        if((debugFlags & 0x1000) > 0) {
            debug("Undoing ");}
        // Deletes whatever log or file store exists for this tid, whatever the persistence type.
        deleteMsgStoreTypes();
    }

    private void deleteMsgStoreTypes(){
        TxnContentMgr contentMgr = new TxnContentMgrLog(this);
        contentMgr.deleteMsgStore();
        contentMgr = new TxnContentMgrFile(this);
        contentMgr.deleteMsgStore();
    }

    /**
     * Run after redo: NONE is turned into the configured default, the manager is created, the
     * owner is registered as a participant, and ack clients are registered again.
     */
    void initializeRuntimeState() {
        if (m_msgPersistenceType == PERSIST_TYPE_NONE) {
            if (!ENABLE_PERSISTENCE_IN_LOG) {
                m_msgPersistenceType = PERSIST_TYPE_FILE;
            } else {
                m_msgPersistenceType = PERSIST_TYPE_LOG;
            }
        }

        initContentMgr();

        s_txnmgr.registerTxnParticipant(m_owner, this);

        if (m_ackPool != null) {
            m_ackPool.recoverParticipants(this);
        }
    }

    /**
     * Fixed field order: tid, xid (a null xid is written as ""), owner uid, owner appid, prepare
     * time; a reader must use the same order.
     */
    synchronized void writeAdminInfo(DataOutput out) throws IOException {
        out.writeInt(m_tid);
        String xid = m_userXid == null ? "" : m_userXid;
        out.writeUTF(xid);
        out.writeUTF(m_ownerUid);
        out.writeUTF(m_ownerAppid);
        out.writeLong(m_prepTime);
    }

    synchronized void startNoDupCommit(String transactionId, 
                                       long noDupTimestamp,
                                       boolean isChannel,
                                       int channelStatus,
                                       String channelId,
                                       long lifespan,
                                       long requestId,
                                       boolean chained) {
        // No state check: any current state is overwritten with NO_DUP_COMMIT_BEG, and the channel
        // and request fields are replaced.
        m_noDupCommitId = transactionId;  
        m_state = NO_DUP_COMMIT_BEG;
        m_noDupTimestamp = noDupTimestamp;
        m_isChannel = isChannel;
        m_channelStatus = channelStatus;
        m_channelId = channelId;
        m_lifespan = lifespan;
        m_requestId = requestId;
        m_chained = chained;
    }

    synchronized void undoNoDupCommitBegin() throws ETxnSequenceError{
        // Reverses startNoDupCommit only; the other fields that call set are left as they are.
        if (m_state != NO_DUP_COMMIT_BEG) {
            throw new ETxnSequenceError( "undoNoDupCommitBegin");
        }
        m_state = NEW;
    }

    synchronized long getNoDupTimestamp() { return m_noDupTimestamp; }

    ////////////////////////////////////////////////////
    // IMonitoredObject
    ////////////////////////////////////////////////////

    @Override
    public synchronized long getExpirationTime(){
        // Example: last active at 1000000 ms with a 600000 ms timeout expires at 1600000.
        return m_lastActiveTime + m_idleTimeOut;
    }

    @Override
    public void timeOutExpired() throws InterruptedException {
        // The transaction is not aborted here; it is queued to the transaction manager, which
        // handles the timeout.
        s_txnmgr.addTimeOutOp(this);
    }

    public void setDoNotReplicateLive(boolean doNotReplicateLive){
          m_doNotReplicateLive = doNotReplicateLive;
    }

    public boolean getDoNotReplicateLive(){
        return m_doNotReplicateLive;
    }

    /**
     * The do-not-replicate flag is cleared even when there is no content to replicate.
     */
    public synchronized  void replicateFile() throws IOException{
         if(m_contentMgr != null){
             m_contentMgr.replicate();
            }
         setDoNotReplicateLive(false);
    }

    private void initContentMgr(){
	    	// An existing manager is kept; an unknown persistence code raises EAssertFailure.
	    	if (m_msgPersistenceType == PERSIST_TYPE_NONE){
	    		return;
	    	}
	    	else if (m_msgPersistenceType == PERSIST_TYPE_LOG) {
		        if (m_contentMgr == null) {
		            m_contentMgr = new TxnContentMgrLog(this);
		        }
		    } else if (m_msgPersistenceType == PERSIST_TYPE_FILE){
		        if (m_contentMgr == null) {
		            m_contentMgr = new TxnContentMgrFile(this);
		        }
		    } else {
		        throw new EAssertFailure("Undefined content mgr");
		    }
	    }
    
    byte getPersistenceType(){
        return m_msgPersistenceType;
    	}
    
    private void updateCounter(){
    	if(DEBUG1){
	    	tx_tot++;
	    	if(m_msgPersistenceType == PERSIST_TYPE_FILE )type_file++;
	    	if(m_msgPersistenceType == PERSIST_TYPE_LOG )type_log++;
	    	if(m_msgPersistenceType == PERSIST_TYPE_NONE )type_none++;
	    	// Logs the totals on every 1000th completed transaction, for example at 1000, 2000 and
	    	// so on.
	    	if(tx_tot % 1000 ==0){
	    		debug("TotTx= "+tx_tot+" PersistLog= "+type_log+" PersistFile= "+type_file+" PersistNone= "+type_none);
	    		}
    		}
    	}
   }
