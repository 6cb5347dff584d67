/*
 * Holds five independent boolean Trust 1.0 requirement flags covering client and server challenge,
 * client and server entropy, and issued tokens. Each flag starts false and changes only through
 * its own setter, so an object nobody configured reports that nothing is required.
 */
package com.bradetec.ws.security.policy.model;

import org.apache.ws.security.policy.model.Token;

public class Trust10Token extends Token 
{
    /**
     * Each flag is read and written separately; no setter touches another flag or checks flags
     * against each other.
     */
    private boolean m_mustSupportClientChallenge=false;
    public boolean getMustSupportClientChallenge()
    {
        return m_mustSupportClientChallenge;
    }
    public void setMustSupportClientChallenge(boolean value)
    {
        m_mustSupportClientChallenge = value;
    }
    
    private boolean m_mustSupportServerChallenge=false;
    public boolean getMustSupportServerChallenge()
    {
        return m_mustSupportServerChallenge;
    }
    public void setMustSupportServerChallenge(boolean value)
    {
        m_mustSupportServerChallenge = value;
    }
    
    private boolean m_requireClientEntropy = false;
    public boolean getRequireClientEntropy()
    {
        return m_requireClientEntropy;
    }
    public void setRequireClientEntropy(boolean value)
    {
        m_requireClientEntropy = value;
    }
    
    private boolean m_requireServerEntropy = false;
    public boolean getRequireServerEntropy()
    {
        return m_requireServerEntropy;
    }
    public void setRequireServerEntropy(boolean value)
    {
        m_requireServerEntropy = value;
    }
    
    private boolean m_MustSupportIssuedTokens = false;
    public boolean getMustSupportIssuedTokens()
    {
        return m_MustSupportIssuedTokens;
    }
    public void setMustSupportIssuedTokens(boolean value)
    {
        m_MustSupportIssuedTokens = value;
    }
}
