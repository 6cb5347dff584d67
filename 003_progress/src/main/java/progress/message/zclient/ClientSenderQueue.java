package progress.message.zclient;

import java.util.Enumeration;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * The messages a client connection has to send, by priority, and the
 * guaranteed messages it sent and the broker has not acknowledged yet (the
 * pending list, by guaranteed tracking number). The size of the queued
 * messages is charged to the out limiter, that of the pending ones to the
 * pending limiter; each tells its quencher when senders have to wait.
 * Messages for a destination that PTP flow control blocks are handed to the
 * flow control handler, which puts them back when the destination resumes.
 * The connection info's monitor guards the lists.
 */
public class ClientSenderQueue implements IFlowControllableOutputQueue
{
    /** the number of priorities of the output queue (JMS 0..9 and the connection's own above) */
    private static final int NUM_PRIORITIES = 13;

    private final IOutboundContext m_context;
    private final String m_routingNodeName;

    private final OutQueue m_outpq = new OutQueue(NUM_PRIORITIES);
    private final PrioQueueLimiter m_outLimiter;

    /** the sent guaranteed messages (PayloadWrapper) by tracking number */
    private final IndexedList m_pending = new IndexedList();
    private final PrioQueueLimiter m_pendingLimiter;

    private IPTPFlowControlHandler m_flowControlHandler;

    /**
     * @param context          the connection the queue sends for
     * @param outQuencher      told when the output queue is full
     * @param pendingQuencher  told when the pending list is full
     * @param routingNodeName  the routing node of the connection
     */
    public ClientSenderQueue(IOutboundContext context, IQuencher outQuencher, IQuencher pendingQuencher,
                             String routingNodeName)
    {
        m_context = context;
        m_outLimiter = new PrioQueueLimiter(outQuencher);
        m_pendingLimiter = new PrioQueueLimiter(pendingQuencher);
        m_routingNodeName = routingNodeName;
    }

    public void setFlowControlHandler(IPTPFlowControlHandler handler)
    {
        m_flowControlHandler = handler;
    }

    //------------------------------------------------------------------
    // the output queue

    /** Queues a message of the connection itself (no flow control, nothing kept pending). */
    public void enqueue(IMgram m, byte prio)
    {
        // Charged to the limiter before queuing, so the quencher sees the size as soon as the
        // message is in.
        m_outLimiter.add(m.getLimiterSize(), prio);
        m_outpq.enqueue(m, prio, true);
    }

    /**
     * Queues a message sent by the application. A guaranteed message is
     * kept pending until the broker acknowledges it; a message for a
     * blocked destination is held by the flow control handler.
     */
    public void enqueue(IMgram m, byte prio, long trackingNum, long expirationTime, String routing,
                        ISubject subject, boolean asyncDelivery)
    {
        PayloadWrapper pw = new PayloadWrapper(m, trackingNum, expirationTime, routing, subject, asyncDelivery);
        // Added to pending before being queued; a guaranteed message is charged to both limiters.
        if (m.isGuarenteed())
            addPending(pw);
        m_outLimiter.add(pw.getLimiterSize(), prio);
        if (m_flowControlHandler != null && m_flowControlHandler.interceptBlocked(pw))
        {
            // a discardable message is dropped, anything else waits in the blocked list, still charged
            if (pw.isDiscardable())
                m_outLimiter.add(-pw.getLimiterSize(), prio);
            return;
        }
        m_outpq.enqueue(pw, prio, true);
    }

    /** Queues a pending message again, as it is, to be sent once more. */
    public void enqueueDirect(PayloadWrapper pw)
    {
        // No flow control check and no new pending entry: the wrapper is already pending.
        m_outLimiter.add(pw.getLimiterSize(), pw.getPriority());
        m_outpq.enqueue(pw, pw.getPriority(), true);
    }

    /**
     * @return the next message of the given priority or higher, taken off
     *         the queue; null if there is none
     */
    public IMgram dequeueAtOrAbove(int prio)
    {
        // Checked first, so a lower-priority message is never taken off.
        if (!m_outpq.hasEnqueuedAtOrAbove(prio))
            return null;
        PriorityQueue.PriorityQueueElement e = m_outpq.dequeueElem();
        if (e == null)
            return null;
        Object o = e.m_payload;
        IMgram m = (o instanceof PayloadWrapper) ? ((PayloadWrapper) o).getPayload() : (IMgram) o;
        // The charge removed is the payload's size, taken at the element's priority.
        m_outLimiter.add(-m.getLimiterSize(), e.m_prio);
        return m;
    }

    public boolean hasOutgoingMsgs()
    {
        return !m_outpq.isEmpty();
    }

    /** @return the number of messages queued below the given priority */
    public int getEnqueuedBelow(int prio)
    {
        return m_outpq.getEnqueuedBelow(prio);
    }

    /** @return the highest priority below prio that holds a message; -1 if none */
    public int getMaxNonEmptyPriorityBelow(int prio)
    {
        return m_outpq.getMaxNonEmptyPriorityBelow(prio);
    }

    /**
     * Drops what is in the output queue (a connection that recovers sends
     * its pending messages again instead).
     */
    public void dumpOutQueue()
    {
        // The limiter is reset in one step instead of uncharging each message. The pending list is
        // left as it is.
        while (m_outpq.dequeueElem() != null)
        {
        }
        m_outLimiter.reset();
    }

    //------------------------------------------------------------------
    // the pending list

    private void addPending(PayloadWrapper pw)
    {
        // A duplicate tracking number is ignored and not charged again.
        if (m_pending.appendNoDup(pw.getGuarenteedTrackingNum(), pw))
            m_pendingLimiter.add(pw.getLimiterSize(), pw.getPriority());
    }

    /** @return the pending message of that tracking number, taken off the list; null if none */
    public PayloadWrapper removePendingMsg(long trackingNum)
    {
        ListNode n = m_pending.remove(trackingNum);
        // An unknown tracking number changes nothing.
        if (n == null)
            return null;
        PayloadWrapper pw = (PayloadWrapper) n.obj;
        m_pendingLimiter.add(-pw.getLimiterSize(), pw.getPriority());
        return pw;
    }

    public PayloadWrapper getPendingMsg(long trackingNum)
    {
        return (PayloadWrapper) m_pending.get(trackingNum);
    }

    public PayloadWrapper getPendingMsg(Long trackingNum)
    {
        return getPendingMsg(trackingNum.longValue());
    }

    /** @return true if the pending message of that tracking number was sent for asynchronous delivery */
    public boolean isAsyncDelivery(long trackingNum)
    {
        PayloadWrapper pw = getPendingMsg(trackingNum);
        return pw != null && pw.isAsyncDelivery();
    }

    public boolean hasPendingMsgs()
    {
        return !m_pending.isEmpty();
    }

    /** @return the pending messages (PayloadWrapper), oldest first; the list may change meanwhile */
    public Enumeration getPendingMsgs()
    {
        // A snapshot, so callers may remove pending messages while enumerating.
        Vector v = new Vector(m_pending.count());
        for (Enumeration e = m_pending.elements(); e.hasMoreElements(); )
            v.addElement(e.nextElement());
        return v.elements();
    }

    public void clearPendingMsgs()
    {
        m_pending.clearList();
        m_pendingLimiter.reset();
    }

    /** @return the count and tracking numbers of the pending messages, for diagnostics */
    public String getPendingDebugInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getFlowControlName()).append(" pending=").append(m_pending.count())
          .append(" size=").append(m_pendingLimiter.size()).append(" [");
        boolean first = true;
        for (Enumeration e = m_pending.elements(); e.hasMoreElements(); )
        {
            PayloadWrapper pw = (PayloadWrapper) e.nextElement();
            if (!first)
                sb.append(',');
            sb.append(pw.getGuarenteedTrackingNum());
            first = false;
        }
        sb.append("] queued=").append(m_outpq.getEnqueued()).append(" size=").append(m_outLimiter.size());
        return sb.toString();
    }

    //------------------------------------------------------------------
    // IFlowControllableOutputQueue

    public PriorityQueue getOutputQueue()
    {
        return m_outpq;
    }

    public PrioQueueLimiter getOutputQueueLimiter()
    {
        return m_outLimiter;
    }

    public IndexedList getQueueMsgPendingQueue()
    {
        return m_pending;
    }

    public String getFlowControlName()
    {
        // Example: node "N1" and appid "app" give "N1::app". Without a context the name ends in
        // "::".
        return m_routingNodeName + "::" + (m_context != null ? m_context.getAppid() : "");
    }
}
