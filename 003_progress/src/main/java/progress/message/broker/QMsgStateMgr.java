/*
 * Tracks broker-side state for guaranteed queue messages. It holds trackers keyed by tracking
 * number, a set of in-doubt tracking numbers, the log events of moves still in flight, and
 * listeners waiting on acknowledgements. writeSyncEvents snapshots the trackers and writes a sync
 * record for each, then rewrites any in-flight move events as their Sync counterparts. moveMsg and
 * moveMsgToTopic keep their move event in the in-flight map from before it is logged until after
 * its flush, then acknowledge or delete the old message. restoreXOnceMsgsToQueues groups messages
 * by queue and restores each group, and a daemon thread forces a queue save whenever startSave
 * signals it.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

public class QMsgStateMgr extends DebugObject
{

    private LogManager m_logmgr;

    private AgentRegistrar m_reg;

    private QueueMsgSaver m_qMsgSaver;

    // keys are Long representing tracking numbers,
    // values are AgentQueueMsgTracker objects
    IndexedList/* <Long,AgentQueueMsgTracker> */m_activeList;

    // keys are Long representing tracking numbers
    // values are Long representing tracking numbers
    // read and write synchronized
    private LongHashTable/* <Long,Long> */m_inDoubtList;

    /**
     * Only read here, and reads lock on m_syncObj.
     */
    private long m_estimatedSyncSize;

    /**
     * Set to a quarter of Config.MAX_LOG_FILE_SIZE; for example, a limit of 400 gives 100.
     */
    private long m_saveThreshold;

    private QSyncSizeThread m_saveThread;

    private Object m_syncObj = new Object();

    // key = LogEvent, value = LogEvent
    // only those queue msgs that are in the middle of being moved
    // from one queue to another will be in this map
    private Map/* <LogEvent,LogEvent> */m_movesInProgess = null;

    // keys are Long represents tracking numbers
    // values are IQMsgStateListener objects
    // read and write synchronized
    private Map/* <Long,IQMsgStateListener> */m_pendingAckList = null;

    /**
     * The log manager and queue msg saver are fetched from the registrar once and cached. The move
     * and pending-ack maps are synchronized wrappers, so a single put or remove needs no outer
     * lock, but iterating them still requires locking the map.
     */
    QMsgStateMgr(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "QMsgStateMgr" : null);
        m_reg = reg;
        m_logmgr = reg.getLogManager();
        m_qMsgSaver = reg.getQueueMsgSaver();
        m_activeList = new IndexedList();
        m_inDoubtList = new LongHashTable();
        m_movesInProgess = Collections.synchronizedMap(new HashMap());
        m_pendingAckList = Collections.synchronizedMap(new HashMap());
    }

    /**
     * The thread is always created but only started when Config.PTP_ENABLE_SYNCSIZE_MONITOR is
     * set. As a daemon it does not keep the JVM alive.
     */
    void initQSyncSizeThread()
    {
        m_saveThreshold = (Config.MAX_LOG_FILE_SIZE / 4);
        m_saveThread = new QSyncSizeThread();
        m_saveThread.setDaemon(true);
        if (Config.PTP_ENABLE_SYNCSIZE_MONITOR)
            m_saveThread.start();
    }

    /**
     * The null check covers calls made before initQSyncSizeThread. A thread that was never started
     * is not alive, so it is left alone.
     */
    void stopQSyncSizeThread()
    {
        if (m_saveThread != null && m_saveThread.isAlive() &&
            !m_saveThread.isInterrupted())
        {
            m_saveThread.interrupt();
        }
    }

    /**
     * This is not a precise number, but an estimate.
     */
    long getEstimatedSyncSize()
    {
        synchronized (m_syncObj)
        {
            return (m_estimatedSyncSize);
        }
    }

    /**
     * A missing entry becomes ETrackingNumNotFound carrying the number as its message.
     * moveRecordedLogEvent relies on this exception to pick its delete path.
     */
    public AgentQueueMsgTracker getTracker(long tracking)
        throws ETrackingNumNotFound
    {
        AgentQueueMsgTracker tracker = (AgentQueueMsgTracker)m_activeList
                                                                         .get(tracking);
        if (tracker == null)
            throw new ETrackingNumNotFound("" + tracking);
        return (tracker);
    }

    /**
     * Sync the current queue msgs to file and return the written size.
     * LogEvent objects which are moving messages are handled specially:
     * any QueueMsgMoveEvt is replaced by its Sync counterpart and any
     * QueueMsgMoveToTopicEvt by its Sync counterpart.
     */
    long writeSyncEvents() throws ECannotFlushEvents
    {
        // We first convert the table into a list, then
        // iterate (so that concurrent operations
        // on the active list don't cause problems)
        LinkedList/* <AgentQueueMsgTracker> */enumList = new LinkedList();
        // Copying under the list lock means the slower writeSyncRecord calls below run without
        // holding m_activeList, while other threads keep changing it.
        synchronized (m_activeList)
        {
            Enumeration enu = m_activeList.elements();
            while (enu.hasMoreElements())
            {
                enumList.append(enu.nextElement());
            }
        }

        if (CALLBACK)
            callback("Writing Sync Events", 0, null);

        // Now we have a clean list of messages to work with
        Enumeration qmsgs = enumList.elements();
        int totcount = 0;
        long totsize = 0;
        int txcount = 0;
        long txsize = 0;
        while (qmsgs.hasMoreElements())
        {
            AgentQueueMsgTracker trk = (AgentQueueMsgTracker)qmsgs.nextElement();

            // Every record's size goes into totsize. The counters and txsize are only updated when
            // debug flag 0x40 is set, so without it they stay zero.
            long size = trk.writeSyncRecord();
            totsize += size;
            if ((debugFlags & 0x40) > 0)
            {
                if (trk.isTransacted())
                {
                    txsize += size;
                    txcount++;
                }
                totcount++;
            }
        }
        if ((debugFlags & 0x40) > 0)
            debug("Wrote queue sync Events, num= " + totcount + ", bytesize= " +
                  totsize + ", txCount= " + txcount + ", txsize= " + txsize +
                  " " + (new Date()));

        // Now with the sync file written, we look
        // at the moves that are still in progress
        synchronized (m_movesInProgess)
        {
            // Do we have anything in limbo?
            if (!m_movesInProgess.isEmpty())
            {
                if ((debugFlags & 0x40) > 0)
                    debug("QMsgStateMgr.writeSyncEvents: m_movesInProgess.size()= " +
                          m_movesInProgess.size());
                // Re-write the pending move records as their sync counterparts
                Iterator iter = m_movesInProgess.values().iterator();
                // The synchronized map must be locked by hand for iteration, which the enclosing
                // block does. That lock also keeps moveMsg from adding or removing entries
                // mid-loop.
                while (iter.hasNext())
                {
                    LogEvent newEvt = null;
                    LogEvent evt = (LogEvent)iter.next();

                    // Create the Sync counterpart
                    if (evt instanceof QueueMsgMoveEvt)
                    {
                        // Carries the new queue name, the message, the old tracking number and the
                        // temp-queue flag into the sync form.
                        QueueMsgMoveEvt moveEvt = (QueueMsgMoveEvt)evt;
                        newEvt = new SyncQueueMsgMoveEvt(moveEvt.getNewQueueName(),
                                                         moveEvt.getMessage(),
                                                         moveEvt.getOldTracking(),
                                                         moveEvt.isNewTempQueue());
                    } else
                    // must be QueueMsgMoveToTopicEvt
                    {
                        // The shown code only puts QueueMsgMoveEvt and QueueMsgMoveToTopicEvt into
                        // this map, which is what makes this cast hold.
                        QueueMsgMoveToTopicEvt moveEvt = (QueueMsgMoveToTopicEvt)evt;
                        newEvt = new SyncQueueMsgMoveToTopicEvt(moveEvt.getNewGuarEvt(),
                                                                moveEvt.getOldTracking());
                    }

                    if ((debugFlags & 0x40) > 0)
                    {
                        debug("QMsgStateMgr.writeSyncEvents: writing: " +
                            newEvt);
                    }
                    m_reg.getLogManager().tryAddEvent(newEvt, false);
                    // The size added is the event's memsize, not a measured on-disk length.
                    totsize += newEvt.memsize();
                }
                // After this, a later sync will not rewrite these moves again. The finally blocks
                // in moveMsg and moveMsgToTopic then remove keys that are already gone, which has
                // no effect.
                m_movesInProgess.clear();
            }
        }
        return (totsize);
    }

    /**
     * Removing a tracking number that is not present does nothing.
     */
    public void removeInDoubtMsg(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            m_inDoubtList.remove(tracking);
        }
    }

    public void addInDoubtMsg(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            // The value duplicates the key, so the table works as a set. Adding the same number
            // twice keeps one entry.
            m_inDoubtList.put(tracking, new Long(tracking));
        }
    }

    public boolean isMsgInDoubt(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            return (m_inDoubtList.containsKey(tracking));
        }
    }

    /**
     * Builds at most one InDoubtQMsgReenqueueEvt for the whole batch, created on the first
     * JMS-persistent message. Its replicate-only companion collects the tracking numbers of
     * persistent messages flagged non-persistent-replicated, and the main event takes the rest.
     * Non-persistent messages are only grouped. Each group is handed to the reenqueuer if one is
     * given, otherwise restored synchronously here.
     */
    public void restoreXOnceMsgsToQueues(List toRestore,
                                         boolean sync,
                                         IReenqueuer reenqueuer) throws EAsyncOpNotSupported
    {
        // map <String,Vector<Msgs>> keyed by Queue name
        HashMap reenqueueTable = new HashMap();

        InDoubtQMsgReenqueueEvt idmrEvt = null;

        // this interface generates one log message to be replicated;
        // the msgs are grouped by queue name before reenqueueing.
        for (int i=0; i < toRestore.size(); i++)
        {
            IMgram qMsg = (IMgram)toRestore.get(i);
            // If a tracker still exists for the message, its receiver id is reset to 0.
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(qMsg.getGuarenteedTrackingNum());
            if (tracker != null)
                tracker.setReceiverId((long)0);
            if (qMsg.isJMSPersistent())
            {
                if (idmrEvt == null)
                {
                    idmrEvt = new InDoubtQMsgReenqueueEvt();
                    idmrEvt.setReplOnlyEvt(new InDoubtQMsgReenqueueEvt());
                    ((LogEvent)idmrEvt.getReplOnlyEvt()).setReplicateOnly(true);
                }
                if (qMsg.isNonPersistentReplicated())
                    ((InDoubtQMsgReenqueueEvt)idmrEvt.getReplOnlyEvt()).addTracking(qMsg.
                                                                        getGuarenteedTrackingNum());
                else
                	idmrEvt.addTracking(qMsg.getGuarenteedTrackingNum());
            }

            // Groups by local queue name. A HashMap has no set order, so which found queue gets
            // the event first is unspecified.
            Vector msgs = (Vector)reenqueueTable.get(qMsg.getBrokerHandle()
                                                         .getLocalQueueName());
            if (msgs == null)
            {
                msgs = new Vector();
                reenqueueTable.put(qMsg.getBrokerHandle().getLocalQueueName(),
                                   msgs);
            }
            msgs.add(qMsg);
        }

        Iterator queues = reenqueueTable.keySet().iterator();
        while (queues.hasNext())
        {
            String qName = (String)queues.next();

            Vector qMsgs = (Vector)reenqueueTable.get(qName);
            // A queue that is not found is skipped with its messages, and the event stays pending
            // for the next queue that is found.
            IAgentQueue q = m_reg.getQueueProc().getAgentQueue(qName);

            if (q != null)
            {
                if (DEBUG)
                    debug(this + " Restoring " + qMsgs.size() +
                          " Queue Msgs to " + q.getQueueName() +
                          " sync=" + sync);

                if (reenqueuer != null)
                    reenqueuer.notifyReenqueue(q, qMsgs, sync, idmrEvt);
                else
                {
                    // With no reenqueuer, a non-sync request throws here. Groups already handled
                    // before that point stay restored.
                    if (!sync)
                        throw new EAsyncOpNotSupported("Async reenqueue to " +
                                                       qName +
                                                   " not supported with out reenqueuer thread.");
                    restoreXOnceMsgsToQueue(q, qMsgs, idmrEvt);
                }

                // The event is cleared once it is handed on with the first queue found, so later
                // queues are reenqueued with a null event and log nothing.
                idmrEvt = null;
            }
        }
    }

    /**
     * The event, if any, is added to the log before the messages are restored. Messages for the
     * queue named SonicMQ.routingQueue are rerouted through the remote broker helper, and all
     * other queues take them back through restore.
     */
    public void restoreXOnceMsgsToQueue(IAgentQueue q,
                                        Vector msgsParam,
                                        LogEvent idmrEvt)
    {
        Vector msgs = msgsParam;
        if (idmrEvt != null)
        {
            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(idmrEvt,
                                                                        false);
        }
        
        if(q.getQueueName().equals("SonicMQ.routingQueue"))
        {
        	RemoteBrokerHelper rbh = AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper();
        	rbh.rerouteUnacknowledged(msgs.elements());
        }
        else
        {
        	q.restore(msgs.elements(), true, true);
        }
        msgs = null;
    }

    /**
     * moveMsg 
     * 1) Create a new tracking number
     * 2) Create a tracker that corresponds to this message/dest_queue/tracking_id
     * 3) Flush to log a QueueMsgMoveEvt (logmgr.addevt & waitforflush).
     * 4) Acknowledge msg on old tracker if any
     */                                    
    public void moveMsg(IMgram msg, boolean flush, String newQueueName, boolean delete, boolean isTempQueue) 
    		throws InterruptedException 
    {
        if (msg.isJMSPersistent())
        {
        	// Without delete, the old tracking is 0, so the move event names no source message and
        	// nothing is acknowledged later.
        	long oldTracking = (delete==false)?0:msg.getGuarenteedTrackingNum();
            QueueMsgMoveEvt evt = new QueueMsgMoveEvt(newQueueName, msg, oldTracking, isTempQueue);
            // Registered before logging, so a writeSyncEvents running between addEvent and the
            // flush rewrites this move as a SyncQueueMsgMoveEvt.
            m_movesInProgess.put(evt, evt);
            try
            {
                m_reg.getLogManager().addEvent(evt, true);
                // The new tracking number is the low 48 bits of the log sequence number; for
                // example, 0x0001000000000005 gives 5.
                long tracking = evt.getSeqNo() & 0x0000FFFFFFFFFFFFL;

                if (DEBUG)
                    debug("In moveMsg for persistent msg oldTracking= " +
                          oldTracking + " newTracking= " + tracking);

                AgentQueueMsgTracker tracker = null;
                try
                {
                    // A duplicate key is only logged as a warning and the move continues, leaving
                    // tracker null.
                    tracker = new AgentQueueMsgTracker(tracking, msg, newQueueName, oldTracking);
                    tracker.setTemporary(isTempQueue);
                } catch (EDuplicateKey e)
                {
                    BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR010") +
                                         tracking, e, Config.WARNING);
                }

                // Waiting for the flush first means the old message is acknowledged or deleted
                // only after the move record is flushed.
                m_reg.getLogManager().waitForFlush(evt);
                moveRecordedLogEvent(delete, flush, oldTracking);
            } finally
            {   
            	// if any exceptions get thrown the msg move is removed from
            	// the moves in progress table
                m_movesInProgess.remove(evt);
            }
        } else if (delete)
        {
        	// A non-persistent message logs no move. With delete it is only removed from the
        	// saver, and without delete nothing happens.
        	long oldTracking = msg.getGuarenteedTrackingNum();
            if (DEBUG)
                debug("In moveMsg for nonpersistent msg oldTracking= " + oldTracking);

            deleteFromDbAndFlush(oldTracking);
        }
    }

    public void moveMsgToTopic(IMgram msg, 
    						   GuarMsgEvt newGuarEvt, 
    						   boolean flush,
    						   boolean delete)
            throws InterruptedException
    {
  	
        // Stays null when newGuarEvt is null; then no move is logged and only the old message is
        // handled.
        QueueMsgMoveToTopicEvt evt = null; //for non persistent only delete with flush remains

        if (msg.isJMSPersistent())
        {
        	long oldTracking = (delete==false)?0:msg.getGuarenteedTrackingNum();
        	if(newGuarEvt != null)
        	{
	            evt = new QueueMsgMoveToTopicEvt(newGuarEvt, oldTracking);
	            m_movesInProgess.put(evt, evt);
        	}
            try
            {
            	if(newGuarEvt != null)
            	{
	                m_reg.getLogManager().addEvent(evt, true);
	                long tracking = evt.getSeqNo() & 0x0000FFFFFFFFFFFFL;
	
	                if (DEBUG)
	                    debug("In moveMsgToTopic for persistent msg oldTracking= " +
	                          oldTracking + " newTracking= " + tracking);
	
	                // The new tracker is created after the event is added but before waiting for
	                // its flush.
	                newGuarEvt.createTracker();
	                m_reg.getLogManager().waitForFlush(evt);
                }
                
                moveRecordedLogEvent(delete, flush, oldTracking);
            } finally
            {
            	// Guarded to match the put, which only happens when an event was created.
            	if(newGuarEvt != null)
            		m_movesInProgess.remove(evt);
            }
        } else if (delete)
        {
            long oldTracking = msg.getGuarenteedTrackingNum();        
            if (DEBUG)
                debug("In moveMsgToTopic for nonpersistent msg oldTracking= " + oldTracking);
            deleteFromDbAndFlush(oldTracking);
        }
        
    }
    
    /**
     * deleteFromDbAndFlush 
     * deletes a msg from the queue msg saver and flushes the saver.
     */
    private void deleteFromDbAndFlush(long oldTracking)
    {
        // Deletes and then waits on a saver flush. An interrupt ends that wait without being
        // rethrown.
        m_qMsgSaver.deleteMsg(oldTracking, false);
        try{m_qMsgSaver.flush();}catch(InterruptedException e){}
    }

    /**
     * moveRecordedLogEvent  
     * if delete is set:
     * 1) acknowledges the existing old tracker
     * 2) if there is no such tracker, deletes the msg from the queue msg saver.
     */
    private void moveRecordedLogEvent(boolean delete, boolean flush, long oldTracking)
    {      
        // When delete is false, nothing is done.
        if (delete)
        {
            AgentQueueMsgTracker oldTracker = null;
            try
            {
                oldTracker = getTracker(oldTracking);
                // An existing tracker is acknowledged with the caller's flush flag. With no
                // tracker, the message is deleted from the saver directly, passing true.
                oldTracker.acknowledged(null, flush);
            } catch (ETrackingNumNotFound ex)
            {
                m_qMsgSaver.deleteMsg(oldTracking, true);
            }
        }
    }
    
    /**
     * A second listener for the same tracking number replaces the first.
     */
    public void addPendingAckedMsg(long tracking, IQMsgStateListener listener)
    {
    	m_pendingAckList.put(new Long(tracking), listener);
    }
    
    public void msgAcknowledged(long tracking)
    {
    	// Removing the entry first makes each registered listener fire at most once. Unknown
    	// tracking numbers are ignored.
    	IQMsgStateListener listener = (IQMsgStateListener) m_pendingAckList.remove(new Long(tracking));
    	
    	if(listener != null)
    		listener.onMsgAcknowledged(tracking);
    }

    class QSyncSizeThread extends DebugThread
    {
        private boolean m_startSave = false;

        private boolean m_saving = false;

        QSyncSizeThread()
        {
            super("QSyncSizeThread");
        }

        /**
         * Ignored while a save is running. Several calls before the thread wakes merge into one
         * save.
         */
        synchronized void startSave()
        {
            if (!m_saving)
            {
                m_startSave = true;
                notifyAll();
            }
        }

        /**
         * Clearing m_saving marks the previous save as finished. The start flag is consumed before
         * the next save begins.
         */
        synchronized void waitForStart() throws InterruptedException
        {
            m_saving = false;
            while (!m_startSave)
                wait();
            m_startSave = false;
            m_saving = true;
        }

        @Override
        public void threadMain() throws InterruptedException
        {
            if (DEBUG)
                debug("Starting");
            try
            {
                while (!Broker.exiting && !this.isInterrupted())
                {
                    waitForStart();
                    if (DEBUG)
                        debug("Before save; Estimated SyncSize= " +
                              QMsgStateMgr.this.getEstimatedSyncSize());
                    // Forces a queue save, then flushes the queue msg saver, both on this thread.
                    m_reg.getQueueProc().forcedSave();
                    m_reg.getQueueMsgSaver().flush();
                    if (DEBUG)
                        debug("After save; Estimated SyncSize= " +
                              QMsgStateMgr.this.getEstimatedSyncSize());
                }
            } catch (InterruptedException ie)
            {
                // Interruption during broker exit ends the thread quietly; at any other time it is
                // rethrown.
                if (!Broker.exiting)
                    throw ie;
            } finally
            {
                if (DEBUG)
                    debug("threadMain: thread exiting, broker exiting = " +
                          Broker.exiting);
            }
        }
    }
}
