/*
 * Extends the library's X509Token handler with two extra child tokens, KeyStoreEntry and
 * X509IssuerSerial, taken from the local SecurityPolicy. Each doX509Token call logs, then runs the
 * base handler. On the first action-1 call it also registers the two children, each with a newly
 * created processor. Those processors then attach their parsed model objects to the X509Token
 * model held in the context. The other overrides only delegate to the base class.
 */
package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.parser.SecurityPolicy;

import org.apache.ws.security.policy.parser.SecurityPolicyToken;
import org.apache.ws.security.policy.parser.SecurityProcessorContext;

public class X509TokenProcessor extends org.apache.ws.security.policy.parser.processors.X509TokenProcessor {

    /**
     * Once-only flag for the two extra children. It is set only if both registrations succeed and
     * is never reset, so each instance adds them once.
     */
    private boolean initializedPerMessageOverride = false;
    
    private void initializePerMessageOverride(SecurityPolicyToken spt) throws NoSuchMethodException {

        // Resolved through the local SecurityPolicy, which declares keyStoreEntry and
        // x509IssuerSerial on top of the inherited tokens.
        SecurityPolicyToken tmpSpt = SecurityPolicy.keyStoreEntry.copy();
        // One KeyStoreEntryProcessor serves every KeyStoreEntry under this instance, so its
        // once-only flag applies across all of them.
        tmpSpt.setProcessTokenMethod(new KeyStoreEntryProcessor());
        spt.setChildToken(tmpSpt);

        tmpSpt = SecurityPolicy.x509IssuerSerial.copy();
        // The X509IssuerSerialProcessor is likewise shared, which is why it re-links its model on
        // each action-1 call.
        tmpSpt.setProcessTokenMethod(new X509IssuerSerialProcessor());
        spt.setChildToken(tmpSpt);
    }    
    
    
    @Override
    public Object doX509Token(SecurityProcessorContext spc) {
        
        DebugObjects.getPolicyDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() + ": "
                + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        // The base handler runs before the extra registrations and its result is ignored. The
        // value returned here depends only on the registration step.
        super.doX509Token(spc);
        
        SecurityPolicyToken spt = spc.readCurrentSecurityToken();

        switch (spc.getAction()) {

        case 1:
            if (!initializedPerMessageOverride) {
                try {
                    initializePerMessageOverride(spt);
                    initializedPerMessageOverride = true;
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

    /**
     * Delegates unchanged, as do the reference and token-type overrides below.
     */
    @Override
    public Object doRequireEmbeddedTokenReference(SecurityProcessorContext spc) {
        return super.doRequireEmbeddedTokenReference(spc);
    }

    @Override
    public Object doRequireIssuerSerialReference(SecurityProcessorContext spc) {
        return super.doRequireIssuerSerialReference(spc);
    }

    @Override
    public Object doRequireKeyIdentifierReference(SecurityProcessorContext spc) {
        return super.doRequireKeyIdentifierReference(spc);
    }

    @Override
    public Object doRequireThumbprintReference(SecurityProcessorContext spc) {
        return super.doRequireThumbprintReference(spc);
    }

    @Override
    public Object doWssX509Pkcs7Token10(SecurityProcessorContext spc) {
        return super.doWssX509Pkcs7Token10(spc);
    }

    @Override
    public Object doWssX509Pkcs7Token11(SecurityProcessorContext spc) {
        return super.doWssX509Pkcs7Token11(spc);
    }

    @Override
    public Object doWssX509PkiPathV1Token10(SecurityProcessorContext spc) {
        return super.doWssX509PkiPathV1Token10(spc);
    }

    @Override
    public Object doWssX509PkiPathV1Token11(SecurityProcessorContext spc) {
        return super.doWssX509PkiPathV1Token11(spc);
    }

    @Override
    public Object doWssX509V1Token10(SecurityProcessorContext spc) {
        return super.doWssX509V1Token10(spc);
    }

    @Override
    public Object doWssX509V1Token11(SecurityProcessorContext spc) {
        return super.doWssX509V1Token11(spc);
    }

    @Override
    public Object doWssX509V3Token10(SecurityProcessorContext spc) {
        return super.doWssX509V3Token10(spc);
    }

    @Override
    public Object doWssX509V3Token11(SecurityProcessorContext spc) {
        return super.doWssX509V3Token11(spc);
    }

}
