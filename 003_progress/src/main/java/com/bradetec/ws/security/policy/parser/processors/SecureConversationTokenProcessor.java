/*
 * Handles the SecureConversationToken policy assertion and its children, and separately records
 * the wsu Id of an element passed to handleToken. Each call to doSecureConversationToken first
 * checks the HttpHelper.ENABLE_SECURE_CONVERSATION switch and returns false while it is off. When
 * the switch is on, the first action-1 call registers Issuer and BootstrapPolicy children with
 * their own new processors. It also registers RequireDerivedKeys, RequireExternalUriReference and
 * SC10SecurityContextToken children handled by this instance. It then copies the IncludeToken
 * attribute onto the SecureConversationToken model. Each of the three flag handlers sets one
 * boolean on the model that the context reports as its current engine data.
 */
package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.SecureConversationToken;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;
import org.w3c.dom.Element;

public class SecureConversationTokenProcessor {

    /**
     * Guards child registration. It is set only when registration and the IncludeToken step both
     * succeed, and it is never reset.
     */
    private boolean m_initialized = false;
    /**
     * Null until handleToken runs; an element without a wsu Id gives an empty string under DOM
     * rules.
     */
    private String m_id;
    
    private void initializeSecureConversationToken(SecurityPolicyToken spt) throws NoSuchMethodException {

        // Issuer and BootstrapPolicy each get a processor created here, one per initialization
        // pass.
        IssuerProcessor issuerProc = new IssuerProcessor();
        SecurityPolicyToken tmpSpt = SecurityPolicy.issuer.copy();
        tmpSpt.setProcessTokenMethod(issuerProc);
        spt.setChildToken(tmpSpt);

        // The three flag children share this instance as their handler, served by the do methods
        // further down.
        tmpSpt = SecurityPolicy.requireDerivedKeys.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);
        
        tmpSpt = SecurityPolicy.requireExternalUriReference.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);
        
        tmpSpt = SecurityPolicy.sc10SecurityContextToken.copy();
        tmpSpt.setProcessTokenMethod(this);
        spt.setChildToken(tmpSpt);        
        
        BootstrapProcessor bootstrapProc = new BootstrapProcessor();
        tmpSpt = SecurityPolicy.bootstrapPolicy.copy();
        tmpSpt.setProcessTokenMethod(bootstrapProc);
        spt.setChildToken(tmpSpt);
    }    
    
    
    
    public Object doSecureConversationToken(SecurityProcessorContext spc) {
        
        // The log line runs before the feature switch is checked, so calls are logged even while
        // support is off.
        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                    ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);        
        
        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        
        // While the switch is off, every action returns false, including actions other than 1, and
        // no children are ever registered.
        if (!HttpHelper.ENABLE_SECURE_CONVERSATION){
            DebugObjects.getSecureConversationDebug().debug("WS-SecureConversation support is not yet implemented.");
            return new Boolean(false);
        }
        
        switch(spc.getAction()) {

        case 1:
            if (!m_initialized){

                try {
                    initializeSecureConversationToken(spt);
                    
                    SecureConversationToken secureConversationToken = (SecureConversationToken) spc.readCurrentPolicyEngineData();
                    // Process the IncludeToken attribute
                    String includetokenUri = spc.getAssertion().getAttribute(new QName("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy", "IncludeToken"));
                    // IncludeToken is looked up in the 2005/07 security policy namespace, and a
                    // missing attribute leaves the model's inclusion untouched. If setInclusion
                    // throws WSSPolicyException, the message is logged and false is returned
                    // without setting the flag.
                    try {
                        
                        if(includetokenUri!=null){
                            secureConversationToken.setInclusion(includetokenUri);
                        }
                    } catch (WSSPolicyException e1) {
                        DebugObjects.getSecureConversationDebug().debug(e1.getMessage());
                        return new Boolean(false);
                    }
                    
                    // Reached only after all children are registered and the inclusion step has
                    // not failed.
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

    public void handleToken(Element elem, Crypto crypto, Crypto decCrypto,
            CallbackHandler cb,
            WSDocInfo wsDocInfo,
            Vector returnResults,
            WSSConfig wsc) throws WSSecurityException {
        
        // Only logs and then reads the element's Id.
        DebugObjects.getSecureConversationDebug().debug(this.getClass().getName() + ": Found SecureConversationToken list element");
        
        // Unlike HttpsTokenProcessor, this reads the Id from the wsu utility namespace rather than
        // the empty namespace.
        m_id = elem.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
        
    }    
    
    public Object doRequireDerivedKeys(SecurityProcessorContext spc) {
        
        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);        

        // Only the child's presence matters: action 1 sets the flag to true, and nothing here sets
        // it back to false.
        if (spc.getAction() == 1) {
            SecureConversationToken secureConversationToken = (SecureConversationToken) spc.readCurrentPolicyEngineData();
            secureConversationToken.setRequireDerivedKeys(true);
        }

        return new Boolean(true);
    }
    
    public Object doRequireExternalUriReference(SecurityProcessorContext spc) {
        
        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);        

        // Same pattern: an action-1 call marks the external URI reference as required on the
        // current model.
        if (spc.getAction() == 1) {
            SecureConversationToken secureConversationToken = (SecureConversationToken) spc.readCurrentPolicyEngineData();
            secureConversationToken.setRequireExternalUriReference(true);
        }

        return new Boolean(true);
    }     
    
    
    public Object doSC10SecurityContextToken(SecurityProcessorContext spc) {
        
        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);        

        // Same pattern for the SC 1.0 security context token requirement.
        if (spc.getAction() == 1) {
            SecureConversationToken secureConversationToken = (SecureConversationToken) spc.readCurrentPolicyEngineData();
            secureConversationToken.setSC10SecurityContextTokenRequired(true);
        }

        return new Boolean(true);
    }        
    
    /**
     * Returns the Id from the most recent handleToken call, or null if there has been none.
     */
    public String getId() {
        return m_id;
    }    
}
