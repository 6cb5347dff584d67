package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.ws.security.policy.model.AsymmetricBinding;
import org.apache.ws.security.policy.model.InitiatorToken;
import org.apache.ws.security.policy.model.RecipientToken;
import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

/**
 * Handles the InitiatorToken and RecipientToken of an AsymmetricBinding. Their X509Token goes to
 * our X509TokenProcessor, so it may carry a key store entry and an issuer-serial override; each
 * token is set on the enclosing binding.
 */
public class InitiatorRecipientTokenProcessor {

    /**
     * These are separate flags because InitiatorToken and RecipientToken are distinct tokens. Each
     * needs its own child registered once.
     */
    private boolean m_initializedInitiatorToken = false;
    private boolean m_initializedRecipientToken = false;

    /**
     * Both tokens get the same child: an X509Token read by our X509TokenProcessor. Each call
     * creates a new processor.
     */
    private static void initializeToken(SecurityPolicyToken spt) throws NoSuchMethodException {
        SecurityPolicyToken tmpSpt = SecurityPolicy.x509Token.copy();
        tmpSpt.setProcessTokenMethod(new X509TokenProcessor());
        spt.setChildToken(tmpSpt);
    }

    public Object doInitiatorToken(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() +
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            // Registers the child on the first action 1 only. On failure this returns false and
            // leaves the flag clear, so a later call retries.
            if (!m_initializedInitiatorToken) {
                try {
                    initializeToken(spt);
                    m_initializedInitiatorToken = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return new Boolean(false);
                }
            }
            // The current engine data is the token just parsed and the previous is the enclosing
            // AsymmetricBinding. If the nesting differs, these casts throw ClassCastException.
            InitiatorToken initiatorToken = (InitiatorToken) spc.readCurrentPolicyEngineData();
            ((AsymmetricBinding) spc.readPreviousPolicyEngineData()).setInitiatorToken(initiatorToken);
            break;
        // Other actions need no work and report success.
        default:
            break;
        }

        return new Boolean(true);
    }

    public Object doRecipientToken(SecurityProcessorContext spc) {

        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() +
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        switch (spc.getAction()) {

        case 1:
            if (!m_initializedRecipientToken) {
                try {
                    initializeToken(spt);
                    m_initializedRecipientToken = true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return new Boolean(false);
                }
            }
            // This mirrors the initiator case: the current data is the RecipientToken and the
            // previous is the AsymmetricBinding.
            RecipientToken recipientToken = (RecipientToken) spc.readCurrentPolicyEngineData();
            ((AsymmetricBinding) spc.readPreviousPolicyEngineData()).setRecipientToken(recipientToken);
            break;
        default:
            break;
        }

        return new Boolean(true);
    }
}
