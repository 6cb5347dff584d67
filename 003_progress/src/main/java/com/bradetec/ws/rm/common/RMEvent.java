package com.bradetec.ws.rm.common;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;

/**
 * An event of a reliable sequence's state machine. Events are queued on the sequence they
 * belong to and executed by the manager's dispatch threads; each subclass applies itself to the
 * sequence's current state.
 */
public abstract class RMEvent
{
    /**
     * Budget charged for an event with no message, so that a flood of bare events still counts
     * against the sequence's queue limit.
     */
    private static final int BASE_MEMORY_LENGTH = 128;

    private RMSequenceSupport m_sequence;

    private MessageContext m_context;

    /**
     * The size charged to the queue, fixed the first time it is asked for, so that enqueue and
     * dequeue add and subtract the same amount.
     */
    private int m_memoryLength = -1;

    public abstract void execute();

    public RMSequenceSupport getSequence()
    {
        return m_sequence;
    }

    public void setSequence(RMSequenceSupport sequence)
    {
        m_sequence = sequence;
    }

    public MessageContext getContext()
    {
        return m_context;
    }

    public void setContext(MessageContext context)
    {
        m_context = context;
    }

    /**
     * Approximate bytes held by this event: a fixed base plus the content length of the message
     * of its context, if any.
     */
    public synchronized int memoryLength()
    {
        // Measured once under the lock, so setting a new context later does not change the charge.
        // For example, a 2000-byte request message is charged 2128.
        if (m_memoryLength < 0)
        {
            int length = BASE_MEMORY_LENGTH;
            if (m_context != null)
            {
                // The request message is preferred. The current message is measured only when
                // there is no request message.
                Message m = m_context.getRequestMessage();
                if (m == null)
                {
                    m = m_context.getCurrentMessage();
                }
                if (m != null)
                {
                    try
                    {
                        length += (int) m.getContentLength();
                    }
                    catch (Exception e)
                    {
                        // a message that cannot be measured counts as the base only
                    }
                }
            }
            m_memoryLength = length;
        }
        return m_memoryLength;
    }
}
