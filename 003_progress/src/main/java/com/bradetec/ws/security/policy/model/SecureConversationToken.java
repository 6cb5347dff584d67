/*
 * Holds secure conversation token settings: three boolean requirement flags that start false and
 * an issuer token that starts null. Each setter overwrites one field, so a later call replaces an
 * earlier value.
 */
package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

public class SecureConversationToken extends Token 
{
    // Defaults to false
    private boolean m_requireDerivedKeys = false;
    
    public void setRequireDerivedKeys(boolean derivedKeys)
    {
        m_requireDerivedKeys = derivedKeys;
    }
    
    public boolean getRequireDerivedKeys()
    {
        return m_requireDerivedKeys;
    }
    
    // Defaults to false
    private boolean m_requireExternalUriReference = false;
    
    public void setRequireExternalUriReference(boolean value)
    {
        m_requireExternalUriReference = value;
    }
    
    public boolean getRequireExternalUriReference()
    {
        return m_requireExternalUriReference;
    }
    
    private boolean m_SC10SecurityContextTokenRequired = false;
    public void setSC10SecurityContextTokenRequired(boolean value)
    {
        m_SC10SecurityContextTokenRequired = value;
    }
    
    public boolean getSC10SecurityContextTokenRequired()
    {
        return m_SC10SecurityContextTokenRequired;
    }
    
    /**
     * Null until setIssuerToken is called, so callers reading it must handle null.
     */
    private IssuerToken m_issuerToken = null;
    public void setIssuerToken(IssuerToken value)
    {
        m_issuerToken = value;
    }
    
    public IssuerToken getIssuerToken()
    {
        return m_issuerToken;
    }
}
