package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.SearchResults;

// a group subscription is the collection of local subs to one topic on
// one broker.
public class GroupSubscription extends DebugObject
	implements ISubjectMatchObject {
	final static byte FIRST_SESSION_VERSION_WITH_CLIENT_SUPPORT = 25;
	private static final long DEFAULT_BACKLOGGED_SESSION_SKIP_WARNING_INTERVAL = TimeUnit.MINUTES.toMillis(2);
	private static final int DEFAULT_BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT = 5;

	private static Long s_backloggedSessionSkipWarnInterval;
	private static Integer s_backloggedSessionSkipWarnBunchLimit;
	
	// topic --> {notifications sent within the current interval, start time of the interval}
	private Map<String, Long[]> m_backloggedSessionSkipTracker = new HashMap<>();

	protected ISubject	m_subject; 	
	private	String		m_groupName;					// the name of the group (since this is a local group it should be the subject string)
	private int			m_durableMemberCount=0;			// number of durable subs in the group
	private int			m_ftMemberCount=0;				// number of FT subs in the group
	private Boolean		m_hasSelector = null;		// if mix of subscriptions with selectors and w/o
	private String		m_selector = null;			// group's selector
	private boolean		DEBUG1;
	
	private Boolean		m_isDupsOK = null;				// if mix of DupsOK and other ack modes  
	
	private	volatile Boolean m_batchable = null;	// if subscriptions are batchable (strictly local, durable,
													//   NLBA; no fanouts)
    protected ArrayList<BrokerSubscription>	m_subs;					// local subscriptions to this group

	private int m_curCirculatingSub = 0; // This is the last location to which a message was circulated, initially zero
	private int m_curSub;				// Position of the current subscription to dispatch connected messages, initially zero
	private int m_curDisDur;				// Position of the current durable subscription to dispatch disconnected messages, initially zero

	/**
	 * Worked out once when the object is built, so later config or license changes do not reach
	 * existing groups.
	 */
	private boolean m_receiverAffinityReduction = Config.ENABLE_INTERBROKER &&
		BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition() &&
		!Config.DISABLE_DYNAMIC_GROUP_SUBSCRIPTION_DISTRIBUTION;

	// Used to store info about, set as part of, and called for this group subscription
	private GroupSubscriptionClientContext m_groupcc = null;
	private AgentRegistrar m_reg = null;

	private Object m_groupSubSyncObj = new Object();

	protected Object getGroupSubscriptionSyncObj() {
		return m_groupSubSyncObj;
	}

    // Used to distribute receiver selection
	private HashMap<Long, Long> m_receiversLastMessageTime = new HashMap<>();

	// Keep track of cc's for which no receivers have been selected yet in this round.
	private Set<Long> m_nonReceivers = new HashSet<>();

	// No sub down the chain will be selected twice for the same message during a circulation,
	// which terminates when they've all been called.
	private Set<Long> m_circulatees = new HashSet<>();

	private boolean m_circulating;
	private long m_circulatingStartTime;
	private long m_circulatingEndTime;

	private Random m_random = new Random();

	// For trace purposes
	private long m_affinities;
	private long m_handoffsReceived;
	private long m_handoffsSent;
	private long m_offloads;
	private long m_flowControlled;
	private long m_disconnectedReturns;
	private long m_affinitiesThisInterval;
	private long m_handoffsReceivedThisInterval;
	private long m_handoffsSentThisInterval;
	private long m_offloadsThisInterval;
	private long m_flowControlledThisInterval;
	private long m_disconnectedReturnsThisInterval;

	static final byte OFFLOADING_NO_CHECK = 0;
	static final byte OFFLOADING_FALSE = 1;
	static final byte OFFLOADING_TRUE = 2;

	private DebugObject m_instanceDebug;
	
	public String getGroupName() {
		return m_groupName;
	}

	final void setGroupName(String groupName) {
		m_groupName = groupName;
	}

	public ISubject getSubject() {
		return m_subject;
	}

	protected void setSubject(ISubject subject) {
		m_subject = subject;
	}



	
    // NB: caller of this may need to synchronized to protect both creation
    // and recording of the new object into the hash table
    GroupSubscription(ISubject groupSubject, AgentRegistrar reg) 
    {
        super("GroupSubscription " + groupSubject.getSubjectString()); 
        DEBUG1 = checkDebugFlags(64);
        if (DEBUG1) debug("Constructor with " + groupSubject);
    
        m_subject = groupSubject;
        setGroupName(groupSubject.getSubjectString());
        m_subs = new ArrayList<>();
		m_reg = reg;
		class InstanceDebug extends DebugObject {
			InstanceDebug() {
				super(GroupSubscription.this.m_groupName);
				updateDebugFlags = true;
			}
		}
		m_instanceDebug = new InstanceDebug();
    }


	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "GroupSubscription for group " + m_groupName;
    }


	public void addSubscription(BrokerSubscription bs) throws EInvalidSubjectSyntax, ParseException
	{
		synchronized(getGroupSubscriptionSyncObj()) {
			// This check runs before the member is added, so a member with a conflicting selector
			// is never added and its counters never change.
			verifySelector(bs);
			
			m_subs.add(bs);
			
			if (DEBUG1) {
				debug("addSubscription added: bs= " + bs + " hasSelectors= " + bs.hasSelectors() + " groupSelector= " + m_selector + " m_subs.size= " + m_subs.size());
			}
			
			bs.setGroup(this); // Tell the bs what group it belongs to.
			
			if(bs.getClient().isDurable()) {
				m_durableMemberCount++;
			}
			
			if(bs.getClient().isXOnce()) {
				m_ftMemberCount++;
			}
			
			// ack mode 3 is DUPS_OK
			boolean isDupsOk = (bs.getClient().getAckMode() == 3);
			// Once a member that is not DUPS_OK joins, the flag stays false until a removal or
			// resetDupsOK clears it.
			if (m_isDupsOK == null || m_isDupsOK.booleanValue()) {
				m_isDupsOK = isDupsOk ? Boolean.TRUE : Boolean.FALSE;	
			}
			
			calculateBatchable();
			
			if (DEBUG) debug(" --> m_subs.size() = " + m_subs.size() + " isPurelyDurable() = " + isPurelyDurable());
			
		}
    }

    public void subjectModified(ISubject added, ISubject removed) throws EInvalidSubjectSyntax {
        //since this class is used to represent
        //single subject groups only, subject
        //modification is rejected.
        throw new UnsupportedOperationException("Subject modification is not supported" +
                                                " for single subject groups.");
    }


    public void removeSubscription(BrokerSubscription bs) 
    {
        if(DEBUG)
        {
				debug("removeSubscription: " + bs);
        }
        synchronized(getGroupSubscriptionSyncObj()) {
	        m_subs.remove(bs);
		if (DEBUG1) {
			debug("removeSubscription removed: bs= " + bs + " m_subs.size= " + m_subs.size());
		}
			
	        bs.setGroup(null); // Tell the bs that it no longer belongs to this group.
	                
		if(bs.getClient().isDurable()) {
			m_durableMemberCount--;
		}
		if(bs.getClient().isXOnce()) {
			m_ftMemberCount--;
		}
		
		// Removing a member that is not DUPS_OK clears the flag, so it is worked out again as new
		// members join.
		if (bs.getClient().getAckMode() != 3) {
			m_isDupsOK = null;
		}
		
		// hasSelector?
		if(m_subs.isEmpty()) 
		{
			m_hasSelector = null;
		}
		
		calculateBatchable();
			
		if(DEBUG)
		{
			String result = "GroupSubscription for group " + m_groupName + 
					        "\n[Local member count: " + m_subs.size()
					        + " isPurelyDurable: " + isPurelyDurable() + "]";
	
			result += " on AgentRegistar.getId()=" + 
						AgentRegistrar.getAgentRegistrar().getId() +
						" BROKER_APPID/NAME=" +  "Broker" + "/"+
						Config.BROKER_NAME;
								
			int subCount = m_subs.size();
			for (int i=0; i<subCount; i++) 
			{ 
				BrokerSubscription bsi = (BrokerSubscription)m_subs.get(i);
				IClientContext  cc = bsi.getClient();

				int state = cc.getState();
				String stateString = "";

				if(cc.isUnregistered()) {
					stateString = " unregistered";
				}
				else if (cc.isConnected()) {
					stateString = " connected";
				} else if (cc.isDisconnecting()) {
					stateString = " disconnecting";
				} else if (cc.isDisconnected()) {
					stateString = " disconnected";
				}
				
				result += "\n  (" + i + ") " + bsi + " [State: " + state + stateString + "]";
				result += "\n    --> [cc.getId()=" + cc.getId() + " cc.getAppId()=" + cc.getAppid() + "]";

				if(cc.isDurable()) result += "-durable";
				if(cc.isInterbroker()) result += "-ib";
			}
			
			debug(result);
		}
		}

	}
	
	
	public Iterator getGroupMemberIds() {
		synchronized(getGroupSubscriptionSyncObj()) {
			ArrayList<Long> memberIds = new ArrayList<>();
			Iterator<BrokerSubscription> iter = m_subs.iterator();
			while (iter.hasNext()) {
				IClientContext cc = iter.next().getClient();
				if (cc != null) {
					memberIds.add(new Long(cc.getId()));
				}
			}
			return memberIds.iterator();
		}        
	}
	
	public void performReceiverMaintenance() {
		if (!m_receiverAffinityReduction) {
			return;
		}
		synchronized(getGroupSubscriptionSyncObj()) {
			// Each interbroker peer is kept up to date once, however many members share it. The
			// local broker is then added as a receiver candidate too.
			Set<Long> processed = new HashSet<>();
			// Rebuild the m_nonReceivers list from scratch each time:
			m_nonReceivers.clear();
			long now = System.currentTimeMillis();
			Iterator<BrokerSubscription> iter = m_subs.iterator();
			while (iter.hasNext()) {
				BrokerSubscription bs = iter.next();
				IClientContext cc = bs.getClient();
				IClientContext ibcc = getIBCC(cc);
				if (ibcc != null) {
					long ibid = ibcc.getId();
					if (!processed.contains(ibid)) {
						processed.add(ibid);
						performIndividualReceiverMaintenance(ibid, now);
					}
				}
			}
			// m_reg.getId() also needs to be considered for roundrobining:
			performIndividualReceiverMaintenance(m_reg.getId(), now);
			updateCirculatingState();
			traceReceiverStats();
		}
	}

	private void performIndividualReceiverMaintenance(long cid, long now) {
		if (m_receiversLastMessageTime.containsKey(cid)) {
			Long lastMessageTime = m_receiversLastMessageTime.get(cid);
			// Remove idle receivers
			if (now > lastMessageTime + Config.GROUP_SUBSCRIPTIONS_RECEIVER_IDLE_TIMEOUT * 1000) {
				m_receiversLastMessageTime.remove(cid);
			}
		}    
		// An CC may have been removed from m_receiversLastMessageTime in the previous block:
		if (!m_receiversLastMessageTime.containsKey(cid)) {
			// CCs not in m_receiversLastMessageTime as yet have no receivers assigned in this round:
			m_nonReceivers.add(Long.valueOf(cid));
		}
	}
	
	private void traceReceiverStats() {
		// Reporting also resets the per-interval counters, so each report covers only the time
		// since the previous one.
		if (m_instanceDebug.checkDebugFlags(32)) {
			synchronized(getGroupSubscriptionSyncObj()) {
				long now = System.currentTimeMillis();
				String circulatingState = "";
				if (m_circulating) {
					long since = (now-m_circulatingStartTime)/1000;
					long remaining = (m_circulatingStartTime + Config.GROUP_SUBSCRIPTIONS_CIRCULATION_TIME_LIMIT * 1000 - now)/1000;
					circulatingState = new String("Circulating for: " + since + " secs. " +
						m_circulatees.size() + " circulations.\n" +
						"Circulation time cap:" + ((remaining < 0) ? (remaining + "(overdue)") : remaining) + " secs.");
				}
				else if (m_circulatingEndTime > 0) {
					long quietTime = (m_circulatingEndTime + Config.GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL * 1000 - now)/1000;
					circulatingState =  new String("Next circulation in : " + 
						((quietTime < 0) ? (quietTime + "(overdue)") : quietTime) 
						+ "secs.");
					}
				long n = m_nonReceivers.size() + m_receiversLastMessageTime.size();				
				m_instanceDebug.debug("Receiver stats:" + m_groupName + 
					"\n" + circulatingState + 
					"\nreceivers:" + clientsStr(m_receiversLastMessageTime.keySet()) +
					"\nm_nonreceivers:" + clientsStr(m_nonReceivers) + 
					"\nm_affinities:" + m_affinitiesThisInterval + "(" + m_affinities + ")" +
					"\nm_handoffsSent:" + m_handoffsSentThisInterval + "(" + m_handoffsSent + ")" +
					"\nm_handoffsReceived:" + m_handoffsReceivedThisInterval + "(" + m_handoffsReceived + ")" +
					"\nm_offloads:" + m_offloadsThisInterval + "(" + m_offloads + ")" + 
					"\nm_flowControlled:" + m_flowControlledThisInterval + "(" + m_flowControlled + ")" +
					"\nm_disconnectedReturns:" + m_disconnectedReturnsThisInterval + "(" + m_disconnectedReturns + ")" +
					"\nGiveaway(g) " + m_nonReceivers.size() +  " out of every(n) " + n + " messages." + "\n");
				m_disconnectedReturnsThisInterval = 0;
				m_flowControlledThisInterval = 0;
				m_offloadsThisInterval = 0;
				m_handoffsReceivedThisInterval = 0;
				m_handoffsSentThisInterval = 0;
				m_affinitiesThisInterval = 0;
			}
		}
	}

	private String clientsStr(Set<Long> l) {
		StringBuffer sb = new StringBuffer();
		for (Long cid : l) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(m_reg.getClientName(cid.longValue()));
		}
		return sb.toString();
	}

	public boolean isEmpty()
	{
		return m_subs.isEmpty();
	}

	
	// Round robin - Choose a member subscription for the message.
	// Local, connected, non flow controlled subscribers are tried first, then
	// remote ones, then offloading ones, then disconnected durables and finally
	// flow controlled ones.
	public BrokerSubscription selectBrokerSubscription(IMgram msg, LBSTrackingInfo visitedBrokerList, FastVector reallocationOptions) {
		// A group with recovered in-doubt members hands nothing out. The field is read once so the
		// check and the use see the same object.
		GroupSubscriptionClientContext groupcc = m_groupcc;
		if (groupcc != null && groupcc.hasRecoveredInDoubtMembers()) {
			return null;
		}
		String lastTest = null;
		synchronized(getGroupSubscriptionSyncObj()) {
			BrokerSubscription bs = null;			
			// Affinity reduction may first hand messages that start here to a neighboring broker.
			// This only happens when the message originates on this broker and is not a
			// reallocation.
			if (m_receiverAffinityReduction) {
				if (reallocationOptions == null) {
					updateReceivers(visitedBrokerList);
				}
				if (reallocationOptions == null && (visitedBrokerList == null || visitedBrokerList.getHopCount() == 0)) {
					bs = loadBalanceToConnectedNeighbor(msg);
				}
				if (bs != null) {
					// Circulation hand-offs are left out of the affinity and hand-off statistics.
					if (!m_circulating) {
						updateTraceStats(visitedBrokerList, reallocationOptions, bs);
					}
					return bs;
				}
			}
			if (DEBUG) {
				lastTest = "Test: local/conn/!fc/!ackpdg";
			}
			// Select local/conn/!flowControlled/!ackpendingempty
			bs = selectConnected(msg, true, true, null, reallocationOptions, OFFLOADING_FALSE, true);
			if (bs != null) {
				updateTraceStats(visitedBrokerList, reallocationOptions, bs);
			}
			if (bs == null) {
				long[] visitedBrokers = null;
				if (visitedBrokerList != null) {
					visitedBrokers = visitedBrokerList.getTransitHistoryArray();
					if (DEBUG) {
						debug("Visited Brokers:" + visitedBrokers);
					}
				}
				if (DEBUG) {
					lastTest = "Test: all/conn/!fc";
				}
				// Select all/conn/!flowcontrolled
				bs = selectConnected(msg, true, false, visitedBrokers, reallocationOptions, OFFLOADING_FALSE, false);
				if (bs != null) {
					updateTraceStats(visitedBrokerList, reallocationOptions, bs);
				}
				if (bs == null) {
					bs = selectConnected(msg, true, false, visitedBrokers, reallocationOptions, OFFLOADING_TRUE, false);
					if (bs != null) {
						updateTraceStats(visitedBrokerList, reallocationOptions, bs);
						m_offloads++;
						m_offloadsThisInterval++;
					}
					if (bs == null) {
						if (!msg.isDiscardable()) {
							if (DEBUG) {
								lastTest = "Test: disconnected";
							}
                            // When selecting disconnected, ineligible client ids are in reallocationOptions.
							bs = selectDisconnected(msg, reallocationOptions);
						}
						// A disconnected durable with no active broker stores the message here.
						// Any reallocation also ends here, and both cases return null.
						if ((bs != null && bs.getClient().getCWADSActiveBroker() == null) || reallocationOptions != null) {
							// A disconnected durable without an active broker was selected,
							// or this is a reallocation: no delivery from here.
							m_disconnectedReturns++;
							m_disconnectedReturnsThisInterval++;
							return null;
						}
						if (bs == null) {
							if (DEBUG) {
								lastTest = "Test: local/conn/fc";
							}
							// Try local/conn/flowcontrolled
							bs = selectConnected(msg, false, true, null, reallocationOptions, OFFLOADING_NO_CHECK, false);
							if (bs != null) {
								updateTraceStats(visitedBrokerList, reallocationOptions, bs);
								m_flowControlled++;
								m_flowControlledThisInterval++;
							}
						}
					}
				}
				// The last resort, sending to flow-controlled members anywhere, is used only for
				// non-discardable messages, and only when every member is durable or there is no
				// hop history.
				if (bs == null && !msg.isDiscardable() && (isPurelyDurable() || (visitedBrokers == null))) {
					if (DEBUG) {
						lastTest = "Test: all/conn/fc";
					}
					// Select all/conn/flowcontrolled
					bs = selectConnected(msg, false, false, visitedBrokers, reallocationOptions, OFFLOADING_NO_CHECK, false);
					if (bs != null) {
						updateTraceStats(visitedBrokerList, reallocationOptions, bs);
						m_flowControlled++;
					}
				}
			}
			if (DEBUG) {
				if(bs == null) {
					debug(" selectBrokerSubscription for " + m_groupName + " --> return 'null'" 					
							+ " m_subs.size()=" + m_subs.size());				
				}
				else {
					debug(" selectBrokerSubscription for " + m_groupName + " --> m_curSub=" + m_curSub + " m_curDisDur=" + m_curDisDur + 
							" m_subs.size()=" + m_subs.size() + " [" + lastTest + "]");
				}
			}

			return bs;
		}
	}

	private void updateTraceStats(LBSTrackingInfo visitedBrokerList, FastVector reallocationOptions, BrokerSubscription bs) {
		if (bs != null && reallocationOptions == null) {
			boolean local = isLocal(bs.getClient());
			if (visitedBrokerList == null || visitedBrokerList.getHopCount() == 0) {

				if (local) {
					m_affinities++;
					m_affinitiesThisInterval++;
				}
				else {
					m_handoffsSent++;
					m_handoffsSentThisInterval++;
				}
			}
			else if (visitedBrokerList.getHopCount() == 1) {
				if (local) {
					m_handoffsReceived++;
					m_handoffsReceivedThisInterval++;
				}
			}
		}
	}

	private boolean isLocal(IClientContext cc) {
		return getIBCC(cc) == null;
	}

	private IClientContext getIBCC(IClientContext cc) {
		IClientContext ibcc = null;
		if (cc.isInterbroker()) {
			ibcc = cc;
		}
		else if (cc.getCWADSActiveBroker() != null && cc.getCWADSActiveBroker().isInterbroker()) {
			ibcc = cc.getCWADSActiveBroker();
		}
		return ibcc;
	}

	private void updateReceivers(LBSTrackingInfo visitedBrokerList) {
		if (visitedBrokerList != null && visitedBrokerList.getHopCount() != 0) {
			long[] hopids = visitedBrokerList.getTransitHistoryArray();
			// Can be the local broker, if remote originated and is circuit selected locally.
			if (hopids.length > 0 && hopids[0] != m_reg.getId()) {
				m_receiversLastMessageTime.put(hopids[0], System.currentTimeMillis());
				m_nonReceivers.remove(hopids[0]);
			}
		}
		else {
			m_receiversLastMessageTime.put(m_reg.getId(), System.currentTimeMillis());
			m_nonReceivers.remove(m_reg.getId());
		}
	}

	private BrokerSubscription loadBalanceToConnectedNeighbor(IMgram msg) {
		int subCount = m_subs.size();
		if (subCount == 0) {
			return null;
		}

		// Advances the circulation clock before deciding; a circulation ends once every known
		// receiver except one has been visited or the time limit passes, and a new one starts
		// after the quiet interval.
		updateCirculatingState();

        if ((weightedGiveaway() || m_circulating)) {

			// The cursor can point past the end after members were removed, so it wraps to 0; it
			// also moves one step each call so the next caller starts at a different member.
			int start = ((m_curCirculatingSub >= subCount) ? 0 : m_curCirculatingSub);
			// Update this for the next caller.
			m_curCirculatingSub = (start + 1) % subCount;
						
			while (true) {		
				BrokerSubscription bs = m_subs.get(m_curCirculatingSub);
				IClientContext cc = bs.getClient();
				if (cc.isStarted()) {
					IClientContext ibcc = getIBCC(cc);
					// During roundrobin, send to a peer CC:
					if (ibcc != null && 
						(m_circulating && !m_circulatees.contains(ibcc.getId()) || 
							!m_circulating && m_nonReceivers.contains(ibcc.getId()))) {
						// Found a client that's eligible for loadbalancing/circulation:
						// Now check if it can accept the message.
						if (   (!bs.hasSelectors() || !bs.getSelectorAtBroker() || 
									(msg.getType() == 27 ||
								   		(bs.isMessageForSubscription(msg))))
								&& (ibcc.getOutQueue().getOffloadedPubSubQueue().isEmpty()) 
								&& (ibcc.getMinSendPriority(null) <= msg.getPriority())
								&& (ibcc.hasRoomForMgram(msg))) {
									// Remember who saw this message during circulation.
									if (m_circulating) {
										m_circulatees.add(ibcc.getId());
									}
									return bs;
						}
					}
				}
				
				// Back at the starting position means one full lap found no eligible member.
				if (m_curCirculatingSub == start) {
					// No subs were eligible or all were circulated to.
					return null;
				}
				
				m_curCirculatingSub = (m_curCirculatingSub + 1) % subCount; 			
			}
		}
		return null;
	} 
	
	private void updateCirculatingState() {
		long now = System.currentTimeMillis();
		if (m_circulating) {
			// Are we done yet?
			if (m_circulatees.size() >= m_nonReceivers.size() + m_receiversLastMessageTime.size() - 1 ||
				now > m_circulatingStartTime + Config.GROUP_SUBSCRIPTIONS_CIRCULATION_TIME_LIMIT * 1000) {
				m_circulating = false;
				m_circulatingEndTime = now;
			}
		}
		else {
			// Time for another one?
			if (m_circulatingEndTime == 0) {
				m_circulatingEndTime = now;
			}
			else if (now > m_circulatingEndTime +  Config.GROUP_SUBSCRIPTIONS_CIRCULATION_INTERVAL * 1000) {
				m_circulating = true;
				m_circulatingStartTime = now;
				m_circulatees.clear();
			}
		}
		
	}

	/*
	 * Decides randomly whether to give this message away to a non-receiver:
	 * a random integer l in 1..n is picked, where n is the count of receivers and
	 * non-receivers, and the message is given away if l <= g, the count of non-receivers.
     * Note: m_nonReceivers can be empty, so return false.
	 */
	private boolean weightedGiveaway() {
		// Example: with 2 non-receivers and 3 receivers, n is 5 and pick is in 1..5, so about 2
		// messages in 5 are given away.
		long g = m_nonReceivers.size();
		// Returning early also keeps nextInt from being called with 0 when both sets are empty.
		if (g == 0) {
			return false;
		}
		int n = m_nonReceivers.size() + m_receiversLastMessageTime.size();
		int pick = m_random.nextInt(n) + 1;
		if (pick <= g) {
			return true;
		}
		return false;
	}

	public boolean okToSend(LBSTrackingInfo groups) {
		boolean ok = false;
		if (groups != null) {
			return groups.containsTarget(m_groupName);
		}
		return ok;
	}
	
	
	public boolean alreadyVisited(long ccid, long[] visited) {

		if (visited == null) { return false; }
		
		for (int i=0; i<visited.length; i++) {
			if (ccid == visited[i]) {
				return true;
			}			
			
		}
		return false;
	}

    private boolean isMemberOk(long ccid, FastVector rallocationOptions) {
		if (rallocationOptions == null) {
			return true;
		}
		for (int i=0; i<rallocationOptions.m_count; i++) {
			if (ccid == ((Long)rallocationOptions.m_data[i]).longValue()) {
				return true;
		}
		}
		return false;
    }

	// Round robin over the started members, optionally restricted to local ones.
	// With checkClientPendingAcksEmpty, a local member without pending acks is preferred,
	// else the one with the fewest pending acks is returned.
	private BrokerSubscription selectConnected(IMgram msg, boolean checkOkToSend, boolean localOnly,  
		long[] visitedBrokers, FastVector reallocationOptions, byte checkOffloading, boolean checkClientPendingAcksEmpty) 
	{
		int smdsize = m_subs.size();
		if (smdsize == 0) { return null; };
		boolean checkVisited = false;
		if (localOnly == false && visitedBrokers != null) {
			checkVisited = (visitedBrokers.length > 0);
		}
		BrokerSubscription bs = null;
		BrokerSubscription leastAcksPendingCandidate = null;
		int leastAcksPending = -1;
		int leastAcksPendingCandidatePosition = -1;
		StringBuilder visitDebugStr = null;
		if (localOnly) {
			visitDebugStr = new StringBuilder("selectConnected: Shared Subscriber Selection Audit");
		}
		// Start where we left off, now let's see if we can find one for this msg.
		int start = ((m_curSub >= smdsize) ? 0 : m_curSub);		
		// Update this for the next caller.
		m_curSub = (start + 1) % smdsize;
		while (true) {
			bs = (BrokerSubscription)m_subs.get(m_curSub);
			IClientContext cc = bs.getClient();
			if (cc.isStarted() && isMemberOk(cc.getId(), reallocationOptions)) 
			{									
				IClientContext ibcc = getIBCC(cc);
				// Local-only passes skip members that go through an interbroker connection.
				// Brokers already visited are skipped unless this is a reallocation.
				if ((ibcc == null || !localOnly) && 
					(reallocationOptions != null || !checkVisited || (ibcc == null || 
				       !alreadyVisited(ibcc.getId(), visitedBrokers)))
				  	&& (!bs.hasSelectors() || !bs.getSelectorAtBroker() || 
						(msg.getType() == 27 || 
					   		(bs.isMessageForSubscription(msg)))))
				{												
					if (!checkOkToSend) {
						return bs;
					}
					// Capacity and flow control are checked on the interbroker connection when
					// there is one, not on the member itself.
					IClientContext sendCc = ((ibcc != null) ? ibcc : cc);
					if (checkOffloading == OFFLOADING_FALSE && sendCc.getOutQueue().getOffloadedPubSubQueue().isEmpty()) {
						if (sendCc.getMinSendPriority(null) <= msg.getPriority() && sendCc.hasRoomForMgram(msg)) {
							// For local selection, prefer a member with no pending acks.
							if (!localOnly || !checkClientPendingAcksEmpty) {
								return bs;
							}
							else {
								// visitDebugStr is only built for local-only passes, and this
								// branch only runs when localOnly is true, so the builder is never
								// null here.
								int acksPending =  sendCc.getPendingGuarCount() + sendCc.getPendingQCount();
								visitDebugStr.append("-").append(m_curSub).append("A").append(acksPending);
								if (acksPending <= 0) {
									visitDebugStr.append("-").append(m_curSub).append("!");
									if (leastAcksPendingCandidate != null) {
										if (DEBUG) {debug(visitDebugStr.toString());}
									}
									return bs;
								}
								else if (acksPending > 0) {
									sendBackloggedSessionSkipNotification(cc, bs);
								}
								if (leastAcksPendingCandidate == null || acksPending < leastAcksPending) {
									leastAcksPending = acksPending;
									leastAcksPendingCandidatePosition = m_curSub;
									leastAcksPendingCandidate = bs;
								}
							}
						}
						else if (localOnly) {
							// This is for debugging shared subscriber selection
							visitDebugStr.append("-").append(m_curSub).append("F");
						}
					}
					else {
						// The offloading pass accepts only flow-to-disk members that are already
						// offloading or have no room.
						if (checkOffloading == OFFLOADING_TRUE && sendCc.useFlowToDisk()
								&& (!sendCc.getOutQueue().getOffloadedPubSubQueue().isEmpty() || !sendCc.hasRoomForMgram(msg))) {
							return bs;
						}
						if (DEBUG) debug("Skipping flow controlled bs[" + m_curSub + "] sendCc.getMinSendPriority()=" + sendCc.getMinSendPriority(null));
						sendBackloggedSessionSkipNotification(cc, bs);
					}
				}
			}
			if (m_curSub == start) {
				// After a full lap the cursor is parked on the chosen candidate, so the next call
				// starts just after it.
				if (leastAcksPendingCandidate != null) {
					m_curSub = leastAcksPendingCandidatePosition;
					visitDebugStr.append("-").append(m_curSub).append("!");
					if (DEBUG) {debug(visitDebugStr.toString());}
					return leastAcksPendingCandidate;
				}
				if (visitDebugStr != null && DEBUG) {
					debug(visitDebugStr.toString());
				}
				return null;
			}	
			m_curSub = (m_curSub + 1) % smdsize;
		}
	}
	
	private void sendBackloggedSessionSkipNotification(IClientContext clientContext, BrokerSubscription skippedSubscription) {
		long now = System.currentTimeMillis();
		BrokerSubscription userSubscription = clientContext.getSubscriptions().getUserSubscription();
		if (userSubscription == null) {
			userSubscription = skippedSubscription;
		}
		// The tracker is keyed by topic. Entry [0] counts notifications in the current window and
		// entry [1] is the window start time.
		Long[] trackRecord = m_backloggedSessionSkipTracker.get(userSubscription.getTopic());
		boolean sendNotification = false;
		// A missing or expired window starts a new one, counting this notification as the first.
		if ((trackRecord == null) || trackRecord[1] + getBackloggedSessionSkipWarningInterval() <= now) {
			trackRecord = (trackRecord == null) ? new Long[2] : trackRecord;
			trackRecord[0] = Long.valueOf(1);
			trackRecord[1] = Long.valueOf(now);
			sendNotification = true;
		}
		else if (trackRecord[0] < getBackloggedSessionSkipWarnBunchLimit() && trackRecord[1] + getBackloggedSessionSkipWarningInterval() > now) {
			trackRecord[0] = trackRecord[0] + 1;
			sendNotification = true;
		}
		if (sendNotification) {
			BrokerManagementNotificationsHelper.sendBackloggedSessionSkipNotification(clientContext, skippedSubscription);
			m_backloggedSessionSkipTracker.put(userSubscription.getTopic(), trackRecord);
		}
		// Drops topics whose window has expired, so the map does not keep growing with topics no
		// longer skipped.
		cleanOldBackloggedSessionSkipTracks();
	}
	
	private void cleanOldBackloggedSessionSkipTracks() {
		long now = System.currentTimeMillis();
		for (Iterator iter = m_backloggedSessionSkipTracker.keySet().iterator(); iter.hasNext(); ){
			String key = (String)iter.next();
			if (m_backloggedSessionSkipTracker.get(key)[1] + getBackloggedSessionSkipWarningInterval() < now) {
				iter.remove();
			}
		}
	}
	
	private long getBackloggedSessionSkipWarningInterval() {
		// Cached on first use, so later changes to Config are not seen. Negative settings fall
		// back to 2 minutes, while 0 is kept.
		if (s_backloggedSessionSkipWarnInterval != null) {
			return s_backloggedSessionSkipWarnInterval;
		}
		else {
			if (Config.BACKLOGGED_SESSION_SKIP_WARN_INTERVAL >= 0) {
				s_backloggedSessionSkipWarnInterval = Config.BACKLOGGED_SESSION_SKIP_WARN_INTERVAL;
			}
			else {
				s_backloggedSessionSkipWarnInterval = DEFAULT_BACKLOGGED_SESSION_SKIP_WARNING_INTERVAL;
			}
			return s_backloggedSessionSkipWarnInterval;
		}
	}
	
	private int getBackloggedSessionSkipWarnBunchLimit() {
		if (s_backloggedSessionSkipWarnBunchLimit != null) {
			return s_backloggedSessionSkipWarnBunchLimit;
		}
		else {
			// A bunch limit of 0 or below falls back to the default of 5.
			if (Config.BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT > 0) {
				s_backloggedSessionSkipWarnBunchLimit = Config.BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT;
			}
			else {
				s_backloggedSessionSkipWarnBunchLimit = DEFAULT_BACKLOGGED_SESSION_SKIP_WARN_BUNCH_LIMIT;
			}
			return s_backloggedSessionSkipWarnBunchLimit;
		}
	}

    // Select only durables
    // don't check for local/remote
	// round-robin to distribute the load equally among all durable subs.
	private BrokerSubscription selectDisconnected(IMgram msg, FastVector reallocationOptions) {
		int smdsize = m_subs.size();
		if (smdsize == 0) { return null; };		
		// Start where we left off, now let's see if we can find one for this msg.
		int start = ((m_curDisDur >= smdsize) ? 0 : m_curDisDur);		
		// Update this for the next caller.
		m_curDisDur = (start + 1) % smdsize;			
		BrokerSubscription bs = null;
		while (true) {
			bs = (BrokerSubscription)m_subs.get(m_curDisDur);
			IClientContext cc = bs.getClient();
			// Picks durable members that are not reconnecting and are either stopped or have no
			// active broker.
			if (cc.isDurable() &&
                !cc.isPendingReconnect() && (!cc.isStarted() || cc.getCWADSActiveBroker() == null)
                && (isMemberOk(cc.getId(), reallocationOptions)) &&
				(!bs.hasSelectors() || !bs.getSelectorAtBroker() || 
					(msg.getType() == 27 || 
				   		(bs.isMessageForSubscription(msg)))))
			{
				return bs;
			}
			if (m_curDisDur == start) {
				return null;
		    }
			m_curDisDur = (m_curDisDur + 1) % smdsize; 					
		}	
	}

	// True if every member of the group is durable
	private boolean isPurelyDurable() {		
		synchronized(getGroupSubscriptionSyncObj()) {
			int curcount = m_subs.size();	
			if(curcount == m_durableMemberCount) {
				return true;
			}
			return false;
		}
	}
	
	/*
	 * Returns true if this group has recovered in-doubt members, some durable
	 * members, or if the passed in mgram is JMS persistent _and_ this group
	 * has some FT members.
	 */
	public boolean needsPersistence(IMgram m) {
		if (isEmpty()) {
			return false;
		}
		GroupSubscriptionClientContext groupcc = m_groupcc;
		if (groupcc != null && groupcc.hasRecoveredInDoubtMembers()) {
			return true;
		}
		synchronized(getGroupSubscriptionSyncObj()) {
			if (m_durableMemberCount > 0
					|| m.isJMSPersistent()
					&& m_ftMemberCount > 0) return true;
			else return false;
		}
	}
	
	/*
	 * Returns true if this group has some FT members
	 */
	public boolean hasFTMembers() {
		synchronized(getGroupSubscriptionSyncObj()) {
			if (m_ftMemberCount > 0) return true;
			else return false;
		}
	}
	

	/*
	 * Returns true if this group has some Durables
	 */
	public boolean hasDurables() {
		synchronized(getGroupSubscriptionSyncObj()) {
			if (m_durableMemberCount > 0) return true;
			else return false;
		}
	}
	
	
	private boolean hasSelector() {
		return m_hasSelector != null && m_hasSelector.booleanValue();		
	}

	// also sets selector
	// Used by addSubscription to check if selector is set up
    // correctly
    private void verifySelector(BrokerSubscription bs) throws ParseException {
    	boolean hasSelector = bs.hasSelector();
    	IClientContext cc = bs.getClient();
    	// Interbroker members are exempt and never set the group's selector rule.
    	if (cc.isInterbroker()) { return; }
    	if (m_hasSelector == null) {
    		m_hasSelector = (hasSelector ? Boolean.TRUE : Boolean.FALSE);
    		m_selector = bs.getSelectorString();
    	}
    	else if (m_hasSelector) {
    		if (!hasSelector) {
    		   ParseException e = new ParseException("Group " +
				getGroupName() + " is using message selector " + m_selector +
				" new member cannot join group without the same one.");
    		   
    		   throw e;
    		}
    		// TO DO:  Consider this further with regard to more complex selectors
			if (!m_selector.equals(bs.getSelectorString())) {
				ParseException e = new ParseException("Group " +
				getGroupName() + " is using message selector " + m_selector +
				" new member cannot join group with " + bs.getSelectorString());
				throw e;
    		}
    	}
    	else if (!m_hasSelector && hasSelector) {
    		ParseException e = new ParseException("Group " +
				getGroupName() + " is not using  a message selector " +
				" new member cannot join group with selector " + bs.getSelectorString());
    		
    		throw e;
    	}

		return;
    }


	/**
	 * @param m
	 * @return true if the message should be sent to the group, otherwise
	 * false
	 */
	public boolean checkGroupInterestInMgram(IMgram m) {
		synchronized(getGroupSubscriptionSyncObj()) {
			if (isEmpty()) {
				return false;
			}
			if (!hasSelector()) {
				return true;
			}
			
			BrokerSubscription selbs = getOneSubscription();
			if (selbs == null) {
				return false;
			}
			if (selbs.hasSelectors() && selbs.getSelectorAtBroker() && 
					m.getType() != 27 && 
					!(selbs.isMessageForSubscription(m))) {
				// broker selectors exist, mgram does not match them
				return false;
			}
			return true;
		}
		
	}

	@Override
	public final void prefixMatch(ISubject subject, SearchResults results) {

	}

	@Override
	public final boolean localEffect() {

		return true;
	}

	@Override
	public boolean isBatchable() {
		// The field is volatile, so a value already worked out can be read without taking the
		// lock.
		if (m_batchable == null) {
			// If this wasn't previously calculated, set it now.
			calculateBatchable();
		}
		return m_batchable.booleanValue();
	}
	
	private void calculateBatchable() {
		synchronized(getGroupSubscriptionSyncObj()) {
			if (InterbrokerHook.isSet()) {
				// batching within a group not supported in interbroker environment
				// REVISIT: support batching in interbroker layer
				m_batchable = Boolean.FALSE;
				return;
			}
			// The group is batchable only when the selector rule is set to "no selector" and every
			// member is batchable. This value is always false while an interbroker hook is set.
			if (m_hasSelector != null && ! hasSelector()) {
				if (m_subs.isEmpty()) {
					m_batchable = Boolean.FALSE;
					return;
				}
				
				for (int i = 0; i < m_subs.size(); i++) {
					BrokerSubscription bs = (BrokerSubscription)m_subs.get(i);
					if (! bs.isBatchable()) {
						m_batchable = Boolean.FALSE;
						return;
					}
				}

				m_batchable = Boolean.TRUE;
				return;
			} else {
				m_batchable = Boolean.FALSE;
				return;
			}
		}
	}

	
	@Override
	public boolean isBatchAtomic(boolean batchAtomicIfNonDurable) {
		return false;
	}


	public void resetDupsOK() {
		synchronized(getGroupSubscriptionSyncObj()) {
			m_isDupsOK = null;
		}
	}


	public void setGroupCC(GroupSubscriptionClientContext cc) {
		m_groupcc = cc;
		
	}


	public GroupSubscriptionClientContext getGroupCC() {
		return m_groupcc;
	}
	
	public String getGroupAppid() {
		// return fixed appid even if running in interbroker mode
		return "$GROUPSUBSCRIPTION$";
	}
	
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null || getClass() != obj.getClass()){
			return false;
		}
		GroupSubscription other = (GroupSubscription)obj;
		String objName = other.getGroupName();
		
		// Names compare without regard to case, yet hashCode hashes the name as it is, so two
		// names differing only in case are equal but may hash differently.
		if(objName == null && m_groupName != null) return false;
		if(m_groupName == null && objName != null) return false;
		if(m_groupName == null && objName == null) return true;
		
		return m_groupName.equalsIgnoreCase(objName);
	}


	/**
	 * @see java.lang.Object#hashCode()
	 */
	@SuppressWarnings("boxing") 
	@Override
	public int hashCode() {
		return Objects.hash(m_groupName);
	}
	
	
	/**
	 * Returns the first member whose own id is listed in memberList, or whose active broker is a
	 * listed interbroker connection.
	 */
	public BrokerSubscription getOneSubscription(HashSet memberList) {
		BrokerSubscription bs = null;
		synchronized(getGroupSubscriptionSyncObj()) {
			Iterator<BrokerSubscription> subsInGroup = m_subs.iterator();
			while(subsInGroup.hasNext()){
				BrokerSubscription nbs = (BrokerSubscription) subsInGroup.next();
				if(memberList.contains(Long.valueOf(nbs.getClientId()))) {
					bs = nbs;
					break;
				}
				// include members whose active broker is a listed interbroker connection:
				IClientContext cc = nbs.getClient().getCWADSActiveBroker();
				if (cc != null && cc.isInterbroker() && (memberList.contains(Long.valueOf(cc.getId())))) {
					bs = nbs;
					break;
				} 
			}
		}
		return bs;
	}
	
	public BrokerSubscription getOneSubscription() {
		BrokerSubscription returnedbs = null;
		synchronized(getGroupSubscriptionSyncObj()) {			
			// Prefers a member that is not interbroker, and falls back to the first interbroker
			// member.
			if(m_subs.isEmpty()) return null;
			
			Iterator<BrokerSubscription> it = m_subs.iterator();
			BrokerSubscription neighborbs = null;
			while(it.hasNext()) {
				BrokerSubscription bs = it.next();
				if(bs.getClient().isInterbroker() == false ) {
					returnedbs = bs;
					break;
				}		
				if(neighborbs == null) neighborbs = bs;
			}
			if(returnedbs == null && neighborbs != null) returnedbs = neighborbs;
				
		}
		return returnedbs;
	}
	
	
	public Collection<BrokerSubscription> appendAllSubscriptions(Collection<BrokerSubscription> c) {
		int size = 0;
		synchronized(getGroupSubscriptionSyncObj()) {
			size = m_subs.size();
			if(size > 0) {
				Iterator<BrokerSubscription> subsInGroup = m_subs.iterator();
				while(subsInGroup.hasNext()){
					BrokerSubscription bs = (BrokerSubscription) subsInGroup.next();
				    c.add(bs);
				}
			}
		}				
		return c;
	}

}
