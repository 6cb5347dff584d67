/*
 * Wraps a durable subscriber's client context and passes most calls on to a delegate, adding
 * message size accounting, cross-broker (CWADS) bookkeeping of the active, previous and restoring
 * broker, forwarding to a remote active broker, and tracking of messages left in doubt with
 * neighbor proxies. The active broker decides routing: when its id equals m_delegator's id the
 * delegate serves messages locally, otherwise they are wrapped and enqueued on that broker's out
 * queue. A freeze count guarded by m_proxyLock holds the active broker steady while senders work,
 * and setCWADSActiveBroker waits for that count to drain. Restore start is deferred while proxies
 * or messages are in doubt, and checkDeferredStartDelivery resumes it. Registry updates are owned
 * by one thread at a time through a nesting count.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.client.EConnectFailure;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.Lock;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.util.server.LongHolder;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.MgramTrace;

/**
 * This is a client context decorator that adds
 * various features required by a durable client.
 * Adds group membership for durables with subscriber durability.
 */
public class DurableClientContext extends BaseClientContextWrapper implements IProxyingHandle 
{
	/**
	 * Fetched from the agent registrar on the first getDurableManager call and cached after that.
	 */
	private DurableManager m_manager;	
	/**
	 * The three CWADS contexts. The active one decides local versus remote routing, and the
	 * previous and restoring ones are mirrored into the durable BrokerSubscription as CIDs, with
	 * -1 standing for none.
	 */
	private IClientContext m_CWADSPreviousBroker = null;
	private IClientContext m_CWADSActiveBroker = null;
	private IClientContext m_CWADSRestoringBroker = null;
	/**
	 * Ids (as Long) of neighbor proxies whose restore has finished. prepareToSend drops untargeted
	 * messages from a neighbor that is not in this set. Guarded by the set's own monitor.
	 */
	private HashSet m_liveInboundProxies;
	/**
	 * Ids of inbound proxies with delivery started. initialRemoteRestoreComplete waits on this
	 * set's monitor until it is empty, and removeAndNotify wakes it.
	 */
	private HashSet m_startedInboundProxies;
	/**
	 * Set by setRegistered. getDurableCCTracker returns it for non-group members, so size
	 * accounting in send and handleNormalAck depends on registration having happened.
	 */
	private DurableCCTracker m_tracker;
	/**
	 * Serialises changes of m_sendingLive together with the state change or first/last message
	 * notification that goes with them.
	 */
	private Object m_dispatchSwitchLock = new Object();
	/**
	 * Used two ways: lock()/unlock() is held briefly around freeze count changes and by callers of
	 * setCWADSActiveBroker, and the object's monitor is where waitForProxyUnfreeze sleeps.
	 */
	private Lock m_proxyLock;
	/**
	 * Per-thread freeze counts used for diagnostics. It is null unless DEBUG_UNEXPECTED is set, so
	 * every access is guarded by that flag.
	 */
	private final HashMap m_proxyFreezeHolders;
	/**
	 * Number of freezeProxy calls not yet matched by unfreezeProxy. It is changed while holding
	 * both the lock and the monitor of m_proxyLock.
	 */
	private int m_proxyFreezeCount;
	/**
	 * The SubscribeEvt with the highest sequence number seen. flushProxyDoubtStatus keeps flushing
	 * the log until this becomes null.
	 */
	private SubscribeEvt m_lastSubscribeEvt;
    /**
     * Ids of proxies that are part way through disconnecting. preDisconnect and
     * waitToStartFinalRestore block until it is empty.
     */
    private HashSet m_disconnectingProxies = new HashSet();
	/**
	 * Both deferral flags are read and written inside the m_inDoubtProxyTracker monitor.
	 * startDelivery sets them and checkDeferredStartDelivery or stopDelivery clears them.
	 */
	private boolean m_restoreDeferred = false;
	private boolean m_restoreDeferredForProxyAcks = false;
	/**
	 * True once a first message notification has been pushed to the remote active broker.
	 * stopDelivery resets it and sends the last message notification, and redirectToProxy reports
	 * it.
	 */
	private boolean m_sendingLive = false;
	/**
	 * Set through setDisconnectAfterFinalRemoteRestore. finalRemoteRestoreComplete reads it and
	 * clears it under the delegator's sync object.
	 */
	private boolean m_disconnectAfterFinalRemoteRestore = false;
	/**
	 * Created only when Config.ENABLE_INTERBROKER is true. Methods that touch it first test that
	 * flag or InterbrokerHook.
	 */
	private InDoubtProxyMessageTracker m_inDoubtProxyTracker;
	private IActivityMonitorHandle m_activityTracker;
	/**
	 * Thread that owns the current registry update, or null. m_regUpdateCount counts its nested
	 * begins, and both are guarded by m_registryUpdateMutex.
	 */
	private Thread m_regUpdateThread = null; 
	private final Object m_registryUpdateMutex = new Object();
	private int m_regUpdateCount = 0;
	private BrokerSubscription m_durableSubscription  = null;
	/**
	 * Monitor on which waitForRemoteRestoreDone sleeps until handleRemoteRestoreDone clears the
	 * restoring broker.
	 */
	private Object m_rrdWaitLock;
	/**
	 * Set while waitForRestoreSpace is blocked on either queue. The activity tracker reads it
	 * through isWaitingForRestoreSpace.
	 */
	private boolean m_waitingForRestoreSpace = false;
	private final boolean DEBUG0;
	private final boolean DEBUG1;
	private final boolean DEBUG_UNEXPECTED;
	
	/**
	 * Reads the debug flags first because the freeze-holder map is created only when
	 * DEBUG_UNEXPECTED is set. The in-doubt tracker is created only when interbroker support is
	 * enabled.
	 */
	DurableClientContext(IClientContext delegate, 
						 IClientContextWrapper delegator)
	{
		super(delegate, delegator);
		debugName("DurableClientContext");
		DEBUG0 = checkDebugFlags(0x0020);
		DEBUG1 = checkDebugFlags(0x0040);
		m_liveInboundProxies = new HashSet();
		m_startedInboundProxies = new HashSet();
		m_proxyLock = new Lock();
		m_activityTracker = new ActivityTracker();
		if (Config.ENABLE_INTERBROKER)
			m_inDoubtProxyTracker = new InDoubtProxyMessageTracker();
		m_rrdWaitLock = new Object();
		DEBUG_UNEXPECTED = super.checkDebugFlags(0x2000);
		if (DEBUG_UNEXPECTED)
			m_proxyFreezeHolders = new HashMap();
		else
			m_proxyFreezeHolders = null;
	}

	/**
	 * Removes the durable from the DurableManager before marking the delegate unregistered.
	 */
	public void setUnregistered()
	{	
		getDurableManager().unregister(getDelegator());
		m_delegate.setUnregistered();
	}

	/**
	 * The tracker returned by register is kept for size accounting, then the delegate is marked
	 * registered.
	 */
	public void setRegistered()
	{
		m_tracker = getDurableManager().register(getDelegator());
		m_delegate.setRegistered();
	}

	private DurableManager getDurableManager()
	{
		if (m_manager == null)
			m_manager = AgentRegistrar.getAgentRegistrar().getDurableManager();
		return m_manager;
	}

	public final boolean isDurable() 
	{
		return true;
	}
	
	public boolean isJMSSubscriber()
	{
		return true;
	}

	/**
	 * The freeze keeps the active broker from changing during the check and the delegate call.
	 * When the durable is remotely connected, the message is dropped here instead of being
	 * delivered. The finally block pairs every freeze with an unfreeze, even on early return.
	 */
	public void sendThrough(IMgram m)
	{
		try
		{
			m_delegator.getProxyingHandle().freezeProxy();
			if (isRemotelyConnected())
			{
				if (DEBUG)
					debug("Discarding message sent through to remotely connected durable: " +
						  MgramTrace.diagnosticString("DurableClientContext", null, m));
				return;
			}
			m_delegate.sendThrough(m);
		}
		finally
		{
			m_delegator.getProxyingHandle().unfreezeProxy();
		}
		
	}

	/**
	 * Counts persistent, non-discardable pub/sub messages that were not read back from the
	 * database into the tracker before delegating. handleNormalAck subtracts the same count and
	 * size, so the totals balance. For example, a batch of 5 adds count 5 and its durable
	 * serialized length, while a single message adds 1 and its tracked size.
	 */
	public int send(IMgram mg,
					Label opts,
					PublishLimiter pubLimiter)
	{
		boolean fromDb = false;	
		if (mg.getBrokerHandle() != null) {
			fromDb = mg.getBrokerHandle().isFromDB();	
		}
		if (mg.isPubSub() && !mg.isDiscardable() && opts.isPersistent() &&
			!fromDb)
		{
			int count;
			int size;
			
			// type 27: batch message
			if (mg.getType() == 27) {
				count = mg.getBatchHandle().getBatchSize();
				size = mg.getBatchHandle().getDurableBatchSerializedLength();
			} else {
				count = 1;
				size = mg.getBrokerHandle().getTrackedSize();
			}
			
			getDurableCCTracker().messageAdded(count, size);
		}
		
		return m_delegate.send(mg, opts, pubLimiter);
	}
	
	
	
	
	/**
	 * Picks the new active/previous/restoring triple from four things: whether the new active
	 * broker is this one, whether this broker was the previous one, whether a restore is running,
	 * and strict message order (SMO). waitForProxyUnfreeze unlocks and relocks m_proxyLock, so the
	 * caller must already hold it, as disconnect and resumePreempted do through lockProxy.
	 */
	public void setCWADSActiveBroker(IClientContext newActiveBrokerCC, boolean SMOtoNonSMODowngrade)
	{
		// This check should be done before switching the brokers to avoid any thread using 
		// the old active broker then switching to the new active broker to do some processing
		if (DEBUG_UNEXPECTED && m_delegate.getState() > STOPPED)
			BrokerComponent.logMessage(new EAssertFailure(
				"Unexpected attempt to change active location of durable" + 
				getUid() + "/" + getAppid() + " to " + newActiveBrokerCC + 
				" while in state: " + m_delegate.getState()),
				BrokerComponent.getLevelWarning());
		//wait for the proxy to finish sending the previous messages
		waitForProxyUnfreeze();

		// The old values are taken before anything changes, so every case below decides on one
		// consistent prior state.
		IClientContext oldActiveBrokerCC = m_CWADSActiveBroker;
		IClientContext oldPreviousBrokerCC = m_CWADSPreviousBroker;
		IClientContext oldRestoringBrokerCC = m_CWADSRestoringBroker;
		// A null subscription leaves isSMO false, so the non-SMO branches are taken.
		BrokerSubscription bs = getDurableBrokerSubscription();	
		boolean isSMO = false;
		if(bs != null) {
			isSMO = bs.getDurableStrictMessageOrder();
		}		
		if(DEBUG0) {	
				debug("setCWADSActiveBroker for " + "\n newActiveBrokerCC is " 
																  + getBrokerFromCC(newActiveBrokerCC) 
																  + "\n oldActiveBrokerCC is " 
																  + getBrokerFromCC(oldActiveBrokerCC)
																  + "\n oldPreviousBrokerCC is " 
																  + getBrokerFromCC(oldPreviousBrokerCC)
																  + "\n oldRestoringBrokerCC is " 
																  +getBrokerFromCC(oldRestoringBrokerCC)
																  + "\n bs = " + bs);
		}
		// set new active broker - null means disconnected/disconnecting - (restore may still continue though).
		if (newActiveBrokerCC != null)
		{
			// When an active broker is already set, a different id makes the method return with
			// nothing changed. The same id returns early unless an SMO-to-non-SMO downgrade asks
			// for the state to be applied again.
			if (oldActiveBrokerCC != null)
			{
				if (newActiveBrokerCC.getId() != oldActiveBrokerCC.getId())
				{
					if (DEBUG1) debug("oldActiveBrokerCC: " + getBrokerFromCC(oldActiveBrokerCC) + 
					" not equal to newActiveBrokerCC: " + getBrokerFromCC(newActiveBrokerCC));
					// This should never happen but just in case.
					return;  // Don't want to mess anything up lets wait and see the catastrophic results.
				}
				else if (SMOtoNonSMODowngrade == false)
				{
					if (DEBUG0) debug("No active broker change in setCWADSActiveBroker");
					return;  // We're already connected as far as cwads is concerned
				}
				else
				{
					if (DEBUG0) debug("We're already connected as far as cwads is concerned, but there's been " +
					"a local SMOtoNonSMODowngrade so we reassert setCWADSActiveBroker for newActiveBrokerCC: " + newActiveBrokerCC);
				}
			}
			// The new active broker is this broker, so the branches below decide whether a restore
			// from another broker is still needed.
			if (newActiveBrokerCC.getId() == m_delegator.getId())
			{	// we're coming up local connection here
				if (oldPreviousBrokerCC == null)
				{
					if(DEBUG1) debug("ConCase 1: Locally connecting, no previous, and smo/non-SMO setting doesn't matter. bs.getDurableStrictMessageOrder() = " + isSMO);
					// we're coming up local yay! no prev yay!
					populateBrokers(newActiveBrokerCC);
				}
				else if (oldPreviousBrokerCC.getId() == m_delegator.getId())
				{
					// I'm local prev.
					if (oldRestoringBrokerCC == null)
					{
						if(DEBUG1) debug("ConCase 2: Locally connecting, I'm the previous, no ongoing restore. Treat smo/non-smo the same as non-SMO bs.getDurableStrictMessageOrder() = "+ isSMO);
						// no restore running, just like the non-SMO case.
						m_CWADSActiveBroker = newActiveBrokerCC;
						m_CWADSPreviousBroker = newActiveBrokerCC;
					}
					else if (isSMO)
					{
						m_CWADSActiveBroker = newActiveBrokerCC;
						m_CWADSPreviousBroker = newActiveBrokerCC;
						if(DEBUG1) debug("ConCase 3: Locally connecting, I'm the previous, ongoing restore. bs.getDurableStrictMessageOrder() = "+ isSMO);
					}
					else
					{
						if(DEBUG1) debug("ConCase 4: Locally connecting, I'm the previous, ongoing restore and no i'm downgrading from smo to non-smo. bs.getDurableStrictMessageOrder() = "+ isSMO);
						// reconnecting locally meaning I have the messages otherwise I wouldn't be fool enough to switch from smo to non-SMO
						// so I must tell everyone I'm not restoring anymore and I'm the active and go get 'me
						populateBrokers(newActiveBrokerCC);
					}
				}
				else 
				{
					// I'm no longer the local prev
					// check if there's an ongoing restore
					if (oldRestoringBrokerCC == null)
					{
						// With no restore running, the old previous broker becomes the restoring
						// broker so its stored messages can be restored here. This broker becomes
						// both active and previous.
						if (isSMO)
						{
							if(DEBUG1) debug("ConCase 5: Locally connecting, I'm NOT the previous, and SMO set and no ongoing restore");
							// Transition to recovery when nothing is running. I'm setting up a new exop
							m_CWADSRestoringBroker = m_CWADSPreviousBroker;
							m_CWADSActiveBroker = newActiveBrokerCC;
							m_CWADSPreviousBroker = newActiveBrokerCC;
						}
						else
						{
							if(DEBUG1) debug("ConCase 6: Locally connecting, I'm NOT the previous, and non-SMO set and no ongoing restore");
							m_CWADSActiveBroker = newActiveBrokerCC;
							m_CWADSPreviousBroker = newActiveBrokerCC;
						}
					}
					else
					{
						// there is a restore running
						if (isSMO)
						{
							// Only the active broker changes. Previous and restoring are left
							// alone so the running restore continues.
							if(DEBUG0) debug("ConCase 7: Locally connecting, I'm NOT the previous, "+
											 " SMO set, and there is an ongoing restore. oldRestoringBrokerCC: " 
											 + getBrokerFromCC(oldRestoringBrokerCC));
							// There's a restore running we don't touch the previous broker or restoring broker.
							// Just update the active broker.
							m_CWADSActiveBroker = newActiveBrokerCC;
						}
						else
						{
							// Non-SMO with a restore running: populateBrokers drops the restoring
							// reference, which abandons that restore.
							if(DEBUG0) debug("ConCase 8: Locally connecting, I'm NOT the previous, " + 
											 " non-SMO set, and there is an ongoing restore. oldRestoringBrokerCC: " + 
											 getBrokerFromCC(oldRestoringBrokerCC) + " will be aborted so we can proceed with non-SMO.");
							// set myself as active and prev. cancel the current restore
							// tell everyone you're the active/prev guy now.
							populateBrokers(newActiveBrokerCC);
						}
					}
				}
				// broadcast update to neighbors
				s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
			}
			else
			{
				// remotely connected
				m_CWADSActiveBroker = newActiveBrokerCC;
				if (DEBUG0) debug("Set CWADS Active Broker to " + getBrokerFromCC(m_CWADSActiveBroker) + " used to be: " + getBrokerFromCC(oldActiveBrokerCC));
			}
		}
		else if (isRemotelyConnected())
		{	//allow null to be assigned 
			// Only the active reference is cleared. Previous and restoring are kept so a restore
			// may still finish after the remote disconnect.
			m_CWADSActiveBroker = null;
			if(DEBUG1) debug("Remotely disconnecting " + 
			" m_CWADSPreviousBroker: " + getBrokerFromCC(m_CWADSPreviousBroker));
		}
		else
		{
			// Local disconnect: active becomes null. The restoring broker is also cleared only
			// when this is a downgrade.
			m_CWADSActiveBroker = newActiveBrokerCC;
			if (SMOtoNonSMODowngrade)
				m_CWADSRestoringBroker = null;
			if(DEBUG1) debug("Locally disconnecting m_CWADSActiveBroker= " + getBrokerFromCC(m_CWADSActiveBroker) + 
			   "\n m_CWADSPreviousBroker: " + getBrokerFromCC(m_CWADSPreviousBroker));
		}

		// Mirrors the final previous and restoring ids into the subscription, writing -1 for any
		// that is null.
		if (bs != null) {
			if (m_CWADSPreviousBroker != null) {
				bs.setPreviousBrokerCID(m_CWADSPreviousBroker.getId());	
			} else {
				bs.setPreviousBrokerCID(-1L);
			}
			if (m_CWADSRestoringBroker != null) {
				bs.setRestoreToBrokerCID(m_CWADSRestoringBroker.getId());
			} else {
				bs.setRestoreToBrokerCID(-1L);
			}						
		}		
	}

	/**
	 * Collapses the triple to one broker with no restoring broker. Cases 1, 4 and 8 above use it
	 * to start fresh or abandon a restore.
	 */
	private void populateBrokers(IClientContext newActiveBrokerCC) {
		m_CWADSActiveBroker = newActiveBrokerCC;
		m_CWADSPreviousBroker = newActiveBrokerCC;
		m_CWADSRestoringBroker = null;
	}

	/**
	 * When remotely connected, blocks on the delegator's sync object until its out queue has no
	 * pending messages, or until the active broker is disconnecting or DISCONNECTED. Wakeups
	 * depend on notifyAll on that sync object. The freeze stays in place during the wait, which
	 * keeps setCWADSActiveBroker from switching brokers.
	 */
	public void waitForProxyAcks() throws InterruptedException
	{
		if (!InterbrokerHook.isSet())
			return;
		try
		{
			m_delegator.getProxyingHandle().freezeProxy();
			if (isRemotelyConnected())
			{	
				if (DEBUG0) debug("waitForProxyAcks Remotely connected!!! ");
				// Disconnecting and state are checked again after every wakeup, because a vanished
				// active broker will never send the acks being waited for.
				while( (!m_CWADSActiveBroker.isDisconnecting() ) && m_CWADSActiveBroker.getState() != DISCONNECTED )
				{
					synchronized (m_delegator.getSyncObj())
					{
						if (m_delegator.getOutQueue().countPending() > 0)
						{
							m_delegator.getSyncObj().wait();
						}
						else
							return;
					}
				}
			}
		}
		finally
		{
			m_delegator.getProxyingHandle().unfreezeProxy();
		}

	}
	
	/**
	 * Takes back messages already forwarded to the remote active broker, moves the delegator's
	 * unsent guaranteed messages into pending, then saves each one locally through saveMgram. It
	 * does nothing without the interbroker hook or when not remotely connected.
	 */
	public void saveUnsentProxyMessages()
	{
		if (!InterbrokerHook.isSet())
			return;
		try
		{
			m_delegator.getProxyingHandle().freezeProxy();
			if (isRemotelyConnected())
			{	

				// This may be called if we are restoring to the new active broker, 
				// and we become "locally connected" even though the real durable is not here.
				if (DEBUG1) debug("saveUnsectProxyMessages ... Remotely connected!!! ");

				// .. ask 'active' broker to remove any messages we forwarded to it guar queue
				Iterator unsentForwards = null;
				// The active broker's sync object is released before the delegator's is taken, so
				// the two monitors are never held together here.
				synchronized (m_CWADSActiveBroker.getSyncObj())
				{
					// ... but don't put 'em back on the out queue because we're
					// going to repeat the forward below.
					unsentForwards = m_CWADSActiveBroker.getOutQueue().removeForwardedMsgs(m_delegator.getId());
				}
				LinkedList unsentGuars = null;
				synchronized (m_delegator.getSyncObj())
				{
					// The ...pending() will move the messages into our pending Q so that we have guar-pending notifications accross the pending readdition
					unsentGuars = m_delegator.getOutQueue().saveUnsentGuarsInPending(unsentForwards);
				}
				if (unsentGuars != null)
				{
					Iterator unsent = unsentGuars.iterator();
					while(unsent.hasNext())
					{
						IMgram m = (IMgram)unsent.next();
						// The message's successor flag is passed on as the JMS redelivery flag,
						// and the message is not marked in doubt.
						saveMgram(m, m.isSuccessor(), false);
					}
				} 
			}
		}
		finally
		{
			m_delegator.getProxyingHandle().unfreezeProxy();
		}
	}
		
	/**
	 * Group members send the message back to their group subscription. Otherwise, messages that
	 * did not come from the database are announced through notifySave and then persisted by the
	 * message saver.
	 */
	private void saveMgram(IMgram m, boolean jms_redelivery, boolean inDoubt)
	{
		if (m_delegator.isGroupSubscriptionMember())
		{
			getGroupSubscriptionCC().processGroupMemberMgram(m, null, m_delegator, jms_redelivery, inDoubt, true);
		}
		else if (!m.getBrokerHandle().isFromDB())
		{
			m_delegator.notifySave(m,true);   // if the positive ack for this mgram is lost in the proxy disconnect, this will become a duplicate message to the guys who didn't ack it positively
			s_reg.getMsgSaver().save(m, m_delegator, jms_redelivery, inDoubt, true);
		}
	}

	public IClientContext getCWADSActiveBroker()
	{
		return m_CWADSActiveBroker;
	}

	/**
	 * Reverses the accounting done in send: subject acks, null acked messages and messages read
	 * from the database are skipped, and batches subtract their batch size and durable serialized
	 * length. The delegate then handles the ack.
	 */
	public final void handleNormalAck(long tracking, boolean txnCommit, IMgram ack, IMgram ackedMgram)
	{
		
		
		if (ackedMgram != null && 
			!ackedMgram.getBrokerHandle().isFromDB() &&
			(ack == null || !ack.getAckHandle().isSubjectAck()))			
		{
			int count = 1;
			int size = 0;
			
			// type 27: batch message
			if (ackedMgram.getType() == 27) {
				count = ackedMgram.getBatchHandle().getBatchSize();
				size = ackedMgram.getBatchHandle().getDurableBatchSerializedLength();
			} else {
				count = 1;
				size = ackedMgram.getBrokerHandle().getTrackedSize();
			}
			
			getDurableCCTracker().messageRemoved(count, size);
		}
		
		m_delegate.handleNormalAck(tracking, txnCommit, ack, ackedMgram);
	}
	
	/**
	 * Also drops any in-doubt proxy record for the tracking number, so an acked message no longer
	 * holds back a deferred restore.
	 */
	public IMgram removeMsgPendingAck(long tracking)
	{
		IMgram ret = m_delegate.removeMsgPendingAck(tracking);
		removeInDoubtProxyMessage(tracking);
		return ret;
	}

	/**
	 * removeMessage returns true only when the last message for that proxy is gone. For example,
	 * with tracking 7 and 9 in doubt for one proxy, removing 7 returns false, and removing 9
	 * returns true and republishes doubt status. The deferred start is checked once no proxy holds
	 * messages.
	 */
	public final void removeInDoubtProxyMessage(long tracking)
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		boolean checkStartRestore = false;
		boolean updateProxyDoubtStatus = false;
		// The decision is made inside the tracker's monitor, but the follow-up calls run after it
		// is released because they take the delegator lock or start delivery.
		synchronized (m_inDoubtProxyTracker)
		{
			updateProxyDoubtStatus = m_inDoubtProxyTracker.removeMessage(tracking);
			if (updateProxyDoubtStatus && !m_inDoubtProxyTracker.hasInDoubtMessages())
				checkStartRestore = true;
		}
		if (updateProxyDoubtStatus)
		{
			m_delegator.lock();
			try
			{
				setProxyDoubtStatus();
			}
			finally
			{
				m_delegator.unlock();
			}
		}
		if (checkStartRestore)
			checkDeferredStartDelivery();
	}

	/**
	 * Accepts the notification only when the sender is the current previous broker, or when no
	 * previous broker is set. If locally connected, this broker becomes previous and the sender
	 * becomes restoring, and neighbors are updated. Otherwise only the restoring broker is
	 * cleared. The proxy lock covers the changes, and the event is logged after the lock is
	 * released.
	 */
	public void handleNewPreviousBrokerNotification(long senderID)
		throws InterruptedException
	{
		if (DEBUG0)
			debug("handleNewPreviousBrokerNotification entering from:" + getBrokerFromCC(senderID) + " previous: " + getBrokerFromCC(m_CWADSPreviousBroker));
		m_delegator.getProxyingHandle().lockProxy();
		DurableSMOUpdateEvt evt = null;
		try{
			IClientContext newPreviousBrokerCC = null;
			try{
				newPreviousBrokerCC = AgentRegistrar.getAgentRegistrar().getClient(senderID); 
			}catch(EClientNotRegistered ecnr){
				BrokerComponent.getComponentContext().logMessage(ecnr, Config.WARNING);
				return;
			}
	
			if(m_CWADSPreviousBroker != null &&
			   m_CWADSPreviousBroker.getId() != senderID){ // it is not my previous? return;
				if (DEBUG0)
					debug("Ignoring new previous broker notification from: " + getBrokerFromCC(newPreviousBrokerCC) + " because it is not our previous");
				return;
			}

			// in all other cases the previous is the senderID
			// if the sender is local we need to assert I'm the previous by not specifying any restoring broker
			m_CWADSRestoringBroker = null;
			if(isLocallyConnected()){
				m_CWADSPreviousBroker = m_delegator;
				m_CWADSRestoringBroker = newPreviousBrokerCC;
			}
			// -1L stands for "no broker" in both the event and the subscription.
			long previousId = (m_CWADSPreviousBroker != null) ? m_CWADSPreviousBroker.getId() : -1L;
			long restoringId = (m_CWADSRestoringBroker != null) ? m_CWADSRestoringBroker.getId() : -1L;
			evt = new DurableSMOUpdateEvt(m_delegator.getId(), previousId, restoringId);
			BrokerSubscription bs = getDurableBrokerSubscription();
			if (bs != null) {
				bs.setPreviousBrokerCID(previousId);
				bs.setRestoreToBrokerCID(restoringId);
			}
			if(isLocallyConnected()){
				DurableClientContext.s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
			}
		}finally{
			m_delegator.getProxyingHandle().unlockProxy();
		}
		if (evt != null)
			AgentRegistrar.getAgentRegistrar().logDurableSubscriptionSMOUpdate(true,
					m_delegator, evt);			
	}

	/**
	 * Acts only for SMO subscriptions. It sends the new previous broker notification and, if a
	 * restoring broker is set, clears it through the delegator so the subscription's restoring id
	 * is reset to -1. It then wakes waitForRemoteRestoreDone and broadcasts a CWADS update when
	 * local. The SMO update event is logged after the delegator's monitor is released.
	 */
	public void handleRemoteRestoreDone() throws InterruptedException {
		// this is only called when this durable's previous broker is from remote and 
		// some restore is running and must tell everyone about the new msging broker
		if(DEBUG0) 	debug("handleRemoteRestoreDone called");
		boolean logDurableSMOUpdateEvt = false;
		synchronized (m_delegator.getSyncObj()) { // interlock for restore start.... 
			BrokerSubscription bs = getDurableBrokerSubscription();
			if (bs != null && bs.getDurableStrictMessageOrder()) {
				s_reg.getCWADSMsgHandler().sendNewPreviousBrokerNotification(m_delegator);
				if (m_CWADSRestoringBroker != null) { // need to send to all neighbors a CWADS_UPDATE now. 
					logDurableSMOUpdateEvt = true;
					IClientContext restoring = m_CWADSRestoringBroker;
					m_delegator.setCWADSRestoringBroker(null);
					// The notify comes after the restoring broker is cleared, so waiters that
					// check it again under m_rrdWaitLock see null and return.
					synchronized(m_rrdWaitLock) {
						m_rrdWaitLock.notifyAll();
						if (DEBUG1) {
							debug("Notifying m_rrdWaitLock handleRemoteRestoreDone()");
						}
					}					
									
					if (isLocallyConnected()) {						
						if(DEBUG1) debug("handleRemoteRestoreDone: m_CWADSRestoringBroker = " + getBrokerFromCC(restoring) + "  need to send to all neighbors a CWADS_UPDATE now.");
						s_reg.getCWADSMsgHandler().sendCWADSUpdate(m_delegator);
					} else {
						// skip restoring guy. If locally connected it's us.
						if(DEBUG1) debug("handleRemoteRestoreDone: skipping  m_CWADSRestoringBroker = " + getBrokerFromCC(restoring) + " need to send to all neighbors except restoring the CWADS_UPDATE now.");
					}
				}
			}
		}
		if (logDurableSMOUpdateEvt) {
			DurableSMOUpdateEvt evt = new DurableSMOUpdateEvt(m_delegator.getId(), 
					                           m_delegator.getCWADSPreviousBroker().getId(), -1L);
			AgentRegistrar.getAgentRegistrar().logDurableSubscriptionSMOUpdate(true,
				 m_delegator, evt);			
		}
	}

	/**
	 * A queued remote restore is removed first, then a restore that is already running is
	 * cancelled in the delegate.
	 */
	public void cancelMsgRestore()
	{
		s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator); // from the queue. 
		//it must have been dqueued if it was running
		// cancel the existing restore
		m_delegate.cancelMsgRestore(); // if the msg restore task had started it will die soon.
	}
	
	public boolean redirectToProxy()
	{
		return m_sendingLive;
	}

	/**
	 * A null subscription cancels any queued remote restore and returns false. For non-SMO
	 * subscriptions with the interbroker hook set, delivery is deferred while messages are in
	 * doubt, and started live while only proxies are in doubt. Otherwise the delegate starts
	 * delivery. An interrupt while flushing doubt status reports the remote restore done and
	 * returns false.
	 */
	public boolean startDelivery(Envelope req)
	{
		if (DEBUG1)
		debug("start delivery called.");
		BrokerSubscription bs = getDurableBrokerSubscription();
		if (bs == null) {
			s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator); 
			return false;
		}
		// Non-SMO local start is broadcast here, while SMO start is broadcast from setState on
		// entering INIT_RESTORE.
		if(InterbrokerHook.isSet() &&
		   !bs.getDurableStrictMessageOrder() && isLocallyConnected()){
		   if(DEBUG0) debug(" non-SMO and locally connected so must propagate CWADS_STARTDELIVERY to everyone.");
		   AgentRegistrar.getAgentRegistrar().getCWADSMsgHandler().sendCWADSStartDelivery(this);
		}
		try
		{
			flushProxyDoubtStatus();
		}
		catch (InterruptedException ie)
		{
			s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
			return false;
		}

		if (InterbrokerHook.isSet() && !bs.getDurableStrictMessageOrder()){
			synchronized (m_inDoubtProxyTracker)
			{
				// Outer synchronized blocks and the tracker's synchronized methods share this one
				// monitor, so the flags and the in-doubt tables are read and changed consistently.
				if (!m_inDoubtProxyTracker.okToStartDelivery())
				{
					m_restoreDeferred = true;
					m_restoreDeferredForProxyAcks = true;
				}
				// The flag may still be set from an earlier call, in which case delivery stays
				// deferred even though okToStartDelivery now passes.
				if (m_restoreDeferredForProxyAcks)
				{
					s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
					return true;
				}
				// Proxies are in doubt but no messages are, so restore stays deferred while the
				// delegate is put straight into STARTED for live delivery.
				if (m_inDoubtProxyTracker.hasInDoubtProxies())
				{
					m_restoreDeferred = true;
					trySwitchLive(new IStateSwitcher()
					{
						public void doStateChangeOp(Object arg)
						{
							synchronized (m_delegate.getSyncObj())
							{
								m_delegate.setState(STARTED);
								m_delegate.getSyncObj().notifyAll();
							}
						}
					},
								  null);
					s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
					return true;
				}
					
			}
		}
		return m_delegate.startDelivery(req);
	}

	/**
	 * Clears both deferral flags and cancels any queued remote restore. When remotely connected,
	 * it stops the delegate and resets m_sendingLive under the dispatch switch lock, while holding
	 * the publish dispatch lock. If the stream was live, it waits for in-flight dispatches on both
	 * contexts and pushes a last message notification to the active broker, pairing with the first
	 * message notification sent when going live.
	 */
	public void stopDelivery()
	{
		if (InterbrokerHook.isSet())
		{
			try
			{
				synchronized (m_inDoubtProxyTracker)
				{
					m_restoreDeferred = false;
					m_restoreDeferredForProxyAcks = false;
				}
				s_reg.getRemoteRestoreManager().cancelRemoteRestore(m_delegator);
				m_delegator.getProxyingHandle().freezeProxy();
				if (isRemotelyConnected())
				{	
					try
					{
						s_reg.getMsgProc().lockPubDispatch();
		
						boolean sendNotification = false;
						//cancel delivery.
						m_delegator.cancelMsgRestore(); //just in case.
						synchronized (m_dispatchSwitchLock)
						{
							if (DEBUG0) debug("Stopping delivery.");
							m_delegate.stopDelivery();
							if (m_sendingLive)
							{
								if (DEBUG0) debug("resetting sending live flag.");
								m_sendingLive = false;
								sendNotification = true;
							}
						}
						
						if (sendNotification)
						{
							// Waiting first means the notification is queued after every message
							// already being dispatched.
							m_CWADSActiveBroker.waitForPubDispatches();
							m_delegator.waitForPubDispatches();
							if (DEBUG0) debug("Sending last message notification");
							m_CWADSActiveBroker.sendPriorityPush(
								MgramFactory.getMgramFactory().buildLastMessageNotification(m_delegator.getId()),
								0, 9);
						}
					}
					finally
					{
						s_reg.getMsgProc().unlockPubDispatch();
					}
	
				}
				else
				{
					m_delegate.stopDelivery();
				}
			}
			finally
			{
				m_delegator.getProxyingHandle().unfreezeProxy();
			}
		}
		else
		{
			m_delegate.stopDelivery();
		}

	}

	public IClientContext getCWADSPreviousBroker()
	{
		return m_CWADSPreviousBroker;
	}
	
	/**
	 * Also mirrors the new previous broker's id into the subscription, or -1 when it is null.
	 */
	public void setCWADSPreviousBroker(IClientContext prevBroker)
	{
		if (DEBUG0) debug("Setting previous broker to : " + getBrokerFromCC(prevBroker) 
					      + "\n current value prev broker is: " 
						  + getBrokerFromCC(m_CWADSPreviousBroker));
		m_CWADSPreviousBroker = prevBroker;
		BrokerSubscription bs = getDurableBrokerSubscription();
		if(bs != null) { //may be temporarily null
			if (prevBroker != null) {
				bs.setPreviousBrokerCID(prevBroker.getId());
			} else {
				bs.setPreviousBrokerCID(-1L);
			}
		}	
	}

	/**
	 * Also mirrors the new restoring broker's id into the subscription, or -1 when it is null.
	 */
	public void setCWADSRestoringBroker(IClientContext brokercc){
		if (DEBUG0) debug("Setting restoring broker to : " + getBrokerFromCC(brokercc) 
					      + "\n current value prev broker is: " 
						  + getBrokerFromCC(m_CWADSRestoringBroker));
		m_CWADSRestoringBroker = brokercc;
		BrokerSubscription bs = getDurableBrokerSubscription();
		if(bs != null){ //may be temporarily null
			if (brokercc != null) {
				bs.setRestoreToBrokerCID(brokercc.getId());
			} else {
			    //reset
				bs.setRestoreToBrokerCID(-1L);	
			}
		}		
	}

	/**
	 * After the delegate's recovery, a resumable durable with interbroker support gets this broker
	 * as its active one, so isLocallyConnected returns true until told otherwise.
	 */
	public final void recoveryComplete()
	{
		if (DEBUG1) debug("Recovery Complete start isResumable: " + m_delegator.isResumable() + 
						  "active: " + getBrokerFromCC(m_CWADSActiveBroker) + 
						  " previous: " + getBrokerFromCC(m_CWADSPreviousBroker) +
						  " restoring: " + getBrokerFromCC(m_CWADSRestoringBroker) +
						  " state: " + m_delegator.getState());
		m_delegate.recoveryComplete();
		//reset active broker to local on server start.
		if (m_delegate.isResumable() && Config.ENABLE_INTERBROKER)
			m_CWADSActiveBroker = m_delegator;		
		if (DEBUG1) debug("Recovery Complete end: isResumable: " + m_delegator.isResumable() + 
						  "active: " + getBrokerFromCC(m_CWADSActiveBroker) + 
						  " previous: "  + getBrokerFromCC(m_CWADSPreviousBroker) +
						  " restoring: " + getBrokerFromCC(m_CWADSRestoringBroker) +
						  " state: " + m_delegator.getState());
	}
	
	//used for resumed connections that are preempted.
    public void resumePreempted() {
		// setCWADSActiveBroker waits for freezes to drain and needs the proxy lock held, so it
		// runs between lockProxy and unlockProxy.
		if (Config.ENABLE_INTERBROKER && m_delegate.isResumable()) {
			try {
				lockProxy();
				/*
				 * We would like to not do this in a no-longer resumable connection that is being
				 * preempted. However, there seems to be no informaiton that currently allows us to
				 * make that distinction between a resumable connection being preempted and a resumable
				 * connection that is becoming non-resumable because it is responding to a non-timeout disconnect.
				 */  
				setCWADSActiveBroker(null, false);				
			} finally {
				unlockProxy();
			}
		}		
		m_delegate.resumePreempted();
    }
    
	/**
	 * Setting the flag also clears the delegator's disconnecting flag. finalRemoteRestoreComplete
	 * returns the flag and resets it.
	 */
	public void setDisconnectAfterFinalRemoteRestore(boolean flag)
	{
		m_disconnectAfterFinalRemoteRestore = flag;
		if (flag)
			m_delegator.setDisconnecting(false);
	}

	public boolean getDisconnectAfterFinalRemoteRestore()
	{
		return m_disconnectAfterFinalRemoteRestore;
	}
	
	public IClientContext getCWADSRestoringBroker(){
		return m_CWADSRestoringBroker;
	}

	/**
	 * Returns an int chosen by the delegator's state. UNREGISTERED gives 2. DISCONNECTED and
	 * PENDING_RECONNECT give 2 for discardable messages and 1 otherwise. STARTED forwards to the
	 * active broker and gives 0. FINAL_RESTORE drops discardable messages (2), forwards non-stop
	 * ones (0), and puts the rest on the wait queue (0). The remaining listed states go to the
	 * tail checks, and any other state throws.
	 */
	public int forward(IMgram m,
			            Label opts,
			            PublishLimiter pubLimiter)
	{	
		if(DEBUG) debug("Forwarding message: GUAR="+ m.getGuarenteedTrackingNum() + 
					    "STATE=" + m_delegator.getState() + " CWADSAct State=" + m_CWADSActiveBroker.getState());
		switch (m_delegator.getState())
		{
			case UNREGISTERED:
				return 2;
			case DISCONNECTED:
			case PENDING_RECONNECT:
				if (m.isDiscardable())
					return 2;
				return 1;
			case STOPPED:
			case INIT_REMOTE_RESTORE:
			case FINAL_REMOTE_RESTORE:
			case RESTORING_BROKER_STARTED:
			{
				if (DEBUG) debug("forwading message GUAR=" + m.getGuarenteedTrackingNum()
					 + " STATE= " + m_delegator.getState() + " active broker " +
					 getBrokerFromCC(m_CWADSActiveBroker) + " State=" + m_CWADSActiveBroker.getState());
				break;
			}
			case INIT_RESTORE:
				break;
			case FINAL_RESTORE:
			{
				if (m.isDiscardable())
				{
					if (DEBUG1)
						debug("Discarding mgram in FINAL_RESTORE, GUAR=" + m.getGuarenteedTrackingNum());
					return 2;
				}
				if (opts.isNonStop())
				{
					synchronized(m_CWADSActiveBroker.getSyncObj())
					{
						proxyForwardInternal(m, null);
					}
					return 0;
				}

				// we are in the final restore stage
				// enqueue in wait queue
				if (DEBUG) debug("Adding message to wait queue in forward GUAR=" + m.getGuarenteedTrackingNum());
				try
				{
					if (CALLBACK)
						callback("DurableClientContext", 
							201, new Object[] { m_CWADSActiveBroker.getConnection(), m } );
					// Messages held on the wait queue here are later handed on by
					// releaseWaitQueue.
					m_delegate.getOutQueue().enqueueWait(m, pubLimiter);
				}
				catch (EDuplicateKey edk)
				{
					Throwable t = new EAssertFailure(this + ": Duplicate message enqueue attempt on wait queue!");
					BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
				}
				return 0;
			}
			case STARTED:
			{
				if (DEBUG) BrokerComponent.getComponentContext().logMessage(this + ": forwarding message. STATE=STARTED, GUAR=" + m.getGuarenteedTrackingNum(), Config.INFO);
				synchronized (m_CWADSActiveBroker.getSyncObj())
				{
					proxyForwardInternal(m, pubLimiter);
				}
				return 0;
			}
			default:
				throw new EAssertFailure("Invalid state for forward attempt: " + m_delegator.getState());
	
		}
		// Tail for STOPPED, INIT_RESTORE and the remote restore states: non-stop messages are
		// forwarded at once (0), discardable ones give 2, and anything else gives 3.
		if (opts.isNonStop())
		{
			synchronized(m_CWADSActiveBroker.getSyncObj())
			{
				proxyForwardInternal(m, null);
			}
			return 0;
		}
		if (m.isDiscardable())
		{
			return 2;
		}
		if (DEBUG) debug(this + " Deferring msg: GUAR=" + m.getGuarenteedTrackingNum());
		return 3;
	}

	/**
	 * A message has been restored to a durable whose guar-active
	 * broker is not this broker. 
	 * 
	 * @throws EDuplicateKey May be thrown if the enqueue fails because of a programming error.
	 * @return true if the message is internally accepted for forward.  If isGuarenteed() == true and true is returned,
	 * you may not do anything else with the message.  It is an invocieble called back to the MsgSaver.
	 */
	public boolean forwardRestored(IMgram msg)
		throws InterruptedException, EDuplicateKey
	{
		// Forwards only when the interbroker hook is set, the durable is remotely connected and
		// inRestoringState holds. A group member hands the message back to its group instead of
		// forwarding, and true is returned in both cases.
		if (InterbrokerHook.isSet() && isRemotelyConnected() && inRestoringState())
		{
			if (DEBUG) debug("Forwarding Restored Message: GUAR: " + msg.getGuarenteedTrackingNum() + " PROXY=" +
							 getBrokerFromCC(m_CWADSActiveBroker));
			GroupSubscriptionClientContext groupcc = m_delegate.getGroupSubscriptionCC();
			if (groupcc != null)
			{
				if (DEBUG_UNEXPECTED)
					debug("Sending forward restored message back to group: " + msg.getGuarenteedTrackingNum());
				groupcc.processGroupMemberMgram(msg, null, m_delegator, false, false, false);
			}
			else
			{
				synchronized(m_CWADSActiveBroker.getSyncObj())
				{
					if (CALLBACK)
						callback("DurableClientContext", 200, 
							new Object[] {m_CWADSActiveBroker.getConnection(), msg});
					proxyForwardInternal(msg, null);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The four restore states count only while the active broker is connected and not
	 * disconnecting. This ends waits and forwards once the remote side goes away.
	 */
	private final boolean inRestoringState()
	{
		switch(m_delegator.getState())
		{
			case INIT_REMOTE_RESTORE:
			case FINAL_REMOTE_RESTORE:
			case INIT_RESTORE:
			case FINAL_RESTORE:
				if (m_CWADSActiveBroker.isDisconnecting() || !m_CWADSActiveBroker.isConnected())
					return false;
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * When remotely connected, waits in two stages: first on the delegate's sync object for room
	 * in its pending guaranteed queue, then on the active broker's sync object for room in its
	 * forward queue. Each loop returns false as soon as the durable leaves a restoring state, and
	 * wakeups depend on notifyAll on those objects. Otherwise the delegate decides.
	 */
	public final boolean waitForRestoreSpace(IMgram m)
		throws InterruptedException	
	{
		if (InterbrokerHook.isSet() &&
			isRemotelyConnected())
		{
			try
			{
				synchronized(m_delegate.getSyncObj())
				{
					while (!m_delegate.getOutQueue().hasRoomForPendingGuar(m))
					{
						if (!inRestoringState())
							return false;
						m_waitingForRestoreSpace = true;
						m_delegate.getSyncObj().wait();
					}
				}
			}
			finally
			{
				// Cleared in finally, so an interrupt does not leave the activity tracker
				// believing the wait is still going on.
				m_waitingForRestoreSpace = false;
			}
			try
			{
				synchronized(m_CWADSActiveBroker.getSyncObj())
				{
					while (!m_CWADSActiveBroker.getOutQueue().hasRoomForForward(m))
					{
						if (!inRestoringState())
							return false;
						m_waitingForRestoreSpace = true;
						m_CWADSActiveBroker.getSyncObj().wait();
					}
				}
			}
			finally
			{
				m_waitingForRestoreSpace = false;
			}
			return true;
		}
		return m_delegate.waitForRestoreSpace(m);
	}


	public boolean isWaitingForRestoreSpace()
	{
		return m_waitingForRestoreSpace ||
			m_delegate.isWaitingForRestoreSpace();
	}

	
	/**
	 * Callers hold the active broker's sync object. A non-atomic batch is broken into its
	 * sub-messages and each is forwarded separately, while an atomic batch goes as one message.
	 * The message is wrapped as a single-target message built with the delegate's id. A message
	 * without a subject is logged and not forwarded.
	 */
	private void proxyForwardInternal(IMgram msg, PublishLimiter pubLimiter)
	{
		// non-atomic batches (type 27) are forwarded message by message
		if (msg.getType() == 27 &&
			!msg.getBatchHandle().isAtomic())
		{
			Iterator it = msg.getBatchHandle().getBatchIterator();
			while (it.hasNext())
			{
				IMgram subMgram = (IMgram)it.next();
				proxyForwardInternal(subMgram, pubLimiter);
			}
			return;
		}
		IMgram fwdMsg = MgramFactory.getMgramFactory().buildSingleTargetMessage(m_delegate.getId(), msg);
    	if (!msg.hasSubject())
    	{
    	BrokerComponent.getBrokerComponent();
    		BrokerComponent.logMessage("Unable to forward message without subject: " +
    								MgramTrace.diagnosticString("DurableClientContext", null, msg),
    								new EAssertFailure("Unable to forward message without subject"),
    								BrokerComponent.getLevelWarning());
    	}
    	else
    	{
    		if (msg.getSubject().isMultiSubject())
    		{
    			// A filter registered under this durable's filter id is copied under the active
    			// broker's filter id so the remote side filters the same way.
    			ISubjectFilter sf = msg.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
    			if (sf != null)
    			{
    				fwdMsg.getBrokerHandle().addSubjectFilter(m_CWADSActiveBroker.getSubjectFilterId(), sf);
    			}
    		}
    		if (DEBUG) debug("Enqueueing forwarded msg GUAR=" + msg.getGuarenteedTrackingNum() + " PROXY=" + getBrokerFromCC(m_CWADSActiveBroker));
    		// A guaranteed message is recorded as pending on the delegator's out queue before the
    		// forward is enqueued. A duplicate key means it is already pending and is ignored.
    		if (msg.isGuarenteed())
    		{
    			try{ 
    				m_delegator.getOutQueue().setFwdGuarMsgPending(msg, pubLimiter); 
    			}catch(EDuplicateKey key){}
    		}
    		m_CWADSActiveBroker.getOutQueue().enqueueForward(fwdMsg, pubLimiter);
    		// With no connection, the forward stays enqueued and no sender is woken.
    		AgentConnection conn = m_CWADSActiveBroker.getConnection();
    		if (conn != null)
    			conn.getAgentSender().notifyEnqueue(m_CWADSActiveBroker);
    	}
	}

	/**
	 * Under the delegator's sync object, marks the message as targeted and sends its ack to this
	 * durable's id.
	 */
	public void rcvdSingleTargetMsg(IMgram msg) 
	{
		synchronized (m_delegator.getSyncObj())
		{
			long sender = msg.getBrokerHandle().getSenderID();
			if (isProxyRestoreComplete(sender))
			{
				// I don't think I need this verification..
			}
			// force the redirect to the sender.
			msg.getBrokerHandle().setTargeted(true);
			msg.getBrokerHandle().setRedirectAckTarget(m_delegator.getId());
		}
	}
	/**
	 * The delegate's restoreComplete runs inside trySwitchLive, so the live switch and the state
	 * change happen together. The remote restore manager is told the restore is done afterwards in
	 * every case.
	 */
	public void restoreComplete(MsgRestorePos pos)
	{
		if (DEBUG1) debug("restore complete.");
		trySwitchLive(new IStateSwitcher()
		{
			public void doStateChangeOp(Object arg)
			{
				m_delegate.restoreComplete((MsgRestorePos)arg);
			}
		},
				      pos);
		s_reg.getRemoteRestoreManager().remoteRestoreDone(m_delegator);
	}
	
	/**
	 * Without the interbroker hook, or when not remotely connected, it only runs the switcher.
	 * When remotely connected, the switcher runs under the dispatch switch lock while the proxy is
	 * frozen and publish dispatch is locked. If the active broker is STARTED and the stream is not
	 * yet live, it marks it live and, after dispatches drain, pushes a first message notification.
	 */
	private void trySwitchLive(IStateSwitcher switcher, Object arg)
	{
		if (InterbrokerHook.isSet())
		{
			try
			{
				m_delegator.getProxyingHandle().freezeProxy();
				if (isRemotelyConnected())
				{	
					try
					{
						s_reg.getMsgProc().lockPubDispatch();
		
						if (DEBUG1) debug("Attempting to go live.");
						boolean sendNotification = false;
						synchronized (m_dispatchSwitchLock)
						{
							// For example, if the active broker is still STOPPED, nothing is sent
							// now, and notifyProxyRestoreComplete can send the notification later.
							if ( (m_CWADSActiveBroker.getState() == STARTED) && !m_sendingLive)
							{
								m_sendingLive = true;
								sendNotification = true;
							}
							else
							{
								if (DEBUG1) debug("Switch to live deferred.... active state: " +
									m_CWADSActiveBroker.getState() + ", sendingLive: " + m_sendingLive);
							}
							switcher.doStateChangeOp(arg);
						}
						if (sendNotification)
						{
							m_delegate.waitForPubDispatches();
							m_CWADSActiveBroker.waitForPubDispatches();
							if (DEBUG1)
								BrokerComponent.getComponentContext().logMessage(this + " restore complete. Sending first message notification",
							 Config.INFO);
							m_CWADSActiveBroker.sendPriorityPush(
								MgramFactory.getMgramFactory().buildFirstMessageNotification(m_delegator.getId()),
								0, 9);
						}
					}
					finally
					{
						s_reg.getMsgProc().unlockPubDispatch();
					}
	
				}
				else
				{
					switcher.doStateChangeOp(arg);
				}
			}
			finally
			{
				m_delegator.getProxyingHandle().unfreezeProxy();
			}
		}
		else
		{
			switcher.doStateChangeOp(arg);
		}
	}

	/**
	 * The other path for going live, used when a proxy finishes its restore: if this durable is
	 * STARTED and not yet live, it marks it live and pushes the first message notification to the
	 * active broker. Testing m_sendingLive under the same lock as trySwitchLive means only one of
	 * the two sends it.
	 */
	public void notifyProxyRestoreComplete(IClientContext proxy)
	{
		boolean sendNotification = false;
		synchronized (m_dispatchSwitchLock)
		{
			if ( (m_delegator.getState() == STARTED) && !m_sendingLive)
			{
				m_sendingLive = true;
				sendNotification = true;
			}
		}
		
		if (sendNotification)
		{
			if (DEBUG)
				BrokerComponent.getComponentContext().logMessage(this + " proxy restore complete ... sending FIRST_MSG_NOTIFICATION to " + proxy,
					 Config.INFO);
			m_delegator.waitForPubDispatches();
			if (DEBUG1) debug("Sending first message notification");
			m_CWADSActiveBroker.sendPriorityPush(
				MgramFactory.getMgramFactory().buildFirstMessageNotification(m_delegator.getId()),
				0, 9);
		}

	}

	/**
	 * When remotely connected, onlyFromRemote=false empties the whole pending reconnect map, while
	 * true walks the live iterator and takes only messages that came from a remote broker. Each
	 * released message becomes a successor clone and is returned to the group or forwarded to the
	 * active broker. Otherwise the delegate handles it.
	 */
	public void releasePendingReconnectGuars(boolean onlyFromRemote)
	{
		if (InterbrokerHook.isSet())
		{
			if (isRemotelyConnected())
			{
				Iterator prGuars = null;
				if (!onlyFromRemote)
				{
					prGuars = m_delegator.getOutQueue().clearPendingReconnectGuars().values().iterator();
				}
				else
				{
					prGuars = m_delegator.getOutQueue().getPendingReconnectGuars();
				}
	
				IMgram m = null;
				ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
				GroupSubscriptionClientContext groupcc = m_delegator.getGroupSubscriptionCC();
	
				while(prGuars.hasNext())
				{
					m = (IMgram)prGuars.next();
					if (onlyFromRemote && !m.getBrokerHandle().isFromRemoteBroker())
					{
						if (DEBUG1)
							debug("Skipping release of non remote message during full release.");
						continue;
					}
					// Removing through the iterator before forwarding keeps the message from being
					// released a second time.
					prGuars.remove();
					m = dm.makeSuccessorClone(m);
					if (groupcc != null)
					{
						if (DEBUG_UNEXPECTED)
							debug("Sending forward PRQ message back to group: " + m.getGuarenteedTrackingNum());
						groupcc.processGroupMemberMgram(m, null, m_delegator, false, false, false);
					}
					else
					{
						synchronized (m_CWADSActiveBroker.getSyncObj())
						{
							if (DEBUG1) debug("releasePendingReconnectGuars straight to active's proxy when remotely connected " +
									     "guarTrkNum: " + m.getGuarenteedTrackingNum() + " released from PRQ, succ="+m.isSuccessor() + " " +
						                 "senderID " + m.getBrokerHandle().getSenderID());
							proxyForwardInternal(m, null);
						}
					}
				}
			}
			else
			{
				m_delegate.releasePendingReconnectGuars(onlyFromRemote);
			}
		}
		else
		{
			m_delegate.releasePendingReconnectGuars(onlyFromRemote);
		}
	}

	/**
	 * When remotely connected, empties the wait queue filled by forward in FINAL_RESTORE, handing
	 * each message in dequeue order to the group or to the active broker. Otherwise the delegate
	 * releases its own queue.
	 */
	public void releaseWaitQueue()
	{
		if (InterbrokerHook.isSet())
		{
			if (isRemotelyConnected())
			{
				PriorityQueue waitQ = m_delegator.getOutQueue().clearWaitQueue();
				IMgram m = null;
				GroupSubscriptionClientContext groupcc = m_delegator.getGroupSubscriptionCC();
				while (waitQ.getEnqueued() > 0)
				{
					m = (IMgram)waitQ.dequeue();
					if (groupcc != null)
					{
						if (DEBUG_UNEXPECTED)
							debug("Sending forwarded wait q message back to group: " + m.getGuarenteedTrackingNum());
						groupcc.processGroupMemberMgram(m, null, m_delegator, false, false, false);
					}
					else
					{
						synchronized(m_CWADSActiveBroker.getSyncObj())
						{
							proxyForwardInternal(m, null);
						}
					}
				}
			}
			else
			{
				m_delegate.releaseWaitQueue();
			}
		}
		else
		{
			m_delegate.releaseWaitQueue();
		}	
	}

	/**
	 * Priority pushes go to the remote active broker when remotely connected, otherwise to the
	 * delegate.
	 */
	public void sendPriorityPush(IMgram msg, int prio, int pushPrio)
	{
		if (isRemotelyConnected())
		{
			if (DEBUG1) debug("Set priority push on m_CWADSActiveBroker: " + getBrokerFromCC(m_CWADSActiveBroker));
			m_CWADSActiveBroker.sendPriorityPush(msg, prio, pushPrio);
		}
		else
		{
			if (DEBUG1) debug("Set priority push on m_delegate: " + getBrokerFromCC(m_delegate));
			m_delegate.sendPriorityPush(msg, prio, pushPrio);
		}
	}

	/**
	 * For a non-group durable, an untargeted non-system message from a neighbor broker is accepted
	 * only if that neighbor is in m_liveInboundProxies. Otherwise false is returned and the
	 * message is not delivered.
	 */
	public boolean prepareToSend(IMgram mg,
								 Label label,
								 boolean targeted,
								 long dispatchId, 
								 ISubject matchSubject)
	{
		if (!m_delegate.isGroupSubscriptionMember() && !targeted &&
				InterbrokerHook.isSet() &&
				InterbrokerHook.isNeighbor(mg.getBrokerHandle().getSenderID()) &&
				!SessionConfig.isSystemSubject(mg.getSubject()))
		{
			synchronized (m_liveInboundProxies)
			{
				if (m_liveInboundProxies.contains(new Long(mg.getBrokerHandle().getSenderID())))
				{
					
				}
				else
				{
					if (DEBUG)
						debug("Dropping message from unrestored proxy client: GUAR=" + mg.getGuarenteedTrackingNum());
					return false;
				}
			}
		}
		if (CALLBACK)
			callback("DurableClientContext", 202, new Object[] { m_delegate, mg } );
		return m_delegate.prepareToSend(mg, label, targeted, dispatchId, matchSubject);
	}

	public void onInboundProxyDisconnect(IClientContext inboundProxy)
	{
		// Removing the proxy from the live set first makes prepareToSend drop anything more that
		// arrives from it.
		m_delegator.getProxyingHandle().removeLiveInboundProxy(inboundProxy.getId());
		// this is the only place that we can be sure that any later delivery task cannot include this inbound proxy
		// thus it is okay to remove it from the started proxies HashSet --- this is different from the similar
		// situation with DurableDurableCCWrapper only because Durable subscriptions always have only 1 delivery
		// task thread. 
		m_delegator.getProxyingHandle().removeStartedInboundProxy(inboundProxy.getId());
	}
    
	public void addStartedInboundProxy(long clientID)
	{
		synchronized (m_startedInboundProxies)
		{
			m_startedInboundProxies.add(new Long(clientID));
		}
	}
		
	/**
	 * removeAndNotify calls notifyAll, so it must run while holding the set's monitor, which this
	 * block provides.
	 */
	public void removeStartedInboundProxy(long clientID)
	{
		synchronized(m_startedInboundProxies)
		{
			if (DEBUG1)
				debug("Removing started inbound proxy: ID=" + getBrokerFromCC(clientID));
			HashSet sip = m_startedInboundProxies;
			removeAndNotify(sip, clientID);
		}

	}

	public void addLiveInboundProxy(long clientID)
	{
		synchronized(m_liveInboundProxies)
		{
			if (DEBUG1) debug("adding restored proxy client: " + getBrokerFromCC(clientID));
			m_liveInboundProxies.add(new Long(clientID));
		}	
	}

	public void removeLiveInboundProxy(long clientID)
	{
		synchronized(m_liveInboundProxies)
		{
			if (DEBUG1)
				debug("removing restored proxy client: " + getBrokerFromCC(clientID));
			removeAndNotify(m_liveInboundProxies, clientID);
		}
	}

	/**
	 * Wakes everyone waiting on the given set once it becomes empty. Both callers hold that set's
	 * monitor, which notifyAll needs.
	 */
	private void removeAndNotify(HashSet m_liveInboundProxies, long clientID)
	{
		m_liveInboundProxies.remove(new Long(clientID));
		if (m_liveInboundProxies.isEmpty())
			m_liveInboundProxies.notifyAll();
	}


	/**
	 * Walks the delegator's subscriptions while holding their monitor and stops at the first one
	 * with a selector.
	 */
	public BrokerSubscription getSelectorSubscription()
	{
		BrokerSubscription sub = null;
		
		synchronized (m_delegator.getSubscriptions()) {
			for (Enumeration subs = m_delegator.getSubscriptions().elements(); subs.hasMoreElements();)
			{
				sub = (BrokerSubscription)subs.nextElement();
				if (sub.hasSelector())
					break;
			}
		}
		return sub;
	}

	public boolean isProxyRestoreComplete(long clientID)
	{
		boolean contains;
		synchronized(m_liveInboundProxies)
		{
			contains = m_liveInboundProxies.contains(new Long(clientID));
		}
		return contains;
	}

	public String toString()
	{
		return "DurableCCWrapper for: " + m_delegate;
	}

	/**
	 * The field is read once into a local so both tests see the same value even if another thread
	 * changes it. Both this and isRemotelyConnected are false when there is no active broker.
	 */
	private final boolean isLocallyConnected(){
		IClientContext activeCC = m_CWADSActiveBroker; // we could be in the middle of restoring from a diff broker
		// active broker tells me where the messages are coming from
		return (activeCC != null &&
				activeCC.getId() == m_delegator.getId());
	}

	private boolean isRemotelyConnected(){
		IClientContext activeCC = m_CWADSActiveBroker; // we could be in the middle of restoring from a diff broker
		// active broker tells me where the messages are coming from
		return (activeCC != null &&
				activeCC.getId() != m_delegator.getId());
	}
	
	private boolean isPreviousBroker(){
		IClientContext previousCC = m_CWADSPreviousBroker;
		return (previousCC != null &&
				previousCC.getId() == m_delegator.getId());
	}	

	/**
	 * Only a non-proxy disconnect with the interbroker hook set does work here. The loop waits
	 * while the active proxy is disconnecting and while any proxy is disconnecting, then checks
	 * again under the proxy lock. It returns null when there is no active broker or it is local,
	 * and returns the proxy once that proxy accepts the disconnect and this durable is
	 * unregistered from it. Otherwise it goes round again, and interrupts are only restored at the
	 * end.
	 */
	public IClientContext preDisconnect(boolean proxyDisconnect)
	{	
		if (!InterbrokerHook.isSet())
			return null;
		
		if (proxyDisconnect)
		{
			return null;
		}
		else
		{
			IClientContext proxy = null;
			boolean interrupted = false;
			
			try
			{
				for(;;)
				{
					proxy = getCWADSActiveBroker();
					if (proxy != null && proxy.getProxyHandle() != null)
					{
						synchronized(proxy.getSyncObj())
						{
							if (proxy.isDisconnecting())
							{	
								if (DEBUG0) debug("Waiting for proxy disconnect " + getBrokerFromCC(proxy));
								// A single wait, after which the loop starts over and reads the
								// active broker again.
								try { proxy.getSyncObj().wait(); } catch (InterruptedException ex) { interrupted = true; }
							}
						}
					}
	
					synchronized(m_disconnectingProxies)
					{
						while (!m_disconnectingProxies.isEmpty())
						{
							try
							 { if (DEBUG0) debug("Waiting on disconnecting proxies " + getBrokerFromCC(proxy)); m_disconnectingProxies.wait(); } catch (InterruptedException ex) { interrupted = true; }
						}
					}
					lockProxy();
					try
					{
						proxy = getCWADSActiveBroker();
						if (proxy == null || isLocallyConnected())
							return null;
						
						if (proxy != null && proxy.getProxyHandle() != null)
						{
								if (proxy.getProxyHandle().prepareProxyingDisconnect(getProxyingHandle()))
							{
								proxy.getProxyHandle().registerDisconnectNotication(getProxyingHandle());
								proxy.getProxyHandle().proxyUnregister(m_delegator);
								return proxy;
							}
						}
					}
					finally
					{
						unlockProxy();
					}
				}
			}
			finally
			{
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}

	}

	/**
	 * Stops disconnect notifications only when no messages remain in doubt with that proxy, so it
	 * keeps notifying while doubt is open. It then tells the proxy the disconnect is complete.
	 */
	public void postDisconnect(boolean proxyDisconnect, IClientContext proxy)
	{
		if (!InterbrokerHook.isSet())
			return;

		if (proxy == null)
			return;
	
		boolean unregister = false;
		if(!m_inDoubtProxyTracker.hasInDoubtMessages(proxy))
			unregister = true;
		if (unregister)
			proxy.getProxyHandle().unregisterDisconnectNotication(getProxyingHandle());
		proxy.getProxyHandle().proxyingDisconnectComplete(getProxyingHandle());
	}
	
	public void connect(AgentConnection conn, boolean isInterbroker, short ackMode) throws EConnectFailure
	{
		// The delegate connects first. The proxy is then frozen while this durable registers with
		// a remote active broker, and a neighbor disconnect or an interrupt is turned into
		// EConnectFailure, with the interrupt status restored.
		m_delegate.connect(conn, isInterbroker, ackMode);
		freezeProxy();
		try
		{
			if (isRemotelyConnected())
			{
				try
				{
					m_CWADSActiveBroker.getProxyHandle().proxyRegister(m_delegator);
				}
				catch (ENotConnected ex)
				{	
					if (DEBUG0) debug("Proxy register failed due to Neighbor disconnect.", ex);
					throw new EConnectFailure(-1, "Proxy registration failed due to Neighbor disconnect.");
				}
				catch (InterruptedException ie)
				{
					if (DEBUG0) debug("Interrupted duiring proxy register");
					Thread.currentThread().interrupt();
					throw new EConnectFailure(-1, "Proxy registration failed due to Interrupt.");
				}
			}
		}
		finally
		{
			unfreezeProxy();
		}
	}

	public void disconnect(boolean sync)
	{
		if (DEBUG && InterbrokerHook.isSet() && m_CWADSActiveBroker == null) {
			Throwable t = new EAssertFailure("CWADS_DEBUG: disconnect with no active broker!");
			BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
		}
		
		// Captured before setCWADSActiveBroker(null) clears the active broker, because the choice
		// of notification below depends on it.
		boolean wasLocal = isLocallyConnected();
		IClientContext previousActive = null;
		m_delegator.stopDelivery();
		m_delegate.disconnect(sync);
		if (InterbrokerHook.isSet())
		{
			try 
			{
				m_delegator.getProxyingHandle().lockProxy();
				previousActive = m_delegator.getCWADSActiveBroker();
				m_delegator.setCWADSActiveBroker(null, false);
			}
			finally 
			{	
				m_delegator.getProxyingHandle().unlockProxy();
			}
			
			// A local durable broadcasts a CWADS disconnect to its neighbors. A remote one pushes
			// a delivery finished message to the former active broker unless that broker is itself
			// disconnecting. CWADS failures are logged, and the disconnect event is still logged
			// afterwards.
			try
			{
				if (wasLocal)
					s_reg.getCWADSMsgHandler().sendCWADSDisconnect(this);
				else if (previousActive != null && !previousActive.isDisconnecting())
				{
					previousActive.sendPriorityPush(
						MgramFactory.getMgramFactory().buildDeliveryFinished(m_delegator.getId()),
						0, 9);
				}
			}
			catch (EGeneralCWADSException e)
			{
				BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
			}
		}
		logDisconnect();
	}
	
	public void resume(AgentConnection conn, boolean isInterbroker, short ackMode) throws EAssertFailure, InterruptedException, EConnectionNotResumable
	{
		m_delegate.resume(conn, isInterbroker, ackMode);
	}
	
	/**
	 * If the delegate postpones the disconnect while the durable is local, neighbors are told to
	 * stop delivery.
	 */
	public boolean postponeDisconnect()
	{
		boolean result = m_delegate.postponeDisconnect();
		if (result && isLocallyConnected())
			s_reg.getCWADSMsgHandler().sendCWADSStopDelivery(this);
		return result;
	}

	/**
	 * With a local active broker, the delegate pings. When this broker is the restoring one, no
	 * ping is sent. Otherwise a ping request goes to the remote active broker, and if sending it
	 * fails, the durable is prepared for disconnect and disconnected, ignoring
	 * EClientNotRegistered.
	 */
	public void pingIfIdle(long preemptingRootID) throws InterruptedException
	{	
		if (InterbrokerHook.isSet())
		{	
			IClientContext active = m_delegator.getCWADSActiveBroker();
			if (active == null)
				return;
			IClientContext restoring = m_delegator.getCWADSRestoringBroker();

			if (active.getId() == m_delegator.getId())
				m_delegate.pingIfIdle(preemptingRootID);
			else if (restoring != null && restoring.getId() == m_delegator.getId())
			{	
				
			}
			else
			{
				try
				{
					s_reg.getCWADSMsgHandler().sendCWADSPingRequest(m_delegate.getId(), active, preemptingRootID);
				}
				catch (EGeneralCWADSException e)
				{
					try
					{
						s_reg.prepareDisconnect(m_delegate.getId());
						s_reg.disconnect(m_delegate.getId(), true, false, null);
					}
					catch (EClientNotRegistered cnr) { } 
				}
			}
		}
		else
			m_delegate.pingIfIdle(preemptingRootID);
	}

	/**
	 * Ping replies are passed to the delegate only when the active broker is local.
	 */
	public void pingReplyRcvd()
	{
		if (InterbrokerHook.isSet())
		{
			IClientContext active = m_delegator.getCWADSActiveBroker();
			if (active == null)
				return;

			if (active.getId() == m_delegator.getId())
				m_delegate.pingReplyRcvd();
			else if (active.getId() != m_delegator.getId())
			{}
		}
		else
			m_delegate.pingReplyRcvd();
	}

    public final void setDurableBrokerSubscription(BrokerSubscription bs){
		m_durableSubscription = bs;
	}

	public final BrokerSubscription getDurableBrokerSubscription(){
		return m_durableSubscription;
	}
    
	/**
	 * Tracks the last connected time: the first move into DISCONNECTED stores the current time if
	 * none is set (-1), and any other state except UNREGISTERED resets it to -1. For example,
	 * STARTED to DISCONNECTED at time T stores T, a repeated DISCONNECTED keeps T, and a later
	 * STARTED sets -1. An SMO durable that is local and enters INIT_RESTORE also broadcasts CWADS
	 * start delivery.
	 */
	public boolean setState(int currentState)
	{
		int previousState = m_delegate.getState();
		boolean result = m_delegate.setState(currentState);
		if (currentState == DISCONNECTED)
		{
			if (previousState != DISCONNECTED && 
				   m_delegator.getLastConnectedTime() == -1L)
				m_delegator.setLastConnectedTime(System.currentTimeMillis());
		}
		else if (currentState != UNREGISTERED)
			m_delegator.setLastConnectedTime(-1L);
		
		if (InterbrokerHook.isSet() &&
			currentState == INIT_RESTORE  &&
			isLocallyConnected()){
			BrokerSubscription bs = getDurableBrokerSubscription();
			if (bs != null && bs.getDurableStrictMessageOrder()) {
				if(DEBUG1) debug("Sending CWADS_STARTDELIVERY to all neighbors on transition to INIT_RESTORE");
				AgentRegistrar.getAgentRegistrar().getCWADSMsgHandler().sendCWADSStartDelivery(m_delegator);
			}
		}
		return result;
	}	
	
	/**
	 * With interbroker support, the disconnect event records whether any proxy or message is in
	 * doubt, and doubt status is republished under the tracker's monitor so the two agree. Without
	 * it, the event is never marked in doubt.
	 */
	private void logDisconnect()
	{
		LogEvent discEvt = null;

		if (Config.ENABLE_INTERBROKER)	
		{
			// The disconnect must have a higher sequence number than 
			// the last SubscriptionEvt notification we might send , 
			// otherwise we can get into a loop if we're the last active broker
			// for the durable, storing subEvts on each disconnect.
			// This doesn't mean it will cause a problem, it will just mean that occasionally
			// our MessageLogReaper won't be able to reap the last disconnect, until a future disconnect
			// event is logged.
		
			synchronized(m_inDoubtProxyTracker)
			{
				//now test for doubt status.
				boolean inDoubt = m_inDoubtProxyTracker.hasInDoubtProxies() ||
									m_inDoubtProxyTracker.hasInDoubtMessages();
				discEvt = new DurableDisconnectEvt(m_delegator.getId(), getLastConnectedTime(), inDoubt);
				setProxyDoubtStatus();
				if (DEBUG1) debug("Logging disconnect, inDoubt=" + inDoubt);
			}
		}
		else
		{
			discEvt = new DurableDisconnectEvt(m_delegator.getId(), getLastConnectedTime(), false);
		}
		AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(discEvt, true);
	}

	private void setProxyDoubtStatus()
	{
		// Publishes the ids of every proxy that is in doubt or holds in-doubt messages to the
		// registry.
		s_reg.setProxyDoubtStatus(m_delegator, m_inDoubtProxyTracker.getIndoubtProxyIds());
	}
	
	/**
	 * Resolves the proxy's doubt under the delegator lock, then checks outside it whether a
	 * deferred delivery can now start.
	 */
	public void notifyProxyDoubtResolved(IClientContext proxy)
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		if (DEBUG0) debug("Proxy doubt resolved PROXY=" + getBrokerFromCC(proxy));
		try {
			m_delegator.lock();
			m_inDoubtProxyTracker.notifyProxyDoubtResolved(proxy);
		} finally {
			m_delegator.unlock();
		}
		checkDeferredStartDelivery();
	}

	/**
	 * Does nothing unless a restore was deferred and no messages are in doubt. With no proxies in
	 * doubt either, it clears the deferral and, after leaving the monitor, restarts delivery:
	 * stop, then queue a remote restore if remotely connected, or start locally. If proxies are
	 * still in doubt, it switches the delegate live to STARTED and leaves the restore deferred. In
	 * both cases the wait for proxy acks is over.
	 */
	private final void checkDeferredStartDelivery()
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		boolean startDeferredRestore = false;
		synchronized (m_inDoubtProxyTracker)
		{
			if (!m_restoreDeferred) return;
			if(m_inDoubtProxyTracker.hasInDoubtMessages())
				return;
			
			if (!m_inDoubtProxyTracker.hasInDoubtProxies())
			{
				if (DEBUG0) debug("Starting delivery after proxy doubt resolved.");
				m_restoreDeferred = false;
				startDeferredRestore = true;
			}
			else
			{
				if (DEBUG0) debug("Switching to live delivery after removing last in doubg message.");
				trySwitchLive(new IStateSwitcher()
				{
					public void doStateChangeOp(Object arg)
					{
						synchronized (m_delegate.getSyncObj())
						{
							m_delegate.setState(STARTED);
							m_delegate.getSyncObj().notifyAll();
						}
					}
				},
							  null);
			}
		
			if (m_restoreDeferredForProxyAcks)
			{
				m_restoreDeferredForProxyAcks = false;
			}
		}
		if (startDeferredRestore)
		{
			if (DEBUG0) debug("Starting deferred restore.");
			// Delivery is stopped first so the restart begins from a stopped delegate.
			m_delegator.stopDelivery();
			if (isRemotelyConnected())
			{
				s_reg.getRemoteRestoreManager().enqueueRemoteRestore(this);
			}
			else
			{
				m_delegator.startDelivery(null);
			}
		}
	}

	/**
	 * Contexts with no proxy handle are ignored. The delegator lock is taken before the proxy's
	 * sync object, and the tracker's monitor is taken inside both.
	 */
	public void notifyProxyInDoubt(IClientContext proxy)
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		
		if (DEBUG0)
			debug("setting indoubt proxy: " + getBrokerFromCC(proxy));

		if (proxy.getProxyHandle() == null) return; 
		
		try
		{
			m_delegator.lock();
			synchronized (proxy.getSyncObj())
			{
				m_inDoubtProxyTracker.notifyProxyInDoubt(proxy);
			}
		}
		finally
		{
			m_delegator.unlock();
		}
	}

	public void addInDoubtProxyMessages(IClientContext proxy, IndexedList messages)
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		
		// An empty list adds nothing, so no proxy entry gets created.
		if (messages.count() <= 0)
			return;
		
		m_inDoubtProxyTracker.addInDoubtMessages(messages, proxy);
	}

	public void lockProxy()
	{
		m_proxyLock.lock();
	}

	public void unlockProxy()
	{
		m_proxyLock.unlock();
	}

	/**
	 * Takes m_proxyLock only long enough to raise the count, so several freezes can be in place at
	 * once. While the count is above zero, waitForProxyUnfreeze, and so setCWADSActiveBroker,
	 * stays blocked. Every freeze must be matched by unfreezeProxy, as the callers do in finally
	 * blocks.
	 */
	public void freezeProxy()
	{
		try
		{
			m_proxyLock.lock();
			synchronized (m_proxyLock)
			{
				if (DEBUG_UNEXPECTED)
				{
					Thread t = Thread.currentThread();
					LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
					if (lh == null)
					{
						lh = new LongHolder(1L);
						m_proxyFreezeHolders.put(t, lh);
					}
					else
					{
						lh.set(lh.get() + 1L);
					}
				}
				++m_proxyFreezeCount;
			}
			if (DEBUG && checkDebugFlags(0x0100))
			{
				debug(Thread.currentThread().getName() + ": Freezing proxy");
			}
		}
		finally
		{
			m_proxyLock.unlock();
		}
	}

	/**
	 * Lowers the count, logs a severe assertion if it drops below zero, and wakes threads waiting
	 * on m_proxyLock's monitor.
	 */
	public void unfreezeProxy()
	{
		try
		{
			m_proxyLock.lock();
			synchronized (m_proxyLock)
			{
				if (DEBUG_UNEXPECTED)
				{
					Thread t = Thread.currentThread();
					LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
					if (lh == null)
					{
						Throwable throwable = new EAssertFailure("Negative proxy freeze count!");
						BrokerComponent.getComponentContext().logMessage(throwable, Config.SEVERE);
					}
					else
					{
						long l = lh.get();
						if (l == 1L)
							m_proxyFreezeHolders.remove(t);
						else
							lh.set(l - 1L);
					}
				}
				--m_proxyFreezeCount;
				if (m_proxyFreezeCount < 0)
				{
					Throwable t = new EAssertFailure("Negative proxy freeze count!");
					BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
				}
				if (DEBUG && checkDebugFlags(0x0100))
				{
					debug(Thread.currentThread().getName() + ": Unfreezing proxy");
				}
				m_proxyLock.notifyAll();
			}
		}
		finally
		{
			m_proxyLock.unlock();
		}
	}

	/**
	 * The caller must hold m_proxyLock. It is released while waiting, because freezeProxy and
	 * unfreezeProxy need it to change the count, and it is taken again before the count is checked
	 * again. Interrupts are remembered and restored on exit.
	 */
	private void waitForProxyUnfreeze()
	{
		boolean interrupted = false;
		boolean didWait = false;
		
		if (m_proxyFreezeCount > 0 && DEBUG0)
			debug(Thread.currentThread().getName() + ": Waiting for proxy unfreeze. cnt:" + m_proxyFreezeCount);
		long start = 0;
		if (DEBUG_UNEXPECTED)
			start = System.currentTimeMillis();
		while (m_proxyFreezeCount > 0)
		{
			didWait = true;
			// release the proxy lock while waiting to avoid dead-lock
			m_proxyLock.unlock();
			try
			{
				synchronized (m_proxyLock)
				{
					if (m_proxyFreezeCount > 0)
					{
						if (DEBUG_UNEXPECTED)
						{
							while (m_proxyFreezeCount > 0)
							{
								m_proxyLock.wait(60 * 1000);
								long now = System.currentTimeMillis();
								long waited = now - start;
								// start is reset after every wakeup, so the holder dump is printed
								// only when a single wait lasted at least 60,000 ms.
								if (waited >= (60 * 1000))
								{
									debug("Unsuccessfully waited " + (waited /1000) + 
										  " seconds for proxy lock release. If this situation continues please take a thread dump");
									Iterator i = m_proxyFreezeHolders.keySet().iterator();
									while (i.hasNext())
									{
										Thread t = (Thread)i.next();
										LongHolder lh = (LongHolder)m_proxyFreezeHolders.get(t);
										debug("Lock Holder: " + t + " count: " + lh.get());
									}
								}
								start = now;
							}
						}
						else
						{
							m_proxyLock.wait();
						}
					}
				}
			}
			catch (InterruptedException ie)
			{
				interrupted = true;
			}
			// reacquire the proxy lock
			m_proxyLock.lock();
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		if (didWait && DEBUG0)
			debug(Thread.currentThread().getName() + ": Done waiting for proxy unfreeze.");
	}

	/**
	 * When this broker is the active one and a restoring broker is set,
	 * waits until the remote restore done notification arrives.
	 * @throws InterruptedException
	 */
	public void waitForRemoteRestoreDone() throws InterruptedException {				
		// Waits on m_rrdWaitLock until the restoring broker is cleared, re-testing it under the
		// lock. handleRemoteRestoreDone clears it and then sends notifyAll under that lock.
		if (m_delegator.getCWADSActiveBroker() != null &&
				m_delegator.getCWADSActiveBroker().getId() == m_delegator.getId() &&
				m_delegator.getCWADSRestoringBroker() != null ){
			if(DEBUG0) debug("Need to wait for CWADS_REMOTE_RESTORE_DONE during remote restore");		
			synchronized(m_rrdWaitLock) {
				while (m_delegator.getCWADSRestoringBroker() != null)
					m_rrdWaitLock.wait();
			}
		} else {
			if(DEBUG1) debug("Does not need to wait for CWADS_REMOTE_RESTORE_DONE during remote restore");
		}
		// The delegate's own wait runs afterwards in both branches.
		m_delegate.waitForRemoteRestoreDone();
	}
	
	/**
	 * This wrapper is its own proxying handle, so m_delegator.getProxyingHandle() calls end up in
	 * the freeze and lock methods above when the chain resolves to this object.
	 */
	public IProxyingHandle getProxyingHandle()
	{
		return this;
	}

	public IActivityMonitorHandle getActivityMonitorHandle()
	{
		return m_activityTracker;
	}

	/**
	 * Waits until no proxy is in doubt (notifyProxyDoubtResolved wakes it) and the subscribe event
	 * has been flushed, before the delegate's own wait.
	 */
	public void waitToStartRestore() throws InterruptedException
	{
		if (DEBUG1)
			debug("Waiting to start initial restore.");
		if (Config.ENABLE_INTERBROKER)
		{
			m_inDoubtProxyTracker.waitForDoubtResolution();
			flushProxyDoubtStatus();
		}
		m_delegate.waitToStartRestore();
		if (DEBUG1)
			debug("Starting initial restore");
	}
	

	/**
	 * For an SMO durable that is remotely connected, waits until no inbound proxy has delivery
	 * started. Then, under the delegator's sync object, the delegate completes the step only in
	 * INIT_REMOTE_RESTORE, while any other state just wakes waiters. Group members also notify
	 * their group.
	 */
	public void initialRemoteRestoreComplete(MsgRestorePos pos) throws InterruptedException
	{
		if (DEBUG1) debug("called initialRemoteRestoreComplete(pos) pos: " + pos);
		BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();
		if (bs != null && bs.getDurableStrictMessageOrder() && isRemotelyConnected()) {
			// Ensure there's no more delivery ongoing to proxies before doing the FINAL_REMOTE_RESTORE
			synchronized (m_startedInboundProxies)
			{
				while(!m_startedInboundProxies.isEmpty())
				{
					if (DEBUG0)
						debug("Waiting for delivery to stop before starting FINAL_REMOTE_RESTORE. STARTED:" + m_startedInboundProxies);
					m_startedInboundProxies.wait();
				}
			}
		}
		synchronized(m_delegator.getSyncObj())
		{
			switch(m_delegator.getState())
			{
				case INIT_REMOTE_RESTORE:
					if (DEBUG1) debug("initial remote restore complete");
					m_delegate.initialRemoteRestoreComplete(pos);
					break;
				default:
					if (DEBUG0) debug("WARNING: Completing INIT_REMOTE_RESTORE state without ever entering the state.");
					m_delegator.getSyncObj().notifyAll();
					break;
			}
		}
		if (m_delegator.isGroupSubscriptionMember())
		{
			m_delegator.getGroupSubscriptionCC().notifyGroup();
		}
	}

	/**
	 * Runs with the proxy frozen. In FINAL_REMOTE_RESTORE, after the delegate completes, a broker
	 * that is itself the restoring broker builds an SMO event with no restoring broker. If not
	 * local, it waits for proxy acks and then tells the active broker the restore phases are done.
	 * It returns the disconnect-after flag and clears it.
	 */
	public boolean finalRemoteRestoreComplete(MsgRestorePos pos) throws InterruptedException
	{
		if (DEBUG1) debug("called finalRemoteRestoreComplete(pos) pos: " + pos);
		try
		{
			if (m_delegator.getProxyingHandle() != null)
				m_delegator.getProxyingHandle().freezeProxy();
			DurableSMOUpdateEvt evt = null;
			boolean disconnectAfterFinalRemoteRestore;
			synchronized (m_delegator.getSyncObj())
			{
				switch(m_delegator.getState())
				{					
					case FINAL_REMOTE_RESTORE:
						m_delegate.finalRemoteRestoreComplete(pos);
	
						if (m_CWADSRestoringBroker != null &&
							m_CWADSRestoringBroker.getId() == m_delegator.getId()) {
							if(DEBUG1) debug("Restoring broker needs to send CWADS_REMOTE_RESTORE_DONE to new active broker ");
							evt = new DurableSMOUpdateEvt(m_delegator.getId(), 
																 m_CWADSPreviousBroker.getId(), -1L);					
							if (!isLocallyConnected()){	
								if (m_delegator.getProxyingHandle() != null) {
									if (DEBUG1) debug("waitForProxyAcks before sending remote restore done");
									m_delegator.getProxyingHandle().waitForProxyAcks();
									// Throwing here skips clearing the restoring broker and
									// logging the event, and the finally block still unfreezes the
									// proxy.
									if (m_delegator.getOutQueue().countPending() > 0)
										throw new InterruptedException("Messages still pending acknowledgement");
								}
	
								//need to notify the broker it can now start delivering	
								DurableClientContext.s_reg.getCWADSMsgHandler().sendRemoteRestorePhasesDone(m_CWADSActiveBroker, m_delegator);
							}else if(DEBUG0){
									debug("FINAL REMOTE RESTORE COMPLETE WITH ACTIVE BROKER AS RESTORING BROKER:" +
											"\n A: " + getBrokerFromCC(m_CWADSActiveBroker) + 
											"\n P: " + getBrokerFromCC(m_CWADSPreviousBroker) + 
											"\n R: " + getBrokerFromCC(m_CWADSRestoringBroker));
							}	
							m_CWADSRestoringBroker = null;
						} else {
							if(DEBUG1) debug("The new active broker does not need to send anything during finalRemoteRestoreComplete");
						}					
						break;
					default:
						if (DEBUG0) debug("WARNING: Completing FINAL_REMOTE_RESTORE state without ever entering the state. unless a disconnect maybe?");
						break;
				}
				disconnectAfterFinalRemoteRestore = m_disconnectAfterFinalRemoteRestore;
				m_disconnectAfterFinalRemoteRestore = false;
			}
			if (evt != null)
				AgentRegistrar.getAgentRegistrar().logDurableSubscriptionSMOUpdate(false,
					 m_delegator, evt);
			return disconnectAfterFinalRemoteRestore;
		}
		finally
		{
			if (m_delegator.getProxyingHandle() != null)
				m_delegator.getProxyingHandle().unfreezeProxy();
		}
	}

	/**
	 * While remotely connected and a subscribe event is outstanding, starts a log flush and waits
	 * for that event. The loop ends when removeSubscribeEvt clears the field or the durable stops
	 * being remotely connected.
	 */
	private void flushProxyDoubtStatus()
		throws InterruptedException
	{
		while(isRemotelyConnected() && (m_lastSubscribeEvt != null))
		{
			LogEvent last = m_lastSubscribeEvt;
			if (DEBUG) BrokerComponent.getComponentContext().logMessage(this + ": Flushing proxy doubt status: " + last,
				Config.INFO);
			if (last != null)
			{
				s_reg.getLogManager().beginFlush();
				s_reg.getLogManager().waitForFlush(last);
			}
		}
	}

	public void waitToStartFinalRemoteRestore() throws InterruptedException
	{
		m_delegate.waitToStartFinalRemoteRestore();
	}
	
	/**
	 * Waits until no proxy is still disconnecting before the delegate's final restore wait.
	 */
	public void waitToStartFinalRestore() throws InterruptedException
	{
		synchronized (m_disconnectingProxies)
		{
			while (!m_disconnectingProxies.isEmpty())
			{
				if (DEBUG0) debug("Waiting for proxy disconnects: " + m_disconnectingProxies.size());
				m_disconnectingProxies.wait();
			}
		}
		m_delegate.waitToStartFinalRestore();
	}

	/**
	 * Records the proxy as disconnecting and wakes threads waiting on the delegate's sync object.
	 * If the proxy holds in-doubt messages, the proxy as a whole is marked in doubt.
	 */
	public void addDisconnectingProxy(IClientContext proxy)
	{
		if (!Config.ENABLE_INTERBROKER)
			return;
		synchronized (m_disconnectingProxies)
		{
			m_disconnectingProxies.add(new Long(proxy.getId()));
		}
		synchronized(m_delegate.getSyncObj())
		{
			m_delegate.getSyncObj().notifyAll();
		}
		
		boolean setGeneralInDoubt = false;
		if (m_inDoubtProxyTracker.hasInDoubtMessages(proxy))
			setGeneralInDoubt = true;
		
		if (setGeneralInDoubt)
			notifyProxyInDoubt(proxy);	
	}

	/**
	 * Wakes preDisconnect and waitToStartFinalRestore once the last disconnecting proxy is
	 * removed.
	 */
	public void removeDisconnectingProxy(IClientContext proxy)
	{
		synchronized(m_disconnectingProxies)
		{
			m_disconnectingProxies.remove(new Long(proxy.getId()));
			if (m_disconnectingProxies.isEmpty())
				m_disconnectingProxies.notifyAll();	
		}
	}

	/**
	 * Keeps only the highest sequence number. For example, after seq 10, an event with seq 8 is
	 * ignored.
	 */
	public void addSubscribeEvt(SubscribeEvt se)
	{
		synchronized(m_delegator.getSyncObj())
		{	
			// let's only care to know the last SubscribeEvt
			if (m_lastSubscribeEvt == null ||
				se.getSeqNo() > m_lastSubscribeEvt.getSeqNo())
			{
				if (DEBUG) BrokerComponent.getComponentContext().logMessage(this + " Adding SubscribeEvt: " + se, 
					Config.INFO);
				m_lastSubscribeEvt = se;
			}
		}
	}

	/**
	 * Clears the kept event when the removed one's sequence number is at least as high. For
	 * example, with 10 kept, removing 9 leaves it, and removing 10 or 12 clears it.
	 */
	public void removeSubscribeEvt(SubscribeEvt se)
	{
		synchronized(m_delegator.getSyncObj())
		{
			if (m_lastSubscribeEvt != null &&
				se.getSeqNo() >= m_lastSubscribeEvt.getSeqNo())
				m_lastSubscribeEvt = null;
		}
	}
	
	/**
	 * Polled once per interval after registration. The first interval after reset is always
	 * skipped, and so is any interval in which setActive was called. Otherwise it checks whether
	 * the context looks stuck and, if so, sends an acknowledgment pause notification. For example:
	 * reset, interval 1 skipped, interval 2 active and skipped, interval 3 quiet and checked.
	 */
	class ActivityTracker implements IActivityMonitorHandle
	{
		private boolean m_firstTime;		
		private boolean m_active;
		
		public boolean isActivityMonitoringEnabled()
		{
			// Monitoring is on only when the configured interval is positive and the ack mode is
			// 4, 5 or 6.
			boolean result = Config.ACKNOWLEDGE_MONITOR_INTERVAL > 0 &&
			                 (getAckMode() == 4 ||
			                  getAckMode() == 6 || 
			                  getAckMode() == 5);
			return result;
		}
		public void startActivityMonitoring()
		{
			if (isActivityMonitoringEnabled())
			{
				reset();
				// m_activityTracker is this same instance, so the polling thread calls back into
				// onEndInterval.
				BaseClientContextWrapper.s_reg.getPollingThread().register(m_activityTracker);			
			}
		}
		public void stopActivityMonitoring()
		{
			BaseClientContextWrapper.s_reg.getPollingThread().unregister(m_activityTracker);
		}

		public synchronized void setActive()
		{
			m_active = true;
		}	
		
		public synchronized void reset()
		{
			m_firstTime = true;
			m_active = false;
		}
		
		public void onEndInterval()
		{
			synchronized(this) {
				if (m_firstTime)
				{
					m_firstTime = false;
					m_active = false;
					return;
				}
				if (m_active)
				{
					m_active = false;
					return;
				}
			}
			// The state check runs outside this object's monitor, because it takes the context's
			// sync object instead.
			boolean ccinactive = checkIfApparentlyInactive();
			
			if (ccinactive)
				reportCCInactive();
		}
		/**
		 * Looks stuck when all of these hold: a message-receiving state, pending guaranteed
		 * messages, an empty message queue, and at least one of stopped publishers, waiting for
		 * restore space, or a non-empty offloaded pub/sub queue.
		 */
		private boolean checkIfApparentlyInactive()
		{
			synchronized(getSyncObj())
			{
				if (isInMessageReceiveState() && 
				    getPendingGuarCount() > 0 &&		    
					isMgramQueueEmpty() && 	(hasStoppedPublishers()||
					                         isWaitingForRestoreSpace() || 
					                         !getOutQueue().getOffloadedPubSubQueue().isEmpty()))
				{
					if(DEBUG0)
						debug(	
								"checkIfApparentlyInactive (2)"	+ 
								" state= " + getState() + 
								" guarCount= " + getPendingGuarCount() +
								" queueEmpty=  " + isMgramQueueEmpty() +
								" stoppedPubs= " + hasStoppedPublishers() +
								" waitForRestoreSpace= " + isWaitingForRestoreSpace() + 
								" ftd= " +  !getOutQueue().getOffloadedPubSubQueue().isEmpty() + " ****Appears Inactive " 
								+ this);
					return true;
				}
				return false;
			}
		}
		private boolean isInMessageReceiveState() 
		{
			switch(getState())
			{
				case INIT_REMOTE_RESTORE: 
				case FINAL_REMOTE_RESTORE:
				case RESTORING_BROKER_STARTED: 
				case INIT_RESTORE:
				case FINAL_RESTORE: 
				case STARTED: return true;
				default: return false;
			}
		}
		
		private void reportCCInactive()
		{
			 if(DEBUG0)
				 debug("***** reportCCInactive: Sending notification ");
			 
			BrokerManagementNotificationsHelper.sendAcknowledgmentPauseNotification(Config.BROKER_NAME, 
																					Config.ROUTING_NODE_NAME,
																					getUid(), 
																					getConnectId(), 
																				    SessionConfig.getDurableJMSClientIDFromAppid(getAppid()),
																				    SessionConfig.getDurableSubNameFromAppid(getAppid()));

		}
		
		/**
		 * Uses the part of the listener's channel-0 appid before "$CONNECTION$". Returns an empty
		 * string when the connection, listener or appid is missing.
		 */
		private String getConnectId()
		{
			String connectID = null;
			AgentConnection ac = getConnection();
			AgentListener al = null;
			String chan0AppID = null;
			
			if (ac != null)
				al = ac.getAgentListener();
			
			if (al != null)
				chan0AppID = al.getChan0Appid();
			
			if (chan0AppID != null) 	
				connectID = chan0AppID.substring(0, chan0AppID.indexOf("$CONNECTION$"));								 	

			if (connectID == null)
				connectID = "";
			
			return connectID;
		}
		
		public String toString() {
			return "ActivityTracker for " + DurableClientContext.this;
		}
	}	
	
	/**
	 * Group members share the group subscription's tracker, so their counts land in one place.
	 */
	public DurableCCTracker getDurableCCTracker() {
		if (m_delegator.isGroupSubscriptionMember())
		{
			return m_delegator.getGroupSubscriptionCC().getDurableCCTracker();
		}
		return m_tracker;
	}

	/*
	 * Check that the restored message matches the subscription.
	 * This example deals with selectors, but much of this logic
	 * would be shared with more general filtering.
	 * 
	 *  @return true if the message matches.
	 */
	public final boolean recheckRestoredMgram(IMgram m) {
		// The delegate checks first. Then, with a selector applied at the broker on an unfiltered
		// subscription, a message that no longer matches is acked through the delegator, which
		// also reduces the size totals, and rejected. A guaranteed message with a non-system
		// subject must also pass matchAndFilterSubject.
		if (!m_delegate.recheckRestoredMgram(m))
			return false;
		
		BrokerSubscription bs = m_delegator.getDurableBrokerSubscription();
		
		if (bs == null) {
			// No subscription, match everything
			return true;
		}
		
		// If a broker-based selector is in play;
		// if the message no longer matches the selectir, we ACK it
		// and return false (no message).
		if (bs.hasSelectors() && bs.getUnfiltered() && bs.getSelectorAtBroker()) {
			boolean match = bs.isMessageForSubscription(m);
			if (!match) {
				if(DEBUG1) debug("Message didn't pass the selector, tracking is " + m.getGuarenteedTrackingNum());
				m_delegator.handleNormalAck(m.getGuarenteedTrackingNum(), false, null, m);
				return false;
			}
		}
		
		if (m.hasSubject() && !m.getSubject().isSystem() && m.isGuarenteed())			
		{
			if (!bs.matchAndFilterSubject(m))
				return false;
		}	
		
		return true;
	}

	/**
	 * Ownership is per thread and can nest: the first caller becomes the owner, and the owner's
	 * further calls raise the count and return true. Another thread releases the delegator lock,
	 * waits once on the mutex and returns false, leaving the caller to take the lock again and
	 * retry. An interrupt during the wait is restored.
	 */
	public final boolean beginRegistryUpdate()
	{
		if (!InterbrokerHook.isSet())
			return true;
		synchronized (m_registryUpdateMutex)
		{
			if (m_regUpdateThread == null)
			{
				m_regUpdateThread = Thread.currentThread();
				m_regUpdateCount = 0;
			}
			if (m_regUpdateThread == Thread.currentThread())
			{
				++m_regUpdateCount;
				return true;
			}
			else
			{
				m_delegator.unlock();
				try
				{
					m_registryUpdateMutex.wait();
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
				return false;
			}
		}
	}

	/**
	 * Returns false when no update is running or the caller owns it. Otherwise it releases the
	 * delegator lock, waits once for the owner to finish and returns true.
	 */
	public boolean waitForRegistryUpdate() throws InterruptedException
	{
		if (!InterbrokerHook.isSet())
			return false;
		synchronized (m_registryUpdateMutex)
		{
			if (m_regUpdateThread == null || m_regUpdateThread == Thread.currentThread())
				return false;
			m_delegator.unlock();
			m_registryUpdateMutex.wait();
			return true;
		}
	}

	/**
	 * Only the owner may end an update. When the count reaches zero, ownership is released and
	 * waiters are woken. For example, begin, begin, end leaves count 1, and a second end releases.
	 * The registry then checks whether the durable can be unregistered, outside the mutex.
	 */
	public final void endRegistryUpdate()
	{
		if (!InterbrokerHook.isSet())
			return;
		synchronized (m_registryUpdateMutex)
		{
			if (m_regUpdateThread != Thread.currentThread())
				throw new IllegalMonitorStateException("endRegistry update with no begin!");
			--m_regUpdateCount;
			if (m_regUpdateCount == 0)
			{
				m_regUpdateThread = null;
				synchronized (m_registryUpdateMutex)
				{
					m_registryUpdateMutex.notifyAll();
				}
			}
		}
		s_reg.checkUnregister(m_delegator);
	}

	/**
	 * Unregistering is refused while any registry update is in progress. After that, the delegate
	 * decides.
	 */
	public boolean okToUnregister()
	{
		if (InterbrokerHook.isSet())
		{
			boolean updating;
			synchronized (m_registryUpdateMutex)
			{
				updating = m_regUpdateCount > 0;
				if (updating && DEBUG0)
					debug("okToUnregister is false because registry update is in progress");
			}
			if (updating)
				return false;
		}
		return m_delegate.okToUnregister();
	}
	
	/**
	 * Size tracking is the same tracker used for the durable's message accounting.
	 */
	public ICCSizeTracker getCCSizeTracker() {		
		return getDurableCCTracker();
	}

	/**
	 * Keeps two indexes of messages in doubt: tracking number to proxy, and proxy id to a table of
	 * tracking number to message. A separate set holds proxies that are in doubt as a whole. Its
	 * synchronized methods share their monitor with the outer class's
	 * synchronized(m_inDoubtProxyTracker) blocks.
	 */
	private class InDoubtProxyMessageTracker
	{
		//quick hashtable of in doubt messages for all proxies.
		LongHashTable m_inDoubtTrackingTable;
		// maps proxy cid -> LongHashTable of message tracking numbers for that proxy
		LongHashTable m_inDountProxyMessages;
		private HashSet m_inDoubtProxies;
		
		InDoubtProxyMessageTracker()
		{
			m_inDoubtTrackingTable = new LongHashTable();
			m_inDountProxyMessages = new LongHashTable();
			m_inDoubtProxies = new HashSet();
		}

		/**
		 * A tracking number already recorded for the same proxy is not added again. One recorded
		 * against a different proxy raises an assertion.
		 */
		private final synchronized void addInDoubtMessages(IndexedList messages, IClientContext proxy)
		{
			Enumeration enu = messages.elements();
			LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.get(proxy.getId());
			if (proxyMessages == null)
			{
				proxyMessages = new LongHashTable();
				m_inDountProxyMessages.put(proxy.getId(), proxyMessages);
			}
			while(enu.hasMoreElements())
			{
				IMgram m = (IMgram)enu.nextElement();
				long tracking = m.getGuarenteedTrackingNum();
				if (DEBUG)
				{
					BrokerComponent.getBrokerComponent();
					BrokerComponent.logMessage("Adding in doubt proxy message: trk=" + tracking, BrokerComponent.getLevelInfo());
				}
				IClientContext alreadyIndoubt = (IClientContext)m_inDoubtTrackingTable.put(tracking, proxy);
				if (alreadyIndoubt != null)
				{
					if (alreadyIndoubt.getId() != proxy.getId())
						throw new EAssertFailure("Message indoubt against multiple neighbors: " + proxy + " and " + alreadyIndoubt);
				}
				else
				{
					proxyMessages.put(tracking, m);
				}
			}
		}
		
		/**
		 * Returns true only when the removal empties that proxy's table. In that case the proxy
		 * entry is dropped and waiters on this monitor are woken. An unknown tracking number
		 * returns false.
		 */
		final synchronized boolean removeMessage(long tracking)
		{
			IClientContext proxy = (IClientContext)m_inDoubtTrackingTable.remove(tracking);
			if (proxy == null)
				return false;

			LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.get(proxy.getId());
			if (proxyMessages == null)
				throw new EAssertFailure("In doubt message for a proxy with no message association");
			proxyMessages.remove(tracking);
			if (DEBUG)
			{
				BrokerComponent.getBrokerComponent();
				BrokerComponent.logMessage("Removing in doubt proxy message: trk=" + tracking, BrokerComponent.getLevelInfo());
			}
			if (proxyMessages.isEmpty())
			{
				m_inDountProxyMessages.remove(proxy.getId());
				notifyAll();
				if (m_restoreDeferredForProxyAcks)
				{
					Object[] args = new Object[] {DurableSubscriptionUtil.getJMSClientID(m_delegator.getAppid()), proxy.getUid()};
					if (DEBUG)
					{
						BrokerComponent.getBrokerComponent(); 
						BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DURABLE_NO_LONGER_WAITING_FOR_ACKS"), args), BrokerComponent.getLevelInfo());
					}
				}
				return true;
			}
			return false;
		}
		
		final boolean hasInDoubtMessages()
		{
			return !(m_inDountProxyMessages.isEmpty());
		}

		final synchronized boolean hasInDoubtMessages(IClientContext proxy)
		{
			return m_inDountProxyMessages.containsKey(proxy.getId());
		}
		
		/**
		 * Entries for proxies that are no longer registered are cleared as they are found. The
		 * method returns false only if a registered proxy still holds in-doubt messages. For
		 * example, with proxies 5 (registered) and 6 (not), 6 is cleared and false is returned
		 * because of 5.
		 */
		final boolean okToStartDelivery()
		{
			if (m_inDountProxyMessages.isEmpty())
				return true;
			//otherwise print message about who the stuff is indoubt with
			Enumeration keys = m_inDountProxyMessages.keys();
			String inDoubtBrokers = null;
			while (keys.hasMoreElements())
			{
				Long cid = (Long)keys.nextElement();
				try
				{
					IClientContext cc = s_reg.getClient(cid.longValue());
					if (inDoubtBrokers == null)
						inDoubtBrokers = cc.getUid();
					else
						inDoubtBrokers += "," + cc.getUid();
				}
				catch (EClientNotRegistered ecnr) { clearProxyDoubtMessages(cid.longValue()); }
			}
			if (inDoubtBrokers != null)
			{
				Object[] args = new Object[] {DurableSubscriptionUtil.getJMSClientID(m_delegator.getAppid()), inDoubtBrokers};
				if (DEBUG)
				{
					BrokerComponent.getBrokerComponent();
					BrokerComponent.logMessage(MessageFormat.format(prAccessor.getString("DURABLE_RESTORE_WAITING_FOR_ACKS"), args),
											   BrokerComponent.getLevelWarning());
				}
				return false;
			}
			return true;
		}

		/**
		 * Starts from a clone of the in-doubt proxy set and adds every proxy id that holds
		 * in-doubt messages, so changes to the result do not affect the tracker's set.
		 */
		final synchronized HashSet getIndoubtProxyIds()
		{
			HashSet ret = (HashSet)m_inDoubtProxies.clone();
			if(!m_inDountProxyMessages.isEmpty()) {
				ISizedEnumeration enu = m_inDountProxyMessages.keyList();
				while (enu.hasMoreElements())
					ret.add(enu.nextElement());
			}
			return ret;
		}
		
		/**
		 * Removes the proxy's table and each of its entries in the tracking index. For group
		 * members, each cleared message is sent back to the group as an in-doubt redelivery.
		 * Returns false when the proxy had no table.
		 */
		final boolean clearProxyDoubtMessages(long proxyId)
		{
			LongHashTable proxyMessages = (LongHashTable)m_inDountProxyMessages.remove(proxyId);
			if (proxyMessages == null)
				return false;
			
			Enumeration enu = proxyMessages.keyList();
			while (enu.hasMoreElements())
			{
				Long tracking = (Long)enu.nextElement();
				if (DEBUG0) debug("Cleared in doubt message: " + tracking + " ");
				m_inDoubtTrackingTable.remove(tracking.longValue());
				if (m_delegator.isGroupSubscriptionMember())
				{
					IMgram m = (IMgram)proxyMessages.get(tracking);
					if (m != null)
					{
						if (DEBUG0)
							debug(MgramTrace.diagnosticString("RETURNING IN DOUBT MESSAGE TO GROUP:", null, m));
						m_delegator.getGroupSubscriptionCC().
							processGroupMemberMgram(m, null, m_delegator, true, true, true);
					}
				}
			}
			return true;
		}

		/**
		 * Woken by notifyAll in notifyProxyDoubtResolved or removeMessage, and checks again each
		 * time.
		 */
		private synchronized void waitForDoubtResolution() throws InterruptedException
		{
			while (!m_inDoubtProxies.isEmpty())
			{
				if (DEBUG0) debug("Waiting for in doubt resolution before starting initial restore: " + m_inDoubtProxies);
				wait();
			}
		}

		/**
		 * A non-group durable drops the proxy's per-message records because the whole proxy is now
		 * in doubt. Doubt status is republished only when the proxy is newly added, and the
		 * durable registers with the proxy in every case.
		 */
		private synchronized void notifyProxyInDoubt(IClientContext proxy)
		{
			if (!m_delegator.isGroupSubscriptionMember())
				clearProxyDoubtMessages(proxy.getId());
			if (m_inDoubtProxies.add(new Long(proxy.getId())))
				setProxyDoubtStatus();
			proxy.getProxyHandle().registerInDoubt(m_delegator);
		}

		/**
		 * Republishes doubt status only if something was actually cleared, but always unregisters
		 * from the proxy and wakes waiters.
		 */
		private synchronized void notifyProxyDoubtResolved(IClientContext proxy)
		{
			boolean doubtCleared = false;
			
			if (m_inDoubtProxies.remove(new Long(proxy.getId())))
				doubtCleared = true;
			if (clearProxyDoubtMessages(proxy.getId()))
				doubtCleared = true;
			if (doubtCleared)
				setProxyDoubtStatus();
			
			proxy.getProxyHandle().unregisterInDoubt(m_delegator);
			notifyAll();
		}

		private boolean hasInDoubtProxies()
		{
			return !(m_inDoubtProxies.isEmpty());
		}
	}

	/**
	 * Holds the state change that trySwitchLive runs inside the dispatch switch lock.
	 */
	private interface IStateSwitcher
	{
		public void doStateChangeOp(Object arg);
	}
	
	private String getBrokerFromCC(long id){
		return "" + id;
	}

	/**
	 * Debug label: NONE for null, LOCAL for this context, the uid/appid wrapped in !!! for a
	 * non-interbroker context, otherwise the uid.
	 */
	private String getBrokerFromCC(IClientContext cc) {
		if (cc == null) {
			return "NONE"; 
		} else if (cc.getId() == getId()) {
			return "LOCAL";
		} else if (!cc.isInterbroker()){ 
			return "!!!" + cc.getUid() + "/" + cc.getAppid() + "!!!";
		}
		return cc.getUid();
	}

	protected String getDebugMessagePrefix() {
		return getAppid() + "-";
	}
}
