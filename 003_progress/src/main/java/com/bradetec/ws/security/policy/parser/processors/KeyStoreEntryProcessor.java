/*
 * Parses a KeyStoreEntry assertion into a KeyStoreEntry model object and attaches it to the
 * enclosing X509Token model. On the first action-1 call it registers Alias and PrivateKeyPassword
 * child tokens whose handler is this same instance. doAlias and doPrivateKeyPassword then fill in
 * the entry that the context reports as its current engine data. Because of the once-only flag,
 * only the first entry an instance sees is linked to an X509Token.
 */
package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.KeyStoreEntry;
import com.bradetec.ws.security.policy.model.X509Token;
import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

public class KeyStoreEntryProcessor {

    /**
     * False until the first action-1 pass succeeds; never reset.
     */
    private boolean m_initialized;
    
    private void initializeKeyStoreEntry(SecurityPolicyToken spt) throws NoSuchMethodException {

        SecurityPolicyToken tmpSpt = SecurityPolicy.alias.copy();
        // Passing this instance makes it the handler object for Alias. A NoSuchMethodException
        // from setProcessTokenMethod propagates to doKeyStoreEntry.
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.privateKeyPassword.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);
    }     
    

    public Object doKeyStoreEntry(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            if (!m_initialized){
                try {
                    this.initializeKeyStoreEntry(spt);
                    
                    // The cast fails unless the current engine data is a KeyStoreEntry, and the
                    // next cast fails unless the previous engine data is an X509Token.
                    KeyStoreEntry keyStoreEntry = (KeyStoreEntry) spc.readCurrentPolicyEngineData();  
                    ((X509Token) spc.readPreviousPolicyEngineData()).setKeyStoreEntry(keyStoreEntry);
                    
                    // Set only after registration and linking both succeed, so an exception leaves
                    // the next action-1 call to try again.
                    m_initialized = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return new Boolean(false);
                }    
            }
            break;
        default:
            break;
        }

        return new Boolean(true);
    }    
    
    public Object doAlias(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        if (spc.getAction() == 1) {
            KeyStoreEntry keyStoreEntry = (KeyStoreEntry) spc.readCurrentPolicyEngineData();
            // The alias is the assertion's text content, stored as is. Other actions do nothing
            // and still return true.
            keyStoreEntry.setAlias(spc.getAssertion().getStrValue());
        }

        return new Boolean(true);
    }       
    
    public Object doPrivateKeyPassword(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        if (spc.getAction() == 1) {
            KeyStoreEntry keyStoreEntry = (KeyStoreEntry) spc.readCurrentPolicyEngineData();
            // As in doAlias, the password text is copied unchanged into the entry read from the
            // context.
            keyStoreEntry.setPrivateKeyPassword(spc.getAssertion().getStrValue());
        }

        return new Boolean(true);
    }   
}
