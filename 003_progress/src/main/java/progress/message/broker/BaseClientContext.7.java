package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Client Context that supports building blocks for various types of contexts.
 */
public class BaseClientContext
  extends DebugObject 
  implements IClientContext
{

  private long m_disconnectTimerId;
  IClientContext m_delegator;
  protected volatile static AgentRegistrar s_reg = null;

  /*
   * Log Manager Instance
   */
  private static volatile LogManager s_logmgr = null;
  protected volatile int m_state;
  private MsgRestorePos m_msgRestorePos;
  /*
   * Topic Subscriber control state
   */
  private boolean m_msgsInDb = true;
  /**
   * Starts true and is cleared only by restoreComplete once no messages are left in the db, or by
   * cancelMessageRestore.
   */
  private boolean m_restoreNonDurableMsgs = true;
  private boolean m_hasGuarMsgsInDB = true;
  protected int m_msgSavesInProgress;
  private int m_msgSavesBeforeWaitQueueInProgress = 0;
  private long m_maxSeqNoSavedBeforeWaitQueue = -1;
  protected int m_msgPostponedSavesInProgress;
  protected int m_msgSavesForRemoteBrokerInProgress;
  protected int m_msgsToBeAddedToOffloadedQueue;
  
  private MsgRestorePos m_remoteMsgRestorePos;

  protected ClientContextMgramQueue m_outQueue;
  private Vector m_startReqs = new Vector();

  long m_id;
  protected ClientSecurityContext m_secctx;
  AgentConnection m_connection;
  boolean m_isJMSTopicCC = false;
  boolean m_isJMSTopic = false;
  /**
   * set of q msg ids received from another broker and saved to log, but not flushed yet.
   * only needed for xonce.
   */
  protected Vector m_logMsgsExpectedIds = new Vector();
  /**
   * Guarded by the m_logMsgsExpectedIds monitor in restoreUnsentQMsgs, which also signals when it
   * empties.
   */
  protected Vector m_msgsToReenqueue = new Vector();
  private GroupSubscriptionClientContext m_groupSubCC = null;
  private boolean m_rebuildSubjectAckMapOnResume = false;

  protected final Object m_syncObj;

  //
  // State used to manage client reconnects
  //
  private volatile boolean m_preparedDisconnect = false;
  private boolean m_disconnectExpired = false;

  private volatile boolean m_completedDbOverflowChecks = false;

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
      BrokerComponent.getComponentContext().logMessage(t, 1);
    }
    m_msgSavesBeforeWaitQueueInProgress = m_msgSavesForRemoteBrokerInProgress;
    m_maxSeqNoSavedBeforeWaitQueue = -1;

    m_delegator.setState(4);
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
    m_delegator.setState(5);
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
      if (m_state != 6)
        return;
      if (DEBUG)
        debug("initial restore complete");

      m_msgSavesBeforeWaitQueueInProgress = m_msgSavesInProgress;
      m_maxSeqNoSavedBeforeWaitQueue = -1;
      m_delegator.setState(7);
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
        .logMessage(prAccessor.getString("STR062") + m_id + ": ", e, 2);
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
        case 2:
        case 7: // FINAL_RESTORE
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
        case 6: // INIT_RESTORE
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
          m_delegator.setState(8);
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
      m_delegator.setState(6);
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
        if (m_state <= 1)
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
      if(m_state == 1)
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
    
    m_delegator.setState(1);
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
    if (m_state == 1)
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
    if( m_state != 1 )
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


}
