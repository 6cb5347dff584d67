package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.model.ProtectionToken;
import org.apache.ws.security.policy.model.SymmetricBinding;
import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

/**
 * Handles the ProtectionToken of a SymmetricBinding: its X509Token goes to our X509TokenProcessor
 * (key store entry and issuer-serial overrides) and its SecureConversationToken to
 * SecureConversationTokenProcessor. The ProtectionToken is set on the enclosing binding.
 */
public class ProtectionTokenProcessor {

    private boolean m_initialized = false;

    /**
     * A ProtectionToken may hold either an X509Token or a SecureConversationToken. Both are
     * registered, each with its own processor, on copies of the shared templates.
     */
    private void initializeProtectionToken(SecurityPolicyToken spt) throws NoSuchMethodException {

        SecurityPolicyToken tmpSpt = SecurityPolicy.x509Token.copy();
        tmpSpt.setProcessTokenMethod(new X509TokenProcessor());
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.secureConversationToken.copy();
        tmpSpt.setProcessTokenMethod(new SecureConversationTokenProcessor());
        spt.setChildToken(tmpSpt);
    }

    public Object doProtectionToken(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() +
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            // Registration happens once per instance. On failure the flag stays clear and false is
            // returned.
            if (!m_initialized) {
                try {
                    initializeProtectionToken(spt);
                    m_initialized = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return new Boolean(false);
                }
            }
            // The current data is the ProtectionToken and the previous is the enclosing
            // SymmetricBinding. A WSSPolicyException from the setter is logged and reported as
            // false.
            try {
                ProtectionToken protectionToken = (ProtectionToken) spc.readCurrentPolicyEngineData();
                ((SymmetricBinding) spc.readPreviousPolicyEngineData()).setProtectionToken(protectionToken);
            } catch (WSSPolicyException e) {
                DebugObjects.getPolicyDebug().debug(e.getMessage());
                return new Boolean(false);
            }
            break;
        default:
            break;
        }

        return new Boolean(true);
    }
}
