package com.bradetec.ws.rm.receiver.fsm;

import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMSequenceSupport;

/**
 * The receiver may determine that an error must be raised 
 * relative to this sequence.  This event provides the capability of issuing faults.
 */
public class RequestFaultEvent extends RMEvent
{
	private String m_code;
    private String m_subcode;
    private String m_reason;
    
    /**
     * Get the top level fault code.
     * @return String
     */
    public String getCode()
    {
        return this.m_code;
    }
    
    /**
     * Get the fault subcode.
     * @return String
     */
    public String getSubCode()
    {
        return this.m_subcode;
    }
    
    /**
     * Get the fault reason.
     * @return String
     */
    public String getReason()
    {
        return this.m_reason;
    }
    
    /**
     * Set the core fault code.
     * @param code 
     */
    public void setCode(String code)
    {
        this.m_code = code;
    }
    
    /**
     * Set the fault subcode.
     * @param code 
     */
    public void setSubCode(String code)
    {
        this.m_subcode = code;
    }
    
    /**
     * Set the fault reason.
     * @param reason 
     */
    public void setReason(String reason)
    {
        this.m_reason = reason;
    }

    /**
     * 
     * @see com.bradetec.ws.rm.common.RMEvent#execute()
     */
    public void execute()
    {
		// When no sequence is attached, the fault is silently dropped.
		RMSequenceSupport rm = super.getSequence();
        if (rm != null)
        {
        	// The fault is delegated to the sequence's current receive state, which decides how to
        	// react. This assumes the state object implements IReceiveState, otherwise the cast
        	// throws ClassCastException.
        	IReceiveState irs =(IReceiveState)rm.getState();
            irs.faultSequence(this);
        }
		
    }

    public String toString()
    {
        return "RequestFaultEvent ";
    }
}
