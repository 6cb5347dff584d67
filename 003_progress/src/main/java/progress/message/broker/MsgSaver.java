package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.IDurableOperation;
import progress.message.broker.stats.LMaxStatsObj;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.broker.stats.LValueStatsObj;
import progress.message.db.EDatabaseException;
import progress.message.ft.DurableMsgDynSyncer;
import progress.message.ft.DurableSyncReplicationMgr;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.IFTEventProcessor;
import progress.message.ft.MsgSaveEvt;
import progress.message.ft.ReplicationManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.FastVector;
import progress.message.zclient.QueueLimiter;
import progress.message.zclient.xonce.MgramTrace;

public class MsgSaver extends DebugThread {
   /**
    * Queue charge used instead of the full memoryLength when the message was already requested for
    * a database save, so a later save of that message for another recipient only counts a small
    * per-recipient amount.
    */
   private final static int UNDELMSGS_DBSIZE = 100;

   private BrokerDatabase m_db;
   private ReplicationManager m_replMgr;
   private DurableSyncReplicationMgr m_durSyncReplMgr;
   private StatsManager m_statsMgr;

   /**
    * Operations waiting for the saver thread, guarded by this monitor. getTodolist swaps it with
    * m_prevTodolist, so producers always append to a list the thread is not iterating.
    */
   private FastVector m_todolist;
   /**
    * Numbers offloaded save operations. It only increments for offloaded saves, and its value at
    * queueing time is what the multi-recipient save returns.
    */
   private long m_msgSaverOpNum = 0;
   /**
    * Offloaded saves still waiting in m_todolist, keyed by their number.
    * retrieveMessageForRecipient looks here second, after the in-progress table.
    */
   private LongHashTable m_idsToSaveOpsQueued;
   /**
    * Offloaded saves in the batch the thread took last. The swap in getTodolist fills it, and the
    * next getTodolist call clears it first, because the previous batch is finished by then.
    */
   private LongHashTable m_idsToSaveOpsInProgress;
   private FastVector m_prevTodolist;
   /**
    * Bounds the total queue charge of waiting operations. Only the size-limited paths add to it, a
    * canceled queued save subtracts its size, and getTodolist resets it to empty.
    */
   private QueueLimiter m_limiter;
   /**
    * Set when a batch transaction fails. It is volatile and set under the monitor with notifyAll,
    * so producers blocked in waitForQueueSpace and callers in flush wake and see it.
    */
   private volatile boolean m_shutdown = false;
   /**
    * Operations queued through the size-limited paths since the last swap. It is read by a stats
    * gauge and zeroed at each swap.
    */
   private int m_queueSize;

   private LTotStatsObj numQueueWaits1;
   private LTotStatsObj dbOperations1;
   private LMaxStatsObj maxCommitSize1;
   private LTotStatsObj numCommits1;
   private LTotStatsObj totTxMSecs1;
   private LTotStatsObj bdbWaitTimeMSecs;
   private int numSaves;        // number of messages saved so far
   private int numDeletes;      // number of messages deleted so far
   private int numUpdates;      // number of update redelivery ops so far
   private int numDurable;      // number of durable ops so far

   /**
    * Synchronized on 'this'.
    * Estimated db space of the operations queued since the last
    * hand-over of the todolist, including postponed saves.
    */
   private long m_dbSpaceQueued = 0;
   /**
    * Synchronized on 'this'.
    */
   private long m_dbSpaceInProgress = 0;

   /**
    * True only when debug bit 2 and database-facility stats are both on. Every use of the six
    * stats fields is guarded by it, because they stay null otherwise.
    */
   private boolean debugStatsEnabled = false;
   private boolean DEBUG1 = (debugFlags & 0x40) > 0;

   /**
    * Flush handshake. flush sets it to 2, each list swap lowers it by one, and the thread zeroes
    * it when it finds the list empty. flush waits for 0, by which time every operation queued
    * before the call has been committed and post-processed.
    */
   private int m_flushState;
   
   /**
    * Unwraps a message that GroupSubscriptions reports as LBS-wrapped by taking the first mgram of
    * its operation handle's list. The wrapper's from-DB flag and subject filters are copied onto
    * that mgram, and the successor flag is only ever turned on, never cleared. Any other message
    * is returned as is.
    */
   static public final IMgram removeLBSWrapper(IMgram m) {
      IMgram m2 = m;
      if (GroupSubscriptions.isLBSWrappedMessage(m)) {
         m2 = (IMgram)m.getOperationHandle().getMgramList().get(0);
      
         // propagate redelivered flag
         m2.getBrokerHandle().setFromDB(m.getBrokerHandle().isFromDB());
      
         // propagate successor flag
         if (!m2.isSuccessor() && m.isSuccessor())
            m2.setSuccessor(true);

         // propagate subject filters
         m2.getBrokerHandle().setSubjectFilters(m.getBrokerHandle().getSubjectFilters());
      }
      
      return m2;
   }

   /**
    * For a type 27 batch, the result is true only if every mgram from its batch iterator has db
    * tracking set, so an empty batch counts as set. Any other type asks its own broker handle.
    */
   private static final boolean isDbTrackingSet(IMgram m) {
      if (m.getType() != 27) {
         return m.getBrokerHandle().isDbTrackingSet();
      }
      else {        
         Iterator it = m.getBatchHandle().getBatchIterator();
         IMgram subMgram = null;
         while (it.hasNext()) {
            subMgram = (IMgram)it.next();
            if (!subMgram.getBrokerHandle().isDbTrackingSet())
               return false;
         }
         return true;
      }
   }
   
   /**
    * Takes the database and stats manager from the registrar and creates the swapped lists and
    * tables. m_replMgr and m_durSyncReplMgr stay null until initReplication first runs on the
    * saver thread.
    */
   MsgSaver(AgentRegistrar reg) {
      super("MsgSaver");
      m_db = reg.getBrokerDatabase();
      m_statsMgr = reg.getStatsManager();

      m_todolist = new FastVector();
      m_prevTodolist = new FastVector();
      m_idsToSaveOpsQueued = new LongHashTable();
      m_idsToSaveOpsInProgress = new LongHashTable();
      
      // The limiter gets half the configured queue size through the unsigned shift. For example, a
      // PS_DB_QUEUE_SIZE of 1000 allows 500 of queued charge before producers block.
      m_limiter = new QueueLimiter(Config.PS_DB_QUEUE_SIZE >>> 1);

      if (DEBUG1) {
         debug("Config.PS_DB_QUEUE_SIZE= " + Config.PS_DB_QUEUE_SIZE);
      }
      
      // Both debug bit 2 and database stats must be enabled before the six database stats objects
      // are created and registered with the stats manager.
      debugStatsEnabled = ((debugFlags & 2) > 0) && 
                           StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_DATABASE);
      if (debugStatsEnabled) {
         numQueueWaits1 = 
            new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver numQueueWaits", 1);
         m_statsMgr.registerStat(numQueueWaits1); 

         dbOperations1 
            = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver dbOperations", 1);
         dbOperations1.outputStatistic("MsgSaver avgDbOps", 6);
         m_statsMgr.registerStat(dbOperations1);

         maxCommitSize1 
            = new LMaxStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver maxCommitSize", 4);
         m_statsMgr.registerStat(maxCommitSize1); 

         numCommits1 = 
            new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver numCommits", 1);
         m_statsMgr.registerStat(numCommits1); 

         totTxMSecs1 
            = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver thread Utilization", 8);
         m_statsMgr.registerStat(totTxMSecs1); 

         bdbWaitTimeMSecs 
            = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "MsgSaver bdbWaitTimeMSec", 1);
         m_statsMgr.registerStat(bdbWaitTimeMSecs);
      }

      if (((debugFlags & 2) > 0) &&  
          StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_SYSTEM)) {
         // These two gauges are anonymous subclasses that refresh themselves from the limiter's
         // current size and from m_queueSize every time they are read.
         m_statsMgr.registerStat(new LValueStatsObj(StatsMetrics.FACILITY_SYSTEM,
                                                    "MsgSaver QSize (Bytes)",
                                                    2) {
            public synchronized long getCurrentValue() {
                update(m_limiter.m_size); return super.getCurrentValue(); 
            }
         });
         m_statsMgr.registerStat(new LValueStatsObj(StatsMetrics.FACILITY_SYSTEM,
                                                    "MsgSaver QSize (numOperations)",
                                                    2) {
            public synchronized long getCurrentValue() {
                update(m_queueSize); return super.getCurrentValue(); 
            }
         });
      }
   }

   /**
    * Returns an estimation on required db space to persist the passed message
    * for 'numRecipients' recipients.
    */
   private int saveOpDbSpace(IMgram msg, int numRecipients) {
      // estimated db space of one undelivered-message record per recipient
      int undelMsgsSize = 87 * numRecipients;
      // A message not yet requested for a database save also counts the base op size and its
      // tracked size. For example, a new message of tracked size 500 for 3 recipients gives 124 +
      // 500 + 261 = 885, while an already requested one gives only 261.
      if (!msg.getBrokerHandle().isDBSaveRequested()) {
         return (MsgSaveOp.BASE_OP_SIZE + msg.getBrokerHandle().getTrackedSize() + undelMsgsSize);
      }
      return (undelMsgsSize);
   }

   /**
    * Saves a message for a single recipient.
    */
   synchronized void save(IMgram msg, IClientContext toParam, boolean jms_redelivery, boolean inDoubt, boolean postpone) throws RuntimeException {

      // Kept separate from the parameter because a group subscription member is replaced below by
      // its group's context.
      IClientContext to = toParam;
      // An unguaranteed message passes only if it is a type 27 batch that is not atomic. Anything
      // else is an assertion failure, thrown before any state changes.
      if (!msg.isGuarenteed() && (msg.getType() != 27 || msg.getBatchHandle().isAtomic()))
         throw new EAssertFailure("Attempted to save unguaranteed message", null);

      // A member's save is redirected. The member's header is cleared, the group context becomes
      // the recipient, and the group is told of the save, before any accounting.
      if (to.isGroupSubscriptionMember()) {
         // the message is saved for the group subscription instead of the member
         msg.getBrokerHandle().clearMsgHeader(to.getId());
         to = to.getGroupSubscriptionCC();
         to.notifySave(msg, postpone);
      }

      // Database space is counted for postponed saves too, as the field comment says, and always
      // for exactly one recipient.
      m_dbSpaceQueued += saveOpDbSpace(msg, 1);
      int size = 0;
      // The first save request charges the message's full memoryLength and marks it requested.
      // Later saves of the same message for other recipients charge only UNDELMSGS_DBSIZE.
      if (msg.getBrokerHandle().isDBSaveRequested()) {
         // The message was added to DB before such that it still exists there.
         size = UNDELMSGS_DBSIZE;
      } else {
         size = msg.memoryLength();
         msg.getBrokerHandle().setDBSaveRequested(true);
      } 

      MsgSaveOp op = new MsgSaveOp(msg, to, jms_redelivery, inDoubt, size, postpone);
      // An immediate save waits for limiter room while holding this lock. wait() releases the lock
      // so the saver thread can swap the list and reset the limiter. If shutdown ended the wait,
      // the op is dropped and a RuntimeException is thrown.
      if (postpone == false) {
         waitForQueueSpace(size);
         if (m_shutdown) {
            throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
         }
         m_todolist.addElement(op);
         m_limiter.add(size);
         m_queueSize++;
         notifyAll();
      }
      else {
         AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation(op); 
      }
   }

   /**
    * Enqueues an operation, waiting for queue space first.
    */
   public synchronized void enqueue(MsgSaverOp op, int size) {
      // The shutdown check comes after the wait because a shutdown also ends the wait. In that
      // case nothing is queued or charged.
      waitForQueueSpace(size);
      if( ! m_shutdown ) {
         m_todolist.addElement(op);
         m_limiter.add(size);
         m_queueSize++;
         notifyAll();
      }
      else {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
   }

   /**
    * Saves each message of the list for one recipient by calling the single-message save on the
    * same monitor. Java monitors are reentrant, so this is allowed.
    */
   synchronized void save(IndexedList msgs, IClientContext to, boolean jms_redelivery, boolean inDoubt, boolean postPone) throws RuntimeException {
      Enumeration elements = msgs.elements();
      while (elements.hasMoreElements()) {
         IMgram m = (IMgram) elements.nextElement();

         // messages read back from the DB are not saved again
         if (!m.getBrokerHandle().isFromDB()) {
            save(m, to, jms_redelivery, inDoubt, postPone);
         }
      }
   }

   /**
    * Saves a message for a list of recipients.
    */
   long save(IMgram msg, PublishLimiter pubLimiter, FastVector to, FastVector proxying, LongHashTable lbsProxyRecips, AgentGuarMsgTracker track, boolean jms_redelivery, boolean inDoubt, boolean offloaded, boolean nonGuarOk) throws RuntimeException {
      // Assigned inside the lock, so the number returned belongs to this call even if another
      // offloaded save increments the counter afterwards. A non-offloaded save returns whatever
      // number the last offloaded save got, or 0 before any.
      long localMsgSaverOpNum;
      synchronized (this) {
         // By default the operation keeps the caller's vector itself, after the group rewrite
         // below has changed its entries in place.
         FastVector toClone = to;

         // inter-GS messages
         replaceCCIdsWithGroupCCIds(to, msg, false);

         // offloaded and nonGuarOk each waive the guaranteed-message check that the
         // single-recipient save always applies.
         if (!offloaded && !nonGuarOk && !msg.isGuarenteed() && (msg.getType() != 27 || msg.getBatchHandle().isAtomic()))
            throw new EAssertFailure("Attempted to save unguaranteed message", null);

         // A multi-recipient save needs a db tracking number, and for a type 27 batch every
         // sub-mgram needs one. The failure is logged with a diagnostic string for the message
         // before it is thrown.
         if( !isDbTrackingSet(msg) ) {
            String err = "Attempted to save a message w/o the db tracking number";
            EAssertFailure t = new EAssertFailure(err);
            BrokerComponent.getComponentContext().logMessage(MgramTrace.diagnosticString(err, null, msg), t, Config.WARNING);
            throw t;
         }  

         // The estimate uses the recipient count after the group rewrite. For example, 4
         // recipients of an already requested message give 87 * 4 = 348.
         int dbSpace = saveOpDbSpace(msg, to.m_count);
         int size = 0;
         if( msg.getBrokerHandle().isDBSaveRequested() ) {
            // The message was added to DB before such that it still exists there.
            size = UNDELMSGS_DBSIZE;
         } else {
            size = msg.memoryLength();
            /**
             * for offloaded messages, the flag has to be set when 
             * the Message Save Handler gets to this message in the 
             * queue, so that the subject filter information does
             * not run the risk of being cleared before then
             */
            if( !offloaded )
               msg.getBrokerHandle().setDBSaveRequested(true);
         } 

         // Same wait as the single save. wait() inside releases the monitor, and a shutdown during
         // the wait throws before anything is queued.
         waitForQueueSpace(size);
         if (m_shutdown) {
            throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
         }

         // offloaded saves keep their own copy of the recipients vector
         if (offloaded) {
            toClone = (FastVector) to.clone();
         }

         MsgSaveOp op = new MsgSaveOp(msg, toClone, proxying, lbsProxyRecips, track, jms_redelivery, inDoubt, size);

         // Only offloaded saves get a number and an entry in the queued table, and that entry is
         // what makes them cancelable through retrieveMessageForRecipient.
         if( offloaded ) {
            m_msgSaverOpNum++;
            m_idsToSaveOpsQueued.put(m_msgSaverOpNum, op);
         }
         localMsgSaverOpNum = m_msgSaverOpNum;
         m_todolist.addElement(op);
         m_limiter.add(size);
         m_queueSize++;
         // Here the database space is added only after the op is queued, still under the lock. An
         // early throw therefore leaves the estimate unchanged.
         m_dbSpaceQueued += dbSpace;
         notifyAll();
      }
      // Throttling the publisher on database space happens after the monitor is released, so a
      // publisher blocked here does not hold up producers or the saver thread.
      if (pubLimiter != null) {
         m_db.blockPublisherOnDbSpace(to, pubLimiter);
      }
      return localMsgSaverOpNum;
   }

   /**
    * Queues a lookup of a client's subject ack mappings without limiter accounting. The client
    * receives the mappings only in post-processing, after the batch commits.
    */
   synchronized void retrieveSubjectAckMappings (IClientContext cc, long highestInDoubt) {
      if (m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      m_todolist.addElement(new RetrieveSubjectAckTrackingsOp(cc, highestInDoubt));
      notifyAll();
   }

   /**
    * Tries to cancel the save of an offloaded message for the given
    * recipient and returns the message of the save operation.
    * 
    * @param msgSaverOpIndx   index of the save operation
    * @param recipient        the recipient whose save is canceled
    * @return                 the message of the save operation, or null
    *                         if the operation is no longer known
    */
   IMgram retrieveMessageForRecipient(long msgSaverOpIndx, IClientContext recipient)
   {
      // The flags below record what happened under the locks, so the recipient can be notified
      // after both locks are released.
      MsgSaveOp saveOp = null; 
      IMgram message = null;
      boolean foundInQueued = false;
      boolean recipientCanceledNow = false; 
      boolean saveOpCanceledBefore = false;
      boolean saveOpCanceledNow = false;
      
      // The in-progress table is searched first. A save the thread has already taken can still be
      // canceled until doTodo calls markProcessedBySaver on it, and after that its message is
      // still returned.
      synchronized (this) {
         saveOp = (MsgSaveOp)m_idsToSaveOpsInProgress.get(msgSaverOpIndx);
         
         if( saveOp == null ) {
            // the message hasn't been dequeued for saving to disk yet
            foundInQueued = true;
            saveOp = (MsgSaveOp)m_idsToSaveOpsQueued.get(msgSaverOpIndx);
         }
         
         if( saveOp == null )
            return null;
         
         // Locks the op's own monitor, the same one cancelSaveForRecipient and
         // markProcessedBySaver use, so the canceled and processed flags cannot change while they
         // are read here.
         synchronized (saveOp) {
            if( !saveOp.m_canceled ) {
               recipientCanceledNow = saveOp.cancelSaveForRecipient(recipient);
               if( saveOp.m_canceled )
                  saveOpCanceledNow = true;
            }
            else {
               saveOpCanceledBefore = true;
            }
            message = saveOp.m_msg;
         }
            
         // When the recipient was not removed and the save had not been canceled before, the
         // caller gets a protected clone with the from-DB flag set on it and, for a type 27 batch,
         // on each sub-mgram. The op's own message is not changed.
         if( !recipientCanceledNow && !saveOpCanceledBefore ) {
            if( message != null ) {
               try {
                  message = (IMgram)message.protectedClone();
               } catch (CloneNotSupportedException e) {
               }
               
               if (message.getType() != 27)
                  message.getBrokerHandle().setFromDB(true);
               else {
                  message.getBrokerHandle().setFromDB(true);
                  Iterator iter = message.getBatchHandle().getBatchIterator();
                  // poison the sub-mgrams, too
                  while (iter.hasNext()) {
                     IMgram subMgram = (IMgram)iter.next();
                     subMgram.getBrokerHandle().setFromDB(true);
                  }
               }
            }
         }
         else if (recipientCanceledNow && foundInQueued && saveOpCanceledNow) {
            m_idsToSaveOpsQueued.remove(msgSaverOpIndx);
            m_limiter.add(-saveOp.m_size);
            saveOp.m_msg = null;
            notifyAll();
         }
      }

      // Outside both locks, the removed recipient is told its save is done. In this case the
      // message is the op's original instance, taken before the field was nulled, not a clone.
      if( recipientCanceledNow && message != null ) {
         recipient.msgSaveDone(message, saveOp.m_postponed);
      }
      
      return message;
   }
   
   /**
    * Plain delete of one tracking number, passing no subject ack and a subject tracking of -1.
    */
   public void deleteMsg(IClientContext cc, long tracking, int size, boolean notify, boolean syncPersist) 
   throws RuntimeException{

      deleteMsg(cc, tracking, size, notify, syncPersist, false, (short)-1);
   }

   /**
    * Queues the delete for the group context when cc is a group member. With syncPersist, the
    * delete is first registered with the delete message manager, and the op's post-processing
    * removes that entry after commit. Deletes never wait on the limiter, and each one lowers the
    * estimate by one 87-unit record, so m_dbSpaceQueued can go below zero between swaps.
    */
   public synchronized void deleteMsg(IClientContext cc, long tracking, int size, boolean notify, boolean syncPersist, boolean subjectAck, short subjectTracking) throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      IClientContext target = cc;
      if(cc.isGroupSubscriptionMember())
         target = cc.getGroupSubscriptionCC();

      if( syncPersist ) {
         AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().
            addPubSubDelete(tracking, target.getId(), subjectAck, subjectTracking);

      }
      m_todolist.addElement(new MsgDeleteOp(target, tracking, size, notify, syncPersist, subjectAck, subjectTracking));
      m_dbSpaceQueued -= 87;
      notifyAll();
   }

   /**
    * A single message is deleted by its guaranteed tracking number and tracked size. A type 27
    * batch queues one delete per sub-mgram and wakes the thread once at the end.
    */
   public synchronized void deleteMsg(IClientContext cc, IMgram msg, boolean notify, boolean syncPersist) throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      IClientContext target = cc;
      if(cc.isGroupSubscriptionMember())
         target = cc.getGroupSubscriptionCC();

      if (msg.getType() != 27) {
         deleteMsg(target, msg.getGuarenteedTrackingNum(), msg.getBrokerHandle().getTrackedSize(), notify, syncPersist);
      }
      else { //Container
         long tracking;
         IMgram subMgram = null;
         Iterator it = msg.getBatchHandle().getBatchIterator();
         while (it.hasNext()) {
            subMgram = (IMgram)it.next();
            tracking = subMgram.getGuarenteedTrackingNum();
            if(syncPersist) {
               AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().
                  addPubSubDelete(tracking, target.getId(), false, (short)-1);
            }
            // it.hasNext() is false only after the last sub-mgram, so at most one delete of the
            // batch carries notify, and msgDeleteDone is called only with the last sub-mgram's
            // tracking number.
            m_todolist.addElement(new MsgDeleteOp(target, tracking, subMgram.getBrokerHandle().getTrackedSize(), (notify && !it.hasNext()), syncPersist, false, (short)-1));
            m_dbSpaceQueued -= 87;
         } //while
         notifyAll();
      }
   }

   /**
    * Runs without this monitor, then calls the synchronized delete. For a registered client that
    * has postponed saves, the postponed saver is flushed first, so the delete is queued only after
    * that flush returns.
    */
   public void deleteMsgFlushPostponedSaves(long clientId, long tracking, int size, boolean syncPersist)
      throws RuntimeException, InterruptedException {

      if( m_shutdown ) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }

      // Check if the client is registered.
      IClientContext cc = null;
      try {
         // An unregistered client leaves cc null and skips the flush, but the delete is still
         // queued.
         cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
      } catch (EClientNotRegistered e) {}

      // Flush if the client is registered and there is a postponed message save op.
      if( cc != null && cc.getPostponedMessageSaves() > 0 ) {
         AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().flush();
      }

      deleteMsg(clientId, tracking, size, syncPersist);
   }

   public void deleteMsg(long clientId, long tracking, int size, boolean syncPersist) throws RuntimeException {
       deleteMsg(clientId, tracking, size, syncPersist, false, (short)-1);
   }

   /**
    * Client-id form. The MsgDeleteOp constructor maps a registered group member to its group, an
    * unregistered id is used as given, and notify is always off.
    */
   public synchronized void deleteMsg(long clientId, long tracking, int size, boolean syncPersist, boolean subjectAck, short subjectTracking) throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      if( syncPersist ) {
         AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().
            addPubSubDelete(tracking, clientId, subjectAck, subjectTracking);

      }
      m_todolist.addElement(new MsgDeleteOp(clientId, tracking, size, syncPersist, subjectAck, subjectTracking));
      m_dbSpaceQueued -= 87;
      notifyAll();
   }

   /**
    * Delete-all is not queued here. It goes to the postponed saver with batch size
    * Config.RESTORE_MSGS_COUNT, and each batch's post-processing schedules the next batch.
    */
   public synchronized void deleteAllMsgs( long id, long maxMessageId, boolean persistent, boolean replicateOnly ) {
      if( m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }

      AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation( new MsgDeleteAllOp(id, maxMessageId, persistent, replicateOnly, Config.RESTORE_MSGS_COUNT)); 
   }

  /**
   * Starts a batched trim of a durable subscription up to maxMessageId through the postponed
   * saver, with a running total of 0 and batch size Config.RESTORE_MSGS_COUNT.
   */
  public synchronized void trimMessages( final DurableTrimOp op , long maxMessageId )
  {
      if (m_shutdown )
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
     
      AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().
         performPostponedOperation(new TrimMessagesOp(op, maxMessageId, 0, Config.RESTORE_MSGS_COUNT)); 
   }
   
   /**
    * Redelivery updates skip limiter accounting. The listener is told with id only after the batch
    * commits.
    */
   public synchronized void updateMsg(long cid, long tracking, long id, IDBUpdRedelivListener listener, boolean successor) throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      m_todolist.addElement(new MsgUpdRedelivOp(cid, tracking, id, listener, successor));
      notifyAll();
   }

   /**
    * Both kinds of durable operation end up wrapped in MsgDurableOperationOp. The replicateable
    * kind is passed as an IReplicateableSaverOp, which makes the wrapper replicateable,
    * serializable and sized. The cast relies on isReplicateable being true only for ops that
    * implement that interface.
    */
   public synchronized void performDurableOperation(IDurableOperation op) throws RuntimeException
   {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      if( op.isReplicateable() ) {
         performReplicateableDurableOperation((IReplicateableSaverOp)op);
      }
      else {
         m_todolist.addElement(new MsgDurableOperationOp(op));
      }
      notifyAll();
   }

   private synchronized void performReplicateableDurableOperation(IReplicateableSaverOp op) throws RuntimeException
   {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }

      m_todolist.addElement(new MsgDurableOperationOp(op));

      notifyAll();
   }

   /**
    * Queues a scan of undelivered-message records between the two tracking numbers, whose result
    * is enqueued on job.
    */
   public synchronized void replicateUndelMsgs(long minTrackingNumber, long maxTrackingNumber, BrokerJob job) 
      throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      m_todolist.addElement(new ReplicateUndelMsgsOp(minTrackingNumber, maxTrackingNumber, job));
      notifyAll();
   }
   
   /**
    * Queues replication of the listed message ids. lastChunk makes the op's post-processing
    * declare dynamic sync complete.
    */
   public synchronized void replicateMsgs(List msgIdList, boolean lastChunk) 
      throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      m_todolist.addElement(new ReplicateMsgsOp(msgIdList, lastChunk));
      notifyAll();
   }
   
   /**
    * Queues the received delivery records together with the tracking number to reply to.
    */
   public synchronized void saveUndelMsgs(List msgs, long replyTracking) 
      throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
      m_todolist.addElement(new SaveUndelMsgsOp(msgs, replyTracking));
      notifyAll();
   }
   
   /**
    * Waits for limiter room for size before queueing. The limiter and m_queueSize are not charged
    * for this op.
    */
   public synchronized void saveReplicatedMsgs(List msgs, int size) 
      throws RuntimeException {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
       waitForQueueSpace(size);
       m_todolist.addElement(new SaveReplicatedMsgsOp(msgs));
      notifyAll();
   }

   /**
    * Entry point for operations coming back from the postponed saver. It waits for room for
    * op.memsize(), runs preProcess, and queues whatever getOperation returns, skipping null. The
    * limiter is not charged.
    */
   public synchronized void performPostponedOperation(IPostponedOperation op) throws InterruptedException
   {
      if(m_shutdown) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }

      waitForQueueSpace(op.memsize());

      op.preProcess();
      if( op.getOperation() != null ) {
         m_todolist.addElement(op.getOperation());
      }
      notifyAll();
   }

   /**
    * An interrupt while waiting propagates as InterruptedException. A shutdown ends the wait and
    * throws RuntimeException instead of returning normally.
    */
   public synchronized void flush() throws InterruptedException, RuntimeException
   {
		m_flushState = 2;
		notifyAll(); /* in the case thread is waiting in getTodolist() */
		while( m_flushState > 0 && !m_shutdown ) wait();
      if( m_shutdown ) {
         throw new RuntimeException(prAccessor.getString("MSGSAVER_ERROR"));
      }
   }

   /**
    * Called only by the saver thread. It waits while the list is empty, acknowledging a pending
    * flush along the way. It then swaps the lists, the offloaded-save tables and the
    * database-space counters, and resets the limiter so blocked producers can go on.
    */
   private synchronized FastVector getTodolist() throws InterruptedException {


      m_idsToSaveOpsInProgress.clear();
      // The inner loop also ends when flush raises m_flushState, so the thread comes back to the
      // check above and acknowledges the flush. Queued work or Broker.exiting ends it too.
      while(m_todolist.m_count == 0 && Broker.exiting == false) {
      	 if( m_flushState > 0 ) {
         	m_flushState = 0;
         	notifyAll(); /* in the case the flush() thread is waiting. */
         }
			do {
         	wait();
         } while( m_todolist.m_count == 0 && m_flushState == 0 && Broker.exiting == false );
      }

      // After the swap, producers append to the emptied spare list while the thread iterates ret
      // without holding the lock.
      FastVector ret = m_todolist;
      m_todolist = m_prevTodolist;
      m_prevTodolist = ret;
      // Swap hashtables:
      LongHashTable temp = m_idsToSaveOpsInProgress;
      m_idsToSaveOpsInProgress = m_idsToSaveOpsQueued;
      m_idsToSaveOpsQueued = temp;
      m_dbSpaceInProgress = m_dbSpaceQueued;
      m_dbSpaceQueued = 0;

      // Reset instead of subtract, because all queued work moves to the thread at once. Waiting
      // producers are woken by the notifyAll below.
      m_limiter.reset();
      m_queueSize = 0;
      // Counts one swap toward the flush: 2 becomes 1 here, and the following call brings it to 0.
      if( m_flushState > 0 ) m_flushState--;

      // Wakes both a waiting flush and producers blocked on queue space.
      notifyAll();               /* for the flush() thread */
      return ret;
   }

   /**
    * Resets the m_dbSpaceInProgress *only*. 
    */
   synchronized void resetDbSpace() {
      m_dbSpaceInProgress = 0;
   }

   /**
    * Sum of the estimates for queued and in-progress work. In-progress is replaced at each swap
    * and cleared only by resetDbSpace.
    */
   synchronized long getDbSpace() {
      return m_dbSpaceQueued + m_dbSpaceInProgress;
   }

   /**
    * Always entered with this monitor held, so wait() releases it for the saver thread. An
    * interrupt ends the wait early and restores the thread's interrupt flag, and the caller then
    * queues its op anyway.
    */
   private synchronized void waitForQueueSpace(int size) {
      try {
         while( ! m_limiter.hasRoom(size) && !m_shutdown ) {
            if( debugStatsEnabled )
               numQueueWaits1.add(1);
            wait();
         }
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }


   /**
    * Rewrites the recipient vector in place. Each group member with a group context has its header
    * cleared, its group notified and its slot replaced by the group context, and members without
    * one stay as they are.
    */
   private void replaceCCIdsWithGroupCCIds(FastVector to, IMgram msg, boolean postpone) {
      IClientContext cc;
      GroupSubscriptionClientContext groupcc;
      for (int i = 0; i < to.m_count; i ++) {
        cc = (IClientContext)to.m_data[i];
        if (cc.isGroupSubscriptionMember()) {
          groupcc = cc.getGroupSubscriptionCC();
          if(groupcc != null) {
            msg.getBrokerHandle().clearMsgHeader(cc.getId());
            groupcc.notifySave(msg, postpone);
            to.m_data[i] = groupcc;
          }
        }
      }
   }


   /**
    * The saver thread's loop. It takes the whole list, performs it in one transaction, records
    * stats, then post-processes each op without the lock. An exception from a post-processor is
    * not caught here and ends the loop.
    */
   public void threadMain() throws InterruptedException {
      BrokerStateManager bsm = null;

      try {
         if(DEBUG1) debug("starting");
         bsm = BrokerStateManager.getBrokerStateManager();
         FastVector todolist;
         int numTx = 0;

         while(Broker.exiting == false) {
            todolist = getTodolist();
            // A broker exit during the wait returns before the swapped list is touched.
            if(Broker.exiting) return;
            if(DEBUG) debug("beginning message saves/deletes");
            long start = System.currentTimeMillis();
            long waitTime = 0; 

            // Active state is read once per batch. It decides whether the batch ends by
            // replicating a commit op to the standby.
            boolean isActive = bsm.isActive();
            doTodoList(todolist, isActive);
            numTx++;
            // After a failed transaction the thread returns without post-processing this batch, so
            // no client, tracker or listener is notified for it.
            if(m_shutdown) return;
            if( debugStatsEnabled )  
            {
               long currentTime = System.currentTimeMillis();
               waitTime = currentTime - start;
            }
               long now = System.currentTimeMillis();
            // Per commit, the stats record the batch's time and operation count and raise the
            // maximum commit size.
            if( debugStatsEnabled ) {
               bdbWaitTimeMSecs.add(waitTime);
               totTxMSecs1.add(now - start);
               dbOperations1.add(todolist.m_count);
               maxCommitSize1.update(todolist.m_count);
               numCommits1.add(1);
               maxCommitSize1.update(0);
            }
               if(DEBUG) debug("message saves/deletes committed");

            // Every 100 batches the per-kind counters are logged and then reset together with
            // numTx.
            if(DEBUG1 && numTx % 100 == 0) {
               debug("txCount= " + 100 + 
                     " numSaves= " + numSaves + " numDeletes= " + numDeletes +
                     " numUpdates= " + numUpdates + " numDurable= " + numDurable
                     );
               numSaves = 0;
               numDeletes = 0;
               numUpdates = 0;
               numDurable = 0;
               numTx = 0;
            }

            MsgSaverOp op;
            // Post-processing runs only after the commit, so notifications report work that is
            // already in the database. Slots are nulled so the reused list does not keep old ops
            // reachable.
            for (int i = 0; i < todolist.m_count; i++) {
               op = (MsgSaverOp)todolist.m_data[i];
               op.postProcess();
               todolist.m_data[i] = null;
            }
            
            todolist.m_count = 0;
            
            if(DEBUG) {
               debug("post_processing done");
            }
         } // while
      }
      catch(InterruptedException e) {
         // An interrupt during broker exit ends the thread quietly. Otherwise it is rethrown.
         if(!Broker.exiting) {
            throw e;
         }
      }
      finally {
         if(DEBUG) debug("Thread Exiting; Broker.exiting= " + Broker.exiting);
      }
   }


   /**
    * Replicates a MsgCommitOp carrying the database's current max added message id after the
    * batch's ops and before the local commit. On the receiving side, its doit stores that id.
    */
   private void commitStandby() throws InterruptedException {
      initReplication();
      m_replMgr.replicateSaverOp( new MsgCommitOp(m_db.getMaxAddedMessageId()), true);
   }

   /**
    * Wraps the batch in one pub/sub transaction: begin, perform, replicate the commit when
    * replicated and active, then commit. needRelease becomes true only after begin succeeds, so
    * the finally releases only a transaction that was started.
    */
   private void doTodoList(FastVector todolist, boolean isActive) throws InterruptedException {
      boolean needRelease = false;
      try {
         m_db.beginPubSubDBTran();
         needRelease = true;
         doTodo(todolist);
         if( Config.REPLICATED && isActive ) {
            commitStandby();
         }
         m_db.commitPubSubTran(true);
      }
      catch (EOperationCancelled e) {
         // During broker exit the interrupt flag is set again before the rollback.
         if( Broker.exiting ) {
            Thread.currentThread().interrupt();
         }
         try {
            m_db.rollbackPubSubTran();
         } catch(EDatabaseException de) {
            if(DEBUG) {
               debug("A database exception occurred during roll back.", de);
            }
            checkIsBrokerExiting(de);
         }
         // Setting shutdown and waking every waiter makes blocked producers and flush throw
         // instead of waiting forever on a thread that has stopped.
         synchronized (this) {
            m_shutdown = true;
            notifyAll();
         }
      }
      catch (IOException e) {
         if( Broker.exiting ) {
            Thread.currentThread().interrupt();
         }
         // An IO failure rolls back only if the transaction was begun.
         if(needRelease) {
            try {
               m_db.rollbackPubSubTran();
            } 
            catch(EDatabaseException de) {
               if(DEBUG) {
                  debug("A database exception occurred during roll back.");
               }
               checkIsBrokerExiting(de);
            }
         }
         synchronized (this) {
            m_shutdown = true;
            notifyAll();
         }

         // Outside broker exit, an IO failure also aborts the broker immediately. A cancellation
         // does not.
         if( ! Broker.exiting ) {
            try {
               BrokerComponent.getBrokerComponent().abort(prAccessor.getString("ERROR_SAVE_DELETE"), e, BrokerComponent.STOP_IMMEDIATE);
            }
            catch (EBrokerAborted eba) {
               // If the abort reports EBrokerAborted, the method returns, and the finally still
               // releases the transaction.
               return;
            }
         }
      }
      finally {
         if(needRelease) {
            m_db.releasePubSubDBTran();
         }
      }
   }


   /**
    * Logs a rollback failure as a warning unless the broker is exiting.
    */
   private void checkIsBrokerExiting(EDatabaseException de) {
      if(!Broker.exiting) {
         // log the error unless the broker is shutting down
         BrokerComponent.getComponentContext().logMessage(de, Config.WARNING);
      }
   }

 /**
  * Performs each operation of the batch that has not been canceled.
  * When replicated, replicateable operations are replicated (or suppressed)
  * before or after the database operation, as the operation requests.
  *
  * All exceptions are captured by the caller.
  */
  private void doTodo(FastVector todolist) throws IOException {
    for (int i = 0; i < todolist.m_count; i++) {
        MsgSaverOp op = (MsgSaverOp) todolist.m_data[i];
        // markProcessedBySaver checks and seals in one step. Once it returns true,
        // cancelSaveForRecipient can no longer remove recipients from this op.
        boolean opCanceled = !op.markProcessedBySaver();
        if (!opCanceled) {
            if (Config.REPLICATED) {
                initReplication();
                // replicatePostDoit picks the side: false replicates before doit, true after it.
                // The replication manager must also agree through okToReplicate.
                if (op.isReplicateable() && !op.replicatePostDoit()) {
                    // replicate or suppress before the database operation
                    if (m_replMgr.okToReplicate())
                        suppressDynamicSyncOperation(op);
                }
            }
            try {
                // A NullPointerException is logged with the op's class name and rethrown. It is
                // not an IOException, so it passes doTodoList's catch blocks, with the finally
                // still releasing the transaction, and leaves threadMain.
                op.doit(m_db);
            } catch (NullPointerException ex) {
                BrokerComponent.getComponentContext().logMessage(
                        "NullPointerException in MsgSaver; " + "op= " + op.getClass().getName(), Config.SEVERE);
                throw ex;
            }
            if (Config.REPLICATED) {
                initReplication();
                if (op.isReplicateable() && op.replicatePostDoit()) {
                    // replicate or suppress after the database operation
                    if (m_replMgr.okToReplicate())
                        suppressDynamicSyncOperation(op);
                }
            }
            if (CALLBACK)
                callback("MsgSaver operation performed", 1, op);
        } // end if (!opCanceled) 
    } // end for

  }

   /**
    * The operation will either be suppressed or replicated depending on the state of the DynamicSyncMgr.
    */
   private void suppressDynamicSyncOperation(MsgSaverOp op) {

      // Replicates the op unless the durable sync manager asks to suppress its message id. Ops
      // without an id pass the -1 default from AbstractMsgSaverOp.
      if( !m_durSyncReplMgr.suppressSynchronization(op.getMessageId() ) ) {
      m_replMgr.replicateSaverOp((IReplicateableSaverOp)op);
      } else if(DEBUG) {
         debug("Suppressing: " + op);
      }
   }

   /** 
    * Initializes local variables to interact with the FT and Dynamic Sync functionality.
    */
   private void initReplication() {
      // Lazy lookup on first use. Both managers are fetched in the same step.
      if (m_replMgr == null) {
         m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
         m_durSyncReplMgr = AgentRegistrar.getAgentRegistrar().getDurableSyncReplicationMgr();
      }
   }

   /**
    * Wakes the saver thread and any waiters so they check their conditions again. getTodolist
    * leaves its loops once Broker.exiting is set.
    */
   public synchronized void exiting() {
      notifyAll();
   }

   protected void callback(String text, int method, Object params) {
      super.callback(text, method, params);
   }


   /**
    * Finds the proxying clients recorded for this proxy in the message's proxy recipients table
    * and tells each of them about the save. When the save is in doubt, each one marks the proxy
    * and the message's tracking number in doubt, and the proxy records the list under the tracking
    * number, or under each sub-mgram's number for a type 27 batch. Returns null when there is no
    * table, the proxy has no proxy handle, or the table has no entry for it.
    */
   static public FastVector handleProxySaves(IMgram msg, IClientContext proxy, boolean inDoubt, boolean postponedSaver) {
      FastVector proxyingRecips = null;

      if (msg.getBrokerHandle().getProxyRecipsTable() != null && proxy.getProxyHandle() != null
        && msg.getBrokerHandle().getProxyRecipsTable().containsKey(proxy.getId())){

        proxyingRecips = (FastVector)msg.getBrokerHandle().getProxyRecipsTable().get(proxy.getId());

        for (int i = 0; i < proxyingRecips.m_count; i++) {
          IClientContext proxying = (IClientContext)proxyingRecips.m_data[i];
          proxying.notifySave(msg, postponedSaver);
          if (inDoubt) {
            proxying.getProxyingHandle().notifyProxyInDoubt(proxy);
            proxying.getGuarDoubtManager().setMessageInDoubt(msg.getGuarenteedTrackingNum());
          }
        }
        if (inDoubt) {
          if (msg.getType() != 27)
            proxy.getProxyHandle().setProxyRecips(msg.getGuarenteedTrackingNum(), proxyingRecips);
          else { // container
            Iterator iter = msg.getBatchHandle().getBatchIterator();
            while (iter.hasNext()) {
              IMgram subMgram = (IMgram)iter.next();
              proxy.getProxyHandle().setProxyRecips(subMgram.getGuarenteedTrackingNum(), proxyingRecips);
            }
          } 
        } 
      }
      return proxyingRecips;
   }

   /**
    * Recurses through type 27 batches, so each non-batch mgram registers its own tracking number
    * with the LBS target groups on the recipient.
    */
   private static void updateRecipWithLBSTrackingInfo(IClientContext recip, IMgram m, LBSTrackingInfo lbsInfo) {
      if (m.getType() == 27) {
         Iterator it = m.getBatchHandle().getBatchIterator();
         while (it.hasNext()) {
            IMgram subMgram = (IMgram)it.next();
            updateRecipWithLBSTrackingInfo(recip, subMgram, lbsInfo);
         }
      }
      else {
         recip.addLBSWrapperInfo(m.getGuarenteedTrackingNum(),
               lbsInfo.getTargetGroups());
      }
   }

   /**
    * Rebuilds a replicated operation from its type byte and the body its writeToStream produced.
    * An unknown type returns null without reading the stream.
    */
   public MsgSaverOp buildMsgSaverOp(byte type, InputStream is) throws IOException, EMgramFormatError 
   {
      IReplicateableSaverOp result = null;
      switch (type) {
         case IReplicateableSaverOp.MSGSAVEOP:
            result = new MsgSaveOp();
            break;
         case IReplicateableSaverOp.MSGDELETEALLOP:
            result = new MsgDeleteAllOp();
            break;
         case IReplicateableSaverOp.MSGDELETEOP:
            result = new MsgDeleteOp();
            break;
         case IReplicateableSaverOp.MSGUPDATEREDELIVERYOP:
            result = new MsgUpdRedelivOp();
            break;
         case IReplicateableSaverOp.MSGCOMMITOP:
            result = new MsgCommitOp();
            break;
         case IReplicateableSaverOp.MSGDURABLEOP:
            result = new MsgDurableOperationOp();
            break;
         case IReplicateableSaverOp.DURABLEMSGTRIMOP:
            result = new TrimMessagesOp();
            break;
         default:
            break;
      }
      
      if (result != null)
         result.readFromStream(is);
     
      return (MsgSaverOp)result;
   }
  
 /* ******************* 
  * MessageSaver operations
  * *******************/

  abstract class AbstractMsgSaverOp implements MsgSaverOp {
    /**
     * Concrete ops built for local work register themselves here in their constructors.
     * postProcess calls it unconditionally.
     */
    private ISaverPostProcessor m_postProcessor = null;

    public final void setPostProcessor(ISaverPostProcessor pp) {
      m_postProcessor = pp;
    }

    public void postProcess() throws InterruptedException {
      m_postProcessor.doPostProcessing();
    }

    public boolean hasFTMetaState() {
      return false;
    }

    public void updateFTMetaState(IFTEventProcessor proc) throws InterruptedException {
      // nothing to do
    }

    /**
     * -1 means the op has no message id, and suppressDynamicSyncOperation passes it on as is.
     */
    public long getMessageId() {
      return -1;
    }
    
    public long getTracking() {
       return getMessageId();
    }

    /**
     * By default, replication happens before the database work.
     */
    public boolean replicatePostDoit() {
      return false;
    }

    /**
     * Only MsgSaveOp overrides this to support cancellation, so every other op is always performed
     * once taken.
     */
    public boolean markProcessedBySaver() {
      return true;
    }
  }

  /**
   * One save of a message, for a list of recipients, for a single recipient, or, when read from a
   * stream, for replicated recipient records. doit and writeToStream test these forms in that
   * order: list, single, replicated list, single replicated id. The op's own monitor guards the
   * canceled and processed flags.
   */
  final class MsgSaveOp extends AbstractMsgSaverOp implements MsgSaverOp, IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {
      /**
       * Written first by writeToStream. Readers parse the per-client subject id sets only when
       * this is at least 1.
       */
      private byte m_VERSION = 0x01;
      // Base db space estimate of a saved message.
      private static final int BASE_OP_SIZE = 124;
      private IMgram m_msg;
      private IClientContext m_recipient;
      private FastVector m_recipients;
      private FastVector m_proxyingRecips;
      private LongHashTable m_lbsProxyRecips;
      private AgentGuarMsgTracker m_tracker;
      private boolean m_jmsredelivery;
      private boolean m_inDoubt;
      /**
       * Queue charge given by the caller. It is reported as memsize and given back to the limiter
       * when a queued offloaded save is canceled.
       */
      private int m_size;
      private boolean m_isPostProcessed;
      /**
       * Passed on to every msgSaveDone call.
       */
      private boolean m_postponed;

      /**
       * For a non-atomic container, the trackers found for its sub-mgrams
       * (FastVector[AgentGuarMsgTracker]); null otherwise.
       */
      private FastVector m_trackers = null;
      // set once the saver has started processing the save;
      // after that the save can no longer be canceled.
      private boolean m_processedBySaver = false;
      /**
       * Set under the op's monitor once no recipient remains. doTodo then skips the op, and
       * post-processing finds no recipients.
       */
      private boolean m_canceled = false;

      /**
       * Filled only by readFromStream. Each entry holds a client id and that client's max deleted
       * message id.
       */
      private BrokerDatabase.UndelClientInfo[] m_replicatedRecipients;
      private BrokerDatabase.UndelClientInfo[] m_replicatedProxyingRecipients;
      /**
       * The single replicated recipient's id, used when the stream had no recipient list.
       */
      private Long m_replicatedRecipient;
      /*
       * True if the replicated mgram came from a remote broker.
       */
      private boolean m_fromRemoteBroker;
      
      /**
       * Db tracking number for the list form and guaranteed tracking number for the other forms.
       * It stays -1 when the list form's message has no db tracking.
       */
      private long m_tracking = -1;
      // cached serialized length, -1 until computed
      private int m_length = -1;

      MsgSaveOp()
      {
          super();
      }

      MsgSaveOp(IMgram msg,
                   FastVector to,
                   FastVector proxying,
                   LongHashTable lbsProxyRecips,
                   AgentGuarMsgTracker tracker,
                   boolean jms_redelivery,
                   boolean inDoubt, int size)
      {
         super();

         // The list form always removes any LBS wrapper. The tracking check below reads the
         // wrapper passed in, not the unwrapped message.
         m_msg = removeLBSWrapper(msg);
         m_recipients = to;
         m_proxyingRecips = proxying;
         m_lbsProxyRecips = lbsProxyRecips;
         if( msg.getBrokerHandle().isDbTrackingSet()) {
            m_tracking = msg.getBrokerHandle().getDbTracking();
         }
         m_tracker = tracker;
         m_jmsredelivery = jms_redelivery;
         m_inDoubt = inDoubt;
         m_size = size;
         m_postponed = false;

         // With LBS proxy info, each interbroker recipient that has an entry in the table records
         // the message's tracking numbers against its target groups.
         if( m_lbsProxyRecips != null ) 
         {
            IClientContext recip = null;
            for (int i=0; i<m_recipients.m_count; i++) 
            {
               recip = (IClientContext)m_recipients.m_data[i];
               updateRecipWithLBSTrackingInfo(recip);
            } 
         }
         setPostProcessor(this);

         if (CALLBACK) {
            callback("MsgSaver", 0, new Object[]{null, msg});
         }
      }

      /**
       * Single-recipient form built by save. The tracker is looked up by the guaranteed tracking
       * number and stays null when none is registered.
       */
      MsgSaveOp(IMgram msg,
                   IClientContext to,
                   boolean jms_redelivery,
                   boolean inDoubt,
                   int size,
                   boolean postponed)
      {
         super();

         m_msg = msg;
         m_jmsredelivery = jms_redelivery;
         m_inDoubt = inDoubt;
         m_size = size;
         m_recipient = to;
         m_postponed = postponed;

         m_tracking = msg.getGuarenteedTrackingNum();
         try {
         	m_tracker = AgentGuarMsgTracker.getTracker(m_tracking);
         } catch (ETrackingNumNotFound e) {
         	// no tracking info, do nothing
         }

         // For an LBS-wrapped message of operation type 14 or 13, an interbroker recipient gets
         // the unmarshalled target info in a one-entry table before the wrapper is removed. With
         // type 14, the proxy lookup below is skipped.
         boolean lbsWithOutLookup = false;
         if (GroupSubscriptions.isLBSWrappedMessage(msg)) {
            boolean lbsWrapped = false;
            if (msg.getOperationHandle().getOperationType() == 14) {
               lbsWithOutLookup = true;
               lbsWrapped = true;
            }
            else if (msg.getOperationHandle().getOperationType() == 13) { 
               lbsWrapped = true;
            }
      
            if (lbsWrapped) {
               if (to.isInterbroker()) {
                  m_lbsProxyRecips = new LongHashTable(1);
                  // Unmarshalled from the still-wrapped message, so this must come before
                  // removeLBSWrapper.
                  m_lbsProxyRecips.put(to.getId(), LBSTrackingInfo.unmarshalLBTargetWrapper(m_msg));
               }
               m_msg = removeLBSWrapper(m_msg);
            }
         }

         if (!lbsWithOutLookup) {
            m_proxyingRecips = handleProxySaves(m_msg, m_recipient, inDoubt, postponed);
         }
         updateRecipWithLBSTrackingInfo(m_recipient);
         setPostProcessor(this);

         if (CALLBACK) {
            BaseConnection conn = m_recipient.getConnection();
            callback("MsgSaver", 0, new Object[]{conn, msg});
         }
      }

      /**
       * The parameter has the same name as the field. Only interbroker recipients with an entry in
       * m_lbsProxyRecips are updated.
       */
      private void updateRecipWithLBSTrackingInfo(IClientContext m_recipient) 
      {
         LBSTrackingInfo info = null;
         if( m_recipient.isInterbroker() && m_lbsProxyRecips != null ) {
            info = (LBSTrackingInfo)m_lbsProxyRecips.get(m_recipient.getId());
            
            if( info != null ) {
               MsgSaver.updateRecipWithLBSTrackingInfo(m_recipient, m_msg, info);
            }
         }
      }

      /**
       * Returns false once the saver has claimed the op, and true when the op is already canceled.
       * Otherwise it returns true only if canceledRecipient is found by identity. Removing the
       * last recipient cancels the whole save. For example, with [A, B], canceling A leaves [B]
       * and returns true, and canceling B then empties the list, nulls it and sets m_canceled.
       */
      boolean cancelSaveForRecipient(IClientContext canceledRecipient) {

         boolean msgSaveCanceled = false;
         boolean recipientCanceled = false;
         synchronized( this ) {
            if( m_processedBySaver ) {
               return false;
            }
            if( m_canceled ) {
               return true;
            }
            if( m_recipients != null ) {
               for( int i=0; i< m_recipients.m_count; i++ ) {
                  IClientContext recip = (IClientContext)m_recipients.m_data[i];
                  if( recip == canceledRecipient ) {
                     recipientCanceled = true;
                     m_recipients.removeElementAt(i);
                     break;
                  }
               } 
               if( m_recipients.m_count == 0 ) {
                  msgSaveCanceled = true;
                  m_recipients = null;
               }
            }
            else if( m_recipient != null ) {
               if( canceledRecipient == m_recipient ) {
                  recipientCanceled = true;
                  msgSaveCanceled = true;
                  m_recipient = null;
               }
            }
            if( msgSaveCanceled ) {
               m_canceled = true;
            }
         }         
         return recipientCanceled;
      }

      /**
       * Called by the saver thread just before doit. A canceled op returns false. Otherwise the op
       * is marked processed, which stops any later cancellation.
       */
      public boolean markProcessedBySaver() {
         synchronized(this) {
            if(m_canceled) {
               return false;
            }
            m_processedBySaver = true;
            return true;
         }
      }

      /**
       * Saves through whichever recipient form is in use. A type 27 batch saves each sub-mgram
       * separately with the container's subject filters, and a non-atomic batch also collects each
       * sub-mgram's tracker for post-processing.
       */
      public void doit(BrokerDatabase db) throws IOException {
         if (DEBUG) {
            debug("saving message " + m_tracking);
         }
         if (CALLBACK) {
            Object[] arguments = new Object[2];
            arguments[0] = this;
            arguments[1] = m_msg;
            callback("MsgSaver", 4, arguments);
         }

         int msgType = m_msg.getType(); 
         if (msgType != 27) {
            if (m_recipients != null) {
               db.saveMsg(m_recipients, m_proxyingRecips, m_msg, m_jmsredelivery, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters()); 
            } else if (m_recipient != null) {
               db.saveMsg(m_recipient.getId(), m_proxyingRecips, m_msg, m_jmsredelivery, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
            } else if (m_replicatedRecipients != null) {
               db.saveMsg(m_replicatedRecipients, m_replicatedProxyingRecipients, m_msg, m_jmsredelivery, m_fromRemoteBroker, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
            } else {
               // Recipient is m_replicatedRecipient.
               db.saveMsg(m_replicatedRecipient.longValue(), m_replicatedProxyingRecipients, m_msg, m_jmsredelivery, m_fromRemoteBroker, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
            }
            // numSaves counts saved mgrams, so a batch of 5 adds 5.
            ++numSaves;
         }
         else { //Container case
            Iterator it = m_msg.getBatchHandle().getBatchIterator();
            boolean isAtomic = m_msg.getBatchHandle().isAtomic();
            IMgram subMgram = null;
            if (!isAtomic) {
               m_trackers = new FastVector();
               if (DEBUG) {
                  if (m_tracker != null)
                     debug("tracker exists for a non-atomic batch mgram itself, batch mgram = " + m_msg);
               }
            }
            while (it.hasNext()) {
               subMgram = (IMgram) it.next();
               if (!isAtomic) {
                  AgentGuarMsgTracker tracker = null;
                  try {
                     tracker = AgentGuarMsgTracker.getTracker(subMgram.getGuarenteedTrackingNum());
                  } catch (ETrackingNumNotFound e) {
                     if (DEBUG) debug("tracker does not exist for the sub mgram of a non-atomic batch, sub mgram = " + subMgram, e);
                  }
                  
                  if (tracker != null) {
                     m_trackers.addElement(tracker);
                  }
               }
               
               if (m_recipients != null) {
                  db.saveMsg(m_recipients, m_proxyingRecips, subMgram, m_jmsredelivery, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters()); 
               } else if (m_recipient != null) {
                  db.saveMsg(m_recipient.getId(), m_proxyingRecips, subMgram, m_jmsredelivery, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
               } else if (m_replicatedRecipients != null) {
                  db.saveMsg(m_replicatedRecipients, m_replicatedProxyingRecipients, subMgram, m_jmsredelivery, m_fromRemoteBroker, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
            } else {
                  // Recipient is m_replicatedRecipient.
                  db.saveMsg(m_replicatedRecipient.longValue(), m_replicatedProxyingRecipients, subMgram, m_jmsredelivery, m_fromRemoteBroker, isReplicateable(), m_msg.getBrokerHandle().getSubjectFilters());
               }
               ++numSaves;
            }
         }
      }


      public void preProcess() {
      }

      /**
       * After commit, every proxying client and recipient is told the save is done and has its
       * header cleared. The trackers are then told: each client separately for a JMS persistent
       * message, otherwise once with the recipient count. Batch sub-mgram trackers take the place
       * of m_tracker, and m_tracker is skipped for a message read from the database. Ops rebuilt
       * from a stream or canceled ops have no local recipients and do nothing here.
       */
      public void doPostProcessing() throws InterruptedException {
         m_isPostProcessed = true;
         if (m_recipient != null) {

            if (m_proxyingRecips != null) {
               for (int i = 0; i < m_proxyingRecips.m_count; i++) {
                  IClientContext cc = (IClientContext)m_proxyingRecips.m_data[i];
                  cc.msgSaveDone(m_msg, m_postponed);
                  m_msg.getBrokerHandle().clearMsgHeader(cc.getId());
               }
            }

            if (m_trackers != null) {
               for (int i = 0; i < m_trackers.m_count; i++)
                  if (m_msg.isJMSPersistent())
                     ((AgentGuarMsgTracker)m_trackers.m_data[i]).msgSavedForXOnceClient(m_recipient.getId(), m_inDoubt);
                  else
                     ((AgentGuarMsgTracker)m_trackers.m_data[i]).msgSaved( 1, true );
            } 
            // if m_tracker is null the message
            // was not guaranteed, or not tracked
            else if (m_tracker != null && ! m_msg.getBrokerHandle().isFromDB()) 
            { 
               if (m_msg.isJMSPersistent())
                  m_tracker.msgSavedForXOnceClient(m_recipient.getId(), m_inDoubt);
               else
                  m_tracker.msgSaved( 1, true );
            }

            m_recipient.msgSaveDone(m_msg, m_postponed);
            m_msg.getBrokerHandle().clearMsgHeader(m_recipient.getId());
         } else if (m_recipients != null) {

            // In the list form, the proxy table is consulted only when proxying recipients were
            // given, and only for recipients that have a proxy handle.
            LongHashTable proxyTable = null;
            if (m_proxyingRecips != null) {
               proxyTable = m_msg.getBrokerHandle().getProxyRecipsTable();
            }

            for (int i = 0; i < m_recipients.m_count; i++) {
               IClientContext recip = (IClientContext)m_recipients.m_data[i];

               if (proxyTable != null && recip.getProxyHandle() != null) {
                  FastVector proxying = (FastVector)proxyTable.get(recip.getId());
                  if (proxying != null) {
                     for (int p = 0; p < proxying.m_count; p++) {
                        IClientContext cc = (IClientContext)proxying.m_data[p];
                        cc.msgSaveDone(m_msg, m_postponed);
                        m_msg.getBrokerHandle().clearMsgHeader(cc.getId());
                     }
                  }
               }

               recip.msgSaveDone(m_msg, m_postponed);
               m_msg.getBrokerHandle().clearMsgHeader(recip.getId());
            }

            if (m_trackers != null) {
               for (int k = 0; k < m_trackers.m_count; k++)
                  if (m_msg.isJMSPersistent())
                     for (int i = 0; i < m_recipients.m_count; i++)
                        ((AgentGuarMsgTracker)m_trackers.m_data[k]).msgSavedForXOnceClient(((IClientContext)m_recipients.m_data[i]).getId(), m_inDoubt);
                  else
                     ((AgentGuarMsgTracker)m_trackers.m_data[k]).msgSaved( m_recipients.m_count, true );
            } 
            // if m_tracker is null the message
            // was not guaranteed, or not tracked
            else if (m_tracker != null && ! m_msg.getBrokerHandle().isFromDB())
            {
               if (m_msg.isJMSPersistent())
                  for (int i = 0; i < m_recipients.m_count; i++)
                     m_tracker.msgSavedForXOnceClient(((IClientContext)m_recipients.m_data[i]).getId(), m_inDoubt);
               else
                  m_tracker.msgSaved( m_recipients.m_count, true );
            }
         } 
      }

      public MsgSaverOp getOperation() {
         return this;
      }

      /**
       * Only the single-recipient form has a known client id.
       */
      public long getId() {
         if (m_recipient != null)
            return m_recipient.getId();
         else
            return -1; // recipients are unknown
      }

      /**
       * For a type 27 batch with db tracking, the result is m_tracking plus the batch size; for
       * example, tracking 100 with 5 sub-mgrams gives 105. A batch without db tracking gives -1.
       */
      public long getMessageId() {
         if (m_msg.getType() != 27)
            return m_tracking;
         else { // container 
            if (m_msg.getBrokerHandle().isDbTrackingSet())
               return m_tracking + m_msg.getBatchHandle().getBatchSize();
            else
               return -1;
         }
      }

      public int memsize() {
         return m_size;
      }
      
      /**
       * Computed once by serializing into a byte buffer, then cached. An IO failure is logged and
       * 0 is cached.
       */
      public int length() {
         if (m_length == -1) {
            try {
               ByteArrayOutputStream boas = new ByteArrayOutputStream();
               writeToStream(boas);
               m_length = boas.size();
            }
            catch (IOException e) {
               BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
               m_length = 0;
            }
         }
         return m_length;
      }

      public boolean isPostProcessed() {
         return m_isPostProcessed;
      }

      public String toString() {
         return "MsgSaveOp " + m_tracking;
      }

      /**
       * Requires a JMS persistent, guaranteed message that still has a recipient in some form. A
       * canceled op therefore is not replicateable.
       */
      public boolean isReplicateable() {
         return m_msg.isJMSPersistent() && m_msg.isGuarenteed() && 
            (m_recipients != null || m_recipient != null ||
             m_replicatedRecipient != null || m_replicatedRecipients != null);
      }

      public byte getType() {
         return MSGSAVEOP;
      }

      /**
       * Layout: version byte, recipient-list flag, from-remote-broker flag, the recipients, proxy
       * flag, optional proxy list, the serialized mgram, then the redelivery flag. A single local
       * recipient is written as one id, and readFromStream reads it back as a replicated id.
       */
      public void writeToStream(OutputStream os) throws IOException 
      {
         StreamUtil.writeByte(m_VERSION, os);

         StreamUtil.writeBoolean(m_recipients != null || m_replicatedRecipients != null, os);

         boolean fromRemoteBroker = false;
         // The from-remote flag is worked out at write time from the sender id: true only when the
         // interbroker hook is set and the sender is a neighbor.
         if( InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(m_msg.getBrokerHandle().getSenderID()) ) {
            fromRemoteBroker = true;
         }
         StreamUtil.writeBoolean(fromRemoteBroker, os);

         if( m_recipients != null )
            writeClients(m_recipients, os);
         else if( m_recipient != null )
            write1Client(m_recipient, os);
         else if (m_replicatedRecipients != null)
            writeReplicatedClients(m_replicatedRecipients, os);
         else
            write1ReplicatedClient(m_replicatedRecipient, os);

         StreamUtil.writeBoolean(m_proxyingRecips != null || m_replicatedProxyingRecipients != null, os);
         if( m_proxyingRecips != null )
            writeClients(m_proxyingRecips, os);
         else if (m_replicatedProxyingRecipients != null)
            writeReplicatedClients(m_replicatedProxyingRecipients, os);

         MgramSerializer.getMgramSerializer().serialize(os, m_msg, true);
         StreamUtil.writeBoolean(m_jmsredelivery, os);
      }

      /**
       * Reads the layout written by writeToStream into the replicated fields. Each client's
       * subject id set goes into one table keyed by client id, which becomes the message's subject
       * filters only when at least one client sent a set.
       */
      public void readFromStream(InputStream is) throws IOException, EMgramFormatError 
      {
        LongHashTable ht = new LongHashTable();

        byte vers = StreamUtil.readByte(is);
        boolean hasRecipients = StreamUtil.readBoolean(is);
        m_fromRemoteBroker = StreamUtil.readBoolean(is);
        if( hasRecipients ) {
           m_replicatedRecipients = readClients(is, ht, vers);
        }
        else {
           m_replicatedRecipient = readClient(is, ht, vers);
        }

        boolean hasProxyRecipients = StreamUtil.readBoolean(is);
        if( hasProxyRecipients ) {
           m_replicatedProxyingRecipients = readClients(is, ht, vers);
        }

        m_msg = MgramSerializer.getMgramSerializer().unserialize(is, true);
        m_tracking = m_msg.getGuarenteedTrackingNum();

        m_jmsredelivery = StreamUtil.readBoolean(is);

        if (!ht.isEmpty())
            m_msg.getBrokerHandle().setSubjectFilters(ht);
      }

      /**
       * Per client: id, max deleted message id, then the undelivered subject ids found for that
       * client, the message's subject and its filters.
       */
      private void writeClients(FastVector clients, OutputStream os) throws IOException {
         StreamUtil.writeInt(clients.m_count, os);
         for (int i = 0; i < clients.m_count; i++) {
            IClientContext cc = (IClientContext)clients.m_data[i];
            StreamUtil.writeLong(cc.getId(), os);
            StreamUtil.writeLong(cc.maxDeletedMsgId(), os);

            Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(cc.getId(),
                        this.m_msg.getSubject(), this.m_msg.getBrokerHandle().getSubjectFilters());
            writeUndelSubjectIds(os,undelSubjectIds);
         }
      }

      private void writeReplicatedClients(BrokerDatabase.UndelClientInfo[] clients, OutputStream os) throws IOException {
         StreamUtil.writeInt(clients.length, os);
         for (int i = 0; i < clients.length; i++) {
            BrokerDatabase.UndelClientInfo ci = clients[i];
            StreamUtil.writeLong(ci.m_cid, os);
            StreamUtil.writeLong(ci.m_maxDelMessageId, os);

            Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(ci.m_cid,
                        this.m_msg.getSubject(), this.m_msg.getBrokerHandle().getSubjectFilters());
            writeUndelSubjectIds(os,undelSubjectIds);
         }
      }

      /**
       * The single form writes no max deleted id, which matches readClient.
       */
      private void write1Client(IClientContext cc, OutputStream os) throws IOException {
         StreamUtil.writeLong(cc.getId(), os);

         Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(cc.getId(),
                        this.m_msg.getSubject(), this.m_msg.getBrokerHandle().getSubjectFilters());
         writeUndelSubjectIds(os,undelSubjectIds);
      }

      private void write1ReplicatedClient(long cid, OutputStream os) throws IOException {
         StreamUtil.writeLong(cid, os);

         Collection undelSubjectIds = BrokerDatabase.retrieveUndelSubjectIds(cid,
                        this.m_msg.getSubject(), this.m_msg.getBrokerHandle().getSubjectFilters());
         writeUndelSubjectIds(os,undelSubjectIds);
      }

     /*
      * -: withUndelSubjectIds <1|0 byte character>
      * +: sz(Collection <Short>)
      * +: Collection <Short>
      */
     private void writeUndelSubjectIds(OutputStream os,Collection undelSubjectIds)
               throws IOException {
        // A null collection is written as the false flag alone, with no count.
        StreamUtil.writeBoolean(undelSubjectIds != null, os);
        if (undelSubjectIds != null) {
           StreamUtil.writeInt(undelSubjectIds.size(), os);
           Iterator itr = undelSubjectIds.iterator();
           while(itr.hasNext()) {
              StreamUtil.writeShort(((Short)itr.next()),os);
           }
        }
     }

      /**
       * For each client it reads the id and the max deleted id. Subject id sets are read only for
       * version 1 or later, so a version 0 stream carries just the id pairs.
       */
      private BrokerDatabase.UndelClientInfo[] readClients(InputStream is, LongHashTable ht, byte version) throws IOException {
         int size = StreamUtil.readInt(is);
         BrokerDatabase.UndelClientInfo[] cinfo = new BrokerDatabase.UndelClientInfo [size];
         for (int count = 0; count < size; count++) {
            BrokerDatabase.UndelClientInfo ci = new BrokerDatabase.UndelClientInfo();
            ci.m_cid = StreamUtil.readLong(is);
            ci.m_maxDelMessageId = StreamUtil.readLong(is);
            cinfo[count] = ci;
         
            if (version >= 0x01) {
               boolean hasUndelSubjectIds = StreamUtil.readBoolean(is);
               if (hasUndelSubjectIds) {
                  HashSet ids = cloneSzUndelSubjIds(is);
                  ht.put(ci.m_cid, new TrackedSubjectFilter(ids));
               }
            }
         }
         return cinfo;
      }

      private Long readClient( InputStream is, LongHashTable ht, byte version) throws IOException {
         long cid = StreamUtil.readLong(is);

         if (version >= 0x01) {
            boolean hasUndelSubjectIds = StreamUtil.readBoolean(is);
            if (hasUndelSubjectIds) {
               HashSet ids = cloneSzUndelSubjIds(is);
               ht.put(cid, new TrackedSubjectFilter(ids));
            }
         }
         return new Long(cid);
      }

     /**
      * Reads a set of subject ids (Short) from the stream.
      */
     private HashSet cloneSzUndelSubjIds(InputStream is) throws IOException {
         // The count comes first and sizes the set, so a count of 0 gives an empty set.
         int szUndelSubjIds = StreamUtil.readInt(is);
         HashSet ids = new HashSet(szUndelSubjIds);
         for (int i = 0; i < szUndelSubjIds; i++)
            ids.add(new Short(StreamUtil.readShort(is)));
         return ids;
     }

      public boolean hasFTMetaState() {
         return true;
      }

      /**
       * Registers the save with the FT event processor using the replicated recipients, with any
       * proxying clients appended. In the proxy-only branch, slot 0 of the id array holds the
       * single replicated recipient id, followed by the proxying client ids.
       */
      public void updateFTMetaState(IFTEventProcessor ft) throws InterruptedException {
         // With a recipient list, proxying ids follow the recipients. For example, 2 recipients
         // and 1 proxying client give an array of 3, with the proxying id at index 2.
         if( m_replicatedRecipients != null ) {
            int size = m_replicatedRecipients.length;
            if( m_replicatedProxyingRecipients != null ) {
               size += m_replicatedProxyingRecipients.length;
            }
            long[] ids = new long[size];
            addIds( ids,m_replicatedRecipients,0 );
            if( m_replicatedProxyingRecipients != null ) {
               addIds( ids,m_replicatedProxyingRecipients,m_replicatedRecipients.length );
            }

            MsgSaveEvt msdEvt = new MsgSaveEvt(m_msg.getGuarenteedTrackingNum(), ids);
            ft.addEventNoLog(msdEvt);
         }
         else if( m_replicatedProxyingRecipients != null ) {
            int size = m_replicatedProxyingRecipients.length;
            size++;
            long[] ids = new long[size];
            ids[0] = m_replicatedRecipient.longValue();
            addIds( ids,m_replicatedProxyingRecipients,1 );
            MsgSaveEvt msdEvt = new MsgSaveEvt(m_msg.getGuarenteedTrackingNum(), ids);
            ft.addEventNoLog(msdEvt);
         }
         else {
            // A single replicated recipient without proxies is reported with its one id.
            MsgSaveEvt msdEvt = new MsgSaveEvt(m_msg.getGuarenteedTrackingNum(), m_replicatedRecipient.longValue());
            ft.addEventNoLog(msdEvt);
         }
      }
      
      private void addIds(long[] targetIds, BrokerDatabase.UndelClientInfo[] sourceIds, int offset) {
         for (int count = 0; count < sourceIds.length; count++) {
            targetIds[count + offset] = sourceIds[count].m_cid;
         }
      }
  }

  /**
   * Deletes up to m_batchSize of a client's messages up to m_maxMessageId per run, then schedules
   * the next run. A full batch schedules another batch, and a short batch schedules a run with
   * batch size 0, whose post-processing ends the subscription delete when persistent. For example,
   * 1000 messages with batch size 400 run 400, 400, 200, then the size 0 run.
   */
  public class MsgDeleteAllOp extends AbstractMsgSaverOp implements MsgSaverOp, IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {

      private long m_clientId;
      private long m_maxMessageId;
      private boolean m_postProcessed = false;
      private boolean m_persistent = false;
      private boolean m_replicateOnly = false;
      private int m_batchSize;
      private int m_deleted;
      

    MsgDeleteAllOp() 
    {
        super();
    }

    MsgDeleteAllOp( long id, long maxMessageId, boolean persistent, boolean replicateOnly, int batchSize ) 
      {
         super();

         m_clientId = id;
         try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
            if( cc.isGroupSubscriptionMember() )
               m_clientId = cc.getId();
         } catch( EClientNotRegistered e) {
         }
         m_maxMessageId = maxMessageId;

         m_persistent = persistent;
         m_replicateOnly = replicateOnly;
         m_batchSize = batchSize;
         setPostProcessor(this);
      }

      public void doit(BrokerDatabase db) throws EDatabaseException, EOperationCancelled {
         if (CALLBACK) {
            callback("Deleting all msgs", 8, this);
         }

         if (DEBUG) {
            debug("deleting all msgs for client " + m_clientId + " MaxMessageId: " + m_maxMessageId );
         }

         // m_deleted decides the follow-up run in post-processing.
         m_deleted = db.delMsgs(m_clientId, m_maxMessageId, m_batchSize);
         numDeletes+=m_deleted;
      }

      public void preProcess() {
      }

      public void doPostProcessing() throws InterruptedException {
         m_postProcessed = true;
         DeleteSubscriptionManager dsm = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager();

         // A batch size of 0 marks the final run, which does not schedule another.
         if (m_batchSize == 0) {
            if (m_persistent) {
               dsm.endDeleteSubscription( m_clientId, m_maxMessageId, m_replicateOnly);
            }
         }
         else {
            if( m_deleted == m_batchSize ) {
               MsgDeleteAllOp op = new MsgDeleteAllOp( m_clientId, m_maxMessageId, m_persistent, m_replicateOnly, m_batchSize ); 
               AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation(op);
            }
            else {
               MsgDeleteAllOp op = new MsgDeleteAllOp( m_clientId, m_maxMessageId, m_persistent, m_replicateOnly, 0 ); 
               AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation(op);
            }
         }
      }

      public long getId() {
         return -1;
      }

      public MsgSaverOp getOperation() {
         return this;
      }

      public boolean isPostProcessed() {
         return m_postProcessed;
      }

      public int memsize() {
         return 0; 
      }

      /**
       * The persistent and replicate-only flags are not written to the stream, so a rebuilt op has
       * both false and is not replicateable.
       */
      public boolean isReplicateable() {
         return m_persistent;
      }

      public byte getType() {
         return MSGDELETEALLOP;
      }

      /**
       * Layout: version byte 0, client id, max message id, batch size.
       */
      public void writeToStream(OutputStream os) throws IOException 
      {
         StreamUtil.writeByte((byte)0x00, os);
         StreamUtil.writeLong(m_clientId, os);
         StreamUtil.writeLong(m_maxMessageId, os);
         StreamUtil.writeInt( m_batchSize, os);
      }

      public void readFromStream(InputStream is) throws IOException 
      {
         StreamUtil.readByte(is);
         m_clientId = StreamUtil.readLong(is);
         m_maxMessageId = StreamUtil.readLong(is);
         m_batchSize = StreamUtil.readInt(is);
      }

    public boolean hasFTMetaState() {
      return false;
    }

    public void updateFTMetaState(IFTEventProcessor proc) {
    }

    /**
      * Serialized length: version byte, client id, max message id and batch size.
      */
      public int length() 
      {
         return 1 + 8 + 8 + 4;
      }
      public String toString() {
         return "MsgDeleteAllOp for client " + m_clientId;
      }

      public long getMaxMessageId() { return m_maxMessageId; }
      public long getClientId() { return m_clientId; }
      public boolean getReplicateOnly() { return m_replicateOnly; }

  }
  
  /**
   * Deletes the messages of a durable subscription up to a message id,
   * in batches.
   */
  class TrimMessagesOp extends AbstractMsgSaverOp implements MsgSaverOp, IPostponedOperation, IReplicateableSaverOp, ISaverPostProcessor {

      private long m_clientId;
      private long m_maxMessageId;
      private boolean m_postProcessed = false;
      private boolean m_persistent = true;
      private boolean m_replicateOnly = false;
      /**
       * Overwritten by every constructor that takes arguments. The no-arg form used for reading
       * keeps this default until readFromStream runs.
       */
      private int m_batchSize = Config.RESTORE_MSGS_COUNT;
      private int m_deleted;
      private int m_totalDeleted = 0;
      private DurableCCTracker m_tracker = null;
      private IClientContext m_cc = null;
      private long m_trimtime;
      private DurableTrimOp m_op;

      TrimMessagesOp() 
    {
        super();
    }

      /**
       * previousCount carries the running total from batch to batch, so the final notification
       * reports the whole trim.
       */
      TrimMessagesOp( final DurableTrimOp op, long maxMessageId, int previousCount, int batchSize ) 
      {
         super();
         
         m_op = op;
         m_clientId = m_op.getClientID();
         try {
            m_cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
            if( m_cc.isGroupSubscriptionMember() ) {
               m_clientId = m_cc.getId();
            }
            m_tracker = m_cc.getDurableCCTracker();
         } catch( EClientNotRegistered e) {
         }
         m_maxMessageId = maxMessageId;
         m_batchSize = batchSize;
         m_trimtime = m_op.getTrimTimestamp();
         m_totalDeleted = previousCount;
         setPostProcessor(this);
      }

      public void doit(BrokerDatabase db) throws EDatabaseException, EOperationCancelled {
         if (CALLBACK) {
            callback("Trimming Messages from Durable ", 12, this);
         }

         // If the client was not registered at build time, doit looks it up again. With no client
         // or no durable tracker the run deletes nothing, m_deleted stays 0, and post-processing
         // schedules the final size 0 run.
         if (m_cc == null || m_tracker == null) {
            try {
               m_cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
               m_tracker = m_cc.getDurableCCTracker();
               if (m_tracker == null)
                  return;
            } catch( EClientNotRegistered e) {
               return;
            }
         }

         if (DEBUG) {
            debug("Trimming msgs for client " + m_clientId + " up to MaxMessageId: " + m_maxMessageId );
         }

         BrokerDatabase.SavedMsgStats stats = db.trimMessages(m_clientId, m_maxMessageId, m_batchSize);
         m_deleted = (int)stats.count;
         m_totalDeleted += m_deleted;
         if (DEBUG) {
            debug("batchsize = " + m_batchSize + " this delete = " + m_deleted + " total deleted " + m_totalDeleted);
         }
         
         // The durable tracker is told the deleted count and size. Any exception it throws is
         // ignored, so the batch transaction continues.
         try {
            m_tracker.messagesDeleted( (int) stats.count, (int) stats.size );
         } catch( Exception e ) {
         }
      }

      public void preProcess() {
      }

      public void doPostProcessing() throws InterruptedException {
         m_postProcessed = true;
         DeleteSubscriptionManager dsm = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager();

         // The size 0 run ends the subscription delete when persistent, and then sends the total
         // deleted through the durable trim op's notification.
         if (m_batchSize == 0) {
            if (m_persistent) {
               dsm.endDeleteSubscription( m_clientId, m_maxMessageId, m_replicateOnly);
            }
            m_op.sendDBMsgDeleteNotification(m_totalDeleted);
         }
         else if (m_deleted == m_batchSize ) {
            TrimMessagesOp op = new TrimMessagesOp( m_op, m_maxMessageId, m_totalDeleted, m_batchSize );
             AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation(op);
         }
         else {
            TrimMessagesOp op = new TrimMessagesOp(m_op, m_maxMessageId, m_totalDeleted, 0);
            AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().performPostponedOperation(op);
         }
      }

      public long getId() {
         return -1;
      }

      public MsgSaverOp getOperation() {
         return this;
      }

      public boolean isPostProcessed() {
         return m_postProcessed;
      }

      public int memsize() {
         return 0; 
      }

      public boolean isReplicateable() {
         return true;
      }

      public byte getType() {
         return DURABLEMSGTRIMOP;
      }

      /**
       * Unlike MsgDeleteAllOp, the trim time and both flags are written with the op. Layout:
       * version byte 0, client id, max message id, trim time, batch size, persistent,
       * replicate-only.
       */
      public void writeToStream(OutputStream os) throws IOException 
      {
         StreamUtil.writeByte((byte)0x00, os);
         StreamUtil.writeLong(m_clientId, os);
         StreamUtil.writeLong(m_maxMessageId, os);
         StreamUtil.writeLong(m_trimtime, os);
         StreamUtil.writeInt( m_batchSize, os);
         StreamUtil.writeBoolean(m_persistent, os);
         StreamUtil.writeBoolean(m_replicateOnly, os);
      }

      public void readFromStream(InputStream is) throws IOException 
      {
         StreamUtil.readByte(is);
         m_clientId = StreamUtil.readLong(is);
         m_maxMessageId = StreamUtil.readLong(is);
         m_trimtime = StreamUtil.readLong(is);
         m_batchSize = StreamUtil.readInt(is);
         m_persistent = StreamUtil.readBoolean(is);
         m_replicateOnly = StreamUtil.readBoolean(is);
      }

      public boolean hasFTMetaState() {
         return false;
      }

      public void updateFTMetaState(IFTEventProcessor proc) {
      }

      /**
      * Serialized length: version byte, client id, max message id, trim time,
      * batch size and two flags.
      */
      public int length() 
      {
         return 1 + 8 + 8 + 8 + 4 + 1 + 1;
      }
      public String toString() {
         return "TrimMessagesOp for client " + m_clientId + " maxMessageId = " + m_maxMessageId
                 + " trimtime = " + m_trimtime;
      }

  }

  /**
   * Replicated to the standby to update the max added message id.
   */
  class MsgCommitOp extends AbstractMsgSaverOp implements MsgSaverOp, IReplicateableSaverOp {
      private long m_messageId;

      MsgCommitOp() {
         super();
      }

      MsgCommitOp(long messageId) {
         super();
         m_messageId = messageId;
      }

      /**
       * Uses the enclosing MsgSaver's database rather than the argument.
       */
      public void doit(BrokerDatabase db) throws EDatabaseException, EOperationCancelled {
         m_db.updateMaxAddedMessageId(m_messageId);
      }

      public void doPostProcessing() throws InterruptedException {
      }

      public String toString() {
         return "committing MsgSaver transaction";
      }

      public boolean isReplicateable() {
         return true;
      }

      public byte getType() {
         return MSGCOMMITOP;
      }

      public void writeToStream(OutputStream os) throws IOException {
         StreamUtil.writeByte((byte)0x00, os);
         StreamUtil.writeLong(m_messageId, os);
      }

      public void readFromStream(InputStream is) throws IOException {
         StreamUtil.readByte(is);
         m_messageId = StreamUtil.readLong(is);
      }

      public int memsize() {
         return 0;
      }

      public int length() {
         return 1 + 8;
      }
  }

  /**
   * Deletes one message record for a client, or with subjectAck one subject tracking entry. With
   * syncPersist it is replicateable, and its pending entry in the delete message manager is
   * removed after commit.
   */
  public class MsgDeleteOp extends AbstractMsgSaverOp implements MsgSaverOp, IReplicateableSaverOp, ISaverPostProcessor {
      private long m_clientId;
      private IClientContext m_cc;
      private long m_tracking = -1;
      private boolean m_notify;
      private int m_size;
      private boolean m_syncPersist;
      private boolean m_subjectAck = false;
      private short m_subjectTracking = -1;

      MsgDeleteOp() {
         super();
      }

      MsgDeleteOp(IClientContext cc, long tracking, int size, boolean notify, boolean syncPersist, boolean subjectAck, short subjectTracking) {
         super();
         if (cc.isGroupSubscriptionMember())
            m_cc = cc.getGroupSubscriptionCC();
         else
            m_cc = cc;
         m_clientId = m_cc.getId();
         m_tracking = tracking;
         // notify is dropped for subject acks, so those never call msgDeleteDone.
         if (!subjectAck)
            m_notify = notify;
         m_size = size;
         m_syncPersist = syncPersist;
         m_subjectAck = subjectAck;
         m_subjectTracking = subjectTracking;
         setPostProcessor(this);
      }

      /**
       * Built from a raw id. An unregistered client keeps the given id and a null context, and
       * post-processing never uses the context because m_notify is false in this form.
       */
      MsgDeleteOp(long clientId, long tracking, int size, boolean syncPersist, boolean subjectAck, short subjectTracking) {
         super();
         m_clientId = clientId;
         try {
            m_cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            if( m_cc.isGroupSubscriptionMember() ) {
               m_cc = m_cc.getGroupSubscriptionCC();
               m_clientId = m_cc.getId();
            }
         } catch( EClientNotRegistered e) {
         }
         m_tracking = tracking;
         m_notify = false;
         m_subjectAck = subjectAck;
         m_subjectTracking = subjectTracking;
         m_size = size;
         m_syncPersist = syncPersist;
         setPostProcessor(this);
      }

      public void doit(BrokerDatabase db) throws EDatabaseException, EOperationCancelled {
         if (CALLBACK) {
            callback("Msg Deleted", 5, this);
         }
         if (DEBUG) {
            debug("deleting msg " + m_tracking + " for client " + m_clientId + " subject ack: " + m_subjectTracking);
         }
         // A subject ack removes only the subject tracking entry. Otherwise the whole record is
         // deleted with its size.
         if (m_subjectAck)
            db.delSubjecTracking(m_clientId, m_tracking, m_subjectTracking);
         else
            db.delMsg(m_clientId, m_tracking, m_size);
         ++numDeletes;
      }

      /**
       * Runs after commit. The in-doubt manager hears of the delete only when notify was kept, and
       * the pending delete entry is removed only for syncPersist.
       */
      public void doPostProcessing() throws InterruptedException {
         if (m_notify) {
            m_cc.getGuarDoubtManager().msgDeleteDone(m_tracking);
         }
         if (m_syncPersist) {
            AgentRegistrar.getAgentRegistrar().getDeleteMsgManager().
               removePubSubDelete(m_tracking, m_clientId, m_subjectAck, m_subjectTracking);
         }
      }

      public String toString() {
         return "delete msg " + m_tracking + " for client " + m_clientId;
      }

      public boolean isReplicateable() {
         return m_syncPersist;
      }

      public byte getType() {
         return MSGDELETEOP;
      }

      /**
       * Layout: version byte 0, client id, tracking, size, subject-ack flag, and the subject
       * tracking only when the flag is true.
       */
      public void writeToStream(OutputStream os) throws IOException {
         StreamUtil.writeByte((byte)0x00, os);
         StreamUtil.writeLong(m_clientId, os);
         StreamUtil.writeLong(m_tracking, os);
         StreamUtil.writeInt(m_size, os);
         if (m_subjectAck) {
            StreamUtil.writeBoolean(true, os);
            StreamUtil.writeShort(m_subjectTracking, os);
         }
         else {
            StreamUtil.writeBoolean(false, os);
         }
      }

      public void readFromStream(InputStream is) throws IOException {
         StreamUtil.readByte(is);
         m_clientId = StreamUtil.readLong(is);
         m_tracking = StreamUtil.readLong(is);
         m_size = StreamUtil.readInt(is);
         m_subjectAck = StreamUtil.readBoolean(is);
         if (m_subjectAck)
            m_subjectTracking = StreamUtil.readShort(is);
      }

      public int memsize() {
         return 0;
      }

      /**
       * Serialized length: version byte, client id, tracking, size, the
       * subject ack flag and, for a subject ack, the subject tracking.
       */
      public int length() {
         // For example, a plain delete is 22 bytes and a subject-ack delete 24.
         return 1 + 8 + 8 + 4 + 1 + (m_subjectAck ? 2 : 0);
      }

      public long getMessageId() {
         return m_tracking;
      }

      public long getClientId() {
         return m_clientId;
      }

      public boolean isSubjectAck() {
         return m_subjectAck;
      }

      public short getSubjectTracking() {
         return m_subjectTracking;
      }
  }

  /**
   * Retrieves the legacy subject ack mappings of a client from the database
   * and hands them to the client in post-processing.
   */
  class RetrieveSubjectAckTrackingsOp extends AbstractMsgSaverOp implements MsgSaverOp, ISaverPostProcessor {

      IClientContext m_cc = null;

      long highestIndoubt;
      LongHashTable m_mappings = null;

      RetrieveSubjectAckTrackingsOp(IClientContext cc, long highestIndoubt) {
         this.highestIndoubt = highestIndoubt;
         m_cc = cc;
         setPostProcessor(this);
      }
      
      public void doit(BrokerDatabase database) throws EDatabaseException {
         IClientContext cc = m_cc;

         // The lookup uses the group context for a group member, but post-processing hands the
         // mappings to the original context.
         if (m_cc.isGroupSubscriptionMember()) {
            cc = m_cc.getGroupSubscriptionCC();
         }

         // Uses the enclosing MsgSaver's database rather than the argument.
         m_mappings = m_db.retrieveSubjectAckMappings(cc.getId(),highestIndoubt);
      }

      public void doPostProcessing() throws InterruptedException {
         m_cc.setLegacySubjectAckMappings(m_mappings);
      }

      public boolean isReplicateable() {
         return false;
      }

   }

   /**
    * Handles received client delivery records. For each record it checks whether the message
    * exists in the database, replies through the replication manager with the distinct missing
    * tracking ids, and saves all the records in the same transaction.
    */
   class SaveUndelMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp, ISaverPostProcessor {
      private List m_undelMsgs;
      private long m_replyTracking;
      private ReplicationManager m_replMgr;
      
      SaveUndelMsgsOp(List undelMsgs, long replyTracking) {
         super();
         m_undelMsgs = undelMsgs;
         m_replyTracking = replyTracking;
         m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
         setPostProcessor(this);
      }
      
      public void doit(BrokerDatabase db) throws IOException 
      {
         // A null or empty list does nothing and sends no reply.
         if( m_undelMsgs != null && !m_undelMsgs.isEmpty() ) {
            if(CALLBACK) {
               callback("Saving syncd message", 9, new Integer(m_undelMsgs.size()));
            }

            ArrayList idsToRequest = new ArrayList();

            Iterator iter = m_undelMsgs.iterator();

            while( iter.hasNext() ) {
               BrokerDatabase.ClientDeliveryInfo cdi = (BrokerDatabase.ClientDeliveryInfo)iter.next();
               Long tracking = new Long(cdi.messageid);    

               boolean existsInDB = db.getIPubSubDbSyncSupport().mgamExistsTx( tracking );

               // The contains check on the ArrayList keeps the request free of repeats. For
               // example, records for tracking 7, 7 and 9 with none present request [7, 9].
               if( !existsInDB && !idsToRequest.contains( tracking ) ) {
                  if( DEBUG ) {
                     debug("requesting pub/sub mgram, tracking = " + tracking.longValue());
                  }
                  idsToRequest.add(tracking); 
                  if (CALLBACK) {
                     callback( "requesting pub/sub mgram, tracking = " + tracking.longValue(), 3, null);
                  }
               }
            }

            // The reply is sent before the records are saved, and the records are saved whether or
            // not their messages exist.
            m_replMgr.sendReply( m_replyTracking, FTMgramFactory.createReplicateUndelReplyPayload(idsToRequest) );
            if( DEBUG ) {
               debug("Saving replicated undelMsgs, count = " + m_undelMsgs.size());
            }

            db.getIPubSubDbSyncSupport().saveUndelMessagesTx( m_undelMsgs );
         }
      }

      public void doPostProcessing() throws InterruptedException 
      {
      
      }
      
      public String toString() {
         return "Saving replicated UndelMsgs, count = " + m_undelMsgs.size();
      }

      public boolean isReplicateable() {
         return false;
      }

   }

   /**
    * Saves the replicated mgram carried inside each received mgram. A false result from the save
    * is only traced.
    */
   class SaveReplicatedMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp, ISaverPostProcessor {
      private List m_msgs;
      
      SaveReplicatedMsgsOp(List msgs) {
         super(); 
         m_msgs = msgs;
         setPostProcessor(this);
      }
      
      public void doit(BrokerDatabase db) throws IOException 
      {
         Iterator mgramIter = m_msgs.iterator();

         while( mgramIter.hasNext() ) {
            IMgram mgramToSave = (IMgram)mgramIter.next();
            mgramToSave = mgramToSave.getReplicatedMgramHandle().getReplicatedMgram();
             if( CALLBACK ) {
                callback( "Message Replicated", 2, mgramToSave );
             }
          
             if( DEBUG ) {
                debug("Saving replicated message: " + mgramToSave.getGuarenteedTrackingNum());
             }
               
             boolean success = db.getIPubSubDbSyncSupport().saveMgramTx( mgramToSave );			
             if( DEBUG ) {
                debug("Save success: " + success);
             }
          }
      }

      public void doPostProcessing() throws InterruptedException 
      {
         
      }
      
      public String toString() {
         return "replicating Messages";
      }

      public boolean isReplicateable() {
         return false;
      }

   }
   
   /**
    * Replicate the specified messages.
    */ 
   class ReplicateMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp, ISaverPostProcessor {
     private List m_msgIds;
     private ReplicationManager m_replMgr;
     private boolean m_lastChunk;
 
     ReplicateMsgsOp( List msgIds, boolean lastChunk) { 
       super();
       m_msgIds = msgIds;
       m_replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
       m_lastChunk = lastChunk;
       setPostProcessor(this);
     }
     
    /**
     * Loads each id from the database, wraps it as a replicated mgram, and sends a chunk
     * synchronously once the summed network length exceeds REPLICATION_CHUNK_SIZE. The rest goes
     * out through replicateMgram flagged with m_lastChunk. For example, with a chunk size of 1000
     * and messages of 600, the second message brings the sum to 1200, so both go out and the sum
     * restarts.
     */
    public void doit(BrokerDatabase db) throws EDatabaseException
    {
        if (CALLBACK) {
            callback("Replicate Messages", 11, this);
        }
        
        LinkedList mgramList = null;
        
        if (m_msgIds != null) {
            Iterator mgramIter = m_msgIds.iterator();
            int size = 0;
            while (mgramIter.hasNext()) {
                Long idToReplicate = (Long) mgramIter.next();
                IMgram mgramToReplicate = null;
                try {
                    mgramToReplicate = db.getIPubSubDbSyncSupport().getMgramTx(idToReplicate);
                } catch (InterruptedIOException e) {
                    // An interrupted database read returns at once, and no final op is sent.
                    return;
                }
                // Ids not found in the database are skipped.
                if (mgramToReplicate != null) {
                    size += mgramToReplicate.networkLength();
                    if (mgramList == null)
                        mgramList = new LinkedList();
                    mgramList.add(MgramFactory.getMgramFactory().buildReplicatedMgram(mgramToReplicate, true));
                    
                    try {
                        if (size > Config.REPLICATION_CHUNK_SIZE) {
                        	// replicate portion
                        	boolean lastChunk = false;
                        	IMgram replicationOp = FTMgramFactory.createReplicateDurMgramsOp(lastChunk, mgramList);
                        	this.m_replMgr.replicateMgramSynchronously(replicationOp);
                            mgramList = null;
                            size = 0;
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        
        // Process last mgram:
        IMgram replicationOp;
        // When the last chunk was already sent above, or nothing was found, an empty final op
        // still signals the end.
        if (this.m_lastChunk && mgramList == null) {
            replicationOp = FTMgramFactory.createReplicateDurMgramsOp(true, null);
            m_replMgr.replicateMgram(replicationOp);
        } else {
            replicationOp = FTMgramFactory.createReplicateDurMgramsOp(m_lastChunk, mgramList);
            m_replMgr.replicateMgram(replicationOp);
        }
     }

     public void doPostProcessing() throws InterruptedException 
     {
         // Dynamic sync is declared complete only after the last chunk's batch commits.
         if (this.m_lastChunk) {
            m_durSyncReplMgr.dynamicSyncComplete();
         }
     }
      
     public String toString() {
         return "replicating Messages";
     }

     public boolean isReplicateable() {
         return false;
     }
  }   
  
  /**
   * Reads a bounded slice of undelivered-message records in the tracking range, sends it as a
   * request through the replication manager, and enqueues a result on the job. The result holds
   * the request and the highest tracking number sent, or is marked complete when the slice is
   * empty. Failures cancel the job but still enqueue the result.
   */
  class ReplicateUndelMsgsOp extends AbstractMsgSaverOp implements MsgSaverOp, ISaverPostProcessor {
    
    private long m_minTrackingNumber;
    private long m_maxTrackingNumber;
    private BrokerJob m_job;

    ReplicateUndelMsgsOp(long minTrackingNumber, long maxTrackingNumber, BrokerJob job) {
      super();
      m_minTrackingNumber = minTrackingNumber;
      m_maxTrackingNumber = maxTrackingNumber;
      m_job = job;
      setPostProcessor(this);
    }

    public void doit(BrokerDatabase db) throws EDatabaseException
    {
      if (CALLBACK) {
        callback("Replicate undel msgs", 10, this);
      }

      DurableMsgDynSyncer.ReplicatedUndelMsgInfo result = new DurableMsgDynSyncer.ReplicatedUndelMsgInfo();

      List undelInfo = null;
      try {
         // Each failure path cancels the job and still enqueues the result, so whoever waits on
         // the job always gets a reply.
         undelInfo = db.getIPubSubDbSyncSupport().getSyncUndelMessagesTx( m_minTrackingNumber, m_maxTrackingNumber, s_cdiRequestFixedSize, s_cdiRequestMaxSize);
      } catch (InterruptedIOException e) {
         m_job.cancel();
         m_job.enqueueReply(result); 
         return;
      }
      int resultSize = undelInfo.size();
      if( DEBUG ) {
         debug("Replicating: " + resultSize + " elements");
      }

      if( resultSize > 0 ) {
        byte[] payload = FTMgramFactory.createReplicateUndelRequest_V2_Payload(undelInfo);
              
        try {
          if( DEBUG ) {
            debug("Sending request to standby");
          }
          ReplicationManager.ReplicationRequest request = AgentRegistrar.getAgentRegistrar().getReplicationManager().
                                  sendRequest( "PUBSUB_DB_SYNC_EXCHANGE1", payload );

          if( request == null ) {
            if( DEBUG ) {
              debug("Request to standby failed!");
            }
            m_job.cancel();
            m_job.enqueueReply(result); 
            return;
          }
          
          if( DEBUG ) {
            debug("Infoming DurableMsgDynSync that request is complete");
          }
          result.m_request = request;
          // The last record's message id is stored as the highest tracking number replicated and
          // handed to the durable sync manager.
          long maxTrackingNumber = ((BrokerDatabase.ClientDeliveryInfo)undelInfo.get(resultSize-1)).messageid;
          result.m_maxTrackingNumberReplicated = maxTrackingNumber;
          m_durSyncReplMgr.setCurrentTrackingNum( maxTrackingNumber );
        } catch (InterruptedException e) {
          m_job.cancel();
          Thread.currentThread().interrupt();
        }
      }
      else {
         // An empty slice means no undelivered records remain in the range, so the durable sync
         // manager is told the undelivered part is complete.
         result.m_isComplete = true;
         m_durSyncReplMgr.setUndelMsgsComplete();
      }
    
      m_job.enqueueReply(result); 
    }

    public void doPostProcessing() throws InterruptedException 
    {
    
    }
    
    public String toString() {
      return "replicating UndelMsgs";
    }

    public boolean isReplicateable() {
        return false;
    }

  }

  /**
   * At least 1, even when the configured chunk size is 0 or negative.
   */
  static private int s_cdiRequestMaxSize =
     Math.max(1, Config.REPLICATION_CHUNK_SIZE);
  static private int s_cdiRequestFixedSize = 37;

  // estimated memory size of a MsgUpdRedelivOp
  private static int s_updateRedelivMemSize = MemoryUtil.estimateBaseSize(MsgSaver.MsgUpdRedelivOp.class);

   /**
    * Updates the redelivery state of a message for a client.
    */
   class MsgUpdRedelivOp extends AbstractMsgSaverOp implements MsgSaverOp, IReplicateableSaverOp, ISaverPostProcessor {
      private long m_clientId;
      private long m_tracking;
      private long m_id;

      private IDBUpdRedelivListener m_listener;
      private boolean m_successor;

      /**
       * Used when the operation is read from a stream.
       */
      MsgUpdRedelivOp() {
         super();
      }

      /**
       * Maps a registered group member the same way as the other ops and leaves an unregistered id
       * as given.
       */
      MsgUpdRedelivOp(long clientId, long tracking, long id, IDBUpdRedelivListener listener, boolean successor) {
         super();
         
         m_clientId = clientId;
         try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            if( cc.isGroupSubscriptionMember() )
               m_clientId = cc.getId();
         } catch( EClientNotRegistered e) {
         }
         m_tracking = tracking;
         m_id = id;
         m_listener = listener;
         m_successor = successor;
         setPostProcessor(this);
      }

      public void doit(BrokerDatabase db) throws EDatabaseException {
         if (DEBUG) {
            debug("updating msg " + m_tracking + " for client " + m_clientId);
         }
         if (CALLBACK) {
            Object[] params = {this, new Boolean(m_successor)};
            callback("Saver Opdate Op", 6, params);
         }

         // numUpdates counts operations performed, not rows changed.
         db.doUpdateRedelivery(m_tracking, m_clientId, m_successor);
         ++numUpdates;
      }

      /**
       * The listener, if any, receives the caller's id after commit.
       */
      public void doPostProcessing() throws InterruptedException {
         if (m_listener != null) {
            m_listener.updRedelivDone(m_id);
         }
      }

      public String toString() {
         return "update msg " + m_tracking + " for client " + m_clientId;
      }

      public boolean isReplicateable() {
         return true;
      }

      public byte getType() {
         return MSGUPDATEREDELIVERYOP;
      }

      /**
       * Layout: version byte 0, tracking, client id, successor flag. readFromStream reads the
       * fields in the same order.
       */
      public void writeToStream(OutputStream os) throws IOException {
         StreamUtil.writeByte((byte)0x00, os);
         StreamUtil.writeLong(m_tracking, os);
         StreamUtil.writeLong(m_clientId, os);
         StreamUtil.writeBoolean(m_successor, os);
      }

      public void readFromStream(InputStream is) throws IOException {
         StreamUtil.readByte(is);
         m_tracking = StreamUtil.readLong(is);
         m_clientId = StreamUtil.readLong(is);
         m_successor = StreamUtil.readBoolean(is);
      }

      public int memsize() {
         return s_updateRedelivMemSize;
      }

      /**
       * Serialized length: version byte, tracking, client id and successor flag.
       */
      public int length() {
         return 1 + 8 + 8 + 1; 
      }

      public long getMessageId() {
         return m_tracking;
      }
   };

   /**
    * Class used to postpone the doit of durable operation implementing the
    * IDurableOp interface.
    */
   class MsgDurableOperationOp extends AbstractMsgSaverOp
      implements MsgSaverOp, ISaverPostProcessor, IReplicateableSaverOp 
   {
      private IDurableOperation m_durableOp;
   	/**
   	 * Set only for the replicateable form. Replication, serialization, sizing and the message id
   	 * all depend on it.
   	 */
   	private IReplicateableSaverOp m_replSaverOp;

      MsgDurableOperationOp(IDurableOperation op) { 
         super();
         m_durableOp = op;
         setPostProcessor(this);
      }
      
      /**
       * Replicateable form: the same object serves as both the durable operation and the
       * replicateable operation.
       */
      MsgDurableOperationOp(IReplicateableSaverOp op) { 
      	super();
      	m_durableOp = (IDurableOperation)op;
      	m_replSaverOp = op;
      	setPostProcessor(this);
      }
      
      MsgDurableOperationOp() {
      	super();
      }

      public void doit(BrokerDatabase db) throws IOException {
         if (CALLBACK) {
            callback("Doing durable operation", 7, this);
         }
         
         m_durableOp.doit(db);
         ++numDurable;
      }

      public void doPostProcessing() throws InterruptedException {
         m_durableOp.postProcess();
      }

      public boolean isReplicateable() {
         return m_replSaverOp != null;
      }
      
      /**
       * Asks the wrapped op which side to replicate on. A non-replicateable wrapper replicates
       * before doit, which does not matter because doTodo never replicates it.
       */
      public boolean replicatePostDoit() {
	      if (isReplicateable()) {
	         return m_replSaverOp.replicatePostDoit();
	      } else 
	         return false;
      }
      
      public byte getType() {
      	return MSGDURABLEOP;
      }
      
      /**
       * The extra byte is the nested type written by writeToStream. A non-replicateable wrapper
       * reports 0 and writes nothing.
       */
      public int length() {
      	if (m_replSaverOp != null) {
      		return 1 + m_replSaverOp.length();
      	} else {
      		return 0;
      	}
      }
      
      public int memsize() {
      	if (m_replSaverOp != null) {
      		return m_replSaverOp.memsize();
      	} else {
      		return 0;
      	}
      }

      public void writeToStream(OutputStream os) throws IOException {
      	if (m_replSaverOp != null) {
      		StreamUtil.writeByte(m_replSaverOp.getType(),os);
      		m_replSaverOp.writeToStream(os);
      	}
      }

      /**
       * Only nested type 10 is understood, rebuilt as a DurableRemoveOp. Any other type is an
       * assertion failure.
       */
      public void readFromStream(InputStream is) throws IOException, EMgramFormatError {
      	byte type = StreamUtil.readByte(is);
      	if( type == 10 ) {
      		m_replSaverOp = new DurableRemoveOp();
      		m_durableOp = (IDurableOperation)m_replSaverOp;
      		m_replSaverOp.readFromStream(is);
      	} else {
      		throw new EAssertFailure("Unknown DurableOperation type: " + type);
      	}
      }

      /**
       * Uses the wrapped op's tracking number, or -1 when nothing replicateable is wrapped.
       */
      public long getMessageId() {
         return m_replSaverOp != null ?
         m_replSaverOp.getTracking() : -1;
      }
   }
}
