package progress.message.zclient;

import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;

/**
 * An output queue whose messages a PTP flow control handler may hold back:
 * the queue, its limiter and the queue messages waiting for their acks.
 */
public interface IFlowControllableOutputQueue
{
    PriorityQueue getOutputQueue();

    /**
     * All three getters describe the same queue, and the flow control handler uses them together.
     */
    PrioQueueLimiter getOutputQueueLimiter();

    IndexedList getQueueMsgPendingQueue();

    /** @return the name used in the handler's diagnostics */
    String getFlowControlName();
}
