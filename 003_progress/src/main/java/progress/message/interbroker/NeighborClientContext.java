/*
 * Wraps a delegate client context for a neighbor broker link, passing most calls on to m_delegate
 * and adding proxy bookkeeping around them. Proxy registration is gated by two flags under
 * m_proxySync: while disconnect runs, proxyRegister throws ENotConnected, and while
 * restoreComplete runs, it waits until the final notifyAll. Proxy recipients recorded per tracking
 * number are dropped on acknowledgment, or all at once when doubt is resolved, which also logs
 * ProxyDoubtResolvedEvt events. Target groups recorded by tracking number rebuild the LBS target
 * wrapper when a message is restored.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BaseClientContextWrapper;
import progress.message.broker.DurableManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.ETrackingNumNotFound;
import progress.message.broker.IClientContext;
import progress.message.broker.IClientContextWrapper;
import progress.message.broker.IProxyHandle;
import progress.message.broker.IProxyingHandle;
import progress.message.broker.InterbrokerHook;
import progress.message.broker.LBSTrackingInfo;
import progress.message.broker.MsgRestorePos;
import progress.message.broker.MsgSaver;
import progress.message.broker.ProxyDoubtResolvedEvt;
import progress.message.broker.PublishLimiter;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.FastVector;
import progress.message.zclient.Label;
import progress.message.broker.Config;

/**
 * This is an IClientContext which wraps another IClientContext which supports
 * the publish path of interbroker messages.  It serves 3 purposes:
 * 1) to stall proxy registration while a restore completes and to refuse
 *    it while the neighbor is disconnecting.
 * 2) to redirect acknowledgments eminating from a neighbor to the client
 *    they were meant for, since msgs can move backwards through this
 *    client context 
 * 3) Recording of proxy recips.
 */
public class NeighborClientContext extends BaseClientContextWrapper implements IProxyHandle
{
	/**
	 * Maps a Long tracking number to the FastVector of proxy recipients; every access synchronizes
	 * on the map itself.
	 */
	private HashMap m_proxyRecipsTable;
	private DurableManager m_durMan;

	/**
	 * Clients added by proxyRegister; disconnect replaces the whole set with a fresh one instead
	 * of clearing it.
	 */
	private HashSet m_proxyingClients;
	/**
	 * Guarded by the delegator's sync object; proxyDoubtResolved swaps it for an empty set and
	 * notifies the old members.
	 */
	private HashSet m_inDoubtProxyingClients;
	/**
	 * Monitor for m_disconnecting and m_stallProxyRegistration; threads waiting in proxyRegister
	 * or proxyUnregister are woken by notifyAll when either flag is cleared.
	 */
	private final Object m_proxySync = new Object();
	private boolean m_disconnecting = false;
	private boolean m_stallProxyRegistration = false;
	/**
	 * These handles get addDisconnectingProxy at the start of disconnect and
	 * removeDisconnectingProxy in its finally block.
	 */
	private HashSet m_disconnectListeners;
	/**
	 * Proxying handles whose disconnect is under way; disconnect blocks until
	 * proxyingDisconnectComplete has emptied this set.
	 */
	private HashSet m_disconnectingClients;
	
	//For MGRAM_LBS_TARGET_WRAPPERs:
	//target groups by tracking number, created lazily and
	//dropped again once it becomes empty.
	private LongHashTable m_lbsWrapperTargets;
	
	public NeighborClientContext(IClientContext delegate,
								 IClientContextWrapper delegator)
	{
		super(delegate, delegator);
		m_proxyRecipsTable = new HashMap();
		m_proxyingClients = new HashSet(); //proxying with us
		m_inDoubtProxyingClients = new HashSet(); //proxying with us
		m_disconnectListeners = new HashSet();		//values are IProxyingHandle
		m_disconnectingClients = new HashSet();
		m_durMan = s_reg.getDurableManager();
		
		debugName("NeighborClientContext");
		setFlowControlTracker();
	}
	
	/**
	 * An existing tracker on the delegator is kept; an IBFlowControlTracker is installed only when
	 * none is set.
	 */
	private void setFlowControlTracker()
	{
		if (m_delegator.getCCFlowControlTracker() == null)
			setCCFlowControlTracker(new IBFlowControlTracker(m_delegator));
	}
	
	
	/**
	 * For a guaranteed message whose ack handle names a real client other than this neighbor, the
	 * redirect target is recorded before delegating, and sendAckAck later reads it. Example:
	 * delegator id 5, ack client 12 sets target 12; ack client 5 or -1 leaves it unchanged.
	 */
	public void acknowledge(long trackingNum, boolean commit, IMgram t,
										IMgram ackedMsg) throws InterruptedException
	{
		//ack meant for another client: redirect it there
		if (t != null && t.isGuarenteed()
			&& t.getAckHandle().getClientID() != -1
			&& t.getAckHandle().getClientID() != m_delegator.getId())
		{
			t.getBrokerHandle().
				setRedirectAckTarget(t.getAckHandle().getClientID());
		}

		m_delegate.acknowledge(trackingNum, commit, t, ackedMsg);
	}
	
	/**
	 * A later call for the same tracking number replaces the earlier vector.
	 */
	public void setProxyRecips(long trackingNum, FastVector v)
	{
		synchronized (m_proxyRecipsTable)
		{
			m_proxyRecipsTable.put(new Long(trackingNum), v);
		}
	}
	
	public FastVector getProxyRecips(long trackingNum)
	{
		synchronized (m_proxyRecipsTable)
		{
			// Returns null when nothing is recorded for the tracking number.
			return (FastVector)m_proxyRecipsTable.get(new Long(trackingNum));
		}
	}
	
	public void proxyDoubtResolved(boolean replicate)
	{
		if (DEBUG)
			System.out.println(this + ": Proxy Doubt Resolved.");
		
		// Becomes true once any proxy-recip entry or in-doubt client is seen; events are only
		// logged in that case.
		boolean notYetTracking = false;
		ProxyDoubtResolvedEvt pdre = 
			new ProxyDoubtResolvedEvt(m_delegator.getId());
		ProxyDoubtResolvedEvt replonlypdre =
			new ProxyDoubtResolvedEvt(m_delegator.getId());
		synchronized (m_proxyRecipsTable)
		{
			for(Iterator iter=m_proxyRecipsTable.keySet().iterator();
				iter.hasNext();)
			{
				notYetTracking=true;
				try
				{
					long trackingNum=((Long)iter.next()).longValue();
					AgentGuarMsgTracker tracker = 
						AgentGuarMsgTracker.getTracker(trackingNum);
					// A tracking number without a tracker lands in the empty catch and is skipped,
					// but its entry is still dropped by the clear below.
					tracker.removeProxyRecips(m_delegator);
					//replicate-only trackings go into a separate event
					if (tracker.isReplicateOnly())
						replonlypdre.addTracking(trackingNum);
					else
						pdre.addTracking(trackingNum);
				}
				catch(ETrackingNumNotFound enf)
				{
				}
			}
			m_proxyRecipsTable.clear();
		}
		// The in-doubt set is swapped under the sync object and notified outside it. The loop
		// repeats because registerInDoubt may add clients meanwhile, and it ends only when the set
		// is seen empty.
		while (true)
		{
			Iterator iter = null;
			
			synchronized (m_delegator.getSyncObj())
			{
				if (m_inDoubtProxyingClients.isEmpty())
					break;
				notYetTracking=true;
				iter = m_inDoubtProxyingClients.iterator();
				m_inDoubtProxyingClients = new HashSet();
			}
			if (iter != null)
			{
				while (iter.hasNext())
				{
					IClientContext cc = (IClientContext)iter.next();
					IProxyingHandle proxying = cc.getProxyingHandle();
					proxying.notifyProxyDoubtResolved(m_delegator);
				}
			}
		}
		// Both events are logged, even if one holds no trackings: pdre carries normal trackings
		// and replonlypdre the replicate-only ones.
		if (!replicate && notYetTracking)
		{
			if (DEBUG)
				System.out.println(this + ": Adding ProxyDoubtResolvedEvt");
			
			pdre.setReplicateOnly(false);
			s_reg.getLogManager().addEvent(pdre, false);
			replonlypdre.setReplicateOnly(true);
			s_reg.getLogManager().addEvent(replonlypdre, false);
		}
	}
	
	public void addAcknowledgment(long trackingNum)
	{
		synchronized (m_proxyRecipsTable)
		{
			// Removing the entry first means a later proxyDoubtResolved no longer reports this
			// tracking number.
			if (m_proxyRecipsTable.remove(new Long(trackingNum)) != null)
				if (DEBUG)
					debug(m_delegator + "Removed proxyRecipsTable entry for" +
							" GUAR=" + trackingNum);
		}
		m_delegate.addAcknowledgment(trackingNum);
	}
	
	public void disconnect(boolean waitForOutput)
	{
		HashSet curProxyingClients = null;
		// Any message restore is cancelled before the proxying clients are torn down.
		m_delegator.cancelMsgRestore();
		
		//wait until no proxying disconnect is in progress
		boolean interrupted = false;
		synchronized (m_disconnectingClients)
		{
			// Waits for proxying disconnects begun through prepareProxyingDisconnect. An interrupt
			// does not end the wait; it is re-asserted on the thread afterwards.
			while(!m_disconnectingClients.isEmpty())
			{
				try
				{
					m_disconnectingClients.wait();
				}
				catch (InterruptedException ie)
				{
					interrupted = true;
				}
			}
		}
		
		// If we're trying to disconnect, let's avoid loosing any interrupts.
		if (interrupted)
			Thread.currentThread().interrupt();
		
		//tell the registered proxying handles that this proxy is disconnecting
		ArrayList disconnectListenerList = null;
		synchronized (m_disconnectListeners)
		{
			// The copy lets the finally block undo each addDisconnectingProxy call even if the
			// listener set changes later.
			disconnectListenerList = new ArrayList(m_disconnectListeners.size());
			
			for (Iterator iter = m_disconnectListeners.iterator(); iter.hasNext();)
			{
				IProxyingHandle proxying = (IProxyingHandle)iter.next();
				disconnectListenerList.add(proxying);
				if (DEBUG)
					debug("NOTIFYING DISCONNECTING PROXY OF DISCONNECT: " + proxying);
				proxying.addDisconnectingProxy(m_delegator);
			}
		}
		try
		{
			//setting the flag stops new proxy registrations
			synchronized (m_proxySync)
			{
				// Set before the swap below so that proxyRegister throws ENotConnected instead of
				// adding to the set being torn down.
				m_disconnecting = true;
			}
			
			curProxyingClients = m_proxyingClients;
			m_proxyingClients = new HashSet();
			
			for (Iterator iter = curProxyingClients.iterator(); iter.hasNext();)
			{
				IClientContext cc = (IClientContext)iter.next();
				if (DEBUG)
				{
					System.out.println("CWADS: Neighbor disconnect, " +
							"disconnecting proxying cc: " + cc);
				}
				IProxyingHandle proxying = cc.getProxyingHandle();
				proxying.addDisconnectingProxy(m_delegator);
				try
				{
					s_reg.prepareDisconnect(cc.getId());
					// EClientNotRegistered means the client is already gone, so the loop moves on
					// to the next one.
					s_reg.disconnect(cc.getId(), waitForOutput, false, null, true);
				}
				catch (EClientNotRegistered e)
				{
				}
				if (DEBUG)
					System.out.println("CWADS: disconnected proxying cc: " + cc);
			}
			
			// Every durable subscriber that has a proxying handle is told this inbound proxy is
			// disconnecting.
			Iterator durSubs =
				m_durMan.getAllDurableCCs().iterator();
			while (durSubs.hasNext())
			{
				IClientContext cc = (IClientContext)durSubs.next();
				IProxyingHandle proxy = cc.getProxyingHandle();
				if (proxy != null)
					proxy.onInboundProxyDisconnect(m_delegator);
			}
			m_delegate.disconnect(waitForOutput);
		}
		finally
		{
			// Each notification is undone, and the flag is cleared with notifyAll, even if a
			// disconnect step threw.
			if (curProxyingClients != null)
			{
				Iterator iter = curProxyingClients.iterator();
				while (iter.hasNext())
				{
					IClientContext cc = (IClientContext)iter.next();
					IProxyingHandle proxying = cc.getProxyingHandle();
					proxying.removeDisconnectingProxy(m_delegator);
				}
			}
			synchronized(m_proxySync)
			{
				m_disconnecting = false;
				m_proxySync.notifyAll();
			}
			if (disconnectListenerList != null)
			{
				Iterator iter = disconnectListenerList.iterator();
				while (iter.hasNext())
				{
					((IProxyingHandle)iter.next()).removeDisconnectingProxy(m_delegator);
				}
			}
		}
	}
	
	/**
	 * Registration stays stalled for the whole call. With proxying clients present, publish
	 * dispatch is locked and drained before the delegate completes the restore and each client is
	 * notified; the finally block unlocks it.
	 */
	public void restoreComplete(MsgRestorePos pos)
	{
		if (DEBUG)
			BrokerComponent.getComponentContext().
				logMessage(this + ": Restore Complete", Config.INFO);
		
		try
		{
			synchronized(m_proxySync)
			{
				m_stallProxyRegistration = true;
			}
			// With no proxying clients there is nothing to notify, so the delegate completes the
			// restore without locking dispatch.
			if (!m_proxyingClients.isEmpty())
			{
				try
				{
					s_reg.getMsgProc().lockPubDispatch();
					m_delegator.waitForPubDispatches();
					m_delegate.restoreComplete(pos);
					Iterator iter = m_proxyingClients.iterator();
					while (iter.hasNext())
					{
						IClientContext cc = (IClientContext)iter.next();
						IProxyingHandle proxyingHandle = cc.getProxyingHandle();
						proxyingHandle.notifyProxyRestoreComplete(m_delegator);
					}
				}
				finally
				{
					s_reg.getMsgProc().unlockPubDispatch();
				}
			}
			else
			{
				m_delegate.restoreComplete(pos);
			}
		}
		finally
		{
			// Clearing the stall and calling notifyAll releases threads waiting in proxyRegister
			// and proxyUnregister.
			synchronized(m_proxySync)
			{
				m_stallProxyRegistration = false;
				m_proxySync.notifyAll();
			}
		}
	}
	
	public boolean isInterbroker()
	{
		// Always true; setInterbroker below ignores its argument.
		return true;
	}
	
	public void setInterbroker(boolean blah) {}
	
	
	public int send(IMgram m, Label lbl, PublishLimiter pubLimiter)
	{
		// The callback hook runs only when CALLBACK is on and never changes what is sent.
		if (CALLBACK)
			callback("NeighborClientContext",IBCallbackConstants.NeighborClientContext_ENTER_SEND,
					 new Object[] {m_delegator.getConnection(), m});
		return m_delegate.send(m, lbl, pubLimiter);
	}
	
	public void sendPriorityPush(IMgram m, int prio,int pushPrio)
	{
		if (CALLBACK)
			callback("NeighborClientContext",
					 IBCallbackConstants.NeighborClientContext_SEND_PRIORITY_PUSH,
					 new Object[] {m_delegator.getConnection(), m});
		m_delegate.sendPriorityPush(m, prio, pushPrio);
	}
	
	
	public void sendAck(long trackingNum, IMgram origMgram,long redirectClient) 
	{
		boolean guar = false;
		long newTracking = 0;
		// A JMS-persistent original gets a guaranteed ack with a fresh tracking number, the log
		// sequence number masked to its low 48 bits (0x0001000000000005 becomes 5). The hook links
		// it to this neighbor's id and the original tracking number. Otherwise guar stays false
		// and tracking 0.
		if (origMgram != null && origMgram.isJMSPersistent())
		{
			guar = true;
			newTracking = 
				s_reg.getLogManager().allocSeqNo() & 0x0000FFFFFFFFFFFFL;
			InterbrokerHook.sendingGuarAck(newTracking, 
					m_delegator.getId(), trackingNum);
		}
		m_delegator.sendThrough(MgramFactory.getMgramFactory().
								buildAck(trackingNum, redirectClient, 
										 (short)0,
										 guar, newTracking, false, 0, 
										 m_delegator.getChannel()));
	}
	
	
	public void sendAckAck(IMgram m)
	{
		// A confirmation is sent only for guaranteed acks not marked no-reply, addressed to the
		// redirect target recorded in acknowledge.
		if (m != null && m.isGuarenteed()
			&& !m.getBrokerHandle().isAckNoReply())
		{
			if (DEBUG)
				debug("Sending Ack Confirm: ack tracking: " +
						m.getGuarenteedTrackingNum());
			m_delegator.sendThrough(MgramFactory.getMgramFactory().
									buildAck(m.getGuarenteedTrackingNum(), 
											 m.getBrokerHandle().
											 getRedirectAckTarget(), (short)0, 
											 false, 0L, false, 0, 
											 m.getChannel()));
		}
	}
	
	public String toString()
	{
		return "NeighborClientContext wrapper for: " + m_delegate;
	}
	
	
	
	public void proxyRegister(IClientContext cc) 
	throws InterruptedException, ENotConnected
	{
		synchronized(m_proxySync)
		{
			while (true)
			{
				// Checked first on every wake-up, so a disconnect that starts during a stall makes
				// the waiter throw. An interrupt during wait propagates to the caller.
				if (m_disconnecting)
				{
					throw new ENotConnected();
				}
				if (!m_stallProxyRegistration)
				{
					m_proxyingClients.add(cc);
					return;
				}
				//stalled while a restore completes
				m_proxySync.wait();
			}
		}
	}
	
	
	public void proxyUnregister(IClientContext cc)
	{
		boolean interrupted = false;
		synchronized(m_proxySync)
		{
			try
			{
				while (true)
				{
					//nothing to do while disconnecting
					if (m_disconnecting)
					{
						return;
					}
					try
					{
						if (!m_stallProxyRegistration)
							break;
						m_proxySync.wait();
					}
					catch (InterruptedException ex)
					{
						// The interrupt is swallowed so the removal still happens, and it is
						// re-asserted in the finally block.
						interrupted = true;
					}
				}
				m_proxyingClients.remove(cc);
			}
			finally
			{
				// If we're trying to disconnect, let's avoid loosing any interrupts.
				if (interrupted)
					Thread.currentThread().interrupt();
			}
		}
	}
	
	public void registerDisconnectNotication(IProxyingHandle proxying)
	{
		synchronized(m_disconnectListeners)
		{
			m_disconnectListeners.add(proxying);
		}
	}
	
	public void unregisterDisconnectNotication(IProxyingHandle proxying)
	{
		synchronized(m_disconnectListeners)
		{
			m_disconnectListeners.remove(proxying);
		}
	}
	
	public boolean prepareProxyingDisconnect(IProxyingHandle proxying)
	{
		// Refused if isDisconnecting() reports true, or if this handle already has a disconnect
		// under way; a true result means disconnect will wait for proxyingDisconnectComplete.
		if (isDisconnecting())
			return false;
		
		synchronized (m_disconnectingClients)
		{
			if (!m_disconnectingClients.add(proxying))
				return false;
			return true;
		}
	}
	
	public void proxyingDisconnectComplete(IProxyingHandle proxying)
	{
		synchronized (m_disconnectingClients)
		{
			m_disconnectingClients.remove(proxying);
			// notifyAll only once the set is empty, the same condition disconnect waits for.
			if (m_disconnectingClients.isEmpty())
			{
				m_disconnectingClients.notifyAll();
			}
		}
	}
	
	public IProxyHandle getProxyHandle()
	{
		return this;
	}
	
	public void registerInDoubt(IClientContext subscriber)
	{
		// Uses the delegator's sync object, the same lock proxyDoubtResolved holds when it swaps
		// this set.
		synchronized(m_delegator.getSyncObj())
		{
			m_inDoubtProxyingClients.add(subscriber);
		}
	}
	
	public void unregisterInDoubt(IClientContext subscriber)
	{
		synchronized(m_delegator.getSyncObj())
		{
			m_inDoubtProxyingClients.remove(subscriber);
		}
	}
	
	
	public boolean okToUnregister()	//can close connection
	{
		//only return ok if not a neighbor or a neighbor that is invalid
		Neighbor neighbor = Interbroker.getInterbroker().getNeighborByID
			(m_delegator.getId());
		// Unregistering is left to the delegate only when no neighbor has this id or the neighbor
		// is invalid; a valid neighbor always gets false.
		if (neighbor == null || neighbor.isInvalid())
		{
			return m_delegate.okToUnregister();
		}
		return false;
	}
	
	public void setUnregistered()
	{
		m_delegate.setUnregistered();
		// Passing false makes proxyDoubtResolved log its events whenever it found tracking entries
		// or in-doubt clients.
		m_delegator.getProxyHandle().proxyDoubtResolved(false);
	}
	
	public boolean addRestoredMgram(IMgram mParam, boolean durableSMORestore, 
									boolean fromRemoteBroker) throws EDuplicateKey, InterruptedException
	{
		//re-wrap restored messages that have recorded lbs target groups
		IMgram m = mParam;
		
		FastVector lbsTargets=null;
		// The monitor of this object guards m_lbsWrapperTargets in all three LBS methods.
		synchronized(this)
		{
			if (m_lbsWrapperTargets!= null)
				lbsTargets = (FastVector)m_lbsWrapperTargets.
					get(m.getGuarenteedTrackingNum());
		}
		
		if (lbsTargets != null)
		{
			// The existing LBS wrapper is stripped, then rebuilt with this broker's id as transit
			// history and the recorded target groups.
			m = MsgSaver.removeLBSWrapper(m);
			LBSTrackingInfo lbsInfo = new LBSTrackingInfo();
			lbsInfo.addTransitHistory(AgentRegistrar.getAgentRegistrar().getId());
			lbsInfo.setTargetGroups(lbsTargets);
			m = LBSTrackingInfo.buildLBSTargetWrapper(m, lbsInfo);
		}
		return m_delegate.addRestoredMgram(m, durableSMORestore, fromRemoteBroker);
  }
	
	//records the lbs target groups for a tracking number
	public void addLBSWrapperInfo(long ourTracking, FastVector lbsTargets)
	{
		synchronized(this)
		{
			// The table is created on first use; a repeated tracking number overwrites its groups.
			if (m_lbsWrapperTargets == null)
			{
				m_lbsWrapperTargets = new LongHashTable();
			}
			m_lbsWrapperTargets.put(ourTracking, lbsTargets);
		}
	}
	
	public void removeLBSWrapperInfo(long ourTracking)
	{
		// The tracker is updated outside the monitor; a missing tracker is skipped.
		AgentGuarMsgTracker tracker =
			AgentGuarMsgTracker.getTrackerIfExists(ourTracking);
		if (tracker != null)
			tracker.removeProxyLBSRecips(m_delegate.getId());
		synchronized (this)
		{
			if (m_lbsWrapperTargets == null)
				return;
			m_lbsWrapperTargets.remove(ourTracking);
			// Dropping the empty table lets addRestoredMgram skip the lookup entirely.
			if (m_lbsWrapperTargets.isEmpty())
				m_lbsWrapperTargets = null;
		}
	}
}
