/*
 * Tracks the tracking ranges of an active and a standby site's queue DBQ and reconciles them
 * during dynamic sync. After setActiveTrackings and setStandbyTrackings, sort splits the two
 * ranges into MessageSets: MTR (ids to replicate from the active site), MTD (ids to delete on the
 * standby) and In-Doubt (the overlap). deleteMTD then clears the MTD ranges. reconcile walks the
 * active range upward, sending MTR messages in batches and resolving In-Doubt ids by exchanging id
 * lists with the standby. Live saver ops pass through okToReplicate, which shares the DNR set and
 * tracking marks with those loops so a message is not sent twice.
 */
package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.QMsgSaverOp;
import progress.message.broker.QueueMsgSaver;
import progress.message.dbq.IPtpDBQ;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Live saver ops and the reconcile loops both use m_DNR, m_current, m_lastReplicated and
 * m_currentMax, and every access to them goes through this object's monitor.
 */
public class DynamicSyncDBQMsgsTracker extends DebugObject {

    private DynamicSyncManager    m_dsm = null;
    private QueueMsgSaver         m_qmsgSaver = null;
    private int                   m_syncBatchSize;
    /**
     * A max/min pair of -1 means that site reported no trackings, and sort treats it as an empty
     * range.
     */
    private long                  m_activeMax = -1;
    private long                  m_activeMin = -1;
    private long                  m_standbyMax = -1;
    private long                  m_standbyMin = -1;
    /**
     * Last tracking passed to setCurrent, which both replication loops call for each id they skip;
     * live deletes at or below it are re-submitted.
     */
    private long                  m_current = -1;
    /**
     * Tracking last reported through setLastReplicated; live deletes at or below it are replicated
     * directly.
     */
    private long                  m_lastReplicated = -1;
    
    /**
     * Filled by sort; each holds one range and, for MTR and MTD, at most one higher range of the
     * same type linked by addNext.
     */
    private MessageSet            m_MTD = null;
    private MessageSet            m_MTR = null;
    private MessageSet            m_inDoubt = null;

    /**
     * Long trackings that okToReplicate(long) rejects, so the replication loops skip them.
     */
    private SortedSet             m_DNR = new TreeSet();
    
    private boolean DEBUG1;

    DynamicSyncDBQMsgsTracker(DynamicSyncManager dsm) {
	    super((DebugState.GLOBAL_DEBUG_ON ? "DynamicSyncDBQMsgsTracker" : null));

    	m_dsm = dsm;
    	m_qmsgSaver = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver();

    	// Example: a chunk size of 16000 gives batches of 2000 ids, while 4000 gives 500, which is
    	// raised to the floor of 1000.
    	m_syncBatchSize = Math.max(1000, Config.REPLICATION_CHUNK_SIZE / 8);

    	DEBUG1 = checkDebugFlags(64);

    	if (DEBUG1)
    	    debug("created; syncBatchSize= "  + m_syncBatchSize);
    }

    // Save trackings at active site
    void setActiveTrackings(long max, long min) {
    	m_activeMax = max;
    	m_activeMin = min;
    }

    void setStandbyTrackings(long max, long min) {
    	m_standbyMax = max;
    	m_standbyMin = min;
    }

    long getActiveMax() {
    	return m_activeMax ;
    }

    long getActiveMin() {
    	return m_activeMin;
    }

    long getStandbyMax() {
	    return m_standbyMax;
    }

    long getStandbyMin() {
	    return m_standbyMin;
    }


    /*
     * Splits the active and standby tracking ranges into MTR (to replicate),
     * MTD (to delete) and In-Doubt (overlapping) sets.
     */
    void sort() {

        // With no standby trackings the whole active range is MTR, and with no active trackings
        // the whole standby range is MTD; if both pairs are -1 the first branch keeps m_MTR as it
        // was.
        if (m_standbyMax == -1 && m_standbyMin == -1) {
            // MTR
            m_MTR = checkMaxMinAndCreateMessageSet(m_activeMax, m_activeMin, m_MTR, MTR); 
        } else if (m_activeMax == -1 && m_activeMin == -1) {
            // MTD
            m_MTD = checkMaxMinAndCreateMessageSet(m_standbyMax, m_standbyMin, m_MTD, MTD);        
        } else if (m_activeMin <= m_standbyMax && m_activeMax >= m_standbyMin) {
            // The ranges overlap when activeMin <= standbyMax and activeMax >= standbyMin; the
            // four branches below decide which site's range reaches further on each side.
            if (m_activeMin <= m_standbyMin && m_activeMax >= m_standbyMax) {
                // The standby range lies within the active range.
                m_inDoubt = new MessageSet(IN_DOUBT, m_standbyMax, m_standbyMin);
                // Example: active [10,50] and standby [20,40] give In-Doubt [20,40], MTR [10,19]
                // here and a linked MTR [41,50] below; equal minimums create no low part.
                m_MTR = createMessageSet(m_standbyMin, m_activeMin, m_MTR, MTR);
                // check there is a MTR gap.
                if (m_activeMax > m_standbyMax) {
                    // The low part may be absent, in which case the high part becomes the head
                    // set.
                    if (getMTR() == null) { 
                        m_MTR = new MessageSet(MTR, m_activeMax, m_standbyMax + 1);
                    } else { 
                        m_MTR.addNext(new MessageSet(MTR, m_activeMax, m_standbyMax + 1));
                    } 
                }
            } else if (m_standbyMin <= m_activeMin && m_standbyMax >= m_activeMax) {	
                // The active range lies within the standby range.
                m_inDoubt = new MessageSet(IN_DOUBT, m_activeMax, m_activeMin);
                // check there is a MTD gap.		
                if (m_standbyMin < m_activeMin) {
                    // Example: standby [10,50] and active [20,40] give In-Doubt [20,40], MTD
                    // [10,19] and a linked MTD [41,50].
                    m_MTD = new MessageSet(MTD, m_activeMin - 1, m_standbyMin);		
                }
                if (m_standbyMax > m_activeMax) {
                    if (getMTD() == null) { 
                        m_MTD = new MessageSet(MTD, m_standbyMax, m_activeMax + 1);
                    } else { 
                        m_MTD.addNext(new MessageSet(MTD, m_standbyMax, m_activeMax + 1)); 
                    }
                }
            } else if (m_activeMin >= m_standbyMin &&  m_activeMax >= m_standbyMax) {
                // standbyMin...............activeMin..........standbyMax.........activeMax
                m_inDoubt = new MessageSet(IN_DOUBT, m_standbyMax, m_activeMin);
                // Example: standby [10,30] and active [20,50] give In-Doubt [20,30], MTR [31,50]
                // and MTD [10,19].
                m_MTR = validateAndCreateMessageSet(m_activeMax, m_standbyMax, m_MTR, MTR);
                m_MTD = createMessageSet(m_activeMin, m_standbyMin, m_MTD, MTD);       
            } else if (m_activeMin <= m_standbyMin &&  m_activeMax <= m_standbyMax) {
                // activeMin...............standbyMin..........activeMax.........standbyMax
                m_inDoubt = new MessageSet(IN_DOUBT, m_activeMax, m_standbyMin);
                if (m_standbyMin > m_activeMin) {
                    // Example: active [10,30] and standby [20,50] give In-Doubt [20,30], MTR
                    // [10,19] and MTD [31,50].
                    m_MTR = new MessageSet(MTR, m_standbyMin -= 1, m_activeMin);		
                }
                m_MTD = validateAndCreateMessageSet(m_standbyMax, m_activeMax, m_MTD, MTD);
            }
        } else { // The two sets are mutually exclusive; there is no overlap
            // Example: active [60,80] and standby [10,30] give MTD [10,30] and MTR [60,80], with
            // no In-Doubt set.
            m_MTD = new MessageSet(MTD, m_standbyMax, m_standbyMin);
            m_MTR = new MessageSet(MTR, m_activeMax, m_activeMin);
        }

	    // The head's m_max already spans any linked part, so the first line shows the whole span
	    // and the second line the upper part alone.
	    if (DEBUG1) {
	        if (m_MTR != null) {
		        debug ("sort: MTR = [" + m_MTR.m_min + ", " +  m_MTR.m_max + "]"); 
		        if (m_MTR.m_next != null) {
		            debug ("sort (m_MTR.m_next): MTR = [" + m_MTR.m_next.m_min + ", " +  m_MTR.m_next.m_max + "]"); 
		        }
	        }
	        if ( m_MTD != null) {
	            debug ("sort: MTD = [" + m_MTD.m_min + ", " +  m_MTD.m_max + "]"); 
	            if (m_MTD.m_next != null) {
		            debug ("sort (m_MTD.m_next): MTD = [" + m_MTD.m_next.m_min + ", " +  m_MTD.m_next.m_max + "]"); 
	            }
	        }
	        if (m_inDoubt != null) {
		        debug ("sort: In-Doubt = [" + m_inDoubt.m_min + ", " +  m_inDoubt.m_max + "]"); 
	        }
        }

    }

    // Check for MTR or MTD having valid max and min
    private MessageSet  checkMaxMinAndCreateMessageSet(long max, long min, MessageSet current, int type) {  
        // Returns current unchanged unless both bounds are set.
        MessageSet set = current;
        if (max != -1) {
            if (min != -1) {
                set = new MessageSet(type, max, min);		
            }
        }
        return set;

    }

    // Create a gap between ranges.
    private MessageSet createMessageSet(long activeMin, long standbyMin, MessageSet current, int type) {
        MessageSet set = current;
        // Builds [second, first - 1] only when the first argument is larger; for example (20, 10)
        // gives [10, 19], while equal values keep current.
        if (activeMin > standbyMin) {		
            set = new MessageSet(type, activeMin - 1, standbyMin);            
        }  
        return set;
    }

    // Validate the gap size
    private MessageSet validateAndCreateMessageSet(long standbyMax, long activeMax, MessageSet current, int type) {
        MessageSet set = current;
        // Builds [second + 1, first] only when the first argument is larger; for example (50, 30)
        // gives [31, 50].
        if (standbyMax > activeMax) {
            set = new MessageSet(type, standbyMax, activeMax + 1);
        }
        return set;
    }

    // The MTD set (or [MTD,MTD.next]) is to be removed from the standby's DBQ
    // at a later time.
    void deleteMTD() {

        // Each MTD part, head first and then the linked upper part, is removed both through the
        // saver's deleteMsgs and from the standby DBQ message collection, whose removeBatch result
        // is logged as the count.
        if (getMTD() != null) {
            long from = getMTD().m_lower;
            long to = getMTD().m_upper;
            m_qmsgSaver.deleteMsgs(from, to);
            int ct = m_dsm.getStandbyDBQMsgs().removeBatch(from, to);
            if (DEBUG1)
                debug("deleteMTD: db saver op (1) enqueued to delete messages from "  + from + " to " + to + " count= " + ct);
    
            if (getMTD().hasNext()) {
                from = getMTD().next().m_lower;
                to = getMTD().next().m_upper;
                m_qmsgSaver.deleteMsgs(from, to);
                ct = m_dsm.getStandbyDBQMsgs().removeBatch(from, to);
                if (checkDebugFlags(64))
                    debug("deleteMTD: db saver op (2) enqueued to delete messages from "  + from + " to " + to  + " count= " + ct);
            }
        }
    }


    /**
     * Type 0 goes to the save rule, type 1 to the delete rule, and any other type is replicated as
     * usual.
     */
    public boolean okToReplicate(IReplicateableSaverOp op) {
	    /*
	     * A live save op within the sync range is recorded in the DNR set so the
	     * message is not replicated again by the tracker. A live delete op may be
	     * suppressed, re-submitted or replicated normally.
	     */

        if (op.getType() == 0) {
            return replicateSaveOp(op.getTracking());
        } else if (op.getType() == 1) {
            return replicateDeleteOp(op);
        } else {
            return true;
        }
    }

    /**
     * Always returns true, so the live save goes out; a tracking in (m_current, m_activeMax] is
     * also put in DNR. For example, with current 40 and activeMax 100, tracking 50 is recorded,
     * while 30 and 150 are not.
     */
    private synchronized boolean replicateSaveOp(long tracking) {
        if (DEBUG) 
            debug("replicating live save op, tracking = " + tracking); 		
            if (tracking <= m_activeMax && tracking > m_current) {
            if (DEBUG) debug("adding tracking "  + tracking + " to DNR to avoid redundant message replication");
            m_DNR.add(new Long(tracking));
		}
		return true;
    }
    /**
     * Example with current 40, lastReplicated 30 and activeMax 100: delete 50 is suppressed,
     * delete 35 is re-submitted through replicateDelete and suppressed here, and delete 25 or 150
     * is replicated.
     */
    private boolean replicateDeleteOp(IReplicateableSaverOp op) {
        boolean reenqueue = false;
        boolean ret = true;
        synchronized(this) {
            long tracking = op.getTracking();
            if (tracking <= m_activeMax && tracking > m_lastReplicated) {
                // there is a possiblity this may be regarded as a gap
                if (tracking > m_current && tracking <= m_activeMax) {
                    Long ltracking = new Long(tracking); 
                    // A tracking already in DNR, recorded by a live save or an earlier delete,
                    // lets this delete replicate.
                    if (m_DNR.contains(ltracking)) {
                        return true;
                    }
                    // Only trackings covered by the batches read so far, up to m_currentMax, are
                    // recorded.
                    if (tracking <= m_currentMax) m_DNR.add(ltracking);
                    ret = false;
                    if (DEBUG) 
                        debug("surpressing live delete op, tracking = " + tracking); 
                } else if (tracking <= m_current && tracking > m_lastReplicated) {
                    reenqueue = true;
                    ret = false;
                    if (DEBUG) debug("re-submitting live delete op, tracking = " + tracking); 
                }
            } else {
                ret = true;
                if (DEBUG) debug("replicating live delete op, tracking = " + tracking); 
            }
        } // sync block

        // The re-submission runs after the monitor is released, so the saver call is made without
        // holding this lock.
        if (reenqueue)
            m_qmsgSaver.replicateDelete((QMsgSaverOp)op);

        return ret;
    }
    
    /**
     * replicateMTR and processReply skip any tracking found here.
     */
    public synchronized boolean okToReplicate(long tracking) {
        return !m_DNR.contains(new Long(tracking));
    }

    public void setLastReplicated(long tracking) {
        if (DEBUG) 
            debug("saver replicating online-sync'd message, tracking = " + tracking); 

        // The write is synchronized because replicateDeleteOp reads this value under the monitor.
        synchronized(this)  { 
            m_lastReplicated = tracking;
        }

        if (CALLBACK)
            callback(tracking + " replicated by saver.", CallbackConstants.QueueMsgDynSyncer_PAUSE_SAVER_AFTER_FIRST_SYNC_MESSAGE_REPLICATED, null);
    }



    /**
     * Upper bound of the latest getMessageIds request, set even when that batch comes back empty.
     */
    private  long                 m_currentMax = -1;

    /**
     * Type tags for MessageSet; addNext links only sets with equal tags.
     */
    static final int              MTD         = 0;
	static final int              MTR         = 1;
	static final int              IN_DOUBT    = 2;

    /*
     * Returns up to count message ids of the DBQ in the range [from, to].
     */
    private TreeMap getMessageIds(long from, long to, int count) {

        IPtpDBQ ptpDBQ = AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getIPtpDBQ();
        boolean releaseLock = false;
        TreeMap subset = null;
        
        try {
            ptpDBQ.acquireLock();
            // This flag records that acquireLock returned, so the finally block releases only a
            // lock that was actually taken.
            releaseLock = true;
            subset = ptpDBQ.getMessageIdsTx(from, to, count);
            // A null result is turned into an empty map, which callers read as the end of the
            // range.
            if (subset == null) subset = new TreeMap();

            synchronized (this) {
                // subset could be a zero sized TreeMap
                if (!subset.isEmpty()) {
                    // The replication loops read upward in batches, so DNR entries below this
                    // batch's first id are dropped; an empty batch leaves DNR as it is.
                    m_DNR.headSet(subset.firstKey()).clear();
                }
                m_currentMax = to;
            }

        } catch (Exception ex) {
    	    if (!Broker.exiting) ex.printStackTrace();
    	    // Callers treat a null result as a failed read and an empty result as the end of the range.
    	    return null;
        } finally {
    	    if (releaseLock) ptpDBQ.releaseLock();
        }
        return subset;    
    }

    /**
     * Replicate MTR messages.  
     * 
     * @param max highest tracking to replicate
     * @param min lowest tracking to replicate
     * @return <code>true</code> if MTR replication is not interrupted; otherwise
     * <code>false</code> is returned.
     */
    private boolean replicateMTR(long max, long min) {
        boolean ret = true;
        boolean more = true;
        long next = min;
        long tracking;

        if (DEBUG1)
            debug("replicateMTR starting: max= " + max + " min= " + min);

        while(more) {
            int repl = 0;
            TreeMap subset = getMessageIds(next, max, m_syncBatchSize);

	        if (subset == null) {
	            return false;
	        }
	        if (subset.isEmpty()) {
	            return ret;
	        }

            // A short batch means the range is used up, while a full batch restarts after its last
            // key. Example: batch size 1000 and range [1,5000], with a full batch ending at 1200,
            // set next to 1201.
            if (subset.size() < m_syncBatchSize) {
                more = false;
            } else {
                next = ((Long)subset.lastKey()).longValue() + 1;
                if (next > max) {
            	    more = false;
                }
            }

            if (DEBUG)
                debug("found " + subset.size() + " message ids within MTR. lastkey= " + next + " max= " + max);

            ReplicationManager mgr = m_dsm.getReplicationManager();
            IMgram m;

            for (Iterator iter = subset.keySet().iterator(); iter.hasNext(); ) {
                tracking = ((Long)iter.next()).longValue();

                // A DNR tracking or a stopped replication manager causes the id to be skipped and
                // passed to setCurrent; an id whose mgram cannot be retrieved is skipped without
                // being counted.
                if (okToReplicate(tracking) && mgr.okToReplicate()) {
                    if (DEBUG)
                        debug("replcating mgram from MTR, tracking = " + tracking); 
                    if ((m = m_qmsgSaver.retrieveMgram(tracking)) != null) {
                        // The test hook fires only for the last id of the final batch, just before
                        // it is enqueued.
                        if (CALLBACK  && !more && !iter.hasNext())
                            callback("Last MTR to be enqueued, tracking = " + tracking, CallbackConstants.QueueMsgDynSyncer_BEFORE_LAST_MTR_ENQUEUED, null);

                        m_qmsgSaver.replicateSave(m.getBrokerHandle().getLocalQueueName(), m, this);
                        repl++;
                        if(CALLBACK) 
                            callback("First MTR enqueued, tracking = " + tracking, CallbackConstants.QueueMsgDynSyncer_AFTER_FIRST_MTR_ENQUEUED, null);
                    }
                } else {
                    setCurrent(tracking);
                    if (DEBUG) 
                        debug("skipping mgram from MTR, tracking = " + tracking); 
                }

                // This check runs after every id, so a stop ends the pass in the middle of a batch
                // and returns false.
                if (!mgr.okToReplicate()) {
                    return false;
                }
            }

            if (DEBUG1)
                debug("replicateMTR: read " + subset.size() + " message ids within MTR. numMsgsReplicated= " + repl + " lastkey= " + next + " max= " + max);
        }

        if (DEBUG1)
            debug("replicateMTR: completed");

        return ret;
    }

    /**
     * Send the in-doubt tracking ids to the standby and replicate the
     * messages the standby asks for in its reply.
     * 
     * @return <code>true</code> if in-doubt resolution is not interrupted; otherwise
     * <code>false</code> is returned.
     */
    private boolean resolveInDoubt() {
	    // sort creates In-Doubt as a single range, so only the head bounds are used.
	    long max = getInDoubt().m_upper;
	    long next = getInDoubt().m_lower;
	    long tracking;
	    boolean more = true;
	    DataOutputStream request;

	    logDebug(DEBUG1, "resolveInDoubt: starting");

	    while(more) {

	        TreeMap subset = getMessageIds(next, max, m_syncBatchSize);

	        if (subset == null) {
	    	    return false;
	        }
	        if (subset.isEmpty()) {
	    	    return true;
	        }

	        if (subset.size() < m_syncBatchSize) {
	    	    more = false;
	        } else {
	    	    next = ((Long)subset.lastKey()).longValue() + 1;
	    	    if (next > max) {
	        	    more = false;
	    	    }
	        }

	        int idsSent = subset.size();
	        logDebug(DEBUG, "read " + subset.size() + " message ids within In-Doubt.");

	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        request = new DataOutputStream(bos);
	        IMgram reply = null;

	        try {
		        // request type

		        request.writeInt(1);

		        // Request layout: the int request type written above, an int id count, then each
		        // tracking as a long in ascending key order.
		        request.writeInt(subset.size());

		        for (Iterator iter = subset.keySet().iterator(); iter.hasNext(); ) {
		            tracking = ((Long)iter.next()).longValue();
		            request.writeLong(tracking);
		            logDebug(DEBUG, "sending In-Doubt id , tracking = " + tracking);

		        }
		        request.close();
	        }
	        catch (IOException ioe) {
	    	    if (DEBUG) ioe.printStackTrace();
	    	    return false;
	        }

	        try {
		        // A null job fails at once; a false join or an interrupt (which restores the
		        // thread's flag) leaves reply null, and processReply then ends the exchange.
		        ReplicationManager.ReplicationRequest job = m_dsm.getReplicationManager().sendRequest("QUEUE_DB_SYNC_EXCHANGE", bos.toByteArray());
		        if (job == null) {
		            logDebug(DEBUG, "Failed to send active's in-doubt tracking list.");
		            return false;
		        }
		        if (job.join()) {
		            reply = job.getReplyMgram();
		        }
	        } catch (InterruptedException ignored) {
	            Thread.currentThread().interrupt();
	        }

	        if (CALLBACK)
	            callback("InDoubt request sent.", CallbackConstants.QueueMsgDynSyncer_AFTER_INDOUBT_REQUEST_SENT, null);

	        // A true result from processReply ends resolution with false; otherwise the next batch
	        // is read.
	        if (processReply(max, next, idsSent, reply)) { return false; }
	    }

	    logDebug(DEBUG1, "resolveInDoubt: completed");

	    return true;
    }

    /*
     * Process the reply from the standby site and replicate the requested messages
     */
    private boolean processReply(long max, long next, int idsSent, IMgram reply) {

    	// The reply holds a boolean flag, an int count, then count tracking longs that the standby
    	// asks for. The method returns true to end the exchange (no reply, false flag, read error,
    	// replication stopped) and false once every listed id is handled.
    	DataInputStream data;
    	ReplicationManager manager = m_dsm.getReplicationManager();
    	IMgram mGram = null;
    	int msgs = 0;
    	int count = 0;
    	int idsReceived = 0;
    	long tracking;

    	if (reply == null) {
    	    logDebug(DEBUG, "Failed to exchange in-doubt trackings with standby - no reply.");
    	    return true;
    	}

    	ByteArrayInputStream bis = new ByteArrayInputStream(reply.getRawBody());
    	data = new DataInputStream(bis);


    	try {
    	    if (!data.readBoolean()) {
        		// If reply is bad data error, then terminate the exchange
        		return true;
    	    }

    	    count = data.readInt();
    	    idsReceived = count;

    	    for (int i = 0; i < count; i++) {
        		tracking = data.readLong();
        		
        		// The same rule as replicateMTR: skipped ids go to setCurrent, and missing mgrams
        		// are not counted.
        		if (okToReplicate(tracking) && manager.okToReplicate()) {
        		    logDebug(DEBUG, "replcating standby requested message, tracking = " + tracking);
        		    if ((mGram = m_qmsgSaver.retrieveMgram(tracking)) != null) {
        		        m_qmsgSaver.replicateSave(mGram.getBrokerHandle().getLocalQueueName(), mGram, this);
        		        msgs++;
        		    }
        		} else {
        		    setCurrent(tracking);
        		}

        		if (!manager.okToReplicate()) { return true; }
    	    }
    	}
    	catch (IOException ioe) {
    	    logDebug(DEBUG, "Failed to process reply, caught exception " + ioe);
    	    return true;
    	}

    	logDebug(DEBUG1, "resolveInDoubt: idsSent= " + idsSent + " idsReceived= " + idsReceived + " msgsSent= " + msgs + " lastkey= " + next + " max= " + max);

    	return false;
    }

    private void logDebug(boolean debug, String message) {
        if (debug) debug(message);
    }


    public synchronized void setCurrent(long tracking) {
	    m_current = tracking;
    }
    
    
    /**
     * Walks from activeMin through activeMax and stops at the first false. Example: with MTR
     * [10,19]+[41,50] and In-Doubt [20,40], it replicates [10,19], resolves [20,40], replicates
     * [41,50], then next becomes 51 and the loop ends.
     */
    boolean reconcile() {
	    
        if (DEBUG1)
            debug("reconcile starting");

        boolean ok = true;
        long next = getActiveMin();
	    long max;

	    while (ok && next <= getActiveMax()) { 
	        if ((getMTR() != null) && getMTR().contains(next)) {
		        // When next lies past the head part it is inside the linked upper part, so that
		        // part's upper bound ends the run; for example, next 41 gives max 50.
		        max = (next >  getMTR().m_upper ? getMTR().next().m_upper : getMTR().m_upper);
		        ok = replicateMTR(max, next);
		        next = max + 1;
	        } else if ((getInDoubt() != null) && getInDoubt().contains(next)) {
		        ok = resolveInDoubt();
		        next = getInDoubt().m_upper + 1;
		    }
	    }

    	if (DEBUG1)
    	    debug("reconcile completed");

    	return ok;
    }

    /**
     * Returns the last tracking passed to setCurrent, or -1 before any call.
     */
    synchronized long getLastTracking() {
	    return m_current;
    }
    
    MessageSet getMTR() {
    	return m_MTR;
    } 

    MessageSet getMTD() {
	    return m_MTD;
    }

    MessageSet getInDoubt() {
	    return m_inDoubt;
    }

    /**
     * A range [m_lower, m_upper] with a type tag; m_max and m_min start at those bounds, and m_max
     * grows to a linked part's upper bound.
     */
    static final class MessageSet {
        int               m_type;
        long              m_upper;
        long              m_lower;
        long              m_max;
        long              m_min;
        long              m_current = -1;
        MessageSet        m_next = null;

        MessageSet(int type, long upper, long lower) {
            m_type = type;
            m_upper = upper;
            m_max = upper;
            m_lower = lower;
            m_min = lower;
        }

        boolean addNext(MessageSet next) {
            // Rejects a part of another type or one not wholly above this one; for example,
            // [10,19] accepts [41,50] but not [15,30].
            if (next.m_type == m_type && next.m_lower > m_upper) {
                m_next = next;
                m_max = m_next.m_upper;
                return true;
            }
            return false;
        }

        boolean hasNext() {
            return m_next != null;
        }

        MessageSet next() {
            return m_next;
        }

        /**
         * Checks this part first, then recurses into the linked part.
         */
        boolean contains(long tracking) {
            if (tracking >= m_lower && tracking <= m_upper) {
                return true;
            }
            if (m_next != null) 
                return m_next.contains(tracking);
            return false;
        }
    }
}
