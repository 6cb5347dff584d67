// Stand-in for the crypto toolkit's SSL CertVerifier (outside code we do not have).
package com.rsa.ssl.external;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

/**
 * The standard Truster: a chain (peer certificate first) is trusted when it validates, by the
 * JDK's PKIX rules, up to one of the parameters' CA certificates. Revocation is not checked here.
 */
public class CertVerifier implements Truster
{
    public CertVerifier()
    {
    }

    public int verifyCertificate(SSLParams params, X509Certificate[] certChain, CipherSuite cipherSuite)
        throws AlertException, SSLException
    {
        if (certChain == null || certChain.length == 0)
            throw new AlertException("No peer certificate");
        X509Certificate[] cas = params.getCACertificates();
        if (cas == null || cas.length == 0)
            throw new AlertException("No trusted CA certificates to verify the peer certificate against");
        Set anchors = new HashSet();
        for (int i = 0; i < cas.length; i++) {
            if (cas[i].equals(certChain[0]))
                return 0; // the peer's own certificate is trusted
            anchors.add(new TrustAnchor(cas[i].getJavaCertificate(), null));
        }
        List path = new ArrayList();
        for (int i = 0; i < certChain.length; i++) {
            java.security.cert.X509Certificate c = certChain[i].getJavaCertificate();
            if (i > 0 && c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
                break; // a self-signed root is the anchor, not part of the path
            path.add(c);
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            CertPath cp = cf.generateCertPath(path);
            PKIXParameters pkix = new PKIXParameters(anchors);
            pkix.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(cp, pkix);
            return 0;
        } catch (java.security.cert.CertPathValidatorException e) {
            throw new AlertException("Peer certificate not trusted: " + e.getMessage());
        } catch (java.security.GeneralSecurityException e) {
            throw new SSLException("Cannot verify the peer certificate: " + e.getMessage());
        }
    }
}
