/*
 * Wraps a broker client context and passes almost every IClientContextWrapper call, unchanged, to
 * the wrapped object, so a subclass overrides only the calls it wants to change. Wrappers can be
 * stacked. m_delegate points one level down, possibly to another wrapper, and m_delegator points
 * to the top of the stack, which the levels below learn through setDelegator. getParentDelegator
 * walks the stack downward, and removeFromDelegationTree uses it to splice one wrapper out. The
 * two shorter sendAck forms go up through m_delegator instead of down, so the top wrapper's
 * three-argument sendAck sees them. initClass fills the shared static fields and must run before
 * subclasses read them.
 */
package progress.message.broker;

import java.security.Principal;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientConnectParms;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IFlowControllableOutputQueue;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IResumeCredentials;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * The DEBUG flag and the debug method used in removeFromDelegationTree are not declared in this
 * class; they come from its supertypes.
 */
public abstract class BaseClientContextWrapper extends DebugObject
                                               implements IClientContextWrapper
{
  /**
   * The next level down: a plain context or another wrapper. Every forwarding method dereferences
   * it, so a null value makes them throw NullPointerException. setDelegate can replace it, and
   * doing so changes no delegator links.
   */
  public      IClientContext        m_delegate;
  /**
   * The top of the stack. It is this wrapper when it was built with a null delegator, the given
   * outer wrapper otherwise, or null after setDelegator(null). The shorter sendAck forms call it,
   * so they throw NullPointerException while it is null.
   */
  protected   IClientContextWrapper m_delegator;

  /**
   * Shared by all wrappers. It is volatile, so a value written by initClass on one thread is
   * visible to other threads without locking.
   */
  protected static volatile AgentRegistrar             s_reg;
  protected static volatile InitRestoreFlowController  s_initRestoreFC;

  /**
   * reg must be non-null, because its getInitRestoreFC is called here. The controller is copied
   * into a field at this point. If the registrar later hands out a different controller,
   * s_initRestoreFC keeps the old one until initClass runs again; a second call replaces both
   * fields.
   */
  static void initClass( AgentRegistrar reg )
  {
    s_reg = reg;
    s_initRestoreFC = reg.getInitRestoreFC();
  }

  /**
   * A null delegator marks this wrapper as the top of its stack. It records itself as the
   * delegator and tells the delegate. With a non-null delegator, only the field is set, and the
   * delegate's own delegator link is left as it was.
   */
  protected BaseClientContextWrapper( IClientContext delegate,
                                      IClientContextWrapper delegator
                                    )
  {
    m_delegate = delegate;

    if ( delegator == null )
    {
      m_delegator = this;
      // This runs after m_delegate is assigned, because it dereferences it. A null delegate
      // therefore throws NullPointerException from the constructor. If the delegate is itself a
      // wrapper, this propagates further down, as described at setDelegator.
      m_delegate.setDelegator( m_delegator );
    }
    else
    {
      m_delegator = delegator;
    }
  }

  /**
   * Replaces the downward link only. Neither the old nor the new delegate has its delegator link
   * changed, so the new delegate keeps whatever top it had until setDelegator is called.
   */
  public final void setDelegate( IClientContext delegate )
  {
    m_delegate = delegate;
  }

  public final IClientContext getDelegate()
  {
    return m_delegate;
  }

  /**
   * A non-null ccw is pushed down first and then stored. When the delegate is a wrapper, the call
   * recurses, so every level down to the first non-wrapper ends up pointing at ccw. Example: B
   * wraps C, and A is built over B with a null delegator. A's constructor calls B.setDelegator(A),
   * which calls C.setDelegator(A) and then sets B.m_delegator to A. A null ccw clears only this
   * wrapper's field, and the levels below keep their old top.
   */
  public final void setDelegator( IClientContextWrapper ccw )
  {
    if (ccw != null)
    {
        m_delegate.setDelegator(ccw);
        m_delegator = ccw;
    }
    else m_delegator = null;
  }

  public final IClientContextWrapper getDelegator()
  {
    return m_delegator;
  }

  /**
   * Searches downward for the level whose m_delegate is child, comparing by reference. Example: in
   * the stack A→B→C, A.getParentDelegator(C) finds A.m_delegate is B rather than C, recurses into
   * B, and B returns itself because B.m_delegate is C. The search returns null once it reaches a
   * delegate that is not a wrapper without a match. It also returns null when child is the wrapper
   * the search started from, since only levels below it are checked.
   */
  public IClientContextWrapper getParentDelegator( IClientContext child )
  {
    if ( m_delegate == child )
    {
      return this;
    }
    else if ( m_delegate instanceof IClientContextWrapper )
    {
      return ( (IClientContextWrapper)m_delegate ).getParentDelegator( child );
    }
    else
    {
      return null;
    }
  }

  /**
   * delegator must be the top of the stack that holds this wrapper, and the return value is the
   * top after removal. Example with the stack A→B→C. Removing B with top A:
   * A.getParentDelegator(B) returns A, A's delegate becomes C, and A is returned. Removing A with
   * top A: B's delegator link is cleared and B is returned as the new top. If this wrapper is not
   * found below delegator, nothing changes and delegator is returned.
   */
  public final IClientContext removeFromDelegationTree( IClientContextWrapper delegator )
  {
    if ( delegator == this )
    {
      if ( DEBUG )
      {
        debug( "Removing " + this + " from delegation tree for: " + delegator +
               " and returning: " + m_delegate
             );
      }

      // After removal the delegate heads the stack, so its link up to this wrapper is cleared.
      // When the delegate is a wrapper, setDelegator(null) clears only that wrapper's own field,
      // not the levels beneath it.
      m_delegate.setDelegator( null );
      return m_delegate;
    }
    else
    {
      IClientContextWrapper parentDelegator = delegator.getParentDelegator( this );

      if ( parentDelegator != null )
      {
        if ( DEBUG )
        {
          debug( "Removing " + this + " from delegation tree for: " + delegator + "..." );
        }

        // Splices the stack: the parent now points straight at this wrapper's delegate. This
        // wrapper's own m_delegate and m_delegator are left unchanged.
        parentDelegator.setDelegate( m_delegate );

        if ( DEBUG )
        {
          debug( "... and returning: " + m_delegator );
        }

        return delegator;
      }
      else
      {
        if ( DEBUG )
        {
          debug( this + " is not in delegation tree for: " + delegator );
        }

        return delegator;
      }
    }
  }

  /**
   * Each non-final method from here on passes its arguments unchanged to the level below and
   * returns that level's result. A subclass that overrides one of them therefore decides whether,
   * and when, the inner levels see the call.
   */
  public void setDisconnectAfterFinalRemoteRestore(boolean flag)
  {
    m_delegate.setDisconnectAfterFinalRemoteRestore(flag);
  }
  
  public boolean getDisconnectAfterFinalRemoteRestore()
  {
    return m_delegate.getDisconnectAfterFinalRemoteRestore();
  }
  
  public void updateExpiredMsgsPending(int count)
  {
    m_delegate.updateExpiredMsgsPending(count);
  }
          
  public BrokerSubscription getSelectorSubscription()
  {
    return m_delegate.getSelectorSubscription();
  }
          
  public SubscriptionsTable getSubscriptions()
  {
    return m_delegate.getSubscriptions();
  }
          
  public boolean isConnected()
  {
    return m_delegate.isConnected();
  }
          
  public boolean isActivelyConnected()
  {
    return m_delegate.isActivelyConnected();
  }
          
  public void recoveryComplete()
  {
    m_delegate.recoveryComplete();
  }
          
  /**
   * Final, like the other final forwarders below, so no subclass can change the state this wrapper
   * reports. In a stack made only of BaseClientContextWrapper levels, the value comes from the
   * first level that is not such a wrapper.
   */
  public final int getState()
  {
    return m_delegate.getState();
  }
          
  public boolean isStarted()
  {
    return m_delegate.isStarted();
  }
          
  public final PublishLimiter getPublishLimiter()
  {
    return m_delegate.getPublishLimiter();
  }
          
  public void setPublishLimiter(PublishLimiter pubLimiter)
  {
    m_delegate.setPublishLimiter(pubLimiter);
  }
          
  public boolean isInterbroker()
  {
    return m_delegate.isInterbroker();
  }
          
  public void setInterbroker(boolean val)
  {
    m_delegate.setInterbroker(val);
  }
          
  public boolean isRemoteBroker()
  {
    return m_delegate.isRemoteBroker();
  }
          
  public void setRemoteBroker()
  {
    m_delegate.setRemoteBroker();
  }
          
  public boolean isJMSConnection()
  {
    return m_delegate.isJMSConnection();
  }
          
  public boolean isJMSSession()
  {
    return m_delegate.isJMSSession();
  }
          
  public boolean isJMSSubscriber()
  {
    return m_delegate.isJMSSubscriber();
  }
          
  public boolean isDurable()
  {
    return m_delegate.isDurable();
  }
          
  public boolean isHTTPDirect()
  {
    return m_delegate.isHTTPDirect();
  }
          
  public boolean isQueueBrowser()
  {
    return m_delegate.isQueueBrowser();
  }
          
  public boolean isQueueReceiver()
  {
    return m_delegate.isQueueReceiver();
  }
          
  public AgentConnection getConnection()
  {
    return m_delegate.getConnection();
  }
          
  public boolean isDirty()
  {
    return m_delegate.isDirty();
  }
          
  public void setDirty(boolean d)
  {
    m_delegate.setDirty(d);
  }
          
  public Principal getPrincipal()
  {
    return m_delegate.getPrincipal();
  }
          
  public ClientSecurityContext getCSC()
  {
    return m_delegate.getCSC();
  }
          
  public void setCSC(ClientSecurityContext csc)
  {
    m_delegate.setCSC(csc);
  }
          
  public IFlowController getFlowController()
  {
    return m_delegate.getFlowController();
  }
          
  public void setUnregistered()
  {
    m_delegate.setUnregistered();
  }
          
  public void setRegistered()
  {
    m_delegate.setRegistered();
  }
          
  public boolean isUnregistered()
  {
    return m_delegate.isUnregistered();
  }
          
  public boolean isDisconnected()
  {
    return m_delegate.isDisconnected();
  }
          
  public void setDisconnecting(boolean val)
  {
    m_delegate.setDisconnecting(val);
  }
          
  public void setMsgsInDb(boolean msgsInDb)
  {
    m_delegate.setMsgsInDb(msgsInDb);
  }
          
  public boolean hasMsgsInDb()
  {
    return m_delegate.hasMsgsInDb();
  }
          
  public boolean isDisconnecting()
  {
    return m_delegate.isDisconnecting();
  }
          
  public int getSavesInProgress()
  {
    return m_delegate.getSavesInProgress();
  }
          
  public String getUid()
  {
    return m_delegate.getUid();
  }
          
  public String getAppid()
  {
    return m_delegate.getAppid();
  }
          
  public long getId()
  {
    return m_delegate.getId();
  }
          
  public int getDisconnectReason()
  {
    return m_delegate.getDisconnectReason();
  }
          
  public void setDisconnectReason(int disconnectReason)
  {
    m_delegate.setDisconnectReason(disconnectReason);
  }
          
  public void closeAgentConnection()
  {
    m_delegate.closeAgentConnection();
  }
          
  public void killAgentConnection()
  {
    m_delegate.killAgentConnection();
  }
          
  /**
   * Example: wrapping a context whose toString is "X" gives "BaseClientContextWrapper for: X". Two
   * stacked wrappers that don't override this method repeat the prefix once per level.
   */
  public String toString()
  {
    return "BaseClientContextWrapper for: " + m_delegate.toString();
  }
          
  public void notifyPubDispatch()
  {
    m_delegate.notifyPubDispatch();
  }
          
  public void notifyPubDispatch(int count)
  {
    m_delegate.notifyPubDispatch(count);
  }
          
  public void undoPubDispatch()
  {
    m_delegate.undoPubDispatch();
  }
          
  public void waitForPubDispatches()
  {
    m_delegate.waitForPubDispatches();
  }
          
  /**
   * Final, so every BaseClientContextWrapper level of one stack returns the same object as the
   * level below. lock, unlock and tryLock are forwarded the same way unless a subclass overrides
   * them, so locking through any such wrapper locks the inner context.
   */
  public final Object getSyncObj()
  {
    return m_delegate.getSyncObj();
  }
          
  public void lock()
  {
    m_delegate.lock();
  }
          
  public void unlock()
  {
    m_delegate.unlock();
  }
          
  /**
   * The inner result is returned directly. This level adds no retry and no waiting.
   */
  public boolean tryLock()
  {
    return m_delegate.tryLock();
  }
          
  public int xOnceQSend(IMgram msg, Label opts, boolean isTempQueue)
  {
    return m_delegate.xOnceQSend(msg, opts, isTempQueue);
  }
          
  public boolean hasRoomForMgram(IMgram msg)
  {
    return m_delegate.hasRoomForMgram(msg);
  }
          
  public int xOnceQSendFromLog(IMgram mg, Label opts)
  {
    return m_delegate.xOnceQSendFromLog(mg, opts);
  }
          
  /**
   * The two send forms forward separately; the two-argument form does not go through the
   * three-argument one. A subclass that overrides one form does not intercept calls made through
   * the other.
   */
  public int send(IMgram mg, Label opts)
  {
    return m_delegate.send(mg, opts);
  }
          
  public int send(IMgram mg, Label opts, PublishLimiter pubLimiter)
  {
    return m_delegate.send(mg, opts, pubLimiter);
  }
          
  public int batch(IMgram m, Label opts, PublishLimiter pubLimiter)
  {
    return m_delegate.batch(m, opts, pubLimiter);
  }
          
  public IClientContext.MsgInfo retrieveBatch(long batchId)
  {
    return m_delegate.retrieveBatch(batchId);
  }
          
  public int canBeSent(IMgram m, Label opts, PublishLimiter pubLimiter)
  {
    return m_delegate.canBeSent(m, opts, pubLimiter);
  }
          
  public int enqueueOffloaded(IMgram message, long msgSaverOpIndx)
  {
    return m_delegate.enqueueOffloaded(message, msgSaverOpIndx);
  }
          
  public OffloadedPubSubMessage dequeueOffloaded()
  {
    return m_delegate.dequeueOffloaded();
  }
          
  public boolean okToOffloadMessages()
  {
    return m_delegate.okToOffloadMessages();
  }
          
  public int completeOffloadedMessageRestore(OffloadedPubSubMessage offloadedMsg)
  {
    return m_delegate.completeOffloadedMessageRestore(offloadedMsg);
  }
          
  public void setRestoringOffloaded(boolean restoringOffloaded)
  {
    m_delegate.setRestoringOffloaded(restoringOffloaded);
  }
          
  public boolean getRestoringOffloaded()
  {
    return m_delegate.getRestoringOffloaded();
  }
          
  /**
   * Checked exceptions thrown by the delegate, such as InterruptedException here, reach the caller
   * unchanged. No method in this class catches or converts them.
   */
  public void processExpiredMsgs() throws InterruptedException
  {
    m_delegate.processExpiredMsgs();
  }
          
  public boolean okToUnregister()
  {
    return m_delegate.okToUnregister();
  }
          
  public int msgSaveDone(IMgram message, boolean postponedSave)
  {
    return m_delegate.msgSaveDone(message, postponedSave);
  }
          
  public void waitToStartRestore() throws InterruptedException
  {
    m_delegate.waitToStartRestore();
  }
          
  public void waitToStartFinalRemoteRestore() throws InterruptedException
  {
    m_delegate.waitToStartFinalRemoteRestore();
  }
          
  public void waitToStartFinalRestore() throws InterruptedException
  {
    m_delegate.waitToStartFinalRestore();
  }
          
  public void deletingAllMsgs(long maxMessageId)
  {
    m_delegate.deletingAllMsgs(maxMessageId);
  }
          
  public long maxDeletedMsgId()
  {
    return m_delegate.maxDeletedMsgId();
  }
          
  public boolean preparedToSend(long dispatchId)
  {
    return m_delegate.preparedToSend(dispatchId);
  }
          
  public boolean prepareToSend(IMgram mg, Label label, boolean targeted, long dispatchId, ISubject matchSubject)
  {
    return m_delegate.prepareToSend(mg, label, targeted, dispatchId, matchSubject);
  }
          
  public BaseClientContext.MergeScratchPad getMergeScratchPad(long dispatchId)
  {
    return m_delegate.getMergeScratchPad(dispatchId);
  }
          
  /**
   * An EDuplicateKey or InterruptedException from the delegate passes straight through. This level
   * keeps no record of restored messages itself.
   */
  public boolean addRestoredMgram(IMgram msg, boolean durableSMORestore, boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException
  {
    return m_delegate.addRestoredMgram(msg, durableSMORestore, fromRemoteBroker);
  }
          
  public void cancelMsgRestore()
  {
    m_delegate.cancelMsgRestore();
  }
          
  public boolean isMsgRestoreCancelled()
  {
    return m_delegate.isMsgRestoreCancelled();
  }
          
  public void createMsgRestorerAndStart(boolean durableSMO, boolean doRemoteRestorePhases, boolean isRestoringBroker)
  {
    m_delegate.createMsgRestorerAndStart(durableSMO, doRemoteRestorePhases, isRestoringBroker);
  }
          
  /**
   * This one-argument acknowledge is final, while the four-argument form is not. It goes straight
   * to the delegate, so an override of the four-argument form in this same wrapper does not see
   * it.
   */
  public final void acknowledge(IMgram ack) throws InterruptedException
  {
    m_delegate.acknowledge(ack);
  }
          
  public void acknowledge(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram) throws InterruptedException
  {
    m_delegate.acknowledge(tracking, txnCommit, ack, ackedMgram);
  }
          
  public void handleNormalAck(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram)
  {
    m_delegate.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
  }
          
  public ClientContextMgramQueue getOutQueue()
  {
    return m_delegate.getOutQueue();
  }
          
  public IMgram getPendingGuar(long tracking)
  {
    return m_delegate.getPendingGuar(tracking);
  }
          
  public IMgram getPendingQMessage(long tracking)
  {
    return m_delegate.getPendingQMessage(tracking);
  }
          
  public IClientContext redirectAckForward(long clientID)
  {
    return m_delegate.redirectAckForward(clientID);
  }
          
  public void txnAcknowledge(long tracking, IMgram ack) throws InterruptedException
  {
    m_delegate.txnAcknowledge(tracking, ack);
  }
          
  public IMgram acknowledgeQueue(long tracking, boolean txnCommit, IMgram ack) throws InterruptedException
  {
    return m_delegate.acknowledgeQueue(tracking, txnCommit, ack);
  }
          
  public void sendSecurityError(int errorCode)
  {
    m_delegate.sendSecurityError(errorCode);
  }
          
  public boolean isAdminGroup()
  {
    return m_delegate.isAdminGroup();
  }
          
  public void pingIfIdle(long preemptingRootId) throws InterruptedException
  {
    m_delegate.pingIfIdle(preemptingRootId);
  }
          
  public void pingReplyRcvd()
  {
    m_delegate.pingReplyRcvd();
  }
          
  public void connect(AgentConnection conn, boolean isInterbroker, short ackMode) throws progress.message.client.EConnectFailure
  {
    m_delegate.connect(conn, isInterbroker, ackMode);
  }
          
  public void resume(AgentConnection conn, boolean isInterbroker, short ackMode) throws EAssertFailure, InterruptedException, EConnectionNotResumable
  {
    m_delegate.resume(conn, isInterbroker, ackMode);
  }
          
  public void resumePreempted()
  {
    m_delegate.resumePreempted();
  }
          
  public ClientConnectParms getClientConnectParms()
  {
    return m_delegate.getClientConnectParms();
  }
          
  public void setClientConnectParms(ClientConnectParms parms)
  {
    m_delegate.setClientConnectParms(parms);
  }
          
  public boolean startDelivery(Envelope req)
  {
    return m_delegate.startDelivery(req);
  }
          
  public void stopDelivery()
  {
    m_delegate.stopDelivery();
  }
          
  public void joinInDoubtTxns() throws InterruptedException
  {
    m_delegate.joinInDoubtTxns();
  }
          
  public void waitForRemoteRestoreDone() throws InterruptedException
  {
    m_delegate.waitForRemoteRestoreDone();
  }
          
  public void waitForStart() throws InterruptedException
  {
    m_delegate.waitForStart();
  }
          
  public long getPostponedMessageSaves()
  {
    return m_delegate.getPostponedMessageSaves();
  }
          
  public void initialRemoteRestoreComplete(MsgRestorePos pos) throws InterruptedException
  {
    m_delegate.initialRemoteRestoreComplete(pos);
  }
          
  public boolean finalRemoteRestoreComplete(MsgRestorePos pos) throws InterruptedException
  {
    return m_delegate.finalRemoteRestoreComplete(pos);
  }
          
  public void initialRestoreComplete(MsgRestorePos pos)
  {
    m_delegate.initialRestoreComplete(pos);
  }
          
  public void restoreComplete(MsgRestorePos pos)
  {
    m_delegate.restoreComplete(pos);
  }
          
  public void releaseWaitQueue()
  {
    m_delegate.releaseWaitQueue();
  }
          
  public void restoreUnsentQMsgs(boolean sync)
  {
    m_delegate.restoreUnsentQMsgs(sync);
  }
          
  public void waitForLogQMsgFlush()
  {
    m_delegate.waitForLogQMsgFlush();
  }
          
  public void disconnect(boolean sync)
  {
    m_delegate.disconnect(sync);
  }
          
  public boolean postponeDisconnect()
  {
    return m_delegate.postponeDisconnect();
  }
          
  public boolean isDisconnectPending()
  {
    return m_delegate.isDisconnectPending();
  }
          
  public boolean isPendingReconnect()
  {
    return m_delegate.isPendingReconnect();
  }
          
  public boolean isResumable()
  {
    return m_delegate.isResumable();
  }
          
  public long getTimerId()
  {
    return m_delegate.getTimerId();
  }
          
  /**
   * An EClientNotRegistered from the delegate passes through. This level holds no registration
   * state of its own to consult first.
   */
  public long getRootId() throws EClientNotRegistered
  {
    return m_delegate.getRootId();
  }
          
  public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener)
  {
    return m_delegate.okToDispatchQueueMsgs(listener);
  }
          
  public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener)
  {
    return m_delegate.okToDispatch(iMinEnqueueListener);
  }
          
  public boolean okToDispatchRemote()
  {
    return m_delegate.okToDispatchRemote();
  }
          
  public boolean isMgramQueueEmpty()
  {
    return m_delegate.isMgramQueueEmpty();
  }
          
  public IMgram getNextMgram()
  {
    return m_delegate.getNextMgram();
  }
          
  /**
   * Whatever object the delegate returns is handed back as it is, with no cast or type check at
   * this level.
   */
  public Object waitNextMgram() throws InterruptedException
  {
    return m_delegate.waitNextMgram();
  }
          
  public int getMinSendPriority(PublishLimiterNotify notifyLimiter)
  {
    return m_delegate.getMinSendPriority(notifyLimiter);
  }
          
  public void clearExpiredMsgs() throws InterruptedException
  {
    m_delegate.clearExpiredMsgs();
  }
          
  /**
   * The caller's Vector is passed by reference and no copy is made here, so the delegate works on
   * the caller's own list.
   */
  public void handleExpiredMsgs(java.util.Vector msgs) throws InterruptedException
  {
    m_delegate.handleExpiredMsgs(msgs);
  }
          
  public void clearDbExpiredMsg(long msgId)
  {
    m_delegate.clearDbExpiredMsg(msgId);
  }
          
  public void handleNewPreviousBrokerNotification(long senderID) throws InterruptedException
  {
    m_delegate.handleNewPreviousBrokerNotification(senderID);
  }
          
  public void handleRemoteRestoreDone() throws InterruptedException
  {
    m_delegate.handleRemoteRestoreDone();
  }
          
  public void addAcknowledgment(long tracking)
  {
    m_delegate.addAcknowledgment(tracking);
  }
          
  public int getChannel()
  {
    return m_delegate.getChannel();
  }
          
  public byte getClientSessionVer()
  {
    return m_delegate.getClientSessionVer();
  }
          
  public void prepareDisconnect(int reason)
  {
    m_delegate.prepareDisconnect(reason);
  }
          
  public void sendPriorityPush(IMgram m, int prio, int pushPrio)
  {
    m_delegate.sendPriorityPush(m, prio, pushPrio);
  }
          
  public void sendThrough(IMgram mg)
  {
    m_delegate.sendThrough(mg);
  }
          
  public void setMinSendPriority(int prio)
  {
    m_delegate.setMinSendPriority(prio);
  }
          
  public boolean setRecoveredGroupDNRPending(IMgram msg)
  {
    return m_delegate.setRecoveredGroupDNRPending(msg);
  }
          
  public boolean onStateChanged(int newState)
  {
    return m_delegate.onStateChanged(newState);
  }
          
  public boolean setState(int currentState)
  {
    return m_delegate.setState(currentState);
  }
          
  public boolean needsGuarAck()
  {
    return m_delegate.needsGuarAck();
  }
          
  public void rcvdGuarQMsg(long back_tracking, IMsgTracker tracker)
  {
    m_delegate.rcvdGuarQMsg(back_tracking, tracker);
  }
          
  public void rcvdGuarMsg(long back_tracking, IMsgTracker tracker)
  {
    m_delegate.rcvdGuarMsg(back_tracking, tracker);
  }
          
  /**
   * Lists returned by this and the similar getters below come straight from the delegate. This
   * class neither copies nor wraps them.
   */
  public java.util.List getGuarQMsgTrkNums()
  {
    return m_delegate.getGuarQMsgTrkNums();
  }
          
  public int getPendingQCount()
  {
    return m_delegate.getPendingQCount();
  }
          
  public int getPendingGuarCount()
  {
    return m_delegate.getPendingGuarCount();
  }
          
  public java.util.List getGuarMsgTrkNums()
  {
    return m_delegate.getGuarMsgTrkNums();
  }
          
  public void sendQAck(long tracking, IMgram m)
  {
    m_delegate.sendQAck(tracking, m);
  }
          
  public void setQAckPendingConfirm(long acktracking, long tracking)
  {
    m_delegate.setQAckPendingConfirm(acktracking, tracking);
  }
          
  public java.util.List getUnconfirmedGuarQAcks()
  {
    return m_delegate.getUnconfirmedGuarQAcks();
  }
          
  /**
   * Goes up to the top of the stack rather than down, so a top-level subclass that overrides the
   * three-argument sendAck sees acks started at any level. The tracking number is m's guaranteed
   * tracking number, and the redirect target is read from m's broker handle. m, its broker handle
   * and m_delegator must all be non-null.
   */
  public final void sendAck(IMgram m)
  {
    m_delegator.sendAck(m.getGuarenteedTrackingNum(), m, m.getBrokerHandle().getRedirectAckTarget());
  }
          
  /**
   * Same upward route as the one-argument form, except that the caller supplies the tracking
   * number instead of taking it from m.
   */
  public final void sendAck(long tracking, IMgram m)
  {
    m_delegator.sendAck(tracking, m, m.getBrokerHandle().getRedirectAckTarget());
  }
          
  /**
   * Unlike the shorter sendAck forms, error acks go straight down from this level. Wrappers above
   * this one never see them.
   */
  public void sendErrorAck(IMgram m, short errorCode, boolean queueAck)
  {
    m_delegate.sendErrorAck(m, errorCode, queueAck);
  }
          
  /**
   * Forwards downward. Combined with the upward hop of the shorter forms, an ack can pass through
   * levels above its starting point. Example with the stack A→B→C and no overrides: B.sendAck(m)
   * calls A.sendAck(t, m, r), which forwards to B.sendAck(t, m, r) and then to C.
   */
  public void sendAck(long backTracking, IMgram m, long redirectClient)
  {
    m_delegate.sendAck(backTracking, m, redirectClient);
  }
          
  public void setGuarAckPendingConfirm(long acktracking, long tracking)
  {
    m_delegate.setGuarAckPendingConfirm(acktracking, tracking);
  }
          
  public java.util.List getUnconfirmedGuarAcks()
  {
    return m_delegate.getUnconfirmedGuarAcks();
  }
          
  public boolean handleGuarQAckAck(long ackTracking)
  {
    return m_delegate.handleGuarQAckAck(ackTracking);
  }
          
  public boolean handleGuarAckAck(long ackTracking)
  {
    return m_delegate.handleGuarAckAck(ackTracking);
  }
          
  public void guarQAcksDone(java.util.List confirmed)
  {
    m_delegate.guarQAcksDone(confirmed);
  }
          
  public void guarAcksDone(java.util.List confirmed)
  {
    m_delegate.guarAcksDone(confirmed);
  }
          
  public void notifyRequestsPendingReply(java.util.List pending)
  {
    m_delegate.notifyRequestsPendingReply(pending);
  }
          
  public void rcvdXORequest(long reqId, IMgram mgram)
  {
    m_delegate.rcvdXORequest(reqId, mgram);
  }
          
  public void prepareXOReply(long reqId, IMgram mgram)
  {
    m_delegate.prepareXOReply(reqId, mgram);
  }
          
  public void sendReply(int reqId, IMgram mgram)
  {
    m_delegate.sendReply(reqId, mgram);
  }
          
  public boolean handleXOReplyAck(long replyAckTracking)
  {
    return m_delegate.handleXOReplyAck(replyAckTracking);
  }
          
  public java.util.List getPendingReplies()
  {
    return m_delegate.getPendingReplies();
  }
          
  public boolean isXOnce()
  {
    return m_delegate.isXOnce();
  }
          
  public IMgram removeQMsgPendingAck(long tracking)
  {
    return m_delegate.removeQMsgPendingAck(tracking);
  }
          
  public IMgram removeMsgPendingAck(long tracking)
  {
    return m_delegate.removeMsgPendingAck(tracking);
  }
          
  public void inDoubtQMsgAcked(long tracking)
  {
    m_delegate.inDoubtQMsgAcked(tracking);
  }
          
  public void inDoubtMsgAcked(long tracking)
  {
    m_delegate.inDoubtMsgAcked(tracking);
  }
          
  public void allInDoubtMsgsAcked(java.util.List leavePendingQ, java.util.List leavePendingGuar, java.util.List leavePendingRsp)
  {
    m_delegate.allInDoubtMsgsAcked(leavePendingQ, leavePendingGuar, leavePendingRsp);
  }
          
  public void expireInDoubt()
  {
    m_delegate.expireInDoubt();
  }
          
  public boolean hasInDoubtState()
  {
    return m_delegate.hasInDoubtState();
  }
          
  public void setInDoubtTime()
  {
    m_delegate.setInDoubtTime();
  }
          
  public long getInDoubtTime()
  {
    return m_delegate.getInDoubtTime();
  }
          
  public void sendAckAck(IMgram ack)
  {
    m_delegate.sendAckAck(ack);
  }
          
  public java.util.List getPendingRequests()
  {
    return m_delegate.getPendingRequests();
  }
          
  public void setCWADSActiveBroker(IClientContext brokercc, boolean SMOtoNonSMODowngrade)
  {
    m_delegate.setCWADSActiveBroker(brokercc, SMOtoNonSMODowngrade);
  }
          
  public IClientContext getCWADSActiveBroker()
  {
    return m_delegate.getCWADSActiveBroker();
  }
          
  public IClientContext getCWADSPreviousBroker()
  {
    return m_delegate.getCWADSPreviousBroker();
  }
          
  public void setCWADSPreviousBroker(IClientContext brokercc)
  {
    m_delegate.setCWADSPreviousBroker(brokercc);
  }
          
  public IClientContext getCWADSRestoringBroker()
  {
    return m_delegate.getCWADSRestoringBroker();
  }
          
  public void setDurableBrokerSubscription(BrokerSubscription bs)
  {
    m_delegate.setDurableBrokerSubscription(bs);
  }
          
  public BrokerSubscription getDurableBrokerSubscription()
  {
    return m_delegate.getDurableBrokerSubscription();
  }
          
  public void setCWADSRestoringBroker(IClientContext brokercc)
  {
    m_delegate.setCWADSRestoringBroker(brokercc);
  }
          
  public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter)
  {
    m_delegate.initRestoreFlowControlPublisher(pubLimiter);
  }
          
  public void releaseInitRestoreBlockedPublishers()
  {
    m_delegate.releaseInitRestoreBlockedPublishers();
  }
          
  public BrokerSubscription getSpecialGroupSubscription()
  {
    return m_delegate.getSpecialGroupSubscription();
  }
          
  public void checkSpecialGroupSubscription()
  {
    m_delegate.checkSpecialGroupSubscription();
  }
          
  public void rcvdSingleTargetMsg(IMgram msg)
  {
    m_delegate.rcvdSingleTargetMsg(msg);
  }
          
  public boolean isRemoteNode()
  {
    return m_delegate.isRemoteNode();
  }
          
  public String getRemoteNode()
  {
    return m_delegate.getRemoteNode();
  }
          
  public void setRemoteNode(String remoteNode)
  {
    m_delegate.setRemoteNode(remoteNode);
  }
          
  public String getTargetNodeName()
  {
    return m_delegate.getTargetNodeName();
  }
          
  public String getNodeNameForRemoteBroker()
  {
    return m_delegate.getNodeNameForRemoteBroker();
  }
          
  public IAgentQueue getLocalQueue()
  {
    return m_delegate.getLocalQueue();
  }
          
  public String getLocalQueueName()
  {
    return m_delegate.getLocalQueueName();
  }
          
  public void notifySave(IMgram message, boolean postponedSave)
  {
    m_delegate.notifySave(message, postponedSave);
  }
          
  public long getLastConnectedTime()
  {
    return m_delegate.getLastConnectedTime();
  }
          
  public void setLastConnectedTime(long time)
  {
    m_delegate.setLastConnectedTime(time);
  }
          
  public IProxyHandle getProxyHandle()
  {
    return m_delegate.getProxyHandle();
  }
          
  public IProxyingHandle getProxyingHandle()
  {
    return m_delegate.getProxyingHandle();
  }
          
  public short getAckMode()
  {
    return m_delegate.getAckMode();
  }
          
  public void setAckMode(short mode)
  {
    m_delegate.setAckMode(mode);
  }
          
  public IWindowAckManager getWindowAckManager()
  {
    return m_delegate.getWindowAckManager();
  }
          
  public IXOnceHandle getXOnceHandle()
  {
    return m_delegate.getXOnceHandle();
  }
          
  public void releasePendingReconnectGuars(boolean onlyFromRemote)
  {
    m_delegate.releasePendingReconnectGuars(onlyFromRemote);
  }
          
  public ICCGuarDoubtManager getGuarDoubtManager()
  {
    return m_delegate.getGuarDoubtManager();
  }
          
  public void reconnectTimeOutExpired(boolean sync) throws InterruptedException
  {
    m_delegate.reconnectTimeOutExpired(sync);
  }
          
  public void waitForPendingResumeAttempt() throws InterruptedException
  {
    m_delegate.waitForPendingResumeAttempt();
  }
          
  public void setAttemptingResume(boolean flag)
  {
    m_delegate.setAttemptingResume(flag);
  }
          
  public boolean isResumeAttemptInProgress()
  {
    return m_delegate.isResumeAttemptInProgress();
  }
          
  public boolean goodResumeCredentials(IResumeCredentials credentials)
  {
    return m_delegate.goodResumeCredentials(credentials);
  }
          
  /**
   * The timeout is passed as given. This level does no unit conversion and no range check.
   */
  public boolean waitForOffloadedMsgs(int timeout) throws InterruptedException
  {
    return m_delegate.waitForOffloadedMsgs(timeout);
  }
          
  public int getFlowToDisk()
  {
    return m_delegate.getFlowToDisk();
  }
          
  public void setFlowToDisk(int flowToDisk)
  {
    m_delegate.setFlowToDisk(flowToDisk);
  }
          
  public void releasePublishersBlockedOnDbSpace()
  {
    m_delegate.releasePublishersBlockedOnDbSpace();
  }
          
  public boolean dbSpaceFlowControlPublisher(PublishLimiter pubLimiter)
  {
    return m_delegate.dbSpaceFlowControlPublisher(pubLimiter);
  }
          
  public boolean flowToDiskFlowControlPublisher(PublishLimiter pubLimiter)
  {
    return m_delegate.flowToDiskFlowControlPublisher(pubLimiter);
  }
          
  public boolean useFlowToDisk()
  {
    return m_delegate.useFlowToDisk();
  }
          
  public IActivityMonitorHandle getActivityMonitorHandle()
  {
    return m_delegate.getActivityMonitorHandle();
  }
          
  public boolean hasStoppedPublishers()
  {
    return m_delegate.hasStoppedPublishers();
  }
          
  public boolean checkRestoringState()
  {
    return m_delegate.checkRestoringState();
  }
          
  public boolean isWaitingForRestoreSpace()
  {
    return m_delegate.isWaitingForRestoreSpace();
  }
          
  public void setGroupSubscriptionCC(GroupSubscriptionClientContext cc)
  {
    m_delegate.setGroupSubscriptionCC(cc);
  }
          
  public GroupSubscriptionClientContext getGroupSubscriptionCC()
  {
    return m_delegate.getGroupSubscriptionCC();
  }
          
  public boolean isGroupSubscriptionMember()
  {
    return m_delegate.isGroupSubscriptionMember();
  }
          
  public boolean isGroupSubscription()
  {
    return m_delegate.isGroupSubscription();
  }
          
  public void processGroupMemberMgram(IMgram msg, PublishLimiter pubLimiter, IClientContext cc, boolean jms_redelivery, boolean inDoubt, boolean setSuccessorBit)
  {
    m_delegate.processGroupMemberMgram(msg, pubLimiter, cc, jms_redelivery, inDoubt, setSuccessorBit);
  }
          
  /**
   * Answered here with null instead of asking the delegate. Unless a subclass overrides it, a
   * wrapper hides whatever the wrapped context would return.
   */
  public DurableCCTracker getDurableCCTracker()
  {
    return null;
  }
          
  /**
   * This and the next three forwarders are final, so every BaseClientContextWrapper level in a
   * stack reports the same PTP flow-control objects and notifications as the level below.
   */
  public final IPTPFlowControlHandler getPTPFlowControlHandler()
  {
    return m_delegate.getPTPFlowControlHandler();
  }
          
  public final IFlowControllableOutputQueue getFlowControllableOutputQueue()
  {
    return m_delegate.getFlowControllableOutputQueue();
  }
          
  public final void notifyMsgEnqueued()
  {
    m_delegate.notifyMsgEnqueued();
  }
          
  public final void notifyPTPFlowControlRelease()
  {
    m_delegate.notifyPTPFlowControlRelease();
  }
          
  /**
   * Answered by the delegate's getClientSessionVer, so at this level the peer and client session
   * versions are the same value. The call goes to the delegate directly, so an override of
   * getClientSessionVer in a subclass does not change this result.
   */
  public final byte getPeerSessionVer()
  {
    return m_delegate.getClientSessionVer();
  }
          
  public void notifyPTPResumed(String dest)
  {
    m_delegate.notifyPTPResumed(dest);
  }
          
  public void addLegacySubjectAckMapping(long newTracking, long mgramTracking)
  {
    m_delegate.addLegacySubjectAckMapping(newTracking, mgramTracking);
  }
          
  public void setLegacySubjectAckMappings(LongHashTable mappings)
  {
    m_delegate.setLegacySubjectAckMappings(mappings);
  }
          
  /**
   * Final, so every BaseClientContextWrapper level forwards conversion to the level below. The
   * mappings added or set through the two methods above are not stored at this level.
   */
  public final void convertLegacySubjectAck(IMgram ack) throws InterruptedException
  {
    m_delegate.convertLegacySubjectAck(ack);
  }
          
  public final long getSubjectFilterId()
  {
    return m_delegate.getSubjectFilterId();
  }
          
  public boolean recheckRestoredMgram(IMgram m)
  {
    return m_delegate.recheckRestoredMgram(m);
  }
          
  public final void recheckPendingReconnectGuars()
  {
    m_delegate.recheckPendingReconnectGuars();
  }
          
  public boolean waitForRegistryUpdate() throws InterruptedException
  {
    return m_delegate.waitForRegistryUpdate();
  }
          
  /**
   * This level does no pairing or counting between beginRegistryUpdate and endRegistryUpdate. Any
   * such bookkeeping happens below.
   */
  public boolean beginRegistryUpdate()
  {
    return m_delegate.beginRegistryUpdate();
  }
          
  public void endRegistryUpdate()
  {
    m_delegate.endRegistryUpdate();
  }
          
  public boolean waitForRestoreSpace(IMgram msg) throws InterruptedException
  {
    return m_delegate.waitForRestoreSpace(msg);
  }
          
  public ICCSizeTracker getCCSizeTracker()
  {
    return m_delegate.getCCSizeTracker();
  }
          
  public long getCreationTime()
  {
    return m_delegate.getCreationTime();
  }
          
  public long getLastStateChangeTime()
  {
    return m_delegate.getLastStateChangeTime();
  }
          
  public void appendConnectionMemberProperties(java.util.Map properties)
  {
    m_delegate.appendConnectionMemberProperties(properties);
  }
          
  public CCFlowControlTracker getCCFlowControlTracker()
  {
    return m_delegate.getCCFlowControlTracker();
  }
          
  /**
   * Nothing is stored at this level. A later getCCFlowControlTracker returns whatever the delegate
   * holds, which is the tracker set here only if the delegate has not been swapped through
   * setDelegate in between.
   */
  public void setCCFlowControlTracker(CCFlowControlTracker ccfct)
  {
    m_delegate.setCCFlowControlTracker(ccfct);
  }
          
  public void msgDeleteDone(long tracking)
  {
    m_delegate.msgDeleteDone(tracking);
  }
          
  public void addLBSWrapperInfo(long tracking, FastVector groupMemberIds)
  {
    m_delegate.addLBSWrapperInfo(tracking, groupMemberIds);
  }
          
  public void removeLBSWrapperInfo(long tracking)
  {
    m_delegate.removeLBSWrapperInfo(tracking);
  }
          
  /**
   * The allocation event is not kept at this level. This call and the later xOnceGroupSendRelease
   * reach the same object only if m_delegate is not replaced between them.
   */
  public int xOnceGroupSend(IMgram msg, PublishLimiter pubLimiter, Label opts, GroupMsgAllocationEvt evt)
  {
    return m_delegate.xOnceGroupSend(msg, pubLimiter, opts, evt);
  }
          
  public void xOnceGroupSendRelease(GroupMsgAllocationEvt evt)
  {
    m_delegate.xOnceGroupSendRelease(evt);
  }
          
  public void addInDoubtXOGroupSend(GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma, GroupSubscriptionClientContext gscc)
  {
    m_delegate.addInDoubtXOGroupSend(gma, gscc);
  }
          
  public ClientContextMgramQueue.InDoubtXOGroupSend removeInDoubtXOnceGroupSend(long tracking)
  {
    return m_delegate.removeInDoubtXOnceGroupSend(tracking);
  }
          
  public void onInDoubtXOGroupSendsResolved()
  {
    m_delegate.onInDoubtXOGroupSendsResolved();
  }
          
  public int getDbOverflowChecks()
  {
    return m_delegate.getDbOverflowChecks();
  }
          
  /**
   * The value is handed down without clamping or validation, so zero or negative counts reach the
   * delegate as given.
   */
  public void setDbOverflowChecks(int value)
  {
    m_delegate.setDbOverflowChecks(value);
  }
          
  public boolean performDbOverflowChecks()
  {
    return m_delegate.performDbOverflowChecks();
  }
          
  public void stopDbOverflowChecks()
  {
    m_delegate.stopDbOverflowChecks();
  }
          
  /**
   * Like every forwarder here, this does nothing before or after the delegate call. The starting
   * flag reaches the level below unchanged.
   */
  public void checkFTDNotifyEventRequired(boolean starting)
  {
    m_delegate.checkFTDNotifyEventRequired(starting);
  }
}
