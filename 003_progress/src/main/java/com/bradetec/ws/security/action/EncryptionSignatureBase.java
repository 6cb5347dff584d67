/*
 * Holds the state shared by signature and encryption actions: initiator, recipient and protection
 * tokens, plus flags for which key reference forms must be supported and whether client or server
 * entropy is required. Each field is set and read independently. Only the protection token
 * accessors depend on outside state, the ENABLE_SECURE_CONVERSATION flag in HttpHelper.
 */
package com.bradetec.ws.security.action;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.wsp.SecurityPolicyException;

import org.apache.ws.security.policy.model.InitiatorToken;
import org.apache.ws.security.policy.model.ProtectionToken;
import org.apache.ws.security.policy.model.RecipientToken;

public abstract class EncryptionSignatureBase 
    extends ActionWithParts 
{
        
    /**
     * The initiator and recipient tokens have no guard and stay null until set.
     */
    private InitiatorToken m_initiatorToken;
    private RecipientToken m_recipientToken;
    private ProtectionToken m_protectionToken;
    
    public EncryptionSignatureBase()
    {
    }
    
    public EncryptionSignatureBase(int spVersion)
    {
        super(spVersion);
    }
    
    public InitiatorToken getInitiatorToken()
    {
        return m_initiatorToken;
    }

    public void setInitiatorToken(InitiatorToken initiatorToken)
    {
        m_initiatorToken = initiatorToken;
    }

    public RecipientToken getRecipientToken()
    {
        return m_recipientToken;
    }

    public void setRecipientToken(RecipientToken recipientToken)
    {
        m_recipientToken = recipientToken;
    }

    /**
     * Throws SecurityPolicyException whenever HttpHelper.ENABLE_SECURE_CONVERSATION is false, so
     * callers reading the protection token must handle that exception even when no token was ever
     * set.
     */
    public ProtectionToken getProtectionToken() throws SecurityPolicyException
    {
        if (HttpHelper.ENABLE_SECURE_CONVERSATION)
        {
            return m_protectionToken;
        }
        else
        {
            throw new SecurityPolicyException("WS-SecureConversation support is not yet implemented.");
        }
    }

    /**
     * Guarded by the same flag as the getter; when the flag is false the value is not stored and
     * the exception is thrown instead.
     */
    public void setProtectionToken(ProtectionToken protectionToken) throws SecurityPolicyException
    {
        if (HttpHelper.ENABLE_SECURE_CONVERSATION)
        {
            m_protectionToken = protectionToken;
        }
        else
        {
            throw new SecurityPolicyException("WS-SecureConversation support is not yet implemented.");
        }
    }

    /**
     * The reference and entropy flags all default to false, so an action demands none of them
     * until a setter turns one on.
     */
    private boolean m_mustSupportRefKeyIdentifier = false;
    public boolean getMustSupportRefKeyIdentifier() {
        return m_mustSupportRefKeyIdentifier;
    }
    public void setMustSupportRefKeyIdentifier(boolean mustSupport) {
        m_mustSupportRefKeyIdentifier = mustSupport;
    }
    
    private boolean m_mustSupportRefIssuerSerial = false;
    public boolean getMustSupportRefIssuerSerial()
    {
        return m_mustSupportRefIssuerSerial;
    }
    
    public void setMustSupportRefIssuerSerial(boolean mustSupport)
    {
        m_mustSupportRefIssuerSerial = mustSupport;
    }
    
    private boolean m_requireClientEntropy = false;
    public boolean getRequireClientEntropy() {
        return m_requireClientEntropy;
    }
    public void setRequireClientEntropy(boolean mustSupport) {
        m_requireClientEntropy = mustSupport;
    }

    private boolean m_requireServerEntropy = false;
    public boolean getRequireServerEntropy()
    {
        return m_requireServerEntropy;
    }
    
    public void setRequireServerEntropy(boolean mustSupport) 

    {
        m_requireServerEntropy = mustSupport;
    }
}
