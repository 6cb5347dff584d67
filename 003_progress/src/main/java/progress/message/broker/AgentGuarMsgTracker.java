/*
 * Tracks acknowledgements for one guaranteed message event per instance, and keeps every live
 * tracker in a static IndexedList keyed by tracking number. The ack entry points msgAcknowledged,
 * msgSavedForXOnceClient/msgSaved, qRcptAcknowledged and canceled lower the pub/sub and
 * point-to-point counters. When the pub/sub count reaches zero, allPubSubAcksReceived marks the
 * event delivered to pub/sub, and allAcksReceived runs once the ptp side is also done. Both paths
 * log a MsgDeliveredEvt through the m_needDeliveredEvt guard, and tryCleanUp drops the event from
 * the log manager and the tracker from the list once nothing is outstanding. initClass must run
 * before any tracker is built, because the constructor appends to s_activeList.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Date;
import java.util.Enumeration;

import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.MgramTrace;

public final class AgentGuarMsgTracker extends DebugObject 
                                       implements IMsgTracker, IAckTracker {
    
    /**
     * Shared by all trackers to reach the log manager; assigned only by initClass.
     */
    private static volatile AgentRegistrar s_reg;
    /**
     * Key under which this tracker sits in s_activeList and the number written into
     * MsgDeliveredEvt.
     */
    private long                           m_tracking;
    /**
     * Outstanding pub/sub acks; together with m_ptpAckCount, zero in both means every recipient
     * has answered.
     */
    private int                            m_pubSubAckCount;
    private int                            m_ptpAckCount;
    private GuarMsgEvt                     m_evt;
    private boolean                        m_needGuarAck;
    /**
     * Keeps MsgDeliveredEvt from being logged twice; cleared after logging or when cleanup removes
     * the event from the log, and set again by canceled.
     */
    private boolean                        m_needDeliveredEvt = true;
    private boolean                        m_canceled = false;
    /**
     * While set, isDelivered does not treat a split batch as delivered, and tryCleanUp leaves the
     * tracker in the active list.
     */
    private boolean                        m_splitting = false;
    /**
     * Set only when cleanup removed the event from the log before any sync record was written;
     * writeSyncRecord then writes nothing.
     */
    private boolean                        m_removedFromLog = false;
    /**
     * Once a sync record exists, msgAcknowledged reports true, and cleanup no longer sets
     * m_removedFromLog.
     */
    private boolean                        m_syncGuarMsgEvtWritten = false;
    private boolean                        m_hasDeliveryListEvt = false;
    private boolean                        m_splitBatchMember = false;
    private boolean                        m_replicateOnly = false;
    /**
     * Null until initClass runs, which getTrackerIfExists checks for.
     */
    private static volatile IndexedList    s_activeList;
    
    
    /**
     * Creates a fresh list, so trackers registered before a repeat call can no longer be found.
     */
    static void initClass( AgentRegistrar reg ) { 
        s_reg = reg;
        s_activeList = new IndexedList();
    }
    
    AgentGuarMsgTracker( long tracking,
                                  GuarMsgEvt evt,
                                  int pubSubAckCount,
                                  int ptpAckCount,
                                  boolean needGuarAck,
                                  boolean startSplitting )
        throws EDuplicateKey {
        // The debug name string is only built when global debugging is on.
        super ( DebugState.GLOBAL_DEBUG_ON ? 
                "AgentGuarMsgTracker " + tracking : null );
        
        if (DEBUG)
            debug("created with pub/sub count " + pubSubAckCount
                    + ", ptp count " + ptpAckCount );
        m_tracking = tracking;
        m_pubSubAckCount = pubSubAckCount;
        m_ptpAckCount = ptpAckCount;
        m_evt = evt;
        m_needGuarAck = needGuarAck;
        m_splitting = startSplitting;
        
        // The replicate-only flag comes from the message when one is attached, else from the
        // event; with a null event it stays false.
        if (m_evt != null) {
            if (m_evt.getMessage() != null)
                m_replicateOnly = m_evt.getMessage().isNonPersistentReplicated();
            else
                m_replicateOnly = m_evt.isReplicateOnly();
        }
                            
        // Registers the tracker so getTracker and writeSyncEvents can reach it.
        s_activeList.append(m_tracking, this);
    }

    public GuarMsgEvt getEvent() { return m_evt; }

    public short getType() {
        return 1;
    }

    public long getTracking() {
        return m_tracking;
    }
    
    public long getOrigSender() {
        return m_evt.getOrigSender();
    }
    
    public long getOrigTracking() {
        return m_evt.getOrigTracking();
    }
        
    public long getRedirectAckClient() {
        return m_evt.getRedirectAckClient();
    }
    
    public boolean isTransacted() {
        return m_evt.isTransacted();
    }

    public boolean isBatchMessage() {
        // Message type 27 marks a batch; getBatchSize refuses anything else with an assertion
        // failure.
        return m_evt.getMessage().getType() == 27;
    }
    
    public int getBatchSize() {
        if ( !isBatchMessage() ) {
            throw new EAssertFailure("Not a batch message");
        }
        return m_evt.getMessage().getBatchHandle().getBatchSize();
    }

    /**
     * The checks run in order: a cancel counts as delivered, a transacted message never does, a
     * split batch outside splitting does, no guaranteed recipient list does not, otherwise both
     * counts must be zero.
     */
    public synchronized boolean isDelivered() {
        if (m_canceled)
            return true;
        
        if (isTransacted())
            return false;
        
        if (m_evt.splitBatch() && !m_splitting)
            return true;
        
        if (m_evt.getGuarRecipients() == null)
            return false;
        return (m_pubSubAckCount+m_ptpAckCount == 0);
    }

    /**
     * Same decision chain as isDelivered, but only the pub/sub count has to reach zero.
     */
    public synchronized boolean isDeliveredToPubSub() {
        if (m_canceled)
            return true;
        
        if (isTransacted())
            return false;
        
        if (m_evt.splitBatch() && !m_splitting)
            return true;
        
        if (m_evt.getGuarRecipients() == null)
            return false;
        return (m_pubSubAckCount == 0);
    }
    
    public boolean isReplicateOnly() {
        return m_replicateOnly;
    }
    
    public synchronized boolean needGuarAck() { 
        return m_needGuarAck; 
    }
    
    public void setHasDeliveryListEvt() {
        m_hasDeliveryListEvt = true;
    }
    
    public void setSplitBatchMember() {
        m_splitBatchMember = true;
    }
    
    /**
     * Overwrites the count without running any completion check, so reaching zero here does not
     * log or clean up.
     */
    public void setExpectedPubSubAckCount(int pubsubAckCount) {
        m_pubSubAckCount = pubsubAckCount;
    }
    
    public void setExpectedPtpAckCount(int ptpAckCount) {
        m_ptpAckCount = ptpAckCount;
    }
    
    /**
     * Note: there can be multiple ACKs received per subscriber for the
     * same message.
     * @param cc
     * @param subjectAck
     */
    public synchronized boolean msgAcknowledged( IClientContext cc, 
                                                boolean subjectAck ) { 
        // The return value is true while the event is still needed: logged, covered by a sync
        // record, replicated, awaiting a guarantee ack, or held by a delivery-list event not yet
        // finished.
        if (DEBUG) 
            debug("AgentGuarMsgTracker Ack of GUAR=" + m_tracking + " by: " + cc);
        
        // Only a non-subject ack from a client still listed as a recipient counts. Example: with a
        // count of 2, acks from two listed clients take it to 1 and then 0, which fires
        // allPubSubAcksReceived.
        if (!subjectAck && m_evt.removeRecipient(cc.getId(), false)) {
            // extra ACKs must not push the pub/sub count below zero
            if (m_pubSubAckCount == 0)
                return true;
            m_pubSubAckCount--;
            if (m_pubSubAckCount <= 0)
                allPubSubAcksReceived();
        }

        // Runs for every ack, subject acks included, and may trigger cleanup.
        removeProxyLBSRecips( cc.getId() );
        return m_evt.isLogged() || m_syncGuarMsgEvtWritten || Config.REPLICATED || m_needGuarAck ||
                (m_hasDeliveryListEvt && (m_splitBatchMember || !m_evt.getDeliveredToPubSub()) );
    }

    /**
     * A zero numClients, or removed being false, leaves the count untouched. Example: a count of 3
     * with numClients 1 becomes 2.
     */
    synchronized void msgSaved( int numClients, boolean removed) {
        if (numClients == 0)  {
            return;
        } 
        if (DEBUG)  {
            debug("msg saved for " + numClients + " clients" );
        }
        if (removed) {
            // A save arriving after the count hit zero is logged as severe and ignored rather than
            // thrown.
            if (m_pubSubAckCount == 0)  {
                Throwable t =  new EAssertFailure("Msg " + m_tracking + 
                                                   " saved after all pub/sub acks received");
                BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
                return;
            }
            m_pubSubAckCount -= numClients;
            if (m_pubSubAckCount == 0)
                allPubSubAcksReceived();
        }
    }
    
    synchronized void msgSavedForXOnceClient( long clientId, boolean inDoubt ) {
        if (DEBUG)  {
            System.out.println("AgentGuarMsgTracker msg saved GUAR=" + m_tracking + " by: " + clientId + " indoubt=" + inDoubt);
        }
        // Whether the client was still a recipient decides if msgSaved lowers the count.
        boolean removed = m_evt.removeRecipient(clientId, inDoubt);
        msgSaved( 1, removed );
    }
    
    public synchronized void removeProxyRecips( IClientContext proxy ) {
        if (m_evt.removeProxyRecips(proxy.getId()) && DEBUG)
            System.out.println("Removed proxy recips for: " + proxy + " trk=" + m_tracking);
        // Dropping proxy recipients can be the last condition tryCleanUp waits for.
        tryCleanUp();
    }

    public synchronized LBSTrackingInfo getProxyLBSRecips( long recipId ) {
        // The table is null when the event has no LBS proxy recipients.
        LongHashTable table = m_evt.getProxyLBSRecipsTable();
        if (table != null)
            return (LBSTrackingInfo)table.get( recipId );
        return null;
    }
    
    public synchronized void removeProxyLBSRecips( long proxyId ) {
    
        if (m_evt.removeProxyLBSRecips(proxyId) && DEBUG)
            System.out.println("Removed proxy LBS recips for: " + proxyId + " trk=" + m_tracking);
        tryCleanUp();
    }
    
    public synchronized void qRcptAcknowledged( long tracking )  {
        // Surplus PTP acks after the count reaches zero are ignored, so the count never goes
        // negative here.
        if (m_ptpAckCount == 0)  {
            return;
        } 
        
        if (DEBUG)  {
            this.debug("acknowledged by PTP client, tracking # is " + tracking );
        }
        m_evt.removeQRecipient( tracking );
        m_ptpAckCount--;
        // Example: ptp 1 and pub/sub 0 gives 0 after this ack and fires allAcksReceived directly;
        // allPubSubAcksReceived is not called on this path.
        if (m_ptpAckCount + m_pubSubAckCount <= 0) {
            allAcksReceived();
        }
    }

    public synchronized boolean guarAckDone() {
        m_needGuarAck = false;
        tryCleanUp();
        // True while acks remain, the event has not been removed from the log, or it belongs to a
        // split batch.
        return (m_pubSubAckCount+m_ptpAckCount > 0 || !m_removedFromLog || m_evt.splitBatch());
    }

    private final void allPubSubAcksReceived() {
        if (DEBUG)
            debug ("all pub/sub acks received" );
        m_evt.setDeliveredToPubSub();
        if (m_ptpAckCount <= 0)
            allAcksReceived();
        // If allAcksReceived already logged the delivered event, the guard makes this call do
        // nothing.
        logMsgDeliveredEvent();
    }

    private final void allAcksReceived() {
        if (DEBUG)
            debug ("all acks received" );
        // Clearing the LBS proxies first lets tryCleanUp's proxy check pass.
        m_evt.removeAllProxyLBSRecips();
        tryCleanUp();
        logMsgDeliveredEvent();
        if (!m_evt.splitBatch()) {
            m_evt.allAcksReceived();
        }
    }
    
    private void logMsgDeliveredEvent() {
        if (m_needDeliveredEvt) {
            LogEvent evt = new MsgDeliveredEvt( m_tracking );
            evt.setReplicateOnly(m_replicateOnly);
            // The delivered event carries this tracker's replicate-only flag.
            s_reg.getLogManager().addEvent( evt, false );
            m_needDeliveredEvt = false;
        }
    }
    
    private void tryCleanUp() {
        // Cleanup needs both counts at zero, no pending guarantee ack, and either no proxy
        // mappings or LBS recipients left or a cancel.
        if (m_pubSubAckCount+m_ptpAckCount == 0 &&
            !m_needGuarAck                      &&
            (!(m_evt.hasProxyMappings() || m_evt.hasProxyLBSRecips())  // XOnce or LBS has received all acks...
              || m_canceled)                    // XOnce or LBS with missing ACKs canceled...
           ) {
                if (DEBUG)
                    debug("tryCleanup: all done - cleaning up");
                // Events for transactional publishes and split batches stay with the log manager.
                if (!m_evt.getMessage().getBrokerHandle().isTransactionalPublish() && !m_evt.splitBatch()) {
                    s_reg.getLogManager().removeEvent(m_evt);
                    // Once the event is gone from the log and no sync record refers to it, no
                    // delivered event is needed.
                    if (m_evt.removedFromLog() && !m_syncGuarMsgEvtWritten) {
                        m_removedFromLog = true;
                        m_needDeliveredEvt = false;
                    }
                }
                // A tracker being split stays registered so later lookups still find it.
                if (!m_splitting)
                    s_activeList.remove(m_tracking);
                if (checkDebugFlags(64) && (m_evt.hasProxyMappings() || m_evt.hasProxyLBSRecips()) && m_canceled)
                    debug("tryCleanup: removed canceled message " + m_tracking + 
                          " numTrackers= " + s_activeList.count() + 
                          MgramTrace.diagnosticString("", null, m_evt.getMessage()));
        }           
    }
    
    synchronized public void startSplitting() {
        m_splitting = true;
    }
    
    synchronized public void endSplitting( ) {
        m_splitting = false;
    }
    
    /**
     * Zeroes both counts and sets the cancel flag so tryCleanUp ignores remaining proxy
     * recipients; it re-arms m_needDeliveredEvt so allAcksReceived logs a delivered event.
     */
    void canceled() {
        synchronized (this) {
            m_pubSubAckCount = 0;
            m_ptpAckCount = 0;
            m_canceled = true;
            m_evt.setDeliveredToPubSub();
            m_needDeliveredEvt = true;
            allAcksReceived();
        }
    }
    
    /**
     * @return size          long - approximate space actually written.
     * @throws ECannotFlushEvents
     */
    long writeSyncRecord() throws ECannotFlushEvents {
        SyncGuarMsgEvt evt;
        // The record is built under the lock for a consistent snapshot, while the log manager call
        // runs outside it; isDeliveredToPubSub re-enters the same monitor.
        synchronized (this) {
            // A tracker whose event already left the log contributes 0 bytes.
            if (m_removedFromLog)
                return (0);
            m_syncGuarMsgEvtWritten = true;
            evt = new SyncGuarMsgEvt( m_evt, 
                                      isDeliveredToPubSub(), 
                                      m_needGuarAck,
                                      m_canceled);
        }
        s_reg.getLogManager().tryAddEvent( evt, false );
        return (evt.memsize());
    }
    
    public static AgentGuarMsgTracker getTrackerIfExists(long tracking)  {
        if( s_activeList == null) {
            return null;
        }
        return (AgentGuarMsgTracker)s_activeList.get( tracking );
    }

    public static AgentGuarMsgTracker getTracker(long tracking) throws ETrackingNumNotFound {
        AgentGuarMsgTracker tracker = getTrackerIfExists(tracking);
        
        if (tracker == null)  {
         throw new  ETrackingNumNotFound(tracking + "");
        }
        return tracker;
    }

    /**
     * Copies the list while holding its lock so callers iterate a snapshot without keeping the
     * lock; trackers removed later stay in the copy.
     */
    static Enumeration getTrackers() {
        LinkedList enumList = new LinkedList();
        synchronized (s_activeList) {
            Enumeration enu = s_activeList.elements();
            while (enu.hasMoreElements())
                enumList.append(enu.nextElement());
        }
        return enumList.elements();
    }

    // Writes a sync record for every active tracker and returns
    // the total approximate size written.
    static long writeSyncEvents() throws ECannotFlushEvents {
        // Only totsize is always summed; the counts and transacted sizes feed the debug line and
        // stay zero otherwise.
        int totcount=0;
        long totsize=0;
        int txcount=0;
        long txsize=0;
        Enumeration guars = getTrackers();
	while (guars.hasMoreElements()) {
	    AgentGuarMsgTracker trk =(AgentGuarMsgTracker)guars.nextElement();
            long size = trk.writeSyncRecord();
            totsize += size;
            if (DebugState.GLOBAL_DEBUG_ON) { 
                if (trk.isTransacted()) {
                    txsize += size;
                    txcount++;
                }
                totcount++;
            }
	}
        if (DebugState.GLOBAL_DEBUG_ON)
            class_debug("AgentGuarMsgTracker", 64, 
                        "Wrote PubSub sync Events, num= " + totcount + 
                        ", bytesize= " + totsize + 
                        ", txCount= " + txcount + 
                        ", txsize= " + txsize + " " + new Date());
        return totsize;
    }
}
