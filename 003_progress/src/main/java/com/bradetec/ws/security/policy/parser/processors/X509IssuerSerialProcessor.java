/*
 * Parses an X509IssuerSerial assertion into an X509IssuerSerial model object and links it to the
 * enclosing X509Token model. The first action-1 call registers X509IssuerName and X509SerialNumber
 * children, both handled by this instance. Unlike KeyStoreEntryProcessor, the linking step runs on
 * every action-1 call, not only the first. The two child handlers copy the assertion's text into
 * the model object that the context reports as its current engine data.
 */
package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.X509IssuerSerial;
import com.bradetec.ws.security.policy.model.X509Token;
import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

public class X509IssuerSerialProcessor {

    /**
     * Guards only the child registration. It stays false if registration throws, so the next
     * action-1 call retries.
     */
    private boolean m_initialized;
    
    private void initializeX509IssuerSerial(SecurityPolicyToken spt) throws NoSuchMethodException {
        // Both children use this instance as their handler, so the do methods below receive their
        // values.
        SecurityPolicyToken tmpSpt = SecurityPolicy.x509IssuerName.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.x509SerialNumber.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);      
    }
    
    
    public Object doX509IssuerSerial(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            // The children are registered once per instance; the parsed X509IssuerSerial is
            // linked to its enclosing X509Token on every start, as one X509TokenProcessor may see
            // several tokens.
            if (!m_initialized){
                try {
                    this.initializeX509IssuerSerial(spt);
                    m_initialized = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return new Boolean(false);
                }        
            }
            // The casts throw ClassCastException unless the current engine data is an
            // X509IssuerSerial and the previous engine data an X509Token. Each action-1 call links
            // the latest issuer-serial to its X509Token.
            X509IssuerSerial x509IssuerSerial = (X509IssuerSerial) spc.readCurrentPolicyEngineData();  
            ((X509Token) spc.readPreviousPolicyEngineData()).setX509IssuerSerial(x509IssuerSerial);
            break;
        default:
            break;
        }

        return new Boolean(true);
    }

    public Object doX509IssuerName(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        if (spc.getAction() == 1) {
            X509IssuerSerial x509IssuerSerial = (X509IssuerSerial) spc.readCurrentPolicyEngineData();
            // The issuer name is stored as the raw text content. Other actions are ignored but
            // still return true.
            x509IssuerSerial.setX509IssuerName(spc.getAssertion().getStrValue());
        }

        return new Boolean(true);
    }    
    
    public Object doX509SerialNumber(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        if (spc.getAction() == 1) {
            X509IssuerSerial x509IssuerSerial = (X509IssuerSerial) spc.readCurrentPolicyEngineData();
            // The serial number is kept as a string and not parsed as a number, so any text passes
            // through unchanged.
            x509IssuerSerial.setX509SerialNumber(spc.getAssertion().getStrValue());
        }

        return new Boolean(true);
    }     
}
