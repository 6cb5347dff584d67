// Stand-in for the crypto toolkit's CertStatusInterface (outside code we do not have).
package com.rsa.certj.spi.revocation;

import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.spi.path.CertPathCtx;

/**
 * A revocation checking provider.
 */
public interface CertStatusInterface
{
    CertRevocationInfo checkCertRevocation(CertPathCtx ctx, Certificate cert)
        throws NotSupportedException, CertStatusException;
}
