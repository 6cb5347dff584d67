/*
 * Handles the HttpsToken policy assertion and, separately, records the Id attribute of an element
 * passed to handleToken. On the first action-1 call only, it reads the HttpsToken model object
 * from the context and copies its RequireClientCertificate attribute onto that object if the
 * attribute is present. It then hands the object to the enclosing TransportToken model object. The
 * once-only flag is never reset, so later HttpsToken assertions seen by the same instance are not
 * linked.
 */
package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.TransportToken;

import java.util.Vector;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.security.WSDocInfo;
import org.apache.ws.security.WSSConfig;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;
import org.w3c.dom.Element;

public class HttpsTokenProcessor {

    private String htpID = null;
    private Log log = LogFactory.getLog(getClass());
    /**
     * Set after the first successful action-1 pass and never cleared.
     */
    private boolean initializedHttpsToken = false;
    
    // HttpsToken has no child tokens to register
    private void initializeHttpsToken(SecurityPolicyToken spt) throws NoSuchMethodException {
    }    
    public Object doHttpsToken(SecurityProcessorContext spc) {

        log.debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + 
                    ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);
        
        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            if (!initializedHttpsToken){
                try {
                    // Registers no child tokens; the call keeps the same exception path as the
                    // other processors.
                    initializeHttpsToken(spt);
                    
                    // The cast fails unless the current engine data is an HttpsToken, and the cast
                    // two lines down fails unless the previous engine data is a TransportToken.
                    HttpsToken httpsToken = (HttpsToken) spc.readCurrentPolicyEngineData();
                    // The attribute is looked up with an empty namespace, so only an unqualified
                    // RequireClientCertificate is matched. Its string is passed on without
                    // parsing.
                    String requireCert = spc.getAssertion().getAttribute(new QName("","RequireClientCertificate"));
                    
                    if(requireCert!= null){
                        httpsToken.setClientCertificateRequired(requireCert);
                    }
                    ((TransportToken) spc.readPreviousPolicyEngineData()).setTransportToken(httpsToken);
                    
                    // Set only after the link to the TransportToken succeeds.
                    initializedHttpsToken = true;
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

        // The Id is read with no namespace; under DOM rules a missing attribute gives an empty
        // string rather than null.
        htpID = elem.getAttributeNS(null, "Id");
    }
    
    /**
     * Null until handleToken has run at least once.
     */
    public String getId() {
        return htpID;
    }
    
}
