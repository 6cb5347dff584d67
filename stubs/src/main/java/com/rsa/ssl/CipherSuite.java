// Stand-in for the crypto toolkit's SSL CipherSuite (outside code we do not have).
package com.rsa.ssl;

/**
 * An SSL/TLS cipher suite, named as the JDK's JSSE names it (e.g.
 * TLS_RSA_WITH_AES_128_CBC_SHA).
 */
public class CipherSuite
{
    private final String m_name;

    public CipherSuite(String name)
    {
        m_name = name;
    }

    public boolean equals(Object o)
    {
        return o instanceof CipherSuite && ((CipherSuite) o).m_name.equals(m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
