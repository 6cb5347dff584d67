/*
 * Keeps the broker's transactions in a table indexed by tid and by owner client id, and drives
 * begin, prepare, commit and abort for plain, no-dup and XA transactions. Requests arrive either
 * through the admin subjects bound in the constructor or as request mgrams that doRequestOp queues
 * for the request threads. Deferred commits go to a single async commit thread, file-channel
 * flushes go to a pool of flush threads, and each LinkedList queue is also the monitor its threads
 * wait on. During recovery the redoXxx methods rebuild transactions from log events, and
 * finishRecovery then recommits, undoes, keeps or drops each one. The constructor only binds
 * handlers and creates threads, so startup() must be called afterwards to register the stats and
 * start the threads.
 */
package progress.message.broker;

import com.bradetec.mq.common.runtime.IPreparedXABranchData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAInvalidOperationException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IExtendedTXNRequestHandle;
import progress.message.msg.IMgram;
import progress.message.msg.ITXNRequestHandle;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.xa.TxnAdminInfo;
import progress.message.xa.TxnInfo;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Solicitation;

/**
 * Transactions whose owner is an Xonce client are not dropped when they complete. removeTxn moves
 * them into a separate completed-owner index, so their replies can still be rebuilt and replayed
 * after the session dies.
 */
public class TransactionMgr extends DebugObject
{
    // -----------------
    //   Private Data
    // -----------------

    public static final int INVALID_TID          = -1;

    // Request types:
    static final short FLUSH                 = 1;
    /**
     * Opcodes carried by TxnAsyncOp. COMMIT, RECOMMIT, SYNC and TIMEOUT go to m_asyncOps through
     * doAsyncOp. FLUSH goes to m_asyncFlushOps through doAsyncFlushOp. REQUEST goes to
     * m_requestOps through doRequestOp. TxThread.threadMain switches on the same values.
     */
    static final short COMMIT                = 2;
    static final short RECOMMIT              = 3;
    static final short SYNC                  = 4;
    static final short TIMEOUT               = 5;
    static final short REQUEST               = 6;

    /**
     * Possible results of resolveRecoveredMsg, which decide what recovery does with a
     * transaction-wrapped message found in the log.
     */
    static final int RECOVERY_STATE_COMMITTED = 1;
    static final int RECOVERY_STATE_UNDO = 2;
    static final int RECOVERY_STATE_PENDING = 3;
    static final int RECOVERY_STATE_PRECOMMITTED = 4;
    static final int RECOVERY_STATE_NOTFOUND = 5;

    /**
     * Source of new tids. getNewTid post-increments it and skips 0, and retrieveNextTid pushes it
     * past every tid replayed from the log so a new tid never repeats a recovered one.
     */
    private int              m_nextTid;
    /**
     * Every known transaction keyed by tid. Completed transactions of Xonce owners stay here,
     * indexed through m_completedTxnOwnerIdx, until cleanupCompletedTxns or processReplyAck
     * removes them.
     */
    private IndexedList      m_txns;
    /**
     * Owner client id mapped to a LongHashTable of tid to Transaction for that owner's
     * not-yet-removed transactions. The owner entry is removed once its inner table becomes empty.
     */
    private LongHashTable    m_txnOwnerIdx;
    /**
     * Same layout as m_txnOwnerIdx, but only for transactions kept after completion for replay. It
     * is filled by addTxn for completed transactions and by removeTxn for Xonce owners.
     */
    private LongHashTable    m_completedTxnOwnerIdx;
    /**
     * Updates happen while synchronized on this table itself. reset() replaces the whole table, so
     * a lock held on the old instance does not cover the new one.
     */
    private Hashtable        m_txnParticipants = new Hashtable();    // participantID => vector_of_tid
    /**
     * Registry of active XA transactions that isThereXid consults. addTxn registers every
     * non-completed transaction here, and removeTxn and abortTxns deregister them.
     */
    private XAResourceManager       m_xaRM;
    private AgentRegistrar   m_reg;
    private AgentQueueProcessor m_qproc;
    private LogManager       m_logMgr;
    private AgentAdminSession m_adminSession;
    /**
     * Queue of the async commit thread (id 0). Along with the two lists below, it serves both as a
     * work queue and as the monitor used for wait and notifyAll.
     */
    private LinkedList       m_asyncOps;
    /**
     * Queue shared by the flush threads, ids 1 to Config.TXN_FLUSH_THREADS.
     */
    private LinkedList       m_asyncFlushOps;
    /**
     * Queue shared by the request threads, whose ids follow the flush-thread ids.
     */
    private LinkedList       m_requestOps;
    /**
     * Keyed by the tracking number of the directed solicitation sent in sendInDoubtReqs. Entries
     * are removed through removeInDoubtTxn.
     */
    private LongHashTable    m_inDoubtTxns; // transactions waiting for decisions from their owners
    private InDoubtTxnReplyHandler m_repHandler; // handles replies to in doubt transaction requests
    /**
     * Dispatches the admin subjects bound in the constructor to their request objects.
     */
    private MessageHandler   m_txnReqHandler;

    // threads for async transaction ops:
    private TxThread         m_txThread;
    /**
     * Thread ids are laid out so that nextAsyncOp can choose a queue from the id alone. With 2
     * flush threads and 3 request threads, id 0 is the async commit thread, ids 1 and 2 are flush
     * threads, and ids 3, 4 and 5 are request threads.
     */
    private TxThread []      m_flushThreads;
    private TxThread []      m_requestThreads;

    /**
     * Obtained lazily from NoDupDetectDb the first time a no-dup commit, update, delete or
     * recovery undo needs it.
     */
    private NoDupDetectDbConnection m_ndConnection;

    /**
     * Reset by resetStats and read by the synchronized getters. incAbortCount raises m_abortCount.
     */
    private int              m_commitCount;
    private int              m_abortCount;

    // stats:
    private LTotStatsObj     m_numCommits;
    /**
     * These stay null unless registerStat enabled debug stats, which is why the inc methods check
     * debugStatsEnabled before using them.
     */
    private LTotStatsObj     m_numFlush;
    /**
     * Set in registerStat. The constructor computes its own local value of the same name for the
     * request-handler queue stat.
     */
    boolean debugStatsEnabled = false;
    /**
     * Current lengths of the three queues, changed only while holding the matching list's monitor
     * and sampled by the queue-size stats.
     */
    private int              m_numQueuedOps;
    private int              m_numQueuedFlushOps;
    private int              m_numQueuedRequestOps;

    // AckRecommitted records
    private IndexedList m_ackRecommits;

    /**
     * Each debug switch is one bit of the inherited debugFlags, read once in the constructor.
     */
    private boolean DEBUG1;

    boolean DEBUG_RECOVERY;


    // ------------------
    //   Constructors
    // ------------------
    
    TransactionMgr(AgentRegistrar reg)
        throws EStartupFailure
    {
        // A debug name is passed to the superclass only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "TransactionMgr" : null);
       
        DEBUG1 = (debugFlags & 0x40)>0;
        DEBUG_RECOVERY = (debugFlags & 0x1000)>0;
	    m_nextTid = 0;
        m_reg=reg;
        m_logMgr = reg.getLogManager();
        m_asyncOps = new LinkedList();
        m_asyncFlushOps = new LinkedList();
        m_requestOps = new LinkedList();
        // Creates the tid table, both owner indexes and the ack-recommit list. reset() reuses the
        // same method.
        resetData();
        m_xaRM = XAResourceManager.getXAResourceManager();

        m_inDoubtTxns = new LongHashTable();
        // Replies to in-doubt solicitations are routed to this handler, which is given a back
        // reference to the manager.
        m_repHandler = new InDoubtTxnReplyHandler(this);
        m_repHandler.setName("TxnMgr indoubt reply handler");
        m_txnReqHandler = new MessageHandler(null);
        m_txnReqHandler.setName("TxnMgr request handler");
    
        // Hands the manager and registrar to the Transaction class before any Transaction is
        // built.
        Transaction.initClass(this,m_reg);

        m_adminSession = m_reg.getAdminSession();
        try {
            // The reply handler must be on the admin connection before sendInDoubtReqs issues
            // solicitations that name it.
            m_adminSession.getConnection().addMessageHandler(m_repHandler);

            // Each admin subject below is the prefix plus an operation name, and each is bound to
            // a request object constructed with the registrar.
            String prefix = Config.getAdminPrefix("*", "*");

            // Number of threads the handler uses to serve the bound requests.
            m_txnReqHandler.setNumSMPThreads(Config.TXN_SECONDARY_THREADS);
            m_txnReqHandler.bind(prefix + ".beginTransaction", new BeginTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".abortTransaction", new AbortTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".commitTransaction", new CommitTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".commitTransactionNoDup", new CommitTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".commitChannelTransactionNoDup",
                                 new CommitChannelTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".updateChannelTransactionNoDup",
                                 new UpdateChannelTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".deleteChannelTransactionNoDup",
                                 new DeleteChannelTransactionNoDup(m_reg));
            m_txnReqHandler.bind(prefix + ".prepareTransaction", new PrepareTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".beginGlobalTransaction", new BeginGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".resumeGlobalTransaction", new ResumeGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".joinGlobalTransaction", new JoinGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".endGlobalTransaction", new EndGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".suspendGlobalTransaction", new SuspendGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".prepareGlobalTransaction", new PrepareGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".commitGlobalTransaction", new CommitGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".abortGlobalTransaction", new AbortGlobalTransaction(m_reg));
            m_txnReqHandler.bind(prefix + ".getPreparedGlobalTransactions", new GetPreparedGlobalTransactions(m_reg));
            m_txnReqHandler.bind(prefix + ".getPreparedBranchesInfo", new GetPreparedBranchesInfo(m_reg));
            m_txnReqHandler.bind(prefix + ".isThereXid", new IsThereXid(m_reg));

            // Adds the handler to the admin connection only after every subject has been bound.
            m_adminSession.getConnection().addMessageHandler(m_txnReqHandler);

            // The stat's getCurrentValue samples the handler's queue size each time it is read, so
            // no other code has to update it.
            boolean debugStatsEnabled = ((debugFlags & 0x0002) > 0) &&
              StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_TRANSACTION);

            if (debugStatsEnabled) {

              final int numStats = 2 ;
              LValueStatsObj stat = new LValueStatsObj(StatsMetrics.FACILITY_TRANSACTION, "TxnReqHandler QSize", numStats) {
                @Override
                public long getCurrentValue() {
                  super.update(m_txnReqHandler.getQueueSize());
                  return(super.getCurrentValue());
                }
              };

              m_reg.getStatsManager().registerStat(stat);
            }

        }
        catch (EGeneralException egen)
        {
            // Any EGeneralException during registration is logged and then turned into
            // EStartupFailure, so construction fails.
            BrokerComponent.getComponentContext().logMessage(egen,Config.WARNING);
            throw new EStartupFailure(prAccessor.getString("STR262") + egen);
        }
        
        // Threads are only created here; startThreads, called from startup(), starts them.
        m_txThread = new TxThread(0,"AsyncCommit");

        // One flush thread per configured slot. The ids start at 1 because id 0 belongs to the
        // async commit thread.
        m_flushThreads = new TxThread[Config.TXN_FLUSH_THREADS];
        for (int i=0; i<Config.TXN_FLUSH_THREADS; ++i)
        {
            m_flushThreads[i] = new TxThread(i+1,"AsyncFlush");
        }

        // Request-thread ids continue after the flush ids. With 4 flush threads, the first request
        // thread gets id 1 + 0 + 4 = 5.
        m_requestThreads = new TxThread[Config.TXN_PRIMARY_THREADS];
        for (int i=0; i<Config.TXN_PRIMARY_THREADS; ++i)
        {
            m_requestThreads[i] = new TxThread(i+1+Config.TXN_FLUSH_THREADS, "RequestThread");
        }
        

    // Logs the thread counts and buffer size taken from Config.
    if (DEBUG1) {
         debug("Config.TXN_FLUSH_THREADS= " + Config.TXN_FLUSH_THREADS);
         debug("Config.TXN_PRIMARY_THREADS= " + Config.TXN_PRIMARY_THREADS);
         debug("Config.TXN_BUFFER_SIZE= " + Config.TXN_BUFFER_SIZE);

    }
    }

    /**
     * Replicates the transaction's file. getTxn is called with allowNullReturn true, so an unknown
     * tid is silently a no-op, and IO failures are logged rather than thrown.
     */
    public void replicateFileBasedTxn(int tid){
        try {
            Transaction t = getTxn(tid, true);
            if(t != null){
                t.replicateFile();
            }
        } catch (ETxnNotFound etxnnf) {
            BrokerComponent.getComponentContext().logMessage(etxnnf,Config.WARNING);
        } catch (IOException ioe) {
            BrokerComponent.getComponentContext().logMessage(ioe,Config.WARNING);
        }
        return;
    }

    /**
     * Clears transaction state, indexes and queue counters. The queues themselves and the threads
     * are left as they are.
     */
    public void reset()
    {
        resetData();
	    m_nextTid = 0;
        m_inDoubtTxns = new LongHashTable();
        m_txnParticipants = new Hashtable();
        if (m_numCommits != null)
            m_numCommits.reset();
        if (m_numFlush != null)
            m_numFlush.reset();
        m_numQueuedOps = 0;
        m_numQueuedFlushOps = 0;
        m_numQueuedRequestOps = 0;
    }

    /**
     * Builds fresh tables without touching m_nextTid or the participant table.
     */
    private void resetData()
    {
        m_txns = new IndexedList();
        m_txnOwnerIdx = new LongHashTable();
        m_completedTxnOwnerIdx = new LongHashTable();
        m_ackRecommits = new IndexedList();
    }

    /**
     *  Hands out the next transaction id; 0 is never handed out.
     */
    private synchronized int getNewTid()
    {
	// With m_nextTid at 0, the first call takes 0, sees it is 0, takes 1 instead and leaves
	// m_nextTid at 2. Later calls return 2, 3 and so on.
	int tid = m_nextTid++;
	if ( tid == 0 )
	    tid = m_nextTid++;
	
	return tid;
    }

    // ---------------
    //  Transactions
    // ---------------

    /**
     *  Registers the stats and starts the transaction threads.
     */
    void startup() {
        // The queue processor is fetched here instead of in the constructor, so startup() must
        // precede any use of m_qproc.
        m_qproc = m_reg.getQueueProc();
        registerStat();
        startThreads();
    }

    /**
     * Starts the async commit thread, then the flush threads, then the request threads.
     */
    private void startThreads()
    {
        m_txThread.start();
        for (int i=0; i<Config.TXN_FLUSH_THREADS; ++i) {
            m_flushThreads[i].start();
        }
        for (int i=0; i<Config.TXN_PRIMARY_THREADS; ++i) {
            m_requestThreads[i].start();
        }
    }

    private void registerStat()
    {
        // Stats are registered only when bit 0x0002 of debugFlags is set and the transaction
        // facility has stats enabled. Otherwise every stat field stays null.
        debugStatsEnabled = ((debugFlags & 0x0002) > 0) &&
          StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_TRANSACTION);

    	if (debugStatsEnabled)
    	{
    		final int numStats = 2 ;
            // The queue counters are sampled each time the value is read, so no code updates these
            // stats explicitly.
            LValueStatsObj stat = new LValueStatsObj(StatsMetrics.FACILITY_TRANSACTION, "TransactionManager Async Commit QSize", numStats) {
                @Override
                public long getCurrentValue() {
                    super.update(m_numQueuedOps);
                    return(super.getCurrentValue());
                }
            };
            m_reg.getStatsManager().registerStat(stat);

            stat = new LValueStatsObj(StatsMetrics.FACILITY_TRANSACTION, "TransactionManager Async Flush QSize", numStats) {
                @Override
                public long getCurrentValue() {
                    super.update(m_numQueuedFlushOps);
                    return(super.getCurrentValue());
                }
            };
            m_reg.getStatsManager().registerStat(stat);

            // Unlike the lval stats, these are updated manually.

            m_numCommits = new LTotStatsObj(StatsMetrics.FACILITY_TRANSACTION, "TransactionManager numCommits", 1);
            // Totals that incCommitCount and incFlushCount add to.
            m_reg.getStatsManager().registerStat(m_numCommits);

            m_numFlush = new LTotStatsObj(StatsMetrics.FACILITY_TRANSACTION, "TransactionManager numFlush", 1);
            m_reg.getStatsManager().registerStat(m_numFlush);

        }
    }

    /**
     * Stops the request threads first, then the flush threads, then the async commit thread, and
     * only then closes every transaction file. Null slots are skipped.
     */
    void shutdown() {
        for (int i=0; i<Config.TXN_PRIMARY_THREADS; ++i) {
            if (m_requestThreads[i] != null) 
                m_requestThreads[i].shutdown();
        }
        for (int i=0; i<Config.TXN_FLUSH_THREADS; ++i) {
            if (m_flushThreads[i] != null) 
                m_flushThreads[i].shutdown();
        }
        if (m_txThread != null)
            m_txThread.shutdown();
        closeAllTxnFiles();
    }

    /**
     * Feeds only the optional stat object.
     */
    synchronized void incCommitCount() {
        if (debugStatsEnabled)
            m_numCommits.add(1);
    }

    void incFlushCount() {
        if (debugStatsEnabled)
            m_numFlush.add(1);
    }

    synchronized void incAbortCount() {
        m_abortCount++;
    }

    synchronized int getCommitCount() {
        return m_commitCount;
    }

    synchronized int getAbortCount() {
        return m_abortCount;
    }

    synchronized void resetStats() {
        m_abortCount = 0;
        m_commitCount = 0;
    }

    AgentRegistrar getAgentRegistrar() {
        return m_reg;
    }

    /**
     * m_ackRecommits is keyed by tracking number, so the test is a keyed lookup for an entry
     * recorded by setAckRecomitted.
     */
    boolean isAckRecomitted(long tracking) {
        return m_ackRecommits.get(tracking) != null;
    }

    /**
     * Stores the tracking number as both key and value.
     */
    void setAckRecomitted(long tracking) {
        m_ackRecommits.appendNoDup(tracking, new Long(tracking));
    }
    
    /**
     * Gives the previous transaction of a chain the tid of its successor. Nothing happens when
     * there is no previous tid or the previous transaction is no longer in m_txns.
     */
    private void setNextChainedTransactionLink(Transaction next)
    {
        if(next.getPreviousTid() != INVALID_TID){
            Transaction previous = (Transaction)m_txns.get(next.getPreviousTid());
            if (previous != null){
                previous.setNextTid(next.getTid());
            }
        }
    }

    /**
     *  Begin a non-XA transaction.
     */
    public int beginTxn(String uid, String appid) throws InterruptedException
    {
      // Starts an unchained transaction by passing INVALID_TID as the previous tid.
      return beginTxn(INVALID_TID, uid, appid);
    }

    /**
     * previousTid links the new transaction to the one it follows in a chain.
     */
    public int beginTxn(int previousTid, String uid, String appid) throws InterruptedException
    {
        return internalBeginTxn(false, previousTid, uid, appid);
    }

    /**
    *  Begin a non-XA transaction.
    */
   public int internalBeginTxn(boolean runtimeOnly, int previousTid, String uid, String appid) throws InterruptedException
   {
       // The owner id is derived from uid and appid. This is the key used in both owner indexes
       // and by watchdog lookups.
       long owner = AddrUtil.stringToClientId(uid,appid);
       int tid = getNewTid();
       Transaction txn = new Transaction(tid, owner, uid, appid, false);
       // The request id and reply status are taken from the thread's RequestContext and kept on
       // the transaction. Recovery and the commit thread use them to rebuild Xonce replies.
       txn.setRequestId(RequestContext.getRequestIdAsLong());
       txn.setReplyStatus(RequestContext.getReplyStatus());

       // Links the chain before the transaction enters the tables.
       populatePrevNextAndAddTxn(txn, previousTid);

       if (DEBUG) debug("began new transaction " + tid + 
       " for client " + uid + ", " + appid + ": " + owner); 
       
       // runtimeOnly is used by finishRecovery and the commit thread when they begin the follow-on
       // transaction of a chained Xonce commit. No begin record is logged in that case.
       if(!runtimeOnly){ 
           //never push to log file if runtimeOnly is set to true
           TxnBeginEvt tbe = new TxnBeginEvt(tid, previousTid, uid, appid, txn.getRequestId(), txn.getReplyStatus());
           txnBeginPushToLogFile(tbe);
       }
       // The watchdog is started only after the transaction has been added and logged.
       startWatchdog(txn);
       return tid;
   }

    /**
     * Registers the transaction for idle-timeout checks. This happens only when the configured
     * timeout is positive and the owner is a registered JMS session, so an unregistered owner is
     * simply not watched.
     */
    private void startWatchdog(Transaction txn) {
        // even though the following if condition appears also in WatchDogThread.register()
        // it is checked here to avoid calls to wdt.register()
        if (Config.TXN_IDLE_TIMEOUT <= 0)
            return;
        // only transactions of JMS sessions are watched for idle timeouts
        IClientContext cc = null;
        // An unregistered owner leaves cc null and skips registration.
        try { cc = m_reg.getClient(txn.getOwner()); } catch (EClientNotRegistered cnr){}
        if (cc!= null && cc.isJMSSession())
            m_reg.getWatchDogThread().register(txn);
    }

    /**
     *  Begin an XA transaction. Throw an exception if an XA tx
     *  with the same Xid is already in progress.
     */
    int beginTxn(String uid, String appid, Object xid)
        throws EXADuplicateXidException, InterruptedException
    {
        // The xid must not already be known to the XA resource manager, or the begin fails with
        // EXADuplicateXidException.
        if (isThereXid(xid)) {
            throw new EXADuplicateXidException(xid.toString());
        }

        long owner = AddrUtil.stringToClientId(uid,appid);
        int tid = getNewTid();
        // XA transactions are added directly, without a previous-tid chain link.
        Transaction txn = new Transaction(tid, owner, uid, appid, xid, false);
        txn.setRequestId(RequestContext.getRequestIdAsLong());
        addTxn(txn);

        if (DEBUG) debug("began new XA transaction " + tid + xid.toString() + " for client " + uid + ", " + appid + ": "+owner); 
        // The global begin record carries the xid so redoBeginTxn(GlobalTxnBeginEvt) can rebuild
        // the XA transaction.
        TxnBeginEvt tbe = new GlobalTxnBeginEvt(tid, uid, appid, xid, RequestContext.getRequestIdAsLong());
        txnBeginPushToLogFile(tbe);

        // XA transactions are not watched for idle timeouts
        final boolean watchdogDisabled = true;
        // The constant is always true, so the watchdog is never started for XA transactions.
        if(!watchdogDisabled){
            startWatchdog(txn);
        }
        return tid;
    }

    /**
     * Logs the begin record. In an Xonce request context the record is flushed and the caller
     * waits until it is durable; otherwise it is only queued to the log manager.
     */
    private void txnBeginPushToLogFile(TxnBeginEvt tbe) throws InterruptedException{
        if(!RequestContext.getXonce()){
            m_logMgr.addEvent(tbe,false);
        } else {
            m_logMgr.addEvent(tbe,true);
            m_logMgr.waitForFlush(tbe);
            if(DEBUG)debug("txn begin record flushed to log");
        }
    }

    /**
     * Only the xid and tid are passed on; uid and appid take no part.
     */
    void resumeTxn(String uid, String appid, Object xid, int tid)
        throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
    {
        resumeTxn(xid,tid);
    }

    private void resumeTxn(Object xid, int tid)
        throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
    {

        // The xid is checked against the resource manager first, and the tid is then looked up
        // separately in m_txns.
        Transaction txn = checkIsThereXidAndGetTxn(xid, tid);
        txn.resumeTxn();
    }

    void joinTxn(String uid, String appid, Object xid, int tid)
        throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
    {
       joinTxn(xid,tid);
    }

     /**
      * Same checks as resumeTxn, then delegates to the transaction's join.
      */
     private void joinTxn(Object xid, int tid)
        throws EXAThereIsNoXidException, ETxnNotFound, ETxnSequenceError, InterruptedException
    {
        Transaction txn = checkIsThereXidAndGetTxn(xid, tid);
        txn.joinTxn();
    }

    /**
     * Fails with EXAThereIsNoXidException before any tid lookup when the xid is unknown.
     */
    void endTxn(int tid, Object xid)
        throws ETxnSequenceError, ETxnNotFound, EXAThereIsNoXidException, InterruptedException
    {
        Transaction t = checkIsThereXidAndGetTxn(xid, tid);
        t.endTxn(xid);
    }

    /**
     * Same lookup order as endTxn.
     */
    void suspendTxn(int tid, Object xid)
        throws ETxnSequenceError, ETxnNotFound, EXAThereIsNoXidException, InterruptedException
    {
        Transaction t = checkIsThereXidAndGetTxn(xid, tid);
        t.suspendTxn(xid);
    }

    // ----------------------
    //  Transactions for MDB
    // ----------------------
    /**
     * Keep track of the txn and its participants in the transaction manager.
     * Updates of the participant table happen in a single critical region.
     */
    void registerTxnParticipant(long participantID, Transaction txn)
    {
        // All changes to the participant table happen inside this one lock, so the
        // check-then-create of a participant's vector cannot race with removeData.
        synchronized ( m_txnParticipants)
        {
            // Values are Vectors of Integer tids. The contains check keeps a tid from being listed
            // twice for the same participant.
            Vector tids = (Vector) m_txnParticipants.get( new Long(participantID) );
            if (tids == null)
            { // create one
                tids = new Vector();
                m_txnParticipants.put(new Long(participantID), tids);
            }
            if (!tids.contains(new Integer(txn.getTid())) )
                tids.addElement(new Integer(txn.getTid()));
            // The transaction also records the participant, so both sides know the link.
            txn.addParticipant(new Long(participantID));
        }
        if (DEBUG && m_txnParticipants != null) debug("reg ===>" + m_txnParticipants.toString());
    }

    /**
     * Returns at once if the participant table is null, then removes the link and logs the table
     * under debug.
     */
    void unregisterTxnParticipant(long participantID,Transaction txn)
    {
        if (m_txnParticipants == null )
            return;

        removeData(participantID,txn);
        debugData();
    }

    /**
     * Removes the tid from the participant's vector. When the participant has no transactions
     * left, its entry is removed and a pending disconnect of that client may be finished.
     */
    private void removeData(long participantID,Transaction txn)
    {
        Long pidObj = new Long(participantID);
        Integer tidObj = new Integer(txn.getTid());
        boolean doCleanupCC = false; // calling cleanupClientContext() from within the synchronized block below deadlocks
        // during shutdown
        synchronized(m_txnParticipants)
        {
            Vector tids = (Vector) m_txnParticipants.get( pidObj );
            if (tids != null)
            {
                tids.removeElement(tidObj);
            }

            // A participant with no vector, or with an empty one, counts as having no
            // transactions, so its entry is removed in either case.
            if ( tids == null || tids.isEmpty() )
            {
                m_txnParticipants.remove( pidObj );
                doCleanupCC = true;
            }
        }
        // Cleanup runs only for a registered client whose disconnect is pending, outside the table
        // lock.
        if (doCleanupCC) {
            try {
                IClientContext pcc = m_reg.getClient(participantID);
                if (pcc != null && pcc.isDisconnectPending())
                    cleanupClientContext(pcc);
            } catch (EClientNotRegistered cnr) {}
        }
    }

    private void debugData()
    {
        if (DEBUG && m_txnParticipants != null) debug("unreg ===>" + m_txnParticipants.toString());
    }

    /**
     * True while the participant still has at least one entry in the participant table.
     */
    boolean isParticipantOfTxn(long participantId)
    {
        return m_txnParticipants.containsKey(new Long(participantId));
    }


    // ------------
    //  Messages
    // ------------

    void newMsg(TxMsg msg)
        throws ETxnSequenceError, ETxnNotFound
    {
        // Publishes a transacted message into its transaction. Lookup and sequence failures are
        // logged only under DEBUG1 and always rethrown.
        int tid = msg.getTid();
        try{
            Transaction t = getTxn(tid);
            t.publish(msg);
        } catch (ETxnNotFound ex1) {
            if(DEBUG1)BrokerComponent.getComponentContext().logMessage(ex1,Config.WARNING);
            throw ex1;
        } catch (ETxnSequenceError ex2) {
            if(DEBUG1)BrokerComponent.getComponentContext().logMessage(ex2,Config.WARNING);
            throw ex2;
        }
    }
    
    /**
     * Tells the transaction a message is being added to the log. An unknown tid is rethrown after
     * optional logging.
     */
    void addingMsgToLog(int tid)
    throws ETxnNotFound, ETxnSequenceError
    {
        Transaction t = null;
        try{
            t = getTxn(tid);
            t.addingMsgToLog();
        } catch (ETxnNotFound e){
            handleException(e);
            throw e;
        }
    }

    /**
     * Any failure, including an unknown tid, yields PERSIST_TYPE_NONE instead of an exception.
     */
    byte getTransactionPersistenceType(int tid){
        try
        {
            Transaction t = getTxn(tid);
            return t.getPersistenceType();
        }
        catch (Exception e)
        {
            return Transaction.PERSIST_TYPE_NONE;
        }
    }

    /**
     * Runs only while internal state is restored from the log, so any failure here becomes an
     * EAssertFailure.
     */
    void recoveredMsg(TxMsg msg)
    {
        int tid = msg.getTid();
        if (DEBUG1) debug("Got recovered msg tid= " + tid);
        try 
        {
            Transaction t = getTxn(tid);
            t.publishRecovered(msg);
        } 
        catch (Exception e) 
        { // this is not an external call but the restore of internal state
            // which was interrupted by a shutdown
            handleException(e);
            throw new EAssertFailure("Can't publish recovered Msg " + e.toString());
        }
    }

    /**
     * Logs the exception only when DEBUG1 is on.
     */
    private  <E extends Exception> void handleException(E e) {
        if(DEBUG1) BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
    }

    /**
     *  Used to update the transactionLastActiveTime variable <br>
     *  This variable will be used to check the active time out of the transaction <br>
     *  for idle sessions or active take out for idle connection (special case for JMS)
     * 
     * @param tid the transaction id
     */
    void updateLastActiveTime(int tid){
        // An unknown tid is ignored, so a late activity update for a removed transaction is
        // harmless.
        try {
            Transaction t = getTxn(tid);
            t.updateLastActiveTime();
        }
        catch (ETxnNotFound ef){
            // do nothing
        }
    }
    
    /**
     * Routes a transacted mgram into its transaction and decides the ack. status stays 0 on
     * success, or gets the negative code of the failure caught. handled turns false only when
     * publish returns false, and in that case no ack or error ack is sent.
     */
    boolean handleNewMgram(IMgram m)
        throws InterruptedException
    {
        int tid = m.getTxnId();
        int status = 0;
        boolean handled = true;
        boolean sendAck = true;
        IClientContext senderCC = null;

        try {
            // If the sender is not registered, senderCC stays null and no ack of any kind is sent.
            senderCC = m_reg.getClient(m.getBrokerHandle().getSenderID());
        } catch (EClientNotRegistered ecnr) {
        }

        Transaction t = null;
        try  {
            t = getTxn(tid);
            // ignore acks if the txn has been already aborted/committed
            if (t.isCompleted())
            {
                // On a completed transaction, mgrams of types 3, 14 and 36 return true without an
                // ack; all other types fall through and are processed.
                switch(m.getType())
                {
                case 3:
                    // fall through
                case 14:
                    // fall through
                case 36:
                    // acknowledgement types: nothing more to do for a completed txn
                    return true;
                default:
                    break;
                }
            }
            // Ownership is checked by the uid derived from the sender's client id, so any session
            // of the owning uid qualifies.
            int senderUID = AddrUtil.clientIdToUid(m.getBrokerHandle().getSenderID());
            if (DEBUG) debug("handleNewMgram() TYPE=" + m.getType() + "; senderID=" + m.getBrokerHandle().getSenderID() + "; senderUID=" + senderUID);
            // The sender is registered as a participant before the message is handled.
            if (t.isOwner(senderUID)) {
                registerTxnParticipant(m.getBrokerHandle().getSenderID(), t);
                switch (m.getType())
                {
                case 3:
                    // fall through
                case 14:
                    // fall through
                case 36:
                    // The consumer named in the ack handle is also registered as a participant of
                    // the transaction.
                    long msgConsumerId = m.getAckHandle().getClientID();
                    // register the participant as closely as we can to the place mgram arrives
                    registerTxnParticipant(msgConsumerId, t) ;
                    t.addAckMsg(m);
                    break;
                default:
                    // publish the message now so we can send the ack ASAP
                    if (!t.publish(m,senderCC))
                        handled = false;
                    if (t.getOwnerCC() != null && 
                        t.getOwnerCC().isXOnce())
                    {
                        sendAck = false;
                    }
                    break;
                }
            }
            else {
                // A sender that does not own the transaction gets error status -12. A sequence
                // error maps to -13, and an unknown or aborted transaction maps to -11.
                status = -12;
            }
        }
        catch (ETxnSequenceError esequ) {
            status = -13;
        }
        catch (ETxnNotFound etxsnf) {
            status = -11;
        }
        catch (ETxnAborted etxause) {
            status = -11;
        }


        // An ack is considered only for guaranteed or rejectable mgrams with a known sender, and
        // only when sendAck was not turned off for an Xonce owner.
        if (handled && 
            (m.isGuarenteed() || m.isRejectable()) && 
            senderCC != null &&
            sendAck) {
            if (DEBUG1 && status!=0) debug("Sending error ack for transaction " + tid);

            // A non-zero status sends an error ack whenever this branch is reached. A success ack
            // goes out only when the message is guaranteed, so a message that is only rejectable
            // gets nothing on success.
            if (status != 0)
            {
                senderCC.sendErrorAck(m,(short) status, false);
            }
            else 
            {
                if (m.isGuarenteed()) {
                    senderCC.sendThrough(MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(),(short) status,m.getChannel()));
                }
            }
            
        }
        return handled;
    }
    
    /**
     * Same handling as handleNewMgram, with its result discarded.
     */
    void newMgram(IMgram m)
        throws InterruptedException
    {
        handleNewMgram(m);
    }

    // --------------------
    //  Outcome decisions
    // --------------------
    
    void prepare(int tid, int uid, String userXid)
        throws ETxnSequenceError, ETxnNotFound, 
               ETxnAborted, ETxnAccessViolation, InterruptedException
    {
        
        // Non-XA prepare. The owner check runs first, and the user-supplied xid is then passed to
        // the transaction.
        Transaction t = getTransactionCheckOwner(tid, uid);
        t.prepare(userXid);
    }

    /**
     * XA prepare. A client that is no longer registered is reported as an access violation rather
     * than as EClientNotRegistered.
     */
    void prepareTxn(int tid, Object xid, long clientId)
        throws ETxnSequenceError, ETxnNotFound, 
               ETxnAborted, ETxnAccessViolation, EXAThereIsNoXidException, InterruptedException
    {
        Transaction t = checkIsThereXidAndGetTxn(xid, tid);
        try {
            checkNotIsAuthenticatedXAUser(t, clientId, tid);
        } catch(EClientNotRegistered e){
            if(DEBUG)BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
            throw new ETxnAccessViolation("<prepareTxn> EClientNotRegistered(" + clientId + ")");
        }
        t.prepare();
    }

    /**
     * Plain no-dup commit. Only TXN_SUCCESS gives true; TXN_COMPLETE, TXN_ACTIVE and other results
     * give false so the caller can retry.
     */
    public boolean commit(int tid, int uid, String transactionId, long lifespan)
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted,
               EDatabaseException, EInvalidConfiguration,
               ETxnAccessViolation, EGeneralException,
               InterruptedException
    {
        CommitResult result = commit(tid, uid, transactionId, lifespan, false,
                          CommitResult.TXN_COMPLETE, null);
        if (result.getResult() == CommitResult.TXN_SUCCESS) return true;
        return false; // re-try
    }

    // ---------------------------------------------------------------
    //        NON-TRANSACTED SEND/RECEIPT
    //
    //  This operation enforces only-once semantics, meaning
    //  the caller can keep re-trying until the call succeeds
    // ---------------------------------------------------------------
    public CommitResult commit(int tid, int uid, String transactionId,
                     long lifespan, boolean isChannel,
                     int channelState, String channelId)
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted,
               EDatabaseException, EInvalidConfiguration,
               ETxnAccessViolation, EGeneralException,
               InterruptedException
    {
        // abort starts as true, so every path that does not reach a successful database write
        // aborts and removes the transaction in the finally block.
        boolean abort = true;
        short replyStatus = Config.TXN_SUCCESS;

        Transaction t = getTransactionCheckOwner(tid, uid);
        
        // The transaction is taken off the watchdog before any commit work, so it cannot time out
        // midway.
        m_reg.getWatchDogThread().unregister(t);
        
        // Without the no-dup database the transaction is aborted and removed, the reply status is
        // set, and EInvalidConfiguration is thrown.
        if (!NoDupDetectDb.isEnabled())
        {
            RequestContext.setReplyStatus(Config.TXN_INDICES_NOT_SUPPORTED);
            t.abort();
            removeTxn(t);
            throw new EInvalidConfiguration("");
        }
        // The commit id, timestamp, request tracking and chained flag go into the transaction and
        // into a log record. That record is flushed and awaited before the database write, so
        // recovery finds the transaction in no-dup-commit-begin state and can delete the database
        // record.
        long timestamp = System.currentTimeMillis();
        long lTrk = RequestContext.getRequestIdAsLong();
        boolean chained = RequestContext.getChained();
        t.startNoDupCommit(transactionId, timestamp, isChannel, channelState,
                           channelId, lifespan, lTrk, chained);
        // log the fact that we are beginning the nodup commit
        NoDupCommitBegEvt nde = new NoDupCommitBegEvt(tid, uid, transactionId,
                                     timestamp, isChannel, channelId,
                                     channelState, lifespan, lTrk, chained);
        // Waits for the flush, so a crash after the database write cannot lose the begin record.
        m_logMgr.addEvent(nde, true); // flush immediately
        m_logMgr.waitForFlush(nde);

        CommitResult result = new CommitResult();
        try
        {
            // Opened on first use and reused afterwards.
            if (m_ndConnection == null)
                m_ndConnection = NoDupDetectDb.getConnection();
            if (!isChannel)
            {
                result = m_ndConnection.write(transactionId, lifespan, timestamp,
                                              CommitResult.TXN_COMPLETE, null);
            }
            else result = m_ndConnection.writeChannel(transactionId, lifespan,
                                                timestamp, channelState,channelId);

            // TXN_SUCCESS commits through commitInternal and clears abort. TXN_COMPLETE sets reply
            // status TXN_INDEX_ALREADY_EXISTS, and TXN_ACTIVE sets 13. Any other result leaves the
            // status at TXN_SUCCESS, which the finally block turns into TXN_ABORT.
            if(result.getResult() == CommitResult.TXN_SUCCESS)
            {
                abort = false;
                commitInternal(t);
            }
            else if(result.getResult() == CommitResult.TXN_COMPLETE)
            {
                replyStatus = Config.TXN_INDEX_ALREADY_EXISTS;
            }
            else if(result.getResult() == CommitResult.TXN_ACTIVE)
            {
                replyStatus = 13;
            }
        }
        catch (EGeneralException ege)
        {
            // The exception's type decides the reply status that the finally block stores before
            // the exception propagates.
            replyStatus = evaluateReplyStatus(ege);
            throw ege;
        }
        finally
        {
            // The reply status is put into the RequestContext before abort, so it is in place for
            // whatever later reads it.
            if (abort){
                if(replyStatus == Config.TXN_SUCCESS) replyStatus = Config.TXN_ABORT;
                RequestContext.setReplyStatus(replyStatus);
                t.abort();
                removeTxn(t);
            }
        }
        return result;
    }

    /**
     * Maps an exception to a reply status by rethrowing it and catching by type. The subclass
     * catches come before EGeneralException, so anything not listed falls to TXN_REQDATA_ERR.
     */
    private short evaluateReplyStatus(final EGeneralException ege) {
        try
        {
            throw ege;
        }
        catch (EDatabaseException ed)
        {
            return Config.TXN_DATABASE_EXCEPTION;
        }
        catch (EInvalidConfiguration eic)
        {
            return Config.TXN_INDICES_NOT_SUPPORTED;
        }
        catch (IllegalArgumentException ia)
        {
            return Config.TXN_INVALID_DATA;
        }
        catch (ETxnNotFound etx)
        {
            return Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx)
        {
            return Config.TXN_SEQ_ERR;
        }
        catch (ETxnAborted etx)
        {
            return Config.TXN_ABORT;
        }
        catch (ETxnAccessViolation etx)
        {
            return Config.TXN_ACC_VIOL;
        }
        catch (EGeneralException e)
        {
            return Config.TXN_REQDATA_ERR;
        }
    }

    /**
     * Plain commit after the owner check; no no-dup database is involved.
     */
    void commit(int tid, int uid)
        throws ETxnSequenceError, ETxnNotFound, ETxnAborted, 
               ETxnAccessViolation, InterruptedException
    {
        Transaction t = getTransactionCheckOwner(tid, uid);
        commitInternal(t);
    }
    
    /**
     * XA commit. The xid must exist, and the client must be an authenticated XA user of the
     * transaction.
     */
    void commitTxn(int tid, Object xid, long clientId)
        throws ETxnSequenceError, ETxnAborted, ETxnNotFound, 
               ETxnAccessViolation, EXAThereIsNoXidException, InterruptedException
    {
        Transaction t = checkIsThereXidAndGetTxn(xid, tid);
        try {
            checkNotIsAuthenticatedXAUser(t, clientId, tid);
        } catch(EClientNotRegistered e){
            if(DEBUG) BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
            throw new ETxnAccessViolation("<commitTxn> EClientNotRegistered(" + clientId + ")");
        }
        commitInternal(t);
    }

    /**
     * No owner check is made; commitPreparedXABranches uses this to commit by tid alone.
     */
    void commit(int tid)
        throws ETxnSequenceError, ETxnAborted, ETxnNotFound, InterruptedException
    {
        commitInternal(getTxn(tid));
    }

    /**
     * Precommits first. Non-XA transactions with parallel publish off are queued as COMMIT for the
     * async thread, which finishes and removes them. Otherwise the commit runs inline and the
     * transaction is removed; an EBrokerTxnFailure is only logged, and the transaction then stays
     * in the tables.
     */
    private void commitInternal(Transaction t)
        throws ETxnSequenceError, ETxnAborted, InterruptedException
    {
        m_reg.getWatchDogThread().unregister(t);
        t.precommit();
        // XA transactions are always committed inline, whatever TXN_PARALLEL_PUBLISH is set to.
        if (!Config.TXN_PARALLEL_PUBLISH &&
            !t.isXAtransaction()) {
            doAsyncOp(t,COMMIT);
        }
        else {
            try {
                // false marks an ordinary commit; the commit thread passes true only for RECOMMIT.
                t.commit(false);
                removeTxn(t);
            }
            catch (EBrokerTxnFailure brokerTxFailure) {
                BrokerComponent.getComponentContext().logMessage("Commit of transaction " + t.getTid() + " failed: " + brokerTxFailure.getMessage(),brokerTxFailure,Config.WARNING);
            }
        }
    }
    
    /**
     * Non-XA abort after the owner check.
     */
    void abort(int tid, int uid)
        throws ETxnSequenceError, ETxnNotFound, ETxnAccessViolation,
               InterruptedException
    {
        Transaction t = getTransactionCheckOwner(tid,uid);
        abortInternal(t);
    }

    /**
     * Throws ETxnNotFound for an unknown tid and ETxnAccessViolation when the uid is not the
     * owner.
     */
    private Transaction getTransactionCheckOwner(int tid, int uid)
        throws ETxnAccessViolation, ETxnNotFound
    {
        Transaction t = getTxn(tid);
        if (!t.isOwner(uid)) 
        {
            throw new ETxnAccessViolation("tid: " + tid + " uid: " + uid);            
        }
        return t;
    }

    /**
     * XA abort, with the same xid and authentication checks as commitTxn.
     */
    void abortTxn(int tid, Object xid, long clientId)
        throws ETxnSequenceError, ETxnNotFound, ETxnAccessViolation, EXAThereIsNoXidException, InterruptedException
    {
        Transaction t = checkIsThereXidAndGetTxn(xid, tid);
        try {
            checkNotIsAuthenticatedXAUser(t, clientId, tid);
        } catch(EClientNotRegistered e){
            if(DEBUG)BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
            throw new ETxnAccessViolation("<abortTxn> EClientNotRegistered(" + clientId + ")");
        }
        abortInternal(t);
    }

    /**
     * Only the existence of the xid is checked here; the tid is looked up separately and could
     * name another transaction.
     */
    private Transaction checkIsThereXidAndGetTxn(Object xid, int tid)
        throws EXAThereIsNoXidException, ETxnNotFound
    {
        if (!isThereXid(xid)) {
            throw new EXAThereIsNoXidException(xid.toString());
        } else {
            
            return getTxn(tid);
        }
    }

    /**
     * Throws when the client is not an authenticated XA user of the transaction. The message
     * includes the tid, client id, uid and appid.
     */
    private void checkNotIsAuthenticatedXAUser(Transaction t, long clientId, int tid)
        throws EClientNotRegistered, ETxnAccessViolation
    {
        if(!t.isAuthenticatedXAUser(clientId)){
            throw new ETxnAccessViolation("" +
                          "tid: " + tid + " clientId: " + clientId + " " +
                          "uid: " + AddrUtil.clientIdToUid(clientId) + 
                          " appid: " + AddrUtil.clientIdToAppid(clientId));
        }
    }
    
    /**
     * Unregisters the watchdog, aborts and then removes, so the transaction leaves every index and
     * may trigger cleanup of its owner's context.
     */
    private void abortInternal(Transaction t)
        throws ETxnSequenceError, InterruptedException
    {
        if (DEBUG) debug("abortInternal: tid = " + t.getTid());

	    m_reg.getWatchDogThread().unregister(t);
        t.abort();
        removeTxn(t);
    }
    
    /**
     * Abort by tid with no owner check, used by rollbackPreparedXABranches.
     */
    void abort(int tid)
        throws ETxnSequenceError, ETxnNotFound, InterruptedException
    {
        abortInternal(getTxn(tid));
    }

    /**
     *  When a client dies, 'forget' about transactions it owns
     */
    void abortTxns(long owner)
        throws InterruptedException
    {
        // Only the owner-index lookup is done under the lock; the inner table is used afterwards.
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        if ( h != null ) {

            // Iterates a clone, so removing entries from h inside the loop does not disturb the
            // enumeration.
            Enumeration enu = ((LongHashTable)h.clone()).elements();

            while ( enu.hasMoreElements() ) {

                Transaction t = (Transaction)enu.nextElement();

                // Only new, ended or suspended transactions are aborted. Prepared ones stay in the
                // tables because their outcome still has to be decided.
                if ( t.isNew() || t.isEnded() || t.isSuspended()) {
                    try {
                        m_reg.getWatchDogThread().unregister(t);
                        t.abort();
                        // Removal is done by hand, not through removeTxn, so no client-context
                        // cleanup or completed-index move happens here.
                        m_txns.remove(t.getTid());
                        h.remove(t.getTid());
                        m_xaRM.removeTransaction(t);
                    }
                    catch (ETxnSequenceError esequ) {
                    }
                }
                // Any in-doubt solicitation pending for the transaction is cancelled, whatever its
                // state.
                cancelIndoubtRequestPending(t);
                // not deleting txn files of txns that are in doubt
                synchronized (t) {
                    if (t.isPrepared())
                        t.closeTxnFile();
                }
            }

            // The owner entry goes away only when no prepared transactions remain in it.
            if ( h.isEmpty() ) {
                synchronized (m_txnOwnerIdx) {
                    m_txnOwnerIdx.remove(owner);
                }
            }
        }

        // Finally drops the owner's completed transactions that were kept for replay.
        cleanupCompletedTxns(owner);
    } 
    
    /**
     * Copies m_txns under its lock, then checks each transaction under its own lock. File-based
     * ones are marked not to replicate live, and their tids are returned.
     */
    public ArrayList snapshotFileBasedTxns() {
        ArrayList snapshotFileBasedTxns = new ArrayList();
        
        // The copy lets the per-transaction locks be taken without holding the m_txns lock.
        IndexedList cloned_txns = new IndexedList();
        synchronized (m_txns) {
            Enumeration enu = m_txns.elements();
            while ( enu.hasMoreElements() ) {
                Transaction t = (Transaction) enu.nextElement();
                cloned_txns.appendNoDup(t.getTid(), t);
            }
        }
        Enumeration txns = cloned_txns.elements();
        while(txns.hasMoreElements()) {
            Transaction txn = (Transaction)txns.nextElement();
            int tid = 0;
            synchronized (txn) {
                tid = txn.getTid();
                if (DEBUG) {
                    debug("snapshotFileBasedTxns checking tid: "
                            + tid);
                }
                // Only file-based transactions are marked and returned; the others are left
                // unchanged.
                if (txn.isFileBased()) {
                    if (DEBUG) {
                        debug("snapshotFileBasedTxns tid: " + tid + " isFileBased");
                    }
                    txn.setDoNotReplicateLive(true);
                    snapshotFileBasedTxns.add(new Integer(tid));
                }
            }
        }//<- end while in cloned txns
        return snapshotFileBasedTxns;
    }
    
    /**
     * Removes each completed transaction of the owner from m_txns, then removes the owner's
     * completed entry, all under the completed-index lock.
     */
    void cleanupCompletedTxns(long owner)
    {
         synchronized (m_completedTxnOwnerIdx) {
            LongHashTable h = (LongHashTable)m_completedTxnOwnerIdx.get(owner);
            if ( h != null ) {
                Enumeration enu = ((LongHashTable)h.clone()).elements();
                while ( enu.hasMoreElements() ) {
                    Transaction t = (Transaction)enu.nextElement();
                    m_txns.remove(t.getTid());
                }
                m_completedTxnOwnerIdx.remove(owner);
            }
         }
    }
    
    /**
     * Walks m_txns without taking its lock and closes the file of every transaction.
     */
    public void closeAllTxnFiles() {
      Enumeration enu = m_txns.elements();
      while (enu.hasMoreElements()) {
        Transaction txn = (Transaction)enu.nextElement();
        txn.closeTxnFile();
      }
    }

    /**
     * Handles a reply acknowledgement for a request id. A live transaction with that id gets its
     * request id reset to 0, so finishRecovery will not re-register the request. The first
     * completed transaction with that id is dropped from m_txns and from the completed index.
     */
    public void processReplyAck(long owner, long requestId)
    {
        LongHashTable h = null;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        if ( h != null ) {
            Enumeration enu = ((LongHashTable)h.clone()).elements();
            while ( enu.hasMoreElements() ) {
                Transaction t = (Transaction)enu.nextElement();
                // Only the first matching live transaction is reset.
                if(t.getRequestId() == requestId) {
                    t.setRequestId(0);
                    break;
                }
            }
        }

        // The completed index is searched under its own lock, and the method returns at the first
        // match.
        synchronized (m_completedTxnOwnerIdx) {
            h = (LongHashTable)m_completedTxnOwnerIdx.get(owner);
            if ( h != null ) {
                Enumeration enu = ((LongHashTable)h.clone()).elements();
                while ( enu.hasMoreElements() ) {
                    Transaction t = (Transaction)enu.nextElement();
                    if(t.getRequestId() == requestId) {
                        m_txns.remove(t.getTid());
                        h.remove(t.getTid());
                        return;
                    }
                }
            }
        }
    }

    /**
     *  Returns the prepared XA transactions owned by the retriever
     *  and all orphan prepared XA transactions.
     */
    Vector getPreparedGlobalTransactions(long retrieverId)
    {
        // we need to add:
        // all prepared XA txn owned by the retrieverId
        // all orphan prepared XA txn
        Vector ret = new Vector();

        // The transactions are copied under the m_txns lock and examined afterwards without it.
        Vector copy = new Vector();
        synchronized (m_txns) {
            copyTxnsElements(copy);
        }

        Enumeration enu = copy.elements();
        while(enu.hasMoreElements()) {
            Transaction t = (Transaction)enu.nextElement();
            long ownerId = t.getOwner();
            // Only prepared XA transactions are reported. A transaction is reported when its owner
            // id equals the retriever and the retriever's uid owns it, or when it is an orphan.
            if(t.isXAtransaction() && t.isPrepared())
            {
                // Both the exact client id and the uid must match the owner.
                if(ownerId == retrieverId && t.isOwner(AddrUtil.clientIdToUid(retrieverId))){
                    if (DEBUG) debug("found in-Doubt txn owned by retriever:" + t.getTid());
                    retAddNewElement(ownerId, ret, retrieverId, t);
                } else if(t.isOrphan()){
                    debugOrphanInDoubtTxn(t);
                    retAddNewElement(ownerId, ret, retrieverId, t);
                }
            }
        }

        return ret;
    }

    private void retAddNewElement(long ownerId, Vector ret,
                                  long retrieverId, Transaction t) {
        if (DEBUG) debug("txn ownerId = " + ownerId + " ;retriever's clientId = " + retrieverId);
        ret.addElement(new TxnInfo(t.getTid(), (XidImpl)t.getXid(), t.getStatus()));
    }

    /**
     * Collects every transaction, then replaces each prepared orphan XA transaction with its
     * branch data and removes everything else.
     */
    public ArrayList getPreparedXABranches()
    {
      // this collection will contain branch data for prepared XA branches;

        // we need to add:
        // all orphan prepared XA txn
        ArrayList branchesData = new ArrayList(m_txns.count());

        // The list is filled under the m_txns lock; filtering happens after the lock is released.
        synchronized (m_txns) {
          Enumeration enu = m_txns.elements();
          while(enu.hasMoreElements())
            branchesData.add(enu.nextElement());
        }

        // remove non-XA transactions, non-prepared ones and those that are owned by
        // connected clients. Note: that's why we run the loop backwards.
        for (int i = branchesData.size()-1; i >= 0; i--) {
            Transaction txn =  (Transaction) branchesData.get(i);
            // With elements [a, b, c] where only b qualifies, the loop removes c at index 2,
            // replaces b at index 1 and removes a at index 0, leaving [branchData(b)].
            if (txn.isXAtransaction() && 
              txn.isPrepared() && 
              txn.isOrphan()) // don't include in the result set transactions owned by connected clients
            {
                IPreparedXABranchData branchData =
                   RuntimeDataFactory.createPreparedXABranchData(
                     txn.getOwnerUid(),
                     txn.getOwnerAppid(),
                     txn.getXid().toString(),
                     txn.getTid());
                // Replacing in place keeps the indices of elements not yet visited unchanged.
                branchesData.set(i, branchData);
            }
            else
            {
                // Removing at i shifts only elements that have already been visited.
                branchesData.remove(i);
            }
        }

        return branchesData;
    }

    /**
     * Commits in array order and stops at the first exception. Branches committed before it stay
     * committed.
     */
    public void commitPreparedXABranches(Integer [] TIDs)
      throws Exception { // most likely an ETxnNotFound:
      // we just propagate the exception - we fail in the first case
      // it's up to the caller to request the list of prepared branches again 


      for (int i = 0; i < TIDs.length; i++) {
        // Commits by tid alone, with no owner or xid check.
        commit(TIDs[i].intValue());
      }
    }

    /**
     * Aborts in array order and stops at the first exception.
     */
    public void rollbackPreparedXABranches(Integer [] TIDs)
      throws Exception { // most likely an ETxnNotFound
      // we just propagate the exception - we fail in the first case
      // it's up to the caller to request the list of prepared branches again 

      for (int i = 0; i < TIDs.length; i++) {
        abort(TIDs[i].intValue());
      }
    }


    /**
     * Produces one TxnAdminInfo per prepared orphan XA transaction, each holding single-element
     * owner and appid vectors.
     */
    Vector getPreparedBranchesInfo()
    {
        // we need to add:
        // all orphan prepared XA txn
        Vector ret = new Vector();

        Vector copy = new Vector();
        synchronized (m_txns) {
            copyTxnsElements(copy);
        }

        Enumeration enu = copy.elements();
        while(enu.hasMoreElements()) {
            Transaction t = (Transaction)enu.nextElement();
            // Null entries in the copy are skipped.
            if (t != null && t.isXAtransaction() && t.isPrepared() && t.isOrphan())
            {
                debugOrphanInDoubtTxn(t);
                Vector owners = new Vector();
                owners.addElement(t.getOwnerUid());
                Vector appids = new Vector();
                appids.addElement(t.getOwnerAppid());
                ret.addElement(new TxnAdminInfo(owners,appids));
            }
        }
        return ret;
    }

    /**
     * The caller must hold the m_txns lock, since the enumeration is not guarded here.
     */
    private void copyTxnsElements(Vector copy) {
        Enumeration e = m_txns.elements();
        while(e.hasMoreElements()) {
            copy.add(e.nextElement());
        }
    }

    private void debugOrphanInDoubtTxn(Transaction t) {
        if (DEBUG) debug("found an orphan in-Doubt txn:" + t.getTid());
    }

    /**
     * Looks the xid up in the XA resource manager only, not in m_txns.
     */
    boolean isThereXid(Object xid)
    {
        return m_xaRM.isThereXid(xid);
    }

    /**
     *  Send the client associated with 'owner' requests to get the
     *  status of transactions that this client started and that are
     *  reported in the doubt.
     */
    void sendInDoubtReqs(long owner)
    {
      // make sure admin connection is up before sending requests
      if (owner == m_reg.getId()){
        // When the owner is this broker itself, waits on the admin connection until it is
        // connected. An interrupt ends the wait, and the requests are then sent anyway.
        AgentAdminConnection aac = (AgentAdminConnection)m_adminSession.getConnection();
        synchronized(aac) {
          try{
            while (!aac.isConnected())
            aac.wait();
          } catch (InterruptedException ie) {
            ;
          }
        }
      }
        // Iterates the owner's live table directly, without cloning it.
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        if ( h != null ) {
            Enumeration enu = h.elements();
            while ( enu.hasMoreElements() ) {
                Transaction t = (Transaction)enu.nextElement();
                // Only prepared non-XA transactions are queried; prepared XA transactions are
                // resolved through the XA recover path instead.
                if ( t.isPrepared() && !t.isXAtransaction() ) {
                    try {
                        Message m = new Message();
                        m.writeUTF(t.getUserXid());
                        synchronized (m_inDoubtTxns) {
                            IClientContext cc = null;
                            try { cc = m_reg.getClient(owner); }
                            catch (EClientNotRegistered cnr) {
                                // cannot happen
                                throw new EAssertFailure("client not registered.",cnr);
                            }
                            m.setSubject("$SYS.TRANSACTION.IN-DOUBT"); 
                            // The solicitation carries the user xid. Its replies go to
                            // m_repHandler, and its tracking number becomes the key in
                            // m_inDoubtTxns.
                            Solicitation s = m_adminSession.directedSolicit
                                (cc.getId(),m,m_repHandler,
                                 0);
                            int tracking = s.getTracking();
                            if( (debugFlags & 0x1000) > 0) 
                               debug("Sent request to client " + owner + " for in doubt txn " + t.getUserXid() +
                                              ", tracking # is " + tracking  + " tid= " + t.getTid());
                            // The tracking number is recorded in the table and on the transaction,
                            // so cancelIndoubtRequestPending can later find and cancel the
                            // request.
                            m_inDoubtTxns.put(tracking, t);
                            t.setInDoubtReqPending(tracking);
                        }
                    } 
                    catch (ENetworkFailure enf) {
                        // Network failures are logged unless the broker is shutting down; the
                        // transaction keeps no pending request in that case.
                        if (!Broker.isInShutdown())
                           BrokerComponent.getComponentContext().logMessage(
                                 prAccessor.getString("STR263") + t.getTid() + ": " + enf.getMessage(),
                                 enf,
                                 Config.WARNING);
                    }
                    catch (IOException e) {
                        BrokerComponent.getComponentContext().logMessage(
                                 prAccessor.getString("STR263") + t.getTid() + ": " +e.getMessage(),
                                 e,
                                 Config.WARNING);
                    }
                }
            }
        }
        else if( (debugFlags & 0x1000) > 0) 
          debug("SendInDoubtReqs: Client " + owner + " has no in doubt txns " );
    }

    /**
     * Drops the pending solicitation job, if any, and returns the transaction registered under the
     * tracking number, or null.
     */
    Transaction removeInDoubtTxn(int tracking)
    {
        AgentAdminConnection conn = (AgentAdminConnection)m_adminSession.getConnection();
        // The int tracking number is widened without sign, so a tracking of -2 becomes job id
        // 4294967294.
        long jid = tracking & 0xFFFFFFFFL;
        // The job is removed only while it is still a Solicitation.
        if(conn.getJob(jid) instanceof Solicitation) {
            conn.removeJob(jid);
        }
        synchronized (m_inDoubtTxns) {
            return (Transaction)m_inDoubtTxns.remove(tracking);
        }
    }

    /**
     * True while the owner has at least one transaction that has not been removed.
     */
    boolean hasTxns(long clientId) {
        synchronized (m_txnOwnerIdx) {
            return m_txnOwnerIdx.get(clientId) != null;
        }
    }

    //--------------------------------
    // These are for the JMX mgmt facility.
    // Changes in the runtime state of the txnMgr
    // can cause ConcurrentModificationExceptions
    // in clients of these results; such clients
    // have to fetch a new result set.
    //--------------------------------

    Vector getTxnsOwnedBy(long ownerId)
    {
        return getTxnsBy(ownerId, m_txnOwnerIdx);
    }

    Vector getCompletedTxnsOwnedBy(long ownerId)
    {
        return getTxnsBy(ownerId, m_completedTxnOwnerIdx);
    }

    /**
     * Returns null when there is no index or no entry for the owner; otherwise returns a fresh
     * vector of the owner's transactions. No lock is taken on the index.
     */
    private Vector getTxnsBy(long ownerId, LongHashTable ht)
    {
        if (ht == null) {
            return null;
        }
        // the owner index maps each owner to a table of its transactions
        LongHashTable h = (LongHashTable)(ht.get(ownerId));
        // An owner with no entry yields null, not an empty vector.
        if (h == null) {
            return null;
        }
        Vector ret = new Vector();
        Enumeration e = h.elements();
        while (e.hasMoreElements()) {
            ret.addElement(e.nextElement());
        }
        return ret;
    }

    /**
     * Returns the owner's prepared transactions, XA ones included. The owner's inner table is
     * locked while it is read.
     */
    Vector getInDoubtTxns(long clientId)
    {
        Vector ret = new Vector();
        LongHashTable txns;
        synchronized (m_txnOwnerIdx) {
            txns = (LongHashTable)m_txnOwnerIdx.get(clientId);
        }
        if ( txns != null ) {
            synchronized (txns) {
                Enumeration e = txns.elements();
                Transaction t;
                while ( e.hasMoreElements() ) {
                    t = (Transaction)e.nextElement();
                    if (t.isPrepared())
                        ret.addElement(t);
                }
            }
        }
        return ret;
    }

    /**
     * Throws ETxnNotFound instead of returning null.
     */
    Transaction getTxn(int tid) throws ETxnNotFound
    {
      return getTxn(tid, false);
    }

    /**
     * With allowNullReturn true, an unknown tid returns null instead of throwing.
     */
    Transaction getTxn(int tid, boolean allowNullReturn) throws ETxnNotFound
    {
        Transaction t = (Transaction) m_txns.get(tid);
        if ( t == null && !allowNullReturn) 
        {
          throw new ETxnNotFound(tid);
        }
        return(t);
    }

    // --------------------
    //  Private Interface
    // --------------------

    private void addTxn(Transaction t) {
        // Removing first means a later add for the same tid, as in redoSync after redoBeginTxn,
        // replaces the earlier object.
        synchronized (m_txns) {
            m_txns.remove(t.getTid());
            m_txns.appendNoDup(t.getTid(), t);
        }
        long owner = t.getOwner();
        if(DEBUG) try {
           debug("####### addTxn() tid="+t.getTid()+
                          "owner("+owner+") appId="+m_reg.getClient(owner).getAppid());
        } catch (EClientNotRegistered ecnr) {
          debug("####### addTxn() tid="+t.getTid()+" owner("+owner+") not registered" , ecnr); 
        }

        // Completed transactions go only into the completed index and are not registered with the
        // XA resource manager.
        if (t.isCompleted()) {
            addToCompletedTxnOwnerIdx(t);
            return;
        }
        
        // Lookup and creation of the inner table take the lock separately, so two concurrent first
        // adds for one owner could each create a table.
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        if ( h == null ) {
            h = new LongHashTable();
            synchronized (m_txnOwnerIdx) {
                m_txnOwnerIdx.put(owner, h);
            }
        }

        // The inner table is written without the owner-index lock.
        h.put(t.getTid(), t);
        // Every non-completed transaction is registered, XA or not; isThereXid asks the manager
        // about xids.
        m_xaRM.addTransaction(t);
        if (DEBUG) debug("addTxn("+owner+") m_txnOwnerIdx="+m_txnOwnerIdx.toString()+"\n");
    }
    
    /**
     * Normal removal, which may clean up the owner's client context.
     */
    private void removeTxn(Transaction t)
    {
        removeTxn(t, true);
    }

    /**
     * Stops the watchdog, cancels any in-doubt request and removes the transaction from the owner
     * index. Recovery passes cleanupCC false because client contexts do not exist yet then.
     */
    private void removeTxn(Transaction t, boolean cleanupCC)
    {
        // Unregistering is repeated here so every removal path stops the watchdog.
        m_reg.getWatchDogThread().unregister(t);
        cancelIndoubtRequestPending(t);

        long owner = t.getOwner();
        LongHashTable h;
        synchronized (m_txnOwnerIdx) {
            h = (LongHashTable)m_txnOwnerIdx.get(owner);
        }

        // When the owner's last transaction leaves, the owner entry is removed and the owner's
        // context may be cleaned up.
        if ( h != null ) {
            h.remove(t.getTid());
            if ( h.isEmpty() ) {
                synchronized (m_txnOwnerIdx) {
                     m_txnOwnerIdx.remove(owner);
                }
                // cleanupClientContext may unregister the client through the registrar.
                if (cleanupCC)
                {
                  try {
                    IClientContext ownerCtx = m_reg.getClient(owner);
                    cleanupClientContext(ownerCtx);
                  } catch (EClientNotRegistered cnr) {}
                }
            }
        }
        //If this is an Xonce session, remove it from the normal table
        //and add it to the completed txns table, so as to have it available
        //later, even after the client's session death, for replaying.

        boolean isXonce = retrieveIsXonce (t);
        // A non-Xonce transaction leaves m_txns. An Xonce one stays there and is also indexed as
        // completed for replay.
        if(!isXonce)
           m_txns.remove(t.getTid());
        else
           addToCompletedTxnOwnerIdx(t);

        // Runs for both kinds, so a completed Xonce transaction no longer counts for isThereXid.
        m_xaRM.removeTransaction(t);
        removePreparedXAmsgs(t);
        if (DEBUG) debug("removeTxn("+owner+") m_txnOwnerIdx="+m_txnOwnerIdx.toString()+"\n");

    }

    /**
     * Does nothing unless the transaction has a pending in-doubt tracking number.
     */
    private void cancelIndoubtRequestPending(Transaction t)
    {
        Integer IDRtrack = t.getInDoubtReqTracking();
        if (IDRtrack != null) {
            t.cancelInDoubtReq();
            removeInDoubtTxn(IDRtrack.intValue());
        }        
    }

    /**
     * For a group-subscription member, hands pending guaranteed messages of group transactions
     * back to the group. It then unregisters the context if the context allows it.
     */
    private void cleanupClientContext(IClientContext ctx) {
        if (ctx == null)
            return;

        // The null check above already returned, so only the group-membership test matters here.
        if((ctx != null) && ctx.isGroupSubscriptionMember())
        {
            // Tracking numbers of group transaction messages still pending for this member.
            LongHashTable trackingnums = ctx.getGuarDoubtManager().clearPendingGroupTxnMessages();
            if(trackingnums != null)
            {
               // get the second-level subscription handle
               GroupSubscriptionClientContext groupcc = ctx.getGroupSubscriptionCC();

               try {
                   // Waits until the group context is no longer frozen. The finally block below
                   // unlocks it.
                   groupcc.waitForGroupCCUnfreeze(false);

                   for(Enumeration keys = trackingnums.keyList(); keys.hasMoreElements(); ) {
                      long tracking  = ((Long)keys.nextElement()).longValue();

                      // to avoid deadlock we must first synch the groupCC

                      IMgram pendingGuar = null;

                      // The group context is locked before the member context, and that order must
                      // be kept to avoid deadlock.
                      synchronized(groupcc.getSyncObj()) // lock it as a producer
                      {
                         pendingGuar = groupcc.getOutQueue().removePendingGuar(tracking);
                      }

                      // ctx.getSyncObj() locks a member context
                      synchronized (ctx.getSyncObj())
                      {
                          ctx.getGuarDoubtManager().removeMessageInDoubt(tracking);

                          ctx.getGuarDoubtManager().removePendingGroupTxnMessage(tracking);

                          IMgram memberPendingGuar = ctx.getOutQueue().removePendingGuar(tracking);

                          // The group's pending copy wins; the member's copy is used only when the
                          // group has none.
                          if (pendingGuar == null) pendingGuar = memberPendingGuar;

                          // the subscription handles have to be removed too

                          ctx.getOutQueue().removeGroupSubGuarPending(tracking);
                      } // synchronized (ctx.getSyncObj())

                      // A durable member first has its durable tracker adjusted, with false for a
                      // rejected transaction, and the message is then saved back to the group.
                      if (pendingGuar != null)
                      {
                         // with "false" the durable cc tracker is adjusted for rejection of a txn
                         if (ctx.isDurable())
                             groupcc.adjustDurableCCTracker(pendingGuar, false);

                         groupcc.doGroupMessageSave(pendingGuar, null, true, true, true);
                      }

                   } // endfor
               } catch (InterruptedException ie) {
                   // Restores the interrupt flag, so callers further up still see the
                   // interruption.
                   Thread.currentThread().interrupt();
               } finally  {
                   groupcc.unlockGroupCC();
               }
            } // if
        }
        // Unregistration runs with the context locked and always unlocks it.
        if (ctx.okToUnregister()){
            ctx.lock();
            try{
                m_reg.checkUnregister(ctx);
            } finally{
                ctx.unlock();
            }
        }
    }

    /**
     * Adds the transaction under its owner in the completed index, creating the owner's table on
     * first use.
     */
    void addToCompletedTxnOwnerIdx(Transaction t) {
        long owner = t.getOwner();
        LongHashTable h = null;
        synchronized (m_completedTxnOwnerIdx) {
            h = (LongHashTable)m_completedTxnOwnerIdx.get(owner);
        }
        if (h == null) {
            h = new LongHashTable();
            synchronized (m_completedTxnOwnerIdx) {
                m_completedTxnOwnerIdx.put(owner, h);
            }
        }
        h.put(t.getTid(), t);
      }

    /**
     * Queued to the async commit thread, which then publishes an idle-timeout notice to the owner.
     */
    void addTimeOutOp(Transaction txn)
    {
        doAsyncOp(txn, TIMEOUT);
    }

    // ---------------
    //  FILE CHANNEL
    // ---------------

    /**
     *  Performs a flush of a file channel.
     *  Queued to a flush thread
     */
    void flush(Transaction t)
    {
        // The flush runs on one of the flush threads and does not block the caller.
        doAsyncFlushOp(t, FLUSH);
    }


    /**
     * Queues the request for the request threads after the Xonce arrival hook has run.
     */
    void processTxnOp(IMgram request)
    {
        doRequestOp(request);
    }

    /**
     *  Queues a sync op to the async commit thread
     *  and waits until it has been processed.
     */
    void flush()
        throws InterruptedException
    {
        // A SYNC op has no transaction. The caller returns once the async commit thread has
        // reached it and marked it completed.
        TxnAsyncOp op = doAsyncOp(null, SYNC);
        synchronized (op) {
            // The loop also stops when the current thread has its interrupt flag set.
            while (!op.isCompleted() && !Thread.currentThread().isInterrupted())
            {
                op.wait();
            }
        }
    }

    // ------------
    //  Recovery
    // ------------

    void writeSyncRecords()
    throws ECannotFlushEvents
    {
        // The transactions are copied under the m_txns lock, and the sync records are written
        // after it is released.
        LinkedList txnlist = new LinkedList();
        synchronized (m_txns) {
            appendTxnsElements(txnlist);
        }

        Enumeration enu = txnlist.elements();
        
        int count=0;

        while ( enu.hasMoreElements() )
        {
            ((Transaction)enu.nextElement()).writeSyncRecord();
            ++count;
        }

        if(DEBUG1) debug("Wrote " + count + " sync events");
    }


    /**
     *  The following 'redoXxx' calls are used to restore
     *  internal state during recovery.
     */

    void redoBeginTxn(TxnBeginEvt evt)
    {
        // Rebuilds a non-XA transaction from its begin record, including the previous tid of a
        // chain.
        redoBeginTxn(evt.getTid(), evt.getPreviousTid(), evt.getUid(), evt.getAppid(), evt.getRequestId());
    }

    /**
     * The true flag marks the transaction as recovered, unlike the live beginTxn path.
     */
    private void redoBeginTxn(int tid, int previousTid, String uid, String appid, long requestId)
    {
        debugRedoBeginTxn(tid);

        // The owner id is rebuilt from uid and appid, just as on the live path.
        Transaction t = new Transaction(tid, AddrUtil.stringToClientId(uid,appid),uid,appid,true);
        t.setRequestId(requestId);

        populatePrevNextAndAddTxn(t, previousTid);
    }

    /**
     * Sets the previous tid, links the predecessor forward and then adds the transaction.
     */
    private void populatePrevNextAndAddTxn(Transaction txn, int previousTid)
    {
        txn.setPreviousTid(previousTid);
        setNextChainedTransactionLink(txn);

        addTxn(txn);
    }

    /**
     * Rebuilds an XA transaction from its global begin record.
     */
    void redoBeginTxn(GlobalTxnBeginEvt evt)
    {
        redoBeginTxn(evt.getTid(), evt.getUid(), evt.getAppid(), evt.getXid(), evt.getRequestId());
    }
    
    /**
     * No chain link is made for XA transactions.
     */
    private void redoBeginTxn(int tid, String uid, String appid, Object xid, long requestId)
    {
        debugRedoBeginTxn(tid);

        Transaction t = new Transaction(tid, AddrUtil.stringToClientId(uid,appid),
                uid, appid, xid, true);
        t.setRequestId(requestId);

        addTxn(t);
    }

    /**
     * Besides the debug output, advances m_nextTid past the replayed tid.
     */
    private void debugRedoBeginTxn(int tid)
    {
        retrieveNextTid(tid);
        
        if( (debugFlags & 0x1000) > 0) debug("redoBeginTxn tid= " + tid);
    }

    /**
     * Rebuilds a whole transaction from a sync record and replaces any earlier object with the
     * same tid.
     */
    void redoSync(SyncTxnEvt evt, boolean cloneAcks)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);

        if( (debugFlags & 0x1000) > 0) debug("redoSync tid= " + evt.getTid() + " state= " + evt.getState());

        Transaction txn = new Transaction(evt, cloneAcks);

        addTxn(txn);
        // The link is made after the add, using the previous tid carried in the sync record.
        setNextChainedTransactionLink(txn);
    }
  
    /**
     * Replays a commit. An unknown tid is ignored.
     */
    void redoCommit(TxnCommitEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);

        if( (debugFlags & 0x1000) > 0) debug("redoCommit tid= " + tid);
        try {
            Transaction t = getTxn(tid);
            t.redoCommit(evt);

            // false skips client-context cleanup.
            removeTxn(t, false); // can't lock cc's yet - the cc is not yet instantiated
	    if(DEBUG) debug("redoCommit: removed transaction " + t + " seqno= " + t.getLastMsgSeqNo());
        }
        catch (ETxnNotFound enf) {  }
    }

    
    /**
     * Replays a precommit. An unknown tid is ignored.
     */
    void redoPrecommit(TxnPrecommitEvt evt, boolean cloneAcks)
    {
        int tid = evt.getTid();
        if( (debugFlags & 0x1000) > 0) debug("redoPreCommit tid= " + tid);
        retrieveNextTid(tid);

        try {
            getTxn(tid).redoPrecommit(evt, cloneAcks);
        }
        catch (ETxnNotFound enf) {  }
    }

    /**
     * Replays a prepare. An unknown tid is ignored.
     */
    void redoPrepare(TxnPrepareEvt evt, boolean cloneAcks)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);

        try {
            getTxn(tid).redoPrepare(evt, cloneAcks);
        }
        catch (ETxnNotFound enf) {  }
    }
    /**
     * Replays an XA join. An unknown tid is ignored.
     */
    void redoJoin(GlobalTxnJoinEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);
        
        try {
            getTxn(tid).redoJoin(evt);
        }
        catch (ETxnNotFound enf) {}
    }
    
    /**
     * Replays an XA end. An unknown tid is ignored.
     */
    void redoEnd(GlobalTxnEndEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);
        
        try {
            getTxn(tid).redoEnd(evt);
        }
        catch (ETxnNotFound enf) { }
    }

    /**
     * Replays an XA suspend. An unknown tid is ignored.
     */
    void redoSuspend(GlobalTxnSuspendEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);
        
        try {
            getTxn(tid).redoSuspend(evt);
        }
        catch (ETxnNotFound enf) {  }
    }

    /**
     * Replays an XA resume. An unknown tid is ignored.
     */
    void redoResume(GlobalTxnResumeEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);
        
        try {
            getTxn(tid).redoResume(evt);
        }
        catch (ETxnNotFound enf) {  }
    }

    /**
     * Replays an abort and removes the transaction without client cleanup.
     */
    void redoAbort(TxnAbortEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);

        if( (debugFlags & 0x1000) > 0) debug("redoAbort tid= " + tid);

        try {
            Transaction t = getTxn(tid);
            t.redoAbort(evt);

            // no cc yet...
            removeTxn(t, false);
	    if(DEBUG) debug("redoAbort: removed transaction " + t + " seqno= " + t.getLastMsgSeqNo());
        }
        catch (ETxnNotFound enf) {  }
    }

    /**
     * Replays the start of an abort. The transaction stays in the tables.
     */
    void redoAbortBegin(TxnAbortBeginEvt evt)
    {
        int tid = evt.getTid();
        retrieveNextTid(tid);

        if( (debugFlags & 0x1000) > 0) debug("redoAbortBegin tid= " + tid);

        try {
            Transaction t = getTxn(tid);
            t.redoAbortBegin(evt);
	    if(DEBUG) debug("redoAbortBegin: removed transaction " + t + " seqno= " + t.getLastMsgSeqNo());
        }
        catch (ETxnNotFound enf) {  }
    }
    
   
    /**
     * Only raises the counter. With m_nextTid 10, a replayed tid 41 sets it to 42, while a later
     * tid 7 leaves it at 42.
     */
    private void retrieveNextTid(int tid)
    {
        if (tid >= m_nextTid) {
            m_nextTid = tid+1;
        }
    }

    /**
     * Restores the no-dup commit fields from the log record. Any failure, including an unknown
     * tid, is only logged.
     */
    void redoNoDupCommitBeg(NoDupCommitBegEvt evt)
    {
        try
        {
            Transaction txn = getTxn(evt.getTid());
            evt.startNoDupCommit(txn);
        }
        catch(Exception excep)
        {
            BrokerComponent.getComponentContext().logMessage(excep,Config.WARNING);
        }
    }

    /**
     * Replays a reply acknowledgement through the same path as a live one.
     */
    void redoReplyAck(ReplyAckEvt evt)
    {
        processReplyAck(evt.getId(), evt.getRequestId());
    }

    /**
     * After processing all events from the log, we need to check the
     * state of any txn-wrapped messages
     *
     * @param tid  The txn corresponding to this messsage
     * @param m    The message
     * @return int One of:
     * RECOVERY_STATE_COMMITTED, RECOVERY_STATE_UNDO, RECOVERY_STATE_PENDING,
     * RECOVERY_STATE_PRECOMMITTED or RECOVERY_STATE_NOTFOUND
     */
    int resolveRecoveredMsg(int tid, IMgram m)
    {
        // The checks are ordered. Prepared gives PENDING, then precommitted gives PRECOMMITTED,
        // then committed gives COMMITTED. An unknown tid gives NOTFOUND, and any other state gives
        // UNDO.
        Transaction tx = null;

        try {
            tx = getTxn(tid);
            // if the txn is prepared, the client retains control of it.
            if (tx.isPrepared())  return RECOVERY_STATE_PENDING ;
            // A precommitted transaction is recommitted later in finishRecovery, so its messages
            // are reported apart from committed ones.
            if (tx.isPrecommitted()) return RECOVERY_STATE_PRECOMMITTED;
            if (tx.isCommitted()) return RECOVERY_STATE_COMMITTED;
            // Unfinished work is kept pending for Xonce owners, whose request can be replayed, and
            // undone for all others.
            if ( tx.isNew() || tx.isEnded() || tx.isSuspended() || tx.isInNoDupCommitBeg()) {
                boolean isXonce = retrieveIsXonce(tx);
                if(isXonce) {
                    return RECOVERY_STATE_PENDING;
                } else {
                    return RECOVERY_STATE_UNDO;
                }
            }
            if ((debugFlags & 0x1000) > 0)
                     debug("resolveRecoveredMsg: tid= " + tx.getTid() +
                                    " txstate= " + tx.getStatus());
            return RECOVERY_STATE_UNDO;
        }
        catch (ETxnNotFound etxnf) {
            return RECOVERY_STATE_NOTFOUND;
        }
    }

    /**
     * False when the owner is not registered.
     */
    private boolean retrieveIsXonce(Transaction tx) {
        boolean isXonce = false;
        try
        {
            IClientContext ownerCtx = m_reg.getClient(tx.getOwner());
            isXonce = ownerCtx.isXOnce();
        } catch (EClientNotRegistered cnr)
        {
            // handled via default false
        }
        return isXonce;
    }

    /**
     * An unknown tid is ignored and logged only under DEBUG when the sequence number is positive.
     */
    public void setRecoveredTxSeqno(int tid, int tidpubseqno)
    {
        try {
            getTxn(tid).setLastMsgSeqNo(tidpubseqno);
        }
        catch (ETxnNotFound etxnf) {
            if(DEBUG && tidpubseqno > 0) debug("setRecoveredTxSeqno tid not found; tid= " + tid + " tidseqno= " + tidpubseqno);        }
      
    }

    /**
     * Decides, once after log replay, the fate of every transaction. It returns how many
     * precommitted transactions were queued for recommit.
     */
    int finishRecovery()
        throws InterruptedException
    {
        LinkedList txnlist = new LinkedList();
        int count=0;
        int precommitted = 0;
        int undone = 0;
        int prepared = 0;
        int completed = 0;

        // Replicated transaction files are closed before any transaction is examined.
        ReplicationManager repMgr = m_reg.getReplicationManager();
        if(repMgr != null){
            repMgr.getTxnFileReplicationMgr().closeAllReplicatedFiles();
        }
        
        // The transactions are copied under the lock, because the loop below removes entries from
        // m_txns.
        synchronized (m_txns) {
            appendTxnsElements(txnlist);
        }

        Enumeration enu = txnlist.elements();
        IClientContext cc = null;
        boolean xoClient = false;
        while (enu.hasMoreElements())
        {
            Transaction t = (Transaction) enu.nextElement();
            ++count;

            // cc is reset for every transaction, so an unregistered owner never inherits the
            // previous owner's context.
            try { cc = m_reg.getClient(t.getOwner()); } catch(EClientNotRegistered cnr) { cc = null; }
            xoClient = (cc != null && cc.isXOnce());
            // For an Xonce owner, a transaction with a live request id that is not mid no-dup
            // commit has its request re-registered with the client context.
            if (xoClient && t.isInNoDupCommitBeg() == false &&
                t.getRequestId() != 0)
            {
                cc.rcvdXORequest(t.getRequestId(), null);
            }

            // Precommitted transactions get their runtime state restored and are queued as
            // RECOMMIT on the async commit thread.
            if (t.isPrecommitted()) {
                t.initializeRuntimeState();
                doAsyncOp(t,RECOMMIT);
                ++precommitted;
                if ((debugFlags & 0x1000) > 0) debug("finishRecovery: enqueued Precommitted transaction for recommit " + t + " seqno= " + t.getLastMsgSeqNo());
                
            }
	        else if ( ! (t.isAborted() || t.isCommitted()) ) {
                // A no-dup commit that was begun but not finished has its database record deleted
                // and the begin undone. An Xonce owner keeps the transaction; otherwise it is
                // undone and removed. When the database is disabled, nothing is done.
                if (t.isInNoDupCommitBeg()) { // We are not yet committed wrt the database, so undo
                                              // the fact that we were even beginning to do a nodup
                                              // commit
                    if (NoDupDetectDb.isEnabled())
                    {
                        try
                        {
                            if (m_ndConnection == null)
                                m_ndConnection = NoDupDetectDb.getConnection();
                            m_ndConnection.delete(t.getNoDupCommitId(), 
                                                  t.getNoDupTimestamp());
                                                  t.undoNoDupCommitBegin();
                            if (xoClient) t.initializeRuntimeState();
                            else undone = removeUndoneTransaction(t, undone);
                        }
                        catch(Exception excep)
                        {
                            BrokerComponent.getComponentContext().logMessage(excep,Config.WARNING);
                        }
                    }
                }

                else if (t.isEnded() || t.isSuspended() || t.isNew()) {
                    // base undo decision on whether this is an xo client
                    if (xoClient) {
                        // ck for possibly truncated txn file; throws exception if trouble found
                        t.checkForGoodTxnFileContent();
                        // With tte -1, buildRecoveredReply computes a ttl of -1 minus the current
                        // time, which is negative and therefore clamped to 0.
                        long tte = -1;
                        IMgram reply = buildRecoveredReply(t, tte, t.getTid(), cc.getChannel());
                        cc.prepareXOReply(t.getRequestId(), reply);
                        startWatchdog(t);
                        t.initializeRuntimeState();
                    } else {
                        // cleanup the BUFFERED tx
                        undone = removeUndoneTransaction(t, undone);
                    }
                }
                else if (t.isPrepared()) {
                    // An Xonce owner gets a reply prepared from the stored reply status, tid and
                    // request id.
                    if (xoClient) {
                        IMgram reply = MgramFactory.getMgramFactory().
                           buildTxnReply(t.getReplyStatus(), t.getTid(), 
                                         (int)t.getRequestId(), cc.getChannel());
                        cc.prepareXOReply(t.getRequestId(), reply);
                    }

                    // Only prepared XA transactions are recorded in m_preparedXAmsgTable; the call
                    // checks this itself.
                    addPreparedXAmsgs(t);
                    t.initializeRuntimeState();
                    ++prepared;
                    if ((debugFlags & 0x1000) > 0) debug("finishRecovery: prepared transaction " + t + " seqno= " + t.getLastMsgSeqNo());                
                }
                else
                    throw new EAssertFailure("Can't finish recovery of txn - unrecognized state " + t.getStatus() + ", tid " + t.getTid());
            }
            else {
                // we might need to do some more work for xo client
                if (xoClient) {
                    // An unchained completed transaction gets its reply with tid -1.
                    if (t.getChained() == false) {
                        IMgram reply = MgramFactory.getMgramFactory().
                           buildTxnReply(t.getReplyStatus(), -1, 
                                         (int)t.getRequestId(), cc.getChannel());
                        cc.prepareXOReply(t.getRequestId(), reply);
                    }
                    else if (t.getNextTid() == INVALID_TID) {
                        // A chained completed transaction with no successor gets a follow-on
                        // transaction begun runtime-only, inside a pushed RequestContext. The
                        // reply carries the new tid.
                        try {
                            RequestContext.push(true, (int)t.getRequestId(), false);
                            RequestContext.setReplyStatus(t.getReplyStatus());
                            // Passing this tid as the previous tid links the new transaction as
                            // its successor.
                            int nextTid = internalBeginTxn(true, t.getTid(), t.getOwnerUid(), t.getOwnerAppid());
                            long tte = -1;
                            IMgram reply = buildRecoveredReply(t, tte, nextTid, cc.getChannel());
                            cc.prepareXOReply(t.getRequestId(), reply);
                        } 
                        finally {
                            RequestContext.pop();
                        }
                    }
                }

                // remove the completed transaction
		        removeTxn(t);
		        ++completed;
		        if ((debugFlags & 0x1000) > 0) debug("finishRecovery: removing completed transaction " + t + " state= " + t.getStatus() + " seqno= " + t.getLastMsgSeqNo());
            }
        }
        
        if(DEBUG1)
        {
            debug("TransactionManager.finishRecovery: transactions after log replay = " 
                                          + count);

            debug("TransactionManager.finishRecovery: completed = " 
                                          + completed);

            debug("TransactionManager.finishRecovery: to be recommitted = " 
                                          + precommitted);

            debug("TransactionManager.finishRecovery: undone (discarded) = " 
                                          + undone);

            debug("TransactionManager.finishRecovery: prepared = " 
                                          + prepared);
        }

        // Only the precommitted count is returned; the other counts are only logged.
        return precommitted;
    }

    /**
     * Undoes and removes the transaction, and returns the counter plus one for the caller to
     * store.
     */
    private int removeUndoneTransaction(Transaction t, int undoneParam) {
        int undone = undoneParam;
        t.undo();
        removeTxn(t);
        ++undone;
        if ((debugFlags & 0x1000) > 0) debug("finishRecovery: removing undone transaction " + t + " state= " + t.getStatus() + " seqno= " + t.getLastMsgSeqNo());
        return undone;
    }

    /**
     * A stored status of 13 yields an active reply carrying a ttl; any other status yields a plain
     * reply. For example, with tte 5000 ms ahead of now the ttl is 5000, and with tte in the past
     * it is 0.
     */
    private IMgram buildRecoveredReply(Transaction t, long tte, int nextTid, int channel) {
        IMgram reply;
        if (t.getReplyStatus() == 13)
        {
            long ttl = tte - System.currentTimeMillis();
            if (ttl < 0) ttl = 0L;
            reply = MgramFactory.getMgramFactory().buildTxnActiveReply(ttl, nextTid, 
                                                                       (int)t.getRequestId(), 
                                                                       channel);
        }
        else 
        {
            reply = MgramFactory.getMgramFactory().
               buildTxnReply(t.getReplyStatus(), nextTid, 
                             (int)t.getRequestId(), channel);
        }
        return reply;
    }

    // Hashtable associates tids (Integers) with hashtables containing tracking numbers (Longs):
    // each internal hashtable stores the serverside queue for each of its associated trackingnumber objects)
    private Hashtable m_preparedXAmsgTable = null;

    /**
     * Registers the message tracking table of a prepared XA transaction under its tid. The outer
     * table is created on first use.
     */
    private void addPreparedXAmsgs(Transaction txn)
    {
        if (DEBUG1) debug("############# in addPreparedXAmsgs ");
        // Non-XA or unprepared transactions are ignored.
        if(txn.isXAtransaction() && txn.isPrepared()) {
            if(m_preparedXAmsgTable == null) m_preparedXAmsgTable = new Hashtable();
            Integer tidObj = new Integer(txn.getTid());
            Hashtable preparedMsgs = txn.getMsgTrackings();
            m_preparedXAmsgTable.put(tidObj, preparedMsgs);
        }
    }

    /**
     * Nothing happens if no prepared XA transaction was ever recorded.
     */
    private void removePreparedXAmsgs(Transaction txn)
    {
        if (m_preparedXAmsgTable == null) return;

        m_preparedXAmsgTable.remove(new Integer(txn.getTid()));
    }
    
    /**
     * Searches every prepared XA transaction's tracking table. At the first match, the local queue
     * name is stored as the value for that tracking number and true is returned.
     */
    boolean isMsgInPreparedXATxn(long tracking, String localQname)
    {
        if(m_preparedXAmsgTable == null) return false;
        
        boolean msgIsInDoubt = false;
        Long trackingObj = new Long(tracking);
        Enumeration enu = m_preparedXAmsgTable.elements();
        while(enu.hasMoreElements())
        {
            Hashtable preparedMsgs = (Hashtable)enu.nextElement();
            if(preparedMsgs == null) continue;
            // Writing the queue name at the match lets getLocalQueueName return it later for that
            // tid and tracking number.
            if(preparedMsgs.containsKey(trackingObj))
            {
                msgIsInDoubt = true;
                
                // remember the local queue name of the in-doubt message
                preparedMsgs.put(trackingObj, localQname);

                if (DEBUG1) debug("localQueueName = " + localQname);
                break;
            }
        }
        if (DEBUG1) debug("tracking = " + tracking + " isMsgInDoubt = " + msgIsInDoubt);
        
        return msgIsInDoubt;
    }

    /**
     * Returns null when there is no table, no entry for the tid, or no name stored for the
     * tracking number.
     */
    String getLocalQueueName(int tid,  long tracking)
    {
        if(m_preparedXAmsgTable == null) return null;

        Hashtable trackingTable = (Hashtable)m_preparedXAmsgTable.get(new Integer(tid));
        if (trackingTable == null) return null;

        return (String)trackingTable.get(new Long(tracking));
    }

    // -------------------------
    // JMX related methods
    // -------------------------

    void writeTxnInfo(DataOutput out, boolean preparedOnly) throws IOException
    {
        // The list is copied under the m_txns lock, and the admin info is written without it.
        LinkedList txnlist = new LinkedList();
        synchronized (m_txns) {
            appendTxnsElements(txnlist);
        }

        Transaction t = null;
        Enumeration enu = txnlist.elements();
        while ( enu.hasMoreElements() )
        {
            t = (Transaction)enu.nextElement();
            if (t == null) 
                break;
            if (preparedOnly && !t.isPrepared())
                continue;
            // Completed transactions kept for replay are never written.
            if(t.isCompleted())
                continue;
            t.writeAdminInfo(out);
        }
    }

    /**
     * The caller must hold the m_txns lock.
     */
    private void appendTxnsElements(LinkedList txnlist) {
        Enumeration enu = m_txns.elements();
        while (enu.hasMoreElements()) {
            txnlist.append(enu.nextElement());
        }
    }

    // -------------------------
    //  Request/reply handling
    // -------------------------

    void processRequestReply(IMgram request)
    {
        // Type 8 is the plain request and type 26 the extended one. Other types are logged as
        // unexpected.
        switch (request.getType())
        {
        case 8: // txn request
            processRequest(request);
            break;
        case 26: // extended txn request
            try {
                processExtendedTxnRequest(request);
            }
            catch (EXAInvalidOperationException invalidOp) {
                BrokerComponent.getComponentContext().logMessage("invalid XA operation in EXTENDED_TXN_REQUEST_TYPE case: " + invalidOp.getMessage(), invalidOp, Config.WARNING);
            }
            break;
        default:
        {
            EUnexpectedMgram unexpected = new EUnexpectedMgram(request);
            BrokerComponent.getComponentContext().logMessage("unexpected request Mgram in processRequestReply: " + unexpected.getMessage(), unexpected, Config.WARNING);
            break;
        }
        }
    }

    /**
     * Each subtype runs inside a RequestContext built from the handle and always popped. Subtypes
     * not listed are ignored with no reply.
     */
    private void processRequest(IMgram request)
    {
        ITXNRequestHandle handle = request.getTXNRequestHandle();
        int requestType = handle.getType();
        try {
            // Xonce flag, reply tracking and chained flag become visible to everything called
            // below, such as the begin logging and the reply status handling.
            RequestContext.push(handle.isXonce(), handle.getReplyTracking(), handle.isChained());
            if (requestType == MgramConstants.TX_REQUEST_COMMIT_SUBTYPE)
                processCommitRequest(handle);
            else if (requestType == MgramConstants.TX_REQUEST_COMMIT_NO_DUP_SUBTYPE ||
                     requestType == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE)
                processCommitNoDupRequest(handle);
            else if (requestType == MgramConstants.TX_REQUEST_ABORT_SUBTYPE)
                processAbortRequest(handle);
            else if (requestType == MgramConstants.TX_REQUEST_BEGIN_SUBTYPE)
                processBeginRequest(handle);
            else if (requestType == MgramConstants.TX_REQUEST_UPDATE_CHANNEL_NO_DUP_SUBTYPE)
                processUpdateNoDupRequest(handle);
            else if (requestType == MgramConstants.TX_REQUEST_DELETE_CHANNEL_NO_DUP_SUBTYPE)
                processDeleteNoDupRequest(handle);
        }
        finally {
            RequestContext.pop();
        }
    }

    /**
     * An unregistered client or a failed begin is logged and no reply is sent. Otherwise the reply
     * carries the new tid.
     */
    private void processBeginRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        IClientContext clientCtx = null;
        int tid = INVALID_TID;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        // Any exception is caught, so the InterruptedException of beginTxn is only logged.
        try {
            tid = beginTxn(clientCtx.getUid(), clientCtx.getAppid());
            status = Config.TXN_SUCCESS;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, tid, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Known failures still get a reply with their status. newTx stays 0 unless the abort succeeds
     * and the request is chained.
     */
    private void processAbortRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        IClientContext clientCtx = null;
        int newTx = 0;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        try {
            abort(handle.getTID(), AddrUtil.clientIdToUid(handle.getClientId()));
            status = Config.TXN_SUCCESS;
            // The follow-on transaction is started only after a successful abort.
            if (handle.isChained())
                newTx = m_reg.getTransactionMgr().beginTxn(clientCtx.getUid(), clientCtx.getAppid());
        }
        catch (ETxnNotFound etxnf) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError esequ) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (ETxnAccessViolation eav) {
            status = Config.TXN_ACC_VIOL;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, newTx, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Runs the no-dup commit and maps its result or exception to a reply status. commitSuccess or
     * aborted decide whether a chained follow-on transaction is begun.
     */
    private void processCommitNoDupRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        boolean commitSuccess = false;
        boolean aborted = false;
        long activeTTL = 0;
        try {
            // Plain commits use TXN_COMPLETE and an empty channel id; only the channel subtype
            // reads state and id from the handle.
            int state = CommitResult.TXN_COMPLETE;
            String channelId = "";
            boolean isChannel = false;
            if (handle.getType() == MgramConstants.TX_REQUEST_COMMIT_CHANNEL_NO_DUP_SUBTYPE) {
                state = handle.getChannelState();
                channelId = handle.getChannelID();
                isChannel = true;
            }
            CommitResult result = commit(handle.getTID(), AddrUtil.clientIdToUid(handle.getClientId()),
                                         handle.getTransactionId(), handle.getLifespan(),
                                         isChannel, state, channelId);
            // An unlisted result leaves status TXN_SUCCESS with both flags false, so no follow-on
            // is begun.
            switch (result.getResult())
            {
            case CommitResult.TXN_SUCCESS:
                status = Config.TXN_SUCCESS;
                commitSuccess = true;
                break;
            case CommitResult.TXN_ACTIVE:
                status = 13;
                // With a result timestamp 3000 ms ahead of the current time, activeTTL is 3000.
                activeTTL = result.getTimeStamp() - System.currentTimeMillis();
                aborted = true;
                break;
            case CommitResult.TXN_COMPLETE:
                status = Config.TXN_INDEX_ALREADY_EXISTS;
                aborted = true;
                break;
            default:
                break;
            }
        }
        catch (EDatabaseException ed) {
            status = Config.TXN_DATABASE_EXCEPTION;
            aborted = true;
        }
        catch (EInvalidConfiguration eic) {
            status = Config.TXN_INDICES_NOT_SUPPORTED;
            aborted = true;
        }
        catch (IllegalArgumentException ia) {
            status = Config.TXN_INVALID_DATA;
            aborted = true;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (ETxnAborted etx) {
            status = Config.TXN_ABORT;
        }
        catch (ETxnAccessViolation etx) {
            status = Config.TXN_ACC_VIOL;
        }
        catch (EGeneralException egen) {
            status = Config.TXN_REQDATA_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }

        // Lookup, transaction, sequence, access and general errors leave both flags false, so the
        // reply carries INVALID_TID.
        int newTx = INVALID_TID;
        try {
            IClientContext clientCtx = m_reg.getClient(handle.getClientId());
            // A chained request gets a new transaction after a success or an abort.
            if ((commitSuccess || aborted) && handle.isChained())
                newTx = m_reg.getTransactionMgr().beginTxn(clientCtx.getUid(), clientCtx.getAppid());
            IMgram reply;
            // Status 13 gets the active reply with the ttl; all others get a plain reply.
            if (status == 13)
                reply = MgramFactory.getMgramFactory().buildTxnActiveReply(activeTTL, newTx, handle.getReplyTracking(), clientCtx.getChannel());
            else
                reply = MgramFactory.getMgramFactory().buildTxnReply(status, newTx, handle.getReplyTracking(), clientCtx.getChannel());
            clientCtx.sendReply(handle.getReplyTracking(), reply);
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
        }
    }

    /**
     * Maps a plain commit's exceptions to statuses. Other exceptions are logged without a reply.
     */
    private void processCommitRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            commit(handle.getTID(), AddrUtil.clientIdToUid(handle.getClientId()));
            status = Config.TXN_SUCCESS;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (ETxnAborted etx) {
            status = Config.TXN_ABORT;
        }
        catch (ETxnAccessViolation etx) {
            status = Config.TXN_ACC_VIOL;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        postCommit(handle.getClientId(), handle.getTID(), status, handle.isChained(), handle.getReplyTracking(), null);
    }

    /**
     * Sends the reply for a commit. On success of a chained request it first begins the follow-on
     * transaction, XA when an xid is given and otherwise chained to the committed tid.
     */
    private void postCommit(long clientId, int tid, short status, boolean chained, int replyTracking, Object xid)
    {
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(clientId);
        }
        catch (EClientNotRegistered cnr) {
            return;
        }
        int newTx = 0;
        // Only a successful chained commit starts a new transaction; otherwise the reply carries
        // tid 0.
        if (status == Config.TXN_SUCCESS && chained) {
            String uid = clientCtx.getUid();
            String appid = clientCtx.getAppid();
            try {
                // The non-XA follow-on gets the committed tid as its previous tid, and the XA
                // follow-on reuses the same xid.
                if (xid == null)
                    newTx = beginTxn(tid, uid, appid);
                else
                    newTx = beginTxn(uid, appid, xid);
            }
            catch (InterruptedException ie) {
                BrokerComponent.getComponentContext().logMessage(ie,Config.WARNING);
                Thread.currentThread().interrupt();
                return;
            }
            catch (EXADuplicateXidException dup) {
                BrokerComponent.getComponentContext().logMessage(dup,Config.WARNING);
            }
        }
        // A duplicate xid is logged and still answered with newTx 0. An interrupt returns before
        // this point, so no reply is sent.
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, newTx, replyTracking, clientCtx.getChannel());
        clientCtx.sendReply(replyTracking, reply);
    }

    /**
     * XA commit. Failures are mapped to statuses, and the reply goes through postCommit with the
     * xid for chaining.
     */
    private void processXACommit(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            commitTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (ETxnAborted etx) {
            status = Config.TXN_ABORT;
        }
        catch (ETxnAccessViolation etx) {
            status = Config.TXN_ACC_VIOL;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        postCommit(handle.getClientId(), handle.getTID(), status, handle.isChained(), handle.getReplyTracking(), handle.getXid());
    }

    /**
     * Updates a channel record in the no-dup database. The result goes through retrieveStatus, and
     * the reply carries INVALID_TID.
     */
    private void processUpdateNoDupRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
            // With the database disabled, the reply status is TXN_INDICES_NOT_SUPPORTED and no
            // update is made.
            if (NoDupDetectDb.isEnabled()) {
                if (m_ndConnection == null)
                    m_ndConnection = NoDupDetectDb.getConnection();
                int result = m_ndConnection.updateChannelRecord(handle.getTransactionId(), handle.getLifespan(),
                                                                handle.getChannelState(), handle.getChannelID());
                status = retrieveStatus(result);
            }
            else {
                status = Config.TXN_INDICES_NOT_SUPPORTED;
            }
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        catch (EDatabaseException ed) {
            status = Config.TXN_DATABASE_EXCEPTION;
        }
        catch (EInvalidConfiguration eic) {
            status = Config.TXN_INDICES_NOT_SUPPORTED;
        }
        catch (IllegalArgumentException ia) {
            status = Config.TXN_INVALID_DATA;
        }
        catch (EGeneralException egen) {
            status = Config.TXN_REQDATA_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Deletes a channel record in the no-dup database, with the same status mapping and reply as
     * the update path.
     */
    private void processDeleteNoDupRequest(ITXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
            if (NoDupDetectDb.isEnabled()) {
                if (m_ndConnection == null)
                    m_ndConnection = NoDupDetectDb.getConnection();
                int result = m_ndConnection.deleteChannelRecord(handle.getTransactionId(), handle.getChannelID());
                status = retrieveStatus(result);
            }
            else {
                status = Config.TXN_INDICES_NOT_SUPPORTED;
            }
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        catch (EDatabaseException ed) {
            status = Config.TXN_DATABASE_EXCEPTION;
        }
        catch (EInvalidConfiguration eic) {
            status = Config.TXN_INDICES_NOT_SUPPORTED;
        }
        catch (IllegalArgumentException ia) {
            status = Config.TXN_INVALID_DATA;
        }
        catch (EGeneralException egen) {
            status = Config.TXN_REQDATA_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    // a result of 0 from the no-dup database maps to reply status 15, anything else to 0
    private static short retrieveStatus(int result)
    {
        // The initial TXN_SUCCESS is always overwritten by one of the two branches.
        short status = Config.TXN_SUCCESS;
        if (result == 0)
            status = 15;
        else
            status = Config.TXN_SUCCESS;
        return status;
    }

    /**
     * Dispatches XA operations 0 to 7 within a pushed RequestContext. Any other op throws after
     * the finally block pops the context.
     */
    private void processExtendedTxnRequest(IMgram request)
        throws EXAInvalidOperationException
    {
        IExtendedTXNRequestHandle handle = request.getExtendedTXNRequestHandle();
        try {
            RequestContext.push(handle.isXonce(), handle.getReplyTracking(), handle.isChained());
            int op = handle.getOp();
            // 0 start, 1 end, 2 prepare, 3 commit, 4 join, 5 resume, 6 suspend, 7 abort.
            switch (op)
            {
            case 0:
                processXAStart(handle);
                break;
            case 1:
                processXAEnd(handle);
                break;
            case 2:
                processXAPrepare(handle);
                break;
            case 3:
                processXACommit(handle);
                break;
            case 4:
                processXAJoin(handle);
                break;
            case 5:
                processXAResume(handle);
                break;
            case 6:
                processXASuspend(handle);
                break;
            case 7:
                processXAAbort(handle);
                break;
            default:
                throw new EXAInvalidOperationException("the operation is not suppported in extended txn Request: " + op);
            }
        }
        finally {
            RequestContext.pop();
        }
    }

    /**
     * Begins an XA transaction for the handle's xid. A duplicate xid is answered with
     * TXN_XA_DUPLICATE_XID and INVALID_TID.
     */
    private void processXAStart(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        IClientContext clientCtx = null;
        int tid = INVALID_TID;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        // An interrupt restores the flag and sends no reply.
        try {
            tid = beginTxn(clientCtx.getUid(), clientCtx.getAppid(), handle.getXid());
            status = Config.TXN_SUCCESS;
        }
        catch (EXADuplicateXidException dup) {
            status = Config.TXN_XA_DUPLICATE_XID;
        }
        catch (InterruptedException ie) {
            BrokerComponent.getComponentContext().logMessage(ie,Config.WARNING);
            Thread.currentThread().interrupt();
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, tid, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * The end status is computed before the client lookup, so an unregistered client gets no reply
     * even though the end has already happened.
     */
    private void processXAEnd(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            endTxn(handle.getTID(), handle.getXid());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Prepare follows the same order: do the operation, then look up the client, then reply with
     * INVALID_TID.
     */
    private void processXAPrepare(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            prepareTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (ETxnAborted etx) {
            status = Config.TXN_ABORT;
        }
        catch (ETxnAccessViolation etx) {
            status = Config.TXN_ACC_VIOL;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Joins the XA transaction, then replies as the other XA operations do.
     */
    private void processXAJoin(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            joinTxn(handle.getXid(), handle.getTID());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Suspends the XA transaction, then replies as the other XA operations do.
     */
    private void processXASuspend(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            suspendTxn(handle.getTID(), handle.getXid());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Resumes the XA transaction, then replies as the other XA operations do.
     */
    private void processXAResume(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            resumeTxn(handle.getXid(), handle.getTID());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }

    /**
     * Aborts the XA transaction with xid and authentication checks, then replies as the other XA
     * operations do.
     */
    private void processXAAbort(IExtendedTXNRequestHandle handle)
    {
        short status = Config.TXN_SUCCESS;
        try {
            abortTxn(handle.getTID(), handle.getXid(), handle.getClientId());
            status = Config.TXN_SUCCESS;
        }
        catch (EXAThereIsNoXidException noXid) {
            status = Config.TXN_XA_NO_XID;
        }
        catch (ETxnNotFound etx) {
            status = Config.TXN_NOT_FOUND;
        }
        catch (ETxnSequenceError etx) {
            status = Config.TXN_SEQ_ERR;
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage(ex,Config.WARNING);
            return;
        }
        IClientContext clientCtx = null;
        try {
            clientCtx = m_reg.getClient(handle.getClientId());
        }
        catch (EClientNotRegistered cnr) {
            BrokerComponent.getComponentContext().logMessage(cnr,Config.WARNING);
            return;
        }
        IMgram reply = MgramFactory.getMgramFactory().buildTxnReply(status, INVALID_TID, handle.getReplyTracking(), clientCtx.getChannel());
        clientCtx.sendReply(handle.getReplyTracking(), reply);
    }
    
    
    // -----------------
    //  Private Classes
    // -----------------

    class TxThread extends DebugThread
    {
        /**
         * Chooses which queue nextAsyncOp reads from.
         */
        private int    m_id = 0;
        private String m_name = null;

        /**
         * The thread name combines the role and the id, for example AsyncFlush2.
         */
        TxThread(int id, String name)
        {
            super("TxThread " + name + id);
            m_id = id;
            m_name = name;
            setName("TxThread " + name + id);
        }

        /**
         * Takes ops one at a time until the broker exits or the thread shuts down. An
         * EBrokerTxnFailure is logged by opcode and the loop goes on; an interrupt is rethrown
         * unless the broker is exiting.
         */
        @Override
        public void threadMain() 
            throws InterruptedException
        {
            if (DEBUG) debug("starting " + m_name + m_id);
            
            try 
            {
                // nextAsyncOp blocks until an op is available, so the loop test is only re-checked
                // after each op.
                while (!Broker.exiting && !isShuttingDown()) {
                        TxnAsyncOp op = null;
                        op = nextAsyncOp(m_id);
                        short opcode = op.getOpcode();
                        if (DEBUG) debug("Got async op " + opcode + " Txn= " + op.getTxn());
                        
                        try {
                            switch (opcode) {
                            // Sends an idle-timeout notice to the registered owner. An owner that
                            // is gone is skipped.
                            case TIMEOUT:
                            {
                                IClientContext cc = null;
                                try { cc = m_reg.getClient(op.getTxn().getOwner()); }
                                catch(EClientNotRegistered reg)
                                {
                                }
                                if(cc != null) {
                                    try {    
                                        Message msg = new Message();
                                        msg.setSubject("$SYS.TRANSACTION.IDLE_TIMEOUT");
                                        // Publish errors are logged unless the broker is in
                                        // shutdown.
                                        m_adminSession.directedPublish(cc.getId(),msg,(byte) 12, 0, false);
                                    } 
                                    catch (EGeneralException enfe) {
                                      if (!Broker.isInShutdown())
                                        BrokerComponent.getComponentContext().logMessage(enfe,Config.WARNING);
                                    }
                                }
                                break;
                            }
                            case FLUSH:
                                op.getTxn().flushMsgs();
                                break;
                            // COMMIT and RECOMMIT share this path; RECOMMIT differs only by
                            // passing true to commit.
                            case COMMIT :
                            case RECOMMIT :
                                Transaction t = op.getTxn();
                                IClientContext cc = null;
                                try{
                                    cc = m_reg.getClient(op.getTxn().getOwner());
                                } catch (EClientNotRegistered cnr) { }
                                // An unregistered owner counts as not Xonce, so no reply is
                                // prepared for it.
                                boolean xo = cc != null && cc.isXOnce();

                                // The stored request id, chained flag and reply status are
                                // restored into the RequestContext for the commit, and the context
                                // is popped in finally.
                                RequestContext.push(xo, (int)t.getRequestId(), t.getChained());
                                RequestContext.setReplyStatus(t.getReplyStatus());

                                try{
                                    // cc is looked up above at top of case block
                                    t.commit(opcode == RECOMMIT);
                                  
                                    // An unchained Xonce commit gets a reply with INVALID_TID. A
                                    // chained one first begins a runtime-only follow-on
                                    // transaction and replies with its tid.
                                    if(xo && !t.getChained())
                                    {
                                        long tte = -1;  // applies only for transactions that aren't recovered
                                        IMgram reply = buildRecoveredReply(t, tte, TransactionMgr.INVALID_TID, cc.getChannel());
                                        cc.prepareXOReply(t.getRequestId(), reply);
                                        
                                    } else if(xo) {
                                        // The committed tid becomes the previous tid of the
                                        // follow-on transaction.
                                        int nextTid = internalBeginTxn(true, t.getTid(), t.getOwnerUid(), t.getOwnerAppid());
                                        long tte = -1;  // applies only for transactions that aren't recovered
                                        IMgram reply = buildRecoveredReply(t, tte, nextTid, cc.getChannel());
                                        cc.prepareXOReply(t.getRequestId(), reply);
                                    }
                                } finally {
                                    RequestContext.pop();
                                }

                                if (DEBUG) debug("Committed " + t);
                                // Removal happens only when commit returns; an EBrokerTxnFailure
                                // skips it.
                                removeTxn(t);
                                break;
                            // Marks the op completed and wakes the thread waiting in flush() under
                            // the op's monitor.
                            case SYNC :
                                synchronized (op) {
                                    op.setCompleted();
                                    op.notifyAll();
                                }
                                break;
                            // REQUEST ops are TxnRequestOp instances carrying the request mgram.
                            case REQUEST :
                                processRequestReply(((TxnRequestOp)op).getRequest());
                            default :
                                break;
                            }
                        }
                        catch (EBrokerTxnFailure brokerTxFailure) {
                          // The log text names the failed opcode and tid.
                          switch (opcode) 
                          {
                            case FLUSH:
                              BrokerComponent.getComponentContext().logMessage("Flush of transaction " + op.getTxn().getTid() + " failed: " + brokerTxFailure.getMessage(),brokerTxFailure,Config.WARNING);
                              break;
                            case COMMIT :
                              BrokerComponent.getComponentContext().logMessage("COMMIT of transaction " + op.getTxn().getTid() + " failed: " + brokerTxFailure.getMessage(),brokerTxFailure,Config.WARNING);
                              break;
                            case RECOMMIT :
                              BrokerComponent.getComponentContext().logMessage("RECOMMIT of transaction " + op.getTxn().getTid() + " failed: " + brokerTxFailure.getMessage(),brokerTxFailure,Config.WARNING);
                              break;
                            default :
                              BrokerComponent.getComponentContext().logMessage(brokerTxFailure,Config.WARNING);
                              break;
                          }
                        }
                }// end while
            }
            catch (InterruptedException ie) {
                // When the broker is exiting, the interrupt ends the thread quietly.
                if (!Broker.exiting)
                    throw ie;
            }
            finally
            {
                if(DEBUG) debug("threadMain: Thread exiting, broker exiting = " + Broker.exiting);
            }
        }
    }

    /**
     * Enqueues on the async commit thread's queue and returns the op, which flush() waits on.
     */
    private TxnAsyncOp doAsyncOp(Transaction t, short opcode)
    {
        TxnAsyncOp op = new TxnAsyncOp(t, opcode);
        synchronized (m_asyncOps) {
            m_numQueuedOps = appendIncrementQueueAndNotify(m_asyncOps, op, m_numQueuedOps);
        }
        return op;
    }

    /**
     * Enqueues on the queue shared by the flush threads.
     */
    private TxnAsyncOp doAsyncFlushOp(Transaction t, short opcode)
    {
        TxnAsyncOp op = new TxnAsyncOp(t, opcode);
        synchronized (m_asyncFlushOps) {
            m_numQueuedFlushOps = appendIncrementQueueAndNotify(m_asyncFlushOps, op, m_numQueuedFlushOps);
        }
        return op;
    }

    /**
     * Queues a request mgram for the request threads.
     */
    private TxnAsyncOp doRequestOp(IMgram request)
    {
        TxnAsyncOp op = new TxnRequestOp(request, REQUEST) ;

        // Xonce requests are registered with their client on arrival, before they wait in the
        // queue.
        xonceRequestArrivalInterceptor(request);

        synchronized (m_requestOps) 
        {
            m_numQueuedRequestOps = appendIncrementQueueAndNotify(m_requestOps, op, m_numQueuedRequestOps);
        }
        return op;
    }

    /**
     * The caller must hold the list's monitor, because notifyAll needs it. The new count is
     * returned for the caller to store.
     */
    private int appendIncrementQueueAndNotify(LinkedList requestOps, TxnAsyncOp op, int queueCountParam)
    {
        int queueCount = queueCountParam;
        requestOps.append(op);
        queueCount++;
        // Wakes every thread waiting on this list.
        requestOps.notifyAll();
        return queueCount;
    }

    /**
     * Tells the client context that an Xonce request of type 8 or 26 has arrived. Other types,
     * non-Xonce requests and unregistered clients are skipped, the last one with a log entry.
     */
    void xonceRequestArrivalInterceptor(IMgram m)
    {
        boolean xo = false;
        long cid = 0; 
        long lTrk = 0; 
        if (m.getType() == 8)
        {
            ITXNRequestHandle handle = m.getTXNRequestHandle();
            xo = handle.isXonce();
            cid = handle.getClientId();
            // The int reply tracking is widened without sign, so -1 becomes 4294967295.
            lTrk = handle.getReplyTracking() & 0xFFFFFFFFL;

        }
        else if (m.getType() == 26)
        {
            IExtendedTXNRequestHandle handle = m.getExtendedTXNRequestHandle();
            xo = handle.isXonce();
            cid = handle.getClientId();
            lTrk = handle.getReplyTracking() & 0xFFFFFFFFL;
        }

        if (xo)
        {
            IClientContext clientCtx = null;
            try {
                clientCtx = m_reg.getClient(cid);
            } catch (EClientNotRegistered e) {
                BrokerComponent.getComponentContext().logMessage(e,Config.WARNING);
                return;
            }
            clientCtx.rcvdXORequest(lTrk, m);    
        }
    }

    /**
     * Picks the queue by thread id, takes one op while holding that queue's monitor, and
     * decrements the matching counter.
     */
    private TxnAsyncOp nextAsyncOp(int id)
     throws InterruptedException
    {
        TxnAsyncOp op;

        // Id 0 reads m_asyncOps, ids up to TXN_FLUSH_THREADS read the flush queue, and all higher
        // ids read the request queue.
        if (id == 0) {
            synchronized (m_asyncOps) {
                op = retrieveAndWait(m_asyncOps);
                --m_numQueuedOps;
                if (DEBUG) debug("got async op; qsize= " + m_numQueuedOps);
            }
        }
        // flush threads have ids 1..TXN_FLUSH_THREADS, request threads follow
        else if (id <= Config.TXN_FLUSH_THREADS) {
            synchronized (m_asyncFlushOps) {
                op = retrieveAndWait(m_asyncFlushOps);
                --m_numQueuedFlushOps;
                if (DEBUG) debug("got async flush op; qsize= " + m_numQueuedFlushOps);
            }
        }
        else {
            synchronized (m_requestOps) {
                op = retrieveAndWait(m_requestOps);
                --m_numQueuedRequestOps;
                if (DEBUG) debug("got request-reply op; qsize= " + m_numQueuedRequestOps);
            }
        }

        return op;
    }

    /**
     * The caller must hold the list's monitor. The loop waits again whenever dequeue returns null,
     * which also covers spurious wakeups.
     */
    private TxnAsyncOp retrieveAndWait(LinkedList m_requestOps) throws InterruptedException
    {
        TxnAsyncOp op = null;

        while ( (op = (TxnAsyncOp) m_requestOps.dequeue()) == null) {
            m_requestOps.wait();
        }
        return op;
    }

    /**
     * Deletes the files in Config.TXN_FILE_PATH whose names start with "Txn" and returns how many
     * were deleted. A missing directory gives 0, and any exception ends the scan with the count
     * reached so far.
     */
    static int deleteAllTxnFiles() {
        int result = 0;
        try {
            File fdir = new File(Config.TXN_FILE_PATH);
            if (!fdir.exists()) return result;
            File[] files = fdir.listFiles();
            if (files != null) {
                for (File f: files) {
                    // Only files with the "Txn" prefix are touched; other files in the directory
                    // are left alone.
                    if (f.getName().startsWith("Txn")) {
                        boolean rc = f.delete();
                        if (rc) result++;
                    }
                }
            }
        } catch (Exception e) { }
        return result;
    }

}
