package com.bradetec.ws.rm.sender.fsm;

/**
 * The established state is used after the client has successfully
 * created a sequence with a target.
 */
public class EstablishedSendState extends BaseSendState implements ISendState {

    /**
     * This flag is only stored and returned here; nothing in this class reads it.
     */
    private boolean m_needsCreateSequence = false;
    
    
    /**
     * Implements the retransmission timeout event in the basic FSM.
     */
    public void retransmitTimeout(RetransmitTimeoutEvent e) {
       //  Nothing to do in this state.
    }


    /**
     * Processes the send complete event in the established sender send state.
     */
    public void sendCompleted(SendCompleteEvent e) {
    	
    	// The shared handler records or deduplicates the sent message, with nothing added for the
    	// established state.
    	super.sendCompleted(e);
    	
     }
   
  
     
    /**
     * Ignores the nack event.
     */
    public void nack(NackEvent e) {

       
    }
    

    
    /**
     * @param b The m_needsCreateSequence to set.
     */
    public void setNeedsCreateSequence(boolean b) {
        m_needsCreateSequence = b;
    }
    
    /**
     * @return Returns the m_needsCreateSequence.
     */
    public boolean getNeedsCreateSequence() {
        return m_needsCreateSequence;
    }
    
    public String toString() {
    	return "State:SEND-EST";
    }
    
 
}
