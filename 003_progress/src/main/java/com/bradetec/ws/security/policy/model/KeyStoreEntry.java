/*
 * Holds a key store alias and a private key password as policy data; both stay null until set and
 * are returned exactly as stored.
 */
package com.bradetec.ws.security.policy.model;

public class KeyStoreEntry extends SonicPolicyEngineData 
{
    private String m_alias;
    
    public void setAlias(String alias)
    {
        m_alias = alias;
    }
    
    public String getAlias()
    {
        return m_alias;
    }

    private String m_privateKeyPassword;
    
    public void setPrivateKeyPassword(String pwd)
    {
        m_privateKeyPassword = pwd;
    }
    
    public String getPrivateKeyPassword()
    {
        return m_privateKeyPassword;
    }
}
