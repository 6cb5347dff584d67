package progress.message.ft;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.LogEvent;
import progress.message.broker.LogManager;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IStateEvent;

/**
 * This class keeps the replication demultiplexer's event queue open to
 * events during dynamic synchronization. Some events are not added to
 * the queue immediately. These are buffered here, and added to the 
 * q. once synchronization is complete.
 */
public class DynamicSyncRecoveryController 
    extends DebugObject
    implements IFTEventProcessor {
    /** instance of the event q. for replication event processing */
    private ReplicationDemultiplexer.EventQueue m_eventQueue;

    /** <code>LinkedList</code>s of buffered replication events, keyed
        by client ID */
    private LongHashTable<LinkedList<IStateEvent>> m_eventBuffer = 
        new LongHashTable<LinkedList<IStateEvent>>();

    /** indicates when registry synchronization is complete */
    private boolean m_clientRegistrySyncComplete = false;

    /** indicates when subscription synchronization is complete */
    private boolean m_subscriptionSyncComplete = false;

    /** instance of log manager */
    private LogManager m_logMgr;

    /** instance of the replication manager */
    private ReplicationManager m_replMgr;

    /**
     * constructor -- caches instances for convenience and retrieves
     * the instance of <code>LogManager</code>
     */
    public DynamicSyncRecoveryController(
        ReplicationDemultiplexer.EventQueue eventQueue, 
        ReplicationManager arepl) {
        super(DebugState.GLOBAL_DEBUG_ON ? 
              "DynamicSyncRecoveryController" : null);
        m_eventQueue = eventQueue;
        m_replMgr = arepl;
        m_logMgr = AgentRegistrar.getAgentRegistrar().
            getLogManager();
    }

    /** @inheritDoc */
    public void addEventNoLog(IStateEvent event) 
        throws InterruptedException {
        // buffer() holds the controller's lock; the enqueue below happens outside it.
        boolean buffered = buffer(event);

        // if we were unable to buffer the event,  we'll add it to the q.
        if (!buffered) {
            if (DEBUG) {
                debug("NOT buffering: " + event);
            }
            // The cast assumes every event reaching this processor is a LogEvent; any other type
            // fails here with ClassCastException.
            LogEvent evt = (LogEvent) event;
            m_eventQueue.enqueue(evt);
        }
        else {
            if (DEBUG) {
                debug("Buffering: " + event);
            }
        }
    }

    /** @inheritDoc */
    public void addEvent(IStateEvent event, long trackingID) 
        throws InterruptedException {
        // Unlike addEventNoLog, this path also logs the event and acknowledges its tracking ID,
        // whether or not the event was buffered.
        boolean buffered = buffer(event);

        // if we were unable to buffer the event,  we'll add it to the q.
        if (!buffered) {
            LogEvent evt = (LogEvent) event;
            m_eventQueue.enqueue(evt);
        }

        // record the event with the log manager, and acknowledge the
        // original tracking ID
        IStateEvent logEvt = new StateEventNullExec(event);
        // The event is wrapped in StateEventNullExec before it is given to the log manager.
        m_logMgr.addReplicatedEvent(logEvt, true);
        // Acknowledgement follows logging, so a tracking ID is only acknowledged after its event
        // has been recorded.
        m_replMgr.acknowledge(trackingID);
    }

    /**
     * indicates if an event should be buffered during dynamic sync recovery
     * 
     * @param event actual event
     * @return true if is should be (or was) buffered, false otherwise
     */
    private synchronized boolean buffer(IStateEvent event) {
        // get the proper tables that need to be synced
        boolean usesClientRegistry = event.usesClientRegistry();
        boolean usesSubsciptionTable = event.usesSubscriptionTable();

        // if the synchronization is complete and nothing is pending for this
        // client, we do not need to buffer events
        if (!(usesSubsciptionTable && !m_subscriptionSyncComplete) 
            && !(usesClientRegistry && !m_clientRegistrySyncComplete)
            && m_eventBuffer.get(event.getClientID()) == null) {
            return false;
        }

        // get the buffer that is for the client ID
        long clientId = event.getClientID();
        // Events are bucketed per client so that each client's events can later be released in the
        // order they arrived.
        LinkedList<IStateEvent> bufferList = m_eventBuffer.get(clientId);

        // if there is no buffer yet, create it.
        if (bufferList == null) {
            // do not need to buffer if the event does not require it
            if (!event.mustBeBuffered()) {
                return false;
            }

            // otherwise, create the buffer and update the hashtable
            bufferList = new LinkedList<IStateEvent>();
            m_eventBuffer.put(clientId, bufferList);
        }

        // add the event to the buffer
        bufferList.addLast(event);

        // indicate that we've buffered this event
        return true;
    }

    /**
     * enqueues all completed events from m_eventBuffer onto m_eventQueue
     *
     * from: clientID1       event1 event2
     *       clientID2       event1 event2
     * enqueue:
     *       event1 event2 event1 event2
     */
    private void enqueueCompletedEvents() {
        // get all buffered events
        if (m_eventBuffer.isEmpty()) {
            return;
        }

        // The loop walks a copy because it removes emptied client lists from m_eventBuffer; the
        // inner lists are shared with the live table, so iter.remove() does change the real
        // buffers.
        LongHashTable<LinkedList<IStateEvent>> clonedTable = 
            (LongHashTable<LinkedList<IStateEvent>>) m_eventBuffer.clone();

        // for each list of events buffered up
        for (Enumeration<LinkedList<IStateEvent>> entries = 
                 clonedTable.elements();
             entries.hasMoreElements();) {
            
            // Client lists come out in hash-table order, so ordering holds only within one client,
            // not across clients.
            LinkedList<IStateEvent> events = entries.nextElement();

            for (Iterator<IStateEvent> iter = events.iterator();
                 iter.hasNext();) {

                IStateEvent evt = iter.next();

                // check if this event is still buffered
                boolean usesClientRegistry = evt.usesClientRegistry();
                boolean usesSubscriptiontable = 
                    evt.usesSubscriptionTable();

                // if still buffered, make sure we stay in this list to
                // preserve the order of events from a client
                if ((usesClientRegistry && !m_clientRegistrySyncComplete) 
                    || (usesSubscriptiontable && !m_subscriptionSyncComplete)) {
                    // Stopping at the first still-blocked event keeps every later event for this
                    // client held behind it, even events that could already be released.
                    break;
                }
                iter.remove();
                if (events.isEmpty()) {
                    // Dropping the emptied list lets buffer() decide afresh, through
                    // mustBeBuffered(), whether this client's next event needs holding.
                    m_eventBuffer.remove(evt.getClientID());
                }
                
                if (DEBUG) {
                    debug("Submitting: " + evt + " Cid: " + evt.getClientID());
                }

                // bypass full queue check
                m_eventQueue.forceEnqueue((LogEvent)evt);
            }
        }
    }

    /**
     * sets the registry synchronization complete.  this will also
     * submit any stored events that are no longer subject the registry
     * restraints.
     */
    public synchronized void setClientRegistrySyncComplete() {
        if (DEBUG) {
            debug("setClientRegistrySyncComplete called");
        }
        // update boolean
        m_clientRegistrySyncComplete = true;

        // enqueue any buffered events for enqueueing
        enqueueCompletedEvents();
    }

    /**
     * sets the subscription synchronization complete.  this will also
     * submit any stored events that are no longer subject to subscription
     * table synchronization restraints.
     */
    public synchronized void setSubscriptionSyncComplete() {
        if (DEBUG) {
            debug("setSubscriptionSyncComplete called");
        }

        // update boolean
        m_subscriptionSyncComplete = true;

        // enqueue any buffered events for enqueueing
        enqueueCompletedEvents();
    }

    /**
     * Resets for next sync
     */
    public synchronized void reset() {
        // Buffered events are discarded here, not enqueued; anything still held when reset runs is
        // lost.
        m_clientRegistrySyncComplete = false;
        m_subscriptionSyncComplete = false;
        m_eventBuffer.clear();
    }
}
