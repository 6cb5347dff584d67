package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

/**
 * Handles the BootstrapPolicy of a SecureConversationToken: the nested policy that secures the
 * token's issuance. Its bindings and protection assertions are read by the same processors as at
 * the top level.
 */
public class BootstrapProcessor {

    private boolean m_initialized = false;

    /**
     * Registers the child assertions a BootstrapPolicy may contain. Each entry is a copy of the
     * shared SecurityPolicy template, so setting a processor on it leaves the template's own
     * processor alone.
     */
    private void initializeBootstrapPolicy(SecurityPolicyToken spt) throws NoSuchMethodException {

        SecurityPolicyToken tmpSpt = SecurityPolicy.asymmetricBinding.copy();
        tmpSpt.setProcessTokenMethod(new AsymmetricBindingProcessor());
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.symmetricBinding.copy();
        tmpSpt.setProcessTokenMethod(new SymmetricBindingProcessor());
        spt.setChildToken(tmpSpt);

        // One processor instance serves both SignedParts and SignedElements, and one more serves
        // the encrypted pair below.
        org.apache.ws.security.policy.parser.processors.SignedPartsElementsProcessor signed =
            new org.apache.ws.security.policy.parser.processors.SignedPartsElementsProcessor();
        tmpSpt = SecurityPolicy.signedParts.copy();
        tmpSpt.setProcessTokenMethod(signed);
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.signedElements.copy();
        tmpSpt.setProcessTokenMethod(signed);
        spt.setChildToken(tmpSpt);

        org.apache.ws.security.policy.parser.processors.EncryptedPartsElementsProcessor encrypted =
            new org.apache.ws.security.policy.parser.processors.EncryptedPartsElementsProcessor();
        tmpSpt = SecurityPolicy.encryptedParts.copy();
        tmpSpt.setProcessTokenMethod(encrypted);
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.encryptedElements.copy();
        tmpSpt.setProcessTokenMethod(encrypted);
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.wss10.copy();
        tmpSpt.setProcessTokenMethod(new org.apache.ws.security.policy.parser.processors.Wss10Processor());
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.wss11.copy();
        tmpSpt.setProcessTokenMethod(new org.apache.ws.security.policy.parser.processors.Wss11Processor());
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.trust10.copy();
        tmpSpt.setProcessTokenMethod(new org.apache.ws.security.policy.parser.processors.Trust10Processor());
        spt.setChildToken(tmpSpt);
    }

    /**
     * Returns Boolean true on success, or false if the child assertions could not be registered.
     */
    public Object doBootstrapPolicy(SecurityProcessorContext spc) {

        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() +
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        SecurityPolicyToken spt = spc.readCurrentSecurityToken();
        // Only action 1 does work. The children are registered once per processor instance, on the
        // first such call. If registration fails, the flag stays false so a later call tries
        // again, and false is returned for this one.
        if (spc.getAction() == 1 && !m_initialized) {
            try {
                initializeBootstrapPolicy(spt);
                m_initialized = true;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                return new Boolean(false);
            }
        }

        return new Boolean(true);
    }
}
