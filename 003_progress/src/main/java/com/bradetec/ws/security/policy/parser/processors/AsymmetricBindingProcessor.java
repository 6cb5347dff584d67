/*
 * Extends the library's asymmetric binding handler. After the base handler has run, the binding
 * token's InitiatorToken and RecipientToken children are replaced by copies whose handler is an
 * InitiatorRecipientTokenProcessor. The remaining overrides only delegate to the base class.
 */
package com.bradetec.ws.security.policy.parser.processors;

import org.apache.ws.security.policy.parser.SecurityPolicy;
import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

public class AsymmetricBindingProcessor extends org.apache.ws.security.policy.parser.processors.AsymmetricBindingProcessor {
    
    @Override
    public Object doAsymmetricBinding(SecurityProcessorContext spc) {

        // The base handler runs first for every action, and its result is ignored; only the
        // replacement step below decides what is returned.
        super.doAsymmetricBinding(spc);
        
        switch (spc.getAction()) {

        // No once-only flag guards this branch, so each action-1 call removes and re-adds both
        // children, each time with new processor instances.
        case 1:
            /* Replace the initiator and recipient tokens with ones handled by our own processor. */
            try {
                SecurityPolicyToken spt = spc.readCurrentSecurityToken();
                
                // Removing by name before adding the copy leaves a single InitiatorToken child.
                // Each token gets its own processor instance, so the initiator and recipient share
                // no handler state.
                spt.removeChildToken(SecurityPolicy.initiatorToken.getTokenName());
                SecurityPolicyToken tmpSpt = SecurityPolicy.initiatorToken.copy();
                tmpSpt.setProcessTokenMethod(new InitiatorRecipientTokenProcessor());
                spt.setChildToken(tmpSpt);

                spt.removeChildToken(SecurityPolicy.recipientToken.getTokenName());
                tmpSpt = SecurityPolicy.recipientToken.copy();
                tmpSpt.setProcessTokenMethod(new InitiatorRecipientTokenProcessor());
                spt.setChildToken(tmpSpt);
            } catch (NoSuchMethodException e) {
                // A failed handler lookup is printed and reported as Boolean false. If the
                // initiator swap fails, the recipient swap is never reached.
                e.printStackTrace();
                return new Boolean(false);
            }
            break;

        default:
            break;
        }

        // Any action other than 1, and action 1 after both swaps, returns true.
        return new Boolean(true);
    }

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
