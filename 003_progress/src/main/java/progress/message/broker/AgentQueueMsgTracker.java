package progress.message.broker;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.zclient.DebugObject;
import progress.message.zclient.xonce.IMsgTracker;

/**
 * Keeps a log of queue messages and subscribers
 * that need to be acknowledged.
 *
 */
public final class AgentQueueMsgTracker
      extends DebugObject implements IMsgTracker
{
   /**
    * Set once by initClass; every constructor and ack path reads s_reg and s_qMsgStateMgr, so
    * initClass must run before any tracker is built.
    */
   private static volatile AgentRegistrar    s_reg;
   volatile static QMsgStateMgr              s_qMsgStateMgr;
   private boolean                           m_syncQueueMsgEvtWritten = false;

   private QueueMsgEvt                       m_evt;
   private long                              m_tracking;
   private IMgram                            m_msg;
   private long                              m_origSender;
   private long                              m_origTracking;
   private boolean                           m_needGuarAck;
   private long                              m_receiverId;
   private boolean                           m_delivered;
   private String                            m_localQueueName;
   private long                              m_oldTracking;
   private AgentGuarMsgTracker               m_parentTracker;
   private boolean                           m_saved;
   private int                               m_tid;
   private volatile boolean                  m_splitBatch = false;
   private boolean                           m_batchedPublish = false;
   private boolean                           m_isTemp = false;
   private byte                              m_priority;
   private long                              m_expiration;
   private long                              m_enqueuedSize;
   private boolean                           m_splitting = false;
   private boolean                           m_replicateOnly = false;

   static void initClass(AgentRegistrar reg)
   {
      s_reg = reg;
      s_qMsgStateMgr = s_reg.getQMsgStateMgr();
   }

   /**
    * Snapshot constructor.
    */
   AgentQueueMsgTracker(long tracking, QueueMsgEvt evt, boolean needGuarAck, boolean startSplitting)
      throws EDuplicateKey
   {
      // The debug name is built only when global debugging is on, so no string is made for each
      // tracker otherwise.
      super(DebugState.GLOBAL_DEBUG_ON ? ("AgentQueueMsgTracker " + tracking) : null);
      m_tracking = tracking;
      m_evt = evt;
      m_needGuarAck = needGuarAck;
      m_origSender = m_evt.getOrigSender();
      m_origTracking = m_evt.getOrigTracking();
      m_msg = m_evt.getMessage();
      m_localQueueName = m_evt.getLocalQueueName();
      // A null queue name is rejected before the tracker is put in the active list, so a
      // half-built tracker never becomes visible there.
      if (m_localQueueName == null) {
         throw new EAssertFailure("null queue name");
      }
      m_tid = m_evt.getTransactionId();
      // These fields are copied from the event now because m_evt is set to null once the message
      // is acknowledged, canceled or saved.
      m_splitBatch = evt.splitBatch();
      m_batchedPublish = evt.isBatchedPublish();
      m_isTemp = evt.isTempQueue();
      m_priority = evt.getPriority();
      m_expiration = evt.getExpiration();
      m_enqueuedSize = evt.getEnqueuedSize();
      // While splitting is true, removeTracker keeps the tracker in the active list even after
      // delivery.
      m_splitting = startSplitting;

      configReplicateOnlyAndActiveList();
   }

   /* Tracker constructor for cluster snapshot
    * This constructor initializes only a few fields that are needed to create a proper tracker
    * when a Sync event is received
    */
   public AgentQueueMsgTracker(long tracking, String queueName, byte priority, long expiration, long enqueuedSize) throws EDuplicateKey
   {
      super(DebugState.GLOBAL_DEBUG_ON ? ("AgentQueueMsgTracker " + tracking) : null);
      if (queueName == null)
         throw new EAssertFailure("null queue name");

      m_tracking = tracking;
      m_priority = priority;
      // Queue names are interned so every tracker for one queue shares a single String instance.
      m_localQueueName = queueName.intern();
      m_expiration = expiration;
      m_enqueuedSize = enqueuedSize;

      // This constructor leaves m_msg null and m_replicateOnly false, so it appends directly
      // instead of going through configReplicateOnlyAndActiveList.
      activeListAppendTracking();
   }

   /**
    * Tracker constructor <br>
    * Initializes the tracker from the message and then adds the
    * initialized tracker to the active list.
    */
   public AgentQueueMsgTracker(long tracking, IMgram msg, String queueName, long oldTracking) throws EDuplicateKey
   {
      super(DebugState.GLOBAL_DEBUG_ON ? ("AgentQueueMsgTracker " + tracking) : null);
      if (queueName == null)
         throw new EAssertFailure("null queue name");

      m_tracking = tracking;
      configMsgProperties(msg, queueName);

      m_oldTracking = oldTracking;
      // The append comes last so the tracker is fully set up before other threads can find it
      // through getTracker.
      configReplicateOnlyAndActiveList();
   }

   private void configReplicateOnlyAndActiveList() throws EDuplicateKey
   {
      // Without a message, replicate only keeps its current value, false unless it was set before.
      if (m_msg != null)
         m_replicateOnly = m_msg.isNonPersistentReplicated();

      // Both constructors that call this run it as their last step; the tracker must not be
      // reachable until its fields are set.
      activeListAppendTracking();
   }

   private void activeListAppendTracking() throws EDuplicateKey
   {
      //add the initialized tracker to activeList
      // WARNING. at this point we should never have to handle
      // duplicate key here, or we need to clean up and throw
      // an EDuplicateKey exception to caller.
      s_qMsgStateMgr.m_activeList.append(m_tracking, this);

      if (DEBUG)
         debug("Created");
   }

   /**
    * Recovery constructor.
    */
   public AgentQueueMsgTracker(long tracking, AgentGuarMsgTracker parentTracker,
                               IMgram msg, String queueName) throws EDuplicateKey
   {
      super(DebugState.GLOBAL_DEBUG_ON ? ("AgentQueueMsgTracker " + tracking) : null);
      if (queueName == null)
         throw new EAssertFailure("null queue name");

      m_tracking = tracking;
      m_parentTracker = parentTracker;
      configMsgProperties(msg, queueName);

      // if there is a parent tracker, the child tracker inherits its replicate only option
      if (m_parentTracker != null)
         m_replicateOnly = m_parentTracker.isReplicateOnly();

      //add the initialized tracker to activeList
      // WARNING. at this point we should never have to handle
      // duplicate key here, or we need to clean up and throw
      // an EDuplicateKey exception to caller.
      s_qMsgStateMgr.m_activeList.append(m_tracking, this);

      if (DEBUG)
         debug("Created parent tracker is " + parentTracker);
   }

   private void configMsgProperties(IMgram msg, String queueName)
   {
      m_msg = msg;
      m_priority = msg.getPriority();
      // Assign expiration from message
      if (msg.isTTE())
         m_expiration = msg.getTTE();
      m_enqueuedSize = msg.getEnqueuedSize();
      m_localQueueName = queueName.intern();
   }

   public synchronized void startSplitting() {m_splitting = true;}

   public synchronized void endSplitting() {m_splitting = false;}

   //from IMsgTracker
   //
   public short getType() {return 0;}

   //from IMsgTracker
   //
   public long getTracking() { return m_tracking;}

   public boolean needGuarAck()
   {
      return m_needGuarAck;
   }

   public String getLocalQueueName()
   {
      return m_localQueueName;
   }

   public synchronized long getReceiverId()
   {
      return m_receiverId;
   }

   public boolean isDelivered()
   {
      return m_delivered;
   }

   public boolean isReplicateOnly() {
      return m_replicateOnly;
   }

   void setReplicateOnly(boolean replicateOnly) {
      m_replicateOnly = replicateOnly;
   }

   public long getOldTracking()
   {
      return m_oldTracking;
   }

   public AgentGuarMsgTracker getParentTracker()
   {
      return m_parentTracker;
   }

   public long getOrigSender()
   {
      return m_origSender;
   }

   long getOrigTracking()
   {
      return m_origTracking;
   }

   IMgram getMessage()
   {
      return m_msg;
   }

   public void setOrigSender(long sender)
   {
      m_origSender = sender;
   }

   void setOrigTracking(long tracking)
   {
      m_origTracking = tracking;
   }

   void setDelivered(boolean delivered)
   {
      m_delivered = delivered;
   }

   void setNeedGuarAck(boolean needGuarAck)
   {
      m_needGuarAck = needGuarAck;
   }

   void setMessage(IMgram msg)
   {
      m_msg = msg;
   }

   void setMsgSavedInDatabase(boolean value)
   {
      m_saved = value;
   }

   void setOldTracking(long tracking)
   {
      m_oldTracking = tracking;
   }

   void setTransacted(int tid)
   {
      m_tid = tid;
   }

   void setNonTransacted()
   {
      m_tid = 0;
   }

   boolean isTransacted()
   {
      return m_tid != 0;
   }
   
   int getTransactionId()
   {
      return m_tid;
   }

   void setTemporary(boolean isTemp)
   {
      m_isTemp = isTemp;
   }

   boolean isTemporary()
   {
      return m_isTemp;
   }

   long getExpiration()
   {
      return m_expiration;
   }
   
   byte getPriority()
   {
      return m_priority;
   }

   long getEnqueuedSize()
   {
      return m_enqueuedSize;
   }

   public boolean splitBatch()
   {
      return m_splitBatch;
   }

   public void setSplitBatch(boolean splitBatch)
   {
      m_splitBatch = splitBatch;
   }

   public synchronized void setReceiverId(long clientId)
   {
      m_receiverId = clientId;
   }

   public void setLocalQueueName(String queueName)
   {
      m_localQueueName = queueName;
      
      if (m_localQueueName == null) {
         throw new EAssertFailure("null queue name");
      }
   }

   /**
    * Called on disconnect or when queue routing is stopped and all
    * receivers have been dealt with and no messages exist for
    * this input tracker.
    */
   public synchronized boolean guarAckDone()
   {
      // The flag is cleared first because removeTracker skips removal while a guaranteed ack is
      // still needed.
      m_needGuarAck = false;
      removeTracker();
      return true;
   }

   /**
    * Called when message is acknowledged from receiver.
    * Deletes any saved message in the database.
    */
   public void acknowledged(IMgram ack, boolean flush)
   {
      QueueMsgEvt qevt = null;
      String qname_for_delete = null;
      boolean removed = false;
      boolean deleted = false;
      boolean syncQueueMsgEvtWritten = false;
      boolean saved = false;
      boolean needGuarAck = false;

      // State is captured and cleared under the lock, while the database delete, the sender
      // acknowledgement and the logging run outside it.
      synchronized (this) {
         qname_for_delete = m_localQueueName;
         resetAcknowledge();
         qevt = m_evt;
         removed = tryToPullEvent();

         syncQueueMsgEvtWritten = m_syncQueueMsgEvtWritten;
         saved = m_saved;
         // Clearing m_saved means a later cancel or ack does not delete the saved message a second
         // time.
         m_saved = false;
         needGuarAck = m_needGuarAck;
         m_evt = null;
      }
      
      // The ack is written to the log whenever anything may have recorded this message: no event
      // in memory, a logged or transacted event, a batched publish, a sync record, a database
      // copy, a pending guaranteed ack, or a replicated broker. Only otherwise is the log skipped
      // and onFlush run at once.
      boolean logQAck = (qevt == null ||
                         qevt.isLogged() ||
                         qevt.isTransacted() ||
                         m_batchedPublish ||
                         syncQueueMsgEvtWritten ||
                         saved ||
                         needGuarAck ||
                         Config.REPLICATED);

      if (saved)
         deleted = s_reg.getQueueMsgSaver().deleteMsg(qname_for_delete, m_tracking, logQAck);

      // The sender is acknowledged only when the event was actually removed from the log.
      callOnFlushAcknowledgeToSender(qevt, removed);

      if ((debugFlags & 0x100) != 0) {
         debug("Message " + m_tracking + " logging ACK event");
      }

      if (logQAck) {
         QueueMsgAckedEvt evt = new QueueMsgAckedEvt(m_tracking, ack, deleted);
         evt.setReplicateOnly(m_replicateOnly);

         //Add the ackevt with flush priority only if qevt is logged
         //making sure we don't duplicate actions
         //otherwise just add it to log mgr queue
         if (ack != null && ack.isGuarenteed() && !ack.getBrokerHandle().isAckNoReply()
                && flush && (removed || (qevt != null && qevt.isLogged()))) {
            s_reg.getLogManager().addHighPriorityEvt(evt, flush);
         } else {
            s_reg.getLogManager().addEvent(evt, flush);
         }
      }
      else {
         QueueMsgAckedEvt evt = new QueueMsgAckedEvt(m_tracking, ack, deleted);
         evt.setReplicateOnly(m_replicateOnly);

         // Without logging, the ack event's flush actions run here at once.
         evt.onFlush();
      }
   }

   /**
    * Called when engine starts and dest.
    * Queue is loaded with saved messages.
    */
   public void acknowledged()
   {
      // This overload skips the log and the database and only clears the tracker's state.
      QueueMsgEvt qevt = m_evt;
      synchronized (this) {
         resetAcknowledge();
         m_evt = null;
         removeTrackerWithDebug();
      }
   }

   private void resetAcknowledge()
   {
      m_delivered = true;
      m_receiverId = 0L;
      m_msg = null;
      notifyParentTracker();
   }
   
   void canceled(boolean flush) throws InterruptedException
   {
      canceled(flush, flush);
   }

   QueueMsgAckedEvt canceled(boolean flush, boolean waitForFlush) throws InterruptedException
   {
      QueueMsgAckedEvt evt = null;
      boolean deleted = false;
      boolean splitBatch = false;
      boolean saved = false;
      // The queue name is read before the lock, unlike in acknowledged, so a concurrent
      // setLocalQueueName may change which name is used for the delete.
      String qname_for_delete = m_localQueueName;
      synchronized (this) {
         resetAcknowledge();
         if (m_evt != null)
            splitBatch = m_evt.splitBatch();
         m_evt = null;
         // Clearing the transaction id means a canceled tracker no longer counts as transacted.
         setNonTransacted();
         removeTracker();
         saved = m_saved;
         m_saved = false;
      }
      
      if (saved)
         deleted = s_reg.getQueueMsgSaver().deleteMsg(qname_for_delete, m_tracking, true);
      
      // No ack event is written for a split batch, and the method then returns null.
      if (!splitBatch) {
         evt = new QueueMsgAckedEvt(m_tracking, null, deleted);
         evt.setReplicateOnly(m_replicateOnly);

         s_reg.getLogManager().addEvent(evt, flush);
         
         // A caller that asks to wait blocks until the ack event has been flushed; this may throw
         // InterruptedException.
         if (waitForFlush) s_reg.getLogManager().waitForFlush(evt);
      }
      
      return evt;
   }

   void prepareSave()
   {
      m_saved = true;
   }

   /**
    * Called after message has been saved in database.
    * Assumes that the message is not needed and releases it.
    */
   void saved()
   {
      /*
       * be sure and prevent a race between this code and
       * acknowledge(). m_msg may be null if acknowledge()
       * has set it null while we were saving. in this
       * case it is because the sender acked the message
       * just as we were writing it to the database.
       */
      QueueMsgEvt qevt = null;
      boolean removed = false;
      synchronized (this) {
         // The message is released because it now lives in the database; m_saved set to true makes
         // a later ack or cancel delete it.
         m_msg = null;
         qevt = m_evt;
         m_saved = true;
         notifyParentTracker();
         removed = tryToPullEvent();
         m_evt = null;
      }
      // Called outside the lock, like in acknowledged, so the sender callback does not run while
      // this tracker is locked.
      callOnFlushAcknowledgeToSender(qevt, removed);

      if ((debugFlags & 0x100) != 0) {
         debug("Msg saved in db");
      }
   }

   private boolean tryToPullEvent()
   {
      if ((debugFlags & 0x100) != 0) {
         debug("Message acknowledged; Trying to remove event");
      }
   
      // The event must be removed before removeTracker runs, which may drop the tracker from the
      // active list.
      boolean removed = removeEvtIfOk();
      removeTrackerWithDebug();
      
      return removed;
   }

   private void removeTrackerWithDebug()
   {
      if ((debugFlags & 0x100) != 0) 
         debug("Trying to remove tracker");

      removeTracker();
   }

   private void callOnFlushAcknowledgeToSender(QueueMsgEvt qevt,
                                               boolean removed)
   {
      if (removed && qevt != null)
      {
         qevt.onFlush();
         if ((debugFlags & 0x100) != 0) {
            debug("Called onFlush() to acknowledge to sender");
         }
      }
   }

   private void notifyParentTracker()
   {
      if (m_parentTracker != null) {
         m_parentTracker.qRcptAcknowledged(m_tracking);
         // The parent is notified at most once; clearing it makes later ack, cancel or save calls
         // skip it.
         m_parentTracker = null;
      }
   }

   /*
    * Message needs to be "delivered", need no
    * guaranteed ack and not be splitting before the
    * tracker is removed.
    */
   void removeTracker()
   {
      Object obj = null;
      // All three conditions must hold; otherwise the tracker stays findable and must be removed
      // by a later call.
      if (m_delivered && !m_needGuarAck && !m_splitting) {
         obj = s_qMsgStateMgr.m_activeList.remove(m_tracking);

         if (DEBUG)
            debug("removed from active list");
      }
   }
            
   /**
    * Internal:
    * Get the queue message tracker for
    * a message.
    */
   public static AgentQueueMsgTracker getTracker(long tracking)
   {
      // Returns null when no tracker has this tracking number.
      Object tracker = (Object) s_qMsgStateMgr.m_activeList.get(tracking);
      return (AgentQueueMsgTracker) tracker;
   }

   long estimatedSyncSize()
   {
      long size = 0;
      
      // Example: a message of 100 serialized bytes gives an estimate of 120; with no message held
      // the estimate is 20.
      if (m_msg != null)
         size += m_msg.serializedLength();
         
      size += 20;
      
      return size;
   }
   
   long writeSyncRecord() throws ECannotFlushEvents
   {
      SyncQueueMsgEvt evt;
      synchronized (this) {
         // Set under the lock so a concurrent acknowledged sees it and writes its ack to the log.
         m_syncQueueMsgEvtWritten = true;
         evt = new SyncQueueMsgEvt(this);
      }
      
      s_reg.getLogManager().tryAddEvent(evt, false);
      return evt.memsize();
   }

   /**
    * If there is an event, the message is not a
    * batched or transactional publish, needs no
    * guaranteed ack and the broker is not replicated,
    * then remove event from log.
    */
   boolean removeEvtIfOk()
   {
      // Each check below keeps the event in the log, and a false result means the sender is not
      // acknowledged through onFlush here.
      if (m_evt == null)
         return false;

      if (m_batchedPublish)
         return false;

      if (m_evt.getMessage().getBrokerHandle().isTransactionalPublish())
         return false;
 
      if (m_needGuarAck)
         return false;

      //for Replicated Queues, the event could have arrived via
      //Transport Replicator, so don't remove it from the tlog
      if (Config.REPLICATED)
         return false;

      // Callers invoke this only while holding the tracker lock.
      s_reg.getLogManager().removeEvent(m_evt);

      if (DEBUG)
         debug("Removed Event from log");

      return true;
   }
}
