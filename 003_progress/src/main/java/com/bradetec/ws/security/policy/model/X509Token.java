/*
 * Extends the library X509Token with two optional references, a key store entry and an
 * issuer-serial pair. Both start null and are returned as stored, so callers must check for null
 * before use.
 */
package com.bradetec.ws.security.policy.model;

public class X509Token extends org.apache.ws.security.policy.model.X509Token 
{
    private KeyStoreEntry m_keyStoreEntry = null;
    
    public void setKeyStoreEntry(KeyStoreEntry entry)
    {
        m_keyStoreEntry = entry;
    }
    
    public KeyStoreEntry getKeyStoreEntry()
    {
        return m_keyStoreEntry; 
    }
    
    private X509IssuerSerial m_issuerSerial = null;
    
    public void setX509IssuerSerial(X509IssuerSerial entry)
    {
        m_issuerSerial = entry;
    }
    
    public X509IssuerSerial getX509IssuerSerial()
    {
        return m_issuerSerial; 
    }

}
