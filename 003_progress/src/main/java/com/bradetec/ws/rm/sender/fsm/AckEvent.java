package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;

/**
 * Encapsulates an Acknowledgement and leverages the visitor pattern to 
 * examine and apply state transitions to the sender sequence.
 */
public class AckEvent extends RMEvent
{
    private SequenceAcknowledgement m_ack;
    
    public void execute()
    {
        // When no sequence is attached, the acknowledgement is ignored.
        RMSequenceSupport rmss = super.getSequence();
        if (rmss!=null)
        {
            // The sequence state must implement ISendState, or the cast throws.
            ISendState rss = (ISendState)rmss.getState();
            rss.ack(this);
        }
    }
    
    public void setAcknowledgement(SequenceAcknowledgement sa)
    {
        this.m_ack = sa;
    }

    /**
     * @return Returns the ack.
     */
    public SequenceAcknowledgement getAcknowledgement()
    {
        return this.m_ack;
    }
    
    public String toString()
    {
    // This throws NullPointerException if no acknowledgement has been set.
    return "AckEvent:"+m_ack.toString();
    }
}
