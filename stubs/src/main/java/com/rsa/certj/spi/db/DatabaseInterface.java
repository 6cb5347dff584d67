// Stand-in for the crypto toolkit's certificate DatabaseInterface (outside code we do not have).
package com.rsa.certj.spi.db;

import java.util.Date;
import java.util.Vector;

import com.rsa.certj.NotSupportedException;
import com.rsa.certj.cert.X500Name;

/**
 * A certificate and CRL database provider's operations, as used in revocation checks.
 */
public interface DatabaseInterface
{
    /**
     * Adds to crlList the CRL of the issuer that applies at time; returns how many were found.
     */
    int selectCRLByIssuerAndTime(X500Name issuerName, Date time, Vector crlList)
        throws NotSupportedException, DatabaseException;
}
