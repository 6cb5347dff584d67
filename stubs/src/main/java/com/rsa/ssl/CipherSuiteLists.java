// Stand-in for the crypto toolkit's SSL CipherSuiteLists (outside code we do not have).
package com.rsa.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Predefined lists of cipher suites.
 */
public final class CipherSuiteLists
{
    private CipherSuiteLists()
    {
    }

    /** Every cipher suite the JDK's SSL implementation supports. */
    public static CipherSuite[] All_Ciphers()
    {
        String[] names;
        try {
            names = SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites();
        } catch (NoSuchAlgorithmException e) {
            names = new String[0];
        }
        CipherSuite[] cs = new CipherSuite[names.length];
        for (int i = 0; i < names.length; i++)
            cs[i] = new CipherSuite(names[i]);
        return cs;
    }
}
