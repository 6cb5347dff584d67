/*
 * Keeps the broker's registry of reliable-messaging sequences and runs the pool of threads that
 * carry out their queued events. Sequences enter through addRMSequenceSupport, which indexes them
 * by identifier (receive sequences also by the request that created them), logs a begin record and
 * appends them to a shared list. Dispatch threads pick from that list round robin, drain the
 * chosen sequence's event queue, then come back for another. One lock, the monitor of
 * m_rmSequences, guards that list, the pool counters and the wait/notify that wakes idle threads.
 * The redo, sync and recovered-message callbacks rebuild sequences from log records after a
 * restart, and when a clustering helper exists the on* methods serialize acknowledgements, faults,
 * terminations and requests for other brokers.
 */
package com.bradetec.ws.rm.common;

import com.bradetec.mq.common.runtime.IReliableSequenceData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.TimedUrlConnection;
import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.prAccessor;
import com.bradetec.ws.rm.receiver.fsm.EstablishedReceiveState;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;
import com.bradetec.ws.rm.sender.fsm.EstablishedSendState;
import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.soap.SOAPConstants;
import org.apache.axis.types.URI;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.LogManager;
import progress.message.broker.RMInboundEndEvt;
import progress.message.broker.RMInboundEvt;
import progress.message.broker.RMOutboundEndEvt;
import progress.message.broker.RMOutboundEvt;
import progress.message.broker.SyncRMInboundEvt;
import progress.message.broker.SyncRMOutboundEvt;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;

public class RMManager extends DebugObject
{
    /**
     * Written first by startWriting and onAckReceived, so every cluster message begins with this
     * format number.
     */
    public static final short VERSION = 0;
    
    /**
     * Rotation list that dispatch threads scan. A sequence stays in it from addRMSequenceSupport
     * until removeRMSequenceSupport. Its monitor also guards m_rmIndex, the pool counters and the
     * wait/notify between idle threads and requestDispatch.
     */
    ArrayList					m_rmSequences = null;
    /**
     * Create-sequence contexts keyed by their m_msgId.
     */
    private Hashtable			m_createOperations = new Hashtable();
	/**
	 * Two-level map from sequence identifier to a table that maps message number to
	 * SequencedDataContext. Inner tables are created on the first put for a sequence.
	 */
	private Hashtable			m_pendingSequencedData = new Hashtable();
	private Hashtable			m_rmIdToSendSequences = new Hashtable();
	private Hashtable			m_rmIdToReceiveSequences = new Hashtable();
	/**
	 * Receive sequences keyed by the "replyTo address:message id" string that stringifyRequestMid
	 * builds from their creating request. Only sequences with a request message id are entered.
	 */
	private Hashtable			m_createSequenceMidToReceiveSequences = new Hashtable();
    /**
     * Every dispatch thread created so far. Threads that leave after a pool shrink stay in this
     * list, which is why stopThreads checks isAlive.
     */
    ArrayList					m_dispatchThreads = null;
    /**
     * Next position in m_rmSequences to examine. It persists between selections, so each scan
     * resumes where the previous one stopped.
     */
    int		 				    m_rmIndex = 0;
    SequenceMonitorThread	    m_monitor = null;

    // these allow thread count to go up and down
    private int        		    m_dispatchThreadId;
    /**
     * Target pool size. A thread leaves when m_currentPoolSize is above this value. start reads it
     * from Config again.
     */
    private int        		    m_configMaxPoolSize = Config.WS_RM_SEQUENCE_CONTROL_THREADS;
    /**
     * Threads counted as live. createNewDispatchThread raises it, and threadMain lowers it once as
     * each thread ends.
     */
    private int        		    m_currentPoolSize;
    
    /**
     * Set only when interbroker mode is enabled. Every clustering callback below returns early
     * while it is null.
     */
    private RMClusteringHelper  m_clusteringHelper;
    
    /**
     * Numeric broker identity derived from the configured broker name; getBrokerIDAsString gives
     * its decimal form.
     */
    public static long BROKER_ID = AddrUtil.stringToClientId(Config.BROKER_NAME, 
                                                             "Broker");
      
    public RMManager()
    {
        super("RMManager");
        
        m_rmSequences = new ArrayList(10);

        if (Config.ENABLE_INTERBROKER)
            m_clusteringHelper = new RMClusteringHelper(this);
    }
    

    /**
     * Returns the manager held by the agent registrar rather than building a new one.
     */
    public static RMManager getRMManager() {
        return(AgentRegistrar.getAgentRegistrar().getReliableSequenceMgr());
    }


    public static String getBrokerIDAsString() {
        return (Long.toString(BROKER_ID));
    }
    
    
    /**
     * Creates the dispatch pool and the monitor; sequences are not dispatched until this has run.
     * The thread count is read from Config again, so a value changed after construction is used.
     */
    public void start() 
    {
        m_configMaxPoolSize = Config.WS_RM_SEQUENCE_CONTROL_THREADS;
        
        m_dispatchThreads = new ArrayList(m_configMaxPoolSize);
        
        // With the live count starting at zero, each call adds one, so afterwards the live and
        // target sizes are equal.
        for (int ii = 0; ii < m_configMaxPoolSize; ii++) {
            createNewDispatchThread();
        }
        
        m_monitor = new SequenceMonitorThread();
        m_monitor.start();
            
        if (m_clusteringHelper != null) {
            try  {
               m_clusteringHelper.subscribePropagationSubjects();
            }
            catch (IOException ioe) {
               // A failed subscription is only printed, and start still returns with local
               // dispatch running.
               ioe.printStackTrace();
            }
        }
    }
    
    
    // clears the manager's sequence tables
    public void reset() {
        
        // Replaces the five lookup tables with empty ones. m_rmSequences, the threads and the
        // monitor are left alone, so a sequence still in rotation can no longer be found by
        // identifier.
        m_createOperations = new Hashtable();
    	m_pendingSequencedData = new Hashtable();
    	m_rmIdToSendSequences = new Hashtable();
    	m_rmIdToReceiveSequences = new Hashtable();
    	m_createSequenceMidToReceiveSequences = new Hashtable();
    }
    
    
    /**
     * Registers propagation handlers only in clustered mode; otherwise it does nothing.
     */
    public void setupAdminHandlers() throws IOException {
        
        if (m_clusteringHelper != null) {
            m_clusteringHelper.setupPropagationHandlers();
        }
    }
    
    
    /**
     * Asks each live dispatch thread and the monitor to shut down and does not wait for them to
     * finish. Threads that have already ended are skipped.
     */
    public void stopThreads() {
        Iterator it = m_dispatchThreads.iterator();
        
        while (it.hasNext()) {
            RMDispatchThread dispatchThread = (RMDispatchThread)it.next();
            if (dispatchThread != null) {
                if (dispatchThread.isAlive()) {
                    dispatchThread.shutdown();
                }
            }
        }
        m_monitor.shutdown();
     }
    
    /**
     * Changes the pool size while running. Growing starts the missing threads at once. Shrinking
     * wakes idle threads so that selectSequenceForDispatch sends the surplus threads away.
     */
    public void setConfigMaxPoolSize(int newSize) {
     
        synchronized(m_rmSequences) {
    	    if (m_configMaxPoolSize == newSize) {
            	return;
    	    }
    	    
    	    // Example: going from 4 to 6 starts two threads. They block on m_rmSequences, which is
    	    // held here, until m_configMaxPoolSize reads 6, so they are not counted out when they
    	    // arrive.
    	    if (m_configMaxPoolSize < newSize) {
    	    	for (int ii = 0; ii < (newSize - m_configMaxPoolSize); ii++) {
    	    	    createNewDispatchThread();
    	    	}    
    	    }
    	    else {
                // Example: going from 5 to 3 wakes every waiter. Once the lock is released, the
                // first thread sees 5 > 3 and leaves (pool 4), the next sees 4 > 3 and leaves
                // (pool 3), and the rest see 3 <= 3 and wait again. Busy threads check the size
                // when they next select.
                m_rmSequences.notifyAll();
            }
    	    m_configMaxPoolSize = newSize;
    	    return;
        }
       }
    
    /**
     * Drops all pending entries for one sequence; removeRMSequenceSupport calls it for outbound
     * sequences. Each entry that is not a resend and whose context still carries a message is
     * passed to the queue processor as undelivered, with the terminated text as its explanation.
     * The other entries are just discarded.
     */
    public void clearPendingSequencedData(String seqId)
    {
        Hashtable ht = (Hashtable)(m_pendingSequencedData.remove(seqId));
        
        if (ht != null)
        {
            Hashtable errorInfo = new Hashtable();
            
            int dmqReason = 10;
            String msg = prAccessor.getString("REASON_TERMINATED");
            errorInfo.put("JMS_SonicMQ_undeliveredExplanationText", msg);
            
            for (Enumeration en = ht.elements(); en.hasMoreElements();)
            {
                SequencedDataContext sdc = (SequencedDataContext)en.nextElement();
                
                if (sdc.isResend()) {
                    continue;
                }
                
                MessageContext mc = sdc.getContext();
                
                if (mc == null) {
                    continue;
                }
                
                IMgram m = (IMgram)mc.getProperty("progress.message.msg.IMgram");
                
                if (m == null) { // a back pointer from the servlet transport
                    m = (IMgram)mc.getProperty("COM_SONIC_RESPONSEMGRAM");
                }
                
                if (m == null) {
                    continue;
                }
                
                try
                {
                    // Send this message to the DMQ
                    AgentRegistrar.getAgentRegistrar().getQueueProc().processUndelivered(m, dmqReason, true, errorInfo);
                } catch (InterruptedException e)
                {
                }
            }
            
        }
    }

	/**
	 * Removes one message's entry and drops the sequence's inner table once it is empty, so the
	 * outer map does not keep empty tables around.
	 */
	public void clearPendingSequencedData(SequenceCapsule cap)
	{
	    synchronized(m_pendingSequencedData) {
	    	Hashtable ht = (Hashtable)m_pendingSequencedData.get(cap.getId());
	    	
	    	if (ht == null) {
	    	    return;
	    	}
	    	
	    	ht.remove(cap.getNr());
	    	
	    	if (ht.isEmpty()) {
	    	    m_pendingSequencedData.remove(cap.getId());
	    	}
	    }
	}
    
	/**
	 * Reads without removing. Returns null when either the sequence or the message number has no
	 * entry.
	 */
	public SequencedDataContext getPendingSequencedData(SequenceCapsule cap)
	{
	    synchronized(m_pendingSequencedData) {
	    	Hashtable ht = (Hashtable)m_pendingSequencedData.get(cap.getId());
	    	
	    	if (ht == null) {
	    	    return null;
	    	}
	    
	    	return (SequencedDataContext)ht.get(cap.getNr());
	    }
	}
    
	/**
	 * Finds and removes the entry in one locked step, so two callers cannot both receive the same
	 * context. Unlike the clearing method, it leaves the inner table in place even when it becomes
	 * empty.
	 */
	public SequencedDataContext getAndClearPendingSequencedData(SequenceCapsule cap)
	{
	    synchronized(m_pendingSequencedData) {
	    	SequencedDataContext result = null;
	    	
	    	Hashtable ht = (Hashtable)m_pendingSequencedData.get(cap.getId());
	    	
	    	if (ht == null) {
	    	    return result;
	    	}
	    
	    	result = (SequencedDataContext)ht.get(cap.getNr());
	    
	    	// remove from saved list
	    	if (result != null) {
	    	    ht.remove(cap.getNr());
	    	}
	    	
	    	return result;
	    }
	}
    
	/**
	 * Keyed by the capsule's identifier and number. A second context for the same pair replaces
	 * the first. Putting the inner table back also stores one created just above.
	 */
	public void setPendingSequencedData(SequencedDataContext ctx)
	{
	    synchronized(m_pendingSequencedData) {
	    	SequenceCapsule cap = ctx.getCapsule();
	    	
	    	Hashtable ht = (Hashtable)m_pendingSequencedData.get(cap.getId());
	    	
	    	if (ht == null) {
            	ht = new Hashtable();
	        }
	    
	    	ht.put(cap.getNr(), ctx);
	    	
	    	m_pendingSequencedData.put(cap.getId(), ht);
	    }
        }
    
    public void removeCreateOperationContext(String seq) {
        m_createOperations.remove(seq);
    }
    
    
    public CreateOperationContext getCreateOperationContext(String seq) {
        return(CreateOperationContext)(m_createOperations.get(seq));
    }
    
    
    /**
     * Keyed by m_msgId, the value that getCreateOperationContext and removeCreateOperationContext
     * expect as their argument.
     */
    public void addCreateOperationContext(CreateOperationContext cap) {
        m_createOperations.put(cap.m_msgId, cap);
    }

    
    public RMReceiveSequence getRMReceiveSequenceSupport(String seq)
    {
        // A null identifier returns null without touching the table.
        if (seq == null) {
            return null;
        }
        
        return (RMReceiveSequence)m_rmIdToReceiveSequences.get(seq);
    }
    
    
    public RMSendSequence getRMSendSequenceSupport(String seq)
    {
        if (seq == null) {
            return null;
        }
        
        return (RMSendSequence)m_rmIdToSendSequences.get(seq);
    }
    
    /**
     * Finds a receive sequence by the request that created it, using the same key format that
     * addRMSequenceSupport stored.
     */
    public RMReceiveSequence getRMReceiveSequenceSupportByRequestMid(EndpointReference replyTo,
                                                                     MessageID mid)
    {
        return (RMReceiveSequence)m_createSequenceMidToReceiveSequences.get(
                    stringifyRequestMid(replyTo, mid));
    }
    
    /**
     * Example: address A and message id M give the key "A:M".
     */
    private String stringifyRequestMid(EndpointReference replyTo, MessageID mid) {
        return(replyTo.getAddress().toString()+":"+mid.toString());
    }
    
    public void addRMSequenceSupport(RMSequenceSupport seq)
    {
        addRMSequenceSupport(seq, true, true);
    }
    
    /**
     * Registers a sequence, optionally writing and flushing a begin log record and waking dispatch
     * threads. The replay paths in redoBegin pass false for both.
     */
    public void addRMSequenceSupport(RMSequenceSupport seq, boolean log, boolean requestDispatch)
    {
        RMReceiveSequence rrs = null;
    	RMSendSequence rss = null;
    	
    	synchronized (m_rmSequences) {
    	
    		// Outbound sequences are indexed by identifier only. Inbound ones are also indexed by
    		// their creating request when one is recorded.
    		if (seq.isOutbound()) {
    			rss = (RMSendSequence)seq;
    	    	m_rmIdToSendSequences.put(seq.getSequenceState().getSequenceIdentifier().getIdentifier(), seq);
    	    } else {
    	    	rrs = (RMReceiveSequence)seq;
    	    	m_rmIdToReceiveSequences.put(rrs.getSequenceState().getSequenceIdentifier().getIdentifier(), rrs);
                if (rrs.getRequestMessageID() != null) {
                    String key = stringifyRequestMid(rrs.getRequestReplyTo(),
                                                 rrs.getRequestMessageID());
                    m_createSequenceMidToReceiveSequences.put(key, seq);
                }
    	    }
    	    
            // Log before we actively start it
            if (log)
            {
                // logBegin blocks until its record is flushed, so the sequence is on disk before
                // it joins the rotation below. If that wait is interrupted, the interrupt flag is
                // restored and registration still completes.
                try
                {
            		if (rrs != null) {
                        logBegin(rrs);
            		}
                    else
                    if (rss != null) {
            			logBegin(rss);
            		}
                }
            	catch (InterruptedException ie)
                {  
           			Thread.currentThread().interrupt();
                }
            
            }
    
    		// Add into the active stack
	    	m_rmSequences.add(seq);
	    	// requestDispatch takes the same lock again, which the thread already holds. Woken
	    	// threads proceed only after this block exits.
	    	if (requestDispatch) {
                requestDispatch();
            }
    	}
   	}
    
    public void removeRMSequenceSupport(RMSequenceSupport seq) {
        removeRMSequenceSupport(seq, true);
    }
    
    /**
     * Reverse of addRMSequenceSupport. For an outbound sequence, pending data is cleared first,
     * which passes unsent messages to undelivered handling. The end record is queued without
     * waiting for the flush. A null sequence does nothing.
     */
    public void removeRMSequenceSupport(RMSequenceSupport seq, boolean log)
    {
        RMReceiveSequence rrs = null;
    	RMSendSequence rss = null;
    	
    	if (seq == null) {
            return;
        }
    	
    	synchronized (m_rmSequences) {
    		if (seq.isOutbound()) {
    			rss = (RMSendSequence)seq;
                String id = seq.getSequenceState().getSequenceIdentifier().getIdentifier();
                clearPendingSequencedData(id);
    	    	m_rmIdToSendSequences.remove(id);
    	    } else {
    	    	m_rmIdToReceiveSequences.remove(seq.getSequenceState().getSequenceIdentifier().getIdentifier());
    	    	rrs = (RMReceiveSequence)seq;
                
                if (rrs.getRequestMessageID() != null) {
                    String key = stringifyRequestMid(rrs.getRequestReplyTo(),
                                                 rrs.getRequestMessageID());
                    m_createSequenceMidToReceiveSequences.remove(key);
                }
                
    	    }
    		if (log)
	        {
	    		if (rrs != null) {
	    	        logEnd(rrs);
	    		}
	            else if (rss != null)
	    		{
	    			logEnd(rss);
	    		}
	        }
    
	    	// After this, no dispatch thread can select the sequence. A thread already draining it
	    	// keeps its reference until that drain ends.
	    	m_rmSequences.remove(seq);
    	}
   	}
    
    /**
     * Tries the identifier as both a send and a receive sequence. A table that lacks it is
     * skipped.
     */
    public void cancelReliableSequence(String id) {
        cancelReliableSendSequence(id);
        cancelReliableReceiveSequence(id);
    }
    
    
    public void cancelReliableSendSequence(String id) {
        RMSendSequence sseq = (RMSendSequence)(m_rmIdToSendSequences.get(id));
        terminateAndRemoveRMSequenceSupport(sseq, id);
    }
    
    
    public void cancelReliableReceiveSequence(String id) {
        RMReceiveSequence rseq = (RMReceiveSequence)(m_rmIdToReceiveSequences.get(id));
        terminateAndRemoveRMSequenceSupport(rseq, id);
    }
    
    
    /**
     * Marks the sequence for termination, faults it with a sequence-terminated fault for the
     * identifier, then unregisters it with logging. A null sequence is ignored.
     */
    private void terminateAndRemoveRMSequenceSupport(RMSequenceSupport rseq, String id) {

        if (rseq != null) {
	        rseq.markForTermination(null);
	        rseq.faultSequence(SequenceFault.makeSequenceTerminatedFault(rseq.getConstants(),
	                                                                     id));
	        removeRMSequenceSupport(rseq);
    	}
    }
    
    /**
     * Builds a snapshot holding each receive sequence's id and pending reorder count. Locking the
     * Hashtable holds off puts and removes during the enumeration, because Hashtable methods
     * synchronize on the table itself.
     */
    public ArrayList getReliableReceiveSequences() {
    	ArrayList al = new ArrayList();
    	
    	synchronized (m_rmIdToReceiveSequences) {
    		for (Enumeration entries = m_rmIdToReceiveSequences.elements(); entries.hasMoreElements();)
    		{
    			RMReceiveSequence rrs = (RMReceiveSequence)entries.nextElement();
    			IReliableSequenceData rsd = RuntimeDataFactory.createReliableSequenceData(rrs.getId(), rrs.getSequenceState().getPendingReorderCount());
    			al.add(rsd);
    		}
    	}
    	
    	return al;
    }
    
    /**
     * Reports each send sequence's id and its count of unacknowledged messages, counted under the
     * message map's lock. Example: four wrappers, one of them acknowledged, give 3.
     */
    public ArrayList getReliableSendSequences() {
    	ArrayList al = new ArrayList();
    	
    	synchronized (m_rmIdToSendSequences) {
    		for (Enumeration entries = m_rmIdToSendSequences.elements(); entries.hasMoreElements();)
    		{
    			RMSendSequence rss = (RMSendSequence)entries.nextElement();
    			long unacks = 0;
    			SortedMap sm = rss.getSequenceState().getMessageList();
    			Collection se = sm.values();
    			
    			synchronized(sm) {
                    for (Iterator it = se.iterator(); it.hasNext();) {	
    					ReliableMessageWrapper rmc = (ReliableMessageWrapper)it.next();
    					
    					if (rmc.getAcknowledged()) {
    	    				continue;
    	    			}
    					
    					unacks++;
    				}
    			}
    			IReliableSequenceData rsd = RuntimeDataFactory.createReliableSequenceData(rss.getId(), unacks);
    			al.add(rsd);
    		}
    	}
    	
    	return al;
    }   
 
    // select the leased sequence to dispatch, or sleep
    // if none found
    // sequential, round robin approach to guarantee the fairness in scheduling.
    private RMSequenceSupport selectSequenceForDispatch(RMDispatchThread dispatchThread)
            throws InterruptedException {

        RMSequenceSupport result = null;

    	synchronized(m_rmSequences) {

            Thread.currentThread();
            // Repeats until a sequence can be taken. The loop also ends on interrupt
            // (Thread.interrupted clears the flag and leaves the result null), on shutdown, or
            // when the pool is larger than its target.
            while (!Thread.interrupted()
                   && !dispatchThread.isShuttingDown()
                   && (m_currentPoolSize <= m_configMaxPoolSize)) {
            	int limit = m_rmSequences.size();
            	result = null;
            	// Scans at most one full lap starting at m_rmIndex and wraps at the end. Example:
            	// with three sequences and index 2, it checks 2, then 0, then 1; if 0 is chosen,
            	// m_rmIndex is left at 1 for the next caller. Sequences that are already
            	// dispatching or quiet are passed over.
            	for (int count = 0; count < limit; count++) {
                    if (m_rmIndex >= limit) {
                        m_rmIndex = 0;
                    }

                    result = (RMSequenceSupport)m_rmSequences.get(m_rmIndex++);
                    
                    if (result.isDispatching() || result.isQuiet()) {
                        result = null;
                    }
                    else
                    {
                        // we found one
                        break;
                    }
                }

            	if (result != null) {
                    // Recorded while the lock is still held, before any other thread can scan.
                    result.setDispatchThread(dispatchThread);
                    break;
                }
                if (DEBUG) {
                    debug("Waiting for work ..");
                }

                // Woken by notifyAll from requestDispatch or setConfigMaxPoolSize. An interrupt
                // during the wait throws into threadMain.
                m_rmSequences.wait();
            }
            // A selection made before the pool got too large is discarded. Returning null tells
            // threadMain to end, and it lowers m_currentPoolSize before letting the lock go.
            if (dispatchThread.isShuttingDown() || (m_currentPoolSize > m_configMaxPoolSize)) {
                return null;
            }
        }
        return result;
    }
    
    /**
     * Called whenever a sequence may have become selectable. Every waiting thread wakes and
     * rescans.
     */
    public void requestDispatch() {
        // A condition was met that a sequence support needs to be dispatched:
        // wake up the dispatch threads waiting for work
        synchronized(m_rmSequences) {
            m_rmSequences.notifyAll();
        }
    }
    
    /**
     * Thread ids start at 1 and are never reused. The live count is raised before the thread
     * starts, so the thread's first selection already includes it.
     */
    private void createNewDispatchThread() {
        RMDispatchThread newThread = new RMDispatchThread(++m_dispatchThreadId);
		m_currentPoolSize++;
		
	    m_dispatchThreads.add(newThread);	 
	    newThread.start();	  
    }
    
    public void redoSync(SyncRMOutboundEvt roe) {
        // Rebuilds the send sequence from a sync record only when no sequence with that identifier
        // is registered.
        if (getRMSendSequenceSupport(roe.getSequenceIdentifier()) == null) {
            redoBegin(roe);
        }
    }
    
    public void redoSync(SyncRMInboundEvt rie) {
		RMSequenceSupport ss = getRMReceiveSequenceSupport(rie.getSequenceIdentifier());
		
		// an existing sequence already holds the recovered state
		if (ss == null) {
		    redoBegin(rie);
		    // redoBegin has just registered the sequence, so this lookup returns it.
		    ss = getRMReceiveSequenceSupport(rie.getSequenceIdentifier());
		    
		    long l;
		       
		    // Replays each logged message number: the maximum received number rises to the largest
		    // one seen, and each number is marked committed. Example: the list 3, 1, 5 with a
		    // maximum of 0 ends with a maximum of 5.
		    for (Iterator it = rie.getMessageList().iterator(); it.hasNext();) {
		    	Long L = (Long)it.next();
		    	l = L.longValue();
		    	
		    	if (l > ss.getSequenceState().getMaxReceivedMessageNumber())
	            {
	                ss.getSequenceState().setMaxReceivedMessageNumber(l);
	            }
	            ss.getSequenceState().getMessageList().put(L, "COMMITED");
		    }
		    ss.getSequenceState().setDesignatedLastMessageNumber(rie.getDesignatedLastMessageNumber());
		}
    }

    
    /**
     * End records remove the sequence without logging again. A sequence that was never rebuilt is
     * ignored.
     */
    public void redoEnd(RMOutboundEndEvt roe) {
	    RMSequenceSupport ss = getRMSendSequenceSupport(roe.getSequenceIdentifier());
	    
	    removeRMSequenceSupportCheckingNull(ss);
    }

    public void redoEnd(RMInboundEndEvt rie) {
		RMSequenceSupport ss = getRMReceiveSequenceSupport(rie.getSequenceIdentifier());
	    
	    removeRMSequenceSupportCheckingNull(ss);
    }

    private void removeRMSequenceSupportCheckingNull(RMSequenceSupport ss) {
	    
    	if (ss != null) {
	        removeRMSequenceSupport(ss, false);
    	}
    }
    
    
    /**
     * Rebuilds a send sequence from a logged record directly in the established state. The
     * protocol constants stay at the default unless the record's namespace URI equals the
     * alternate set's, ignoring case. SOAP 1.1 is used unless the record names the SOAP 1.2
     * envelope. The sequence is marked locally homed and registered without logging or dispatch.
     */
    public void redoBegin(RMOutboundEvt roe) {
        RMSendSequence support = new RMSendSequence();
        RMSequence se = new RMSequence();
		
        Constants RMConstants = Constants.FEB2005_CONSTANTS;
        if (roe.getRMConstantsURI() != null &&
            roe.getRMConstantsURI().equalsIgnoreCase(Constants.MAR2004_CONSTANTS.getNSURI())) {
            RMConstants = Constants.MAR2004_CONSTANTS;
        }
        SOAPConstants soapConstants = SOAPConstants.SOAP11_CONSTANTS;
        if (roe.getSoapConstantsURI() != null &&
            roe.getSoapConstantsURI().equalsIgnoreCase(
             SOAPConstants.SOAP12_CONSTANTS.getEnvelopeURI())) {
            soapConstants = SOAPConstants.SOAP12_CONSTANTS;
        }
        Identifier ide = new Identifier(RMConstants);
        ide.setIdentifier(roe.getSequenceIdentifier());
        se.setSequenceIdentifier(ide);
        se.setEndpointReference(roe.getEndpointReference());
        se.setInternalFaultDestination(roe.getInternalFaultDestination());
        se.setRMConstants(RMConstants);
        
        RMPolicy p = roe.getPolicy();
        se.setPolicy(p);
        se.setExpires(roe.getExpires());
                
        support.changeState(new EstablishedSendState());
        // no timers are started
        support.setSOAPConstants(soapConstants);
        support.setWSANS(roe.getWSANS());
        support.setSequenceState(se);
        support.setConstants(RMConstants);
        support.setLocallyHomed(true);
        
        addRMSequenceSupport(support, false, false);
	}
	    
    
	/**
	 * Receive-side counterpart of the send rebuild, with the same rules for choosing the
	 * constants.
	 */
	public void redoBegin(RMInboundEvt rie) {
	    RMReceiveSequence support = new RMReceiveSequence();
	    RMSequence se = new RMSequence();
        Constants RMConstants = Constants.FEB2005_CONSTANTS;
        if (rie.getRMConstantsURI() != null &&
            rie.getRMConstantsURI().equalsIgnoreCase(Constants.MAR2004_CONSTANTS.getNSURI())) {
            RMConstants = Constants.MAR2004_CONSTANTS;
        }
        SOAPConstants soapConstants = SOAPConstants.SOAP11_CONSTANTS;
        if (rie.getSoapConstantsURI() != null &&
            rie.getSoapConstantsURI().equalsIgnoreCase(
             SOAPConstants.SOAP12_CONSTANTS.getEnvelopeURI())) {
            soapConstants = SOAPConstants.SOAP12_CONSTANTS;
        }
        Identifier ide = new Identifier(RMConstants);
        ide.setIdentifier(rie.getSequenceIdentifier());
        se.setSequenceIdentifier(ide);
        se.setReturnSequenceIdentifier(rie.getReturnSequenceIdentifier());
        RMPolicy p = rie.getPolicy();
        
        se.setPolicy(p);
        se.setRMConstants(RMConstants);
        se.setEndpointReference(rie.getEndpointReference());
        
        se.setExpires(rie.getExpires());
        EndpointReference a2epr = rie.getAcksTo();
        
        if (a2epr != null) {
        	AcksTo a2 = new AcksTo(RMConstants);
            a2.setAddress(a2epr);
        	se.setAcksTo(a2);
        }
        
        ArrayList ml = rie.getMessageList();
        if (ml != null) {
            // Each logged number is inserted and committed, and flagged last when it equals the
            // designated last number. Example: designated last 7 with the list 6, 7 flags only 7.
            for (Iterator	it = ml.iterator();it.hasNext();) {
            	Long L = (Long)it.next();
            	long l = L.longValue();
            	boolean last = l == rie.getDesignatedLastMessageNumber();
            	se.insertReceivedMessage(l, last);
            	se.commitReceivedMessage(l, last);
            }
        }
        
        support.changeState(new EstablishedReceiveState());
        support.setSequenceState(se);
        support.setConstants(RMConstants);
        support.setSOAPConstants(soapConstants);
        support.setWSANS(rie.getWSANS());
       
        // Makes the support the listener for its reorder buffer's conditions.
        se.getReorderBuffer().setConditionListener(support);
        // The request id and reply-to are set before registration, so addRMSequenceSupport can
        // index the sequence by its creating request. A parse failure is printed, and registration
        // still goes ahead.
        try {
            if (rie.getRequestMid() != null) {
                support.setRequestMessageID(new MessageID(new URI(rie.getRequestMid())));
            }
            if (rie.getRequestReplyTo() != null) {
               support.setRequestReplyTo(new EndpointReference(rie.getRequestReplyTo()));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        addRMSequenceSupport(support, false, false);
	}
	    
	    
    /**
     * Queues the inbound begin record. The flush wait can throw InterruptedException, which
     * addRMSequenceSupport handles.
     */
    protected void logBegin(RMReceiveSequence support) throws InterruptedException
    {
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        RMInboundEvt rie = new RMInboundEvt(support);
        logMgr.addEvent(rie, true);
        
        logMgr.waitForFlush(rie); // wait for it to be flushed to disk
    }

    
    /**
     * End records are queued without waiting for the flush; the send-side logEnd does the same.
     */
    protected void logEnd(RMReceiveSequence support)
    {
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        RMInboundEndEvt rie = new RMInboundEndEvt(support);
        logMgr.addEvent(rie, true);
    }

    
    protected void logBegin(RMSendSequence support) throws InterruptedException
    {
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        RMOutboundEvt roe = new RMOutboundEvt(support);
        logMgr.addEvent(roe, true);
        
        logMgr.waitForFlush(roe); // wait for it to be flushed to disk
    }

    
    protected void logEnd(RMSendSequence support)
    {
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        RMOutboundEndEvt roe = new RMOutboundEndEvt(support);
        logMgr.addEvent(roe, true);
    }
    
    
    /**
     * Called by the crash recovery code
     * @param m the recovered message
     */
    public void onRecoveredMsg(IMgram m)
    {
        if (m == null)
        {
            return;
        }
        try
        {
            ISidebandData sideband = null;
            if ((sideband = m.getSidebandDataReadOnly()) == null)
            {
                return;
            }
            
            // The group id serves as the sequence identifier and the group sequence as the message
            // number. A message lacking either is ignored, and a missing last flag counts as
            // false.
            String gid = (String)sideband.getProperty("JMSXGroupID");
            Integer gnr = (Integer)sideband.getProperty("JMSXGroupSeq");
            Boolean last = (Boolean)sideband.getProperty("JMS_SonicMQ_lastMessageInGroup");
            
            if ( (gid == null) || (gnr == null) ) {
                return;
            }
            
            if (last == null) {
                last = Boolean.FALSE;                
            }
            
            SequenceCapsule capsule = new SequenceCapsule(gid, new Long(gnr.longValue()), last);
            
            RMReceiveSequence rss = getRMReceiveSequenceSupport(gid);

            // Messages whose sequence was not rebuilt are dropped. Any exception is logged as a
            // warning.
            if (rss != null)
            {
                // add it to the recovered data in the sequence
                rss.getSequenceState().commitReceivedMessage(capsule);
            }
        }
        catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex,
                                                             BrokerComponent.getLevelWarning().intValue());
        }
    }
    
    /**
     * Called by the crash recovery code    
     * @param m the recovered message
     */
    public void onRecoveredGuarMsg(IMgram m)
    {
        // Guaranteed recovered messages get the same handling as any other recovered message.
        onRecoveredMsg(m);                
    }
    
    /**
     * Called by the crash recovery code
     * @param m the recovered message
     */
    public void onRecoveredGuarQMsg(IMgram m)
    {
        onRecoveredMsg(m);
    }
    
    /**
     * Writes sync records for the active sequences into the logging infrastructure
     */
    public void writeSyncRecords() {
        
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        
        // Adds one sync record for each inbound sequence and for each outbound sequence homed
        // locally. Holding the list lock keeps sequences from being added or removed during the
        // walk.
        synchronized (m_rmSequences)
        {
            for (Iterator it = m_rmSequences.iterator(); it.hasNext();) {
                RMSequenceSupport rss = (RMSequenceSupport)it.next();
                
                if (rss.isOutbound() == false)
                {
                    RMReceiveSequence seq = (RMReceiveSequence)rss;
                    SyncRMInboundEvt synce = new SyncRMInboundEvt(seq);
                    logMgr.addEvent(synce, false);                
                }
                else
                {
                    RMSendSequence seq = (RMSendSequence)rss;
                    // If we are not the owner then skip
                    if (seq.isLocallyHomed())
                    {
                        SyncRMOutboundEvt synce = new SyncRMOutboundEvt(seq);
                        logMgr.addEvent(synce, false);                    
                    }
                }
            }
        }
        
    }
 
    /**
     * Pool worker. Its lock order is m_rmSequences first, then this thread; m_rmSequence is read
     * and written under this thread's lock. The response-thread accessors implement the
     * TimedUrlConnection handle interface, and a response thread stored there is cancelled when
     * the worker ends.
     */
    class RMDispatchThread extends DebugThread implements TimedUrlConnection.ITimedUrlConnectionUserHandle
    {
        private int m_threadId;
        private RMSequenceSupport	m_rmSequence = null;
        private TimedUrlConnection.ResponseInfoThread  m_responseThread = null;            
        
        public TimedUrlConnection.ResponseInfoThread getResponseThread()
        {
        
            return m_responseThread;
        }
    
        public void setResponseThread(TimedUrlConnection.ResponseInfoThread responseThread)
        {
        
            m_responseThread = responseThread;
        }
    
        public int getThreadId()
        {
            return m_threadId;
        }
    
        public RMDispatchThread(int threadId)
        {
    		super("RMDispatchThread " + threadId);
    		m_threadId = threadId;
    		// A daemon thread, so idle workers do not keep the JVM running.
    		this.setDaemon(true);
    	}
    	 
        /**
         * Each pass releases the previous sequence, selects the next one under the list lock, then
         * drains it outside that lock so other workers can select in the meantime.
         */
        public void threadMain()
        {
		    if (DEBUG) {
		        debug("Starting");
		    }
		    boolean countedOut = false;
		    try {
              while (!Thread.currentThread().isInterrupted() && 
                     !isShuttingDown()) {
    	    	    RMSequenceSupport newSequence = null;
    	    	    synchronized (m_rmSequences)
    	    	    {
    	    	        synchronized(this)
    	    	        {
                            // Releases the sequence from the last pass before choosing again.
                            if (m_rmSequence != null) {
                                // On the first pass from a thread, this is null
                                m_rmSequence.setDispatchThread(null);
                                m_rmSequence = null;
    	    	            }
    	    	        }

                        newSequence = RMManager.this.selectSequenceForDispatch(this);
                                                                             
                        // A null result covers a pool shrink, shutdown, and an interrupt seen by
                        // Thread.interrupted, so all three leave through this branch.
                        if (newSequence == null) {
	    	                if (DEBUG) {
			                    debug("Exiting - too many dispatch threads");
	    	                }
                            // Counted out before the lock is let go, so the other threads woken
                            // with this one see the smaller pool and stay.
                            --m_currentPoolSize;
                            countedOut = true;
                            break;
                        }   
                        
                        synchronized(this)
                        {
                            m_rmSequence = newSequence;
                        }
                    }
                    // Runs without the list lock held.
                    dispatch(1);
              }
            }  
            
            catch (InterruptedException ie) {
                if (DEBUG) {
	                debug("Returning after interrupt");
	            }   
	        } finally {
                // Decremented under the same lock that selectSequenceForDispatch reads it with.
                // Every other exit path, including interrupt, lowers the count here.
                synchronized (m_rmSequences)
                {
        	        // countedOut stops a thread that already left through the null branch from
        	        // being subtracted a second time.
        	        if (!countedOut)
        	            --m_currentPoolSize;
                }
	    
	            if (m_responseThread != null) {
                    m_responseThread.cancel();
		        }
		    }
        }
    
        // Call from the thread that is dispatch this.
        private void dispatch(int numMessages) throws InterruptedException
        {
            RMEvent evt = null;
            int ii = 0;
            // Executes each dequeued event in order until dequeueAndNotify returns null, with no
            // manager lock held.
            while ((evt = m_rmSequence.dequeueAndNotify()) != null)
            {
                evt.execute();
                ii++;
            }
        }
    }

  
	/**
	 * Broadcasts a received acknowledgement to the other brokers. The message holds the header
	 * fields (VERSION, broker name, sequence id), then the acknowledgement written as a SOAP 1.2
	 * envelope. Failures are logged as warnings.
	 */
	public void onAckReceived(SequenceAcknowledgement sa) {
        
        if (m_clusteringHelper == null) {
            return;
        }
               
   		Message m = new Message();
 
        try {
            m.writeShort(VERSION);
            m.writeUTF(Config.BROKER_NAME);
            m.writeUTF(sa.getIdentifier().getIdentifier());
                
            // convert the acknowledgement to a SOAP Message
            SOAPEnvelope envelopToSend = new SOAPEnvelope(SOAPConstants.SOAP12_CONSTANTS);
            
            sa.toSOAPEnvelope(envelopToSend);
            
            org.apache.axis.Message axisMsg =
               new org.apache.axis.Message(envelopToSend);
                  
            RMClusteringHelper.soapToSonicMessage(axisMsg, m);
                        
            m_clusteringHelper.broadcast(1, m);
        } catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex,
                                                             BrokerComponent.getLevelWarning().intValue());
        }
	}
    
   
	/**
	 * Forwards a request to the broker named by nodeSuffix. It returns false without forwarding
	 * when not clustered, when the suffix is not a number, or when that broker is not a neighbor.
	 * Otherwise it returns true, even if writing or forwarding then fails.
	 */
	public boolean onMsgReceived(String nodeSuffix, String seqId, org.apache.axis.Message request) {
        
        if (m_clusteringHelper == null) {
            return false;
        }
        
        long brokerId = 0;
 
        
        try {
            brokerId = Long.parseLong(nodeSuffix);
            if (!m_clusteringHelper.isNeighbor(brokerId)) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        
        
        try {
            MessageContext mc = request.getMessageContext();
            WSHttpInRequest ireq = (WSHttpInRequest)mc.getProperty("com.bradetec.net.http.HttpInRequest");
            
            HttpClientContext hctx = (HttpClientContext)mc.getProperty("com.bradetec.net.http.HttpClientContext");
            Message m = new Message();
            
            String s = null;
              
            startWriting(m, seqId);
  
            // HTTP-related fields
            HttpServletRequest hr = ireq.getRequest();
            // The order of the writes in this block is the layout of the forwarded stream: the
            // header, the HTTP fields, the property set, the client context and then the SOAP
            // content.
            m.writeUTF(hr.getRequestURL().toString());
            m.writeUTF(hr.getRequestURI());           
            m.writeInt(hr.getContentLength());
            // Null request fields are written as empty strings, so each position in the stream
            // always holds a string.
            m.writeUTF((s = hr.getCharacterEncoding()) != null ? s : "");
            m.writeUTF((s = hr.getContentType()) != null ? s : "");
            m.writeUTF((s = hr.getMethod()) != null ? s : "");
            m.writeUTF((s = hr.getHeader("SOAPAction")) != null ? s : "");
                        
            WSHttpProtocolHandler.writePropertySetToStream(
               WSHttpProtocolHandler.getJMSPropertySetFromHTTPFields(hr), m);

            hctx.getCSC().writeToStream(m, (short) -1);
            
            // SOAP-related fields
            RMClusteringHelper.soapToSonicMessage(request, m);
            
            m_clusteringHelper.forward(brokerId, m);
             
        } catch (Exception ex) {
            ex.printStackTrace();
        }
       
        return true;
    }
    
    
    /**
     * Broadcasts a termination that carries only the header.
     */
    public void onSequenceTermination(String seqId) {
        
        if (m_clusteringHelper == null) {
            return;
        }
        
     	Message m = new Message();
            
        try {
            startWriting(m, seqId);
            m_clusteringHelper.broadcast(2, m);
        } catch (IOException ex) {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex,
                                                             BrokerComponent.getLevelWarning().intValue());
        }
    }
  
    
	/**
	 * Broadcasts the header followed by the fault message. It uses the same type code as the
	 * header-only overload below.
	 */
	public void onSequenceFault(String seqId, org.apache.axis.Message flt) {
                
        if (m_clusteringHelper == null) {
            return;
        }
             	
     	Message m = new Message();
            
        try {
            startWriting(m, seqId);
            RMClusteringHelper.soapToSonicMessage(flt, m);
            m_clusteringHelper.broadcast(3, m);
        } catch (Exception ex) {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex,
                                                             BrokerComponent.getLevelWarning().intValue());
       }
	}
    
    
	/**
	 * Broadcasts a fault notice that carries only the header.
	 */
	public void onSequenceFault(String seqId) {
                
        if (m_clusteringHelper == null) {
            return;
        }
             	
     	Message m = new Message();
            
        try {
            startWriting(m, seqId);
            m_clusteringHelper.broadcast(3, m);
        } catch (IOException ex) {
            BrokerComponent.getComponentContext().logMessage("Failure in RMManager:"+ex, ex,
                                                             BrokerComponent.getLevelWarning().intValue());
        }
	}
    
    
    /**
     * Writes the common header shared by the cluster messages: VERSION, the local broker name and
     * the sequence id.
     */
    private static
    void startWriting(Message m, String seqId) throws IOException {
        
        m.writeShort(VERSION);
                    
        // write source broker name and sequence id
        m.writeUTF(Config.BROKER_NAME);
        m.writeUTF(seqId);
    }
    
}
