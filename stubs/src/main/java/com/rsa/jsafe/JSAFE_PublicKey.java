// Stand-in for the crypto toolkit's JSAFE_PublicKey (outside code we do not have).
package com.rsa.jsafe;

import java.security.PublicKey;

/**
 * A public key, held as a JDK key.
 */
public class JSAFE_PublicKey
{
    private final PublicKey m_key;

    public JSAFE_PublicKey(PublicKey key)
    {
        m_key = key;
    }

    public String toString()
    {
        return "JSAFE_PublicKey " + m_key.getAlgorithm();
    }
}
