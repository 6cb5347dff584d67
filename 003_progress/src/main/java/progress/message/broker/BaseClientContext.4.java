package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.IXOnceHandle;

public class BaseClientContext extends DebugObject implements IClientContext
{
  IClientContext m_delegator;

  protected static volatile AgentRegistrar s_reg = null;

  private static volatile InitRestoreFlowController s_initRestoreFC = null;

  protected volatile int m_state;

  private MsgRestorer m_msgRestorer;
  private MsgRestorePos m_msgRestorePos;

  //this variable must be protected by m_syncObj
  protected int m_msgSavesInProgress;
  private int m_msgSavesBeforeWaitQueueInProgress;
  private long m_maxSeqNoSavedBeforeWaitQueue = -1;
  protected int m_msgPostponedSavesInProgress;
  protected int m_msgSavesForRemoteBrokerInProgress;
  private MsgRestorePos m_remoteMsgRestorePos;

  protected ClientContextMgramQueue m_outQueue;

  long m_id;
  protected ClientSecurityContext m_secctx;
  private LongHashTable m_mergeTable = new LongHashTable(10);
  private String m_remoteNode = null;
  private volatile long m_maxDeletedMsgId = -1;
  
  private boolean m_restoringOffloaded = false;
  private boolean m_waitingForRestoreSpace = false;


  private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();

  private boolean m_rebuildSubjectAckMapOnResume=false;

  protected final Object m_syncObj;

  private IMessageProtection m_mp;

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
        if (state == 7)
        { 
          m_msgSavesBeforeWaitQueueInProgress--;
          relevant = true;
        }
        else if (state == 4 && forRemoteBroker)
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
            (state == 7 || state == 4) &&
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
          BrokerComponent.getComponentContext().logMessage(t, 1);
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
        case 3:
        case 4:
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
      case 5:
      case 8:
        return true;
      }

      return false;
    }

    switch (m_state) 
    {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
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
        m_state == 6 )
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
      BrokerComponent.getComponentContext().logMessage(m_delegator+prAccessor.getString("STR061"),iox, 2);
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
}
