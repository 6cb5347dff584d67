package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * One message of a reliable sequence as kept by the sequence: its context, its place in the
 * sequence, and the sender's bookkeeping (transmissions, acknowledgement, resend queueing) or the
 * receiver's (time processed).
 */
public class ReliableMessageWrapper
{
    private MessageContext m_msgContext;
    private SequenceCapsule m_sequenceInfo;
    /**
     * The flags, times and count are read and written under this object's lock. The context and
     * sequence info are not.
     */
    private boolean m_acknowledged = false;
    private boolean m_enqueuedForResend = false;
    /**
     * Both times stay 0 until first set.
     */
    private long m_lastSentTime = 0;
    private long m_lastProcessedTime = 0;
    /**
     * Only ever incremented. This class offers no way to reset it.
     */
    private int m_transmissionCount = 0;

    public MessageContext getMsgContext()
    {
        return m_msgContext;
    }

    public void setMsgContext(MessageContext msgContext)
    {
        m_msgContext = msgContext;
    }

    public SequenceCapsule getSequenceInfo()
    {
        return m_sequenceInfo;
    }

    public void setSequenceInfo(SequenceCapsule sequenceInfo)
    {
        m_sequenceInfo = sequenceInfo;
    }

    public synchronized boolean getAcknowledged()
    {
        return m_acknowledged;
    }

    public synchronized void setAcknowledged(boolean acknowledged)
    {
        m_acknowledged = acknowledged;
    }

    public synchronized boolean getEnqueuedForResend()
    {
        return m_enqueuedForResend;
    }

    public synchronized void setEnqueuedForResend(boolean enqueuedForResend)
    {
        m_enqueuedForResend = enqueuedForResend;
    }

    public synchronized long getLastSentTime()
    {
        return m_lastSentTime;
    }

    public synchronized void setLastSentTime(long lastSentTime)
    {
        m_lastSentTime = lastSentTime;
    }

    public synchronized long getLastProcessedTime()
    {
        return m_lastProcessedTime;
    }

    public synchronized void setLastProcessedTime(long lastProcessedTime)
    {
        m_lastProcessedTime = lastProcessedTime;
    }

    public synchronized int getTransmissionCount()
    {
        return m_transmissionCount;
    }

    public synchronized void incrementTransmissionCount()
    {
        m_transmissionCount++;
    }

    /**
     * Example: a message sent twice and then acknowledged prints "ReliableMessageWrapper[<info>
     * sent 2 acked]".
     */
    public String toString()
    {
        return "ReliableMessageWrapper[" + m_sequenceInfo + " sent " + m_transmissionCount
            + (m_acknowledged ? " acked" : "") + "]";
    }
}
