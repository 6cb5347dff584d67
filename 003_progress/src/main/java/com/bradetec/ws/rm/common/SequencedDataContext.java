package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * Pairs a sequence capsule with its message context; the resend flag marks a retransmission, not a
 * first send.
 */
public class SequencedDataContext
{
    private SequenceCapsule m_capsule;
    private MessageContext m_context;
    private boolean m_resend;
    
    /**
     * create instance
     * 
     * @param capsule
     * @param context
     * @param resend
     */
    public SequencedDataContext(SequenceCapsule capsule, MessageContext context, boolean resend)
    {
        m_capsule = capsule;
        m_context = context;
        m_resend = resend;
    }

    /**
     * get the context
     * 
     * @return message context
     */
    public MessageContext getContext()
    {
        return m_context;
    }

    /**
     * get the sequence capsule
     * 
     * @return capsule
     */
    public SequenceCapsule getCapsule()
    {
        return m_capsule;
    }

    /**
     * get the resend flag
     * 
     * @return resend flag
     */
    public boolean isResend()
    {
        return m_resend;
    }
}

/* eof */
