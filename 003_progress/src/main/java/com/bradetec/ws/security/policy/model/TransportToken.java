package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.WSSPolicyException;
import org.apache.ws.security.policy.model.Token;
import org.apache.ws.security.policy.model.TokenWrapper;

/**
 * The sp:TransportToken of a TransportBinding; it wraps the token the transport uses (an
 * HttpsToken).
 */
public class TransportToken extends Token implements TokenWrapper
{
    private Token m_transportToken;

    public Token getTransportToken()
    {
        return m_transportToken;
    }

    public void setTransportToken(Token token)
    {
        m_transportToken = token;
    }

    /**
     * This is the TokenWrapper entry for the nested token. It does the same as setTransportToken.
     */
    public void setToken(Token token) throws WSSPolicyException
    {
        setTransportToken(token);
    }
}
