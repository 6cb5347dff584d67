package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.Lock;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.MgramTrace;

/**
 * Presents a group subscription within the existing subscription logic as a single entity, while conforming to the
 * methods and use patterns of real client connections and publishers.
 */
public class GroupSubscriptionClientContext 
    extends BaseClientContextWrapper
{
  /**
   * Lock used to prevent destroying members of group out from under routines
   * that are locking the group CC.
   */
  private Lock m_freezeLock = new Lock();

  private int m_freezeCount = 0;

  /**
   * The group subscription that routed to this client context.
   */
  private GroupSubscription m_group = null;

  /**
   * Synchronization object.
   */
  private Object m_restoreSync = new Object();
  
  /**
   * Flag for reducing the number of notifications.
   */
  private boolean m_restoreNotified = false;

  private DurableCCTracker m_tracker;

  private DurableManager m_manager;

  private AgentRegistrar m_reg;

  private FastVector m_offloadingMsgDestVector = new FastVector();

  /**
   * This group subscription's tracking info for LBS traffic 
   */
  private LBSTrackingInfo m_lbsTrackingInfo = null;

  private static final String m_debugname = 
    "GroupSubscriptionClientContext";

  /**
   * A synchronization lock for in doubt member recovery.
   */
  private final Object m_inDoubtRecoveryMutex = new Object();

  /**
   * A class tracking in doubt member recovery.
   */
  private InDoubtMemberRecoveryTracker m_inDoubtMemberRecoveryTracker;

  /**
   * Tracks messages with pending allocations to members or forwarded to remote brokers
   */
  private GroupXOnceMsgAllocationTracker m_xonceAllocationTracker;

  /**
   * Flag that indicates whether LBS hops are limited to one hop by each broker
   */
  static final boolean s_limitClusterHops = Boolean.getBoolean("SonicMQ.LIMIT_GROUP_SUB_CLUSTER_HOPS");

  /**
   * A container Client Context.
   */
  public GroupSubscriptionClientContext(IClientContext delegate, 
                                        IClientContextWrapper delegator) 
  {
    super(delegate, delegator);

    debugName(m_debugname);

    // The xonce tracker exists only with interbroker enabled, and every use below checks the same
    // flag.
    if (Config.ENABLE_INTERBROKER)
    {
      m_xonceAllocationTracker = new GroupXOnceMsgAllocationTracker(m_delegator.getId());
    }
    m_reg = AgentRegistrar.getAgentRegistrar();

    // The offload destination list holds only the delegator, and saves and flow-to-disk updates
    // use it.
    m_delegator.setFlowToDisk(1);
    m_offloadingMsgDestVector.addElement(m_delegator);
  }
  
  /**
   * Set the associated group.
   */
  public void setGroup(GroupSubscription group)
  {
    // Most methods dereference m_group and m_lbsTrackingInfo, so this must run before delivery or
    // reallocation. checkState() alone tolerates a null group.
    m_group = group;
    m_lbsTrackingInfo = new LBSTrackingInfo();
    m_lbsTrackingInfo.addTargetGroup(m_group.getGroupName());
    // This broker is recorded in the transit history of every wrapper built from this info.
    m_lbsTrackingInfo.addTransitHistory(AgentRegistrar.getAgentRegistrar().getId());
  }

  /**
   * Get the associated group.
   */
  public GroupSubscription getGroup()
  {
    return m_group;
  }      

  /**
   * Notify a group to restart delivery.
   */
  public void notifyGroup()
  {
    try
    {
      checkState();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
  }

  /** 
   * Tell the restore thread we should try a restore on its next pass.
   */
  public void notifyGroupRestoreThreads()
  {
    synchronized (m_restoreSync)
    {
      m_restoreNotified = true;
      m_restoreSync.notifyAll();
    }
  }
  
  /**
   * Are we a container Client Context for a group subscription?
   */
  @Override
  public boolean isGroupSubscriptionMember()
  {
    return false;
  }
  
  /**
   * Are we associated with a group subscription container CC?
   */
  @Override
  public boolean isGroupSubscription()
  {
    return true;
  }

  @Override
  public DurableCCTracker getDurableCCTracker()
  {
    return m_tracker;
  }

  @Override
  public boolean startDelivery(Envelope req)
  {
    boolean ret = false;
    
    try
    {
      // The delegate is started only when it is not started and no restore is active (or the
      // restore is cancelled). Otherwise the group reports success without acting.
      if (!m_delegator.isStarted() &&
          (!m_delegator.checkRestoringState() ||
           m_delegator.isMsgRestoreCancelled()))
      {
        try
        {
          freezeGroupCC();
          ret = m_delegate.startDelivery(null);
          
          if (DEBUG)
          {
            debug("delivery started for group " + m_group);
          }
          // Disable the connect time now.
          m_delegate.setLastConnectedTime(-1);
        }
        finally
        {
          unfreezeGroupCC();
        }
      }
      else 
      {
        ret = true;
      }
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
    return ret;
  }
  
  @Override
  public void stopDelivery()
  {
    try
    {
      m_delegate.stopDelivery();
      // The connect time is now.
      m_delegate.setLastConnectedTime(System.currentTimeMillis());
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
  }
  
  @Override
  public int enqueueOffloaded(IMgram message, long msgSaverOpIndx)
  {
    // The counter is raised under the delegate's sync object before delegating.
    synchronized (m_delegate.getSyncObj())
    {
      ((BaseClientContext) m_delegate).m_msgsToBeAddedToOffloadedQueue++;
    }
    
    return m_delegate.enqueueOffloaded(message, msgSaverOpIndx);
  }

  final private void setDBTracking(IMgram m)
  {
    ((BaseClientContext) m_delegate).setDbTracking(m);
  }
  
  @Override
  public void cancelMsgRestore()
  {
    try
    {
      m_delegate.cancelMsgRestore();
      if (DEBUG)
      {
        debug("message restore cancelled for group " + m_group);
      }
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
  }

  @Override
  public void restoreComplete(MsgRestorePos pos)
  {
    if (DEBUG)
    {
      debug("group " + m_group + " restore complete: " +
            m_delegate.hasMsgsInDb() + "/" + m_delegate.getSavesInProgress());
    }

    // Only message restorer threads freeze interruptibly. Other callers block until they can
    // freeze.
    boolean isRestoreThread = (Thread.currentThread() instanceof MsgRestorerBase);
    try
    {      
      freezeGroupCC(isRestoreThread);
    }
    catch (InterruptedException ex)
    {
      // Nothing to do but go away.
      return;
    }

    try
    {
      m_delegate.restoreComplete(pos);
      
      // Offloaded messages left after the restore get their own restorer.
      if (! m_delegator.getOutQueue().getOffloadedPubSubQueue().isEmpty())
      {
        ((BaseClientContext) m_delegate).startOffloadedMsgRestorer();
      }
      
      if (DEBUG)
      {
        debug("message restore completed for group " + m_group);
      }
    }
    finally
    {      
      unfreezeGroupCC();
    }
  }
  
  @Override
  public void handleNormalAck(long tracking, boolean txnCommit,
                              IMgram ack, IMgram ackedMgram)
  {
    try
    {
      m_delegate.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
  }
  
  @Override
  public void msgDeleteDone(long tracking)
  {
    // The xonce allocation is dropped before the delegate finishes the delete.
    removeXOnceAllocation(tracking);
    m_delegate.msgDeleteDone(tracking);
  }

  /**
   * Builds a delivery label for the group: persistent and guaranteed only
   * when the group has durables.
   */
  public Label getGroupDeliveryLabel()
  {
    Label label = new Label();

    boolean hasDurables = m_group.hasDurables();

    label.setPersistent(hasDurables);
    label.setGuaranteed(hasDurables);
    label.setNonStop(false);

    return label;
  }

  @Override
  public void sendPriorityPush(IMgram m, int prio, int pushPrio)
  {
    // Priority pushes are never delivered to a group. The attempt is only logged.
    BrokerComponent.getComponentContext().logMessage(
        new Exception("sendPriorityPush() attempted for delivering " +
                      "a message to a group subscription"),
        Config.WARNING);
  }

  @Override
  public int send(IMgram mg, Label opts)
  {
    // This goes through the delegator, so an outer wrapper handles the send.
    return m_delegator.send(mg, opts, null);
  }
  
  @Override
  public int send(IMgram mg, Label opts, PublishLimiter pubLimiter)
  {
    // A group send only notifies the save and reports 1. It does not queue for delivery.
    m_delegator.notifySave(mg, false);
    return 1;
  }

  @Override
  public boolean recheckRestoredMgram(IMgram m)
  {
    if (! m_delegate.recheckRestoredMgram(m))
    {
      if (DEBUG)
      {
        debug("group " + m_group + " not interested in restored mgram, TTL or PASS check failed.");
      }
      return false;
    }

    // Check if the group is still interested in this mgram.
    if (! m_group.checkGroupInterestInMgram(m))
    {
      checkAcknowledgedMessage(m);
      
      if (DEBUG)
      {
        debug("group " + m_group + " not interested in restored mgram, Selector has changed.");
      }
      return false;
    }

    BrokerSubscription bs = m_group.getOneSubscription();

    // With no members left, the message is not acknowledged. It stays with the group for later
    // members.
    if (bs == null)
    {
      if (DEBUG)
      {
        debug("group " + m_group + " not interested in restored mgram, no more members in group.");
      }
      return false;
    }
    
    // Multi-topic subscriptions must also match the subject filter.
    if (m.hasSubject() && ! m.getSubject().isSystem() &&
        ! bs.matchAndFilterSubject(m))
    {
      checkAcknowledgedMessage(m);

      if (DEBUG)
      {
        debug("group " + m_group + " not interested in restored mgram, does not match multi-topic filter.");
      }
      return false;
    }
    
    return true;
  }
  
  /**
   * Check whether a guaranteed, non-batch message is already allocated to a member,
   * acknowledged, in doubt or pending on this group.
   * 
   * @param m The message to check.
   * @return true if the message needs no further allocation.
   */
  private boolean checkDeliveredStatus(IMgram m)
  {
    // Type 27 is left out here, and batches are checked through their elements instead.
    // Non-guaranteed messages always return false.
    if (m.isGuarenteed() && (m.getType() != 27))
    {
      if (m_delegator.getOutQueue().isGroupSubGuarPending(m.getGuarenteedTrackingNum()))
      {
        // Allocated to a group member for processing.
        return true;
      }
      else if (m_delegator.getGuarDoubtManager().wasMessageAcknowledged(m.getGuarenteedTrackingNum()))
      {
        // It's delivered.
        return true;
      }
      else if (m_delegator.getGuarDoubtManager().isMessageInDoubt(m.getGuarenteedTrackingNum()))
      {
        // We're still reallocating it.  Msg restorer can ignore.
        return true;
      }
      else if (m_delegator.getOutQueue().getPendingGuar(m.getGuarenteedTrackingNum()) != null)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean addRestoredMgram(IMgram m, 
                                  boolean durableSMORestore,
                                  boolean fromRemoteBroker)
      throws EDuplicateKey, InterruptedException
  {
    if (DEBUG)
    {
      debug("group " + m_group + " restore message: " + 
          MgramTrace.diagnosticString("", null, m));
    }

    if (Thread.currentThread().isInterrupted())
    {
      throw new InterruptedException();
    }

    /*
     * If messages were allocated to this group and distributed to consumers 
     * we need to make sure they are not restored.
     */
    if (Config.ENABLE_INTERBROKER && m_xonceAllocationTracker.isAllocated(m.getGuarenteedTrackingNum()))
    {
      // Track this message in the outqueue.
      synchronized (m_delegate.getSyncObj())
      {
         try
         {
            m_delegate.getOutQueue().setGuarMsgPending(m);
         }
         catch (EDuplicateKey e)
         {
           // Ignore.  This is duplicate suppression.
         }
      }
      return true;
    }
    else if (checkDeliveredStatus(m))
    {
      return true;
    }

    if (!m.getBrokerHandle().isFromDB())
      adjustDurableCCTracker(m, false);

    if (m.isGuarenteed())
    {
      // A message the delete manager marks for deletion is reported as handled and not restored.
      if (s_reg.getDeleteMsgManager().checkPubSubDelete(m.getGuarenteedTrackingNum(), m_delegator.getId()))
      {
        return true;
      }
    }         

    if (m.isSecure())
    {
      try
      {
        // A message read from the database with a message-key MAC header has its header re-MACed
        // with this group's message protection before delivery.
        if (SecurityLogic.isMKeyMacHeader(m.getSecurity()) && m.getBrokerHandle().isFromDB())
        {
          m.getBrokerHandle().macHeaderWithMessageKey(((BaseClientContext)m_delegate).getMessageProtection());
        }
      }
      catch (ESecurityGeneralException e)
      {
        throw new EAssertFailure(
            "Caught ESecurityGeneralException while remac'ing the header", e);
      }
    }

    // This class treats type 27 as a batch, as it does everywhere else here.
    if (m.getType() == 27)
    {
      if (DEBUG)
      {
        debug("group " + m_group + " restored batch message: " +
              MgramTrace.diagnosticString(m));
      }

      if (reallocateBatchMgramInternal(m, -1, null, false, true, false, false))
      {
        if (DEBUG)
        {
          debug("group " + m_group + " restored batch message: " +
              MgramTrace.diagnosticString("", null, m));
        }

        return true;
      }
      else
      {
        return false;
      }
    }
    else 
    {
      if (restoreMgramToGroupMember(m, null))
      {
        if (DEBUG)
        {
          debug("group " + m_group + " restored message: " + 
              MgramTrace.diagnosticString("", null, m));
        }
        
        return true;
      }
      
      return false;
    }
  }
  
  /**
   * Restore a non-batch mgram to a group member.
   * Try for as long as necessary while restore is notified or cancelled or while
   * the agent is still offloading messages.
   * 
   * @param m The message to restore to a group member.
   * @param pubLimiter
   * @return false if reallocation failed, otherwise true
   */
  private final boolean restoreMgramToGroupMember(IMgram m, PublishLimiter pubLimiter)
      throws InterruptedException
  {
    boolean ret = false;

    // The loop keeps retrying while offloaded messages are being restored, or while a restore is
    // running and has not been cancelled. It returns false only when those conditions end without
    // a successful reallocation.
    while (!ret && (m_delegator.getRestoringOffloaded() ||
        (m_delegator.checkRestoringState() && !m_delegator.isMsgRestoreCancelled())))
    {
      // In case message becomes obsolete
      if (! recheckRestoredMgram(m))
      {
        // An obsolete message is reported as handled (true), so the restorer drops it instead of
        // retrying.
        return true;
      }
      
      if (m.isGuarenteed())
      {
        IClientContext dnrMember =
            m_delegator.getGuarDoubtManager().getRecoveredGroupMemberDNR(m.getGuarenteedTrackingNum());

        // A member recovered in doubt that claims this message keeps it, and the group does not
        // reallocate it.
        if (dnrMember != null && dnrMember.setRecoveredGroupDNRPending(m))
        {
          return true;
        }
      }

      if (checkDeliveredStatus(m))
      {
        return true;
      }

      if (CALLBACK) { 
        callback(m_debugname, 404, 
            new Object[] { m_delegator, m, new Boolean(m_restoreNotified)}); }

      ret = reallocateMgramInternal(m, -1, pubLimiter, false, true);
      
      if (!ret)
      {
        if (DEBUG)
        {
          debug("group " + m_group + " reallocation failed for " + 
              MgramTrace.diagnosticString("", null, m));
        }

        // Synchronize restore notifies with restore thread.
        synchronized (m_restoreSync)
        {
          // Only wait if we have not just notified.
          if (!m_restoreNotified && 
              (m_delegator.getRestoringOffloaded() ||
                (m_delegator.checkRestoringState() && !m_delegator.isMsgRestoreCancelled())))
          // Wait until something changes.
          {
            try
            {
              if (Config.ENABLE_INTERBROKER)
              {
                // Progress on remote brokers may not notify this routine,
                // so check again every 0.1 seconds.
                m_restoreSync.wait(100);
              }
              else
              {
                m_restoreSync.wait();
              }
            }
            catch(InterruptedException e)
            {
              // The flag is cleared before rethrowing, so a later call starts with no stale
              // notification.
              m_restoreNotified = false;
              throw e;
            }
            
            // Do the recheck right when we're out of the wait, before we
            // release the restoreSync object. If the message has become
            // obsolete, don't bother forwarding it.
            if (! recheckRestoredMgram(m))
            {
              if (DEBUG)
              {
                debug("group " + m_group + "offloaded restore found obselete message " + 
                    MgramTrace.diagnosticString("", null, m));
              }
              return true;
            }
          }
          
          // Allow us to still notify always in the following iteration.
          m_restoreNotified = false;
        } // synchonized (m_restoreSync)
      }
    } // while loop.
    return ret;
  }
  
  /**
   * Reallocate elements in a MgramBatch.
   * 
   * @param m IMgram of type batch.
   * @param ccThatFailed If not restoring, the CC to exclude from balancing the load.
   * @param pubLimiter
   * @param flowToDiskClientsOnly
   * @param restoringMgram
   * @param jms_redelivery
   * @param indoubt
   * @return boolean's denoting whether reallocation was successful.
   */
  private boolean reallocateBatchMgramInternal(IMgram m,
      long ccThatFailed, PublishLimiter pubLimiter, boolean flowToDiskClientsOnly,
      boolean restoringMgram, boolean jms_redelivery, boolean indoubt)
  {
    if (DEBUG)
    {
      debug("Reallocating batch mgram " + 
          MgramTrace.diagnosticString("", null, m) + " -- " + m_group.getGroupName() +
            " restoring: " + restoringMgram);
    }

    // An atomic batch is acknowledged here when it has no interested member, and its elements are
    // still walked below.
    if (m.getBatchHandle().isAtomic())
    {
      if (DEBUG_UNEXPECTED)
      {
        debug("Unexpected atomic batch detected " + 
            MgramTrace.diagnosticString("", null, m) + " -- " + m_group.getGroupName());
      }
      
      // If no member interested, then delete it.
      checkAcknowledgedMessage(m);
    }
    
    Iterator subMgrams = m.getBatchHandle().getBatchIterator();

    IMgram subMgram;
    boolean success = false;

    while (subMgrams.hasNext())
    {
      subMgram = (IMgram) subMgrams.next();
      success = false;

      try
      {
        if (restoringMgram)
        {
          success = restoreMgramToGroupMember(subMgram, pubLimiter);
        }
        else
        {
          success = reallocateMgramInternal(
            subMgram, ccThatFailed, pubLimiter, flowToDiskClientsOnly, restoringMgram);
        }
      }
      catch (InterruptedException e)
      {
        // An interrupt is re-asserted and the element is treated as failed, which stops the walk.
        Thread.currentThread().interrupt();
      }

      // Only continue if reallocation is successful.
      if (!success)
      {
        if (DEBUG)
        {
          debug("Reallocating batch mgram FAILED " + 
                MgramTrace.diagnosticString("", null, subMgram) + " -- " + m_group.getGroupName() +
                " restoring: " + restoringMgram);
        }

        // Only do in-db saving if we're not restoring from in-db. (Otherwise
        // we may be re-saving the same thing thousands of times.)
        if (!restoringMgram)
        {
          // Save the current msg and the remainder of the batch
          while (subMgram != null)
          {
            doGroupMessageSave(subMgram, pubLimiter, jms_redelivery, indoubt, true);
            subMgram = null;
            
            if (subMgrams.hasNext())
            {
              subMgram = (IMgram)subMgrams.next();
            }            
          }
        }
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * If an unallocateable message is under a group CC and it doesn't have a subscription
   * under that group, deallocate the message.
   * @param m IMgram
   */
  private void checkAcknowledgedMessage(IMgram m)
  {
    // Guaranteed messages, or ones with an incorrect guaranteed format, are acknowledged on the
    // group and so removed from it. Other messages are left alone.
    if (m.isGuarenteed() || m.getBrokerHandle().isGuarFormatIncorrect())
    {
      m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
    }
  }

  private boolean reallocateMgramInternal(IMgram mgram, long ccThatFailed,
                                          PublishLimiter pubLimiter,
                                          boolean flowToDiskClientsOnly,
                                          boolean restoringMgram)  
      throws InterruptedException
  {
    // The failed cc may have been removed, so check for that.
    IClientContext failedCC = null;

    try
    {
      if (ccThatFailed != -1)
      {
        failedCC = m_reg.getClient(ccThatFailed);
      }
    }
    catch (EClientNotRegistered e)
    {
      failedCC = null;
    }
    
    if (CALLBACK) { 
      callback(m_debugname, 400,
               new Object[] { m_delegator, failedCC, mgram, pubLimiter, 
                  new Boolean(flowToDiskClientsOnly), new Boolean(restoringMgram) }); }

    // Messages already pending, acknowledged or in doubt count as allocated, so they are never
    // sent a second time.
    if (checkDeliveredStatus(mgram))
    {
      // Still being processed, so treat it as allocated.
      return true;
    }
    
    // The wait is interruptible, and the group lock is held from here until the finally block.
    // Members cannot be frozen out from under the selection.
    waitForGroupCCUnfreeze(true);

    try
    {  
      // Get all group members before selecting one.
      FastVector members = new FastVector();

      Iterator iter = m_group.getGroupMemberIds();
      while (iter.hasNext())
      {
        Long bs = (Long) iter.next();
        
        // Member ids are deduplicated so each member is offered the message at most once.
        if (members.indexOf(bs, 0) < 0)
        {
          members.addElement(bs);
        }
      }

      // With no members at all, the message is cleaned up and reported as handled (true), not
      // failed.
      if (members.m_count == 0)
      {
        // No members, nothing to deliver to.
        cleanupReallocatedMgram(mgram, failedCC, true);
        return true;
      }

      FastVector localMembers = new FastVector();

      // The list is walked backwards so removeElementAt() does not shift elements that have not
      // been visited yet.
      for (int idx = members.m_count-1; idx >= 0; --idx)
      {
        long cid = ((Long) members.m_data[idx]).longValue();

        // Do not resend to the member that failed.
        if (cid == ccThatFailed)
        {
          members.removeElementAt(idx);
          continue;  // next member
        }

        // Determine client's status.
        try
        {
          IClientContext cc = m_reg.getClient(cid);

          if (cc == null)
          {
            members.removeElementAt(idx);
            continue;
          }

          // Check whether the member is active on another broker.
          IClientContext activecc = cc.getCWADSActiveBroker();
          boolean activeOnAnotherBroker = (activecc != null && activecc.isInterbroker());

          if (activeOnAnotherBroker)
          {
            // Don't allocate back to the publishing broker.
            if (pubLimiter != null && pubLimiter.getPublisherCC() != null 
                && pubLimiter.getPublisherCC().getId() == activecc.getId())
            {
              members.removeElementAt(idx);
              continue;
            }

            if (!activecc.isStarted())
            {
              members.removeElementAt(idx);
              continue;
            }

            // Priority check.  Don't cleanup because we haven't forwarded it yet.
            if (activecc.getMinSendPriority(null) > mgram.getPriority())
            {
              members.removeElementAt(idx);
              continue;
            }

            if (!activecc.hasRoomForMgram(mgram))
            {
              members.removeElementAt(idx);
              continue;
            }
          }
          else
          {
            if (cc.isInterbroker() && pubLimiter != null && pubLimiter.getPublisherCC() != null
                && pubLimiter.getPublisherCC().getId() == cc.getId())
            {
              members.removeElementAt(idx);
              continue;
            }
            if (!cc.isStarted())
            {
              members.removeElementAt(idx);
              continue;
            }

            // Keep a list of local ccs.
            if (!cc.isInterbroker())
            {
              // This records every started local member, including ones dropped below for priority
              // or room. The list is only used to narrow the candidates, so extra entries do not
              // add candidates.
              localMembers.addElement(new Long(cid));
            }

            if (cc.getMinSendPriority(null) > mgram.getPriority())
            {
              members.removeElementAt(idx);
              continue;
            }

            if (!cc.hasRoomForMgram(mgram))
            {
              members.removeElementAt(idx);
              continue;
            }
          }
        }
        catch (EClientNotRegistered e)
        {
          members.removeElementAt(idx);
          continue; // member is gone.
        }
      }

      // When cluster hops are limited and the message came from a neighbor
      // broker, only deliver to local members.
      if (s_limitClusterHops && 
          localMembers.m_count > 0 &&
          InterbrokerHook.isSet() &&
          InterbrokerHook.isNeighbor(mgram.getBrokerHandle().getSenderID()))
      {
        for (int idx = members.m_count-1; idx >= 0; --idx)
        {
          Object obj = members.m_data[idx];
  
          // Remove from list of valid members if not in local members.
          if (localMembers.indexOf(obj, 0) < 0) 
          {
            members.removeElementAt(idx);
          }
        }
      }

      // No eligible member returns false, which makes callers save the message to the group.
      if (members.m_count == 0)
      {
        return false;
      }

      // Continue until a member accepts the message or no members remain.
      boolean result = false;

      // Each failed send removes only that member. The loop ends on the first accepted send, when
      // no candidates remain, or when the broker is exiting.
      while (members.m_count > 0 &&
             !Broker.exiting &&
             Thread.currentThread().isAlive())
      {
        IMgram sendmsg = mgram;

        BrokerSubscription bs = m_group.
            selectBrokerSubscription(mgram, null, members);

        if (bs == null)
        {
          if (DEBUG)
          {
            debug("Aborting reallocation because there are no suitable subscribers");
          }
          result = false;
          return result;
        }

        // Get the CC from the broker subscription.
        IClientContext cc = bs.getClient();

        // Send to the active broker if the member is active elsewhere.
        IClientContext sendCc = cc;
        boolean remote = false;
        
        if (cc.isInterbroker())
        {
          remote = true;
        }
        else
        {
          IClientContext activecc = cc.getCWADSActiveBroker();
          if (activecc != null && activecc.isInterbroker())
          {
            remote = true;
            sendCc = activecc;
          }
        }

        if (CALLBACK) { 
          callback(m_debugname, 401, 
              new Object[] { m_delegator, sendCc, sendmsg }); }

        int sendresult = IClientContext.REJECTED;
        
        if (remote)
        {
          sendresult = reallocateToRemote(sendmsg, sendCc, bs, pubLimiter);
        }
        else
        {
          // Adjust the suspended-pending-dispatch count; batched publishes count once.
          int dispatchIncrement = 1;
          if (sendmsg.getType() == 27 && !sendmsg.getBrokerHandle().isBatchedPublish())
          {
            dispatchIncrement = sendmsg.getBatchHandle().getBatchSize();
          }
          
          sendCc.notifyPubDispatch(dispatchIncrement);
  
          sendresult = sendCc.send(sendmsg, bs.getLabel(), pubLimiter);
        }

        if (CALLBACK) { 
          callback(m_debugname, 402, 
              new Object[] { m_delegator, sendCc, sendmsg, 
              new Integer(sendresult) }); }

        // Check on result cases.
        if (sendresult == IClientContext.ACCEPTED)
        {
          // After a send returns 0, the group's tracking is cleaned up unless the message is
          // guaranteed and the recipient is durable, interbroker or xonce. In those cases the
          // pending tracking is left in place.
          if (!mgram.isGuarenteed() || 
              !((sendCc.isDurable() || sendCc.isInterbroker()) || 
                  (sendCc.isXOnce() && mgram.isGuarenteed())))
          {
            cleanupReallocatedMgram(mgram, failedCC, true);
          }
          // Allocation/transfer pending.
          result = true;
          return result;
        }
        else if (sendresult == IClientContext.DISCARDED)
        {
          // A result of 2 always cleans up the group's tracking.
          cleanupReallocatedMgram(mgram, failedCC, true);
          // Allocation/transfer pending.
          result = true;
          return result;
        }
        else
        {
          // For any other result, a durable recipient's tracker entry is subtracted before the
          // next member is tried.
          if (sendCc.isDurable())
          {
            adjustDurableCCTracker(mgram, false /* subtract */);
          }
          // Failed.  Remove only this member from consideration and
          // continue to check other members.
          int idx = members.indexOf(new Long(cc.getId()), 0);
          // The member is removed by its client id, not by the index the selector used.
          members.removeElementAt(idx);
        }
      } // while moving through member list.

      return result;
    }
    finally
    {
      // This releases the lock still held since waitForGroupCCUnfreeze(true) returned.
      unlockGroupCC();
    }
  }
  
  /**
   * Wrap mgram for an interbroker send and reallocate to a remote broker.
   * 
   * Cases here are
   * - remote rmt cc
   * - remote rmt, but only gets connected to the cc and there is a cwads active broker.
   * 
   * @param m IMgram
   * @param sendCc IClientContext
   * @param bs BrokerSubscription
   * @param pubLimiter PublishLimiter
   * 
   * @return int constant indicating result of send
   */
  private final int reallocateToRemote(IMgram m, IClientContext sendCc,
                                       BrokerSubscription bs,
                                       PublishLimiter pubLimiter)
  {
    // Only normal traffic is expected over this path.
    if (m.getType() != 2)
    {
      Config.logMessage(
         "Attempt to reallocate non NORMAL mgram to remote: " +
         MgramTrace.diagnosticString(m), Config.WARNING);
    }
    
    // Make reallocated mgram passable against remote client context.
    IMgram wrapper = wrapMgramWithLBSWrapper(m);

    // Carry the multi-topic filter over to the target.
    if (m.getSubject().isMultiSubject())
    {
      ISubjectFilter sf = 
        m.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
  
      if (sf != null)
      {
        m.getBrokerHandle().addSubjectFilter(sendCc.getSubjectFilterId(), sf);
        wrapper.getBrokerHandle().addSubjectFilter(sendCc.getSubjectFilterId(), sf);
      }
    }

    int result = IClientContext.REJECTED;
    sendCc.notifyPubDispatch(); // update suspend-on-pub-dispatch state
    
    if (m.isGuarenteed())
    {
      GroupMsgAllocationEvt evt = 
          new GroupMsgAllocationEvt(sendCc, this, 
              m.getGuarenteedTrackingNum(), wrapper);
      
      result = sendCc.xOnceGroupSend(wrapper, 
                pubLimiter, bs.getLabel(), evt);
      
      // Only an accepted xonce send is tracked. The original message is marked as forward-pending,
      // and the allocation records both the original and the wrapper tracking numbers.
      if (result == IClientContext.ACCEPTED)
      {
        synchronized (m_delegate.getSyncObj())
        {
          try
          {
          m_delegate.getOutQueue().setFwdGuarMsgPending(m, null);
          }
          catch (EDuplicateKey e)
          {
            // Duplicate fwds are OK just ignore
          }
        }
        
        m_xonceAllocationTracker.addXOnceAllocation(evt.isReplicateOnly(), sendCc.getId(),
                          m.getGuarenteedTrackingNum(), wrapper.getGuarenteedTrackingNum());
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
      }
    }
    else
    {
      if (DEBUG)
      {
        debug("Reallocating to remote " + sendCc.getAppid() +
            " - " + MgramTrace.diagnosticString(m));
      }
      result = sendCc.send(wrapper, bs.getLabel(), pubLimiter);
    }
    return result;
  }
  
  /**
   * Update the durable tracking on the group CC whenever a message is 
   * received over the network from the associated container and at 
   * appropriate times when the message is requeued or removed.
   * 
   * @param mg message to add to or remove from the durable tracker
   * @param add If true, add the message to the tracker, otherwise remove it.
   */
  public void adjustDurableCCTracker(IMgram mg, boolean add)
  { 
    if (mg == null)
    {
      return;
    }
    
    boolean fromDb = false;    
    if (mg.getBrokerHandle() != null)
    {
      fromDb = mg.getBrokerHandle().isFromDB();
    }
      
    // Only pub/sub, non-discardable messages not read from the database are tracked. For a batch
    // of 3, count is 3 and size is the batch's durable serialized length.
    if (mg.isPubSub() && !mg.isDiscardable() && !fromDb)
    {
      DurableCCTracker tracker = m_delegator.getDurableCCTracker();
      
      // The tracker is null until setRegistered() runs, and then nothing is tracked.
      if (tracker != null)
      {
        int count;
        int size;
        
        if (mg.getType() == 27)
        {
          count = mg.getBatchHandle().getBatchSize();
          size = mg.getBatchHandle().getDurableBatchSerializedLength();
        }
        else
        {
          count = 1;
          size = mg.getBrokerHandle().getTrackedSize();
        }
        
        if (add)
        {
          tracker.messageAdded(count, size);
        }
        else
        {
          tracker.messageRemoved(count, size);
        }
        
        if (CALLBACK) { 
          callback(m_debugname, 403, 
              new Object[] { m_delegator, mg, 
              new Boolean(add), tracker }); }
      }
    }
  }

  /**
   * Process and groupify delivery to a container Client.
   */
  @Override
  public void processGroupMemberMgram(
      IMgram msgParam,
      PublishLimiter pubLimiter,
      IClientContext cc,
      boolean jms_redelivery,
      boolean inDoubt,
      boolean setSuccessorBit)
  {
    IMgram msg = msgParam;
    if (msg == null)
    {
      return;
    }

    // The LBS wrapper is removed before anything else, so the rest of this method works on the
    // original message.
    msg = removeLBSWrapperAndAdjustDurableCCTracker(msg, cc);

    // When the message comes back from a member, the member's tracking is removed without deleting
    // the message (delete is false).
    if (cc.getId() != m_delegator.getId()) 
    {
      if (setSuccessorBit)
      {
        msg.setSuccessor(true);
      }

      cleanupReallocatedMgram(msg, cc, false);
    }

    // Is a group member currently in-doubt?
    boolean inDoubtMembers = false;
    
    synchronized (m_inDoubtRecoveryMutex)
    {
      if (m_inDoubtMemberRecoveryTracker != null)
      {
        inDoubtMembers = true;
      }
    }
    
    // A message that fails the recheck is dropped here. The recheck may already have acknowledged
    // it.
    if (!recheckRestoredMgram(msg))
    {
      return;
    }

    // While any member is still recovering in doubt, messages are saved instead of reallocated, so
    // a reconnecting member can claim its in-doubt ones.
    if (!inDoubtMembers)
    {
      if (msg.getType() == 27)
      {
        // A failed batch reallocation has already saved its remaining elements, so no save follows
        // here.
        reallocateBatchMgramInternal(msg, cc.getId(), pubLimiter, 
            false, false, jms_redelivery, inDoubt);
      }
      else
      {
        try
        {
          if (reallocateMgramInternal(msg, cc.getId(), pubLimiter, false, false))
          {
            // Allocated or gone.
            return;
          }
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
        }

        // We failed to reallocate, so save it.
        doGroupMessageSave(msg, pubLimiter, jms_redelivery, inDoubt, true);
      }
    }
    else
    {
      // There are in-doubt consumers in this group.  Save it to the ISAM to 
      // protect against in-doubt reconnects.
      doGroupMessageSave(msg, pubLimiter, jms_redelivery, inDoubt, true);
    }
  }
  
  /**
   * Save the msg and enqueue in this cc.
   * @param msg
   * @param pubLimiter
   * @param jms_redelivery
   * @param inDoubt
   * @param offloadOk Whether the msg can be spooled to disk.
   */
  void doGroupMessageSave(IMgram msg,
                          PublishLimiter pubLimiter,
                          boolean jms_redelivery,
                          boolean inDoubt, 
                          boolean offloadOk)
  {
    long msgSaverOpIndx = -1L;
    
    try
    {
        freezeGroupCC();
  
        boolean offloading = offloadOk && m_delegator.okToOffloadMessages();
        
        boolean nonGuarsOk = false;
        // Messages read from the database skip saving. They are only enqueued as offloaded or
        // flagged as present in the database.
        if (!msg.getBrokerHandle().isFromDB())
        {
          if (m_group.needsPersistence(msg))
          {
            nonGuarsOk = true;
          }
          
          // Non-guaranteed single messages and atomic batches are dropped unless the group needs
          // persistence or offloading is allowed. The finally block still unfreezes and notifies.
          if (!msg.isGuarenteed() &&
              (msg.getType() != 27 || msg.getBatchHandle().isAtomic()))
          {
            if (!nonGuarsOk && ! offloading)
            {
              if (DEBUG)
              {
                debug(MgramTrace.diagnosticString(
                      "Dropping non guarenteed group message ", null, msg));
              }
              return;
            }
            
            // We must save these to disk.  Have to post that.
            setDBTracking(msg);
          }
          m_delegator.notifySave(msg, false);

          if (m_group.hasDurables())
          {
            adjustDurableCCTracker(msg, true /* add */);
          }
          
          // Use msg's guar id, as it could have changed (eg. remote broker).
          AgentGuarMsgTracker tracker = null;
          try
          {
            if (msg.isGuarenteed())
            {
              tracker = AgentGuarMsgTracker.getTracker(msg.getGuarenteedTrackingNum());
            }
          }
          catch (ETrackingNumNotFound e)
          {
            // fall thru, tracker will stay null
          }
          msgSaverOpIndx = m_reg.getMsgSaver().save(msg, pubLimiter,
                                   m_offloadingMsgDestVector, null, null, tracker, 
                                   jms_redelivery, inDoubt, offloading, nonGuarsOk);
        }

        if (offloading)
        {
          // Enqueue to await action.
          int memorySize = m_delegator.enqueueOffloaded(msg, msgSaverOpIndx);
          
          // A positive size means the enqueue added memory, so the flow-to-disk manager checks
          // again whether anything must be offloaded.
          if (memorySize > 0)
          {
            // the enqueue could have cause a memory overflow, so we need to
            // check if there's anything we can offload (once again).
            FlowToDiskMemoryManager.getFlowToDiskMemoryManager().updateMemorySize(
              memorySize, m_offloadingMsgDestVector, pubLimiter);
          }
        }
        else if (msg.getBrokerHandle().isFromDB())
        {
          m_delegator.setMsgsInDb(true);
        }
    }  
    finally
    {
      unfreezeGroupCC();
      notifyGroupRestoreThreads();
    }
  }
  
  /**
   * Cleanup after the successful reallocation of a message.
   * @param m The message to cleanup.
   * @param cc The member requesting delete that the message was allocated to.
   * @param delete Whether we delete the message (Or we restore it out of doubt.)
   */
  public void cleanupReallocatedMgram(IMgram m, IClientContext cc, boolean delete)
  {
    if (CALLBACK) { 
      callback(m_debugname, 405,
               new Object[] { m_delegator, cc, m, new Boolean(delete) }); }

    if (m.isGuarenteed() || m.getBrokerHandle().isGuarFormatIncorrect())
    {
      // Member-side tracking is removed only for a real member. This is skipped when cc is null or
      // is the group itself.
      if (cc != null && cc.getId() != m_delegator.getId())
      {
        // Remove the member's tracking of the message.
        cc.getGuarDoubtManager().removeMessageInDoubt(m.getGuarenteedTrackingNum());
        cc.removeMsgPendingAck(m.getGuarenteedTrackingNum());
        cc.getGuarDoubtManager().removePendingGroupTxnMessage(m.getGuarenteedTrackingNum());
        cc.getOutQueue().removeGroupSubGuarPending(m.getGuarenteedTrackingNum());
      }

      // Deleting acknowledges the message on the group. Without delete, only the member's hold on
      // it is released.
      if (delete)
      {
        m_delegator.removeMsgPendingAck(m.getGuarenteedTrackingNum());
        m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
      }
    }
  }

  @Override
  public boolean okToOffloadMessages()
  {
    int state = m_delegate.getState();
    return state > STOPPED;
  }

  /**
   * Called by group reallocation logic to reallocate a non-batch mgram to another CC.
   * Wraps the message with LBS tracking information for interbroker routing.
   *  
   * @param mgram IMgram to wrap.
   * @return wrapped IMgram.
   */
  private IMgram wrapMgramWithLBSWrapper(IMgram mgram)
  {
    IMgram ret = mgram;

    // Build up the message for interbroker routing
    // now with LBS tracking information.

    ret = LBSTrackingInfo.buildLBSTargetWrapper(mgram, m_lbsTrackingInfo);
    ret.getOperationHandle().setOperationType(14);
    
    // For runtime interbroker sends, we must save the originating location.
    ret.getBrokerHandle().setGroupSubscriptionCC(m_delegator.getId());
    
    // Allocate a new 48-bit guaranteed id for the wrapper.
    if (mgram.isGuarenteed())
    {
      // The wrapper is a distinct guaranteed message and gets a new sequence number cut to its low
      // 48 bits. For example, 2^48 + 5 becomes 5.
      ret.setGuarenteed(s_reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
    }

    // setGroup() must have run first, because the wrapper is built from m_lbsTrackingInfo.
    ret.setRouteLimit(2);
    return ret;
  }
  
  @Override
  public void disconnect(boolean sync)
  {
    try
    {
      freezeGroupCC();
      m_delegate.disconnect(sync);
    }
    finally
    {
      unfreezeGroupCC();
    }
  }

  @Override
  public void setUnregistered()
  {
    try
    {
      freezeGroupCC();
      getDurableManager().unregister(getDelegator());
      m_delegate.setUnregistered();
    }
    finally
    {
      unfreezeGroupCC();
    }
  }

  @Override
  public void setRegistered()
  {
    try
    {
      freezeGroupCC();
      // Register with the durable manager to obtain the DurableCCTracker.
      // It is unregistered in setUnregistered().
      m_tracker =  getDurableManager().register(getDelegator());
      m_delegate.setRegistered();
    }
    finally
    {
      unfreezeGroupCC();
    }
  }


  /**
   * A lock used specifically for group container CC state changes.
   */
  private final Object m_stateChangeMutex = new Object();

  /**
   * This is a somewhat expensive operation, since it iterates across
   * all group members.  Therefore, it should be called only when
   * elements are added to or removed from the group, etc.
   */
  public void checkState() 
    throws InterruptedException
  {
    if (m_group == null)
      return;
    
    boolean groupIsStarted = false;
    boolean groupMemberIsStarted = false;
    
    // Stop the group delivery from starting/stopping asynchronously.
    synchronized (m_stateChangeMutex)
     {
      // This wait cannot be interrupted. An interrupt is kept in the thread's flag, and the group
      // lock is held until the finally block.
      waitForGroupCCUnfreeze(false);
    
      try
      {
        Iterator subscribers = m_group.getGroupMemberIds();
        groupIsStarted = (m_delegator.isStarted() ||              // delivering or
            (m_delegator.checkRestoringState() &&                 // restoring but not 
              !m_delegator.isMsgRestoreCancelled()));             // cancelled       

        // The scan stops at the first started member. Members no longer registered are skipped.
        while (subscribers.hasNext() && !groupMemberIsStarted)
        {   
          long clientid = ((Long)subscribers.next()).longValue();
          IClientContext cc = null;
          
          try
          {
            cc = m_reg.getClient(clientid);
          }
          catch (EClientNotRegistered e)
          {
            continue;
          }
    
          // If any one of the members is started, the group should be started.
          groupMemberIsStarted |= cc.isStarted();
        }
      }
      finally
      {
        unlockGroupCC();
      }

      if (groupMemberIsStarted && !groupIsStarted)
      {
        groupDeliveryRestart();
      }
      
      if (!groupMemberIsStarted && groupIsStarted)
      {
        groupDeliveryHalt();
      }     
    }
  }

  /**
   * Restart group delivery.
   */
  private void groupDeliveryRestart()
  {  
    if (m_group == null || m_group.getGroupCC() == null)
      return;
    
    if (DEBUG)
    {
      debug("group " + m_group + " delivery restart db messages: " +
            m_delegate.hasMsgsInDb() + "/" +
            m_delegate.getSavesInProgress());
    }

    // If there are recovered in-doubt members, postpone group
    // delivery restart until the recovery timeout or until
    // members reconnect, whichever comes first.
    synchronized (m_inDoubtRecoveryMutex)
    {
      if (m_inDoubtMemberRecoveryTracker != null)
      {
        if (m_inDoubtMemberRecoveryTracker.startRecoveryTimer())
        {
          // A timer is running.
          return;
        }
      }
    }

    // The order matters. Stop first, then cancel any restore, then start again. startDelivery()
    // starts the delegate only when it is not started and no restore is active.
    m_delegator.stopDelivery();
    m_delegator.cancelMsgRestore();
    m_delegator.startDelivery(null);
  }
  
  /**
   * Stop group delivery.
   */
  private void groupDeliveryHalt()
  {
    if (m_group == null || m_group.getGroupCC() == null)
      return;

    m_delegator.stopDelivery();
  }

  private DurableManager getDurableManager()
  {
    if (m_manager == null)
    {
      m_manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
    }
    return m_manager;
  }
  
  /**
   * Return false always.
   */
  @Override
  public boolean isDurable()
  {
    return false;
  }
  
  /**
   * Overload this to cycle members looking for connection status.
   */
  @Override
  public boolean isConnected()
  {
    try
    {
      freezeGroupCC();
      // The group counts as connected only if its delegate is connected and at least one
      // registered member is connected.
      if (!m_delegate.isConnected())
      {
        return false;
      }

      Iterator iter = m_group.getGroupMemberIds();

      while (iter.hasNext())
      {
        Long ccid = (Long) iter.next();
        try
        {
          IClientContext cc = m_reg.getClient(ccid);
          // If any member is connected, we are good.
          if (cc.isConnected())
          {
            return true; // found a connected member.
          }
        }
        catch (EClientNotRegistered e)
        {
          // Just skip it.
        }
      }
      return false;
    }
    finally
    {
      unfreezeGroupCC();
    }
  }

  /**
   * The group is disconnected when it is not connected.
   */
  @Override
  public boolean isDisconnected()
  {
    return !m_delegator.isConnected();
  }
  
  /**
   * Maintain a unique junk copy, because it can easily cause a resize.
   */
  private SubscriptionsTable m_junkSubscriptionsHashtable =
      new SubscriptionsTable();

  /**
   * Return subscriptions for client context.
   * A group container presents an empty junk table.
   */
  @Override
  public SubscriptionsTable getSubscriptions()
  {
    // Every call returns the same table, cleared first. Callers must not keep or fill it.
    m_junkSubscriptionsHashtable.clear();
    
    return m_junkSubscriptionsHashtable;
  }
  
  /**
   * Forward the save completion to the delegate and notify restore threads.
   */
  @Override
  public int msgSaveDone(IMgram message, boolean postponedSave)
  {
    int ret = -1;
    try
    {
      ret = m_delegate.msgSaveDone(message, postponedSave);
    }
    finally
    {
      notifyGroupRestoreThreads();
    }
    return ret;
  }
  
  /*
   * Methods to freeze the group CC.
   */
  
  public void lockGroupCC()
  {
    m_freezeLock.lock();
  }
  
  public void unlockGroupCC()
  {
    try
    {
      // The exception is swallowed, so a finally block can release without knowing whether this
      // thread still holds the lock.
      m_freezeLock.unlock();
    }
    catch (IllegalMonitorStateException e)
    {
      // Ignore this exception.
    }
  }
  
  /**
   * Start Group Freeze.
   */
  private void freezeGroupCC()
  {
    // A freeze is only the raised count. The lock is held just long enough to raise it, so this
    // blocks only while a reallocation or state check holds the lock through
    // waitForGroupCCUnfreeze().
    try
    {
      // First lock the freeze global lock.  No new freezers.
      lockGroupCC();
      // Second, lock the sync object as well.
      synchronized (m_freezeLock)
      {
        m_freezeCount++;
      }
    }
    finally
    {
      unlockGroupCC();
    }
  }
  
  /**
   * Start Group Freeze, optionally interruptible.
   */
  private void freezeGroupCC(boolean interruptible)
    throws InterruptedException
{
    boolean locked = false;
    
    try
    {
      m_freezeLock.lock(interruptible);
      
      locked = true;
      synchronized (m_freezeLock)
      {
        m_freezeCount++;
      }
    }
    finally
    {
      // The lock is released only if it was taken. An interrupted lock(true) leaves the count
      // unchanged, and the caller must not call unfreezeGroupCC().
      if (locked)
      {
        unlockGroupCC();
      }
    }
  }

  /**
   * Unfreeze group CC.
   */
  private void unfreezeGroupCC()
  {
    try
    {
      lockGroupCC();

      synchronized (m_freezeLock)
      {
        m_freezeCount--;
        
        // When the count drops to zero, threads blocked in waitForGroupCCUnfreeze() are woken.
        if (m_freezeCount == 0)
        {
          m_freezeLock.notifyAll();
        }
      }
      
      // A negative count is logged as an assertion but not corrected. Every freeze must be paired
      // with exactly one unfreeze.
      if (m_freezeCount < 0)
      {
        Throwable t = new EAssertFailure(
            "Negative group freeze count!");
        BrokerComponent.getComponentContext().
            logMessage(t, Config.SEVERE);
      }
    }
    finally
    {
        unlockGroupCC();
    }
  }
  
  /**
   * Wait for all freezers to be done before continuing.
   * 
   * @throws InterruptedException 
   * 
   */
  public void waitForGroupCCUnfreeze(boolean interruptable) 
      throws InterruptedException
  {
    // Returns with m_freezeLock held, even when no freeze was active. Every caller must call
    // unlockGroupCC() afterwards. Holding the lock stops new freezes from starting, because
    // freezeGroupCC() must take it to raise the count.
    m_freezeLock.lock(interruptable);
    
    boolean interrupted = false;
    
    while (m_freezeCount > 0)
    {
      // The lock is released before waiting because unfreezeGroupCC() needs it to lower the count.
      // Waiting while holding it would block the only thread that can end the wait.
      m_freezeLock.unlock();
      synchronized (m_freezeLock)
      {              
        // The count is checked again inside the monitor, so a notifyAll() sent between the unlock
        // and this point is not missed.
        if (m_freezeCount > 0) 
        {
          try
          {
            m_freezeLock.wait();
          }
          catch (InterruptedException ie)
          {
            // If the caller is interruptible, throw the exception.
            // Otherwise restore the interrupt bit afterwards.
            if (interruptable)
            {
              throw new InterruptedException();
            }
            // A caller that cannot be interrupted keeps waiting. The interrupt is remembered and
            // the flag is set again once the freeze is over.
            interrupted = true;
          }
        }
      }             // end synchronized
      // Relock outside of thread lock to avoid too much contention.
      m_freezeLock.lock(interruptable);
    }
    
    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * From a cc, this returns the tracker that allows the BrokerSubscription 
   * to decide whether this cc can receive a given message during send() and reallocate()
   * @return ICCSizeTracker as an interface to limit cc access.
   */
  @Override
  public ICCSizeTracker getCCSizeTracker()
  {
    return m_tracker;
  }
  
  /**
   * The recovered in doubt member has reconnected.
   * If the dnr list is non-empty and the member is in doubt, the dnrs are
   * added to the group's recovered member dnrs.
   */
  public final void onMemberDoubtResolved(IClientContext member, List dnrs)
  {
    InDoubtMemberRecoveryTracker tracker = null;

    synchronized (m_inDoubtRecoveryMutex)
    {
      // The tracker is read under the mutex, and the calls below take the mutex themselves.
      tracker = m_inDoubtMemberRecoveryTracker;
    }

    if (tracker != null)
    {
      // Redeliveries are recorded only for a member still tracked as in doubt. An empty or null
      // list records nothing.
      if (null != dnrs && !dnrs.isEmpty() &&
          tracker.isMemberInDoubt(member))
      {
        m_delegator.getGuarDoubtManager().addRecoveredGroupMemberDNRs(member, dnrs);
      }

      tracker.removeMemberRecoveredInDoubt(member);
    }
  }

  /**
   * A recovered in doubt member has disconnected and removed a 
   * set of dnrs.
   */
  public final void onMemberDisconnect(IClientContext member, 
                                       List oldDnrs)
  {
    synchronized (m_inDoubtRecoveryMutex)
    {
      if (m_inDoubtMemberRecoveryTracker != null)
      {
        m_inDoubtMemberRecoveryTracker.removeMemberRecoveredInDoubt(member);
      }
    }
    
    if (oldDnrs != null)
    {
      m_delegator.getGuarDoubtManager().
          clearRecoveredGroupMemberDNRs(oldDnrs);
    }
  }
  
  /**
   * Are there recovered in doubt members?
   */
  public final boolean hasRecoveredInDoubtMembers()
  {
    synchronized (m_inDoubtRecoveryMutex)
    {
      if (m_inDoubtMemberRecoveryTracker != null)
      {
        return m_inDoubtMemberRecoveryTracker.hasRecoveredInDoubtMembers();
      }
      return false;
    }
  }
  
  /**
   * Called when recovery is complete at startup.  Resumable xonce members
   * are tracked as in doubt, and pending xonce allocations are handed to
   * their recipients.
   */
  @Override
  public final void recoveryComplete()
  {
    Iterator subs = 
      m_group.appendAllSubscriptions(new ArrayList()).iterator();
    
    while (subs.hasNext())
    {
      BrokerSubscription bs = (BrokerSubscription) subs.next();

      IClientContext cc = bs.getClient();
      
      // Every resumable xonce member is treated as recovered in doubt until it reconnects or the
      // timer expires.
      if (cc != null && cc.isXOnce() && cc.isResumable())
      {
        if (DEBUG)
        {
          debug(m_group.getGroupName() + " Adding in doubt member: " + AgentRegistrar.getAgentRegistrar().getClientFullName(cc.getId())
                + "/" + cc.getId());
        }
        
        synchronized (m_inDoubtRecoveryMutex)
        {
          if (m_inDoubtMemberRecoveryTracker == null)
          {
            m_inDoubtMemberRecoveryTracker = new InDoubtMemberRecoveryTracker();
          }
          m_inDoubtMemberRecoveryTracker.addMemberRecoveredInDoubt(cc);
        }
      }
    }

    if (Config.ENABLE_INTERBROKER)
    {
      Iterator allocations = m_xonceAllocationTracker.getAllocations().iterator();
      while (allocations.hasNext())
      {
        GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma =
           (GroupXOnceMsgAllocationTracker.GroupMsgAllocation)allocations.next();
        try
        {
          // Pending remote allocations are handed back to their recipients. An unregistered
          // recipient's allocation is dropped.
          IClientContext cc = m_reg.getClient(gma.recipientId);
          cc.addInDoubtXOGroupSend(gma, this);
        }
        catch (EClientNotRegistered e)
        {
          m_xonceAllocationTracker.removeXOnceAllocation(gma.msgTracking);
        }
      }
    }
  }
  
  /**
   * A watchdog timer that tracks recovered in doubt group members, warns
   * when they have not reconnected and times out their recovery.
   */
  private class InDoubtMemberRecoveryTracker implements Runnable
  {
    /** 
     * If we're tracking in doubt recovered members, when do we
     * warn that they have not reconnected?*/
    private static final long WARNING_INTERVAL = 30000;

    private static final int UNSTARTED = 0;
    private static final int STARTED = 1;
    private static final int CANCELED = 2;
    private static final int TIMED_OUT = 3;

    private int m_trackerState = UNSTARTED;
    
    /** Ids of the members recovered in doubt. */
    private HashSet m_membersRecoveredInDoubt = new HashSet();
    
    private boolean m_warned = false;

    private long m_tte = -1;

    
    private final void addMemberRecoveredInDoubt(IClientContext member)
    {
      m_membersRecoveredInDoubt.add(new Long(member.getId()));
    }

    /**
     * Return true if any recovered in doubt members remain.
     */
    public final boolean hasRecoveredInDoubtMembers()
    {
      // This does not lock, so callers must hold m_inDoubtRecoveryMutex, as the outer
      // hasRecoveredInDoubtMembers() does.
      return !m_membersRecoveredInDoubt.isEmpty();
    }

    public final boolean isMemberInDoubt(IClientContext member)
    {
      synchronized (m_inDoubtRecoveryMutex)
      {
        return m_membersRecoveredInDoubt.contains(new Long(member.getId()));
      }
    }

    /**
     * Remove an in-doubt member that has reconnected. When none remain,
     * the recovery timer is cancelled.
     */
    public final void removeMemberRecoveredInDoubt(IClientContext member)
    {
      synchronized (m_inDoubtRecoveryMutex)
      {
        if (m_membersRecoveredInDoubt.remove(new Long(member.getId())))
        {
          if (m_membersRecoveredInDoubt.isEmpty())
          {
            cancelRecoveryTimer();
          }
        }
      }
    }
    
    /**
     * Start a watchdog timer to deal with in doubt group members.
     * Only set a timer once.
     * @return True if a timer is currently running.
     */
    public final boolean startRecoveryTimer()
    {
      if (m_trackerState == UNSTARTED)
      {
          if (DEBUG)
          {
            debug(m_group.getGroupName() + "Starting in doubt recovery timer because of in doubt group members: " + m_membersRecoveredInDoubt);
          }
          
          m_trackerState = STARTED;
          
          // If there is no timeout, only add a warning timer.
          if (Config.SHARED_SUBS_RECOVERY_TIMEOUT < 0)
          {
            AgentRegistrar.getAgentRegistrar().getWatchDogThread().
              addRelativeTimer(this, WARNING_INTERVAL);
          }
          else
          {
            // Only add a warning timer if the timeout is longer than the warning interval.
            if (Config.SHARED_SUBS_RECOVERY_TIMEOUT > WARNING_INTERVAL)
            {
              if (DEBUG)
              {
                debug(m_group.getGroupName() + "Adding in doubt recovery warning timer at " + new Date());
              }
              AgentRegistrar.getAgentRegistrar().getWatchDogThread().
                addRelativeTimer(this, WARNING_INTERVAL);
            }
            
            // Timeout timer
            m_tte = System.currentTimeMillis() + Config.SHARED_SUBS_RECOVERY_TIMEOUT;
            
            AgentRegistrar.getAgentRegistrar().getWatchDogThread().
              addAbsoluteTimer(this, m_tte);
          }
      }
      // True only while a timer is running. Once cancelled or timed out, this stays false, because
      // the state never returns to UNSTARTED.
      return (m_trackerState == STARTED);
    }
    
    public final boolean cancelRecoveryTimer()
    {
      synchronized (m_inDoubtRecoveryMutex)
      {
        switch (m_trackerState)
        {
          case UNSTARTED: 
          case STARTED: 
            m_trackerState = CANCELED;
            
            // We warned and all members recovered.
            if (m_warned)
            {
              if (m_membersRecoveredInDoubt.isEmpty())
              {
                Config.logMessage(
                  prMessageFormat.format(
                    prAccessor.getString("LBS_RECOVERY_RESOLVED"),
                    new Object[] { m_group.getGroupName() }),
                    Config.INFO);
              }
            }
            
            // Clearing the outer field ends in-doubt handling. Later messages are reallocated, and
            // group delivery may restart.
            m_inDoubtMemberRecoveryTracker = null;
            
            scheduleNotify();
            return true;

          default:
            return false;
        }
      }
    }
    
    /**
     * notifyGroup() runs on the watchdog thread with no delay, not inline, so the group state is
     * rechecked after m_inDoubtRecoveryMutex is released.
     */
    private final void scheduleNotify()
    {
      AgentRegistrar.getAgentRegistrar().getWatchDogThread().
          addRelativeTimer(
              new Runnable() 
              { 
            @Override
            public void run() { notifyGroup(); }
              }
          , 0);
    }
    
    /**
     * Warn first, then time out.
     */
    @Override
    public void run()
    {
      synchronized (m_inDoubtRecoveryMutex)
      {
        if (DEBUG)
        {
          debug(m_group.getGroupName() + " timer fired in state: " 
                + m_trackerState + " at " + new Date());
        }
        
        // Timers that fire after a cancel or timeout do nothing.
        if (m_trackerState != STARTED)
        {
          return;
        }
        
        long now = System.currentTimeMillis();

        // The timeout wins over the warning when both are due. Members still in doubt are
        // forgotten, and delivery resumes for everyone.
        if (m_tte >= 0 && now >= m_tte && m_trackerState == STARTED)
        {
          m_trackerState = TIMED_OUT;
          
          Config.logMessage(
              prMessageFormat.format(
                  prAccessor.getString("LBS_RECOVERY_TIMEOUT"), 
                  new Object[] { m_group.getGroupName(), 
                  Long.toString(Config.SHARED_SUBS_RECOVERY_TIMEOUT/1000),
                  Integer.toString(m_membersRecoveredInDoubt.size())}),
                  Config.WARNING);
          
          // Not technically accurate, but it does indicate unknown state.
          m_membersRecoveredInDoubt.clear();

          m_inDoubtMemberRecoveryTracker = null;
          
          scheduleNotify();
          return;
        }
        else if (!m_warned)
        {
          // check size, warn.
          int inDoubt = m_membersRecoveredInDoubt.size();
  
          if (inDoubt > 0)
          {
            m_warned = true;
            
            if (m_tte < 0)
            {
              Config.logMessage(
                    prMessageFormat.format(
                        prAccessor.getString("LBS_RECOVERY_WARNING"), 
                        new Object[] { m_group.getGroupName(), 
                            Long.toString(WARNING_INTERVAL/1000),
                            "unlimited",
                            Integer.toString(inDoubt)}),
                            Config.WARNING);
            }
            else
            {
              Config.logMessage(
                  prMessageFormat.format(
                      prAccessor.getString("LBS_RECOVERY_WARNING"), 
                      new Object[] { m_group.getGroupName(), 
                          Long.toString(WARNING_INTERVAL/1000),
                          Long.toString(Config.SHARED_SUBS_RECOVERY_TIMEOUT/1000),
                          Integer.toString(inDoubt)}),
                          Config.WARNING);
            }
          }
          else
          {
            cancelRecoveryTimer();
          }
        }
      }
    }
  } // InDoubtMemberRecoveryTracker

  /**
   * When stopping, pass the check on to all group members.
   */
  @Override
public void checkFTDNotifyEventRequired(boolean starting)
  {
    if (Config.FLOW_TO_DISK_NOTIFY)
    {
      if (!starting)
      {
        Iterator<BrokerSubscription> subs = 
          m_group.appendAllSubscriptions(new ArrayList<BrokerSubscription>()).iterator();
        
        while (subs != null && subs.hasNext())
        {
          BrokerSubscription bs = subs.next();
          bs.getClient().checkFTDNotifyEventRequired(starting);
        }
      }
      else
      {
        // Warn it should never be called this way.
        if (!startFTDWarningLogged)
        {
          startFTDWarningLogged = true;
          BrokerComponent.getComponentContext().logMessage(
            new Exception(m_group.toString() + " - " +
                          "checkFTDNotifyEventRequired(true) not expected " +
                          "for group subscription."), 
                     Config.WARNING);
        }
      }
    }
  }
  
  private boolean startFTDWarningLogged = false;

  public void setGroupAllocationTracker(GroupXOnceMsgAllocationTracker tracker)
  {
    if (Config.ENABLE_INTERBROKER)
    {
      m_xonceAllocationTracker = tracker;
    }
  }
  
  /**
   * Remove the tracking allocation of a group message so that the message
   * can be deleted or forgotten.
   * @param msgTracking
   */
  public final void removeXOnceAllocation(long msgTracking)
  {
    // The pending ack on the delegate is cleared only when the tracker actually held this
    // allocation.
    if (Config.ENABLE_INTERBROKER && m_xonceAllocationTracker.removeXOnceAllocation(msgTracking))
    {
      m_delegate.removeMsgPendingAck(msgTracking);
    }
  }
    
  /**
   * Process a deallocation from this group to one of its members.  A null
   * message only notifies the group; otherwise the message is reallocated,
   * either on the watchdog thread or directly.
   * @param m
   * @param recipient
   * @param inDoubt
   * @param async
   */
  public void processXOnceGroupDeallocation(final IMgram m, 
                                            final IClientContext recipient, 
                                            final boolean inDoubt, boolean async)
  {
    if (m == null)
    {
      notifyGroup();
    }
    else
    {
      // Deliver like a restore.
      Runnable reallocateTask = new Runnable() {
        @Override
        public void run()
        {
          // inDoubt is passed as the redelivery flag, the in-doubt flag and the successor flag.
          processGroupMemberMgram(m, null, recipient, inDoubt, inDoubt, inDoubt);
        }        
      };
           
      // The async path runs the reallocation on the watchdog thread with no delay, not on the
      // caller's thread.
      if (async)
      {
        AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(reallocateTask, 0);
      }
      else
      {
        reallocateTask.run();
      }
    }
  }
  
  /**
   * When a message needs to be saved because
   * xonce has failed, we remove the lbs wrapper
   * and save it in the client context.
   * 
     * @param mParam message to save
     * @param recipient the xonce client context
     * @param jmsRedelivery
     * @param inDoubt to be marked delivered already
     */
  public void saveInDoubtXOGroupMessage(final IMgram mParam, final IClientContext recipient, 
                                            final boolean jmsRedelivery, final boolean inDoubt)
  {
    IMgram m = mParam;
    
    m = removeLBSWrapperAndAdjustDurableCCTracker(m, recipient);

    // offloadOk is false, so this message is never queued as offloaded.
    doGroupMessageSave(m, null, jmsRedelivery, inDoubt, false);
  }
  
  private IMgram removeLBSWrapperAndAdjustDurableCCTracker(IMgram msgParam, IClientContext cc)
  {
      IMgram msg = msgParam;

    msg = MsgSaver.removeLBSWrapper(msg);

    if (cc.isDurable())
    {
      adjustDurableCCTracker(msg, false);
    }
    
    return msg;
  }

  public void writeSyncRecords() throws ECannotFlushEvents
  {
    if (Config.ENABLE_INTERBROKER)
    {
      m_xonceAllocationTracker.writeSyncRecords();
    }
  }
}
