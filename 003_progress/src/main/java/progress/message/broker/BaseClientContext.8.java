package progress.message.broker;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.fc.CCFlowControlTracker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.IPTPFlowControlHandler;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;

/**
 * Broker-side state of a client.
 */

public class BaseClientContext 
    extends DebugObject
	implements IClientContext
{
    IClientContext m_delegator;

    private volatile boolean m_preparedDisconnect = false;
	protected volatile int m_state;

	private volatile boolean m_isResumable = false;
	private MsgRestorePos m_msgRestorePos;
    private boolean m_msgsInDb = true;
    private boolean m_restoreNonDurableMsgs = true;
    private boolean m_hasGuarMsgsInDB = true;
	protected int m_msgSavesInProgress;

	private int m_msgSavesBeforeWaitQueueInProgress;
	private long m_maxSeqNoSavedBeforeWaitQueue=-1;
	
	protected int m_msgsToBeAddedToOffloadedQueue;
	
	/**
	 * The position we are restoring this client from on a remote broker.
	 */
	private MsgRestorePos m_remoteMsgRestorePos;

    /**
     * The messages to be sent the client, including ones to be
     * restored.
     */

	protected ClientContextMgramQueue m_outQueue;

	private Vector m_startReqs = new Vector();
	
    long m_id;

    // m_id boxed, for use as a hash table key
    Long       m_idAsLong;

	protected ClientSecurityContext m_secctx;

	AgentConnection   m_connection;	
	boolean m_disconnecting;
	int m_disconnectReason;
	
	boolean m_isJMSQueueReceiver = false;
	boolean m_isJMSQueueBrowser = false;
    boolean m_isJMSTopicCC = false;
    boolean m_isJMSTopic = false;
	
	private IExpirePrecheck m_preChecker = null;
	
	private IPTPFlowControlHandler m_ptpFlowControlHandler = null;

    private CCFlowControlTracker m_CCFlowControlTracker;

    /**
     * Track the subject acks on legacy clients. 
     */
    private LongHashTable m_legacySubjectTrackingMap = new LongHashTable();

    private boolean m_rebuildSubjectAckMapOnResume = false;    

    private boolean disconnectPending = false;
    
    protected static volatile AgentRegistrar  s_reg;
    protected static volatile TransactionMgr  s_txnmgr;
    
    protected final Object m_syncObj;

    private int m_expiredMsgsPendingCount = 0;
    
    /**
     * Walks the parent chain to the topmost ancestor; a client with no parent (-1) is its own
     * root. Example: id 7 with parent 5, whose parent is 3, whose parent is -1, gives 3.
     */
    @Override
    public long getRootId ()
    	throws EClientNotRegistered
    {
    	long parentId = m_secctx.getParentId();
    	long rootId = -1;
    	
    	// Only a direct self-parent is rejected here.
    	if (parentId == m_id)
    		throw new EAssertFailure("Error obtaining root id. Parent id equals child id: " + this);
    	
    	while (parentId != -1)
    	{
    	    rootId = parentId; 
    		// An unregistered ancestor ends the walk with EClientNotRegistered.
    		IClientContext parent = s_reg.getClient(parentId);
    		parentId = parent.getCSC().getParentId();
    	}
    	
    	if (rootId == -1)
    		rootId = m_id;
    	
    	return rootId;
    }

    private final void setResumable (boolean resumable)
    {
    	this.m_isResumable = resumable;
    }

    /**
	 * Disconnects this client and saves or releases its pending messages.
	 */
	@Override
	public void disconnect(boolean sync) {
		try
		{
			// The proxy stays frozen for the whole state change and is unfrozen in the finally
			// block, also on the early return for states -1 and 0.
			freezeProxy();
			synchronized (m_syncObj)
			{
				if (DEBUG) {
                    this.debug("disconnecting");
                }
				
				resetResumeAndNotify ();
				m_legacySubjectTrackingMap.clear();
				
				// states 3, 4 and 5 leave the block without being set to disconnected
				setDisconnected:
				{
					switch (m_state)
					{
					// States -1 and 0 return at once, so none of the teardown below the lock runs
					// for them.
					case -1 : // fall thru
					case 0 :
						return;
				
					case 1 :
						setResumable (false);
						break;
						
					case 2 : // fall thru
					case 8 : 
	                    break;

					case 3 :
						// Clearing the start requests applies to state 3 only; it then continues
						// with the state 4 steps.
						m_startReqs.setSize (0); // fall thru on purpose

					case 4 :	
						m_msgSavesBeforeWaitQueueInProgress = 0;
						m_maxSeqNoSavedBeforeWaitQueue = -1;
						
						m_remoteMsgRestorePos.update (m_remoteMsgRestorePos);
						m_delegator.releaseWaitQueue ();
						informAgentSender ();
						break setDisconnected;

					case 5 :
	                    break setDisconnected;
	                        
					case 6 :
						m_startReqs.setSize (0); // fall thru on purpose
				
					case 7 :
						m_msgSavesBeforeWaitQueueInProgress = 0;
						m_maxSeqNoSavedBeforeWaitQueue = -1;
						m_msgRestorePos.update (m_msgRestorePos);
						informAgentSender ();
						setResumable (false);
						break;
						
					default:
						throw new EAssertFailure ( m_delegator + ": invalid state " + m_state);
					}

					// Only states 1, 2, 7 and 8 reach this point; the minimum dequeue priority is
					// reset to 0 along with the state.
					m_delegator.setState (0);
					m_outQueue.setMinDequeuePriority(0);
					if (m_delegator.getActivityMonitorHandle() != null) {
						m_delegator.getActivityMonitorHandle().stopActivityMonitoring();
					}
					informAgentSender ();
					if (DEBUG) {
                        this.debug("state set to DISCONNECTED");
                    }
				}
				
			}//sync
		}
		finally 
		{
			unfreezeProxy();
		}
		
		// The proxy is chosen after the first lock is released, and only when it is not this
		// client itself.
		IClientContext proxy = null;
		boolean proxyMessagesDoubtful = false;
		if (InterbrokerHook.isSet() && m_delegator.getProxyingHandle() != null && m_delegator.getCWADSActiveBroker() != null) {
		    if (m_delegator.getCWADSActiveBroker() != m_delegator) {
                proxy = m_delegator.getCWADSActiveBroker();
                m_delegator.getProxyingHandle().saveUnsentProxyMessages();
            }
		}
		
		disconnectFlowController();
		
		stopFCMonitorForControlTracker();
		
		if (m_isJMSQueueBrowser)
		{
			s_reg.getQueueProc().disconnectBrowserClient(m_id);
		}
		System.out.print("");
		s_reg.getQueueProc().closeReceiver(m_id);
		m_delegator.restoreUnsentQMsgs(true); //add messages pending in Qmsgs queue map to outqueue for restoration

       // Disconnect the AgentSender so it processes no more incoming messages
       try {
           if (m_connection != null && m_connection.getAgentSender() != null) {
               m_connection.getAgentSender().kill(m_delegator, sync);
           }
           s_reg.getQueueProc().removeTemporaryQueues(this.m_id);
       }catch(InterruptedException e) {}
		
        if(m_delegator.isInterbroker()){
        	s_reg.getClusteredQueueManager().disconnectAllClusteredQueueInstances(m_idAsLong);
        }
		   
         // These are filled under m_syncObj and processed after it is released, so saving messages
         // and log work run without holding the lock.
         boolean okToDisconnectClient = false;
         boolean txnParticipant = false;
         ReleasedIndoubtQMsgs  releasedQMsgs  = null;
         IndexedList xoGroupSends = null;
         
         LinkedList unsentPRQGuars = null;
         LinkedList unsentGuars = null;
         LinkedList inDoubtGuars = null;

		synchronized (m_syncObj)
		{
    		if (DEBUG) {
        this.debug (" -----> CC.disconnect() m_id=" +m_id+" appId="+getAppid()+" parentId="+m_secctx.getParentId());
    		}

            xoGroupSends = m_outQueue.resetUnflushedXOnceGroupSends();
            IXOnceHandle xoh = m_delegator.getXOnceHandle();
            if ( xoh != null) {
                releasedQMsgs = xoh.releaseInDoubtQMsgs();       
            }

            // Without transactions the pending queue messages are restored;
            // otherwise the transactions are aborted or, if still pending,
            // the client is marked as a transaction participant.

            if (!s_txnmgr.isParticipantOfTxn( m_id)) {
				m_outQueue.restorePendingQmsgs();
                okToDisconnectClient = true;
				if (DEBUG) {
                    this.debug(" -----> Restored Messages to Q; no Tx Pending  " + m_delegator);
                }
            } 
			else 
			if (s_txnmgr.hasTxns(m_delegator.getId())) {

				try {     
					disconnectPending = true;	           
		    		s_txnmgr.abortTxns( m_id);
				}
				catch( InterruptedException ignore) {
				    Thread.currentThread().interrupt();
				}
            } 
			else {
                disconnectPending = true;
                txnParticipant = true;
				if (DEBUG) {
                    this.debug(" -----> Failed to restore, transactions pending " + m_delegator);
                }
            } 

            if (m_delegator.isRemoteBroker() || m_delegator.isInterbroker()){
                if(DEBUG)
                   {this.debug(" is routing broker or neighbor");}
                
                s_reg.getRouterManager().disconnect(m_id,m_disconnectReason);                
            } 
			
            unsentPRQGuars = m_outQueue.emptySaveablePendingReconnectGuars(!m_isJMSTopic && !m_isJMSTopicCC); //JMS topic messages are not saved
			notifySave(unsentPRQGuars, true) ;

           // empty the outQueue of guars - and persist them
           IndexedList pendingGuars = m_outQueue.newPendingGuarsList();
           // What remains in pendingGuars after this call is treated as in-doubt below.
           unsentGuars = removeUnsentGuarMsgs( pendingGuars ) ;
           notifySave(unsentGuars, true);

			if ((pendingGuars != null) && (pendingGuars.count() > 0)) {
				// the remaining pending guars are in doubt
				inDoubtGuars = new LinkedList();
				Enumeration enu = pendingGuars.elements();
				while(enu.hasMoreElements()) {
					IMgram m = (IMgram)enu.nextElement();
					inDoubtGuars.add(m);
				}
				notifySave(inDoubtGuars, true) ;
			}
			// In-doubt messages are handed to the proxy only while it is still connected;
			// otherwise it is notified after saving, further down.
			if (proxy != null && (!proxy.isDisconnecting() && !proxy.isDisconnected())) {
					m_delegator.getProxyingHandle().addInDoubtProxyMessages(proxy, pendingGuars);
			}
			m_outQueue.dumpOutQueue();
			// Wakes threads waiting on m_syncObj, such as getNextMgram waiting while the state is
			// 1.
			m_syncObj.notifyAll ();              
		}
		
		deallocateXOGroupSends(xoGroupSends);
        try {
            handleReleasedIndoubtQMsgs(releasedQMsgs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Unsent guaranteed messages are saved first, then the pending-reconnect ones, then the
        // in-doubt ones.
        saveMgramList( unsentGuars, false, false, false);
        saveMgramList( unsentPRQGuars, false, true, false);

		if ((inDoubtGuars != null) && (!inDoubtGuars.isEmpty()))
		{
			Iterator msgs = inDoubtGuars.iterator();
			if (checkDebugFlags(64))
			{
				if (!inDoubtGuars.isEmpty()) {
				    debug("Disconnect: "+m_delegator+" (in-doubt) PendingGuars size= " + inDoubtGuars.size());
				}
			}
			boolean needsLogFlush = false;
			while (msgs.hasNext())
			{
				IMgram m = (IMgram)msgs.next();				
				if ((m.getBrokerHandle().isFromDB()) && !m_delegator.isGroupSubscriptionMember())
				{ // Don't persist in-doubt messages from DB unless it's a Group subscription
					if (m.getBrokerHandle().isFromLog())
					{
						try 
						{
							long tracking = m.getGuarenteedTrackingNum();
							AgentGuarMsgTracker tracker = AgentGuarMsgTracker.getTracker(tracking);
							tracker.msgSavedForXOnceClient(m_delegator.getId(), false /* in-doubt message is not committed */);
						}
						catch (ETrackingNumNotFound ignore)
						{
							// tracking num may not exist
						}
					}
					// Removing the message keeps saveMgramList below from saving it again, and
					// msgSaveDone still completes its save accounting.
					msgs.remove();
					msgSaveDone(m, true);					
				}
				else
				{
                    if (DEBUG) {
                        debug(m_delegator + ": Saving in-doubt message: GUAR:"
                                      + m.getGuarenteedTrackingNum());
                    }
					// One proxy-recipient message is enough to need a flush, so the check stops
					// once the flag is set.
					if (!needsLogFlush && (m.getBrokerHandle().getProxyRecipsTable() != null) && (m_delegator.getProxyHandle() != null) 
				 			&& m.getBrokerHandle().getProxyRecipsTable().containsKey(m_delegator.getId())) {
						needsLogFlush = true;
						if (DEBUG) {
                            debug(this+" Flushing log before saving in doubt messages for proxying clients.");
                        }
					}
				}
			}
			// The list may be empty by now because DB messages were removed in the loop.
			if (!inDoubtGuars.isEmpty())
			{
				if (needsLogFlush) {
				    try {
                        s_reg.getLogManager().flush(true);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
				}
				proxyMessagesDoubtful = true;				
				saveMgramList (inDoubtGuars, true, true, txnParticipant);
			}
		}
		else
		{
			m_outQueue.dumpOutQueue();
		}
		
		if (proxyMessagesDoubtful && proxy != null && (proxy.isDisconnecting() || proxy.isDisconnected()))
		{
			m_delegator.getProxyingHandle().notifyProxyInDoubt(proxy);
		}
		configFlowControlHandlerToNull();
		m_delegator.cancelMsgRestore();
        m_delegator.getGuarDoubtManager().syncRedeliveries();
        s_reg.getMsgRestoreMgr().clearRestoreState(m_id);
        
        // The queue processor is told only when no transaction was involved.
        if (okToDisconnectClient) {
            s_reg.getQueueProc().disconnectClient(m_id);
        }
        
		// Group subscription pending state is kept while the client is still a transaction
		// participant.
		if (!txnParticipant && (m_delegator.isGroupSubscriptionMember() || m_delegator.isInterbroker())) {
		    m_outQueue.clearGroupSubGuarPending();
		}
               
		assignConnection (null);
		if (DEBUG) {
            this.debug ("disconnect complete");
        }
	}

    private void freezeProxy() {
        if (m_delegator.getProxyingHandle() != null) {
            m_delegator.getProxyingHandle().freezeProxy();
        }       
    }
    
    private void unfreezeProxy() {
        if (m_delegator.getProxyingHandle() != null) {
            m_delegator.getProxyingHandle().unfreezeProxy();
        }       
    }
    
    private void resetResumeAndNotify () {
        if ( m_rebuildSubjectAckMapOnResume ) {
            m_rebuildSubjectAckMapOnResume = false;
            m_syncObj.notifyAll();
        }
    }
     
    private void stopFCMonitorForControlTracker(){
        if(m_CCFlowControlTracker != null){
            m_CCFlowControlTracker.stopFCMonitor();
         
        }
    }
     

	private void configFlowControlHandlerToNull()
	 {
	 	if (m_ptpFlowControlHandler != null) 
        {
        	m_ptpFlowControlHandler = null;
        }
	 }
	 
	 private void handleReleasedIndoubtQMsgs(ReleasedIndoubtQMsgs released) throws InterruptedException {
	 	if (released != null)
	 	{
	 		IStateEvent indoubtEvt = released.getReenqueueEvt();
            if (indoubtEvt != null) {
                if (indoubtEvt.getReplOnlyEvt() != null) {
                    s_reg.getLogManager().addEvent(indoubtEvt.getReplOnlyEvt(), false);
                }
                s_reg.getLogManager().addEvent(indoubtEvt, false);
            }
            LinkedList ll = released.getCancelledList();
            if (ll != null) {
                Iterator iter = ll.iterator();
                while(iter.hasNext()) {
                    long id = ((Long)iter.next()).longValue();
                    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(id);
                    if (tracker != null) {
                        tracker.canceled(false);
                    }
                }
            }
        }
	}
        
    @Override
    public void setDisconnectAfterFinalRemoteRestore(boolean flag) {
    }
    
    @Override
    public boolean getDisconnectAfterFinalRemoteRestore() {
    	return false;    	
    }
    
	@Override
	public boolean isDisconnectPending() {
        return disconnectPending;
    }

	@Override
	public void setDisconnecting(boolean val)
	{
        m_disconnecting = val;
		// Clearing the disconnecting flag also clears the prepared-disconnect flag; setting it
		// does not touch that flag.
		if (!val) {
            m_preparedDisconnect = val;
        } else {
            if (!isDurable()) {
                //check the abnormal shutdown transaction dependencies
                m_delegator.checkFTDNotifyEventRequired(false);
            }
        }
	}
	
	@Override
	public void setMsgsInDb(boolean msgsInDb)
	{		
        synchronized (m_syncObj) {
 // Clearing the flag is silently refused while anything could still be restored: offloaded
 // messages, pending additions to the offloaded queue, or saves in progress. Setting it to true is
 // always applied.
 if (!msgsInDb 
 	&& okToRestoreOffloadedMessages())
 {
     // make sure there's nothing we could possibly restore
     if (!m_outQueue.getOffloadedPubSubQueue().isEmpty() 
            || m_msgsToBeAddedToOffloadedQueue > 0 
            || m_msgSavesInProgress > 0) {
         return;
     }

     // For JMS topics these two flags are cleared as well, and setting m_msgsInDb back to true
     // does not restore them.
     if (m_isJMSTopic || m_isJMSTopicCC) {
         m_restoreNonDurableMsgs = false;
         m_hasGuarMsgsInDB = false;
     }
 } // end setting flag

 m_msgsInDb = msgsInDb; 
        } // end sync
    }

	@Override
	public boolean hasMsgsInDb()
	{
        synchronized (m_syncObj) {
            return m_msgsInDb;
        }
	}
		
	@Override
	public boolean isDisconnecting() {
		return m_disconnecting;
	}

		/////////////////////////////////////////////
		// Message and NoticeList movement methods //
		/////////////////////////////////////////////

	/**
	 * Is the message queue empty?
	 */
	@Override
	public boolean isMgramQueueEmpty() {
		return m_outQueue.isOutQueueEmpty();
	}

	/**
	 * return the next message to send to the client.
	 * Return null if there are no more
	 */
	@Override
	public IMgram getNextMgram() {
		IMgram m = null;
		// An interrupt gives null instead of a message.
		try {
			m = getNextMgram (false);
		}
		catch (InterruptedException e) {
		}
		
		return m;
	}

	/**
	 * Dequeues the next unexpired message; expired ones are collected
	 * and handled after the lock is released.
	 */
	private IMgram getNextMgram (boolean wait)
		throws InterruptedException
	{
		IMgram m = null;
		boolean expired = false;
		Vector expiredMsgs = null;
		synchronized (m_syncObj) {
			// Expired messages are skipped, so the loop ends on the first unexpired message or on
			// null.
			do {
				if (wait) {
					while (m_state == 1)
						m_syncObj.wait ();
		
					m = (IMgram)m_outQueue.dequeueWait ();		
				}
				else {
					if (m_state == 1) {
                        return null;
                    }
				
					m = (IMgram)m_outQueue.dequeue ();		
				}
				expired = false;
				if (m != null && !m_isJMSQueueReceiver
							&& !m_isJMSQueueBrowser 
							&& !m_delegator.isUnregistered()) { //expired messages of JMS queue receivers and browsers are not cleared here
                    // Type 27 is a batch; it expires by its TTE timestamp instead of hasExpired.
                    if (m.getType() != 27) {
						if (hasExpired (m)) {
                            if (m.isGuarenteed()) {
								m_outQueue.removeMsgFromGuar(m);
							}
							if (expiredMsgs == null) {
								expiredMsgs = new Vector();
							}
							expiredMsgs.addElement (m);
							expired = true;
						}
					} else {
						// batch
						IMgram batch = m;
						if (batch.isTTE() && batch.getTTE() < System.currentTimeMillis()) {
							expired = true;
							if (expiredMsgs == null) {
								expiredMsgs = new Vector();
							}
							// An atomic batch expires as one unit; otherwise each contained
							// message is handled on its own.
							if (batch.getBatchHandle().isAtomic()) {
								m_outQueue.removeMsgFromGuar(batch);
								expiredMsgs.addElement (batch);
							} else {
								Iterator iter = batch.getBatchHandle().getBatchIterator();
								while (iter.hasNext()) {
									IMgram sub = (IMgram) iter.next();
									m_outQueue.removeMsgFromGuar(sub);
									expiredMsgs.addElement(sub);
								}
							}
						}
					}
				}
			}
			while (m != null && expired);

			if (expiredMsgs != null)
			{
				// The count is raised under the lock before handling outside it. handleExpiredMsgs
				// lowers it again and unregisters only at zero, so the count must be raised first.
				m_expiredMsgsPendingCount += expiredMsgs.size();
			}
		}//sync
				
		handleExpiredMessagesAndRemoveElements (expiredMsgs);
		return m;
	}

	@Override
	public Object waitNextMgram()
		throws InterruptedException			
	{
		IMgram m = getNextMgram (true);
		
		return m;
	}

	@Override
	public void setMinSendPriority (int prio) {
		synchronized (m_syncObj) {
			m_outQueue.setMinDequeuePriority(prio);
		} //sync

        if (m_CCFlowControlTracker != null) {
            m_CCFlowControlTracker.checkTopicResume(prio);
        }
         
        this.informAgentSender();
	}
	
	@Override
	public int getMinSendPriority (PublishLimiterNotify notifyLimiter) {
		return (m_outQueue.getMinEnqueuePriority(notifyLimiter));
	}
	
	
	/**
	 * Checks whether queue messages may be dispatched to this client.
	 * If the queue message enqueue priority is over the limit, the
	 * listener is registered and false is returned.
	 */
	@Override
	public boolean okToDispatchQueueMsgs(IMinEnqueuePriorityListener listener)
	{
        if (!Config.PTP_GUAR_MSG_BUFFER_LIMIT_CHECK)
		{
			// With the buffer check off, only the state decides, and it must be above 2.
			return m_state > 2; 
		}		

        boolean okToDispatch = true;
		
		synchronized(m_outQueue.getMinEnqueuePriorityListenerLock())
		{		
			int prio = m_outQueue.getQmsgMinEnqueuePriority(null);
            okToDispatch = populateMinEnqueueListenerAndRetrieveDispatch(prio,
                                                                         listener, okToDispatch);
		}
       // The state is tested after the listener check, so a listener can be registered even when
       // the state alone would refuse dispatch.
       okToDispatch = okToDispatch && m_state > 2;
       return okToDispatch;
	}
	
	/**
	 * Checks whether messages may be dispatched to this client.
	 * If the enqueue priority is over the limit, the listener is
	 * registered and false is returned.
	 */
	@Override
	public boolean okToDispatch(IMinEnqueuePriorityListener iMinEnqueueListener)
	{
        boolean okToDispatch = true;

		synchronized(m_outQueue.getMinEnqueuePriorityListenerLock())
		{		
        	int prio = m_outQueue.getMinEnqueuePriority(null);
        	okToDispatch = populateMinEnqueueListenerAndRetrieveDispatch(prio,
                                                                     iMinEnqueueListener, okToDispatch);
		}
        return okToDispatch;		
	}

    private boolean populateMinEnqueueListenerAndRetrieveDispatch(int prio,
    		IMinEnqueuePriorityListener iMinEnqueueListener,
    		boolean okToDispatchParam)
	{
        boolean okToDispatch = okToDispatchParam;
    	// A priority above 9 means the limit is reached. The listener is registered to be called
    	// later, and dispatch is refused.
    	if (prio > 9)
		{
    		m_outQueue.addIMinEnqueuePriorityListener(iMinEnqueueListener);
			okToDispatch = false;
		}
		
		return okToDispatch;
	}
	
	@Override
	public boolean okToDispatchRemote() {
		// Remote dispatch is allowed only in state 8.
		return m_state == 8;
	}

	@Override
	public void clearExpiredMsgs()
		throws InterruptedException
	{
		Vector v = null;
		
		// Nothing is cleared for an unregistered client, and the pending count is left as it is.
		if (m_delegator.isUnregistered())
		{
			return;
		}
		
		synchronized (m_syncObj)
		{		
			v = m_outQueue.clearExpiredMsgs ();
			if (v != null)
			{
				m_expiredMsgsPendingCount += v.size();
			}
		}//sync
		
		handleExpiredMessagesAndRemoveElements (v);
	}
	
	/**
	 * A null vector is a no-op; otherwise the vector is emptied after handling.
	 */
	private void handleExpiredMessagesAndRemoveElements (Vector v)
		throws InterruptedException
	{
		if (v != null)
		{
			m_delegator.handleExpiredMsgs (v);
			v.removeAllElements();
		}
	}
	
	@Override
	public void clearDbExpiredMsg (long tracking)
	{
		if (m_delegator.isUnregistered())
		{
			return;
		}
		m_delegator.removeMsgPendingAck (tracking);		
		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);		
		m_outQueue.removeGroupSubGuarPending (tracking);
	}

	@Override
	public void handleExpiredMsgs (Vector v) 
		throws InterruptedException
	{
		AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();
		
		for (int i=0; i<v.size(); i++) // for each msg
		{
            IMgram m = (IMgram)v.elementAt(i);
			if (m.getType() == 25)
			{
				// For operation type 3, the payload starts with a target client id. The first
				// message in the operation's list is acknowledged on that client, and the continue
				// skips the handling below.
				switch(m.getOperationHandle().getOperationType())
				{
					case 3: 
						try
						{
							long clientID = m.getPayloadInputStreamHandle().readLong();
							IClientContext target = s_reg.getClient(clientID);
							m = (IMgram)m.getOperationHandle().getMgramList().getFirst();								
							target.removeMsgPendingAck(m.getGuarenteedTrackingNum());
							target.handleNormalAck(m.getGuarenteedTrackingNum(),false,null,m);								
							continue; 
						}
						catch (EClientNotRegistered e)
						{							
							// On either failure, break leaves the switch, and the message is
							// handled below like any other.
							break;
						}							
						catch (IOException ioe) 
						{							
							break;
						}
					default:
						break;
				}
			}
			if (m.isQueueMessage())
			{
			    // Queue messages go back to the queue processor as undelivered with the narrowed
			    // reason.
			    int reason = narrowExpiryReason(m);
				qproc.processUndelivered(m, reason, true);
			}
			else
			{
				// the message cannot be sent, so no ack is to be waited for
				delegatorHandleNormalAck (m);
			}
		}
		
		boolean unregister = false;
		synchronized (m_syncObj)
		{
			// Expects the vector's messages to have been counted in m_expiredMsgsPendingCount
			// before this call, as both callers in this class do.
			m_expiredMsgsPendingCount -= v.size();						
			if (m_expiredMsgsPendingCount == 0 && m_delegator.okToUnregister())
			{
				unregister = true;
			}
		}
		if (unregister)
		{
			// The delegator is locked around the unregister check, outside m_syncObj.
			m_delegator.lock();
			try
			{
				s_reg.checkUnregister(m_delegator);
			}
			finally
			{
				m_delegator.unlock();
			}
		}
	}
 
    /**
     * A non-zero precheck result overrides the default reason 1.
     */
    private int narrowExpiryReason(IMgram m) {
        if (m_preChecker != null) {
            int preCheckReason = m_preChecker.precheck(m);
            if (preCheckReason != 0) {
                return preCheckReason;
            }
        }
        return 1;
    }
}
