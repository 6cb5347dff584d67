package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.DataOutput;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import progress.message.broker.durable.DurableBrokerJobReplyQueue;
import progress.message.broker.durable.DurableCountSizeRestorer;
import progress.message.broker.durable.DurableGetMgramOp;
import progress.message.broker.durable.DurableGetMgramReplyOp;
import progress.message.broker.durable.DurableOpProcessor;
import progress.message.broker.durable.DurableRemoveOp;
import progress.message.broker.durable.DurableRemoveReplyOp;
import progress.message.broker.durable.DurableSearchOp;
import progress.message.broker.durable.DurableSearchReplyOp;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.DurableTrimReplyOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.broker.durable.IDurableOperation;
import progress.message.broker.durable.IDurableReplyOperation;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;

/**
 * Manager class for all durable operations
 */
public class DurableManager extends DebugObject {
    
    private LongHashTable m_durableTrackersByCID = new LongHashTable();
    private Hashtable m_userDurableSubscriber = new Hashtable();
    private AgentRegistrar m_reg = null;
    
    private static int COUNT_BATCH_SIZE = 1000;
    
    /* used to track broker jobs */
    private Hashtable m_neighborsToJobs = new Hashtable();
    private Hashtable m_jobsToNeighbors = new Hashtable();
    private long m_trackingIdentifier = -1;
    private long m_trackingSeqNo = 0;
    private Hashtable m_jobs = new Hashtable();
    private DurableCountSizeRestorer m_queryThread = null;
    private Object m_queryThreadSyncObject = new Object();
    
    /**
     * Version byte written at the start of a durable tracking mgram.
     */
    private static final int CURRENT_DURABLE_TRACKING_MGRAM_VERSION = 0;
    
    /**
     * A new durable operation manager to process the operations
     */
    private DurableOpProcessor m_durableOpProcessor = null;

    /**
     * Creates the durable manager.
     */
    public DurableManager() {
        super("DurableManager");
        m_reg = AgentRegistrar.getAgentRegistrar();
    }

    
    /**
     * Start the durable manager
     */
    void initialize() {        
        
        m_durableOpProcessor = new DurableOpProcessor();
    } // initialize
    
    
    /**
     * Begin to recover the count and size for durable CCTrackers.
     * @param v the trackers to check
     */
    public void startCCSizeRestore(Vector v) {
       
        Vector restoreTrackers = new Vector();
        int numDurable = 0; // for debug
        long maxMessageId = AgentRegistrar.getAgentRegistrar().getBrokerDatabase().getMaxAddedMessageId();
        // Every tracker that is not yet recovered is marked query-pending against the same highest
        // message id, then reset, before the restorer thread starts. Messages added above that id
        // are counted by the tracker itself, so the restorer only has to count what is already
        // stored.
        if (checkDebugFlags(64)) {
                debug("DurableManager.startCCSizeRestore: num trackers to check= " + v.size());
        }
        
        if ( !v.isEmpty() ) {
            
            Enumeration trackers = v.elements();
            while (trackers.hasMoreElements()) {
                ICCSizeTracker tracker = (ICCSizeTracker) trackers.nextElement();
                if (!tracker.isRecovered()) {
                    tracker.setQueryPending(true, maxMessageId);
                    tracker.reset();
                    restoreTrackers.add(tracker);
                    // debug
                    if (tracker instanceof DurableCCTracker) {
                        numDurable ++;
                    }
                }
            }
        } 
        if ( !restoreTrackers.isEmpty() ) {
            if (checkDebugFlags(64)) {
                    debug("DurableManager.startCCSizeRestore: numTrackersToRestore= " + restoreTrackers.size()
                             + " numDurable= " + numDurable);
            }
            // The thread starts only when at least one tracker needs recovery. With an empty or
            // fully recovered input vector no thread is created and m_queryThread keeps its
            // earlier value.
            m_queryThread = new DurableCountSizeRestorer(maxMessageId,
                                                         COUNT_BATCH_SIZE,
                                                         restoreTrackers.elements());
            m_queryThread.start();
        }
        else  {
            if (checkDebugFlags(64)) {
                debug("DurableManager.startCCSizeRestore: no trackers to restore");
            }
        }
    } // startCCSizeRestore

    /**
     * @return Returns the durableOpProcessor.
     */
    public DurableOpProcessor getDurableOpProcessor() {
        return m_durableOpProcessor;
    } // getDurableOpProcessor

    
    /**
     * Use this method (for now) to clean up any durable threads
     * in progress.  Currently this is just the count and size
     * recovery thread.
     */
    public void shutdown() {
        // Takes the same lock as resetQueryThread, so a restorer that clears its own reference on
        // exit cannot race with shutdown being called on it.
        synchronized (m_queryThreadSyncObject) {
            if (m_queryThread != null)
                m_queryThread.shutdown();
        }
    } // shutdown
    
    public void resetQueryThread () {
        synchronized (m_queryThreadSyncObject) {
            m_queryThread = null;
        }
    } // resetQueryThread
    
    /**
     * Called by a ClientContext registering for durable subscriptions.
     */
    public DurableCCTracker register(IClientContext cc) {

        // A second register call for the same client id replaces the tracker in the map. The
        // client context is still appended again to the per-user list, so duplicates can appear
        // there.
        DurableCCTracker dcct = new DurableCCTracker(cc);
        m_durableTrackersByCID.put(cc.getId(), dcct);

        List    ll = (List) m_userDurableSubscriber.get(cc.getCSC().getUid());

        if (ll == null) {
            // The per-user list is synchronized because it is handed out through
            // getDurableSubscriptions while register and unregister keep changing it.
            ll = Collections.synchronizedList(new LinkedList());
            m_userDurableSubscriber.put(cc.getCSC().getUid(), ll);
        }
        
        ll.add(cc);

        return(dcct);

    } // register


    /**
     * Called by a ClientContext unregistering from durable subscriptions.
     */
    public void unregister(IClientContext cc) {

        m_durableTrackersByCID.remove(cc.getId());
        List    ll = (List) m_userDurableSubscriber.get(cc.getCSC().getUid());
        
        if (ll != null) {
            ll.remove(cc);

            // The user entry is dropped once its list is empty, so getDurableUids only reports
            // users who still have at least one registered context.
            if (ll.size() <= 0) {
                m_userDurableSubscriber.remove(cc.getCSC().getUid());
            }

        }
        
    } // unregister


    /**
     * Get the list of durable subscriptions for a subscriber.
     */
    public Collection getDurableSubscriptions(String userId) {
        // Returns the live per-user list, not a copy, or null when the user has no durable
        // registrations.
        return (Collection) m_userDurableSubscriber.get(userId);
    }


    /**
     * Get the list of durable subscribers.
     */
    public Collection getDurableUids() {
        // A live key view of the table. Registrations made while a caller is iterating it are
        // visible to that caller.
        return m_userDurableSubscriber.keySet();
    } // getDurableUids


    /**
     * Get an array of all the ClientContexts that register for
     * durable subscriptions on this broker.
     * 
     * @return        A Collection of IClientContext objects.
     */
    public Collection getAllDurableCCs() {

        // enumerate a snapshot of the trackers
        Enumeration enu = ((LongHashTable) m_durableTrackersByCID.clone()).elements();
        // Iterates a clone so that register and unregister on other threads cannot disturb the
        // walk. Trackers whose context is null, and group subscription contexts, are left out.
        LinkedList  ll = new LinkedList();

        while (enu.hasMoreElements()) {

            IClientContext cc = ((DurableCCTracker) enu.nextElement()).getCC();

            // Skip group subscription CCs
            if (cc != null && (!cc.isGroupSubscription())) {

                ll.add(cc);

            }

        }

        return (Collection)ll;

    } // getAllDurableCCs

    /**
     * Returns the durable tracker for the given id.  If the given id
     * is not mapped to a DurableCCTracker, it returns null.
     */
    public DurableCCTracker getDurableTracker(long cid) {
    
        return (DurableCCTracker) m_durableTrackersByCID.get(cid);
        
    } // getDurableTracker
    
    
    /**
     * Retrieve a message from the broker database
     * @param JMSMessageID the ID for the message to be returned
     * @param clientId client's ID
     * @param brokerNameParam name of the broker to retrieve from
     * @return the mgram from storage
     * @throws EDurableOperationException
     * @throws InterruptedException
     */
    public IMgram getMgram(String JMSMessageID, long clientId, String brokerNameParam) 
    throws EDurableOperationException, InterruptedException {
        DurableGetMgramReplyOp returnResult;
        
        // With a null broker name the message is first located by a cluster-wide search, and the
        // request then goes only to the broker where it originated. If the search fails, its
        // exception propagates from here.
        String brokerName = brokerNameParam;
        if( brokerName == null ) { /* we are looking for the message */
            IDurableHeaderInfo dhi = search( JMSMessageID, clientId, brokerName );
            brokerName = dhi.getOriginationBroker();
        }

        BrokerJob job = null;
        Collection result = null;
        if( Config.BROKER_NAME.equals( brokerName ) ) {
            job = new BrokerJob( 1 );
            result = performLocalDurableRequest( new DurableGetMgramOp( new DurableBrokerJobReplyQueue( job ), clientId, JMSMessageID ), job );
        } else {
            INeighbor target = retrieveNeighbor( brokerName );
            Vector joblist = new Vector();
            joblist.add( target );
            job = new BrokerJob( joblist );
            result = performRemoteDurableRequest( target, DurableGetMgramOp.getMgram( JMSMessageID, clientId ), job );
        }

        // A cancelled job throws before any reply is read. More than one reply is treated as an
        // assertion failure, and zero replies reach the null check below.
        Iterator iter = checkCancelledAndResult( job, result );
        returnResult = null;
        while( iter.hasNext() ) {
            DurableGetMgramReplyOp reply = (DurableGetMgramReplyOp)iter.next();
            checkError( reply );

            if( !reply.wasMessageFound() ) {
                throw new EDurableOperationException( EDurableOperationException.MESSAGE_NOT_FOUND );
            }
            returnResult = reply;
        }

        // No reply at all, for example after a remote job ended without answering, surfaces as a
        // NullPointerException rather than as a durable operation error.
        if( returnResult == null ) {
            throw new NullPointerException( "returnResult is null at " + DurableManager.class.getName() + ".getMgram( String JMSMessageID, long clientId, String brokerName )" );
        }
        
        return returnResult.getResult();
    } // getMgram

    /**
     * Remove a message from the broker
     * 
     * @param JMSMessageID the ID for the message to be removed
     * @param clientId client's ID
     * @param brokerNameParam name of the broker where the message is to be removed from
     * 
     * @throws EDurableOperationException
     * @throws InterruptedException
     */
    public void remove(String JMSMessageID, long clientId, String brokerNameParam) throws EDurableOperationException, InterruptedException {
        // Same routing as getMgram: a null broker name means search first, then remove on the
        // originating broker only.
        String brokerName = brokerNameParam;
        if( brokerName == null ) { /* we are looking for the message */
            IDurableHeaderInfo dhi = search( JMSMessageID, clientId, brokerName );
            brokerName = dhi.getOriginationBroker();
        }

        BrokerJob job = null;
        Collection result = null;
        if( Config.BROKER_NAME.equals( brokerName ) ) {
            job = new BrokerJob( 1 );
            result = performLocalDurableRequest( new DurableRemoveOp( new DurableBrokerJobReplyQueue( job ), clientId, JMSMessageID ), job );
        } else {
            INeighbor target = retrieveNeighbor( brokerName );
            Vector joblist = new Vector();
            joblist.add( target );
            job = new BrokerJob( joblist );
            result = performRemoteDurableRequest( target, DurableRemoveOp.getMgram( JMSMessageID, clientId ), job );
        }

        Iterator iter = checkCancelledAndResult( job, result );

        while( iter.hasNext() ) {
            DurableRemoveReplyOp reply = (DurableRemoveReplyOp)iter.next();
            checkError( reply );

            if( !reply.wasMessageFound() ) {
                throw new EDurableOperationException( EDurableOperationException.MESSAGE_NOT_FOUND );
            }
        }
    } // remove

    private Iterator checkCancelledAndResult( BrokerJob job, Collection result ) throws EAssertFailure, EDurableOperationException {
        checkCancelled( job );
        // A single-target job must answer at most once. The message text says remove, but getMgram
        // shares this check.
        if( result.size() > 1 ) { /* there should only be 1 response */
            throw new EAssertFailure( "Too many responses for remove" );
        }

        return result.iterator();
    } // checkCancelledAndResult
    
 
    /**
     * Browse historical messages for the subscriber.
     * @param clientId The client ID for the subscriber
     * @param tracking The tracking number of the session
     * @param maxMessages The maximum number of messages to return.
     * @return The collection of messages.
     * @throws EDurableOperationException
     */
    public Collection browse(long clientId, String tracking, int maxMessages) 
    throws EDurableOperationException, InterruptedException {
        
        if (DEBUG) {
            debug("DurableManager.browse" +
                         "(" + clientId + ", " + tracking + ", " + maxMessages + ")"
                        + " invoked ");
        }
                      
        // Fails with code 4 before touching the client when no durable tracker exists for this id
        // or its group.
        DurableCCTracker tracker = retrieveAndCheckDurableCCTracker(clientId);
        
        /* check client -- see if we should flush */
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient( clientId );
            // For a client that is disconnected but not still disconnecting, any pending reconnect
            // is dropped and postponed saves are flushed first, so the browse sees messages that
            // are still being written.
            if( cc.isDisconnected() && ! cc.isDisconnecting() ) {
                if( cc.isPendingReconnect() )
                    AgentRegistrar.getAgentRegistrar().dropConnection( cc );

                try {
                    if( cc.getPostponedMessageSaves() > 0 ) {
                        AgentRegistrar.getAgentRegistrar().getPostponedMsgSaver().flush();

                        // The regular saver is flushed only inside the postponed-saves branch. A
                        // client with saves in progress but no postponed saves is browsed without
                        // that flush.
                        if(cc.getSavesInProgress() > 0)
                            AgentRegistrar.getAgentRegistrar().getMsgSaver().flush();
                    }
                } catch( InterruptedException ie ) {
                    // Restores the interrupt flag and carries on with the browse instead of
                    // aborting it.
                    Thread.currentThread().interrupt();
                }
            }
        } catch( EClientNotRegistered cnr ) {
            throw new EDurableOperationException( EDurableOperationException.SUBSCRIBER_NOT_FOUND );
        }

        return tracker.browse(tracking, maxMessages);
    } // browse
    
    /**
     * Retrieve a specific message from the broker database.
     * @param JMSMessageID the ID for the message to search
     * @param clientId client's ID
     * @param brokerName name of the broker to search
     * @return IDurableHeaderInfo the recovered header if found
     * @throws EDurableOperationException
     */
    public IDurableHeaderInfo search( String JMSMessageID, 
                                      long clientId, 
                                      String brokerName ) throws EDurableOperationException, InterruptedException {

        Collection result = null;
        BrokerJob job = null;

        retrieveAndCheckDurableCCTracker( clientId );

        // A named broker gets a single targeted request. A null name broadcasts to every other
        // neighbor plus this manager, which stands for the local broker in the job list.
        if( brokerName != null ) {
            job = new BrokerJob( 1 );

            if( Config.BROKER_NAME.equals( brokerName ) ) {
                DurableSearchOp op = new DurableSearchOp( new DurableBrokerJobReplyQueue( job ), clientId, JMSMessageID );

                result = performLocalDurableRequest( op, job );
            } else {
                INeighbor target = retrieveNeighbor( brokerName );
                Vector joblist = new Vector();
                joblist.add( target );
                job = new BrokerJob( joblist );

                result = performRemoteDurableRequest( target, DurableSearchOp.getMgram( JMSMessageID, clientId ), job );
            }
        } else {
            Vector joblist = new Vector();
            INeighbor[] neighborArray = null;
            if( InterbrokerHook.isSet() ) {
                neighborArray = Interbroker.getInterbroker().getAllNeighbors();
                for( int n = 0; n < neighborArray.length; n++ ) {
                    if( !neighborArray[n].getName().equals( Config.BROKER_NAME ) ) {
                        joblist.add( neighborArray[n] );
                    }
                }
            }
            // The local share of the broadcast is registered under this manager, so the job waits
            // for a local reply as well as one per remote neighbor.
            joblist.add( this );
            job = new BrokerJob( joblist );
            DurableSearchOp op = new DurableSearchOp( new DurableBrokerJobReplyQueue( job, this ), clientId, JMSMessageID );

            // The job must be registered under its tracking id before the local operation or any
            // neighbor mgram is sent, so that replies arriving early can find it.
            String tracking = createTracking();
            addBrokerJob( job, tracking, joblist );

            AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);

            result = performBroadcastDurableRequest( neighborArray, DurableSearchOp.getMgram( JMSMessageID, clientId ), job, tracking );
        }

        Iterator iter = result.iterator();

        DurableSearchReplyOp returnResult = null;
        while( iter.hasNext() ) {
            DurableSearchReplyOp reply = (DurableSearchReplyOp)iter.next();
            checkError( reply );

            // The first reply that reports a hit wins. Any reply carrying an error code aborts the
            // whole search, even if another broker found the message.
            if( reply.wasMessageFound() && (returnResult == null) ) {
                returnResult = reply;
            }
        }

        if( returnResult == null ) {
            // A cancellation is reported as code 1 only when nothing was found. Otherwise a
            // missing message gives code 3.
            checkCancelled( job );
            throw new EDurableOperationException( EDurableOperationException.MESSAGE_NOT_FOUND );
        }
        return returnResult.getReplyInformation();
    } // search

    private <T extends IDurableReplyOperation> void checkError( T reply ) throws EDurableOperationException {
        if( reply.getErrorCode() != EDurableOperationException.NO_ERROR ) {
            throw new EDurableOperationException( reply.getErrorCode() );
        }
    }  // checkError
    
    /**
     * Initiate the "subscription" trim on the specified broker.
     * 
     * @param clientId The client id of the subscriber user
     * @param trimDateTime the datetime value that represents the oldest value to keep.
     * @throws EDurableOperationException
     */
    public void trimMessages(long clientId, long trimDateTime) throws EDurableOperationException, InterruptedException {
        Collection result = null;
        BrokerJob job = null;
        DurableTrimOp op = null;

        if (DEBUG) {
            DateFormat df = DateFormat.getDateInstance();
            debug("DurableManager.trimMessage" +
                         "(" + clientId + ", " + trimDateTime + ")" + 
                         " invoked , datettime = " + (new Date(trimDateTime)).toString());
        }
        Date now = new Date();
        
        // check for broker invoked trim command with a future date
        if (! now.after(new Date(trimDateTime))) {
            
            
            if (op == null) {
                op = new DurableTrimOp(null, clientId, trimDateTime, -1L);
            }
            String msg = "trimMessage operation invoked with invalid future date ";
            op.sendTrimInvocationCancelled(msg);
            EDurableOperationException doe = 
                new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE, msg);
            throw doe;    
        }
        
        DurableCCTracker tracker = lookupDurableCCTracker(clientId);
        
        if (tracker != null && tracker.getCC() != null) {
    
            try {
                IClientContext cc  = tracker.getCC();
                
                // A trim runs only while the subscriber is offline. An active or
                // still-disconnecting client takes the code 2 path.
                if (cc.isDisconnected() && !cc.isDisconnecting()) {
                        
                    if (DEBUG) {
                        debug("DurableManager.trimMessage:clientId " +
                                     cc.getId() + " is for " + cc.getUid() + ":" + cc.getAppid());
                    }
    
                    Vector joblist = new Vector();
                    INeighbor[] neighborArray = null;
                    
                    /*
                     * Broadcast trim requests to all neighbors
                     */
                    if( InterbrokerHook.isSet() ) {
                        neighborArray = Interbroker.getInterbroker().getAllNeighbors();
                        for( int n = 0; n < neighborArray.length; n++ ) {
                            if( !neighborArray[n].getName().equals( Config.BROKER_NAME ) ) {
                                if( DEBUG ) {
                                    debug( "DurableManager.trimMessage: adding " +neighborArray[n].getName() + " to the cluster broadcast list for the DurableTrimOp" );
                                }
                                joblist.add( neighborArray[n] );
                            }
                        }
                    }
                    joblist.add( this );
                    job = new BrokerJob( joblist );

                    // Send a trimOp to the msgSaver to trim local durables
                    op = new DurableTrimOp(new DurableBrokerJobReplyQueue(job, this),
                                                           cc.getId(), trimDateTime, -1);
                    
                    String tracking = createTracking();
                    addBrokerJob(job, tracking, joblist);
                    // Marks the trim as in progress before the local operation is queued. The
                    // finally block always clears the mark, whatever outcome the trim has.
                    tracker.setSubscriptionTrimInProgress(true,op);
                    
                    if (DEBUG) {
                        debug("DurableManager.trimMessage: added " +  
                                     joblist.size() + " jobs  to DurableTrimOp calling msgSaver.performDurableOperation()");
                    }
                    
                    
                    AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
                                   
                    //  send a  message to all the neighbors for the remote brokers to trim local neighbors
                    result = 
                        performBroadcastDurableRequest(neighborArray, 
                                                       DurableTrimOp.getMgram(op.getClientID(), 
                                                                                                 op.getTrimTimestamp(),
                                                                                                 -1L),
                                                                                                 job, tracking);
    
                    Iterator iter = result.iterator();
                   
                    DurableTrimReplyOp reply = null;
                    while (iter.hasNext()) {
                        
                        reply = (DurableTrimReplyOp)iter.next();
                        
                        // Any nonzero error code from a peer or from the local saver aborts the
                        // trim. The message names the originating broker when the reply carries
                        // header information.
                        if (reply.getErrorCode() != EDurableOperationException.NO_ERROR) {
                            
                            if (DEBUG) {
                                debug("DurableManager.trimMessage: " +
                                             " DurableTrimReplyOp contains no error");
                            }
                            
                            IDurableHeaderInfo info = reply.getReplyInformation();
                            String msg = "Error returned from peer " + (info == null ? "" : info.getOriginationBroker());
                        
                            throw new EDurableOperationException(reply.getErrorCode(),msg);
                        }
                    }
                    
                } else {
    
                    if (op == null) {
                        op = new DurableTrimOp(null, cc.getId(), trimDateTime, -1L);
                    }
                    String msg = "Subscriber already active on this broker";
                    op.sendTrimInvocationCancelled(msg);
                    throw new EDurableOperationException(EDurableOperationException.SUBSCRIBER_ACTIVE, msg);
                }
            } catch (EDurableOperationException e) {
                
                // Rethrown as is so that the generic handler below does not wrap it or send a
                // second cancellation notice.
                throw e;
                
            } catch (Exception e) {
                // Any other failure is sent out as a trim cancellation and rethrown as code 1.
                if (op == null) {
                    op = new DurableTrimOp(null, clientId, trimDateTime, -1L);
                }
                op.sendTrimInvocationCancelled(e.getMessage());
                throw new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE, e.getMessage());
            } finally {
                
                tracker.setSubscriptionTrimInProgress(false,op);
            } 
        } else {
            if (op == null) {
                op = new DurableTrimOp(null, clientId, trimDateTime, -1L);
            }
            String msg = "Subscriber not found on this broker";
            op.sendTrimInvocationCancelled(msg);
            EDurableOperationException doe = 
                new EDurableOperationException(EDurableOperationException.SUBSCRIBER_NOT_FOUND, msg);
            throw doe;
        }
    } // trimMessage
    
    public String reserveBrowser(long clientId, boolean localParam) throws EDurableOperationException {
        String tracking;
        
        boolean local = localParam;
        // Without interbroker support, the browser is forced to be local whatever the caller asked
        // for.
        if( !InterbrokerHook.isSet() ) {
            local = true;
        }
        DurableCCTracker tracker = retrieveAndCheckDurableCCTracker( clientId );
        tracking = createTracking();
        tracker.createBrowser( tracking, clientId, local );
        
        return tracking;
    }
    
    public void setBrowserInactivityTimeout( String tracking, long clientId, int timeout ) throws EDurableOperationException {
        DurableCCTracker tracker = retrieveAndCheckDurableCCTracker( clientId );
        tracker.setBrowseInactivityTimeout( tracking, timeout );
    } 
    
    public void unreserveBrowser( String tracking, long clientId ) throws EDurableOperationException {
        DurableCCTracker tracker = retrieveAndCheckDurableCCTracker( clientId );
        tracker.destroyBrowser( tracking );
    } // unreserveBrowser 
    
    private DurableCCTracker retrieveAndCheckDurableCCTracker( long clientId ) throws EDurableOperationException {
        DurableCCTracker tracker = lookupDurableCCTracker( clientId );
        
        if (tracker == null)
            throw new EDurableOperationException( EDurableOperationException.SUBSCRIBER_NOT_FOUND );

        return tracker;
    }
    
    /**
     * Returns the BrokerJob associated with this tracking number
     */
    public BrokerJob getBrokerJob(String tracking) {
        return (BrokerJob) m_jobs.get(tracking);
    } // getBrokerJob
    
    /**
     * Add a new BrokerJob to be tracked.
     */
    public void addBrokerJob(BrokerJob job, String tracking){
        // Unsynchronized overload that records only the tracking id. It is used for purely local
        // jobs, which have no neighbor mappings.
        m_jobs.put(tracking, job);

    } // addBrokerJob
    
    /**
     * Add a new BrokerJob to be tracked.
     */
    public synchronized void addBrokerJob(BrokerJob job, String tracking, INeighbor neighbor){
        addBrokerJob(job, tracking);
        map(job, neighbor);
    } // addBrokerJob
    
    /**
     * Add a new BrokerJob to be tracked.
     */
    public synchronized void addBrokerJob(BrokerJob job, String tracking, Vector neighbors){
        addBrokerJob(job, tracking);
        for (int i = 0; i < neighbors.size(); i++) {
            map(job, neighbors.elementAt(i));
        }
    } // addBrokerJob
    
    /**
     * Cancel the given neighbor's part in every broker job mapped
     * to it and remove those mappings.
     * 
     * @param neighbor
     */
    public synchronized void cancelJobs(INeighbor neighbor) {
        if (DEBUG) {
            debug("DurableManager cancelling jobs to " + neighbor);
        }
        // Each job mapped to this neighbor is cancelled for it and then unmapped. If the neighbor
        // has no entry, nothing happens.
        Vector jobsForNeighbor = (Vector) m_neighborsToJobs.get(neighbor);
        if (jobsForNeighbor == null) {
            if (DEBUG) {
                debug("DurableManager has no jobs queued for " + neighbor);
            }
            return;
        }
        
        // iterate over a copy, since unmap removes from jobsForNeighbor
        Enumeration entries = ((Vector) jobsForNeighbor.clone()).elements();
        while (entries.hasMoreElements()) {
            BrokerJob job = (BrokerJob) entries.nextElement();
            
            if (DEBUG) {
                debug("DurableManager job " + job + " cancelled for " + neighbor);
            }
            job.cancel(neighbor);
            unmap(job, neighbor);
        }
    }// cancelJobs
    
    /**
     * Remove the brokerJob associate with this tracking number.
     * It is assumed that this job has been finished.
     */
    public synchronized void removeBrokerJob(String tracking) {
        // Also clears every neighbor mapping of the job, so cancelJobs will no longer reach a
        // finished job.
        BrokerJob job = (BrokerJob) m_jobs.remove(tracking);
        if (job != null) {
            unmap(job);
        }
    } // removeBrokerJob
    
    /**
     * Write out the current stats of the durable subscribers.
     */
    public void logDurableStats(boolean waitForFlush) throws InterruptedException {
        int size = m_durableTrackersByCID.size();
        if (size <= 0) {
            return;
        }
        
        DurableStatsEvent stats = new DurableStatsEvent();
        Enumeration entries = m_durableTrackersByCID.keys();
        while (entries.hasMoreElements()) {
            Long key = (Long) entries.nextElement();
            DurableCCTracker tracker = 
                (DurableCCTracker) m_durableTrackersByCID.get(key.longValue());
            // Locks each tracker so a count recovery cannot start between the pending check and
            // the read. Trackers still being restored are left out of the statistics.
            synchronized (tracker) {
                if (!tracker.isQueryPending()) {
                    tracker.freeze();
                    stats.addStat(key, tracker.getRestorableMessageCount(), tracker.getRestorableMessageSize());    
                }
            }
        }
        
        LogManager logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();
        logMgr.addEvent(stats, true);
        if (waitForFlush) {
            logMgr.waitForFlush(stats);
        }
    } // logDurableStats
    
    /**
     * Map a neighbor to a particular broker job
     */
    private synchronized void map(BrokerJob job, Object neighbor) {
        // Both directions are kept: neighbor to jobs for cancelJobs, and job to neighbors for
        // unmap. Mapping the same pair twice stores it twice.
        Vector jobsForNeighbor = (Vector) m_neighborsToJobs.get(neighbor);
        if (jobsForNeighbor == null) {
            jobsForNeighbor = new Vector();
            m_neighborsToJobs.put(neighbor, jobsForNeighbor);
        }
        jobsForNeighbor.addElement(job);
        
        Vector neighborsForJob = (Vector) m_jobsToNeighbors.get(job);
        if (neighborsForJob == null) {
            neighborsForJob = new Vector();
            m_jobsToNeighbors.put(job, neighborsForJob);
        }
        neighborsForJob.addElement(neighbor);
    } // map
    
    /**
     * Unmap a neighbor from a particular broker job.  This neighbor
     * is no longer considered to be part of the job.
     */
    private synchronized void unmap(BrokerJob job, Object neighbor) {
        Vector jobsForNeighbor = (Vector) m_neighborsToJobs.get(neighbor);
        if (jobsForNeighbor != null) {
            jobsForNeighbor.remove(job);
        }
        
        Vector neighborsForJob = (Vector) m_jobsToNeighbors.get(job);
        if (neighborsForJob != null) {
            neighborsForJob.remove(neighbor);
            // The job key is dropped once its last neighbor is gone. The neighbor key is kept,
            // even with an empty vector.
            if (neighborsForJob.isEmpty()) {
                m_jobsToNeighbors.remove(job);
            }
        }
        
    } // unmap

    /*
     * Unmap all mappings for this particular job.
     */
    private synchronized void unmap(BrokerJob job) {
        Vector neighborsForJob = (Vector) m_jobsToNeighbors.get(job);
        if (neighborsForJob != null) {
            // Unmapping changes the vector being walked, so a copy is iterated instead.
            Vector neighbors = (Vector) neighborsForJob.clone();
            Enumeration entries = neighbors.elements();
            while (entries.hasMoreElements()) {
                unmap(job, entries.nextElement());
            }
        }
    } // unmap
    
    /**
     * Return a mgram that contains the original mgram as a payload.
     * Also add in the tracking number.
     */
    public static IMgram buildDurableTrackingMgram(String tracking, 
            IMgram operationMgram) {
        // Payload layout: a version byte, then the tracking id written with writeUTF, then the
        // wrapped operation mgram. On an IOException the error is logged and a partly written
        // mgram is still returned.
        IMgram result = MgramFactory.getMgramFactory().buildOperationMgram(12);
        try {
            DataOutput doutput = result.getPayloadOutputStreamHandle();
            
            doutput.writeByte(CURRENT_DURABLE_TRACKING_MGRAM_VERSION);
            doutput.writeUTF(tracking);
            
            result.getOperationHandle().addMgram(operationMgram);
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
        }
        // Takes the wrapped operation's priority so the tracking wrapper travels at the same
        // priority.
        result.setPriority(operationMgram.getPriority());
        return result;
    }
        
    /**
     * Perform a durable operation locally.  That is,
     * send the DurableOperation to the MessageSaver, then
     * wait for the responses of the job.
     * 
     * @param op
     * @param job
     * @throws InterruptedException
     */
    public Collection performLocalDurableRequest(IDurableOperation op, BrokerJob job) throws InterruptedException {
        Collection result = null;
        String tracking = createTracking();
        addBrokerJob(job, tracking);
        
        try {
            // The operation is queued while holding the job's monitor. The reply path presumably
            // needs that monitor to complete the job, so it cannot finish before join starts
            // waiting.
            synchronized(job) {
                AgentRegistrar.getAgentRegistrar().getMsgSaver().performDurableOperation(op);
                result = job.join();
            }
        } finally {
            removeBrokerJob(tracking);
        }
        
        return result;
    }
    
    /**
     * Perform the given durable operation on the remote neighbor.
     * 
     * @param neighbor
     * @param durableOperationMgram
     * @param job
     * @throws InterruptedException
     */
    public Collection performRemoteDurableRequest(INeighbor neighbor, IMgram durableOperationMgram, BrokerJob job) throws InterruptedException {
        Collection result = null;
        String tracking = createTracking();
        addBrokerJob(job, tracking, neighbor);
        
        try {
            // A disconnected neighbor is cancelled at once and an empty result is returned.
            // Callers detect this through wasCancelled.
            if (neighbor.isConnected()) {
                IMgram trackingMgram = buildDurableTrackingMgram(tracking, durableOperationMgram);
                neighbor.sendThrough(trackingMgram);
                result = job.join();
            } else {
                job.cancel(neighbor);
                result = new Vector();
            }
        } finally {
            removeBrokerJob(tracking);
        }
        
        return result;
    }
    
    /**
     * For each of the given neighbors do the durable request.
     * 
     * @param neighbors array of all the neighbors.
     * @param durableOperationMgram operation mgram
     * @param job job object
     * @throws InterruptedException
     */
    public Collection performBroadcastDurableRequest(INeighbor[] neighbors, IMgram durableOperationMgram, BrokerJob job, String tracking) throws InterruptedException {
        Collection result = null;
        IMgram trackingMgram = buildDurableTrackingMgram(tracking, durableOperationMgram);
        try {
            synchronized(job) {
                if (neighbors != null) {
                    for (int i = 0; i < neighbors.length; i++) {
                        // Entries naming this broker are skipped. Unconnected neighbors are
                        // cancelled rather than sent to, so join does not wait for them.
                        if (!Config.BROKER_NAME.equals(neighbors[i].getName())) { 
                            if (DEBUG) {
                                debug( "sending operation mgram to " + neighbors[i] + " isConnected() = " + neighbors[i].isConnected());
                            }
                            if (neighbors[i].isConnected()) {
                                neighbors[i].sendThrough(trackingMgram);
                            } else {
                                /*
                                 * Handle any neighbors that we are not connected to (yet).
                                 */
                                cancelJobs(neighbors[i]);
                            }
                        }
                    }
                }
                result = job.join();
            }
        } finally {
            // The tracking entry is removed even on interrupt, so late replies for it find no job.
            removeBrokerJob(tracking);
        }
        return result;
    }
    
    /**
     * Perform a CWADS on the given broker.
     * 
     * @param brokerName
     * @param durableOperationMgram
     * @throws EDurableOperationException
     * @throws InterruptedException
     */
    public Collection performCWADSRequest(String brokerName, IMgram durableOperationMgram) throws EDurableOperationException, InterruptedException {
        Collection result = null;
        INeighbor target = retrieveNeighbor(brokerName);
        Vector joblist = new Vector();
        joblist.add(target);
        BrokerJob job = new BrokerJob(joblist);
        
        result = performRemoteDurableRequest(target, durableOperationMgram, job);
        
        checkCancelled(job);
        return result;
    }
    
    private void checkCancelled(BrokerJob job) throws EDurableOperationException {
        
        if (job.wasCancelled()) {
            throw new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE);
        }
    }
    
    /**
     * Search for the neighbor with the given name and return it.
     * If it doesn't exist, throw an exception.
     */
    private INeighbor retrieveNeighbor(String brokerName) throws EDurableOperationException {
        
        if (!InterbrokerHook.isSet()) {
            throw new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE);
        }
        
        INeighbor neighbors[] = 
            Interbroker.getInterbroker().getAllNeighbors();

        INeighbor target = null;
        // If several neighbors share a name, the last match is kept. Without interbroker support,
        // or when no neighbor matches, the call fails with code 1.
        for (int n = 0; n < neighbors.length; n++) {
            if (neighbors[n].getName().equals( brokerName ) ) {
                target = neighbors[n];
            }
        }
        
        if (target == null) {
            throw new EDurableOperationException(EDurableOperationException.UNABLE_TO_COMPLETE);
        }
        
        return target;
    }
    
    /**
     * Create a unique tracking number that is used to identify
     * this group of operations.
     */
    public synchronized String createTracking() {
        
        // The prefix is fetched once from the log manager's startup sequence number, so ids stay
        // unique across restarts. Example: prefix 7 gives "7:0", then "7:1".
        if (m_trackingIdentifier == (-1)) {
            m_trackingIdentifier = AgentRegistrar.getAgentRegistrar().getLogManager().getStartupSeqNo();
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(m_trackingIdentifier);
        sb.append(":");
        sb.append(m_trackingSeqNo++);
        return sb.toString();
    }

    /**
     * Lookup the DurableCCTracker for the given id.  If the client is a
     * member of a group subscription, return the group CC's tracker.
     */
    DurableCCTracker lookupDurableCCTracker(long clientId) {
        DurableCCTracker tracker = null;
        
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            // Members of a group subscription share the group context's tracker. An unregistered
            // client yields null rather than an exception.
            if (cc.isGroupSubscriptionMember()) {
                tracker = (DurableCCTracker) 
                    m_durableTrackersByCID.get(cc.getGroupSubscriptionCC().getId());
            } else {
                tracker = (DurableCCTracker) m_durableTrackersByCID.get(clientId);
            }
            
        } catch (EClientNotRegistered e) {
        }    
        return tracker;
    } // lookupDurableCCTracker

} // DurableManager
