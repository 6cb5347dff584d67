package progress.message.broker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import progress.message.client.ESecurityGeneralException;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.xonce.IXOnceHandle;

//BaseClientContext works on behalf of an IClientContext delegator (m_delegator).
public class BaseClientContext extends DebugObject implements IClientContext
{    
	/**
	 * Calls that depend on the client's state, such as isDurable or the group flags, are answered
	 * by this delegator.
	 */
	IClientContext m_delegator;
        
        protected static volatile AgentRegistrar s_reg;
        
        /**
         * These flags start true. notifySave only ever sets them to true.
         */
        private boolean m_msgsInDb = true;
        private boolean m_restoreNonDurableMsgs = true;
        private boolean m_hasGuarMsgsInDB = true;
        /**
         * These counters are changed only under m_syncObj in notifySave.
         */
        protected int m_msgSavesInProgress;
        protected int m_msgPostponedSavesInProgress;
        protected int m_msgSavesForRemoteBrokerInProgress;
        protected ClientContextMgramQueue m_outQueue;
        private SubscriptionsTable m_subscriptions;
        
        boolean m_isJMSTopicCC = false;
        boolean m_isJMSTopic = false;
        
        private long m_lastConnectedTime = -1;
        /**
         * -1 means no mode has been set. setDoubtList treats -1 like modes 0 and 3.
         */
        private volatile short  m_ackMode = -1;
        private boolean DEBUG1;

        
	private final GuarDoubtManager m_guarDoubtManager = new GuarDoubtManager();

        protected final Object m_syncObj;
        
        /**
         * Shared placeholder value for LongHashTables used as sets of tracking numbers.
         */
        private static Object s_dummyObj = new Object();
        private IMessageProtection m_mp;
        
        private BrokerSubscription m_specialGroupSub = null;
        
	/**********************************************************************
	 * Handle Group Subscriptions for clients with an older session version
	 *********************************************************************/
        
        public void checkSpecialGroupSubscription()
        {
            // Clients at session version 25 or above never get a special group subscription. The
            // field is cleared so an earlier value does not linger.
            if(getClientSessionVer() >= 25)
            {
                m_specialGroupSub = null;
                return;
            }
            
            // Held while enumerating, so the subscription set cannot change during the scan.
            synchronized(m_subscriptions)
            {
                Enumeration brokerSubs = m_subscriptions.elements();
                int subCount = 0;
                m_specialGroupSub = null;
                BrokerSubscription bs;
                while(brokerSubs.hasMoreElements())
                {
                    bs = (BrokerSubscription) brokerSubs.nextElement();
                    ISubject bsSubject = bs.getSubject();
                    if(SessionConfig.isSystemSubject(bsSubject) == true)
                        continue;
                    // System subjects are skipped and do not count. The field ends non-null only
                    // when exactly one non-system subscription exists and that subscription has a
                    // group.
                    subCount++;
                    if(bsSubject.hasGroup())
                        m_specialGroupSub = bs;
                    // Once a second non-system subscription is seen, any group subscription found
                    // is removed from the group subscriptions. This also applies to one found
                    // later in the scan, because subCount stays above 1.
                    if(subCount > 1 && m_specialGroupSub != null)
                    {
                        //If old client has subscribed to anything other than .GRP, don't
                        //treat it as a "member" of the .GRP.
                        if(DEBUG) debug("Found EXTRA BrokerSubscription in pre-5.0 BaseClientContext -- removing it from Group");
                        AgentRegistrar.getAgentRegistrar().getGroupSubscriptions().removeSubscription(m_specialGroupSub);
                        m_specialGroupSub = null;
                    }
                }
                if(DEBUG) debug("Setting special Group Subscription for pre-Tahiti clients: " + m_specialGroupSub);
            }
        }

        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#rcvdSingleTargetMsg(progress.message.msg.IMgram)
         */
        public void rcvdSingleTargetMsg(IMgram msg)
        {
            throw new EAssertFailure("ERROR: " + m_delegator.toString() + " shouldn't receive targeted messages!");
        }
        

        private void notifySave(LinkedList<IMgram> msgList, boolean postponedSave)
        {
            if (msgList == null || msgList.isEmpty()) return;

            Iterator<IMgram> msgs = msgList.iterator();
            while (msgs.hasNext())
            {
                IMgram m = msgs.next();
                notifySave(m, postponedSave);
            }
        }


        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#notifySave(progress.message.msg.IMgram)
         */
        public void notifySave(IMgram message, boolean postponedSave)
        {
             // No save is counted for group members. A message tied to a group subscription
             // context (not -1L) is counted only when this context is the group subscription
             // itself.
             if(m_delegator.isGroupSubscriptionMember() ||
                   (message.getBrokerHandle().getGroupSubscriptionCC() != -1L && !m_delegator.isGroupSubscription()))
                 return;
                         
             // Computed before taking m_syncObj, so the hook lookups run outside the lock.
             boolean forRemoteBroker = InterbrokerHook.isSet() && InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID());

             // All save counters and the db flags change only under m_syncObj.
             synchronized (m_syncObj)
             {
                 m_msgSavesInProgress++;
                                  
                 if (DEBUG) debug(this + ": " + "Setting msgsInDb = true");
                 m_msgsInDb = true;
                 
                 // The restore flags are raised only for JMS topic contexts. m_hasGuarMsgsInDB is
                 // raised only for guaranteed messages.
                 if (m_isJMSTopic || m_isJMSTopicCC)
                 {
                     m_restoreNonDurableMsgs = true;
                     if (message.isGuarenteed())
                     {
                         m_hasGuarMsgsInDB = true;
                     }
                 }
                 if (postponedSave)
                 {
                     m_msgPostponedSavesInProgress++;
                 }
                 // Saves counted for a remote broker must come from a neighbour sender and have a
                 // durable delegator.
                 if (forRemoteBroker && m_delegator.isDurable())
                 {
                            m_msgSavesForRemoteBrokerInProgress++;
                 }
                 
             }
        }
 

        
	public long getLastConnectedTime() 
	{
		return m_lastConnectedTime;
	}

	public void setLastConnectedTime(long connectionTime) 
	{
		m_lastConnectedTime = connectionTime;
	}

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#getProxyHandle()
     */
    public IProxyHandle getProxyHandle() 
    {
        return null;
    }

    /* (non-Javadoc)
     * @see progress.message.broker.IClientContext#getProxyingHandle()
     */
    public IProxyingHandle getProxyingHandle() 
    {       
        return null;
    }
    

    /* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getAckMode()
	 */
	public short getAckMode() 
	{
		return m_ackMode;
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#setAckMode(short)
	 */
	public void setAckMode(short mode) {
		short oldMode = m_ackMode;
		m_ackMode = mode;
		// Nothing happens unless the delegator is durable and the mode actually changed. Then the
		// batch flags are marked dirty, and a group member's group recomputes its dups-ok state.
		if (m_delegator.isDurable() && oldMode != m_ackMode)
		{
			s_reg.m_regSub.batchFlagsDirty();
			BrokerSubscription durableSub = m_delegator.getDurableBrokerSubscription();
			if (durableSub != null && durableSub.isGroupMember()) 
			{
				GroupSubscription group = s_reg.getGroupSubscriptions().getGroup(durableSub.getSubject());
				if (group != null)
				{
					group.resetDupsOK();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getXOnceHandle()
	 */
	public IXOnceHandle getXOnceHandle() {
	    return null;
	}

    public IWindowAckManager getWindowAckManager()
    {
        return null;
    }

	/* (non-Javadoc)
	 * @see progress.message.broker.IClientContext#getGuarDoubtManager()
	 */
	public ICCGuarDoubtManager getGuarDoubtManager() {
		return m_guarDoubtManager;
	}

        /* (non-Javadoc)
         * @see progress.message.broker.IClientContext#msgDeleteDone(long)
         */
        public void msgDeleteDone(long tracking)
        {
            m_guarDoubtManager.msgDeleteDone(tracking);
        }  

        @Override
        public void addLBSWrapperInfo(long tracking, FastVector groupMemberIds)
        {
            // No state is recorded here. The call only logs an IllegalStateException at level 1
            // and returns normally.
            Config.logMessage(new IllegalStateException(), 1);
        }
        @Override
        public void removeLBSWrapperInfo(long tracking)
        {
        }

	final class MergeScratchPad
	{
		int m_nextMsgGuarState;
		int m_nextMsgNonStop;
		HashSet<ISubject> m_subjectFilter;
		Label m_deliveryLabel;
	}
        
        /*********************************************************
         * ICCGuarDoubtManger implementation
         *********************************************************/
        
        private class GuarDoubtManager implements ICCGuarDoubtManager
	{

                //These set's are used in synchronized block on either 'this' of 
                //GuarDoubtManager or on BCC.m_syncObj.  Therefore, we have to operate
                //on the assumption that we might not be able to acquire BCC.m_syncObj
                //after we've started operating on these.
                // (Deadlock Detection)

                private final LongHashTable m_inDoubtList = new LongHashTable();
                private final LongHashTable m_restoredFromDb = new LongHashTable();
                
                // map guaranteed message tracking #s to ArrayList<Short>
                private final LongHashTable m_subjectAcks = new LongHashTable();
                                
                // tags whose messages have been acked/deleted from the DB. 
                private final LongHashTable  m_ackedTrackingNums = new LongHashTable();
                
                /**
                 * Null unless a snapshot was taken. While set, it changes what
                 * wasMessageAcknowledged reports.
                 */
                private LongHashTable  m_ackedTrackingNumsSnapshot;
                
                //Tracking numbers of pending group txn msgs for group subscription members.
                //All ack'd msgs are removed from this list.
                private final LongHashTable  m_groupIndoubtTrackingNums = new LongHashTable();
                
                //During restoring of group subscription db's, we put deleted msg trk #'s in here so that queued up messages
                //recieved during a restore during an Recover can determine if it had been deleted on a restore.
                private final LongHashTable  m_groupDeletedTrackingNums = new LongHashTable();
                
                private LongHashTable m_recoverdGroupMemberDNRs;
                
                
		/**
		 * Many methods here first look up a group subscription context that has the tracking
		 * number pending. If one exists, the call is forwarded to that context's manager while
		 * this manager's lock is still held, so two manager locks nest.
		 */
		public synchronized boolean isMessageInDoubt(long trackingNumber)
		{
                      GroupSubscriptionClientContext groupcc = null;
                      if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                          return groupcc.getGuarDoubtManager().isMessageInDoubt(trackingNumber);
                      
                      // Tracking numbers recovered for group members count as in doubt, even when
                      // they are absent from m_inDoubtList.
                      if(m_recoverdGroupMemberDNRs != null && m_recoverdGroupMemberDNRs.containsKey(trackingNumber))
                              return true;
                      
				return m_inDoubtList.containsKey(trackingNumber);
		}

		public synchronized void setMessageInDoubt(long trackingNumber)
		{
                        GroupSubscriptionClientContext groupcc = null;
                        // Once forwarded, the number is not added to this manager's in-doubt list.
                        if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        {
                            groupcc.getGuarDoubtManager().setMessageInDoubt(trackingNumber);
                            return;
                        }
                        
			m_inDoubtList.put(trackingNumber, s_dummyObj);
		}

		public synchronized void removeMessageInDoubt(long trackingNumber)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    // Unlike setMessageInDoubt, the local entries are removed even after
                    // forwarding.
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                    {
                        groupcc.getGuarDoubtManager().removeMessageInDoubt(trackingNumber);
                    }
                    m_inDoubtList.remove(trackingNumber);
                    m_restoredFromDb.remove(trackingNumber);
                    if(m_recoverdGroupMemberDNRs != null)
                        m_recoverdGroupMemberDNRs.remove(trackingNumber);
                }
                
                public synchronized void removeRestoredFromDb(long tracking)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                        groupcc.getGuarDoubtManager().removeRestoredFromDb(tracking);
                    m_restoredFromDb.remove(tracking);
                }
		
		public synchronized void clearDoubtList()
		{
			m_inDoubtList.clear();
		}
		

		/**
		 * With ack mode 3, 0 or -1, the new ids are merged into the existing list rather than
		 * replacing it. The list must hold Long elements; anything else throws ClassCastException.
		 */
		public synchronized void setDoubtList(List inDoubtMsgIds)
		{
			// Unless the ack mode is 3, 0 or unset, drop the previous in-doubt ids
			// along with their restored-from-db entries.
    			if ((m_ackMode != 3) &&
			    (m_ackMode != 0) && (m_ackMode != -1))
			{
				Enumeration enu = m_inDoubtList.keyList();
				while(enu.hasMoreElements())
				{
					long k = ((Long)enu.nextElement()).longValue();
					m_restoredFromDb.remove(k);
				}

				clearDoubtList();
			}

			Iterator iter = inDoubtMsgIds.iterator();
			while (iter.hasNext())
				m_inDoubtList.put(((Long)iter.next()).longValue(), s_dummyObj);                      

			if (DEBUG1 && inDoubtMsgIds.size()!=0)
			    debug("ICCGuarDoubtManager.setDoubtList; added inDoubtIds; size=: "+ inDoubtMsgIds.size());
		}				

	        public synchronized void msgAcknowledged(long trackingNumber, boolean trackDbDeletion)
	        {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
			    groupcc.getGuarDoubtManager().msgAcknowledged(trackingNumber, trackDbDeletion);

                    // Forwarding does not skip local processing. Both this manager and the group
                    // context record the ack.
                    msgAcknowledgedInternal(new Long(trackingNumber), trackDbDeletion, false, (short)-1);
	        }

	        public synchronized void msgSubjectAcked(long trackingNumber, short subjectTrackingNumber)
	        {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
			    groupcc.getGuarDoubtManager().msgSubjectAcked(trackingNumber, subjectTrackingNumber);

                    msgAcknowledgedInternal(new Long(trackingNumber), false, true, subjectTrackingNumber);
	        }


		/**
		 * A subject ack only appends to the per-message list, and duplicates are kept. A full ack
		 * clears every per-tracking record held here. With trackDbDeletion set, it also records
		 * the number until msgDeleteDone removes it.
		 */
		private final synchronized void msgAcknowledgedInternal(
                                Long trackingNumber, boolean trackDbDeletion,
				boolean subjectAck, short subjectTrackingNumber)
		{
			if (subjectAck)
			{
				ArrayList ackedSubs =
						(ArrayList)
						m_subjectAcks.get(trackingNumber.longValue());
				if (ackedSubs == null)
				{
					ackedSubs = new ArrayList();
					m_subjectAcks.put(
						trackingNumber.longValue(),
						ackedSubs);
				}
				ackedSubs.add(new Short(subjectTrackingNumber));
			}
			else
			{
                                // Goes through the delegator's manager. The pending entry is only
                                // removed when that delegator is a group subscription member.
                                m_delegator.getGuarDoubtManager().removePendingGroupTxnMessage(trackingNumber.longValue());
                        	// While a group subscription restore is running and has not been
                        	// cancelled, the ack is also remembered as deleted. Queued messages
                        	// met during the restore can then be recognised.
                        	if(m_delegator.isGroupSubscription() && m_delegator.checkRestoringState()
                                        && !m_delegator.isMsgRestoreCancelled())
                	        {
        	                    m_groupDeletedTrackingNums.put(trackingNumber.longValue(), s_dummyObj);
                                }
                                m_delegator.getOutQueue().removeGroupSubGuarPending(trackingNumber.longValue());
			    // An empty table is left untouched.
			    if (!m_subjectAcks.isEmpty())
                                m_subjectAcks.remove(trackingNumber.longValue());
                            
			    m_inDoubtList.remove(trackingNumber.longValue());
			    m_restoredFromDb.remove(trackingNumber.longValue());
                            
			    if (trackDbDeletion)
				m_ackedTrackingNums.put(trackingNumber.longValue(), s_dummyObj);
			}
		}


		/**
		 * The result also includes whatever the pending group context reports.
		 */
		public synchronized boolean wasMessageAcknowledged(long trackingNumber)
		{
                    boolean ret = false;
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        ret = groupcc.getGuarDoubtManager().wasMessageAcknowledged(trackingNumber);
                    
                	// For group subscriptions the snapshot, the live acked set and the
                	// group-deleted set are combined.
                	if(m_delegator.isGroupSubscription())
        	        {
                            // If we're currently recovering take a snapshot of ackednums.  During recoving
                            // will keep putting deleted/acked'd TRK#'s in acked list, so take a snapshot
                            // here to make backup & redelivery of same queued msgs.  AckedSnapShot will
                            // get set to null on either a Recover Host or Offload End
                            if(m_ackedTrackingNumsSnapshot != null)
                                ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNumber);
                            ret |= m_ackedTrackingNums.containsKey(trackingNumber);
                            ret |= m_groupDeletedTrackingNums.containsKey(trackingNumber);
                        }
                        else
		        {
                            // For other contexts the snapshot, while present, is used instead of
                            // the live acked set.
                            if(m_ackedTrackingNumsSnapshot != null)
                                ret |= m_ackedTrackingNumsSnapshot.containsKey(trackingNumber);
                            else
                                ret |= m_ackedTrackingNums.containsKey(trackingNumber);
                        }
                        
                        return ret;
		}


		public synchronized void filterAckedSubjectTrackings(IMgram m)
		{
			//
			// If the message being processed is a wildcard
			// subject, and the message had previously been
			// read (during a CLIENT_ACKNOWLEDGE), then find
			// the list of sub-subjects that were acked during
			// the previous read.
			//
			// Filter out these sub-subjects when performing
			// the subject match for this message (since the
			// set match.subject(s) uses BrokerHandle.getSubject()
			// - we can make use of static methods in
			// BrokerHandle to pass the filter into it.
			//

			Collection c =
				(Collection)
				m_subjectAcks.get(m.getGuarenteedTrackingNum());

			ISubjectFilter sf =
				m.getBrokerHandle().
				getSubjectFilter(m_delegator.getSubjectFilterId());
			// With no recorded subject acks for this message, the filter is left unchanged.
			if (c != null)
				for (	Iterator i = c.iterator();
					i.hasNext();
					)
				{
					sf.removeTrackingNum(
						m.getSubject(),
						((Short) i.next()).shortValue());
				}
		}


		public synchronized void takeAcknowledgeSnapshot()
		{
			// From now until clearAcknowledgeSnapshot, non-group contexts answer
			// wasMessageAcknowledged from this snapshot.
			m_ackedTrackingNumsSnapshot = (LongHashTable) m_ackedTrackingNums.clone();
		}

		public synchronized void clearAcknowledgeSnapshot()
		{
			m_ackedTrackingNumsSnapshot = null;
		}


                //Called when a guaranteed msg has been deleted from the db.
		public synchronized void msgDeleteDone(long trackingNumber)
		{
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(trackingNumber)) != null)
                        groupcc.getGuarDoubtManager().msgDeleteDone(trackingNumber);
                    
                    // For a group subscription, a delete during a restore is remembered in the
                    // group-deleted set. Outside a restore, that set is cleared only when no
                    // offloaded restore is running and the offloaded queue is empty.
                    if (m_delegator.isGroupSubscription() && m_ackedTrackingNums.containsKey(trackingNumber))
                    {
                        if(m_delegator.checkRestoringState())
                            m_groupDeletedTrackingNums.put(trackingNumber, s_dummyObj);
                        else if(!m_delegator.getRestoringOffloaded()
                                && m_outQueue.getOffloadedPubSubQueue().isEmpty())
                            m_groupDeletedTrackingNums.clear();
                    }
                    
                    // The acked entry is dropped even when the delegator is not a group
                    // subscription.
                    m_ackedTrackingNums.remove(trackingNumber);
                    if (!m_subjectAcks.isEmpty())
                        m_subjectAcks.remove(trackingNumber);
		}

		public synchronized IMgram makeSuccessorClone(IMgram mParam)
		{
                    IMgram m = mParam;
                    boolean changeSuccessor = false;
                    
                    // Non-guaranteed messages and type 27 are returned as they are.
                    if (!m.isGuarenteed() || m.getType() == 27)
                                return m;
                    
                    // An in-doubt message not yet marked as a successor is flagged to be marked.
                    if (!m.isSuccessor() && isMessageInDoubt(m.getGuarenteedTrackingNum()))
                    {
				if (DEBUG1) debug(this + ":" + " Setting successor for " +
                                                        "in doubt msg: " + m.getGuarenteedTrackingNum());
                                
				changeSuccessor = true;
                    } 
                    else if(m.isSuccessor() && 
                               m.getBrokerHandle().isFromDB())
                    {
                        // A guaranteed message from the db that is marked as a successor is compared
                        // against the highest sequence number used at startup, to decide whether it
                        // has been delivered before.

                        // the seequence no of message is determined when it is fetched from db
                        // if it is from db.
                        long msgSeqNo = m.getBrokerHandle().getSequenceNumber();
                        // A message read from the db with a sequence number above the startup
                        // maximum has not been delivered before. If it is not in doubt, its
                        // successor flag is cleared.
                        long maxStartUpSeqNo = s_reg.getBrokerDatabase().getStartupMaxSeqNoUsed();
                                
                        if (msgSeqNo > maxStartUpSeqNo)
			{
                                //never been delivered to client before
                                if (!isMessageInDoubt(m.getGuarenteedTrackingNum()))
                                {
                                            if (DEBUG1) debug(this + ":" + " UnSetting successor for " +
                                                                              "not-in-doubt msg: " + m.getGuarenteedTrackingNum());
                                                                      
                                        changeSuccessor = true;
                                }
			}
                        else if (m_restoredFromDb.containsKey(m.getGuarenteedTrackingNum()))
                        {
                                    changeSuccessor = true;
                        }
                    }
                    
                    if(changeSuccessor)
                    {
                            if (DEBUG) debug(this + ":" + " Clearing successor for msg not " +
                                                              "in doubt: " + m.getGuarenteedTrackingNum());

			    // Only messages not from the db are cloned before the flag changes. If the clone
			    // fails, the warning is logged and the passed message itself is changed.
			    if(!m.getBrokerHandle().isFromDB()) 
                            { 
                                    if (DEBUG) debug(this + ":" + " Making succsessor clone: " +
                                                                      m.getGuarenteedTrackingNum());

                                    try
                                    {
                                            m = (IMgram)m.protectedClone();
                                    } 
                                    catch (CloneNotSupportedException cnse)
                                    {
                                            SessionConfig.logMessage(cnse, SessionConfig.getLevelWarning());
                                    }
                            }

                            // The flag is toggled, not set. It becomes true on the in-doubt path
                            // and false on the db paths.
                            m.setSuccessor(!m.isSuccessor());
                            
                            // Secure messages with a message-key MAC header get their header MAC'd
                            // again after the flag changes. A security failure here becomes an
                            // EAssertFailure.
                            if(m.isSecure())
			    {
                                    try
                                    {
                            	        if(SecurityLogic.isMKeyMacHeader(m.getSecurity()))
                            	            m.getBrokerHandle().macHeaderWithMessageKey(m_mp);
                                    }
                                    catch(ESecurityGeneralException e)
                                    {
			    	    	    	    throw new EAssertFailure("Caught ESecurityGeneralException while remac'ing the header", e);
                                    }		            
			    }		        
                        }
			
                    return m;
		}

                public synchronized void addRestoredFromDb(long tracking)
                {
                    GroupSubscriptionClientContext groupcc = null;
                    if((groupcc = getOutQueue().getGroupSubGuarPendingCC(tracking)) != null)
                    {
                        groupcc.getGuarDoubtManager().addRestoredFromDb(tracking);
                        return;
                    }
                    
                    m_restoredFromDb.put(tracking, s_dummyObj);
                }
                
                public synchronized void syncRedeliveries()
                {
                    // Keys come from a clone so that entries can be removed from m_restoredFromDb
                    // inside the loop. Every entry is updated through the msg saver and removed,
                    // so the table is empty on return.
                    Enumeration updateTrkNums = ((LongHashTable)(m_restoredFromDb.clone())).keyList();
                    int strtSize = m_restoredFromDb.size();
                    int updated = 0;
                    while(updateTrkNums.hasMoreElements())
                    {
                        long tracking = ((Long)updateTrkNums.nextElement()).longValue();
                        updated++;
                        s_reg.getMsgSaver().updateMsg(m_delegator.getId(), tracking, tracking, null, true);
                        
                        m_restoredFromDb.remove(tracking);
                    }
                    if (DEBUG1 && strtSize > 0)
                        debug("ICCGuarDoubtManager.syncRedeliveries  strtsize= " + strtSize +
                                                                     " updatedRedeliv=" + updated +
                                                                     " remaining= " + m_restoredFromDb.size() +
                                                                     " inDoubtSize= " + m_inDoubtList.size() + " " + m_delegator);
                }

                /**
                 * Not synchronized, so the size may be stale while other threads hold the lock.
                 */
                public int getRestoredFromDbCount()
                {
                    return m_restoredFromDb.size();
                }

		/**
		 * Returns null for contexts that are not group subscription members. Otherwise it returns
		 * a clone of the pending numbers and empties the table.
		 */
		public synchronized LongHashTable clearPendingGroupTxnMessages()
		{
		    if(!m_delegator.isGroupSubscriptionMember())
		        return null;
		    LongHashTable keys = (LongHashTable)m_groupIndoubtTrackingNums.clone();
		    m_groupIndoubtTrackingNums.clear();
		    return keys;
		}
		
                /**
                 * Only group subscription members record pending group txn messages. For other
                 * contexts this is a no-op.
                 */
                public synchronized void addPendingGroupTxnMessage(long tracking)
                {
                    if(m_delegator.isGroupSubscriptionMember())
		        m_groupIndoubtTrackingNums.put(tracking, s_dummyObj);
                }
		
                public synchronized boolean isPendingGroupTxnMessage(long tracking)
                {
                    return m_groupIndoubtTrackingNums.containsKey(tracking);
                }
             
		public synchronized void removePendingGroupTxnMessage(long tracking)
		{
                    if(m_delegator.isGroupSubscriptionMember())
		        m_groupIndoubtTrackingNums.remove(tracking);
		}
                
                /**
                 * Each recovered tracking number maps to the member that owns it. The table is
                 * created on first use.
                 */
                public synchronized void addRecoveredGroupMemberDNRs(IClientContext member, List dnrs)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        m_recoverdGroupMemberDNRs = new LongHashTable();
                    Iterator i = dnrs.iterator();
                    while (i.hasNext())
                        m_recoverdGroupMemberDNRs.put(((Long)i.next()).longValue(), member);
                }
                
                public synchronized void clearRecoveredGroupMemberDNRs(List dnrs)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        return;
                    Iterator i = dnrs.iterator();
                    while (i.hasNext())
                        m_recoverdGroupMemberDNRs.remove(((Long)i.next()).longValue());
                    // Reset to null when empty, so a null table means no recovered numbers
                    // everywhere it is checked.
                    if(m_recoverdGroupMemberDNRs.isEmpty())
                        m_recoverdGroupMemberDNRs = null;
                }
                
                public synchronized IClientContext getRecoveredGroupMemberDNR(long tracking)
                {
                    if(m_recoverdGroupMemberDNRs == null)
                        return null;
                    
                    return (IClientContext)m_recoverdGroupMemberDNRs.get(tracking);
                }
            }        
}
