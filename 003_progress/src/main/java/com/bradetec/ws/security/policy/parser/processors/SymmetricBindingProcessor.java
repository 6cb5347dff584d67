/*
 * Extends the library's symmetric binding handler. After the base handler runs, the binding
 * token's ProtectionToken child is replaced by a copy handled by a ProtectionTokenProcessor. All
 * other overrides delegate straight to the base class.
 */
package com.bradetec.ws.security.policy.parser.processors;

import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

public class SymmetricBindingProcessor extends org.apache.ws.security.policy.parser.processors.SymmetricBindingProcessor {

    @Override
    public Object doSymmetricBinding(SecurityProcessorContext spc) {

        // Runs for every action before the swap; its result is ignored, so the return value
        // depends only on the replacement step.
        super.doSymmetricBinding(spc);
        
        switch (spc.getAction()) {

        // No once-only flag guards this branch. Each action-1 call removes the child by name and
        // re-adds a copy with a new ProtectionTokenProcessor, so exactly one such child remains.
        case 1:
            /* Replace the protection token with one handled by our own processor. */
            try {
                SecurityPolicyToken spt = spc.readCurrentSecurityToken();
                
                spt.removeChildToken(SecurityPolicy.protectionToken.getTokenName());
                SecurityPolicyToken tmpSpt = SecurityPolicy.protectionToken.copy();
                tmpSpt.setProcessTokenMethod(new ProtectionTokenProcessor());
                spt.setChildToken(tmpSpt);
                
            } catch (NoSuchMethodException e) {
                // A failed handler lookup is printed and reported as false; any other path returns
                // true.
                e.printStackTrace();
                return new Boolean(false);
            }
            break;

        default:
            break;
        }

        return new Boolean(true);

    }

    /**
     * Delegates unchanged, like the overrides that follow.
     */
    @Override
    public Object doIncludeTimestamp(SecurityProcessorContext spc) {
        return super.doIncludeTimestamp(spc);
    }

    @Override
    public Object doEncryptBeforeSigning(SecurityProcessorContext spc) {
        return super.doEncryptBeforeSigning(spc);
    }

    @Override
    public Object doSignBeforeEncrypting(SecurityProcessorContext spc) {
        return super.doSignBeforeEncrypting(spc);
    }

    @Override
    public Object doEncryptSignature(SecurityProcessorContext spc) {
        return super.doEncryptSignature(spc);
    }

    @Override
    public Object doProtectTokens(SecurityProcessorContext spc) {
        return super.doProtectTokens(spc);
    }

    @Override
    public Object doOnlySignEntireHeadersAndBody(SecurityProcessorContext spc) {
        return super.doOnlySignEntireHeadersAndBody(spc);
    }
}
