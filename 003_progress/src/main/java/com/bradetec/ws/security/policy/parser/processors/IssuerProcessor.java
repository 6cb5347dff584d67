package com.bradetec.ws.security.policy.parser.processors;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.policy.model.IssuerToken;
import com.bradetec.ws.security.policy.model.SecureConversationToken;

import org.apache.ws.security.policy.parser.SecurityProcessorContext;

/**
 * Handles the Issuer of a SecureConversationToken and records it on that token.
 */
public class IssuerProcessor {

    public Object doIssuer(SecurityProcessorContext spc) {

        DebugObjects.getSecureConversationDebug().debug("Processing " + spc.readCurrentSecurityToken().getTokenName() +
                ": " + SecurityProcessorContext.ACTION_NAMES[spc.getAction()]);

        // Only action 1 does work. The current data is the IssuerToken and the previous is the
        // SecureConversationToken it is recorded on. Other actions just succeed.
        if (spc.getAction() == 1) {
            IssuerToken issuer = (IssuerToken) spc.readCurrentPolicyEngineData();
            ((SecureConversationToken) spc.readPreviousPolicyEngineData()).setIssuerToken(issuer);
        }

        return new Boolean(true);
    }
}
