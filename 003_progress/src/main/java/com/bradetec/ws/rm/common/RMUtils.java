package com.bradetec.ws.rm.common;

import java.util.HashSet;
import java.util.Set;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.util.AddressingUtils;

public class RMUtils {
	
	// exact set of Actions from WS-RM versions 2004/03 and 2005/02
	private static final Set RM_ACTION_SET;
    /**
     * Holds the same actions as RM_ACTION_SET except CreateSequenceResponse, in both the plain and
     * quoted forms.
     */
    private static Set CONSUMED_RM_ACTION_SET;
	
	static {
		RM_ACTION_SET = new HashSet();
		
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequence");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequenceResponse");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2005/02/rm/SequenceAcknowledgement");
		
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequence");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequenceResponse");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2004/03/rm/SequenceAcknowledgement");
		RM_ACTION_SET.add("http://schemas.xmlsoap.org/ws/2005/02/rm/LastMessage");

        // Quoted copies match action values that still carry the surrounding double quotes;
        // lookups are exact, so no trimming is done.
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequence\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequenceResponse\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2005/02/rm/SequenceAcknowledgement\"");
        
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequence\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequenceResponse\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2004/03/rm/SequenceAcknowledgement\"");
        RM_ACTION_SET.add("\"http://schemas.xmlsoap.org/ws/2005/02/rm/LastMessage\"");

        CONSUMED_RM_ACTION_SET = new HashSet();
        CONSUMED_RM_ACTION_SET.addAll(RM_ACTION_SET);
        
        //a CreateSequenceResponse is not consumed in the RM layer
        CONSUMED_RM_ACTION_SET.remove("http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequenceResponse");
        // Both quoted and unquoted forms of each version are removed so no CreateSequenceResponse
        // is treated as consumed.
        CONSUMED_RM_ACTION_SET.remove("http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequenceResponse");
        CONSUMED_RM_ACTION_SET.remove("\"http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequenceResponse\"");
        CONSUMED_RM_ACTION_SET.remove("\"http://schemas.xmlsoap.org/ws/2004/03/rm/CreateSequenceResponse\"");
    }
	
	/**
	 * Check if the MessageContext represents an RM response action consumed
	 * in WSRM layer only.
	 * 
	 * @return true if yes, otherwise false
	 */
	public static boolean hasConsumedRMResponseAction(MessageContext mc) {
		AddressingHeaders rh = AddressingUtils.getResponseHeaders(mc);
		return hasConsumedRMAction(rh);
	}
	
	/**
     * Check if the MessageContext represents an RM request action consumed
     * in WSRM layer only.
     * 
     * @return true if yes, otherwise false
     */
    public static boolean hasConsumedRMRequestAction(MessageContext mc) {
        AddressingHeaders rh = AddressingUtils.getRequestHeaders(mc);
        return hasConsumedRMAction(rh);
    }
    
	public static boolean hasConsumedRMAction (AddressingHeaders rh) {
		// A missing header set or a missing action is never treated as an RM action.
		if (rh != null && rh.getAction() != null) {
			String action = rh.getAction().toString();
			return isConsumedRMAction(action);
		}
		
		return false;
	}
	
	/**
	 * Returns a flag indicating whether the given URI is part of the set of RM specification actions.
	 * 
	 */
	public static boolean isRMAction(String action) {
		return action != null && RM_ACTION_SET.contains(action);	
	}
	

	/**
     * Returns a flag indicating whether the given URI is part of the set of 
     * consumed RM specification actions.
     * The list excludes CreateSequenceResponse messages.
     * 
     * @param action the action string contained in the header addressing header field
     * @return if the RM action string should be consumed inside RM layer and never becomes
     *         visible in dispatch.
     */
    
    public static boolean isConsumedRMAction(String action) {
        return action != null && CONSUMED_RM_ACTION_SET.contains(action);
    }
}
