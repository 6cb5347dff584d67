package progress.message.ft;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.EventListener;
import progress.message.broker.LogEvent;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Reads the replication stream of a standby broker during its recovery: the state events that
 * the replication demultiplexer receives from the active broker (and its markers) are taken
 * from the demultiplexer's event queue in order and handed to the listener, as LogReader does
 * with the events of the recovery log.
 * <p>
 * The stream ends with the end-of-log marker the demultiplexer queues when it stops. The
 * stream was read completely when the standby stopped replicating to take over as the active
 * broker (the broker is then in state 1); after a reset of the replication state (the broker
 * waits or resynchronizes) it was not.
 */
public class ReplicationReader extends DebugObject
{
    /** state of the broker when the standby takes over */
    private static final int ACTIVE_TAKEOVER_STATE = 1;

    private final EventListener m_listener;
    private final ReplicationManager m_rm;
    private final ReplicationDemultiplexer.EventQueue m_queue;

    /**
     * @param listener receives each event read
     */
    public ReplicationReader(EventListener listener)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReplicationReader" : null);
        m_listener = listener;
        m_rm = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        // the demultiplexer drops its queue when it ends for good, so keep it from the start
        m_queue = m_rm.getReplicationDemultiplexer().getEventQueue();
    }

    /**
     * Reads the replication stream until its end marker.
     *
     * @return true if the stream was read completely (the standby takes over as active),
     *         false if replication was reset or the read interrupted
     */
    public boolean read()
    {
        // Without a queue there is nothing to read, and the stream counts as not complete.
        if (m_queue == null)
            return false;

        long count = 0;
        // Only grows, to the highest end of the sequence ranges seen. An event at seq 10 covering
        // 3 numbers makes it 13, and a later event at seq 5 leaves it at 13.
        long nextSeq = 1;
        try {
            while (true) {
                LogEvent evt = m_queue.dequeueWait();
                if (evt == null) {
                    // the queue was cancelled
                    if (DEBUG) debug("event queue cancelled after " + count + " events");
                    return false;
                }

                if (evt.type() == LogEvent.EOL_TYPE) {
                    m_listener.onEndLog(count);
                    // Complete only if the broker is in the takeover state when the end marker
                    // arrives. The listener gets onEndLog either way.
                    boolean complete = m_rm.getBrokerState() == ACTIVE_TAKEOVER_STATE;
                    if (DEBUG) debug("end of replication stream after " + count
                                     + " events, complete = " + complete);
                    return complete;
                }

                // Events that are never logged carry no sequence numbers, yet they are still
                // counted and passed to the listener.
                if (evt.type() != LogEvent.NON_LOGGABLE_EVT) {
                    long seq = evt.getSeqNo() + evt.getNumSeqNos();
                    if (seq > nextSeq)
                        nextSeq = seq;
                }
                count++;
                m_listener.onLogEventRead(evt, count, nextSeq);
            }
        } catch (InterruptedException ex) {
            if (DEBUG) debug("interrupted while reading the replication stream");
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
