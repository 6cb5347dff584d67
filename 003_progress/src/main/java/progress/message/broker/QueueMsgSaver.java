/*
 * Funnels database work for point-to-point queue messages (saves, deletes, range deletes,
 * asynchronous reads, flush markers and replication-only ops) into one doubly linked list of
 * QMsgSaverOp, which a single saver thread drains. Producer threads append under this object's
 * monitor, and enqueueQMS makes them wait while the QueueLimiter byte budget is full. threadMain
 * repeatedly takes the whole list through getTodoList, runs each op's doit inside one queue
 * database transaction, replicates replicable ops when Config.REPLICATED is set, commits, and then
 * post-processes every op. Hash tables keyed by tracking number index deferred, queued and
 * in-transaction saves and pending asynchronous reads, so cancelSave, deleteMsg and retrieveMgram
 * can cancel a save or serve a message from memory before it reaches the database. Save and delete
 * callers take m_addSyncObj or m_deleteSyncObj before this object's monitor.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.stats.LMaxStatsObj;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.client.EUnsupportedMgramException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IPtpDBQ;
import progress.message.ft.DynamicSyncDBQMsgsTracker;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.util.server.LongVector;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.QueueLimiter;

/**
 * QueueMsgSaver manages message saves for queue messages. It has 
 * an operation queue and a dedicated thread, only one, to perform the
 * operations.
 */
public class QueueMsgSaver extends DebugThread
{
  private BrokerDatabase m_db;
  private IPtpDBQ      m_ptpDBQ;
  private StatsManager m_statsMgr;

  /**
   * Byte budget for the list. enqueueQMS adds each op's memsize, removeQMS subtracts it, and
   * getTodoList resets it when the saver takes the whole list.
   */
  private QueueLimiter m_limiter;

  /**
   * Save ops that are linked in the list but not yet taken by the saver, keyed by tracking number.
   * getTodoList swaps this table with m_idsToSaveOpsInProgress, so these entries move into the
   * transaction being run.
   */
  private LongHashTable m_idsToSaveOpsQueued;
  /**
   * Save ops of the transaction the saver is running now. This table is cleared at the start of
   * the next getTodoList, after the previous list has been committed and post-processed.
   */
  private LongHashTable m_idsToSaveOpsInProgress;
  /**
   * Pending asynchronous read ops by tracking number. The whole table is cleared when the saver
   * takes the list, and each op also removes its own entry when it runs.
   */
  private LongHashTable         m_idsToAsynchronouslyRetrieveOpsQueued;
  /**
   * Messages read by QMsgAsyncRetrieveOp. retrieveMgram hands each one out and removes it, and
   * deleteMsg and QMsgDeleteOp drop it.
   */
  private AsyncRetrievalCache m_asyncCache;
  /**
   * Deferred saves from saveMsgDeferEnqueue that are not yet linked into the list. finishEnqueues
   * moves them to m_idsToSaveOpsQueued, and cancelSave or deleteMsg may remove and cancel them
   * first.
   */
  private LongHashTable         m_idsToSaveOpsWaitingForQMSEnqueue;
  
  /**
   * Maps each Thread to a Vector of the deferred saves it created, in creation order. Only
   * finishEnqueues on that same thread drains its Vector.
   */
  private Hashtable m_threadToSaveOpsWaitingForQMSEnqueue;

  // for logging
  private LogManager m_logmgr = null;

  // replication
  private ReplicationManager m_replMgr = null;

  /**
   * Number of ops currently linked in the list. It is kept in step with m_limiter by enqueueQMS
   * and removeQMS, and reset to zero in getTodoList.
   */
  private int m_queueOps;
  private int m_deleteOps;
  private int m_retrievedMem;
  private int m_retrievedDb;
  private int m_cancelledTx;
  private int m_cancelledQueued;
  /**
   * Set only by the saver thread after a failed transaction. Once it is set, enqueueQMS throws,
   * and waitForQueueSpace and flush stop waiting.
   */
  private volatile boolean m_shutdown = false;

  /**
   * Held across saveMsgInternal and the deferred enqueue in finishEnqueues. A save that is blocked
   * waiting for queue space still holds it, so later saves queue up behind it instead of
   * overtaking it.
   */
  private Object m_addSyncObj = new Object();
  /**
   * Orders the enqueue of delete ops against each other, the same way m_addSyncObj orders saves.
   */
  private Object m_deleteSyncObj = new Object();

  /**
   * Incremented by QMsgSaveOp.doit and QMsgDeleteOp.doit on the saver thread. They are folded into
   * the cycle totals and zeroed only when DEBUG1 is set.
   */
  private long m_txSaves;
  private long m_txDeletes;

  private boolean DEBUG1;
  
  /**
   * head of the qms save op list
   */
  private QMsgSaverOp m_qHead;
  
  /**
   * tail of the qms save op list.
   */
  private QMsgSaverOp m_qTail;
  
  /**
   * True only when debug flag bit 2 is set and database statistics are enabled. Every stats object
   * below is created only in that case and is null otherwise, so each use is guarded by this flag.
   */
  private boolean debugStatsEnabled = false;
  private LTotStatsObj numQueueWaits;
  private LTotStatsObj dbOperations;
  private LTotStatsObj dbBytes;
  private LMaxStatsObj maxCommitSize;
  private LTotStatsObj numCommits;
  private LTotStatsObj totTxMSecs;
  private LTotStatsObj totSelectMSecs;
  private LTotStatsObj numSavesCancelled;

  /**
   * Builds the tracking tables, the async cache and a limiter sized from Config.PTP_DB_QUEUE_SIZE.
   * It registers statistics according to the debug flags and does not start the thread.
   */
  QueueMsgSaver(AgentRegistrar reg)
  {
    super("QueueMsgSaver");

    DEBUG1 = (debugFlags & 0x40) > 0;
    if (DEBUG1)
      debug("QueueSize= "+Config.PTP_DB_QUEUE_SIZE);
    
    m_db = reg.getBrokerDatabase();
    m_ptpDBQ = m_db.getIPtpDBQ();
    m_statsMgr = reg.getStatsManager();
    m_logmgr = reg.getLogManager();

    m_idsToSaveOpsQueued = new LongHashTable();
    m_idsToSaveOpsInProgress = new LongHashTable();
    m_idsToAsynchronouslyRetrieveOpsQueued = new LongHashTable();
    m_asyncCache = new AsyncRetrievalCache();
    m_idsToSaveOpsWaitingForQMSEnqueue = new LongHashTable();
    m_threadToSaveOpsWaitingForQMSEnqueue = new Hashtable();

    // Half the configured queue size, using integer division, so a size of 1001 gives the same
    // limit as 1000.
    m_limiter = new QueueLimiter(Config.PTP_DB_QUEUE_SIZE/2);
    
    debugStatsEnabled = (debugFlags & 2) > 0
      && StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_DATABASE);
    
    if (debugStatsEnabled)
    {
      numQueueWaits = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numWaitingForQ", 2);
      m_statsMgr.registerStat(numQueueWaits);
      numSavesCancelled = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numSavesCancelled", 1);
      m_statsMgr.registerStat(numSavesCancelled);
      dbOperations = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numDBSaves/Dels", 1);
      dbOperations.outputStatistic("QMsgSaver DB saves/dels per sec",
	    6);
      m_statsMgr.registerStat(dbOperations);
      dbBytes = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numDBBytes", 1);
      m_statsMgr.registerStat(dbBytes);
      maxCommitSize = new LMaxStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver maxCommitSize", 4);
      m_statsMgr.registerStat(maxCommitSize);
      numCommits = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numCommits", 1);
      m_statsMgr.registerStat(numCommits);
      totTxMSecs = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver Utilization", 8);
      m_statsMgr.registerStat(totTxMSecs);
      totSelectMSecs = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE,
	    "QMsgSaver numSelects", 10);
      totSelectMSecs.outputStatistic("QMsgSaver msec per Select",
	    5);
      m_statsMgr.registerStat(totSelectMSecs);
    }

    if ((debugFlags & 2) > 0 &&
        StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM))
    {
      // Gauge that reads m_limiter.m_size each time the statistic is polled, so it shows the
      // queued bytes at that moment.
      m_statsMgr.registerStat(
        new LValueStatsObj(StatsMetrics.FACILITY_SYSTEM,
          "QueueMsgSaver QSize (Bytes)", 
          2)
        {
          @Override
		public synchronized long getCurrentValue() {
            update(m_limiter.m_size);
            return super.getCurrentValue();
          }
        }
      );
      // Reports m_queueOps, the number of linked ops, each time the statistic is polled.
      m_statsMgr.registerStat(
        new LValueStatsObj(StatsMetrics.FACILITY_SYSTEM,
          "QueueMsgSaver QSize (numOperations)", 
          2)
        {
          @Override
		public synchronized long getCurrentValue() {
            update(m_queueOps);
            return super.getCurrentValue();
          }
        }
      );
    }
  }

  public LogManager getLogMgr()
  {
    return m_logmgr;
  }

  synchronized void setMaxAsyncCacheSize(long max)
  {
    m_asyncCache.setMaxCacheSize(max);
  }

  synchronized long getMaxAsyncCacheSize()
  {
    return m_asyncCache.getMaxCacheSize();
  }


  /*
   * Add the message to the queue messages save database.
   */
  void saveMsg(String qname, SavableQElement sqe)
  {
    // synchronize the insertion into the queue to guarantee that
    // all message saves are ordered w.r.t each other
    synchronized (m_addSyncObj) {
      saveMsgInternal(qname, sqe);
    }
  }

  /**
   * Builds the op from the result of protectedClone on the payload, not from the payload object
   * itself, and passes the SavableQElement so its postProcess runs after the commit. A tracking
   * number of zero dumps the stack and throws EAssertFailure.
   */
  private synchronized void saveMsgInternal(String qname, SavableQElement sqe)
  {
    IMgram mgram = null;
    try
    {
      mgram = (IMgram)((IMgram)sqe.getPayload()).protectedClone();
    }
    catch (CloneNotSupportedException e)
    {
      // this should not happen as we know that MemoryMgram supports clone
    }

    long tracking = mgram.getGuarenteedTrackingNum();

    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Saving tracking number "+tracking);
    }

    if (DEBUG)
      debug("saveMsg: starting; qname= "+qname
             +" trackingnumber= "+tracking);

    // keep a clone of the message
    QMsgSaveOp op = new QMsgSaveOp(qname, mgram, tracking, sqe, true);

    putTrackingAndDebugTrackingNumber(op, tracking);
  }

  /*
   * Add the message to the queue messages save database
   * but DEFER inserting the op into the queue.  The op should be
   * finished later from you own thread by calling finishEnqueues()
   */
  synchronized void saveMsgDeferEnqueue(String qname, SavableQElement sqe)
  {
    IMgram hmg = (IMgram) sqe.getPayload();
    long tracking = hmg.getGuarenteedTrackingNum();
    
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("saveMsgDeferEnqueue: tracking number "
        + tracking);
    }

    if (DEBUG)
    {
      debug("saveMsgDeferEnqueue: starting; qname= " + qname
        + " trackingnumber= " + tracking);
    }

    QMsgSaveOp op = new QMsgSaveOp(qname, hmg, tracking, sqe, true, true);
    
    QMsgSaveOp enq = (QMsgSaveOp) m_idsToSaveOpsWaitingForQMSEnqueue.get(tracking);
    if (enq != null)
    {
      new EAssertFailure("op already enqueued; trk= "+tracking+" thread= " +
        Thread.currentThread().getName());
    }
    
    // Ops are grouped per creating thread, because finishEnqueues can only look up the Vector for
    // Thread.currentThread().
    Thread t = Thread.currentThread();
    Vector v = (Vector) m_threadToSaveOpsWaitingForQMSEnqueue.get(t);
    if (v == null)
    {
      v = new Vector();
      m_threadToSaveOpsWaitingForQMSEnqueue.put(t, v);
    }
    v.addElement(op);
    // Registering the op by tracking number lets cancelSave and deleteMsg cancel it before it is
    // ever linked into the list.
    m_idsToSaveOpsWaitingForQMSEnqueue.put(tracking, op);

    if (DEBUG)
    {
      debug("saveMsgDeferred: " + "trackingnumber= "
        + tracking
        + " registered save request");
    }
  }
  
  /*
   * Add the message to the queue messages save database.
   */
  void saveMsg(String qname, IMgram mgram)
  {
    // synchronize the insertion into the queue to guarantee that
    // all message saves are ordered w.r.t each other
    synchronized (m_addSyncObj) {
      saveMsgInternal(qname, mgram);
    }
  }

  /**
   * Unlike the SavableQElement variant, this op references the caller's message directly, with no
   * SavableQElement and doPostprocess false. QMsgSaveOp.doPostProcessing therefore does nothing
   * for it after the commit.
   */
  synchronized void saveMsgInternal(String qname, IMgram mgram)
  {
    long tracking = mgram.getGuarenteedTrackingNum();

    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Saving tracking number "+tracking);
    }

    if (DEBUG)
      debug("saveMsg: starting; qname= "+qname
             +" trackingnumber= "+tracking);

    QMsgSaveOp op = new QMsgSaveOp(qname, mgram, tracking, null, false);

    putTrackingAndDebugTrackingNumber(op, tracking);
  }


  /**
   * Tracks a save operation and enqueues it for processing.
   */
  private void putTrackingAndDebugTrackingNumber(QMsgSaveOp op, long tracking)
  {
    enqueueQMS(op);

    m_idsToSaveOpsQueued.put(tracking, op);

    if (DEBUG)
      debug("saveMsg: "+"trackingnumber= "+tracking
             +" enqueued save request"+" qSize= "+m_queueOps);

  }
  
  /**
   * Finish inserting deferred ops.
   */
  void finishEnqueues()
  {
    // get all the deferred ops we may need to enqueue
    Vector ops = (Vector) m_threadToSaveOpsWaitingForQMSEnqueue.remove(Thread.
      currentThread());
  
    if (ops == null)
    {
      return;
    }
    
    boolean interrupted = false;
    
    int enqueued = 0;
    
    // once interrupted, stop waiting for queue space
    boolean nowait = false;
  
    while (!ops.isEmpty())
    {
      // remove(0) takes the ops first-in, first-out, so their saves keep the order of the
      // saveMsgDeferEnqueue calls.
      QMsgSaveOp op = (QMsgSaveOp)ops.remove(0);
  
      if (op.isCancelled())
      {
        // Any cancelSave or deleteMsg that cancelled this op already removed it from
        // m_idsToSaveOpsWaitingForQMSEnqueue.
        continue;
      }
      else
      {
        synchronized (m_addSyncObj) 
        {
          // synchronize for the duration of the actual q insertion
          synchronized (this)
          {
            // The tracker's prepareSave is called here rather than at creation, because the op was
            // built with noSetTracker.
            op.setTracker();
            
            // With nowait false this may wait for space. That wait releases this monitor, and an
            // interrupt during it re-sets the interrupt flag, which the next check detects.
            enqueueQMS(op, nowait);
              
            if (Thread.currentThread().isInterrupted())
            {
              nowait = true;
              interrupted = true;
            }
            
            // The op can be cancelled during the space wait, because cancelSave is synchronized on
            // this monitor, which the wait releases. It is already linked but not registered, so
            // it is unlinked directly.
            if (op.isCancelled())
            {
              removeQMS(op);
            }
            else
            {
              enqueued++;
              
              // Moving the op from the deferred table to the queued table lets cancelSave,
              // deleteMsg and retrieveMgram find it as a queued save.
              m_idsToSaveOpsQueued.put(op.getTracking(), op);
              
              m_idsToSaveOpsWaitingForQMSEnqueue.remove(op.getTracking());
            }
          }
        }
      }
    }
    
    // The flag was seen set during the loop, so it is set again before returning so that callers
    // still see the interrupt.
    if(interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /*
   * Add the message to the standby queue saver.
   */
  public synchronized void replicateSave(String qname, IMgram mgram,
    DynamicSyncDBQMsgsTracker tracker)
  {
    long tracking = mgram.getGuarenteedTrackingNum();
    tracker.setCurrent(tracking);

    // during a dynamic sync only messages the tracker allows are replicated
    if (tracker.okToReplicate(tracking))
    {
      if (tracking == 0)
      {
        Thread.currentThread().dumpStack();
        throw new EAssertFailure("Replicating tracking number "+tracking);
      }

      enqueueQMS(new QMsgReplicateSaveOp(qname, mgram, tracker));

      if (DEBUG)
        debug("replicateSave: tracking = "+tracking+", enqueued SAVE request"
          +" qSize= "+m_queueOps);
    }
  }

  /*
   * Add the delete to the standby queue saver
   */
  public synchronized void replicateDelete(QMsgSaverOp op)
  {
    enqueueQMS(new QMsgReplicateDeleteOp((QMsgDeleteOp)op));

    if (DEBUG)
      debug("replicateDelete: tracking = "+op.getTracking()+", "
        +"enqueued DELETE request qSize= "+m_queueOps);
  }

  /* 
   * Cancel save for the specified tracking number.
   */
  synchronized boolean cancelSave(long tracking)
  {
    if (DEBUG) debug("cancelSave: starting; trackingnumber= "+tracking);

    boolean canceled = false;

    QMsgSaveOp op = (QMsgSaveOp)m_idsToSaveOpsWaitingForQMSEnqueue.remove(tracking);

    // A deferred op is never marked by the saver, so cancelSave succeeds here. finishEnqueues then
    // skips it, because isCancelled is true.
    if (op != null)
    {
      canceled = op.cancelSave();
      
      if (canceled)
      {
        return true;
      }
    }
    
    // if there was no deferred save operation, then the save operation may
    // have been placed in the Q.  Remove it.
    op = (QMsgSaveOp)m_idsToSaveOpsQueued.remove(tracking);

    // A queued op has not reached the saver, so unlinking it from the list is enough to stop the
    // write. Its size is returned to the limiter as well.
    if (op != null)
    {
      removeQMS(op);

      if (DEBUG) debug("cancelSave: trackingnumber= "+tracking
                       +" Canceled save request");

      m_cancelledQueued = addIncrementCancelled(m_cancelledQueued);

      return true;
    }

    // the save may be part of the current transaction; try to cancel it there
    op = (QMsgSaveOp)m_idsToSaveOpsInProgress.get(tracking);

    canceled = false;

    if (op != null)
    {
      // try to request it to be canceled
      canceled = op.cancelSave();

      if (canceled)
      {
        if (DEBUG) debug("cancelSave: trackingnumber= "+tracking
                         +" Canceled saveop in current transaction");

        m_cancelledTx = addIncrementCancelled(m_cancelledTx);
      }
      else
      {
        if (DEBUG) debug("cancelSave: trackingnumber= "+tracking
                         +" Could not cancel save request;");
      }
    }

    return canceled;
  }

  /**
   * Returns cancelledCount plus one, and bumps numSavesCancelled when stats are on. The caller
   * stores the result in the field it passed in; for example, m_cancelledQueued 3 becomes 4.
   */
  private int addIncrementCancelled(int cancelledCount)
  {
    int m_cancelledTx = cancelledCount;
    
    if (debugStatsEnabled)
    {
      numSavesCancelled.add(1);
    }

    m_cancelledTx++;
    
    return m_cancelledTx;
  }

  /**
   * Submit message delete request to the db.
   *
   * @param tracking - the message tracking number.
   * @param syncPersist - whether to persist the deletion synchronously.
   * @return true if a delete request was enqueued, false if a pending
   *    save was cancelled instead.
   */
  public boolean deleteMsg(long tracking, boolean syncPersist)
  {
    // A null queue name makes QMsgDeleteOp.doit delete by tracking number alone.
    return deleteMsg(null, tracking, syncPersist);
  }
  
  /**
   * Returns false without issuing a delete when the save was still deferred or queued, because
   * cancelling it means the row is never written. Otherwise it enqueues a QMsgDeleteOp. A save
   * already in the running transaction is not checked here, so its delete lands in a later
   * transaction, after the save commits. The monitor is released between the two synchronized
   * phases.
   */
  public boolean deleteMsg(String qname, long tracking, boolean syncPersist)
  {
    QMsgSaverOp op;

    synchronized (this)
    {
      // A copy read ahead by an asynchronous read must not be handed out after its message is
      // deleted.
      m_asyncCache.remove(tracking);

      QMsgSaveOp saveop = (QMsgSaveOp) 
        m_idsToSaveOpsWaitingForQMSEnqueue.remove(tracking);
  
      if (saveop != null)
      {
        boolean canceled = saveop.cancelSave();
        
        if (canceled)
        {
          // message has not been saved, no delete issued
          return false;
        }
      }

      // was the message scheduled to be saved
      op = (QMsgSaverOp)m_idsToSaveOpsQueued.remove(tracking);
      if (op != null)
      {
        removeQMS(op);

        if (DEBUG) debug("deleteMsg: "+"trackingnumber= "+tracking
                         +" deleted save request from queue");

        return false;
      }
    }

    synchronized (m_deleteSyncObj)
    {
      synchronized (this)
      {
        op = new QMsgDeleteOp(qname, tracking, syncPersist);

        // The tracking number is registered with the DeleteMsgManager until
        // QMsgDeleteOp.doPostProcessing removes it after the commit.
        if (syncPersist)
        {
          AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
          reg.getDeleteMsgManager().addQueueDelete(tracking);
        }

        enqueueQMS(op);
        m_deleteOps++;
      }
    }

    if (DEBUG)
      debug("deleteMsg: "+"trackingnumber= "+tracking
            +" enqueued delete request qSize= "+m_queueOps);

    return true;
  }

  /**
   * Submit batch message delete request to the db for 
   * the range [from, to].
   */
  public synchronized void deleteMsgs(long from, long to)
  {
    enqueueQMS(new QMsgBatchDeleteOp(from, to));

    if (DEBUG)
      debug("deleteMsgs: "+"from = "+from+", to = "+to);
  }

  /**
   * To be called when dynamic sync completes.
   *
   * @param lastTracking the last tracking # replicated
   */
  public synchronized void dynamicSyncDone(long lastTracking)
  {
    // Queued like any other op, so the completion message is sent only after every op queued
    // earlier has run in the saver.
    enqueueQMS(new QMsgDynamicSyncCompleteOp(lastTracking));
  }

  /**
   * Retrieve the specified message from the async cache, the saver
   * queue or the db.
   */
  public IMgram retrieveMgram(long tracking)
  {
    return retrieveMgram(null, tracking);
  }

  public IMgram retrieveMgram(String queue_name, long tracking)
  {
    return retrieveMgram(queue_name, tracking, false);
  }

  /**
   * Looks for the message in order: a pending async read is dropped, then the async cache, the
   * running transaction, the queued saves, and finally the database. With cancelSave true, a save
   * still found in memory is cancelled and its own message is returned; otherwise a clone is
   * returned. Returns null for an unsupported message format.
   */
  public IMgram retrieveMgram(String queue_name, long tracking, boolean cancelSave)
  {
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Retrieval request for "+tracking
                               +" on queue "+queue_name);
    }

    IMgram mgram = null;
    if (DEBUG) debug("retrieveMgram: starting, tracking = "+tracking);

    synchronized (this) 
    {
      // This call supplies the message itself, so the pending asynchronous read is unlinked and
      // its budget is freed.
      QMsgAsyncRetrieveOp arop =
          (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.remove(tracking);

      if (arop != null)
      {
        removeQMS(arop);
      }

      // A cache hit is removed, so each message read asynchronously is handed out at most once.
      mgram = m_asyncCache.remove(tracking);
      if (mgram != null)
      {
        m_retrievedMem++;
        retrieveTrackerAndConfigReplicate(mgram, tracking);
        return mgram;
      }

      String qname = null;
      // If cancelSave succeeds, the op's own message is returned with its queue name set, because
      // the saver will skip it. If it fails, or was not requested, the saver still writes the
      // original, so a clone is returned.
      QMsgSaveOp op = (QMsgSaveOp)m_idsToSaveOpsInProgress.get(tracking);
      if (op != null)
      {
        qname = op.getQueueName();
        mgram = op.getMgram();
        boolean canceled = false;
        
        if (cancelSave)
        {
          // prevent the message from getting saved
          canceled = op.cancelSave();
        }
        
        if (mgram != null && qname != null)
        {
          if (DEBUG) debug("retrieveMgram: trackingnumber= "+tracking
                           +" retrieved mgram from qmsTransactionQueue");

          if (canceled)
          {
            mgram.getBrokerHandle().setLocalQueueName(qname);
          }
          else
          {
            mgram = cloneMGram(mgram, qname);
          }
          
          retrieveTrackerAndConfigReplicate(mgram, tracking);
          m_retrievedMem++;
          return mgram;
        }
      }

      // A queued op is not yet in the saver's hands. Cancelling it means unlinking it and dropping
      // its table entry, and op.cancelSave is not needed.
      op = (QMsgSaveOp)m_idsToSaveOpsQueued.get(tracking);
      if (op != null)
      {
        qname = op.getQueueName();
        mgram = op.getMgram();
        if (mgram != null && qname != null)
        {
          if (DEBUG) debug("retrieveMgram: trackingnumber= "+tracking
                           +" retrieved mgram from qmsqueue");

          // either remove it from the queue or
          if (cancelSave)
          {
            removeQMS(op);
            m_idsToSaveOpsQueued.remove(tracking);
            mgram.getBrokerHandle().setLocalQueueName(qname);
          }
          else
          {
            // the op still references this mgram, so return a clone
            mgram = cloneMGram(mgram, qname);
          }
          
          retrieveTrackerAndConfigReplicate(mgram, tracking);
          m_retrievedMem++;
          return mgram;
        }
      }

      // The miss is counted here, while the monitor is still held, because the database read below
      // runs after it is released.
      m_retrievedDb++;
    }

    // The database read runs without this monitor, so producers and the saver thread are not
    // blocked during the select.
    long start = 0;

    if (debugStatsEnabled)
    {
      start = System.currentTimeMillis();
    }

    try
    {
      if (queue_name == null)
      {
        mgram = m_ptpDBQ.getQMgram(tracking);
      }
      else
      {
        mgram = m_ptpDBQ.getQMgram(queue_name, tracking);
      }

      if (mgram != null)
      {
        // Marks the message as read from the database before the tracker's replicate-only flag is
        // set from it.
        mgram.getBrokerHandle().setFromDB(true);
        retrieveTrackerAndConfigReplicate(mgram, tracking);
      }
    }
    catch(EDatabaseException e)
    {
      // Outside shutdown, a database failure is logged and turned into EAssertFailure. During
      // shutdown the interrupt flag is set and mgram stays null, so null is returned.
      if (!Broker.exiting)
      {
        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        throw new EAssertFailure(e.toString());
      }
      else
      {
        Thread.currentThread().interrupt();
      }
    }
    catch(EUnsupportedMgramException e)
    {
      BrokerComponent.getComponentContext().logMessage(e.toString(), Config.WARNING);
      return null;
    }

    if (debugStatsEnabled)
    {
      totSelectMSecs.add(System.currentTimeMillis() - start);
    }

    if (DEBUG) debug("retrieveMgram: trackingnumber= "+tracking
                     +" retrieved mgram from db");

    return mgram;
  }

  /**
   * Copies the message's isNonPersistentReplicated flag into its AgentQueueMsgTracker. A message
   * with no tracker is left as it is.
   */
  private static void retrieveTrackerAndConfigReplicate(IMgram mgram, 
    long tracking)
  {
    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
    if (tracker != null)
    {
      tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
    }
  }

  /**
   * The clone is marked as having a database save requested and gets the local queue name. If
   * protectedClone throws CloneNotSupportedException, the original is returned without either
   * setting.
   */
  private static IMgram cloneMGram(IMgram original, String qname)
  {
    IMgram mgram = original;
  
    try 
    {
      IMgram mgClone = (IMgram)mgram.protectedClone();
      mgClone.getBrokerHandle().setDBSaveRequested(true);
      mgClone.getBrokerHandle().setLocalQueueName(qname);
      mgram = mgClone;
    }
    catch (CloneNotSupportedException e)
    {
      // this should not happen as we know that MemoryMgram supports clone
    }
  
    return mgram;
  }

  /**
   * Returns true when the message is already cached, already requested, or a new read op fits
   * within the limiter. Returns false only when there is no room; unlike other enqueues, it never
   * waits for space.
   */
  synchronized boolean retrieveMgramAsync(String queue_name, long tracking)
  {
    if (tracking == 0)
    {
      Thread.currentThread().dumpStack();
      throw new EAssertFailure("Retrieving tracking number "+tracking
                               +" asynchronously for queue "+queue_name);
    }

    IMgram m = m_asyncCache.get(tracking);
    if (m != null)
    {
      return true;
    }

    QMsgAsyncRetrieveOp op =
        (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.get(tracking);

    if (op != null)
      return true;

    if (DEBUG) debug("retrieveMgramAsync: request to asynchronously retrieve mgram = "
                     +tracking);

    op = new QMsgAsyncRetrieveOp(queue_name, tracking);
    if (hasRoom(op.memsize()))
    {
      enqueueQMS(op);

      m_idsToAsynchronouslyRetrieveOpsQueued.put(tracking, op);

      if (DEBUG)
        debug("retrieveMgramAsync: "+"enqueued async retrieve request, "
              +"mgram tracking number = "+tracking+", qSize= "+m_queueOps);

      return true;
    }
    else
      return false;
  }

  /**
   * Unlike retrieveMgramAsync, there is no room check, so enqueueQMS may wait for space for each
   * entry. The vector is emptied only after the loop. A zero tracking number throws midway,
   * leaving the vector untouched while read ops for earlier entries are already queued.
   */
  synchronized void retrieveMgramsAsync(String queue_name, LongVector vec)
  {
    if (vec.isEmpty()) return;

    long tracking = 0;
    int count = vec.size();
    for (int i = 0; i < count; i++)
    {
      tracking = vec.elementAt(i);

      if (tracking == 0)
      {
        Thread.currentThread().dumpStack();
        throw new EAssertFailure("Retrieving tracking number "+tracking
                                 +" asynchronously");
      }

      IMgram m = m_asyncCache.get(tracking);
      if (m == null)
      {
        QMsgAsyncRetrieveOp op =
            (QMsgAsyncRetrieveOp)m_idsToAsynchronouslyRetrieveOpsQueued.get(tracking);

        if (op == null)
        {
          if (DEBUG) debug("retrieveMgramsAsync: request to asynchronously retrieve mgram = "
                           +tracking);

          op = new QMsgAsyncRetrieveOp(queue_name, tracking);
          enqueueQMS(op);

          m_idsToAsynchronouslyRetrieveOpsQueued.put(tracking, op);

          if (DEBUG)
            debug("retrieveMgramsAsync: "+"enqueued async retrieve request, "
                  +"mgram tracking number = "+tracking+", qSize= "+m_queueOps);
        }

      }
    }
    vec.removeAllElements();
  }

  private void enqueueQMS(QMsgSaverOp op) throws RuntimeException
  {
    enqueueQMS(op, false);
  }
  
  /**
   * Appends op at the tail, charges its memsize to the limiter and wakes the saver blocked in
   * getTodoList. The shutdown check runs after any wait, because the saver may have failed
   * meanwhile. On shutdown it throws RuntimeException and leaves the list and limiter unchanged.
   */
  private synchronized void enqueueQMS(QMsgSaverOp op, 
    boolean ignoreQueueSize) throws RuntimeException
  {
    int size = op.memsize();

    // The saver thread never waits for space, since it is the thread that empties the list and a
    // wait there could block it.
    if (Thread.currentThread() != this)
    {
      if (!ignoreQueueSize)
      {
        waitForQueueSpace(size);
      }
    }

    // check again after waiting.
    if (!m_shutdown)
    {
      m_limiter.add(size);
      m_queueOps ++;

      // enqueue
      if (m_qTail == null)
      {
        m_qTail = op;
        m_qHead = op;
      }
      else
      {
        m_qTail.setNext(op);
        op.setPrev(m_qTail);
        m_qTail = op;
      }

      notifyAll();
    }
    else
      throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
  }

  public synchronized void enqueue(QMsgSaverOp op)
  {
    enqueueQMS(op);
  }

  /**
   * Precondition: op is currently linked in this list, because its memsize is subtracted and
   * m_queueOps is decremented unconditionally. For example, removing B from A-B-C sets A.next to C
   * and C.prev to A, while removing head A makes B the head with a null prev. notifyAll wakes
   * producers waiting for space.
   */
  private synchronized void removeQMS(QMsgSaverOp op)
  {
    QMsgSaverOp next = op.getNext();
    QMsgSaverOp prev = op.getPrev();

    if (m_qHead == op)
    {
      m_qHead = next;
    }
    else if (prev != null)
    {
      prev.setNext(next);
    }

    if (m_qTail == op)
    {
      m_qTail = prev;
    }
    else if (next != null)
    {
      next.setPrev(prev);
    }
    
    op.setNext(null);
    op.setPrev(null);

    m_limiter.add(-op.memsize());
    m_queueOps --;

    notifyAll();
  }

  // return the list of operations that should be processed in this
  // transaction
  private synchronized QMsgSaverOp
    getTodoList() throws InterruptedException
  {
    m_idsToSaveOpsInProgress.clear();
    notifyAll();

    // wait for some to work to do
    while (m_qHead == null && !Broker.exiting)
      wait();

    if (DEBUG)
    {
      int saves = m_idsToSaveOpsQueued.size();
      int size = m_limiter.m_size;
      int async = m_idsToAsynchronouslyRetrieveOpsQueued.size();
      int waitingEnq = m_idsToSaveOpsWaitingForQMSEnqueue.size();

      debug("NumOps= "+m_queueOps
            +" saves= "+saves
            +" deletes= "+m_deleteOps
            +" asyncOps= "+async
            +" waitingEnq= "+waitingEnq
            +" cancelledTx= "+m_cancelledTx
            +" cancelledQueued= "+m_cancelledQueued
            +" retrievedMem= "+m_retrievedMem
            +" retrievedDb= "+m_retrievedDb
            +" size= "+size);
    }

    // the operation list
    QMsgSaverOp list = m_qHead;

    // swap the op lists
    LongHashTable temp = m_idsToSaveOpsInProgress;
    m_idsToSaveOpsInProgress = m_idsToSaveOpsQueued;
    m_idsToSaveOpsQueued = temp;

    // reinitialize the queue
    m_qHead = null;
    m_qTail = null;
    // The taken ops leave the budget at once, so producers can fill the queue again while this
    // transaction runs; notifyAll below wakes them.
    m_limiter.reset();
    m_queueOps = 0;
    m_deleteOps = 0;
    m_retrievedMem = 0;
    m_retrievedDb = 0;

    m_cancelledTx = 0;
    m_cancelledQueued = 0;

    // Read ops in this list can no longer be unlinked by retrieveMgram. Each one drops its own
    // entry when it runs anyway.
    m_idsToAsynchronouslyRetrieveOpsQueued.clear();

    notifyAll();

    return list;
  }

  /**
   * Returns once every op queued before the marker has committed and the marker's postProcess has
   * run. Holding the op's monitor from before the enqueue means doPostProcessing cannot notify
   * before this thread is waiting. Throws RuntimeException if the saver shuts down instead.
   */
  public void flush() throws InterruptedException, RuntimeException
  {
    QMsgFlushOp op = new QMsgFlushOp();

    synchronized (op)
    {
      synchronized (this)
      {
        enqueueQMS(op);
      }

      if (DEBUG)
        debug("flush: Enqueued flush request");

      // m_shutdown is checked too, because the saver's failure path wakes flush callers without
      // completing their ops.
      while (!op.isCompleted() && !m_shutdown)
      {
        op.wait();
      }

      if (m_shutdown)
        throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      else
      {
        if (DEBUG)
          debug("Flush completed");
      }
    }
  }

  /**
   * Waits on this monitor, releasing it, until the limiter has room or the saver shuts down.
   * removeQMS and getTodoList notify. On interrupt it restores the flag and returns even without
   * room, and enqueueQMS then adds the op anyway.
   */
  private synchronized void waitForQueueSpace(int size)
  {
    try 
    {
      // we check for high water here and for low water at deletion.
      while (!m_limiter.hasRoom(size) && !m_shutdown)
      {
        if (debugStatsEnabled)
        {
          numQueueWaits.add(1);
        }
        
        wait();
      }
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  private boolean hasRoom(int size)
  {
    return m_limiter.hasRoom(size);
  }

  /*
   * The start of the queue saver thread
   */
  public void threadMain() throws InterruptedException
  {
    try
    {
      if (DEBUG) debug("starting");
    
      // the current transaction
      QMsgSaverOp opList = null;
      BrokerStateManager bsm = BrokerStateManager.getBrokerStateManager();

      // cycle statistics, reported when DEBUG1 is set
      long totCycleTime = 0;
      long maxCycleTime = 0;
      long totTxOps = 0;
      long totTxSize = 0;
      long totTxSaves = 0;
      long totTxDeletes = 0;
      long totTxCommits = 0;
      long lastStats = System.currentTimeMillis();

      while (!Broker.exiting && !isInterrupted())
      {
        opList = null;
    
        // get the list of ops
        opList = getTodoList();
    
        // check if we are exiting
        if (Broker.exiting)
          return;
    
        long start = System.currentTimeMillis();
    
        // current op
        int numTxOps = 0;
        int numTxBytes = 0;
        QMsgSaverOp op = opList;
    
        if (DEBUG)
          debug("Starting transaction "+new Date());
    
        boolean needRelease = false;
        // Sampled before the transaction, so the standby commit step follows the state at the
        // start of the cycle.
        boolean isActive = bsm.isActive();
    
        try
        {
          m_db.beginQueueDBTran();
    
          needRelease = true;
    
          // loop thru the list of operations
          while (op != null)
          {
            boolean opCanceled = false;

            // For a QMsgSaveOp this returns false once cancelSave has won the race, and after it
            // returns true, later cancelSave calls fail. Skipped ops still get postProcess below.
            opCanceled = !op.markProcessedBySaver();

            if (opCanceled)
            {
              op = op.getNext();
              continue;
            }

            // The op is sent to the replication manager before it is applied locally.
            if (Config.REPLICATED && 
                op.isReplicateable())
            {
              initReplication();
              m_replMgr.replicateSaverOp((IReplicateableSaverOp)op); 
            }

            // perform the operation
            op.doit();

            if (CALLBACK)
              callback("QMsgSaver operation performed", 0, op);

            numTxOps++;
            numTxBytes+=op.memsize();

            op = op.getNext();
          }
    
          // The standby commit is replicated before the local commit.
          if (Config.REPLICATED && isActive)
          {
            commitStandby();
          }

          // commit the transaction
          m_db.commitQueueTran();
          totTxCommits++;
        }
        catch (IOException e)
        {
          if (Broker.exiting)
            Thread.currentThread().interrupt();

          if (needRelease)
          {
            try
            {
              m_db.rollbackQueueTran();
            }
            catch (EDatabaseException ge)
            {
              if (!Broker.exiting)
              {
                if (DEBUG)
                  debug("An sql exception occurred during roll back.");
                BrokerComponent.getComponentContext().logMessage(ge, Config.WARNING);
              }
            }
          }

          // After this, every enqueueQMS throws, and threads in waitForQueueSpace stop waiting.
          synchronized (this) 
          {
            m_shutdown = true;
            notifyAll();
          }

          // flush callers wait on their own op, so wake them as well, in this transaction
          // and still queued
          synchronized (this)
          {
            // Flush callers wait on their own op's monitor, not on this one. Markers from the
            // failed list and from the list still queued are notified so that they see m_shutdown
            // and throw.
            for (QMsgSaverOp list : new QMsgSaverOp[] {opList, m_qHead})
            {
              for (QMsgSaverOp fop = list; fop != null; fop = fop.getNext())
              {
                if (fop instanceof QMsgFlushOp)
                {
                  synchronized (fop)
                  {
                    fop.notifyAll();
                  }
                }
              }
            }
          }
    
          // make the broker abort on a failed commit
          if (!Broker.exiting)
          {
            String errMsg = prAccessor.getString("ERROR_QMSGSAVER_COMMIT");
      		    try
      		    {
                BrokerComponent.getBrokerComponent().abort(errMsg, e, BrokerComponent.STOP_IMMEDIATE);
      		    }
      		    catch (EBrokerAborted eba)
      		    {
                return;
              }
          }
        } 
        finally
        {
          // The queue transaction is released on both the commit and the failure paths, but only
          // if it was begun.
          if (needRelease)
          {
            // end the transaction
            m_db.releaseQueueDBTran();
          }
        }
    
        // we have committed the transaction, do the post-processing
        op = opList;
        // Post-processing runs in list order. It unlinks each op so the list is not kept
        // reachable, and stops if the broker starts exiting.
        QMsgSaverOp nextOp;
    
        // make sure we dont reschedule ops if we are closed
        while (op != null && !Broker.exiting) 
        {
          // process the operation
          op.postProcess();

          // remove this operation from the list
          nextOp = op.getNext();
          op.setNext(null);
          op.setPrev(null);
          op = nextOp;
        }
    
        if (DEBUG)
          debug("Committed transaction; numOps= "+numTxOps+" "+new Date());
    
        // Totals are reported and reset on each cycle where totTxCommits is a multiple of 10, for
        // example after the 10th and the 20th commits.
        if (DEBUG1)
        {
          long now = System.currentTimeMillis();
          long cyc = now-start;
          if (cyc > maxCycleTime)
            maxCycleTime = cyc;
          totTxSize += numTxBytes;
          totTxOps += numTxOps;
          totCycleTime += cyc;
          totTxSaves += m_txSaves;
          m_txSaves = 0;
          totTxDeletes += m_txDeletes;
          m_txDeletes = 0;
              
          if ((totTxCommits % 10) == 0)
          {
            debug("totTx= "+totTxCommits
                   +" elapsed= "+(System.currentTimeMillis()-lastStats)
                   +" totCycTm= "+totCycleTime
                   +" maxCycTx= "+maxCycleTime 
                   +" size=  "+totTxSize
                   +" Ops= "+totTxOps
                   +" Add= "+totTxSaves
                   +" Del= "+totTxDeletes);
        
            lastStats = System.currentTimeMillis();
            totCycleTime = 0;
            maxCycleTime = 0;
            totTxSize = 0;
            totTxOps = 0;
            totTxSaves = 0;
            totTxDeletes = 0;      
          }
        }

        // Only transactions that carried bytes update these statistics.
        if (debugStatsEnabled && numTxBytes > 0)
        {
          long now = System.currentTimeMillis();
          totTxMSecs.add(now-start);
          dbOperations.add(numTxOps);
          dbBytes.add(numTxBytes);
          numCommits.add(1);
          maxCommitSize.update(numTxOps);
          maxCommitSize.update(0);
        }        
      } // while 
    }
    catch (InterruptedException ie)
    {
      if (!Broker.exiting)
      {
        throw ie;
      }
      else
      {
        return;   
      }
    }
    finally
    {
      if (DEBUG)
        debug("threadMain: thread Exiting; Broker.exiting= "+Broker.exiting);
    }
  }

  // Performs a commit() on the standby.
  private void commitStandby() throws InterruptedException
  {     
    initReplication();

    // perform the commit operation on the standby
    m_replMgr.replicateSaverOp(new QMsgCommitOp(m_db.getMaxAddedQueueMessageId()), true);
  }

  private void initReplication()
  {
    if (m_replMgr == null)
      m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
  }

  /**
   * Wakes up waiting threads so that they can check m_shutdown.
   */
  public synchronized void exiting()
  {
    notifyAll();
  }

  /**
   * Rebuilds a replicated op from its type byte and stream. Both save types become a plain
   * QMsgSaveOp and both delete types become a QMsgDeleteOp, and readFromStream restores the
   * fields. An unrecognised type reads nothing and returns null.
   */
  public QMsgSaverOp buildQMsgSaverOp(byte type, java.io.InputStream is) 
    throws IOException, EMgramFormatError
  {
    IReplicateableSaverOp result = null;
    
    switch (type)
    {
      case IReplicateableSaverOp.QMSGSAVEOP:
      case IReplicateableSaverOp.DBQMSGSAVEOP:
        result = new QMsgSaveOp();
        break;
      case IReplicateableSaverOp.QMSGDELETEOP:
      case IReplicateableSaverOp.DBQMSGDELETEOP:
        result = new QMsgDeleteOp();
        break;
      case IReplicateableSaverOp.QMSGCOMMITOP:
        result = new QMsgCommitOp();
        break;
    }
    
    if (result != null)
      result.readFromStream(is);
    
    return (QMsgSaverOp)result;
  }
  
  /**
   * Replicates the max added queue message id at the end of a transaction.
   */
  final class QMsgCommitOp extends QMsgSaverOp 
    implements IReplicateableSaverOp, ISaverPostProcessor
  {
    /**
     * The highest added queue message id, written to the database by doit.
     */
    private long m_maxMessageId;
    
    QMsgCommitOp()
    {
      
    }
    
    QMsgCommitOp(long maxMessageId)
    {
      setPostProcessor(this);
      m_maxMessageId = maxMessageId;
    }
    
    public boolean isReplicateable()
    {
      return true;
    }

    void doit() throws IOException
    {
      m_db.updateMaxAddedQueueMessageId(m_maxMessageId);
    }
    
    public void doPostProcessing()
    {
    }

    public byte getType()
    {
      return QMSGCOMMITOP;
    }
    
    /**
     * Writes 1 version byte plus an 8-byte long, the 9 bytes that length reports.
     */
    public void writeToStream(java.io.OutputStream os) throws IOException
    {
      // arbitrary version indicator
      StreamUtil.writeByte((byte)0, os);

      // max message id.
      StreamUtil.writeLong(m_maxMessageId, os);
    }
    
    public void readFromStream(java.io.InputStream is) throws IOException
    {
      // arbitrary value
      StreamUtil.readByte(is);
      m_maxMessageId = StreamUtil.readLong(is);
    }
    
    public int length()
    {
      return 9;
    }
  }
  
  /**
   * Used during dynamic sync. doit does not write the message row; it raises the max added message
   * id and records the tracking number as last replicated. It inherits isReplicateable, so
   * threadMain ships it to the standby only for JMS-persistent messages, and its post-processing
   * is empty.
   */
  final class QMsgReplicateSaveOp extends QMsgSaveOp implements IReplicateableSaverOp,
    ISaverPostProcessor
  {
    DynamicSyncDBQMsgsTracker tracker;

    QMsgReplicateSaveOp(String qname, IMgram mgram, 
      DynamicSyncDBQMsgsTracker tracker)
    {
      super(qname, mgram);
      this.tracker = tracker;
      setPostProcessor(this);
    }

    void doit() throws IOException
    {
      if (DEBUG)
        debug("QMsgSaveReplicationOp: replicating qmessage "+getTracking());

      // update the max queue message id in the queue db.
      m_db.updateMaxAddedQueueMessageId(getTracking());

      // record progress for the dynamic sync tracker
      tracker.setLastReplicated(getTracking());
    }

    public byte getType()
    {
      return DBQMSGSAVEOP;
    }

    public void doPostProcessing()
    {
    }
  }
  
  /**
   * Always built with syncPersist true, so it is replicated. Its doit only logs, and the empty
   * doPostProcessing leaves the DeleteMsgManager untouched.
   */
  final class QMsgReplicateDeleteOp extends QMsgDeleteOp implements IReplicateableSaverOp,
    ISaverPostProcessor
  {
    QMsgReplicateDeleteOp(QMsgDeleteOp op)
    {
      super(null, op.getTracking(), true);
      setPostProcessor(this);
    }
    
    void doit()
    {
      if (DEBUG)
        debug("QMsgDeleteReplicationOp: replicating qmessage delete "+getTracking());
    }

    public byte getType()
    {
      return DBQMSGDELETEOP;
    }
    
    public void doPostProcessing()
    {
    }
  }
  
  /**
   * Sends the dynamic-sync-done message through the replication manager from inside the saver,
   * after any earlier op in the list. It is not itself a replicable saver op.
   */
  final class QMsgDynamicSyncCompleteOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    private long m_lastTracking;
    
    QMsgDynamicSyncCompleteOp(long lastTracking)
    {
      setPostProcessor(this);
      m_lastTracking = lastTracking;
    }
    
    void doit() throws IOException
    {
      IMgram m = FTMgramFactory.createQueueDynamicSyncDoneOp(m_lastTracking);
      AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
      reg.getReplicationManager().replicateMgram(m);
    }

    public void doPostProcessing()
    {
    }
    
    public boolean isReplicateable()
    {
      return false;
    }
  }
  
  /**
   * Queue save operation. The save may be canceled until the saver has
   * started processing it.
   */
  class QMsgSaveOp extends QMsgSaverOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    private String m_qname;
    private SavableQElement m_sqe; 
    private long m_tracking;
    private IMgram m_mgram;
    /**
     * False for ops built from a bare message or read from a stream, and cleared by cancelSave, so
     * doPostProcessing then does nothing.
     */
    private boolean m_doPostprocess;
    private AgentQueueMsgTracker m_tracker;
    // whether the saver manager has "processed" this operation.
    // if it has, don't bother to cancel this save op because the save op
    // appears to be in commit phase already.
    private boolean m_processedBySaver = false; 
    // whether save op has been canceled.
    private boolean m_canceled = false;     

    QMsgSaveOp()
    {
    }
    
    /**
     * Used by QMsgReplicateSaveOp. It takes the tracking number from the message, with no tracker
     * and no SavableQElement.
     */
    protected QMsgSaveOp(String qname, IMgram mgram)
    {
      m_qname = qname;
      m_mgram = mgram;
      m_tracking = mgram.getGuarenteedTrackingNum();
      m_size = m_mgram.memoryLength();
      m_doPostprocess = true;
      m_tracker = null;
      m_sqe = null;
    }

    QMsgSaveOp(String qname, IMgram mgram, long tracking,
      SavableQElement sqe, boolean doPostprocess)
    {
      this(qname, mgram, tracking, sqe, doPostprocess, false);
    }
    
    /**
     * The size charged to the limiter is the message's memoryLength. noSetTracker defers the
     * tracker's prepareSave to a later setTracker call.
     */
    QMsgSaveOp(String qname, IMgram mgram, long tracking, 
      SavableQElement sqe, boolean doPostprocess, boolean noSetTracker)
    {
      m_qname = qname;
      m_sqe = sqe;
      m_tracking = tracking;
      m_mgram = mgram;
      m_size = m_mgram.memoryLength();
      m_doPostprocess = doPostprocess;

      if (!noSetTracker)
      {
        setTracker();
      }

      setPostProcessor(this);
    }
    
    /**
     * Calls prepareSave at most once, even though both construction and finishEnqueues may call
     * this. A message with no tracker leaves m_tracker null, and a later call looks again.
     */
    public final void setTracker()
    {
      if (m_tracker == null)
      {
        m_tracker = AgentQueueMsgTracker.getTracker(m_tracking);
        if (m_tracker != null)
        {
          m_tracker.prepareSave();
        }
      }
    }
    
    /**
     * Only JMS-persistent messages are sent to the standby.
     */
    public boolean isReplicateable()
    {
      return m_mgram.isJMSPersistent();
    }

    /**
     * Raises the max added message id before inserting the row, both inside the saver's open
     * transaction.
     */
    void doit() throws IOException
    {
      if (DEBUG)
        debug("QMsgSaveOp: saving qmessage "+m_tracking);
    
      // update the max queue message id in the queue db.
      m_db.updateMaxAddedQueueMessageId(m_tracking);
    
      m_ptpDBQ.saveQMsg(m_qname, m_mgram);
      m_txSaves++;
    }
    
    public long getTracking()
    {
      return m_tracking;
    }
    
    String getQueueName()
    {
      return m_qname;
    }
    
    IMgram getMgram()
    {
      return m_mgram;
    }
    
    /**
     * Runs after the commit: it marks the message as stored, then lets the SavableQElement and the
     * tracker react.
     */
    public void doPostProcessing()
    {
      // nothing to do for ops read from a stream or cancelled saves
      if (m_doPostprocess)
      {
        m_mgram.getBrokerHandle().setFromDB(true);
        
        if (m_sqe != null)
        {
          m_sqe.postProcess();
        }
        
        if (m_tracker != null)
        {
          m_tracker.saved();

          if (DEBUG) debug("Called tracker.saved() for "+m_tracking);
        }
        else
        {
          if (m_mgram.isJMSPersistent() && DEBUG)
          {
            debug("Tracker not found for "+m_tracking);
          }
        }
      }
    }
    
    public String toString()
    {
      return "QMsgSaveOp "+m_tracking;
    }

    public byte getType()
    {
      return QMSGSAVEOP;
    }
    
    /**
     * The stream holds a version byte, the tracking long, the queue name in UTF form and then the
     * serialized message.
     */
    public void writeToStream(java.io.OutputStream os) throws IOException
    {
      // arbitrary
      StreamUtil.writeByte((byte)0, os);
  
      // tracking
      StreamUtil.writeLong(m_tracking, os);

      // qname
      StreamUtil.writeUTF(m_qname, os);

      // mgram
      MgramSerializer ms = MgramSerializer.getMgramSerializer();
      ms.serialize(os, m_mgram, true); 
    }
    
    /**
     * A rebuilt op has no SavableQElement or tracker and skips post-processing.
     */
    public void readFromStream(java.io.InputStream is)
      throws IOException, EMgramFormatError
    {
      // arbitrary
      StreamUtil.readByte(is);
                
      // track #
      m_tracking = StreamUtil.readLong(is);
      
      // qname
      m_qname = StreamUtil.readUTF(is);

      // mgram
      MgramSerializer ms = MgramSerializer.getMgramSerializer();
      m_mgram = ms.unserialize(is, true);
      
      m_sqe = null;
      m_doPostprocess = false;
      m_tracker = null;
    }
    
    /**
     * Counts 9 header bytes (version byte and tracking long) plus the queue name's length and the
     * message's network length.
     */
    public int length()
    {
      return 9 + m_qname.length() + m_mgram.networkLength();
    }
    
    public boolean markProcessedBySaver()
    {
      synchronized (this)
      {
        if (m_canceled)
        {
          return false;
        }
        else
        {
          m_processedBySaver = true;
          return true;
        }
      }
    }
    
    boolean cancelSave()
    {
      synchronized (this)
      {
        if (m_processedBySaver)
        {
          return false;
        }
        else
        {
          m_canceled = true;
          m_doPostprocess = false;
          return true;
        }
      }
    }
    
    synchronized boolean isCancelled()
    {
      return m_canceled;
    }
  }

  /**
   * Queue delete op.
   */
  class QMsgDeleteOp extends QMsgSaverOp implements IReplicateableSaverOp, ISaverPostProcessor
  {
    /**
     * A null name makes doit delete by tracking number alone.
     */
    private String m_qname; // can be null
    private long m_tracking;
    private boolean m_syncPersist;

    QMsgDeleteOp()
    {
    }
    
    QMsgDeleteOp(String qname, long tracking, boolean syncPersist)
    {
      m_qname = qname;
      m_tracking = tracking;
      m_size = Config.PTP_DB_DELETEOP_SIZE;
      m_syncPersist = syncPersist;
      setPostProcessor(this);
    }

    /**
     * Besides deleting the row, this drops any copy cached by an asynchronous read and clears that
     * copy's from-database mark.
     */
    void doit() throws EDatabaseException
    {
      if (DEBUG) debug("QMsgDeleteOp: deleting qmessage "+m_tracking);
      if(m_qname == null)
        m_ptpDBQ.deleteQMsg(m_tracking);
      else
        m_ptpDBQ.deleteQMsg(m_qname, m_tracking);

      m_txDeletes++;

      // if the message has been retrieved asynchronously, then the message
      // delivery state must be reset.
      IMgram m = (IMgram)m_asyncCache.remove(m_tracking);

      if (m != null)
      {
        m.getBrokerHandle().setFromDB(false);
      }
    }

    public long getTracking()
    {
      return m_tracking;
    }

    // only deletes persisted synchronously are replicated
    public boolean isReplicateable()
    {
      return m_syncPersist;
    }
    
    /**
     * Ends the DeleteMsgManager registration that deleteMsg made for a synchronous delete.
     */
    public void doPostProcessing()
    {
      if (m_syncPersist)
      {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        reg.getDeleteMsgManager().removeQueueDelete(m_tracking);
      }
    }

    public String toString()
    {
      return "QMsgDeleteOp "+m_tracking;
    }

    public byte getType()
    {
      return QMSGDELETEOP;
    }
    
    public void writeToStream(java.io.OutputStream os) throws IOException
    {
      // arbitrary version indicator
      StreamUtil.writeByte((byte)0, os);
      
      StreamUtil.writeLong(m_tracking, os);
    }
    
    /**
     * A rebuilt delete has syncPersist false, so it is neither replicated again nor tracked by the
     * DeleteMsgManager.
     */
    public void readFromStream(java.io.InputStream is) throws IOException
    {
      // arbitrary version indicator
      StreamUtil.readByte(is);

      m_tracking = StreamUtil.readLong(is);

      m_size = Config.PTP_DB_DELETEOP_SIZE;

      m_syncPersist = false;
    }
    
    public int length()
    {
      return 9;
    }
  }

  /**
   * Reads one message inside the saver's transaction with getQMgramTx and stores it in the async
   * cache for a later retrieveMgram. It removes its own pending entry first. A database failure
   * outside shutdown becomes EAssertFailure; during shutdown it only sets the interrupt flag.
   */
  class QMsgAsyncRetrieveOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    private String m_qname;
    private long m_tracking;

    QMsgAsyncRetrieveOp(String qname, long tracking)
    {
      m_qname = qname;
      m_tracking = tracking;
      m_size = Config.PTP_DB_ASYNC_RETRIEVEOP_SIZE;
      setPostProcessor(this);
    }

    void doit() throws EDatabaseException
    {
      if (DEBUG) debug("QMsgAsyncRetrieveOp: retrieving qmessage "+m_tracking);

      m_idsToAsynchronouslyRetrieveOpsQueued.remove(m_tracking);
      IMgram m = null;
      try
      {
        m = m_ptpDBQ.getQMgramTx(m_qname, m_tracking);
      }
      catch (EDatabaseException e)
      {
        if(!Broker.exiting)
        {
          BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
          throw new EAssertFailure(e.toString());
        }
        else
        {
          Thread.currentThread().interrupt();
        }
      }

      if (m != null)
      {
        m_asyncCache.put(m_tracking, m);

        m.getBrokerHandle().setFromDB(true);
      }
    }

    public boolean isReplicateable()
    {
      return false;
    }

    public void doPostProcessing()
    {
    }

    public String toString()
    {
      return "QMsgAsyncRetrieveOp "+m_tracking;
    }
  }
    
  /**
   * Completion marker used by flush. flushCompleted is set and notified under the op's own
   * monitor, and flush reads it while holding that monitor.
   */
  final class QMsgFlushOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    boolean flushCompleted;
    QMsgFlushOp()
    {
      setPostProcessor(this);
    }
    
    void doit()
    {
      if (DEBUG)
        debug("QMsgFlushOp: flush completed");
    }

    public boolean isReplicateable()
    {
      return false;
    }
    
    public void doPostProcessing()
    {
      synchronized (this)
      {
        flushCompleted = true;
        notifyAll();
      }
    }
      
    boolean isCompleted()
    {
      return flushCompleted;
    }

    public String toString()
    {
      return "QMsgFlushOp ";
    }

  }
    
  /**
   * Deletes every row in the range passed to deleteMsgs and logs the count. It is neither tracked
   * nor replicated.
   */
  final class QMsgBatchDeleteOp extends QMsgSaverOp implements ISaverPostProcessor
  {
    long from = -1;
    long to = -1;

    QMsgBatchDeleteOp(long from, long to)
    {
      this.from = from;
      this.to = to;
      setPostProcessor(this);
    }

    void doit() throws EDatabaseException
    {
      int count = m_ptpDBQ.deleteQMsgs(from, to);
      if (DEBUG)
        debug("QMsgBatchDeleteOp: deleting "+count+" qmessage(s).");
    }

    public boolean isReplicateable()
    {
      return false;
    }
    
    public void doPostProcessing()
    {
    }

    public String toString()
    {
      return "QMsgBatchDeleteOp ";
    }
  }

  /**
   * Caches messages read asynchronously, newest at index 0 of the vector, and evicts from the end
   * when the byte limit would be exceeded. The default limit is
   * Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE times 1024, for example 512 becomes 524288. A product
   * that would overflow is capped at Long.MAX_VALUE.
   */
  final class AsyncRetrievalCache
  {
    private Vector m_orderedMgrams = new Vector();
    private LongHashTable m_mgrams = new LongHashTable();
    private long m_currentCacheSize = 0;
    private long m_maxCacheSize =
        Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE < Long.MAX_VALUE/1024 
        ? Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE * 1024
        : Long.MAX_VALUE;

    /**
     * When over the limit, it evicts at least sz bytes. For example, with max 1000, current 900
     * and a new 300-byte message, old entries totalling at least 300 bytes are dropped, and the
     * result may still exceed the limit.
     */
    synchronized void put(long tracking, IMgram m)
    {
      long sz = m.memoryLength();

      if (m_currentCacheSize + sz > m_maxCacheSize)
        makeRoom(sz);

      m_orderedMgrams.insertElementAt(m, 0);
      m_mgrams.put(tracking, m);
      m_currentCacheSize += sz;

      if (DEBUG)
        debug("AsyncRetrievalCache.put: "
            +"cache size after put = "+m_currentCacheSize);
    }

    synchronized IMgram get(long tracking)
    {
      return (IMgram)m_mgrams.get(tracking);
    }

    /**
     * Returns null and changes nothing when the tracking number is not cached.
     */
    synchronized IMgram remove(long tracking)
    {
      if (DEBUG)
        debug("AsyncRetrievalCache.remove: "
            +"cache size prior to remove = "+m_currentCacheSize);

      IMgram m = (IMgram)m_mgrams.remove(tracking);

      if (m != null)
      {
        m_orderedMgrams.removeElement(m);
        m_currentCacheSize -= m.memoryLength();
      }

      if (DEBUG)
        debug("AsyncRetrievalCache.remove: "
            +"cache size after remove = "+m_currentCacheSize);

      return m;
    }

    /**
     * The sign of the argument is dropped. No eviction happens now; the new limit applies at the
     * next put.
     */
    synchronized void setMaxCacheSize(long sz)
    {
      m_maxCacheSize = Math.abs(sz);
    }

    synchronized long getMaxCacheSize()
    {
      return m_maxCacheSize;
    }

    synchronized long getCurrentCacheSize()
    {
      return m_currentCacheSize;
    }

    // evict the oldest mgrams until at least sz bytes are freed;
    // clear the cache if sz exceeds the max cache size.
    synchronized void makeRoom(long sz)
    {
      if (sz > m_maxCacheSize)
      {
        m_orderedMgrams.clear();
        m_mgrams.clear();
        m_currentCacheSize = 0;
      }
      else
      {
        long freedSpace = 0;
        IMgram m = null;
        long tracking = 0;

        while (freedSpace < sz)
        {
          if (m_orderedMgrams.isEmpty())
          {
            m_mgrams.clear();
            break;
          }
          else
          {
            m = (IMgram)m_orderedMgrams.lastElement();
            m_orderedMgrams.remove(m);
            tracking = m.getGuarenteedTrackingNum();
            m_mgrams.remove(tracking);
            freedSpace += m.memoryLength();
            m = null;
          }
        }

        if (DEBUG)
          debug("AsyncRetrievalCache.makeRoom: "
            +"freed space = "+freedSpace);

        m_currentCacheSize -= freedSpace;
        
        // just in case there is an error...
        if (m_currentCacheSize < 0)
        {
          m_currentCacheSize = 0;
        }
      }
    }
  }
}
