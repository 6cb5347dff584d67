package com.bradetec.ws.security;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * Finds the X.509 certificate that a token reference names.
 */
public abstract class X509TokenManager extends TokenManager
{
    /**
     * @return the certificate with this issuer and serial number, or null if there is none
     * @throws TokenReferenceException if the issuer name cannot be read
     */
    public abstract X509Certificate findCertificateByIssuerAndSerialNumber(String issuerName, BigInteger serialNumber)
        throws TokenReferenceException;
}
