// Stand-in for the crypto toolkit's CertJ (outside code we do not have).
package com.rsa.certj;

/**
 * The toolkit context that certificate objects (PKCS #12 files, providers) are made in. The work
 * is done by the JDK's java.security, so the context holds nothing more.
 */
public class CertJ
{
    public CertJ()
    {
    }
}
