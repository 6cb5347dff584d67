package com.bradetec.ws.security.processingresult;

import com.bradetec.ws.security.action.EncryptionSignatureBase;
import com.bradetec.ws.security.policy.WSSPUtils;

import org.apache.axis.MessageContext;
import org.w3c.dom.Element;

/**
 * Common information for encrypted and signed elements.
 */
public abstract class EncryptionSignatureResult {
    
    /**
     * The security element that produced this result. Subclasses use its owner document to look up
     * required parts that were not processed.
     */
    protected Element	m_element = null;
    /**
     * Checked against the policy by WSSPUtils unless the action is SP-2002. It may be null if it
     * was never set.
     */
    protected String 	m_tokenRefModel = null;
    
    // keep reference to put error encountered in m_status
    // so we can access it later for error reporting.
    protected ValidationStatus m_status = null;

    
    
    public String getTokenReferenceModel() {
        return m_tokenRefModel;
    }    
    
    public void setTokenReferenceModel(String refModel) {
        m_tokenRefModel = refModel;
    }
    
    
    /**
     * Validate the inbound token reference.
     * 
     * @param action - encryption or signature action against which we're validating
     * @param mc - the Axis MessageContext, so we can reach other relevant stuff
     * @return true if the token reference is valid; otherwise false
     */
    public boolean validateTokenReference(EncryptionSignatureBase action, MessageContext mc) {
        // We don't validate token refs in SP-2002
        if (action.isSP2002()) {
            // SP-2002 policies skip the token reference check completely, whatever the reference
            // model is.
            return true;
        }
        
        boolean outcome = WSSPUtils.validateInboundTokenRef(action, mc, m_tokenRefModel, this);
        
        return outcome;
        
    }
    
	/**
	 * Unlike the subclasses' private setError, this does not change their pass or fail flags, so
	 * the validate results are unaffected.
	 */
	public void setStatus(String err) {
		if (m_status != null) {
			m_status.setError(err);
		}
	}    
	public String getStatus() {
		// Returns null both when no status is attached and when the status has no error.
		return m_status != null ? m_status.getError() : null;
	}
}
