/*
 * Extends RootPolicyEngineData with its own list of top-level policy entries and a static factory
 * for new, empty model objects. The factory picks the class from the local part of a qualified
 * name, checked against token names from SecurityPolicy, and hands any name it does not know to
 * PolicyEngineData.copy.
 */
package com.bradetec.ws.security.policy.model;

import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import java.util.ArrayList;

import javax.xml.namespace.QName;

import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.model.PolicyEngineData;
import org.apache.ws.security.policy.model.RootPolicyEngineData;

public class SonicPolicyEngineData 
                            extends
                                RootPolicyEngineData 
{
    /**
     * Separate from any list the superclass keeps; getTopLevelPEDs returns this one, in insertion
     * order.
     */
    private ArrayList topLevelPEDs = new ArrayList();
    
    public void addTopLevelPED(PolicyEngineData ped)
    {
        // Uses equals through contains, so adding the same entry twice keeps one copy; the check
        // is linear in the list size.
        if ( ! topLevelPEDs.contains(ped))
            topLevelPEDs.add( ped);
    }
    
    @Override
    public ArrayList getTopLevelPEDs()
    {
        // Returns the live list, so callers that change it change this object's state.
        return topLevelPEDs;
    }
    
    public static PolicyEngineData copy(QName name) throws WSSPolicyException {
        // Only the local part is compared, so the namespace of name is ignored, and the first
        // matching branch wins.
        if (name.getLocalPart().equals(SecurityPolicy.httpsToken.getTokenName())) {
            return new HttpsToken();
        } else if (name.getLocalPart().equals(SecurityPolicy.transportToken.getTokenName())) {
            return new TransportToken();
        } else if (name.getLocalPart().equals(SecurityPolicy.transportBinding.getTokenName())) {
            return new TransportBinding();
        } else if (name.getLocalPart().equals(SecurityPolicy.secureConversationToken.getTokenName())) {
            return new SecureConversationToken();
        } else if (name.getLocalPart().equals(SecurityPolicy.issuer.getTokenName())) {
            return new IssuerToken();
        } else if (name.getLocalPart().equals(SecurityPolicy.bootstrapPolicy.getTokenName())) {
            return new BootstrapToken();
        } else if (name.getLocalPart().equals(SecurityPolicy.trust10.getTokenName())) {
            return new Trust10Token();
        } else if (name.getLocalPart().equals(SecurityPolicy.requiredElements.getTokenName())) {
            return new RequiredElements();
        } else if (name.getLocalPart().equals(SecurityPolicy.x509Token.getTokenName())) {
            return new X509Token();
        } else if (name.getLocalPart().equals(SecurityPolicy.keyStoreEntry.getTokenName())) {
            return new KeyStoreEntry();
        } else if (name.getLocalPart().equals(SecurityPolicy.x509IssuerSerial.getTokenName())) {
            return new X509IssuerSerial();
        }
        // Names not listed above go to the library factory, so its result and exceptions apply
        // there.
        return PolicyEngineData.copy(name);
    }

}
