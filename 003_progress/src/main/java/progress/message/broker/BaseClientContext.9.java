package progress.message.broker;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ESecurityInvalidLogistics;
import progress.message.zclient.IExpirePrecheck;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.SecurityLogic;
import progress.message.zclient.xonce.IMsgTracker;

/**
 * Base client context that delegates most work to m_delegator. Several paths lock the delegator's
 * sync object rather than m_syncObj, so a caller must not assume one lock covers both.
 */
public class BaseClientContext extends DebugObject implements IClientContext {

    IClientContext m_delegator;

    protected static volatile AgentRegistrar s_reg;

	protected volatile int m_state;

    private MsgRestorer m_msgRestorer;
    private OffloadedMsgRestorer m_offloadedMsgRestorer = null;
    private MsgRestorePos m_msgRestorePos;
    private MsgRestorePos m_remoteMsgRestorePos;
    protected ClientContextMgramQueue m_outQueue;
    long m_id;
    protected ClientSecurityContext      m_secctx;
    AgentConnection m_connection;
    boolean m_disconnecting;

    private IExpirePrecheck m_preChecker = null;

    private long m_lastStateChangeTime = -1;

    private boolean m_waitingForRestoreSpace = false;

    private boolean m_groupOffloadCancelled = false;

    private CCSizeTracker m_ccSizeTracker = null;

    private LongHashTable m_legacySubjectTrackingMap = new LongHashTable<>();

    private boolean m_rebuildSubjectAckMapOnResume = false;

    protected final Object m_syncObj;

    private volatile boolean m_preparedDisconnect = false;

    private boolean m_disconnectExpired = false;

    // Merge labels, indexed by [non-stop][non-persistent, persistent, guaranteed].
    private static Label s_mergeLabels[][] = new Label[2][3];

    private static DebugObject m_Sonic00027420;
    private static boolean m_done;

    /**
     * Should this message be forgotten?
     *
     * @param m
     * @return false if the message should be sent, true if it should be
     * discarded
     */
    private boolean hasExpired(IMgram m) {
        // Check for disabling expire
        if (m.getNoOutqueueExpire()) {
            // The no-outqueue-expire flag overrides both the TTE check and the precheck, so such a
            // message is never discarded here.
            return false;
        }

        // Check first for TTE
        if (m.isTTE()) {
            long now = System.currentTimeMillis();
            // Strict less-than: a message whose TTE equals the current millisecond is still sent.
            if (m.getTTE() < now) {
                return true;
            }
        }
        if (m_preChecker != null) {
            // Any nonzero precheck result counts as expired; only zero lets the message through.
            if (m_preChecker.precheck(m) != 0) {
                return true;
            }
        }
        return false;
    }

    private void informAgentSender()
    {
        informAgentSender(false);
    }

    /**
     * canDelay is passed to the sender unchanged; the no-argument form always passes false.
     */
    private void informAgentSender(boolean canDelay)
    {
        // Read the field once so a concurrent disconnect that clears m_connection cannot null it
        // between the check and the use.
        AgentConnection connection = m_connection;
        if (connection == null)
        {
            return;
        }
        AgentSender as = connection.getAgentSender();
        if (as != null)
        {
            connection.getAgentSender().notifyEnqueue(this, canDelay);
        }
    }

    // This is broadcast when an out-bound message is enqueued.  It needs to
    // be inexpensive.
    public final void notifyMsgEnqueued() {
        informAgentSender();
    }

    public final void notifyPTPFlowControlRelease() {
        informAgentSender();
    }

    public void addAcknowledgment(long tracking) {
        synchronized (m_syncObj) {
            m_delegator.getGuarDoubtManager()
                .msgAcknowledged(tracking, true);
        }
    }

    public int getChannel() {
        // Local copy for the same reason as in informAgentSender; -1 is returned when there is no
        // connection.
        AgentConnection connection = m_connection;
        if (connection == null)
        {
            return -1;
        }

        return connection.getChannel(m_id);
    }

    public byte getClientSessionVer() {
        // Without a connection the reported version is 32. Since 32 >= 28, allInDoubtMsgsAcked
        // returns at once for a disconnected context.
        return (m_connection == null) ? (byte) 32 :
                                        m_connection.getClientSessionVer();
    }

    public void prepareDisconnect(int reason) {
        m_disconnecting = true;
        // Both flags are set before the reason is recorded; m_preparedDisconnect is volatile, so
        // other threads see it without locking.
        m_preparedDisconnect = true;
        setDisconnectReason(reason);
    }

    public boolean onStateChanged(int state) {
        if (DEBUG) {
            debug("state changed to " + state + ", cid = " + m_id);
        }

        return true;
    }

    /**
     * set state of the client context
     *
     * @param state the new state
     */
    public boolean setState(int state) {
        if (DEBUG) {
            debug("changing state to " + state + ", cid = " + m_id);
        }

        // The state and its timestamp are always written and the method always returns true; the
        // switch only adds side effects for some states.
        m_state = state;

        m_lastStateChangeTime = System.currentTimeMillis();

        switch (state) {
            case 4:
                if (m_delegator.getCWADSRestoringBroker() != null) {
                    m_outQueue.dbSpaceReleaseBlockedPublisher(m_delegator.getCWADSRestoringBroker().getId(), true);
                }
                break;
            case 8:
                // Only remote or interbroker contexts wake the connect thread, but every context
                // reaching state 8 starts activity monitoring and then runs the state 5 handling.
                if ((m_delegator.isRemoteBroker() || m_delegator.isInterbroker())) {
                    s_reg.getQueueProc().getRemoteBrokerHelper().wakeUpConnectThread();
                } 

                // Call startActivityMonitoring
                delegatorStartActivityMonitoring();
                // falls through to restart the offloaded message restorer
            case 5:
                // A restorer is started only when offloaded pub/sub messages exist. A dead one is
                // dropped first so a fresh thread replaces it.
                if ( !m_outQueue.getOffloadedPubSubQueue().isEmpty() ) {
                    checkAndReplaceThread();
                    if (m_offloadedMsgRestorer == null) {
                        m_offloadedMsgRestorer =
                            new OffloadedMsgRestorer(m_delegator, s_reg.getMsgSaver());
                        m_offloadedMsgRestorer.start();
                    }
                    // The caller must hold m_syncObj here, or notifyAll throws
                    // IllegalMonitorStateException. Waiters are woken whether or not a new
                    // restorer was started.
                    m_syncObj.notifyAll();
                }
                break;
            case 7:
                m_outQueue.dbSpaceReleaseBlockedPublishers();
                break;
            default:
                break;
        }

        return true;
    }

    private void checkAndReplaceThread() {
        // Only a finished thread is discarded; the FTD notify check runs just in that case.
        if (m_offloadedMsgRestorer != null &&
            !(m_offloadedMsgRestorer.isAlive())) {
                m_offloadedMsgRestorer = null;
            m_delegator.checkFTDNotifyEventRequired(false);
        }
    }

    private boolean m_resumeAttemptInProgress = false;

    public void waitForPendingResumeAttempt() throws InterruptedException {
        synchronized(m_syncObj) {
            // A negative state ends the wait even if the flag was never cleared. The loop
            // re-checks after each wakeup.
            while (m_resumeAttemptInProgress && m_state > -1) {
                // Wait until the pending resume attempt is over
                m_syncObj.wait();
            }
        }
    }

    public void setAttemptingResume(boolean flag) {
        // Setting the flag needs no notification; only clearing it wakes threads in
        // waitForPendingResumeAttempt.
        m_resumeAttemptInProgress = flag;
        if (!flag) {
            // A thread waiting for this condition can proceed
            synchronized(m_syncObj) {
                // If we're removing the pending resume, notify any
                // waiting threads that they may proceed.
                m_syncObj.notifyAll();
            }
        }
    }

    public boolean isResumeAttemptInProgress() {
        return m_resumeAttemptInProgress;
    }

    public void createMsgRestorerAndStart(boolean durableSMO,
                                          boolean doRemoteRestorePhases,
                                          boolean isRestoringBroker) {
        if (DEBUG) {
            debug(" m_id: " + m_id + " doRemoteRestorePhases: " + doRemoteRestorePhases +
                  " isRestoringBroker: " + isRestoringBroker);
        }
        // Group subscription members are restored by their group subscription
        if (m_delegator.isGroupSubscriptionMember()) {
            // Members report restore complete at their current position and never start their own
            // restorer.
            m_delegator.restoreComplete(m_msgRestorePos);
            m_delegator.getGroupSubscriptionCC().notifyGroupRestoreThreads();
            return;
        }
        if (doRemoteRestorePhases) {
            // State 3 is set on this context, but state 6 on the delegator, so a delegator
            // override of setState applies only to the local restore path.
            setState(3);
            if (DEBUG) {
                debug("state set to INIT_REMOTE_RESTORE");
            }
        } else {
            m_delegator.setState(6);
            if (DEBUG) {
                debug("state set to INIT_RESTORE getId(): " + getId());
            }
        }
        if (m_delegator.isGroupSubscription()) {
            // Restore positions must be adjusted before the restorer is built, because the
            // restorer takes them at construction.
            findMaxDeleteMsgIdAndUpdateRestorePos();
        }
        m_msgRestorer = new MsgRestorerBase(m_delegator, m_msgRestorePos, durableSMO,
                                            doRemoteRestorePhases, isRestoringBroker,
                                            m_remoteMsgRestorePos);
        m_msgRestorer.start();
        if (m_delegator.isGroupSubscription()) {
            // Cleared only after the restorer has started.
            m_groupOffloadCancelled = false;
        }
        delegatorStartActivityMonitoring();
    }

    private void delegatorStartActivityMonitoring() {
        if (m_delegator.getActivityMonitorHandle() != null) {
            m_delegator.getActivityMonitorHandle()
                    .startActivityMonitoring();
        }
    }

    // Resets both restore positions and moves them past the highest
    // deleted message id, if there is one.
    private long findMaxDeleteMsgIdAndUpdateRestorePos() {
        // Both positions are reset whatever the lookup returns. update keeps each position's seqno
        // and replaces only the message id. For example, a max delete id of 500 moves both to
        // message id 500; -1 leaves them at their reset values.
        m_msgRestorePos.reset();
        m_remoteMsgRestorePos.reset();
        long msgId = AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager()
                .getMaxDeleteMsgId(m_id);
        if (msgId > -1) {
            m_msgRestorePos.update(msgId, m_msgRestorePos.getSeqno());
            m_remoteMsgRestorePos.update(msgId, m_remoteMsgRestorePos.getSeqno());
        }
        return msgId;
    }

    public void reconnectTimeOutExpired(boolean removeSubs) throws InterruptedException {
        if (DEBUG) {
            debug("posponed disconnect period expired !");
        }
        // if the client isn't a loopback client and it's not durable,
        // we need clean up the connection.
        if (m_secctx.getParentId() == -1
                && !m_delegator.isDurable()) {
             // Connection counts are released only for a context with no parent that is not
             // durable.
             AgentConnection.releaseConnectionCounts(getId(), getConnection());
        }
        // Set before disconnect so the flag is already visible while s_reg.disconnect runs.
        m_disconnectExpired = true;
        s_reg.disconnect(m_id, removeSubs);
    }

    public IActivityMonitorHandle getActivityMonitorHandle() {
        return null;
    }

    public boolean hasStoppedPublishers() {
        return this.m_outQueue.hasFlowControlledPublishers();
    }

    public boolean isWaitingForRestoreSpace() {
        return m_waitingForRestoreSpace;
    }

    public boolean needsGuarAck() {
        return false;
    }

    public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker) {
    }

    final public void rcvdGuarMsg(long backTracking, IMsgTracker tracker) {
    }

    public List getGuarQMsgTrkNums() {
        return null;
    }

    public List getGuarMsgTrkNums() {
        return null;
    }

    /**
     * This should be called instead of sending an ACK right away
     *
     * @param acktracking AGENT generated tracking #, sent to CLIENT in ACK_REQ
     * @param tracking The msgid, Header.acknowledge needs to be set for this
     * ack
     */
    public void setQAckPendingConfirm(long acktracking, long tracking) {
    }

    public List getUnconfirmedGuarQAcks() {
        return new Vector();
    }

    public void sendAckAck(IMgram ack) {
        // Only a non-null guaranteed ack that is neither a transactional publish nor ack-no-reply
        // gets a confirmation. It uses error code 0 and the ack's own channel, not the
        // delegator's.
        if ((ack != null) && 
            ack.isGuarenteed() && 
            !(ack.getBrokerHandle().isTransactionalPublish()) &&
            !(ack.getBrokerHandle().isAckNoReply())) {
            if (DEBUG) {
                debug("Sending Ack Confirm: " +
                      "ack tracking: " + ack.getGuarenteedTrackingNum());
            }
        	m_delegator.sendThrough(MgramFactory.getMgramFactory()
                .buildAck(ack.getGuarenteedTrackingNum(),
                          (short) 0, ack.getChannel()));
        }
    }

    final public void sendAck(IMgram m) {
    	m_delegator.sendAck(m.getGuarenteedTrackingNum(), m, -1);
    }

    final public void sendAck(long backTracking, IMgram m) {
    	m_delegator.sendAck(backTracking, m, -1);
    }

    final public void sendErrorAck(IMgram m,
                                    short errCode,
    		                        boolean queueAckParam) {

    	boolean queueAck = queueAckParam;

    	// Non-guaranteed rejectable messages are sent back as a rejection ack
    	if (!m.isGuarenteed() && m.isRejectable()) {
    	    if (m.isSecure() && Config.ENABLE_SECURITY) {
    	        try {
    	            // The security attribute is recomputed before the rejection is built. An
    	            // integrity failure here becomes an assertion failure rather than a checked
    	            // error.
    	            byte sa = s_reg.getMsgProc().handleQopSecurity(m, true, true);

                    // Force sidecar encryption when per-message encryption
                    // is requested on the message.
    	            if ((SecurityLogic.getPubAttr(sa) != 2) &&
    	                    (m.hasSidebandData())) {
    	                Boolean val = (Boolean) m.getSidebandData().getProperty("JMS_SonicMQ_perMessageEncryption");
    	                // A missing or false property leaves the attribute from handleQopSecurity
    	                // unchanged.
    	                if ((val != null) && val.booleanValue()) {
    	                    try {
        	                    sa = SecurityLogic.AttribsFromPublic((byte) 4,
        	                                        (byte) 2);
    	                    } catch (ESecurityInvalidLogistics eife) {
    	                        throw new EAssertFailure(eife);
    	                    }
    	                }
    	            }
                    m.setSecurityAttribute(sa);
    	        } catch (EIntegrityCompromised eic) {
    	            throw new EAssertFailure(eic);
    	        }
    	    }

    	    m_delegator.sendThrough(
             MgramFactory.getMgramFactory().buildRejectionAckOp(m, errCode, null,
              m_delegator.getChannel()));
        } else {
    		// The routing test can only add a queue ack; a true queueAckParam is never turned off.
    		queueAck = queueAck ||
    		           (m_delegator.isRemoteBroker() &&
    		            (m.getRouting() != null));
    		if (queueAck) {
    	        m_delegator.sendThrough(
				 MgramFactory.getMgramFactory().buildQAck(m.getGuarenteedTrackingNum(),
				                                          -1,
						                                    errCode,
						                                    false,
						                                    0,
						                                    false,
						                                    0,
				                                          m_delegator.getChannel()));
    		} else {
    	        m_delegator.sendThrough(
             MgramFactory.getMgramFactory().buildAck(m.getGuarenteedTrackingNum(),
                                                     errCode,
                                                     m_delegator.getChannel()));
    		}
        }
    }

    final public void sendAck(long backTracking, IMgram m, long redirectClient) {

		// m may be null. On a remote broker a null message is treated like a routed one and gets a
		// queue ack. The plain-ack branch never reads m.
		if (m_delegator.isRemoteBroker() && ((m == null) || (m.getRouting() != null))) { // queue Ack
	        m_delegator.sendThrough(
			 MgramFactory.getMgramFactory().buildQAck(backTracking, redirectClient,
					  								(short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		} else {
	        m_delegator.sendThrough(
	             MgramFactory.getMgramFactory().buildAck(backTracking, redirectClient,
	            		 	      		 			 (short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		}
    }

    final public void sendQAck(long backTracking, IMgram m) {
		// Interbroker contexts get a queue ack only while InterbrokerHook is set; remote brokers
		// always do.
		if ((m_delegator.isInterbroker() && InterbrokerHook.isSet()) || m_delegator.isRemoteBroker())  {
		    m_delegator.sendThrough(
				 MgramFactory.getMgramFactory().buildQAck(backTracking, -1,
		    		  								  (short)0,false,0,false,
                                                      0,
                                                      m_delegator.getChannel()));
		} else {
	        m_delegator.sendThrough(
	             MgramFactory.getMgramFactory().buildAck(backTracking,
	            		 	      		 			 (short)0,false,0,false,
                                                     0,
                                                     m_delegator.getChannel()));
		}
    }

    /**
     * This should be called instead of sending an ACK right away
     *
     * @param acktracking AGENT generated tracking #, sent to CLIENT in ACK_REQ
     * @param tracking The msgid, Header.acknowledge needs to be set for this
     * ack
     */
    public void setGuarAckPendingConfirm(long acktracking, long tracking) {
    }

    public List getUnconfirmedGuarAcks() {
        return new Vector();
    }

    public boolean handleGuarQAckAck(long ackTracking) {
        return false;
    }

    public boolean handleGuarAckAck(long ackTracking) {
        return false;
    }

    public void guarQAcksDone(List acked) {
    }

    public void guarAcksDone(List acked) {
    }

    public void notifyRequestsPendingReply(List pending) {
    }

    public void rcvdXORequest(long reqId, IMgram mgram) {
    }

    public void prepareXOReply(long reqId, IMgram mgram) {
    }

    public void sendReply(int reqId, IMgram mgram) {
    	sendThrough(mgram);
    }

    public boolean handleXOReplyAck(long replyAckTracking) {
        return false;
    }

    public List getPendingReplies() {
        return new Vector();
    }

    public ICCSizeTracker getCCSizeTracker() {
        return m_ccSizeTracker;
    }

    public boolean isXOnce() {
        return false;
    }

    public boolean setRecoveredGroupDNRPending(IMgram msg) {
        // Sync obj is the delegator's
        synchronized (m_delegator.getSyncObj()) {
            // Locks the delegator's sync object. Returns false when disconnected or not
            // group-pending. Returns true when group-pending, even if the message was already
            // pending and the duplicate was ignored.
            if (!this.isConnected()) {
                return false;
            }
            if (m_outQueue.isGroupSubGuarPending(msg.getGuarenteedTrackingNum())) {
                try {
                    m_outQueue.setGuarMsgPending(msg);
                }
                catch(EDuplicateKey ede) {
                    // do nothing, we tried
                }
                return true;
            }
        }
        return false;
    }

    public IMgram removeQMsgPendingAck(long tracking) {
        synchronized (m_delegator.getSyncObj()) {
            return m_outQueue.removePendingQmsg(tracking);
        }
    }

    final public IMgram removeMsgPendingAck(long tracking) {
        IMgram ret = null;
        synchronized (m_delegator.getSyncObj()) {
            // The normal pending set is checked before the reconnect set.
            ret = m_outQueue.removePendingGuar(tracking);
            if (ret == null) {
                ret = m_outQueue.removePendingReconnectGuar(tracking);
            }
        }
        // If is group subscription member then check groupSubscriptionCC Also.
        if (m_delegator.isGroupSubscriptionMember()) {
            IMgram groupPendingMgram = null;
            groupPendingMgram = m_delegator.getGroupSubscriptionCC()
                .removeMsgPendingAck(tracking);
            if ((groupPendingMgram != null) && (ret == null)) {
                ret = groupPendingMgram;
            }
        }
        return ret;
    }

    public void inDoubtQMsgAcked(long tracking) {
        throw new UnsupportedOperationException(this + "inDoubtQMsgAcked(long tracking)");
    }

    public void inDoubtMsgAcked(long tracking) {
        throw new UnsupportedOperationException(this + "inDoubtMsgAcked(long tracking)");
    }

    public void allInDoubtMsgsAcked(List leavePendingQ,
                                    List leavePendingGuar,
                                    List leavePendingRsp) {
        // Clients at session version 28 or above return without touching any pending state.
        if (getClientSessionVer() >= 28) {
            return;
        }

        synchronized (m_syncObj) {
            // With no DNRs left, no mapping can be rebuilt, so the rebuild flag is cleared and
            // waiters are released.
            if ((leavePendingGuar == null) || leavePendingGuar.isEmpty()) {
                if (m_rebuildSubjectAckMapOnResume) {
                    debugWithCheck("No DNR messages so subject ack mappings not being rebuilt for " + getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    // There could be threads waiting for these mappings
                    m_syncObj.notifyAll();
                }
                return;
            }

            // Build the set of dnrs that remain after processing the PREQ
            Set<Long> dnrs = new TreeSet(leavePendingGuar);

            // Build the mapping between client subtracks and dnrs for DNRs
            // represented by messages in PREQ
            List<Long> setPending = findPendings(dnrs);

            // There could be MT messages with enough subtracks acked to be removable
            movePendingMessages(setPending);

            // Update the subtrack map
            if (m_rebuildSubjectAckMapOnResume) {
                if (dnrs.isEmpty()) {
                    // Mapping generated in full, stop rebuilding when resumed
                    debugWithCheck("All required subject ack mapping dnrs found in PRQ for " + getAppid());
                    m_rebuildSubjectAckMapOnResume = false;
                    m_syncObj.notifyAll();
                } else {
                    // Attempt to build the mapping from the DB.
                    debugWithCheck("Retrieving remaining subject ack mappings from DB for " + getAppid() + ": " + dnrs);
                    // dnrs was created as a TreeSet, so the cast holds and last() is the highest
                    // remaining tracking number, which bounds the DB lookup.
                    Long highestDnr = ((TreeSet<Long>)dnrs).last();
                    s_reg.getMsgSaver().retrieveSubjectAckMappings(m_delegator, highestDnr);
                }
            }
        }       
    }

    /**
     * Removes each matched subject tracking from dnrs as a side effect. Returns null, not an empty
     * list, when no multi-subject message is fully acked; movePendingMessages accepts null.
     */
    private List<Long> findPendings(Set<Long> dnrs) {
        Iterator msgs = m_outQueue.getPendingReconnectGuars();
        List<Long> setPending = null;
        while (msgs.hasNext()) {
            IMgram mgram = (IMgram)msgs.next();
            // Only MT messages
            if (mgram.hasSubject() && mgram.getSubject().isMultiSubject()) {
                ISubjectFilter filter 
                    = mgram.getBrokerHandle().getSubjectFilter(m_delegator.getSubjectFilterId());
                // Only tracking number where deliver is still true for this connection
                Collection undelSubjects = filter.filterTrackingNums(mgram.getSubject());
                for (Iterator sTrackings = undelSubjects.iterator(); sTrackings.hasNext();) {
                    // A subject tracking is the message's guaranteed tracking number plus the
                    // short subject offset, e.g. 1000 + 3 = 1003. It is boxed to Long so it
                    // matches entries in dnrs.
                    Long sTracking = mgram.getGuarenteedTrackingNum()+((Short)sTrackings.next()).shortValue();
                    if (m_rebuildSubjectAckMapOnResume) {
                        // Build legacy dnr map if required
                        // This must be done BEFORE calling dnrs.remove!
                        debugWithCheck("Adding legacy subject ack mapping for " + getAppid() + ": " +
                                       sTracking + "/" + mgram.getGuarenteedTrackingNum());
                        m_legacySubjectTrackingMap.put(sTracking.longValue(), Long.valueOf(mgram.getGuarenteedTrackingNum()));
                    }
                    // Was still needing this
                    if (dnrs.remove(sTracking)) {
                        // Remove from filter only if this has a DNR in the PREQ
                        sTrackings.remove();
                    }
                }
                // Find any MT messages that can be removed
                if (undelSubjects.isEmpty()) {
                    // The list is created only when the first removable message is found.
                    if (setPending == null) {
                        setPending = new ArrayList<Long>();
                    }
                    setPending.add(mgram.getGuarenteedTrackingNum());
                    debugWithCheck("Found MT message that needs removal: " +
                                   getAppid() + ": " + mgram.getGuarenteedTrackingNum() +
                                   " - " + filter.filterSize());
                } else {
                    debugWithCheck("Found MT message with undel subjects: " + undelSubjects);
                }
            }
        }
        return setPending;
    }

    private void movePendingMessages(List<Long> setPending) {
        if (setPending != null) {
            // Move these messages from PREQ to PQ
            for (Long tracking : setPending) {
                try {
                    // The reconnect entry is removed before setGuarMsgPending runs. On a duplicate
                    // key it is already in the pending queue and is simply not re-added.
                    m_outQueue.setGuarMsgPending(m_outQueue.removePendingReconnectGuar(tracking));
                }
                catch(EDuplicateKey ede) {
                    // do nothing, we tried
                }
            }
        }
    }

    private void debugWithCheck(String message) {
        if (DEBUG) {
            debug(message);
        }
    }

    public void expireInDoubt() {
    }

    public boolean hasInDoubtState() {
        synchronized (m_delegator.getSyncObj()) {
            // Any pending entry of either kind counts as in doubt.
            return m_outQueue.countPending()>0;
        }
    }

    public int getPendingQCount() {
        return m_outQueue.countQPending();
    }

    public int getPendingGuarCount() {
        return m_outQueue.countGuarPending();
    }

    private long m_inDoubtTime = -1;

    public void setInDoubtTime() {
        m_inDoubtTime = System.currentTimeMillis();
    }

    public long getInDoubtTime() {
        return m_inDoubtTime;
    }

    public List getPendingRequests() {
        return new Vector();
    }

    public void initRestoreFlowControlPublisher(PublishLimiter pubLimiter) {
        // A null limiter is ignored without taking the lock.
        if (pubLimiter == null) {
            return;
        }
        synchronized (m_syncObj) {
            m_outQueue.initRestoreFlowControlPublisher(pubLimiter);
        }
    }

    public void releaseInitRestoreBlockedPublishers() {
        synchronized (m_syncObj) {
            m_outQueue.initRestoreReleaseBlockedPublishers();
        }
    }

    private BrokerSubscription m_specialGroupSub = null;

    static {
       // The label for guaranteed only sets guaranteed and leaves the persistent flag untouched.
       s_mergeLabels[0][0] = new Label();
       s_mergeLabels[0][0].setPersistent(false);

       s_mergeLabels[0][1] = new Label();
       s_mergeLabels[0][1].setPersistent(true);

       s_mergeLabels[0][2] = new Label();
       s_mergeLabels[0][2].setGuaranteed(true);

       for (int i = 0; i < 3; i++) {
           // Row 1 is cloned rather than shared; otherwise setNonStop would also change row 0.
           s_mergeLabels[1][i] = (Label)s_mergeLabels[0][i].clone();
           s_mergeLabels[1][i].setNonStop(true);
       }

       m_Sonic00027420 = new DebugObject("Sonic00027420");
       m_done = false;
    }

    public BrokerSubscription getSpecialGroupSubscription() {
        return m_specialGroupSub;
    }
}
