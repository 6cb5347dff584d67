package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import java.util.Hashtable;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * Base client context. Most work goes through m_delegator rather than this, and acks for another
 * client ID are rerouted through the registrar.
 */
public class BaseClientContext extends DebugObject implements IClientContext 
{
	IClientContext m_delegator;	
    protected static volatile AgentRegistrar s_reg;

	protected volatile int m_state;

	protected ClientContextMgramQueue m_outQueue; // pending msgs writer thread handle

	long m_id;

	private volatile short m_ackMode = -1;

    private GroupSubscriptionClientContext m_groupSubCC = null;

	/*
	 * Map of subject ack tracking -> real tracking num, used for legacy connections
	 */
	private LongHashTable	m_legacySubjectTrackingMap = new LongHashTable();
				
	/*
	 * True while the legacy subject map is being rebuilt. Acks arriving meanwhile
	 * wait until the map is populated
	 */
	private boolean				m_rebuildSubjectAckMapOnResume = false;
	
	/**
	 * Synchronize on this object for state changes.
	 */
	protected final Object m_syncObj;
	
	private static class HandleAckParameters
	{
		private final IMgram ackedMgram;
		private final boolean fromDb;
		private final boolean fromLog;
		
		/**
		 * Is message "persisted"?  That is,
		 * True if:
		 * - message was from db or log, OR
		 * - message is JMS_persistent (and non-persistent replicated only in presence of replication).
		 */
		private final boolean persisted;
		
		/**
		 * Explicitly, if the ackMode is not transacted, or if we haven't signalled commit
		 */
		private boolean trackDbDelete;
		
		/**
		 * Message persistence is fixed at construction; trackDbDelete is filled in later by
		 * initializeTrackDbDelete.
		 */
		private HandleAckParameters(IMgram ackedMgram)
		{
			this.ackedMgram = ackedMgram;
			this.fromDb = ackedMgram.getBrokerHandle().isFromDB();
			this.fromLog = ackedMgram.getBrokerHandle().isFromLog();
			persisted =	fromDb || fromLog ||
				(ackedMgram.isJMSPersistent() && (!ackedMgram.isNonPersistentReplicated() || Config.REPLICATED));
		}
	}
	

	@Override
	public void convertLegacySubjectAck(IMgram ack) throws InterruptedException 
	{
		long tracking = ack.getAckHandle().getTrackingNumber();
		long clientID = -1;
		
		if(ack != null)
			clientID = ack.getAckHandle().getClientID();
		
		if(clientID != -1 && m_id != clientID && !m_delegator.isGroupSubscription())
		{
			try
			{
				if( (debugFlags & 0x100) != 0 )
					debug("Redirecting ack conversion for " + tracking + " to ClientContext " + clientID);
				
				IClientContext cc = s_reg.getClient(clientID);
				cc.convertLegacySubjectAck(ack);
			}
			catch(EClientNotRegistered e)
			{
				// Client is no longer registered, ignore this ack
			}
			
			return;
		}
		
		synchronized (m_syncObj)
		{
			// If we are in the middle of retrieving the legacy subjects then we can't just look
			// at the trackingMap, if we do we might have an incomplete mapping. Wait until
			// we've retrieved all subjects before continuing
			if(m_rebuildSubjectAckMapOnResume)
			{
				// Loop rather than a single wait so that a wakeup while the rebuild is still
				// running waits again; the rebuilder must notify on m_syncObj.
				while(m_rebuildSubjectAckMapOnResume)
				{
				    if(DEBUG) debug("Waiting for legacy subject retrieval");
					m_syncObj.wait();
				}
			}
			
			// With no legacy subjects recorded, the ack is passed through untouched.
			if(m_legacySubjectTrackingMap.isEmpty())
				return;

			// If this isn't a subject ack it doesn't remove a tracking from the map
			Long realTracking = (Long) m_legacySubjectTrackingMap.remove(tracking);
			long subjectTracking = -1;
			
			// The subject tracking is the offset of the ack's tracking from the real one. For
			// example, an ack with tracking 1005 mapped to 1000 gives 5, and the ack is rewritten
			// as type 36 with subject tracking 5 and tracking 1000. The offset is stored as a
			// short.
			if(realTracking != null)
				subjectTracking = tracking - realTracking;
			
			if(subjectTracking > 0)
			{
				if (DEBUG) 
					debug(getAppid() + ": Found bc subject tracking trk: " + realTracking + " sTrk: " + subjectTracking);
				
				if(ack != null)
				{
					ack.getAckHandle().setSubjectTracking((short) subjectTracking);
					ack.setType((byte) 36);
					
					if(realTracking == null)
						throw new NullPointerException("realTracking is null at " + 
							this.getClass().getName() + ".convertLegacySubjectAck(IMgram ack)");
					
					tracking = realTracking; 
					ack.getAckHandle().setTrackingNumber(tracking);
				}
			}
		}
	}
	
	/***********************************************************************************************
	 * 	ACKNOWLEDGE related functions.
	 **********************************************************************************************/

	@Override
	final public void acknowledge(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgram)
			throws InterruptedException
	{
		long clientID = -1;
		if(ack != null)
			clientID = ack.getAckHandle().getClientID();

		// Route this tracking to the ClientContext that owns it
		if(clientID != -1 && m_id != clientID && !m_delegator.isGroupSubscription())
		{
			try
			{
				if( (debugFlags & 0x100) != 0 )
					debug("Redirecting ack for " + tracking + " to ClientContext " + clientID);
				
				IClientContext cc = s_reg.getClient(clientID);
				cc.acknowledge(tracking, isCommit, ack, ackedMgram);
			}
			catch(EClientNotRegistered e)
			{
				// The owning client is gone, but the ack is still answered with an ack-ack.
				m_delegator.sendAckAck(ack);
			}
			
			return;
		}
		
		// State -1 means unregistered; the ack is logged as an assertion failure and dropped.
		if (m_state == -1)
		{
			// Should never occur
			Throwable t = new EAssertFailure(m_delegator + ": acknowledge of msg " + tracking + " while unregistered");
			BrokerComponent.getComponentContext().logMessage(t, 1);
			return;
		}

		// work out if this is the ack of an ack.
		if (handleAckAck(ack, tracking))
			return;

		// this may be a markForRedelivery call
		if(ack != null && ack.getType() == 14)
		{
			m_delegator.acknowledgeQueue(tracking, isCommit, ack);
			return;
		}

		GroupSubscriptionClientContext groupcc = null;
		
		// Only interbroker contexts look up the GS queue, so that we don't call
		// getGroupSubGuarPendingCC for every single ack (heavy synchro).
		if (m_delegator.isInterbroker())
			groupcc = m_outQueue.getGroupSubGuarPendingCC(tracking);
		
		
        // if nothing is passed in just remove and handle as normal ack
        if(ackedMgram == null)
        {
        	// A subject ack only looks the message up without removing it; the pending entry is
        	// dropped only once its subject filter holds no more tracking numbers.
        	if (ack != null && ack.getAckHandle().isSubjectAck())
        	{
                synchronized(m_delegator.getSyncObj())
                {	
                	ackedMgram = m_delegator.getPendingGuar(tracking);
                	
                	// If it's not in guarQueue it might be a group subscription
                	if (ackedMgram == null && m_delegator.isGroupSubscriptionMember())
                		ackedMgram = m_delegator.getGroupSubscriptionCC().getPendingGuar(tracking);
                	
                	// If it's a legacy connection then we could have put it in the outQ
            		if(ackedMgram == null && getClientSessionVer() < 28)
            			ackedMgram = m_outQueue.getPendingGuar(tracking);
                	
                	if(ackedMgram != null)
                	{
	                	LongHashTable sfTable = ackedMgram.getBrokerHandle().getSubjectFilters();
	            		
	            		// The filter table is locked inside the delegator's sync object, so this
	            		// is the lock order to keep.
	            		synchronized(sfTable)
	            		{
		            		ISubjectFilter sf = (ISubjectFilter) sfTable.get(m_delegator.getSubjectFilterId());
		            	
		            		if(sf != null)
		            		{
		            			sf.removeTrackingNum(ackedMgram.getSubject(), ack.getAckHandle().getSubjectTracking());
			            		if(sf.filterSize() == 0)
			            		{
			            			if(DEBUG) 
			            				debug(getAppid() + ": Swapping subject ack for real ack " + tracking + " sTrk: " + ack.getAckHandle().getSubjectTracking());
			            			
			            			m_delegator.removeMsgPendingAck(tracking);
			            			sfTable.remove(m_delegator.getSubjectFilterId());
			            			// handleNormalAck reads the subject tracking from this ack, so
			            			// it sees -1 once the last subject is acked.
			            			ack.getAckHandle().setSubjectTracking((short) -1);
			            		}
		            		}
		            		else
		            		{
		            			m_delegator.removeMsgPendingAck(tracking);
		            		}
	            		}
                	}
                }
        	}
        	else
        	{
	            synchronized(m_delegator.getSyncObj())
	            {	
	            	ackedMgram = m_delegator.removeMsgPendingAck(tracking);
				}
        	}
        }

		// ackedMgram may still be null here when no pending copy was found.
		m_delegator.handleNormalAck(tracking, isCommit, ack, ackedMgram);
		
		// notify any threads waiting on this new ack.
		if (null != groupcc)
			groupcc.notifyGroupRestoreThreads();
	}

	/**
	 * @see IClientContext#handleNewPreviousBrokerNotification(long)
	 */
	@Override
	public void handleNewPreviousBrokerNotification(long newPrevBrokerId)
	{
		// NULL IMPLEMENTATION
	}
	
	/**
	 * @see IClientContext#handleRemoteRestoreDone()
	 */
	@Override
	public void handleRemoteRestoreDone()
	{
		// NULL IMPLEMENTATION		
	}
	
	private boolean handleAckAck(IMgram ack, long tracking)
	{
		// With no ack, each kind of ack-of-ack is tried in turn and the first to claim the
		// tracking ends handling. With an ack, only types 3 and 14 are tried; any other type is
		// never treated as an ack-of-ack.
		if (ack == null)
		{
			// special case - if no ack is sent then we just try
			// each delegator type of the ack message
			if (m_delegator.handleGuarQAckAck(tracking) ||
			    m_delegator.handleGuarAckAck(tracking) ||
			    m_delegator.handleXOReplyAck(tracking))
				return true;
		}
		else
		{
			switch (ack.getType())
			{
			case 3:
				// fall thru
			case 14:
				if (m_delegator.handleGuarQAckAck(tracking) ||
				    m_delegator.handleGuarAckAck(tracking) ||
				    m_delegator.handleXOReplyAck(tracking))
					return true;
			}
		}
		return false;
	}

	// This needs to be public so it can be called by GroupSubscription
	@Override
	final public void handleNormalAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgramParameter)
	{
		IMgram ackedMgram = ackedMgramParameter;

		// Group subscription members hand the whole ack to their group context and only clear the
		// in-doubt entry here.
		if (m_delegator.isGroupSubscriptionMember())
		{
			handleGroupSubscriptionAck(tracking, isCommit, ack, ackedMgram);
			return;
		}

		// May replace ackedMgram with the message an SimpleLB wrapper carries.
		if (m_delegator.isInterbroker())
			ackedMgram = handleInterBrokerAck(tracking, isCommit, ack, ackedMgram);

		AgentGuarMsgTracker tracker = null;
		
		boolean subjectAck = ack != null ? ack.getAckHandle().isSubjectAck() : false;
		short subjectTracking = -1;

	    if (subjectAck)
            subjectTracking =  ack.getAckHandle().getSubjectTracking();
	    
		logTracking(tracking, subjectAck);

		ClientAckEvt ackevt;
		if (ackedMgram != null)
		{
			HandleAckParameters p = new HandleAckParameters(ackedMgram);
			
			removeMessageInDoubt(tracking, subjectAck);

			if (p.fromDb || p.fromLog)
			{
				initializeTrackDbDelete(isCommit, ack, p);
				acknowledge(tracking, ack, subjectAck, p.trackDbDelete);
				deleteMessage(tracking, subjectAck, subjectTracking, p);
				tracker = getTracker(tracking, p.fromLog);
			}
			else
			{
				// Live message: only the tracker is looked up here
				tracker = getTrackerForLiveMessage(tracking);
			}

			ackevt = getClientAckEvt(tracking, ack, p);

		} else
		{
			// With no pending message, a commit still deletes and logs an event; a live ack also
			// looks up the tracker before deleting.
			if (isCommit)
			{
				ackevt = createCommitClientAckEvent(tracking, ack, subjectAck, subjectTracking);
			} else
			{
				logMessageNotInQueue(tracking);

				ackevt = new ClientAckEvt(m_id, tracking, ack, true);
				acknowledge(tracking, ack, subjectAck, true);
				tracker = getTracker(tracking, tracker);
				s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);
			}
		}

		// ackevt may be null here
		setNotifyDelete(ackevt);

		// When the tracker reports the acknowledgement as not yet complete, the event is flushed
		// and dropped, so nothing is logged for this ack.
		ackevt = flushEvent(ackevt, tracker, subjectAck);

		if (null != ackevt)
		{
			// replicateOnly comes from the message when there is one, else from the tracker; with
			// neither it keeps the event's default.
			if (null != ackedMgram)
			{
				ackevt.setReplicateOnly(ackedMgram.isNonPersistentReplicated());
			}
			else if (null != tracker)
			// The replicateOnly flag should be the same as the tracker's
			{
				ackevt.setReplicateOnly(tracker.isReplicateOnly());
			}
			
			addEvent(isCommit, ack, ackevt, tracker);
		}
	}

	private void logMessageNotInQueue(long tracking)
	{
		if (DEBUG)
			debug("acknowledged message " + tracking + " not in pending queue and not in a transaction.");
	}

	private void setNotifyDelete(ClientAckEvt ackevt)
	{
		if (ackevt != null && m_delegator.isGroupSubscription())
			ackevt.setNotifyDelete(!ackevt.hasDelete());
	}

	/**
	 * @param ackevt
	 * @param tracker
	 * @param subjectAck
	 * @return Returns the event, or null if the event was just flushed
	 */
	private ClientAckEvt flushEvent(ClientAckEvt ackevt, AgentGuarMsgTracker tracker, boolean subjectAck)
	{
		if (tracker != null)
		{
			if (!tracker.msgAcknowledged(m_delegator, subjectAck) && ackevt != null)
			{
				ackevt.onFlush();
				ackevt = null;
			}
		}
		return ackevt;
	}

	private void logTracking(long tracking, boolean subjectAck)
	{
		if (DEBUG)
			debug("Received ack for tracking # " + tracking  + ", subjectAckTrk: " + subjectAck);
	}

	private static void addEvent(boolean isCommit, IMgram ack, ClientAckEvt ackevt, AgentGuarMsgTracker tracker)
	{
        // Only a non-commit guaranteed ack forces a flush. It goes high priority only if the
        // tracker's event was also logged or removed from the log.
        boolean flush = !isCommit && (ack != null && ack.isGuarenteed());
        boolean logHP = ( tracker != null && ( tracker.getEvent().removedFromLog() || tracker.getEvent().isLogged() ) );
        if (flush && logHP)
           s_reg.getLogManager().addHighPriorityEvt(ackevt, true);
        else
           s_reg.getLogManager().addEvent(ackevt, flush);
	}

	/**
	 * On lookup failure the passed-in tracker is returned, so callers get their previous value
	 * back.
	 */
	private AgentGuarMsgTracker getTracker(long tracking, AgentGuarMsgTracker tracker)
	{
		try
		{
			tracker = AgentGuarMsgTracker.getTracker(tracking);
		}
		catch (ETrackingNumNotFound e)
		{
			debug("Got ETrackingNumNotFound exception", e);
		}
		return tracker;
	}

	private void initializeTrackDbDelete(boolean isCommit, IMgram ack, HandleAckParameters p)
	{
		// Store deletion is tracked for persisted messages, for group subscriptions, and for live
		// acks outside ack mode 3.
		p.trackDbDelete = p.persisted || m_delegator.isGroupSubscription() || (!isCommit && ack != null && m_ackMode != 3);
	}

	private AgentGuarMsgTracker getTrackerForLiveMessage(long tracking)
	{
		AgentGuarMsgTracker tracker;
		if (DEBUG)
			debug("acknowledging live message " + tracking);
		
		tracker = getTracker(tracking);

		if (tracker == null)
			if (DEBUG)
				debug("tracker " + tracking + " not found");
		return tracker;
	}

	/**
	 * A null result for messages not from the log means no tracker is consulted for them below.
	 */
	private AgentGuarMsgTracker getTracker(long tracking, boolean fromLog)
	{
		// Only messages from the log look up their tracker
		return fromLog ? getTracker(tracking, null) : null;
	}

	private void deleteMessage(long tracking, boolean subjectAck, short subjectTrk, HandleAckParameters p)
	{
		// Type 27 messages are deleted by message rather than by tracking number.
		if (p.ackedMgram.getType() == 27)
		{
			// Type 27 messages are deleted by message rather than by tracking number
			s_reg.getMsgSaver().deleteMsg(m_delegator, p.ackedMgram, p.trackDbDelete, true);
		}
		else
			s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, p.ackedMgram.getBrokerHandle().getTrackedSize(), p.trackDbDelete, true, subjectAck, subjectTrk);
	}

	private void acknowledge(long tracking, IMgram ack, boolean subjectAck, boolean trackDbDelete)
	{
		if(subjectAck)
		{
			m_delegator.getGuarDoubtManager().msgSubjectAcked(tracking, ack.getAckHandle().getSubjectTracking());
		}
		else
		{
			m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, trackDbDelete);
		}
	}

	private void removeMessageInDoubt(long tracking, boolean subjectAck)
	{
		if(!subjectAck)
			m_delegator.getGuarDoubtManager().removeMessageInDoubt(tracking);
	}

	/**
	 * Returns null for a message that is neither persisted nor group subscription. A guaranteed
	 * ack is then answered straight to its sender instead of being logged.
	 */
	private ClientAckEvt getClientAckEvt(long tracking, IMgram ack, HandleAckParameters p)
	{
		ClientAckEvt ackevt = null;
		if(p.persisted)
		{
			ackevt = new ClientAckEvt(m_id, tracking, ack, p.fromDb || p.fromLog);
		}
		else 
			if( m_delegator.isGroupSubscription() )
		{
				ackevt = new ClientAckEvt(m_id, tracking, ack, p.fromDb || p.fromLog);
		}
		else if (ack != null && ack.isGuarenteed())
		{
			try 
			{
				s_reg.getClient(ack.getBrokerHandle().getSenderID()).sendAckAck(ack);
			}
			catch (EClientNotRegistered ecnr)
			{
				if (DEBUG)
					SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
			}
		}
		return ackevt;
	}

	private ClientAckEvt createCommitClientAckEvent(long tracking, IMgram ack, boolean subjectAck, short subjectTracking)
	{
		ClientAckEvt ackevt;
		acknowledge(tracking, ack, subjectAck, true);
		s_reg.getMsgSaver().deleteMsg(m_delegator, tracking, -1, true, true, subjectAck, subjectTracking);
		ackevt = new ClientAckEvt(m_id, tracking, ack, true);
		return ackevt;
	}

	private static AgentGuarMsgTracker getTracker(long tracking)
	{
		return AgentGuarMsgTracker.getTrackerIfExists(tracking);
	}

	private IMgram handleInterBrokerAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgramParam)
	{
		IMgram ackedMgram = ackedMgramParam;
		// Check to see if the acked mgram is actually a SimpleLB wrapped mgram
		if (GroupSubscriptions.isLBSWrappedMessage(ackedMgram))
		{
		    // Drop any in-doubt copy kept for an XOnce group send
            m_outQueue.removeInDoubtXOGroupSend(ackedMgram.getGuarenteedTrackingNum());

			long clientId = ackedMgram.getBrokerHandle().getGroupSubscriptionCC();
			
			// With no group subscription context, the wrapper is replaced by its first wrapped
			// message, which inherits the wrapper's from-DB flag. Otherwise the wrapped message is
			// acked on the group context and the wrapper itself is returned.
			if (clientId == -1)
			{
				// Swap the mgram out of the table
				IMgram wrappedMgram = (IMgram) ackedMgram.getOperationHandle().getMgramList().get(0);
				
                // 	we must retain the
				//  m_fromDB flag of the ack so that we pass it along to
				//  the wrapped message
				wrappedMgram.getBrokerHandle().setFromDB(ackedMgram.getBrokerHandle().isFromDB());
				
                ackedMgram = wrappedMgram;

				m_delegator.removeLBSWrapperInfo(ackedMgram.getGuarenteedTrackingNum());
			} else
			{
				try
				{
					IClientContext groupcc = s_reg.getClient(clientId);
					if (groupcc instanceof GroupSubscriptionClientContext)
					{
						IMgram wrappedMgram = (IMgram) ackedMgram.getOperationHandle().getMgramList().get(0);
						if (wrappedMgram.isGuarenteed())
						{
							groupcc.removeMsgPendingAck(wrappedMgram.getGuarenteedTrackingNum());
							groupcc.handleNormalAck(wrappedMgram.getGuarenteedTrackingNum(), isCommit, ack, wrappedMgram);
	
							// remove the GDMI for this guaranteed message
							m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
						}
					}
				}
				catch (EClientNotRegistered e)
				{
					debug("Got EClientNotRegistered exception", e);
				}
			}
		}
		return ackedMgram;
	}
	
	private void handleGroupSubscriptionAck(long tracking, boolean isCommit, IMgram ack, IMgram ackedMgram)
	{
		m_groupSubCC.handleNormalAck(tracking, isCommit, ack, ackedMgram);

		// remove the GDMI for this guaranteed message
		m_delegator.getGuarDoubtManager().msgAcknowledged(tracking, false);
	}	

	/***********************************************************************************************
	 * QUEUE related code
	 **********************************************************************************************/

	@Override
	public IMgram acknowledgeQueue(long trackingNum, boolean isCommit, IMgram ack)
			throws InterruptedException
	{
		// The queue state manager is told of every ack first, including ones that end up
		// undelivered.
		s_reg.getQMsgStateMgr().msgAcknowledged(trackingNum);
		IMgram m = null;
		if (!isCommit)
		{
			if (DEBUG) debug(m_delegator + " Live acknowledge for " + trackingNum);

			synchronized( m_delegator.getSyncObj() )
			{
			    m = m_outQueue.removePendingQmsg(trackingNum);
			}
			// A message missing from the out queue may still be held as in-doubt by the
			// exactly-once handle.
			if( m == null )
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle(); 
				if(xoh != null)
				{
					m = xoh.removeInDoubtQMsg(trackingNum);
				}
			}
			
			// The live path reads the ack's error code, so ack must be non-null here.
			int status = ack.getAckHandle().getErr();
			switch (status)
			{
				// The DMQ explanation is only attached when the message was found. These error
				// codes return null instead of the message.
				case -41 :
				{
					if (m != null){
						// Message will go to DMQ
						Hashtable<String, String> errorInfo = new Hashtable<String, String>();
						String msg = prAccessor.getString("MAX_DELIVERY_LIMIT_CLIENT_DMQ_EXPLAIN");
						errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
						s_reg.getQueueProc().processUndelivered(m, 28, true, errorInfo);
					}
					return null;
				}
				case -16 :
				{
					s_reg.getQueueProc().processUndelivered(m, 9, true);
					return null;
				}
				case -7 :
				{
					s_reg.getQueueProc().processUndelivered(m, 19, true);
					return null;
				}
				default :
				{
					AgentQueueMsgTracker tracker = null;
					// A tracker is looked up only for persistent or unknown messages.
					if( m == null || m.isJMSPersistent() )
						tracker = AgentQueueMsgTracker.getTracker(trackingNum);
							
					if (tracker != null)
					{
						debugFoundMessageTracker(ack, tracker, trackingNum);
					}
					else
					{
						if ((debugFlags & 0x100) != 0)
						{
							debug("Tracker not found " + trackingNum);
						}
						if (ack != null && ack.isGuarenteed())
							try 
							{
								s_reg.getClient(ack.getBrokerHandle().getSenderID()).sendAckAck(ack);
							}
							catch (EClientNotRegistered ecnr) { /*DO NOT TRACE*/ }

						// Only delete messages that are or may be stored
						if( m == null || m.getBrokerHandle().isFromDB() || m.getBrokerHandle().isDBSaveRequested() )
							s_reg.getQueueMsgSaver().deleteMsg(trackingNum, (m == null) || m.isJMSPersistent());
					}
					break;
				}
			}
		} else
		{
			if ((debugFlags & 0x100) != 0)
			{
				debug(m_delegator + " Commiting acknowledgement for " + trackingNum);
			}
			synchronized( m_syncObj )
			{
			    m = m_outQueue.removePendingQmsg(trackingNum);
			}
			
			if( m == null )
			{
				IXOnceHandle xoh = m_delegator.getXOnceHandle(); 
				if(xoh != null)
				{
					m = xoh.removeInDoubtQMsg(trackingNum);
				}
			}
			
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(trackingNum);
		
			if (tracker != null)
			{
				debugFoundMessageTracker(ack, tracker, trackingNum);
			}
			else
			{
				if ((debugFlags & 0x100) != 0)
				{
					debug(m_delegator + " Tracker not found " + trackingNum);
				}

				s_reg.getQueueMsgSaver().deleteMsg(trackingNum, m == null || m.isJMSPersistent());
				
                // Non-persistent messages get no log event. A synchronous guaranteed ack is
                // answered with an ack using the ack's own tracking number.
                if (m != null && !m.isJMSPersistent())
                {
                	if ((debugFlags & 0x100) != 0) 
                		debug(m_delegator + " Ack for " + trackingNum + " NON_PERSISTENT message");
                	
                	if (ack.isGuarenteed() && !ack.getBrokerHandle().isAckNoReply())
                	{
                		if((debugFlags & 0x100) != 0) 
                			debug(m_delegator + " Ack " + ack.getGuarenteedTrackingNum() + " for " + trackingNum + " is synchronous, replying to " + ack.getAckHandle().getClientID());

                		try
                		{
                			IClientContext cc = s_reg.getClient(ack.getBrokerHandle().getSenderID());
                			cc.sendThrough(MgramFactory.getMgramFactory().buildAck(ack.getGuarenteedTrackingNum(), (short) 0, ack.getChannel()));
                		}
                		catch (EClientNotRegistered ecnr)
                		{/* Ignore */}
                	}
                }
                else
                {
					// Log an acked event for this tracking number
					QueueMsgAckedEvt evt = new QueueMsgAckedEvt(trackingNum, ack, m == null || m.isJMSPersistent());
					// This is for replication
					evt.setReplicateOnly(m != null && m.isNonPersistentReplicated());
					s_reg.getLogManager().addEvent(evt, false);
                }
			}
		}
		return m;
	}

	private void debugFoundMessageTracker(IMgram ack, AgentQueueMsgTracker tracker, long trackingNum)
	{
		if ((debugFlags & 0x100) != 0)
			debug(m_delegator + " Found message tracker for " + trackingNum);
		tracker.acknowledged(ack, ack.isGuarenteed());
	}	

	/**
	 * @see progress.message.broker.IClientContext#sendSecurityError(int)
	 */
	@Override
	public void sendSecurityError(int errCode)
	{
		m_delegator.sendThrough(MgramFactory.getMgramFactory().buildErrorMgram(errCode, 0, null, getChannel()));
	}

	@Override
	public boolean isAdminGroup()
	{
		return true;
	}
}
