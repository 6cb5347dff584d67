// Stand-in for the crypto toolkit's SSL Truster (outside code we do not have).
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

/**
 * Decides whether a peer's certificate chain is trusted: returns 0 when it is, and throws an
 * AlertException when it is not.
 */
public interface Truster
{
    int verifyCertificate(SSLParams params, X509Certificate[] certChain, CipherSuite cipherSuite)
        throws AlertException, SSLException;
}
