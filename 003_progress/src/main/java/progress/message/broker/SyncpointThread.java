/*
 * Runs syncpoints on a dedicated thread. Callers request one through doSyncpoint, which sets a
 * start flag and can wait both to own the run and for it to finish. threadMain loops over
 * waitForStart and doit. doit logs a begin event, asks each broker manager to write its sync
 * records, logs and flushes an end event, and then completes the syncpoint in the log manager and,
 * when enabled, in replication. syncpointRequestor, m_start and m_exiting are guarded by this
 * object's monitor, with notifyAll waking waiters on every change.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.wsp.OperationContextManager;

import java.io.IOException;
import java.util.Date;

import progress.message.ft.FTMgramFactory;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugThread;

class SyncpointThread extends DebugThread
{

  private LogManager m_lm;
  private AgentRegistrar m_reg;
  private MsgSaver m_msgSaver;
  private QueueMsgSaver m_queueMsgSaver;
  private TransactionMgr m_txnmgr;
  private QMsgStateMgr m_qMsgStateMgr;
  private int m_count;
  /**
   * The thread that owns the current or pending syncpoint. While it is non-null, other waiting
   * requestors block. It is set to null after each run.
   */
  private Thread syncpointRequestor;
  private long m_lastPubSubSyncsize;
  private long m_lastQueueSyncsize;
  /**
   * Set in the finally of threadMain, so waiting requestors throw InterruptedException instead of
   * waiting forever.
   */
  private boolean m_exiting;
  /**
   * A boolean, not a counter: several requests made before the thread wakes collapse into one
   * syncpoint.
   */
  private boolean m_start;

  SyncpointThread(LogManager lm, AgentRegistrar reg)
  {
    super("SyncpointThread");
    m_lm = lm;
    m_reg = reg;
  }

  public int getCount()  { return m_count; }
  public void resetCount() { m_count = 0; }

  /** Returns the size of the pubsub sync events written during the last syncpoint. */
  public synchronized long getLastPubSubSyncsize() { return m_lastPubSubSyncsize; }
  private synchronized void setLastPubSubSyncsize(long size) { m_lastPubSubSyncsize = size; }

  /** Returns the size of the queue sync events written during the last syncpoint. */
  public synchronized long getLastQueueSyncsize() { return m_lastQueueSyncsize; }
  private synchronized void setLastQueueSyncsize(long size) { m_lastQueueSyncsize = size; }

  public void threadMain() throws InterruptedException
  {
    if (DEBUG) debug("starting syncpoint");

    // These managers are looked up when the thread starts, not in the constructor.
    m_msgSaver = m_reg.getMsgSaver();
    m_queueMsgSaver = m_reg.getQueueMsgSaver();
    m_txnmgr = m_reg.getTransactionMgr();
    m_qMsgStateMgr = m_reg.getQMsgStateMgr();

    try {
      while (!isInterrupted() && !Broker.exiting) {
	waitForStart();
	try {
	  doit();
	}
	catch (ECannotFlushEvents e) {
	  try {
	      // Any failure during a syncpoint stops the broker at once. If abort throws
	      // EBrokerAborted, the thread returns and the finally block releases any waiters.
	      BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), e, BrokerComponent.STOP_IMMEDIATE);
	  }
	  catch (EBrokerAborted eba) {
	      return;
	  }
	}
	catch (IOException e) {
	  try {
	      BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), e, BrokerComponent.STOP_IMMEDIATE);
	  }
	  catch (EBrokerAborted eba) {
	    return;
	  }
        }
        catch (RuntimeException e) {
	  try {
	      BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), e, BrokerComponent.STOP_IMMEDIATE);
	  }
	  catch (EBrokerAborted eba) {
	    return;
	  }
        }
	catch (InterruptedException e) {
	  try {
	    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), e, BrokerComponent.STOP_IMMEDIATE);
	  }
	  catch (EBrokerAborted eba) {
	    return;
	  }
	}

	// Clearing the owner lets the next waiting requestor claim a run, and it lets the current
	// owner's completion wait in doSyncpoint end.
	synchronized (this) {
	    syncpointRequestor = null;
	    notifyAll();
	}

      }
    }
    catch (InterruptedException ie) {
      // An interrupt during normal operation propagates. During broker shutdown it ends the thread
      // quietly.
      if (!Broker.exiting) {
	throw ie;
      }
    }
    finally {
      synchronized (this) {
	m_exiting = true;
	notifyAll();
      }
      if (DEBUG) debug("threadMain: Thread exiting, broker exiting = " + Broker.exiting);
    }
  }

  synchronized void doSyncpoint() throws InterruptedException {
    doSyncpoint(false);
  }

  synchronized void doSyncpoint(boolean waitToStartAndComplete) throws InterruptedException {
    doSyncpoint(waitToStartAndComplete,waitToStartAndComplete);
  }

  /**
   * With waitToStart, the caller blocks until no other requestor owns a run and then claims it.
   * With waitToComplete, it blocks until threadMain clears that claim after doit. If the caller
   * did not claim, syncpointRequestor is not the current thread, so the completion wait returns at
   * once.
   */
  synchronized void doSyncpoint(boolean waitToStart, boolean waitToComplete) throws InterruptedException
  {
    if (waitToStart) {
      while (syncpointRequestor != null) {
	if (m_exiting) {
	  throw new InterruptedException();
	}
	wait();
      }
      syncpointRequestor = Thread.currentThread();
    }

    // The start flag is set even without a claim, so a request made without waiting still triggers
    // a run.
    m_start = true;
    notifyAll();

    if (waitToComplete) {
      while (syncpointRequestor == Thread.currentThread()) {
	if (m_exiting) {
	  throw new InterruptedException();
	}
	if (DEBUG) debug("Waiting for Syncpoint to complete: " + Thread.currentThread().getName());

	wait();
      }

      if (DEBUG) debug("Completed Syncpoint: " + Thread.currentThread().getName());
    }
  }

  private synchronized void waitForStart() throws InterruptedException
  {
    // The start flag is consumed under the monitor, so a request that arrives during a run causes
    // exactly one more run.
    while (!m_start) {
      wait();
    }
    // With no claiming requestor, the syncpoint thread claims the run itself, so doit's debug
    // output and the later clearing stay consistent.
    if (syncpointRequestor == null) {
	syncpointRequestor = Thread.currentThread();
    }
    m_start = false;
  }

  private void doit() throws IOException, ECannotFlushEvents, InterruptedException
  {
    if (DEBUG) debug("Beginning syncpoint, requestor= "
      + syncpointRequestor.getName() + " " + new Date());

    // The begin event is queued for immediate flushing, ahead of all the sync records written
    // below.
    SyncBeginEvt begin = new SyncBeginEvt();

    // add the SyncBeginEvt into the logManager's queue to be flushed
    // right away
    m_reg.getLogManager().addEvent(begin, true);

    if (CALLBACK)
      callback("SyncBeginLogged", 0, null);

    if (DEBUG) debug("Completed flush of db threads " + new Date());

    if (Config.REPLICATED)
    	m_reg.getReplicationManager().onSyncpointStart();

    if (DEBUG) debug("Writing last conn id to db, id = " + m_reg.getLastConnectionId());
    // Each write that follows adds sync records to the log between the begin and end events. The
    // order follows the sequence shown.
    m_reg.writeLastConnectionId();

    m_reg.getCounterManager().writeSyncRecords();
    m_txnmgr.writeSyncRecords();
    RMManager.getRMManager().writeSyncRecords();
    OperationContextManager.getOperationContextManager().writeSyncRecords();

    // The byte sizes returned by these two writes are stored for the synchronized getters.
    long bytes = AgentGuarMsgTracker.writeSyncEvents();
    setLastPubSubSyncsize(bytes);
    if (DEBUG) debug("Wrote pubsub sync Events, bytesize= " + getLastPubSubSyncsize() + " " + new Date());

    bytes = m_qMsgStateMgr.writeSyncEvents();
    setLastQueueSyncsize(bytes);
    if (DEBUG) debug("Wrote queue sync Events, bytesize= " + getLastQueueSyncsize() + " " + new Date());

    m_reg.getQueueProc().writeSyncTempQueues();
    m_reg.getQueueProc().writeSyncQueueMessageGroups();

    if (CALLBACK)
	callback("SyncQueueInfoLogged", 1, null);

    m_reg.getDeleteSubscriptionManager().writeSyncRecords();
    m_reg.getMsgRestoreMgr().writeSyncRecords();

    m_reg.getDeleteMsgManager().writeSyncRecords();
    m_reg.getGroupSubscriptions().writeSyncRecords();

    SyncEndEvt end = new SyncEndEvt();
    m_reg.getLogManager().addEvent(end, true);

    // Blocks until the end event is flushed, so the syncpoint location read next covers the
    // completed syncpoint.
    m_reg.getLogManager().waitForFlush(end);

    // A null location after the flush is treated as an assertion failure. It ends up in the
    // RuntimeException handler, which aborts the broker.
    SyncpointLoc spl = m_lm.getSyncpointLoc();
    if(spl == null){
      throw new EAssertFailure("Log SyncpointLoc is null");
    }

    // Subscriptions are written with the location, and only then is the syncpoint ended in the log
    // manager.
    m_reg.writeSyncSubscriptions (spl);

    if (DEBUG) debug("Completed m_reg.writeSyncSubscriptions " + new Date());

    m_lm.endSyncpoint();

    // The end-of-syncpoint operation is replicated only if replication is allowed and
    // onSyncpointComplete asks for it.
    if (Config.REPLICATED && m_reg.getReplicationManager().okToReplicate()) {

      boolean replicateEndSyncpointOp = m_reg.getReplicationManager().onSyncpointComplete();
      if(replicateEndSyncpointOp){
        IMgram endSyncpoint = FTMgramFactory.createEndSyncpointOp();
        m_reg.getReplicationManager().replicateMgram(endSyncpoint);
      }
    }


    // Counts completed syncpoints only. A run that throws is never counted.
    m_count++;

    if (DEBUG)
      debug("Syncpoint complete, requestor= "
        + syncpointRequestor.getName()
        + ", syncsize= " + m_lm.getLastSyncsize()
        + ", numSyncpoints= " + m_count
        + " " + new Date());
  }
}
