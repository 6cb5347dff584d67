package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.client.ESecurityGeneralException;
import progress.message.gr.RouterManager;
import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.Label;
import progress.message.zclient.xonce.MgramTrace;

/**
 * LogEvent subclass for a guaranteed message
 */
public class GuarMsgEvt
extends LogEvent
{    
    private IMgram           m_guarMgram;    // Original EMessage
    private long             m_orig_sender;
    private long             m_orig_tracking;

    //
    // Persistent information
    //  

    // Set once the storage ack has been handled, so it is sent at most once
    private boolean             m_acked;
    
    private long                m_redirectAckClient = -1;

    private int                 m_tid;

    private boolean             m_needGuarAck;
    private boolean             m_needIBGuarAck;
    private boolean             m_needRBGuarAck;
    private IClientContext      m_publisher = null;

    FastVector m_guarRecips;

    // this is only set if the message was delivered to recipients in
    // recovery mode (but not necessarily the ones in the list m_guarRecips)
    private boolean m_deliveredToPubSub = false;    
    
    FastVector m_ptpRecips;
    long[] m_ptpTrackingNums = null;
    
    // If true, the persistent recipient lists are written to the log
    // and their acks are tracked
    private boolean m_xonce;

    // If true, then we will deliver this message as soon
    // as we flush the log buffer.
    private boolean m_deliverOnFlush = false;

    // Ensures the message is delivered only once
    private boolean m_delivered = false;
       
    private PublishLimiter m_pubLimiter; 
    
    private IMessageProtection m_mp;
    private IAMPHandle m_AMPHandle;
    private AgentGuarMsgTracker m_tracker;
    
    // If the guar message is going to recipients of a group broker,
    // these are the group broker recipients tracked at broker 1 where
    // the message was received        
    private LBSTrackingInfo m_groupSubscriptionList = null;
    
    // True if the broker did not deliver messages locally (only to group brokers)
    private boolean m_groupSubscriptionOnly = false;

    public void setLBSInfo(LBSTrackingInfo groupSubscriptionList,
                           boolean groupSubscriptionOnly)
    {
        m_groupSubscriptionList = groupSubscriptionList;
        m_groupSubscriptionOnly = groupSubscriptionOnly;
    }
    
    public LBSTrackingInfo getGroupSubscriptionList() {
        return m_groupSubscriptionList;
    }
    
    public boolean getGroupSubscriptionOnly() {
        return m_groupSubscriptionOnly;
    }

    // Mappings of proxyClientIds-->Persistent Clients that reside on the same session
    // as the proxies
    private LongHashTable m_proxyRecipsTable;  
    
    private volatile boolean m_splitBatch = false;
    private boolean m_batchedPublish = false;
    
    // Used during writing to stream
    private boolean m_splitBatchOrBatchedPublish = false;
    
    private short m_eventType = GUAR_MSG_TYPE;
    
    // Read from stream to optimize proxy mappings writes
    private boolean m_proxiedCidsOnly = false;
    
    private LongHashTable m_subjectFilters = null;
            
    private LongHashTable m_proxyLBSRecipsTable = null;
    
    ////////////////////////////////////////////////////////////////////////////////
    //                            MEMORY ROUTINES
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Needed when read back from stream
     * 
     */
    GuarMsgEvt(IMgram guarMgram)
    {
        this(guarMgram, null, null, null, null, null, false, false, false, false, false, null, null, null, null, null, null);
        // Stream-constructed events hold proxy mappings as raw client ids until
        // convertProxiedCidsToCCs.
        m_proxiedCidsOnly = true;
    }

    GuarMsgEvt(IMgram guarMgram, IMgram relMgram, 
        RecipientVector guarRecips,
        RecipientVector ptpRecips, long[] ptpTrackingNums, IClientContext publisher, boolean xonce, 
        boolean deliverOnFlush, boolean needGuarAck, boolean needIBGuarAck,
        boolean needRBGuarAck, IMessageProtection mp, PublishLimiter pubLimiter,
        IAMPHandle AMPHandle, LongHashTable proxyRecipsTable, LongHashTable subjectFilters, LongHashTable proxyLBSRecipsTable)
    {
        m_guarMgram = guarMgram;

        // We clone the recips vectors since we may want to change
        // them within the log manager
        if (guarRecips != null) m_guarRecips = (FastVector)guarRecips.clone();
        if (ptpRecips != null) {
          m_ptpRecips = (FastVector)ptpRecips.clone();
          if (m_ptpRecips.m_count > 0) {
            m_ptpTrackingNums = new long[ptpTrackingNums.length];
            for (int ii = 0; ii < ptpTrackingNums.length; ii++) {
              m_ptpTrackingNums[ii] = ptpTrackingNums[ii];
            }
          }
        }
        m_publisher = publisher;
        // The original sender and tracking number identify where storage acks go.
        m_orig_sender = guarMgram.getBrokerHandle().getSenderID();
        m_orig_tracking = guarMgram.getGuarenteedTrackingNum();
        this.setReplicateOnly(guarMgram.isNonPersistentReplicated());
        m_needGuarAck = needGuarAck;
        m_needIBGuarAck = needIBGuarAck;
        m_needRBGuarAck = needRBGuarAck;
        
        // For a router link publish, outbound acks must go back to the original originator of the request,
        // which may have been several hops down the chain
        m_redirectAckClient = m_guarMgram.getBrokerHandle().getRedirectAckTarget();
        
        m_xonce = xonce;
        m_deliverOnFlush = deliverOnFlush;
        m_mp = mp;
        m_pubLimiter = pubLimiter;
        m_AMPHandle = AMPHandle;
        // Don't need to keep recips if the list is empty
        if (proxyRecipsTable != null && !proxyRecipsTable.isEmpty()) {
            m_proxyRecipsTable = proxyRecipsTable;
        }
        int subjectTrackingCount = 1;
        if (guarMgram.getSubject().isMultiSubject()) {
            // Each subject of a multi-subject message needs its own tracking number
            subjectTrackingCount += guarMgram.getSubject().getMultiSubjectCount();
        }
        m_subjectFilters = subjectFilters;
        if (guarMgram.getType() == 27) {
            IBatchHandle batchHandle = guarMgram.getBatchHandle();
            int batchSize = batchHandle.getBatchSize();
            // Each batch member plus the batch itself needs one tracking number per subject slot.
            // For example, a batch of 3 with 2 subjects gets (3+1)*(1+2) = 12 sequence numbers.
            setNumSeqNos((batchSize+1)*subjectTrackingCount);
        } else {              
            m_batchedPublish = guarMgram.getBrokerHandle().isBatchedPublish();
                        
            if (subjectTrackingCount > 1) {
                setNumSeqNos(subjectTrackingCount);
            }
            
        }
            
        
        // Not needed after the constructor...
        m_proxiedCidsOnly = false;
        m_proxyLBSRecipsTable = proxyLBSRecipsTable;
     }
    
    // Needed for replicant constructor
    GuarMsgEvt(short type) {
        m_eventType = type;
        m_proxiedCidsOnly = true;
    }

    /**
     * Used by the Recovery Manager to make a copy of this log event.
     * Must copy all fields needed for redelivery
     */
    GuarMsgEvt(GuarMsgEvt evt)
    {
        super(evt);
        m_guarMgram = evt.m_guarMgram;
        m_orig_sender = evt.m_orig_sender;
        m_orig_tracking = evt.m_orig_tracking;
        m_acked = evt.m_acked;
        m_redirectAckClient = evt.m_redirectAckClient;
        m_tid = evt.m_tid;
        m_needGuarAck = evt.m_needGuarAck;
        m_needIBGuarAck = evt.m_needIBGuarAck;
        m_needRBGuarAck = evt.m_needRBGuarAck;
        m_publisher = evt.m_publisher;
        m_guarRecips = evt.m_guarRecips;
        m_ptpRecips = evt.m_ptpRecips;
        m_ptpTrackingNums = evt.m_ptpTrackingNums;
        m_xonce = evt.m_xonce;
        m_deliverOnFlush = evt.m_deliverOnFlush;
        m_delivered = evt.m_delivered;
        m_pubLimiter = evt.m_pubLimiter;
        m_mp = evt.m_mp;
        m_AMPHandle = evt.m_AMPHandle;
        m_tracker = evt.m_tracker;
        m_proxyRecipsTable = evt.m_proxyRecipsTable;
        m_proxyLBSRecipsTable = evt.m_proxyLBSRecipsTable;
        m_proxiedCidsOnly = evt.m_proxiedCidsOnly;
        m_splitBatch = evt.m_splitBatch;
        m_batchedPublish = evt.m_batchedPublish;
        m_splitBatchOrBatchedPublish = evt.m_splitBatchOrBatchedPublish;
        m_eventType = evt.m_eventType;
    }

    /**
     * Cant rely on constructor for deep clone!
     * Note that setPrev() & setNext() will be called by recovery manager.
     * Must set these to null otherwise the vector in the log
     * will get messed up.
     */
    public GuarMsgEvt rgmClone()
    {
        GuarMsgEvt result = new GuarMsgEvt(this);
        // The links are cleared so the copy does not share list position with the logged event.
        result.setPrev(null);
        result.setNext(null);
        
        if (m_guarRecips != null) {
            result.m_guarRecips = (FastVector)m_guarRecips.clone();
        }
        if (m_ptpRecips != null) {
            result.m_ptpRecips = (FastVector)m_ptpRecips.clone();
        }
        if (m_ptpTrackingNums != null) {
            result.m_ptpTrackingNums = (long[])m_ptpTrackingNums.clone();
        }
        if (m_proxyRecipsTable != null) {
            result.m_proxyRecipsTable = (LongHashTable)m_proxyRecipsTable.clone();
        }
        if (m_proxyLBSRecipsTable != null) {
            result.m_proxyLBSRecipsTable = (LongHashTable)m_proxyLBSRecipsTable.clone();
        }
        return result;
    }
    
    
    
    /**
     * This method is called by the LogManager to set the
     * process unique guaranteed tracking number.
     * We will not have know what that this will be at the time
     * the record is constructed in the front loading of the
     * broker.
     * @param tracking the tracking number
     */
    @Override
    public void setSeqNo(long tracking) {
      super.setSeqNo(tracking);
      if (m_guarMgram != null) {
        m_guarMgram.setGuarenteed(tracking);
        if (m_guarMgram.getSubject().isMultiSubject()) {
          if (this.getNumSeqNos() < m_guarMgram.getSubject().getMultiSubjectCount()) {
            new EAssertFailure("MultiSubject GME with too few subject tracking numbers.");
          }

          // Individual subjects get their tracking numbers derived from the
          // tracking number of the group
          m_guarMgram.getBrokerHandle().assignSubjectTrackingNumbers(tracking);
       
        }
      }
    }


    public IMgram getMessage() {
        return m_guarMgram;
    }
    
    FastVector getGuarRecipients() {
        return m_guarRecips;
    }

    FastVector getPtpRecipients() {
        return m_ptpRecips;
    }
    
    long[] getPtpTrackingNums() {
        return m_ptpTrackingNums;
    }
    
    void setGuarAck(boolean needGuarAck) {
        m_needGuarAck = needGuarAck;
    }
    
    void setIBGuarAck(boolean val) {
        m_needIBGuarAck = val;
    }
    
    void setRBGuarAck(boolean val) {
        m_needRBGuarAck = val;
    }
    
    boolean needGuarAck() {
        return m_needGuarAck;
    }    

    /////////////////////////////////////////////////////////////////////////
    //                           Virtuals from LogEvent
    /////////////////////////////////////////////////////////////////////////

    /**
     * Type of this event
     */
    @Override
    public short type() {
        return GUAR_MSG_TYPE;
    }

    public long getOrigSender() {
      return m_orig_sender;
    }

    long getOrigTracking() {
        return m_orig_tracking;
    }
    
    long getRedirectAckClient() {
        return m_redirectAckClient;
    }

    AgentGuarMsgTracker getTracker() {
        return m_tracker;
    }
    
    public void setMessageProtection(IMessageProtection mp) {
        m_mp = mp;
    }
    
    public void setPubLimiter(PublishLimiter pubLimiter) {
        m_pubLimiter = pubLimiter;
    }
    
    public void setAMPHandle(IAMPHandle handle) {
        m_AMPHandle = handle;
    }

    public boolean splitBatch() {
        return m_splitBatch;
    }

    public void setSplitBatch(boolean splitBatch) {
        this.m_splitBatch = splitBatch;
    }

    public boolean isBatchedPublish() {
        return m_batchedPublish;
    }

    public void setBatchedPublish(boolean batchedPublish) {
        this.m_batchedPublish = batchedPublish;
    }

    public synchronized void setDeliveredToPubSub() {
        m_deliveredToPubSub = true;
    }

    public synchronized boolean getDeliveredToPubSub() {
        return m_deliveredToPubSub;
    }
    
    /**
     * For use at HA recovery time.  Updates the stored persistent and ptp recipient info with fresh IClientContext objects
     * by referencing them by clientid.
     * 
     * @param guarRecips Updated recipients
     * @param ptpRecips ptRecipients 
     * @param ptpTrackingNums ptpTrackingNums
     */
    public synchronized void setDeliveryInfo(RecipientVector guarRecips, RecipientVector ptpRecips, long[] ptpTrackingNums, boolean xonce, LongHashTable proxyRecipsTable, boolean cloneProxyRecipsTable, LongHashTable sft, LongHashTable proxyLBSRecipsTable) {
      if (guarRecips != null) {
        m_guarRecips = (FastVector)guarRecips.clone();
      }
      // We clone the recips vectors since we may want to change
      // them within the log manager
      if (ptpRecips != null) {
        m_ptpRecips = (FastVector)ptpRecips.clone();
        if (m_ptpRecips.m_count > 0) {
          m_ptpTrackingNums = new long[ptpTrackingNums.length];
          for (int ii = 0; ii < ptpTrackingNums.length; ii++) {
            m_ptpTrackingNums[ii] = ptpTrackingNums[ii];
          }
        }
      }
      m_xonce = xonce;
      // Don't need to keep recips if the list is empty
      if (proxyRecipsTable != null && !proxyRecipsTable.isEmpty()) {
        m_proxyRecipsTable = (cloneProxyRecipsTable ? (LongHashTable)proxyRecipsTable.clone(): proxyRecipsTable);
      }
      // In clone mode each subject filter is copied under the source table's lock, so later
      // changes to the source do not reach this event.
      if (cloneProxyRecipsTable) {
        if (sft != null && !sft.isEmpty()) {
          LongHashTable copy = new LongHashTable(sft.size());
          synchronized (sft) {
            Enumeration keys = sft.keys();
            Enumeration vals = sft.elements();
            while (keys.hasMoreElements()) {
              // clone filters to protect (possibly)
              // updatable structures from concurrent modification
              long key = ((Long)keys.nextElement()).longValue();
              ISubjectFilter filter = ((ISubjectFilter)vals.nextElement());
              copy.put(key, filter.protectedClone());
            }
          }
          m_subjectFilters = copy;
        }
        // Dont need to keep LBS list if it is empty
        if (proxyLBSRecipsTable != null && ! proxyLBSRecipsTable.isEmpty()) {
            m_proxyLBSRecipsTable = (LongHashTable)proxyLBSRecipsTable.clone();
        }
      }
      else {
        m_subjectFilters = sft;
        m_proxyLBSRecipsTable = proxyLBSRecipsTable;
      }
      
      // Adjust the expected ack counts of an existing tracker
      // to the new recipient lists.
      if (m_tracker != null) {
        // Expected ack counts are only set for xonce events. For example, 3 guaranteed and 2 ptp
        // recipients give counts 3 and 2.
        int pubSubAcks = (m_xonce && m_guarRecips != null ? m_guarRecips.m_count : 0);
        m_tracker.setExpectedPubSubAckCount(pubSubAcks);
        int ptpAcks = (m_xonce && m_ptpRecips != null ? m_ptpRecips.m_count : 0);
        m_tracker.setExpectedPtpAckCount(ptpAcks);
      }
      
      m_guarMgram.getBrokerHandle().setSubjectFilters(m_subjectFilters);
    }
    
    public void setTransacted(int tid) {
        m_tid = tid;
    }
    
    public void setNonTransacted() {
        m_tid = 0;
    }
    
    public boolean isTransacted() {
        return (m_tid != 0);
    }
    
    public int getTransactionId() {
        return m_tid;
    }
        
    /**
     * The following is used primarily to handle the case
     * where a recipient of this message closes before
     * this message gets flushed. In such cases, we must remove
     * it from our list of pending acks calling this method
     * will accompish that. However, we must take STEPS
     * if there are proxy mappings associated with this message.  If there are they
     * they become untargeted, unless the caller explictly passes
     * 'inDoubt == true' indicating that the client which has departed has
     * no guarantees about receiving the message or not.
     * 
     * Returns true if the recipient was indeed found in this log event.
     * 
     * @param id
     * @param inDoubt if true, indicates that the recipient was in an InDoubt transaction.
     * @return boolean indicating if this message has an ACK pending from the specified client
     */
    synchronized boolean removeRecipient(long id, boolean inDoubt) {
        if (DEBUG) System.out.println("Removing recipient: " + id + " indoubt " + inDoubt + " GUAR=" + m_seqno);
        boolean result = false;
        if (m_guarRecips != null) {
            boolean removed = false;
            // Slots are cleared to null rather than removed, so indexes stay aligned with the ptp
            // tracking numbers and other parallel data.
            for (int i = 0; i < m_guarRecips.m_data.length; i++) {
                RecipientWrap rw = (RecipientWrap)(m_guarRecips.m_data[i]);
                if (rw != null && rw.hasClientContext() &&
                    (rw.getId() == id || (rw.getGroupCCId() == id))) {
                    result = true;
                    // If there are proxy mappings, turn this message into an untargeted message when the client dies.
                    if (!inDoubt && m_proxyRecipsTable != null) {
                        if (removeProxyRecips(id)) {
                            if (DEBUG) System.out.println("Removed untargeted proxy recips for: " + rw.getId() + ", GUAR=" + m_seqno);
                        }
                    }
                    m_guarRecips.m_data[i] = null;
                    removed = true;
                    break;
                }
            }
            // If we didn't find it here, the client may be a member
            // of a group subscription, so try the group's id instead
            if (!removed) {
                IClientContext cc = null;
                AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
                try {
                cc = reg.getClient(id);
                
                if (cc.isGroupSubscriptionMember()) {
                    result=  removeRecipient(cc.getGroupSubscriptionCC().getId(),
                            inDoubt);
                }
                }
                catch (EClientNotRegistered e) {
                    // nop
                }
            }
        }
        return result;
    }
    
    synchronized boolean hasProxyMappings() {
        return !(m_proxyRecipsTable == null || m_proxyRecipsTable.isEmpty());
    }
    
    /**
     * Used to removed a proxy mapping from this message's proxy mappings.  This occurs when a proxy's session
     * fails and we will then re-send an untargeted version of the message.
     * @param proxyCid
     * @return true if a mapping was removed
     */
    synchronized boolean removeProxyRecips(long proxyCid) {
        boolean result = false;
        if (m_proxyRecipsTable != null && m_proxyRecipsTable.remove(proxyCid) != null) {
            result = true;
            // An emptied table is replaced by null, so the null checks alone mean "no mappings".
            if (m_proxyRecipsTable.isEmpty()) {
                m_proxyRecipsTable = null;
            }
        }
        return result;
    }
    
    synchronized LongHashTable getProxyRecipsTable() {
        return m_proxyRecipsTable;
    }
    
    
    synchronized boolean hasProxyLBSRecips() {
        return (m_proxyLBSRecipsTable != null && !m_proxyLBSRecipsTable.isEmpty());
    }
    
    /**
     * Removes a single entry that describes the proxying context for a
     * remote channel /group subscription member
     */
    synchronized boolean removeProxyLBSRecips(long proxyCid) {
        boolean result = false;
        if (m_proxyLBSRecipsTable != null && m_proxyLBSRecipsTable.remove(proxyCid) != null) {
            result = true;
            if (m_proxyLBSRecipsTable.isEmpty()) {
                m_proxyLBSRecipsTable = null;
            }
        }
        return result;
    }
    
    synchronized void removeAllProxyLBSRecips() {
        m_proxyLBSRecipsTable = null;
    }
    
    /**
     * Get table of PersistentClientContext ids to LBSTrackingInfo objects
     * that describe the channel-to-group mappings for any given proxied publish
     */
    synchronized LongHashTable getProxyLBSRecipsTable() {
        return m_proxyLBSRecipsTable;
    }
        
    synchronized LongHashTable getSubjectFilters() {
        return m_subjectFilters;
    }
    
    /**
     * Removes a persistent recipient from this message's persistent recipient list.
     * <B>WARNING</B> caller must not cause receipt of ptpClient to remain unacknowledged. 
     */
    synchronized void removeQRecipient(long tracking)
    {
    	if (m_ptpRecips != null) 
    	{
    		for (int ii = 0; ii < m_ptpRecips.m_data.length; ii++)
    		{
    			// The recipient slot index matches the tracking-number index. Only the first match
    			// is cleared.
    			if (m_ptpTrackingNums[ii] == tracking)
    			{
    				m_ptpRecips.m_data[ii] = null;
    				return;
    			}
    		}
    	}
    }

    /**
     * Removes all ptpRecipients.
     */
    synchronized void removeAllQRecipients()
    {
    	m_ptpRecips = null;
    }

    
    /**
     * Virtual called by the log manager when
     * we have just flushed the log buffer.
     * If this is a transacted operation, we lower
     * the txn storage ack count else
     * we send a normal storage ack.
     * @see LogEvent#onFlush
     */
    @Override
    protected void onFlush()
    {
        try {
            // Message for local recipients gets
            // delivered now because the local recipients are processed
            // in the action queue.
            if (m_deliverOnFlush) {
                // Security failures during delivery are logged, and the storage ack still follows.
                deliverMsg();
            }
        } catch (ESecurityGeneralException ege) {
            BrokerComponent.getComponentContext().logMessage("Error encrypting message", ege, Config.SEVERE);
        }
        // Ack any guaranteed recipients
        // If this is a transactional operation, then
        // do NOT send a storage ack now. Instead
        // reduce the ack count in the transaction by one.
        if (isTransacted()) {
            // The transaction's storage-ack count is reduced. A plain ack is sent only if the
            // transaction call returns false or fails.
            long tracking[] = { m_orig_tracking };

            try {
                // Method below returns true if all subordinate
                // transactions were acked
                if (AgentRegistrar.getAgentRegistrar().getTransactionMgr().getTxn(m_tid)
                        .sendStorageAcks(tracking, false)) 
                    return;
            }
            catch (EBrokerTxnFailure ex) {
                if (DEBUG)
                    BrokerComponent.getComponentContext().logMessage(ex, Config.WARNING);
            }
        }
        sendAck();
    }
    
    @Override
    public boolean utilizeActionProcessor() {
        return m_deliverOnFlush;
    }

    /**
     * Called once all expected acks have been received;
     * sends the storage ack.
     */
    void allAcksReceived()
    {
        sendAck();
    }
    
    /**
     * @see LogEvent#memSizeBody 
     */
    @Override
    public int memSizeBody()
    {
      // Estimate of the in-memory size. It is 35 fixed bytes plus 8 bytes per guaranteed slot and
      // 16 per ptp slot, but the slots count only for xonce events. The serialized message length
      // is added on top. Slots are counted by array capacity, not by m_count.
      return (35 + 
          (m_guarRecips != null && m_xonce ? m_guarRecips.m_data.length*8 : 0) + 
          (m_ptpRecips != null && m_xonce ? m_ptpRecips.m_data.length*16 : 0) +
          m_guarMgram.serializedLength());
    }

    @Override
    public int streamSizeBody()
    {
        return m_guarMgram.serializedLength() + preMgramSize() + postMgramSize();
    }
    
    /**
     * @see LogEvent#serializedSizeBody
     */
    @Override
    public int serializedSizeBody()
    {
        return m_guarMgram.serializedLength() + preMgramSize() + postMgramSize();
    }
    
    /**
     * @see LogEvent#writeBodyToLog
     */
    @Override
    protected void writeBodyToLog(OutputStream out, long maxbytes)
    throws java.io.IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody()) {
            throw new ELogEventTooLong(this);
        }

        writePreMgramToStream(out);
        writeMgramToStream(out, false);
        writePostMgramToStream(out, false);
    }
    
    private void writeMgramToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        IMgram mgram = m_guarMgram;
        if (m_groupSubscriptionList != null) {
            mgram = LBSTrackingInfo.buildLBSTargetWrapper(m_guarMgram, m_groupSubscriptionList);
        }
        MgramSerializer.getMgramSerializer().serialize(os, mgram, tteTTLConvert);
    }
    
    private void writeRecipientList(OutputStream os, boolean includeCCInformation)
    throws IOException
    {
        // A count of 0 is written so that a reload does not resend to recipients that were already
        // served.
        if (m_deliveredToPubSub) {
            // Will be set to true if this message was delivered
            // to recovering clients. In such cases, we dont
            // RE-send the message when we reload the log event
            StreamUtil.writeInt(0, os);
        }
        else {
            // -1 marks "no list" (not xonce, or split batch). readGuarRecips then returns null and
            // the event is not xonce.
            writeGuarRecips(os, (m_xonce && !m_splitBatch ? m_guarRecips : null), getSeqNo());
        }
        
        // Split batches drop the proxy, LBS and ptp lists from the stream.
        writeProxyRecips(os, (m_splitBatch ? null : m_proxyRecipsTable), getSeqNo(), m_proxiedCidsOnly);
        writeProxyLBSRecips(os, (m_splitBatch ? null : m_proxyLBSRecipsTable));
        
        writePtpRecips(os, (m_splitBatch ? null : m_ptpRecips), m_ptpTrackingNums, getSeqNo(), includeCCInformation);        
    }
    
    private synchronized void writePostMgramToStream(OutputStream os, boolean includeCCInformation) throws IOException {
        writeRecipientList(os, includeCCInformation);
        StreamUtil.writeInt(m_tid, os);
        writeSubjectFilters(os, m_subjectFilters, m_guarMgram.getSubject());
    }
    
    private void writePreMgramToStream(OutputStream os) throws IOException {
        StreamUtil.writeLong(m_orig_sender, os);
        StreamUtil.writeLong(m_orig_tracking, os);
        StreamUtil.writeBoolean(m_needGuarAck, os);
        StreamUtil.writeLong(m_redirectAckClient, os);
        // One flag on the stream serves two purposes. For batch messages (type 27) it means the
        // batch was split, and for other messages it means a batched publish. readMgramFromStream
        // undoes this mapping once the message type is known.
        m_splitBatchOrBatchedPublish = false;
        if (m_guarMgram.getType() == 27) {
            if (m_splitBatch) {
                m_splitBatchOrBatchedPublish = true;
            }
        }
        else {
            if (m_batchedPublish) {
                m_splitBatchOrBatchedPublish = true;
            }
        }
        StreamUtil.writeBoolean(m_splitBatchOrBatchedPublish, os);
        
    }
    
    private int preMgramSize() {
        // Must match writePreMgramToStream: two 8-byte longs, one boolean, one 8-byte redirect
        // target and one more boolean (8+8+1+8+1 = 26).
        return 25+1;
    }
    
    private int postMgramSize() {
        // The extra 4 bytes are the transaction id written by writePostMgramToStream.
        return recipientSize()+4+subjectFiltersSize(m_subjectFilters, m_guarMgram.getSubject());
    }
    
    private int recipientSize() {
        int result = 0;
        synchronized(this) {
            result += guarRecipSize(m_guarRecips);

            result += proxyLBSRecipSize(m_proxyLBSRecipsTable);
            
            result += proxyRecipSize(m_proxyRecipsTable);
        }
        
        synchronized(this) {
            result += ptpRecipSize(m_ptpRecips, m_ptpTrackingNums);
        }
        
        return result;
    }
    
    /**
     * @see LogEvent#writeBodyToStream
     */
    @Override
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
    throws java.io.IOException
    {
        writePreMgramToStream(os);
        writeMgramToStream(os, tteTTLConvert);
        writePostMgramToStream(os, true);
    }
    
    
    /**
     * @see LogEvent#readBodyFromLog
     */
    @Override
    protected void readBodyFromLog(InputStream in)
    throws EInvalidLogEvent, IOException, EMgramFormatError
    {
        m_splitBatchOrBatchedPublish = false;

        readPreMgram(in);
        readMgramFromStream(in, false);
        readPostMgram(in, false, false);
        // Events reloaded from the log count as already acked, so sendAck never re-acks them.
        m_acked = true;
    }
    
    
    private void readMgramFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException, EMgramFormatError
    {
        m_guarMgram = MgramSerializer.getMgramSerializer().unserialize(in, tteTTLConvert);
        
        if (m_guarMgram.getType() == 25) {
            int opType = m_guarMgram.getOperationHandle().getOperationType();
            
            if (opType == 14 ||
                opType == 13) {
                
                // Unwrap the original message from the group target wrapper
                m_groupSubscriptionList = LBSTrackingInfo.unmarshalLBTargetWrapper(m_guarMgram);
                m_groupSubscriptionOnly = (opType == 14);
                m_guarMgram = (IMgram)m_guarMgram.getOperationHandle().getMgramList().getFirst();
            }
        }
        
        // This must run after the message is unserialized, because the meaning of the flag depends
        // on the message type.
        if (m_splitBatchOrBatchedPublish) {
            if (m_guarMgram.getType() == 27) {
                m_splitBatch = true;
            }
            else {
                m_batchedPublish = true;
            }
        }
        
        // the numSeqNos must be computed here (same as constructor)
        int subjectTrackingCount = 1;
        if (m_guarMgram.getSubject().isMultiSubject()) {
            subjectTrackingCount += m_guarMgram.getSubject().getMultiSubjectCount();
        }

        if (m_guarMgram.getType() == 27) {
            IBatchHandle batchHandle = m_guarMgram.getBatchHandle();
            int batchSize = batchHandle.getBatchSize();
            setNumSeqNos((batchSize+1)*subjectTrackingCount);
        } else {
            if (subjectTrackingCount > 1) {
                setNumSeqNos(subjectTrackingCount);
            }
        }
        
        // Mark this brokerhandle so that we know it comes from the log
        m_guarMgram.getBrokerHandle().setLogEvent(this);
    }
    
    private void readPreMgram(InputStream in)
    throws IOException
    {
        m_orig_sender = StreamUtil.readLong(in);
        m_orig_tracking = StreamUtil.readLong(in);
        m_needGuarAck = StreamUtil.readBoolean(in);
        
        // Older event types lack later fields. The redirect-ack target is only present from type
        // 48, and the split/batched flag only from type 69. The read order must stay in step with
        // writePreMgramToStream.
        if (m_eventType >= GUAR_MSG_TYPE_V5_0) {
            m_redirectAckClient = StreamUtil.readLong(in);
        }
        if (m_eventType >= GUAR_MSG_TYPE_V5_0_2) {
            m_splitBatchOrBatchedPublish = StreamUtil.readBoolean(in);
        }
    }
    
    private void readPostMgram(InputStream in, boolean tteTTLConvert, boolean readCCInfo)
    throws IOException
    {
        m_guarRecips = readGuarRecips(in, tteTTLConvert, getSeqNo());

        if (m_guarRecips != null) {
            m_xonce = true;
            
            // An empty but present list means every persistent recipient had acked, so the message
            // is not redelivered on reload.
            if (m_guarRecips.m_count == 0) {
                // All persistent recipients were acked
                m_deliveredToPubSub = true;
            }
        }
        
        m_ptpRecips = null;
        m_ptpTrackingNums = null;
        m_proxyRecipsTable = null;
        // Proxy, LBS proxy, ptp and tid fields exist only from type 48. The LBS proxies need type
        // 180, ptp subject-filter ids need 155, and subject filters need 110.
        if (m_eventType >= GUAR_MSG_TYPE_V5_0) {
            m_proxyRecipsTable = readProxyRecips(in, tteTTLConvert, getSeqNo());
            
            if (m_eventType >= GUAR_MSG_EVT_V7_6_2_HF_V2) { 
                m_proxyLBSRecipsTable = readProxyLBSRecips(in, getSeqNo());
                if (DEBUG) {
                    debug ("Read lbs proxies "+m_proxyLBSRecipsTable+" for "+MgramTrace.diagnosticString(m_guarMgram));
                }
            }
            Object result[] = readPtpRecips(in, tteTTLConvert,getSeqNo(), 
                    readCCInfo, (m_eventType >= GUAR_MSG_EVT_V7_6_2_HF));
            if (result != null) {
                m_ptpRecips = (RecipientVector)result[0];
                m_ptpTrackingNums = (long[])result[1];
            }
            m_tid = StreamUtil.readInt(in);
        }
        if (m_eventType >= GUAR_MSG_EVT_V6_2 ) {
            m_subjectFilters = readSubjectFilters(in);
            m_guarMgram.getBrokerHandle().setSubjectFilters(m_subjectFilters);
        }
    }
    
    
    /**
     * @see LogEvent#readBodyFromStream
     */
    @Override
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
    throws IOException, EMgramFormatError {
        m_splitBatchOrBatchedPublish = false;
        readPreMgram(in);
        readMgramFromStream(in, tteTTLConvert);
        readPostMgram(in, tteTTLConvert, true);
    }

    

  /**
   * @see LogEvent#redo
   */
  @Override
  public void redo(RecoveryMgr rm) {
    rm.redoGuarMsg(this);
  }


  /**
   * Sends a storage ack back to the originator of the track number.
   */
  void sendAck() {
    boolean sendit;
    // Get lock so this only gets sent once! and only if this was not
    // a batched or transactional publish
    if (m_guarMgram.isGuarenteed()) {
      synchronized(this) {
        // m_acked is set even when no ack is sent, so later calls never retry. Batched and
        // transactional publishes never get an ack here.
        sendit = !m_acked &&
        !m_batchedPublish &&
        m_guarMgram.getBrokerHandle().isTransactionalPublish() == false;
        m_acked = true;
      }
      if (sendit) {
        
        boolean guar = false;
        long ackTracking = 0;

        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        
        IClientContext cc = null;
        try {
            cc = reg.getClient(m_orig_sender);
            
            // If this is one of multiple recipients of a
            // transacted publish, then its ack is delayed until
            // the end of the transaction.
            if (cc.isXOnce() && isTransacted()) return;
            
            if (m_needGuarAck) 
              createTracker();
            
            
            if (cc.isRemoteBroker()) {
              guar = true;
              // The log sequence number is masked to its low 48 bits, so the ack tracking number
              // stays within the range the tracking fields carry.
              ackTracking = (reg.getLogManager().allocSeqNo() & 0xffffffffffffL);
              reg.getRouterManager().sendingGuarQAck(ackTracking, m_orig_sender, m_orig_tracking);
              IMgram ack = null;
              if (cc.isRemoteBroker()) {
                  ack = MgramFactory.getMgramFactory().buildQAck(m_orig_tracking, (long)-1, 
                      (short)0, guar, ackTracking, false, 
                      0, cc.getChannel());
                  cc.sendThrough(ack);
              } else {
                throw new EAssertFailure("Error attempt to send ack to invalid client type!");
              }

            } else {
                cc.sendAck(m_orig_tracking,m_guarMgram);
                if (DEBUG) System.out.println("Guaranteed message " +
                            m_orig_tracking + ": publisher acked.");
            }
        }
        catch (EClientNotRegistered ex) {
            // A publisher that is no longer registered gets no ack.
            return;
        }
      }
    }
  }


  /**
   * Delivers guaranteed recipients to all guaranteed clients.
   * 
   * @throws ESecurityGeneralException  
   */
  void deliverMsg() throws ESecurityGeneralException{
    deliverMsg(null);
  }


  /**
   * Delivers guaranteed recipients to all guaranteed clients.
   * 
   * @param recips The list of recipients to which to deliver.  If this message is XOnce, then
   * the list may be null. Otherwise, this field's list of persistent recipients must be
   * non-null.
   * @throws ESecurityGeneralException  
   */
  void deliverMsg(FastVector recips) throws ESecurityGeneralException{
    // The m_delivered check and set happen under the lock, so concurrent callers deliver at most
    // once.
    synchronized(this) {
        // Nothing to do if our recips has already been sent
        if (m_delivered) return;

        // Remember that we delivered this message
        m_delivered = true;
        // An xonce event without a stored list adopts a copy of the caller's list, so that the
        // tracker counts those recipients.
        if (m_xonce && m_guarRecips == null && recips != null) {
            m_guarRecips = (FastVector)recips.clone();
        }

      createTracker();
    }
    
    // One pubsub recipient list needed for this task
    // to make any sense
    if (recips != null || m_guarRecips != null) {
      IMgram guarCopy = m_guarMgram;
      try {
          // Protection is applied to a clone, so the logged message stays unprotected and
          // unchanged.
          guarCopy = (IMgram)m_guarMgram.protectedClone();
      }
      catch (CloneNotSupportedException cnse) {
          throw new EAssertFailure(cnse);
      }
      long seqNo = getSeqNo();
      // mask the tracking number so that it stays within range
      guarCopy.setGuarenteed(seqNo & 0xffffffffffffL);

      int multiSubjectCount = 1;

      if(guarCopy.getSubject().isMultiSubject())
      {
        multiSubjectCount += guarCopy.getSubject().getMultiSubjectCount();

        if (!guarCopy.getSubject().hasSubjectTracking())
        {
          guarCopy.getBrokerHandle().assignSubjectTrackingNumbers(seqNo & 0xffffffffffffL);
        }
      }       

      if (guarCopy.getType() == 27)
      {
        if (guarCopy.getBatchHandle().isAtomic())
        {
          long logSeqNo = seqNo;
          synchronized(guarCopy) {
                  
            guarCopy.getBatchHandle().syncBatch();              
          }
          
          Iterator iter = guarCopy.getBatchHandle().getBatchIterator();
          while (iter.hasNext())
          {
            // Need to set the guarenteed tracking numbers of the
            // submessages locally
            logSeqNo += multiSubjectCount;
            
            IMgram subMgram = (IMgram)iter.next();

            subMgram.setGuarenteed(logSeqNo & 0xffffffffffffL);
            
            // Need to do so for multi-subject batches so that subject level xonce delivery works.
            if (guarCopy.getSubject().isMultiSubject())
            {
              if (!subMgram.getSubject().hasSubjectTracking())
              {
                subMgram.getBrokerHandle().assignSubjectTrackingNumbers(logSeqNo);
              }
            }
          }
        }
        
        // Non-atomic batch: every sub-message carries the proxy mappings
        if (m_proxyRecipsTable != null && !guarCopy.getBatchHandle().isAtomic())
        {
          Iterator iter = guarCopy.getBatchHandle().getBatchIterator();
          while (iter.hasNext())
          {
            IMgram subMgram = (IMgram)iter.next();
            subMgram.getBrokerHandle().setProxyRecipsTable(m_proxyRecipsTable);                        
          }          
        }        
      }
      if (guarCopy.getBrokerHandle().isFromLog())
      {
        guarCopy.setSuccessor(true);
      }
      
      
      if (guarCopy != null && m_proxyRecipsTable != null) {
        if (DEBUG) System.out.println("Setting proxy recips table: GUAR "+getSeqNo());
        guarCopy.getBrokerHandle().setProxyRecipsTable(m_proxyRecipsTable);
      }
          
      // We specifically do NOT want to send out
      // the same exact EMessage to all of these clients,
      // so the protection is applied to the clone.
      m_AMPHandle.handleMessageProtection(guarCopy, m_mp);
      guarCopy.sync();
      
      if (recips != null) {
          m_AMPHandle.deliverSecuredToClients(recips, guarCopy, m_pubLimiter,m_proxyLBSRecipsTable, m_tracker);
      }
      else if (m_guarRecips != null) {  
        m_AMPHandle.deliverSecuredToClients(m_guarRecips, guarCopy, m_pubLimiter,m_proxyLBSRecipsTable, m_tracker);
      }
    }  
  }
  
  /**
   * Safely creates the ack tracker for this message if needed.
   *
   */
  void createTracker() {
    createTracker(false);

  }

  /**
   * Safely creates the ack tracker for this message if needed.
   *
   */
    void createTracker(boolean msgDelivered)
    {
      
        synchronized(this) {
            // Create list of recipients to which to match the acks.
            if (m_tracker != null) {
                return;
            }

            try {
                int pubSubAcks = 0;
                if (!msgDelivered && m_guarRecips != null) {
                    // During recovery, we may attach recipients even after
                    // deleting them from here.
                    for (int i = 0; i < m_guarRecips.m_data.length; i++) {
                        if (m_guarRecips.m_data[i] != null &&
                            ((RecipientWrap)m_guarRecips.m_data[i]).hasClientContext()) {
                            pubSubAcks++;
                        }
                    }
                    
                    // Report a mismatch between the counted and recorded recipients
                    if (DEBUG) {
                        if (pubSubAcks != m_guarRecips.m_count) {
                            debug("Created tracker m_guarRecips.count= " + m_guarRecips.m_count + " pubsubAcks= " + pubSubAcks + " " + m_guarRecips.m_data.length);
                        }
                    }
                }
                
                int ptpAcks = (m_xonce && m_ptpRecips != null ? m_ptpRecips.m_count : 0);
                boolean startSplitting = splitBatch();
                m_tracker = new AgentGuarMsgTracker(getSeqNo() &
                                                    0xffffffffffffL,
                                                    this,
                                                    msgDelivered ? 0 : pubSubAcks,
                                                    msgDelivered ? 0 : ptpAcks,
                                                    m_needGuarAck,
                                                    startSplitting);
            }
            catch (EDuplicateKey ex) {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR010")+getSeqNo(), ex, Config.WARNING);
            }
        }        
        
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        
        
        // Put the tracker in an Interbroker so that it can ack
        // the sending node later. 
        if (m_needIBGuarAck) {
            InterbrokerHook.xOnceMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);
        }
        else if(m_needRBGuarAck) {
          RouterManager routerManager = reg.getRouterManager();
          routerManager.xOnceQMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);
        }
        else if (m_publisher != null && m_needGuarAck && m_guarMgram.getBrokerHandle().isTransactionalPublish() == false) {
            m_publisher.rcvdGuarMsg(m_orig_tracking,m_tracker);
        }
    }


  /**
   * Override: convert to string
   */
  @Override
  public String toString() {
    return (
        super.toString() +
        "Guaranteed message:" +
            (m_needGuarAck ? "(needsGuarAck)" : "") +
            (getMessage().isNonPersistentReplicated() ? "(replicated only)" : "") +
            " Orig Sender= " + m_orig_sender +
            " Orig Tracking= " + m_orig_tracking +
            (m_tid > 0 ? " Tid= " + m_tid : "" +
                (m_xonce ? "(xonce delivery)": "")));
  }

    /**
     * Reads the persistent recipients into RecipientVector from the inputStream.
     */
    static RecipientVector readGuarRecips(InputStream in, boolean tteTTLConvert, long tracking)
        throws IOException
    {
        RecipientVector recips = null;
        int rcount = StreamUtil.readInt(in);

        // A negative count (-1) yields null, while 0 yields an empty list.
        if (rcount >= 0) {
            recips = new RecipientVector();
            for (int i = 0; i < rcount; i++) {
                long id  = StreamUtil.readLong(in);
                Label lab = Label.unserialize(in, tteTTLConvert);
                
                recips.addElement(id,null,null,-1, lab);
            }
        }
        
        return recips;
    }


    /**
     * Reads the ptp recipients and their tracking numbers from the inputStream.
     */
    static Object[] readPtpRecips(InputStream in, boolean tteTTLConvert, long tracking, 
                                  boolean readCCInfo, boolean readCCSubjectFilterId)
        throws IOException
    {
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

        Object[] result = null;
        long id;
        Label lab;
        
        int rcount = StreamUtil.readInt(in);

        // A count of zero or less yields null.
        if (rcount > 0) {
            RecipientVector recips = new RecipientVector();
            long ptpTrackingNums[] = new long[rcount];
            int kept = 0;
            for (int i = 0; i < rcount; i++) {
                id  = StreamUtil.readLong(in);
                String targetedNodeName = null;
                String localQueueName = null;
                long subjectFilterId = -1;
                if (readCCInfo) {
                    targetedNodeName  = StreamUtil.readUTF(in);
                    localQueueName = StreamUtil.readUTF(in);
                    
                    if (readCCSubjectFilterId) {
                        subjectFilterId = StreamUtil.readLong(in);
                    }
                    
                }
                
                lab = Label.unserialize(in, tteTTLConvert);
                // When the client context is not read, only currently registered clients are kept.
                // The tracking number is still read for every entry so the stream stays aligned.
                if (!readCCInfo) {
                    IClientContext client = null;
                    try { if (reg != null) client = reg.getClient(id); }
                    catch (EClientNotRegistered ex) {}                
                    if (client != null) {
                        // only registered clients are kept
                        recips.addElement(client,lab);
                    }
                } 
                else {
                    recips.addElement(id, targetedNodeName, localQueueName, subjectFilterId, lab);
                }
                long ptpTracking = StreamUtil.readLong(in);
                if (recips.m_count > kept) {
                    ptpTrackingNums[kept++] = ptpTracking;
                }
            }
            
            result = new Object[2];
            result[0] = recips;
            result[1] = ptpTrackingNums;
        }
        return result;
    }

    
    static LongHashTable readProxyRecips(InputStream in, boolean tteTTLConvert,
                                           long tracking) throws IOException {
      LongHashTable proxyRecipsTable = null;
        AgentRegistrar.getAgentRegistrar();

        int numProxies = StreamUtil.readInt(in);
        if (numProxies > 0) {
          proxyRecipsTable = new LongHashTable();
        }
        // These are proxy clients and the client ids they proxy for
        for (int i = 0; i < numProxies; i++) {
            long proxyId = StreamUtil.readLong(in);            
            int numProxying = StreamUtil.readInt(in);
            
            boolean isProxyRegistered = false;
            FastVector proxying = null;
            
            // The mapping is taken as is, without checking
            // that the proxy is registered
            isProxyRegistered = true;
            
            if (isProxyRegistered) {
                proxying = new FastVector();
            }
            for (int p = 0; p < numProxying; p++) {
                long clientId = StreamUtil.readLong(in);
                if (isProxyRegistered) {
                    if (DebugState.GLOBAL_DEBUG_ON) {
                        class_debug("GuarMsgEvt", "Adding proxy mapping: " + proxyId + "-->" + clientId +
                                    " SEQNO="+tracking);
                    }
                    proxying.addElement(new Long(clientId));
                }
            }
            // Proxies with no proxied clients are dropped.
            if (proxying != null && proxying.m_count > 0) {
              proxyRecipsTable.put(proxyId, proxying);
            }
        }
        
      return proxyRecipsTable;
        
    }

    static LongHashTable readProxyLBSRecips(InputStream in, long tracking) throws IOException {
        int numProxies = StreamUtil.readInt(in);
        if (numProxies == 0) return null;
        
        LongHashTable proxyLBSRecipsTable = new LongHashTable(numProxies);
                
        for (int i = 0; i < numProxies; i++) {
            long proxyId = StreamUtil.readLong(in);            
                    

            FastVector proxying = LBSTrackingInfo.readTargetGroupsFromStream(new DataInputStream(in));
            
            if (proxying != null && proxying.m_count > 0) {
              LBSTrackingInfo info = new LBSTrackingInfo();
              info.setTargetGroups(proxying);
              proxyLBSRecipsTable.put(proxyId,info);
            }
        }
        
      return proxyLBSRecipsTable;
        
    }    
    
    static LongHashTable readSubjectFilters(InputStream in) throws IOException {
        int count = StreamUtil.readInt(in);
        if (count == 0) return null;
        
        LongHashTable ret = new LongHashTable(count);
        
        for (int i =0; i < count; i++ ) {
            long cid = StreamUtil.readLong(in);
            short subjectCount = StreamUtil.readShort(in);
            
            HashSet set = new HashSet(subjectCount);
            for (short s = 0; s < subjectCount; s++ ) {
                set.add(new Short(StreamUtil.readShort(in)));
            }
            ret.put(cid, new TrackedSubjectFilter(set));  // Only need TrackedSubjectFilters: no need for fancy logic on replay
        }
        
        return ret;
    }
 
    static void writeSubjectFilters(OutputStream out, LongHashTable table, ISubject trackedSubject) throws IOException {
        if (table == null || table.isEmpty()) {
            StreamUtil.writeInt(0, out);
            return;
        }
        
        synchronized(table) {
            StreamUtil.writeInt(table.size(), out);
            
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                long key = ((Long)e.nextElement()).longValue();
                StreamUtil.writeLong(key, out);
                // Only write out the lesser subset relevant to the mgram we are persisting
                Collection c = ((ISubjectFilter)table.get(key)).filterTrackingNums(trackedSubject);
                StreamUtil.writeShort((short)c.size(), out);
                Iterator i = c.iterator();
                while (i.hasNext()) {
                    StreamUtil.writeShort(((Short)i.next()).shortValue(), out);
                }
            }
        }
    }
    
    static int subjectFiltersSize(LongHashTable table, ISubject s) {
        if (table == null || table.isEmpty()) return 4;
        int size = 4;
        synchronized (table) {
            Enumeration e = table.keys();
            while (e.hasMoreElements()) {
                long key = ((Long)e.nextElement()).longValue();
                Collection c = ((ISubjectFilter)table.get(key)).filterTrackingNums(s);
                // Each entry takes an 8-byte id, a 2-byte count and 2 bytes per tracking number,
                // after the 4-byte table count.
                size += 8 + 2 + c.size()*2;
            }
        }
        
        return size;
    }
         
    static void writeGuarRecips(OutputStream os, FastVector guarRecips, long tracking)
    throws IOException
    {
        
        // The count is taken first from the same filter the write loop uses (non-null and having a
        // client context), so the count and the entries agree.
        if (guarRecips != null) {      
            int rcount = 0;
            
            // Count persistent recipients
            for (int i = 0; i < guarRecips.m_data.length; i++) {
                RecipientWrap rw = (RecipientWrap)guarRecips.m_data[i];
                if (rw != null && rw.hasClientContext()) {
                    rcount++;
                }
            }
            StreamUtil.writeInt(rcount, os);
            // Store the client ids (the group id for group subscription members)
            for (int i = 0; i < guarRecips.m_data.length; i++) {
                RecipientWrap rw = (RecipientWrap)guarRecips.m_data[i];
                if (rw != null && rw.hasClientContext()) {
                    // Group-subscription members are stored under their group id, so on reload
                    // they map back to the group.
                    if (rw.getGroupCCId() != -1) {
                        StreamUtil.writeLong(rw.getGroupCCId(), os);
                    }
                    else {
                        StreamUtil.writeLong(rw.getId(), os);
                    }
                    rw.m_label.serialize(os, false);
                }
            }
        }
        else {
            StreamUtil.writeInt(-1,os);
        }
    }


    static void writeProxyRecips(OutputStream os, LongHashTable proxyRecipsTable,
                                    long tracking, boolean cidsOnly) throws IOException {
        if (proxyRecipsTable != null && !proxyRecipsTable.isEmpty()) {
          Enumeration proxyList = proxyRecipsTable.keys();
            StreamUtil.writeInt(proxyRecipsTable.size(), os);
            while (proxyList.hasMoreElements()) {
              Long proxy = (Long)proxyList.nextElement();
              FastVector proxying  = (FastVector)proxyRecipsTable.get(proxy.longValue());
              StreamUtil.writeLong(proxy.longValue(), os);
              StreamUtil.writeInt(proxying.m_count, os);
                for (int i = 0; i < proxying.m_count; i++) {
                    if (cidsOnly) {
                        StreamUtil.writeLong(((Long)proxying.m_data[i]).longValue(), os);
                    }
                    else {
                        StreamUtil.writeLong(((IClientContext)proxying.m_data[i]).getId(), os);
                    }

                }
            }
        }
        else {
            StreamUtil.writeInt(0,os);
        }        
    }

    static void writeProxyLBSRecips(OutputStream os, LongHashTable lbsProxyMappings) throws IOException {
        
        if (lbsProxyMappings != null && !lbsProxyMappings.isEmpty()) {
          synchronized(lbsProxyMappings) {
            Enumeration proxyList = lbsProxyMappings.keys();
              StreamUtil.writeInt(lbsProxyMappings.size(), os);
              while (proxyList.hasMoreElements()) {
                Long proxy = (Long)proxyList.nextElement();
                LBSTrackingInfo lbsInfo  = (LBSTrackingInfo)lbsProxyMappings.get(proxy.longValue());
                StreamUtil.writeLong(proxy.longValue(), os);

                  lbsInfo.writeTargetGroupsToStream(new DataOutputStream(os));
              }
            }
        }
        else {
            StreamUtil.writeInt(0,os);
        }        
    }
    
    static void writePtpRecips(OutputStream os, FastVector ptpRecips, 
                               long[] ptpTrackingNums, long tracking, boolean includeCCInformation)
        throws IOException
    {
        int rcount = 0;
        // Count point-to-point recipients (wants guaranteed ack)
        if (ptpRecips != null) {
            rcount = countRecipsDataClientContext(ptpRecips, rcount);
        }
        StreamUtil.writeInt(rcount, os);
        // ptpTrackingNums is indexed in parallel with the ptp recipient slots.
        if (rcount > 0) {
            for (int i = 0; i < ptpRecips.m_data.length; i++) {
                if (ptpRecips.m_data[i] != null &&
                        ((RecipientWrap)ptpRecips.m_data[i]).hasClientContext()) {
                    StreamUtil.writeLong(((RecipientWrap)ptpRecips.m_data[i]).getId(), os);
                    if (includeCCInformation) {
                      StreamUtil.writeUTF(((RecipientWrap)ptpRecips.m_data[i]).getTargetedNodeName(), os);
                      StreamUtil.writeUTF(((RecipientWrap)ptpRecips.m_data[i]).getLocalQueueName(), os);
                      StreamUtil.writeLong(((RecipientWrap)ptpRecips.m_data[i]).getSubjectFilterId(),os);
                    }
                    ((RecipientWrap)ptpRecips.m_data[i]).m_label.serialize(os, false);
                    StreamUtil.writeLong(ptpTrackingNums[i], os);
                }
            }
        }
    }

    
    /**
     * Must match writeGuarRecips: a 4-byte count, then an 8-byte id and a fixed-size label per
     * recipient.
     */
    static int guarRecipSize(FastVector guarRecips) {
        
        int result = 0;
        
        result += 4;
        if (guarRecips != null) {
            int rcount = 0;
            
            // Count persistent recipients
            rcount = countData(guarRecips, rcount);
            
            // Label size is constant.
            result += (rcount*(8+Label.length()));
        }
        
        return result;
    }
    
    static int proxyRecipSize(LongHashTable proxyRecipsTable) {
        int result = 0;
        result += 4;
        if (proxyRecipsTable != null && !proxyRecipsTable.isEmpty()) {
            Enumeration proxyLists = proxyRecipsTable.elements();
            while (proxyLists.hasMoreElements()) {
                FastVector proxying = (FastVector)proxyLists.nextElement();
                result += 8;
                result += 4;
                result += (8* proxying.m_count);
            }
        }
        return result;
    }
    
    static int proxyLBSRecipSize(LongHashTable proxyLBSRecipsTable) {
        int result = 0;
        result += 4;
        if (proxyLBSRecipsTable != null && !proxyLBSRecipsTable.isEmpty()) {
          synchronized(proxyLBSRecipsTable) {
            Enumeration proxyLists = proxyLBSRecipsTable.elements();
            while (proxyLists.hasMoreElements()) {
              LBSTrackingInfo proxying = (LBSTrackingInfo)proxyLists.nextElement();
                result += 8;
                result += 4; 
                result += proxying.getTargetSerializedLength();

            }
          }
        }
        return result;
    }
    
    /**
     * Each ptp entry takes an 8-byte id, a label and an 8-byte tracking number. Client-context
     * strings are not counted.
     */
    static int ptpRecipSize(FastVector ptpRecips, long[] ptpTrackingNums) {
        int result = 0;
        result += 4;
        if (ptpRecips != null) {
            int rcount = 0;
            // Count point-to-point recipients (wants guaranteed ack)
            rcount = countRecipsDataClientContext(ptpRecips, rcount);
            
            // Label size is constant.
            result += (rcount*(16+Label.length()));
        }
        return result;
    }

    private static int countRecipsDataClientContext(FastVector ptpRecips, int rcountParam) {
        int rcount = rcountParam;
        rcount = countData(ptpRecips, rcount);
        return rcount;
    }

    private static int countData(FastVector ptpRecips, int rcountParam) {
        int rcount = rcountParam;
        for (int i = 0; i < ptpRecips.m_data.length; i++) {
            if (ptpRecips.m_data[i] != null &&
                    ((RecipientWrap)ptpRecips.m_data[i]).hasClientContext()) {
                rcount++;
            }
        }
        return rcount;
    }
    

    
    /**
     * Called to restore the proxy mappings from Cids to
     * a full blown Client Context structure
     *
     */
    public void convertProxiedCidsToCCs() {
        // Only tables read back as raw client ids are converted. Unregistered proxies and proxied
        // clients are skipped, and a proxy left with no clients is dropped.
        if (hasProxyMappings() && m_proxiedCidsOnly) {
            LongHashTable result = new LongHashTable();
            Enumeration proxies = m_proxyRecipsTable.keys();

            while (proxies.hasMoreElements()) {
                long proxyId = ((Long)proxies.nextElement()).longValue();
                                                      
                try {
                    // If no matching client context, then skip this entry
                    AgentRegistrar.getAgentRegistrar().getClient(proxyId);
                    FastVector proxyIds = (FastVector)m_proxyRecipsTable.get(proxyId);
                    FastVector proxying = new FastVector();
                    for (int proxyCount = 0; proxyCount < proxyIds.m_count; proxyCount++) {
                      IClientContext cc = null;
                      try {
                        cc = AgentRegistrar.getAgentRegistrar().getClient(((Long)proxyIds.m_data[proxyCount]).longValue());
                      }
                      // squish the proxied client
                      catch (EClientNotRegistered e) 
                      { continue; }
                      proxying.addElement(cc);
                    }
                    if (proxying.m_count > 0) {
                      result.put(proxyId,proxying);
                    }
                    
                                        
                }
                catch (EClientNotRegistered ecnr) {}

            }
            m_proxyRecipsTable = result;
            m_proxiedCidsOnly = false;
        }
    }
}
