// Stand-in for the crypto toolkit's JSAFE_PrivateKey (outside code we do not have).
package com.rsa.jsafe;

import java.security.PrivateKey;

/**
 * A private key, held as a JDK key.
 */
public class JSAFE_PrivateKey
{
    private final PrivateKey m_key;

    public JSAFE_PrivateKey(PrivateKey key)
    {
        m_key = key;
    }

    public PrivateKey getKey()
    {
        return m_key;
    }

    public String toString()
    {
        return "JSAFE_PrivateKey " + m_key.getAlgorithm();
    }
}
