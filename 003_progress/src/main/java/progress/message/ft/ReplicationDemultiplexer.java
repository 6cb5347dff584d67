package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.EOLEvent;
import progress.message.broker.IPubSubDeleteTracker;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.ISaverPostProcessor;
import progress.message.broker.IStateListener;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.broker.MsgSaver;
import progress.message.broker.MsgSaverOp;
import progress.message.broker.NullSaverPostProcessor;
import progress.message.broker.QMsgSaverOp;
import progress.message.broker.QueueMsgSaver;
import progress.message.broker.SyncpointLoc;
import progress.message.broker.prAccessor;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.gr.RouteSaver;
import progress.message.gr.RouteSaverOp;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.QueueLimiter;

public class ReplicationDemultiplexer extends DebugObject implements IStateListener
{
    /**
     * Created on demand by getInboundQueue. startThread discards it when restarting after a stop,
     * so the new thread starts from an empty queue.
     */
    private PriorityQueue m_inboundQueue;
    private Object m_inboundQueueSyncObject = new Object(); //sync object to lazy instantiate m_inboundQueue
    /**
     * Debug counters for processInboundQueue. They are only updated when debug flag 64 is set, and
     * they are reset after every 10000 operations.
     */
    private long m_inboundQOps;
    private long m_maxIBOps = 0;
    /**
     * Bounded queue of LogEvents, filled by RecoveryThreadEventProcessor and by the notification
     * queued at SYNC_BEGIN. stopThread sets it to null after a STANDALONE stop, and no code in
     * this class assigns it again.
     */
    private EventQueue m_eventQueue;

    private Thread m_demuxThread;
    /**
     * Volatile because stopThread writes it under the object lock while DemuxThread reads it
     * without a lock between items. It starts true so that the first startThread call launches the
     * thread.
     */
    private volatile boolean m_stopped  = true;

    private ReplicationManager m_replMgr = null;
    private TxnFileReplicationMgr m_txnFileReplicationMgr = null;
    private AgentRegistrar m_reg = null;
    private LogManager m_logMgr = null;
    private MsgSaver m_msgSaver = null;
    private QueueMsgSaver m_qmsgSaver = null;
    private RouteSaver m_routeSaver = null;

    //members used while processing SyncpointLocs
    private long m_lastSyncBeginSeqNo = -1;
    /**
     * A value of -1 means no SYNC_END has been recorded since the last endSyncpoint. endSyncpoint
     * flushes and writes the syncpoint only when this is set and m_gotSyncBegin is true.
     */
    private long m_lastSyncEndSeqNo = -1;
    private boolean m_gotSyncBegin = false;
    /**
     * Queued on the event queue at SYNC_BEGIN. endSyncpoint blocks in its waitForRedo before
     * waiting for the log flush.
     */
    private NotifyOnRedoEvt m_syncBeginFlushedEvt = null;
    /**
     * False until the first syncpoint has been written. While it is false, handleStateEvent
     * promotes the log syncpoint at SYNC_END and endSyncpoint does not. Once it is true, the roles
     * swap.
     */
    private boolean m_initialSyncpointCompleted = false;
    /**
     * Swapped between the recovery controller and a RecoveryThreadEventProcessor by the two setup
     * methods.
     */
    private IFTEventProcessor m_eventProcessor = null;
    /**
     * Held while the setup methods swap m_eventProcessor and while addEvent and updateFTMetaState
     * run, so neither call sees the processor change partway through.
     */
    private Object m_stateSwitchSyncObj = new Object();

    private StandbyDBQMsgs m_standbyDBQMsgs = null;
    private IPubSubDeleteTracker m_pubSubDeleteTracker = null;
    private DynamicSyncRecoveryController m_dsRecoveryController = null;

    /**
     * Syncpoint location captured when SYNC_END is handled, then written to the standby database
     * by endSyncpoint.
     */
    private SyncpointLoc m_lastKnownGoodSP = null;
    /**
     * Running total of memsize for non-persistent replicated events since the last forced log
     * flush. It is reset to 0 when it passes Config.LOG_BLOCK_SIZE or by
     * setupStandbySyncProcessing.
     */
    private int m_size = 0;
    
    
    /**
     * Registers for broker state changes first, and any exception from that registration is
     * swallowed so construction continues. The log manager is not fetched here but on the first
     * startThread.
     */
    public ReplicationDemultiplexer(ReplicationManager mgr)
    {
        super(DebugState.GLOBAL_DEBUG_ON?"ReplicationDemultiplexer":null);

        try
        {
            BrokerStateManager.getBrokerStateManager().registerListener(this);
        }
        catch (Exception e)
        {
            //ignored
        }
        m_replMgr = mgr;
        m_txnFileReplicationMgr = m_replMgr.getTxnFileReplicationMgr();
        // The limiter's capacity is counted in the same units as LogEvent.memsize, because
        // EventQueue adds and subtracts memsize values against it.
        m_eventQueue = new EventQueue(Config.LOG_QUEUE_SIZE);
        m_reg = AgentRegistrar.getAgentRegistrar();
        m_msgSaver = m_reg.getMsgSaver();
        m_qmsgSaver = m_reg.getQueueMsgSaver();
        m_routeSaver = m_reg.getRouterManager().getRouteForwarder().getRouteSaver();
        
        // The controller shares this event queue and becomes the event processor in STANDBY_SYNC.
        m_dsRecoveryController = new DynamicSyncRecoveryController(m_eventQueue, m_replMgr);
    }

    //lazy instantiate the queue so that it doesn't use up a little bit of memory when not needed.
    private PriorityQueue getInboundQueue()
    {
        //the lock guards against concurrent creation of the queue
        synchronized(m_inboundQueueSyncObject)
        {
            // The null check and creation happen under m_inboundQueueSyncObject, so two callers
            // cannot each create a queue and lose items put in the other.
            if (m_inboundQueue == null)
                m_inboundQueue = new PriorityQueue(1);
        }

        return m_inboundQueue;
    }

    /**
     * Takes the next inbound item, blocking until one arrives. DemuxThread treats a null result as
     * the queue having been cancelled by stopThread.
     */
    public Object dequeueWaitInboundQueue() throws InterruptedException
    {
        PriorityQueue pq = getInboundQueue();  //make sure it is created
        Object obj = null;

        synchronized(pq)
        {
            obj = pq.dequeueWait();
            // Statistics are updated under the same queue monitor as enqueueInboundQueue, so the
            // debug counters are never changed by two threads at once.
            processInboundQueue(pq);
        }

        return obj;
    }

    public void enqueueInboundQueue(Object obj, int prio)
    {
        // Going through getInboundQueue means a queue discarded by startThread is recreated by the
        // first enqueue after a restart.
        PriorityQueue pq = getInboundQueue(); //make sure it is created
        synchronized(pq)
        {
            pq.enqueue(obj, prio);
            processInboundQueue(pq);
        }
    }

    /**
     * Samples queue depth only when debug flag 64 is set. It keeps the peak depth in m_maxIBOps,
     * and on every 10000th operation it logs the current and peak counts and then resets both
     * counters.
     */
    private void processInboundQueue(PriorityQueue pq)
    {
        //debug info for inboundQueue
        if (checkDebugFlags(64))
        {
            m_inboundQOps++;
            int qsize = pq.getEnqueued();

            if (qsize > m_maxIBOps)
                m_maxIBOps = qsize;

            if (m_inboundQOps % 10000 == 0)
            {
                debug("m_inboundQueue Currentcount= " + qsize + " maxCt= " + m_maxIBOps);
                m_maxIBOps = 0;
                m_inboundQOps = 0;
            }
        }
    }

    /**
     * Every inbound item is cast to IMgram. Mgrams of any type other than the three handled are
     * acknowledged at once so their tracking numbers still complete.
     */
    private void handleInfoObject(Object infoObject) throws InterruptedException, IOException
    {
        IMgram m = (IMgram) infoObject;

        switch (m.getType())
        {
            case 24: // state event
                handleStateEvent(m.getStateEventHandle().getStateEvent(), m.getGuarenteedTrackingNum());
                break;

            case 25: // operation
                handleOperation(m);                
                break;

            case 29: // saver op
                enqueueSaverOp(m);
                break;
                
            default:
            {
                // any other mgram is just acknowledged
                m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
            }
        }
    }

    /**
     * Type 22 reflection operations are executed and then acknowledged. Type 23 operations are
     * dispatched on a subtype byte read from the payload, and other operation types take no
     * action. The checked exceptions caught at the end are printed and swallowed, so DemuxThread
     * continues with the next item. InterruptedException propagates to end the thread.
     */
    private void handleOperation(IMgram m) throws InterruptedException, IOException
    {
        try
        {
            int type = m.getOperationHandle().getOperationType();
            switch (type)
            {
                case 22: // reflection operation
                    FTReflectionOperation op = FTMgramFactory.createReflectionOperation(m);
                    op.execute();
                    m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
                    break;

                case 23: // FT data operation, dispatched on its subtype
                    DataInput di = m.getPayloadInputStreamHandle();
                    // The header byte is read and discarded only to move the stream to the subtype
                    // byte.
                    di.readByte(); // header value
                    byte subType = di.readByte();

                    switch (subType)
                    {                                                
                        case FTMgramFactory.END_SYNCPOINT: // syncpoint
                            // endSyncpoint finishes writing the syncpoint before
                            // onSyncpointComplete runs and before the acknowledgement is sent.
                            endSyncpoint();
                            m_replMgr.onSyncpointComplete();
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
                            break;
                            
                        case FTMgramFactory.REPLICATE_TXN_MGRAM: // replicated txn
                        {
                            // After the subtype, the payload holds an int tid and a short flags.
                            // No acknowledgement is sent here: the mgram and its tracking number
                            // go to the replication manager.
                            int tid = di.readInt();
                            short flags = di.readShort();
                            m_replMgr.handleReplicateTxnMgram(tid, flags, m);
                            break;
                        }

                        case FTMgramFactory.USERIDMAPPING_SYNC_OP:
                        {
                            if (DEBUG)
                                debug("Received FTMgramFactory.USERIDMAPPING_SYNC_OP mgram");

                            UserIDMappingSyncOp userIdMappingSyncOp = new UserIDMappingSyncOp(di);
                            // The tracking number travels with the op to the replication manager
                            // instead of being acknowledged here.
                            userIdMappingSyncOp.setGuarTrackingNum(m.getGuarenteedTrackingNum());
                            m_replMgr.handleUserIDMappingSyncOp(userIdMappingSyncOp);
                            break;
                        }

                        case FTMgramFactory.SUBSCRIPTION_SYNC_OP:
                        {
                            if (DEBUG)
                                debug("Received FTMgramFactory.SUBSCRIPTION_SYNC_OP mgram");

                            SubscriptionSyncOp subSyncOp = new SubscriptionSyncOp(di, m);
                            subSyncOp.setGuarTrackingNum(m.getGuarenteedTrackingNum());
                            //execute could add stuff to the recovery queue
                            subSyncOp.execute(m_eventProcessor);
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());

                            if (subSyncOp.isLastChunk())
                            {
                                if (DEBUG)
                                    debug("Processed last chunk for SUBSCRIPTION_SYNC_OP");
                                    
                                m_replMgr.setDynamicSyncStatus(DynamicSyncManager.SUB_SYNC_DONE);
                            }
                            break;
                        }

                        case FTMgramFactory.TXN_SYNC_COMPLETE_OP: // txn sync complete
                        {
                            m_replMgr.handleTxnSyncCompleteOp();
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
                            break;
                        }

                        case FTMgramFactory.REPLICATE_DUR_MGRAM_OP:
                        {
                            if (DEBUG)
                                debug("Received dynamically sync'd replicated mgrams");

                            // Acknowledged before the save. The mgram list comes from the
                            // operation handle, while only the lastChunk flag is read from the
                            // payload stream.
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());

                            LinkedList list = m.getOperationHandle().getMgramList();
                            boolean lastChunk = di.readBoolean();
                            
                            // A null or empty list skips the save, but the lastChunk flag is still
                            // honoured below.
                            if (list != null && !list.isEmpty())
                                m_msgSaver.saveReplicatedMsgs(list, m.getOperationHandle().getMgramListMemoryLength());

                            if (lastChunk)
                            {
                                // The message saver is flushed before DUR_MSG_SYNC_DONE is set, so
                                // every replicated chunk has been flushed when the status changes.
                                m_msgSaver.flush();
                                m_replMgr.setDynamicSyncStatus(DynamicSyncManager.DUR_MSG_SYNC_DONE);
                            }
                            break;
                        }

                        case FTMgramFactory.REPLICATE_DUP_DETECT_OP: // dup detect data
                        {
                            //let the leader go on it's way
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
                            
                            // The start time is taken only under DEBUG, for the timing message at
                            // the end of this case.
                            long time = 0;
                            if (DEBUG)
                                time = System.currentTimeMillis();

                            // The payload holds a boolean lastChunk, an int count, and then count
                            // records. With a count of 3, three records are read into dataList and
                            // written in a single writeDupDetectData call. A count of 0 or less
                            // reads nothing, and only lastChunk is processed.
                            boolean lastChunk = di.readBoolean();
                            int size = di.readInt();
                            if (size > 0)
                            {
                                ArrayList dataList = new ArrayList();
                                try
                                {
                                    NoDupDetectDbConnection ndd = NoDupDetectDb.getConnection();
                                    for (int count = 0; count < size; count++)
                                    {
                                        IDbDupDetectData data = FTMgramFactory.getDupDetectData(di);
                                        dataList.add(data);                                                                                                           
                                    }

                                    ndd.writeDupDetectData(dataList);
                                }
                                catch(EDatabaseException e)
                                {
                                   try
                                   {
                                       // A database failure aborts the broker. If the abort throws
                                       // EBrokerAborted, the method returns without setting the
                                       // sync status or firing the callback. If the abort returns
                                       // normally, processing continues with lastChunk.
                                       BrokerComponent.getBrokerComponent().
                                              abort(prAccessor.getString(prAccessor.getString("DUP_DETECT_ERROR")), e, BrokerComponent.STOP_NORMAL);
                                   }
                                   catch (EBrokerAborted eba)
                                   {
                                       //broker exiting.
                                       return;
                                   }
                                }
                            }

                            if (lastChunk)
                            {
                                m_replMgr.setDynamicSyncStatus(DynamicSyncManager.DUP_DET_SYNC_DONE);
                            }
                            
                            if (CALLBACK)
                                callback("Processed Dup Detect Op", CallbackConstants.DupDetectDynSyncer_PROCESSED_DUP_DETECT_OP, null);

                            if (DEBUG)
                                debug("Total Time for dup detect op: " + (System.currentTimeMillis() - time));

                            break;
                        }

                        case FTMgramFactory.RBREGISTRY_SYNC_OP:
                        {
                            if (DEBUG)
                                debug("Received FTMgramFactory.RBREGISTRY_SYNC_OP mgram");

                            RBRegistrySyncOp rbRegistrySyncOp = new RBRegistrySyncOp(di);
                            // Like the user id mapping op, this op carries its tracking number to
                            // the replication manager and is not acknowledged here.
                            rbRegistrySyncOp.setGuarTrackingNum(m.getGuarenteedTrackingNum());

                            m_replMgr.handleRBRegistrySyncOp(rbRegistrySyncOp);            

                            if (CALLBACK)
                                callback("Processed RBRegsitry Op", CallbackConstants.DynamicSyncManager_PROCESSED_RBREGISTRY_OP, null);
                            break;
                        }

                        case FTMgramFactory.ROUTEINFOS_SYNC_OP:
                        {
                            if (DEBUG)
                                debug("Received FTMgramFactory.ROUTEINFOS_SYNC_OP mgram");
                            
                            DynamicSyncRoutesSaveOp dynSyncRSOp = new DynamicSyncRoutesSaveOp(di);
                            // Enqueued without waiting on the route saver's limiter. The
                            // acknowledgement follows the enqueue, not the save.
                            m_routeSaver.enqueueNoLimiterWait(dynSyncRSOp);
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());

                            if (CALLBACK)
                                callback("Processed Route Info Op", CallbackConstants.DynamicSyncManager_PROCESSED_ROUTE_INFO_OP, null);                            
                            break;
                        }
                        
                        case FTMgramFactory.QUEUE_DYNAMIC_SYNC_DONE_OP: // quasi dynamic sync complete
                        {
                            m_replMgr.acknowledge(m.getGuarenteedTrackingNum());
                            // The last tracking number is read from the payload after the
                            // acknowledgement has been sent.
                            long lastTracking = di.readLong();
                            m_replMgr.completeQDynamicSync(lastTracking);
                            break;
                        }
                        //unknown subtype
                        default :
                            // Unknown subtypes are neither acted on nor acknowledged.
                            break;
                    }
                    
                    break;
            }
                            
        }
        catch (IOException e)
        {
            e.printStackTrace();            
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            // NoSuchMethodException is printed only under DEBUG. The other caught exceptions are
            // always printed.
            if (DEBUG)
                e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current SP ID value to the Standby Db.
     */
    private void endSyncpoint() throws InterruptedException, IOException
    {   
        // Does the work only if both a SYNC_BEGIN and a SYNC_END were seen. The order is: wait for
        // the notification queued at SYNC_BEGIN, wait for the log to flush through the SYNC_END
        // sequence number, and only then write the syncpoint. On the first pass, handleStateEvent
        // has already promoted the log syncpoint, so this pass only sets
        // m_initialSyncpointCompleted. Later passes promote here, after the database write.
        if (m_lastSyncEndSeqNo != -1 && m_gotSyncBegin)
        {
            m_logMgr.beginFlush();
            m_syncBeginFlushedEvt.waitForRedo();

            m_logMgr.waitForFlush(m_lastSyncEndSeqNo);

            //write SP to the Broker Db
            //must now be called after flush of the Log
            m_reg.writeSyncSubscriptionsStandby(m_lastKnownGoodSP);
            if (checkDebugFlags(32))
                debug("endSyncpoint: Wrote syncpoint to Db; " + m_lastKnownGoodSP);
                
            if (m_initialSyncpointCompleted)
            {
            	//promote the current syncpointloc in the log
                m_logMgr.endSyncpoint();

                if (checkDebugFlags(32))
                	debug("endSyncpoint: promoted current syncpointLoc in log; " + 
                		 m_lastKnownGoodSP + " " + m_logMgr.getLastSyncsize());
            }
            else
            {
                //don't promote the log
                m_initialSyncpointCompleted = true; //now enable promotions on the next pass
                    if (checkDebugFlags(32))
                        debug("endSyncpoint: setting m_initialSPcompleted=TRUE; lastGoodSP= " + m_lastKnownGoodSP);
            }
        }

        // Reset whether or not the work ran, so the next syncpoint needs a fresh begin and end. An
        // END_SYNCPOINT without that pair does nothing else.
        m_gotSyncBegin = false;
        m_lastSyncEndSeqNo = -1;
        m_syncBeginFlushedEvt = null;
    }
        
    /**
     * Save, delete and route ops are acknowledged at once and get a NullSaverPostProcessor. Commit
     * ops are acknowledged by AckPostProcessor only after the saver has processed them. Op types
     * not listed take no action and are not acknowledged.
     */
    private void enqueueSaverOp(IMgram m)
    {
        IReplicateableSaverOp op = (IReplicateableSaverOp) m.getSaverOpHandle().getSaverOp();
        long tracking = m.getGuarenteedTrackingNum();

        switch (op.getType())
        {
        	
            case IReplicateableSaverOp.QMSGSAVEOP:         
            case IReplicateableSaverOp.DBQMSGSAVEOP:
            {
                //direct to sync msgs table
                m_replMgr.acknowledge(tracking);

                QMsgSaverOp qmsgSaverOp = (QMsgSaverOp) op;
                // The op's tracking is recorded in the standby set before the save is enqueued.
                // The matching delete ops remove it with deleteReplicated.
                m_standbyDBQMsgs.add(qmsgSaverOp.getTracking());
                qmsgSaverOp.setPostProcessor(new NullSaverPostProcessor());

                m_qmsgSaver.enqueue((QMsgSaverOp)op);  
                break;
            }

            case IReplicateableSaverOp.QMSGDELETEOP:         
            case IReplicateableSaverOp.DBQMSGDELETEOP:
            {
                //direct to sync msgs table; remove from standbyDB
                m_replMgr.acknowledge(tracking);

                QMsgSaverOp qmsgSaverOp = (QMsgSaverOp) op;
                m_standbyDBQMsgs.deleteReplicated(qmsgSaverOp.getTracking());

                qmsgSaverOp.setPostProcessor(new NullSaverPostProcessor());
                m_qmsgSaver.enqueue((QMsgSaverOp)op);
                break;
            }
            case IReplicateableSaverOp.QMSGCOMMITOP:
            {
                //direct to commit table; acknowledged once saved
                QMsgSaverOp qcommitOp = (QMsgSaverOp) op;

                // Commit ops get the acknowledgement as their post-processor, so the tracking
                // number completes only after the commit is saved.
                qcommitOp.setPostProcessor(new AckPostProcessor(m_replMgr, tracking));
                m_qmsgSaver.enqueue(qcommitOp);
                break;
            }

            case IReplicateableSaverOp.MSGSAVEOP:
            case IReplicateableSaverOp.MSGDELETEALLOP:
            case IReplicateableSaverOp.MSGDELETEOP:
            case IReplicateableSaverOp.MSGUPDATEREDELIVERYOP:
            case IReplicateableSaverOp.MSGDURABLEOP:
            case IReplicateableSaverOp.DURABLEMSGTRIMOP:
            {
                //direct to sync msgs table; the FTMetaState is updated here
                //rather than in a postprocessor

                m_replMgr.acknowledge(tracking);
                MsgSaverOp msgSaverOp = (MsgSaverOp) op;
       
                // Message deletes are also reported to the pub/sub delete tracker, using the
                // client id and subject ack details taken from the delete op.
                if (op.getType() == IReplicateableSaverOp.MSGDELETEOP) // message delete
                {
                    long clientId = ((MsgSaver.MsgDeleteOp)msgSaverOp).getClientId();
                    boolean subjectAck = ((MsgSaver.MsgDeleteOp)msgSaverOp).isSubjectAck();
                    short subjectTracking = ((MsgSaver.MsgDeleteOp)msgSaverOp).getSubjectTracking();
           
                    m_pubSubDeleteTracker.msgDelete(clientId, msgSaverOp.getMessageId(), subjectAck, subjectTracking, false);
                }
           
                msgSaverOp.setPostProcessor(new NullSaverPostProcessor());
                m_msgSaver.enqueue(msgSaverOp, op.memsize());
                // The FTMetaState update runs after the enqueue and under m_stateSwitchSyncObj. If
                // interrupted, the interrupt flag is restored and the method returns, with the op
                // already enqueued and acknowledged.
                if (msgSaverOp.hasFTMetaState())
                {
                    synchronized(m_stateSwitchSyncObj)
                    {
                        try
                        {
                            msgSaverOp.updateFTMetaState(m_eventProcessor);
                        }
                        catch (InterruptedException e)
                        {
                            Thread.currentThread().interrupt();  // restore interrupt status  
                            return;
                        }
                    }
                }
                break;
            }
            case IReplicateableSaverOp.MSGCOMMITOP:
            {
                //direct to commit table; acknowledged once saved
                MsgSaverOp commitOp = (MsgSaverOp) op;

                commitOp.setPostProcessor(new AckPostProcessor(m_replMgr, tracking));
                m_msgSaver.enqueue(commitOp, op.memsize());
                break;
            }

            case IReplicateableSaverOp.ROUTESAVEOP:
            case IReplicateableSaverOp.ROUTEDELETEOP:
            {
                //routes forwarder to sync table
                m_replMgr.acknowledge(tracking);

                RouteSaverOp routeSaverOp = (RouteSaverOp)op;
                m_routeSaver.enqueue(routeSaverOp);
                break;
            }
            default : break;
        }
    }

    /**
     * Stores the replication manager and one tracking number. The saver calls doPostProcessing
     * after the op is processed, and that is the only place the number is acknowledged.
     */
    private static class AckPostProcessor implements ISaverPostProcessor
        {        
            private ReplicationManager m_replMgr;
            private long m_tracking;

            //acknowledges the tracking number once the op has been saved
            AckPostProcessor(ReplicationManager replMgr, long tracking)    
            {
                m_replMgr = replMgr;
                m_tracking = tracking;
            }

            public void doPostProcessing() throws InterruptedException
            {
                m_replMgr.acknowledge(m_tracking);
            }
        }

    /**
     * Every event first goes to the current processor under the state switch lock, then the
     * SYNC_BEGIN and SYNC_END types update the syncpoint fields. For example, SYNC_BEGIN with
     * seqNo 100 sets m_gotSyncBegin and queues a notification. SYNC_END with seqNo 180 then waits
     * for the log flush through 100, records the syncpoint location and sets m_lastSyncEndSeqNo to
     * 180. The later END_SYNCPOINT waits through 180 and writes it.
     */
    private void handleStateEvent(IStateEvent e, long trackingNum) throws InterruptedException
    {
        if (DEBUG)
            debug("Handling StateEvent: " + e + " Tracking number: " + trackingNum);

        //this can block on enqueue if the queue is full - but unlikely
        synchronized(m_stateSwitchSyncObj)
        {
            m_eventProcessor.addEvent(e, trackingNum);
        }

        //pattern used to restore syncpointLocs
        if (e.type() == LogEvent.SYNC_END_TYPE) // sync end
        {
            if (m_gotSyncBegin)
            {
                //wait until the m_lastSyncBeginSeqNo has been flushed
                m_logMgr.beginFlush();
                // The wait is for the SYNC_BEGIN sequence number, not the SYNC_END one.
                // endSyncpoint waits for the SYNC_END number later.
                m_logMgr.waitForFlush(m_lastSyncBeginSeqNo);

                if (!m_initialSyncpointCompleted)
                {
                    //promote the current syncpointloc in the log
                    m_lastKnownGoodSP = m_logMgr.endSyncpoint();
                    if (checkDebugFlags(32))
                        debug("handleStateEvent: processing SYNC_END event; promoted current syncpointLoc in log; " +
                             m_lastKnownGoodSP);
                }
                else
                {
                    //only remember the current syncpointloc
                    m_lastKnownGoodSP = m_logMgr.getSyncpointLoc();

                    if (checkDebugFlags(32))
                        debug("handleStateEvent: processing SYNC_END event; current syncpointLoc= " + m_lastKnownGoodSP);
                }

                //set to the last sync_end
                m_lastSyncEndSeqNo = e.getSeqNo();
            }
        }

        if (e.type() == LogEvent.SYNC_BEGIN_TYPE) // sync begin
        {
            // A new notification is made for each SYNC_BEGIN, so a second begin before an end
            // replaces both the pending notification and the begin sequence number.
            m_syncBeginFlushedEvt = new NotifyOnRedoEvt();
            m_gotSyncBegin = true;

            //endSyncpoint() waits on m_syncBeginFlushedEvt before proceeding
            m_lastSyncBeginSeqNo = e.getSeqNo();
            // With RecoveryThreadEventProcessor as the processor, this notification is queued
            // after the SYNC_BEGIN event that addEvent put on the same queue.
            getEventQueue().enqueue(m_syncBeginFlushedEvt);
        }
    }
 
    public StandbyDBQMsgs getStandbyDBQMsgs()
    {
        return m_standbyDBQMsgs;
    }

    public IPubSubDeleteTracker getPubSubDeleteTracker()
    {
        return m_pubSubDeleteTracker;
    }

    /**
     * Event processor installed for the STANDBY state. It queues each event on the event queue and
     * also records it in the log.
     */
    class RecoveryThreadEventProcessor implements IFTEventProcessor
    {
        /**
         * Queues the event without writing it to the log.
         */
        public void addEventNoLog(IStateEvent e) throws InterruptedException
        {
            // May block until the event queue has room.
            LogEvent evt = (LogEvent) e;
            getEventQueue().enqueue(evt);            
        }

        /**
         * Queues the event for processing and writes it to the log.
         */
        public void addEvent(IStateEvent e, long trackingNum) throws InterruptedException
        {       
            // The event is queued first, which may block for room, and then logged. In persistent
            // mode, the event is wrapped in StateEventAckActive with the tracking number, every
            // write flushes, and nothing is acknowledged here. Otherwise, m_size grows by memsize,
            // and the tracking number is acknowledged right after logging. For example, with
            // events of memsize 3000 and a block size of 8000, the third event makes m_size 9000,
            // forces a flush and resets m_size to 0.
            LogEvent evt = (LogEvent) e;
            getEventQueue().enqueue(evt);

            IStateEvent logEvt;

            if (Config.FT_REPLICATE_PERSISTENT)
                logEvt = new StateEventAckActive(e, m_replMgr, trackingNum);
            else
                logEvt = new StateEventNullExec(e);

            boolean flush = Config.FT_REPLICATE_PERSISTENT;

            if (!Config.FT_REPLICATE_PERSISTENT)
                m_size += evt.memsize();

            // In persistent mode m_size does not grow, and flush is already true.
            if (m_size > Config.LOG_BLOCK_SIZE)
            {
                 flush = true;
                 m_size = 0;                
            }

            m_logMgr.addReplicatedEvent(logEvt, flush);

            if (!Config.FT_REPLICATE_PERSISTENT)
                m_replMgr.acknowledge(trackingNum);
        }
    }

    /**
     * No action is needed before a state change.
     */
    public void stateChanging(int newState)
    {

    }

    /**
     * STANDBY_SYNC restarts the thread around its setup. STANDBY swaps only the processor and
     * calls startThread, which does nothing if the thread is already running, so a move from
     * STANDBY_SYNC to STANDBY keeps the same thread. STANDALONE and WAITING only stop it.
     */
    public void stateChanged(int newState) throws Exception
    {
        switch (newState)
        {
            case BrokerStatus.STANDALONE:
            case BrokerStatus.WAITING:
                m_dsRecoveryController.reset();
                //stop the replication thread
                stopThread(newState, false);
                break;

            case BrokerStatus.STANDBY_SYNC:
            {
                m_dsRecoveryController.reset();
                stopThread(newState, false);
                setupStandbySyncProcessing();
                startThread();
                break;
            }
            case BrokerStatus.STANDBY:
            {
                setupStandbyProcessing();
                startThread();
                break;
            }
            //do nothing for all other states
            default :
        }
    }

    /**
     * Creates a thread only when none exists and takes the log manager on the first call. When
     * stopped, it discards the inbound queue and starts the thread. When already running, it
     * changes nothing. stopThread sets m_demuxThread to null because a Java thread cannot be
     * started twice.
     */
    public synchronized void startThread()
    {
        if (m_demuxThread == null)
            m_demuxThread = new DemuxThread();

        if (m_logMgr == null)
            m_logMgr = m_reg.getLogManager(); //only do this once

        if (m_stopped)
        {
            //destroy the queue so no msgs are left over.
            synchronized(m_inboundQueueSyncObject)
            {
                // Runs before m_stopped is cleared and the thread starts, so the cancelled queue
                // left by stopThread is not reused. getInboundQueue creates a fresh one.
                m_inboundQueue = null;
            }

            m_stopped = false;
            m_demuxThread.start();
        }
    }

    /**
     * Stops the demultiplexer thread and waits for it to finish, then
     * notifies the event queue depending on the new state.
     *
     * Fatal indicates whether or not the call to stop the thread came because of an error
     * state; if so, the thread is interrupted.
     *
     * @param newState
     * @param fatal
     */
    public synchronized void stopThread(int newState, boolean fatal) throws InterruptedException
    {
        // With no thread, only the flag is set and no EOLEvent is sent. Otherwise the inbound
        // queue is cancelled, the thread is interrupted if fatal is true, and the thread is
        // joined. Then an EOLEvent is queued with status 1 for STANDALONE, or status 2 for WAITING
        // and STANDBY_SYNC.
        if (m_demuxThread == null)
        {
            m_stopped = true;
            return;
        }

        m_stopped = true;
        // The thread checks m_stopped only between items, so cancelling makes a blocked
        // dequeueWait return null and lets the join below complete.
        getInboundQueue().cancel(); //guaranteed to not be null

        if (fatal)
            m_demuxThread.interrupt();

        // The join runs while this object's lock is held, so startThread cannot run until the old
        // thread has exited.
        m_demuxThread.join();
        m_demuxThread = null;

        EOLEvent evt = new EOLEvent();
        switch (newState)
        {
            case BrokerStatus.STANDALONE:
                //flush the msgs before notifying
                m_msgSaver.flush();
                // Both trackers complete recovery before the status 1 EOLEvent is queued. The
                // event queue reference is then dropped, so getEventQueue returns null from this
                // point on.
                m_standbyDBQMsgs.completeRecovery();
                m_pubSubDeleteTracker.completeRecovery();
                evt.setStatus((byte) 1);

                m_eventQueue.enqueue(evt); 
                m_eventQueue = null;
                break;

            case BrokerStatus.WAITING:
            case BrokerStatus.STANDBY_SYNC:
                // For WAITING and STANDBY_SYNC, the trackers are reset instead of completed, and
                // the EOLEvent carries status 2.
                m_standbyDBQMsgs.reset();
                m_pubSubDeleteTracker.reset();
                evt.setStatus((byte) 2);
                m_eventQueue.enqueue(evt);
                break;
                
            default : break;
        }
    }

    public EventQueue getEventQueue()
    {
        return m_eventQueue;
    }

    public DynamicSyncRecoveryController getDSRecoveryController()
    {
        return m_dsRecoveryController;
    }

    /**
     * Installs a new RecoveryThreadEventProcessor. The syncpoint fields are not reset, so state
     * built up during STANDBY_SYNC carries over into STANDBY.
     */
    private void setupStandbyProcessing()
    {
        synchronized(m_stateSwitchSyncObj)
        {
            m_dsRecoveryController.reset();
            m_eventProcessor = new RecoveryThreadEventProcessor();

            if (checkDebugFlags(32))
                debug("setupStandbyProcessing() completed");
        }
    }

    /**
     * Makes the recovery controller the event processor and creates the standby message set and
     * the delete tracker the first time only. It also clears every syncpoint field and m_size, so
     * the first syncpoint after a resync takes the initial-promotion path again.
     */
    private void setupStandbySyncProcessing() throws EDatabaseException
    {
        synchronized(m_stateSwitchSyncObj)
        {
            m_eventProcessor = m_dsRecoveryController;

            if (m_standbyDBQMsgs == null)
                m_standbyDBQMsgs = new StandbyDBQMsgs(m_reg.getBrokerDatabase(), this);
                
            if (m_pubSubDeleteTracker == null)
                m_pubSubDeleteTracker = new PubSubDeleteTracker();

            //reset all info
            m_lastSyncBeginSeqNo = -1;
            m_lastSyncEndSeqNo = -1;
            m_gotSyncBegin = false;
            m_syncBeginFlushedEvt = null;
            m_lastKnownGoodSP = null;
            m_initialSyncpointCompleted = false;
            m_size = 0;

            if (checkDebugFlags(32))
                debug("setupStandbySyncProcessing() completed");
        }
    }

    //InterruptedException because it may have to wait for room on the event queue
    class DemuxThread extends DebugThread
    {
        /**
         * Handles one inbound item per pass until m_stopped is set, the thread is interrupted, or
         * a null item arrives after cancellation. An IOException aborts the broker immediately. An
         * InterruptedException restores the interrupt flag and exits.
         */
        DemuxThread()
        {
            super("DemuxThread");
        }

        public void threadMain()
        {
            try
            {
                if (DEBUG)
                    debug("Starting Replication Demultiplexer thread");

                while (!m_stopped && !isInterrupted())
                {
                    Object infoObject = dequeueWaitInboundQueue();

                    //null once the queue is cancelled
                    if (infoObject == null)
                        return;

                    handleInfoObject(infoObject);
                }
            }
            catch (java.io.IOException e)
            {
                try
                {
                    // Any EBrokerAborted thrown by the abort is ignored, and the thread exits
                    // either way.
                    BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"), e, BrokerComponent.STOP_IMMEDIATE);
                }
                catch (EBrokerAborted eba)
                {
                    //ignore
                }
            }
            catch (InterruptedException e)
            {
                //just exit
                interrupt(); //restore the interrupt status for the thread
            }
            finally
            {
                if (DEBUG)
                    debug("Exiting Replication Demultiplexer thread");
            }
        }
    }

    //This class guarantees ordering
    public class EventQueue
    {
        /**
         * Tracks the total memsize reserved by queued events. enqueue adds to it, dequeueWait
         * subtracts from it, and waiting and notification happen on this EventQueue's monitor.
         */
        private QueueLimiter m_limiter;
        private PriorityQueue m_queue;
        private long m_numOps;
        private long m_maxSize;
        private long m_maxCt;

        EventQueue(int maxSize)
        {
            m_limiter = new QueueLimiter(maxSize);
            m_queue = new PriorityQueue(1);
        }

        /**
         * Waits on this object until hasRoom(size) is true, reserves the size, and then enqueues
         * outside the lock. dequeueWait releases the space and calls notifyAll to wake waiting
         * producers. qct is read before the lock and used only for debug statistics.
         */
        public void enqueue(LogEvent evt) throws InterruptedException
        {
            int size = evt.memsize();
            int qct = m_queue.getEnqueued();

            synchronized(this)
            {
                while (!m_limiter.hasRoom(size))
                    wait();

                m_limiter.add(size);
                checkDebug(qct); //debug code only
            }

            //noFlowControl
            m_queue.enqueue(evt, 0); 
        }

        /**
         * Reserves the size without checking for room, so it never blocks and the reserved total
         * can go above the limiter's maximum.
         */
        public void forceEnqueue(LogEvent evt)
        {
            int size = evt.memsize();
            int qct = m_queue.getEnqueued();

            synchronized(this)
            {
                m_limiter.add(size);
                checkDebug(qct); //debug code only
            }

            //noFlowControl
            m_queue.enqueue(evt, 0); 
        }

        /**
         * Returns null once the queue is cancelled, releasing nothing in that case. Otherwise it
         * subtracts the event's memsize and wakes every producer waiting in enqueue.
         */
        public LogEvent dequeueWait() throws InterruptedException
        {
            LogEvent result = (LogEvent)m_queue.dequeueWait();
            if (result == null)
                return null;

            int qct = m_queue.getEnqueued();
            int size = result.memsize(); //takes time so do outside the lock
            synchronized(this)
            {
                m_limiter.add(-size);
                checkDebug(qct);
                notifyAll();
            }

            return result;
        }

        /**
         * Cancels only the inner queue. Producers waiting in enqueue for room are not woken by
         * this call.
         */
        public void cancel()
        {
            m_queue.cancel();
        }
        
        // debug code only
        private void checkDebug(long qct)
        {
            // Active only with debug flag 64. It tracks the peak reserved size and the peak queue
            // count, logs both with the current values every 10000 operations, and then resets all
            // three counters.
            if (checkDebugFlags(64))
            {
                m_numOps++;

                long sz = m_limiter.m_size;
                if (sz > m_maxSize)
                    m_maxSize = sz;
                if (qct > m_maxCt)
                    m_maxCt = qct;

                if (m_numOps % 10000 == 0)
                {
                    debug("m_EventQueue size= " + m_limiter.m_size + " ct= " + qct +
                          " maxSize= " +  m_maxSize + " maxct= " + m_maxCt);

                    m_maxSize = 0;
                    m_maxCt = 0;
                    m_numOps = 0;
                }
            }
        }

        /**
         * Synchronized so that reading m_numOps uses the same monitor that guards the enqueue and
         * dequeue updates in checkDebug.
         */
        private synchronized long getNumOps()
        {
            return m_numOps;
        }
    }
}
