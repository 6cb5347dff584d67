// Stand-in for the crypto toolkit's PKCS #7 ContentInfo (outside code we do not have).
package com.rsa.certj.pkcs7;

import com.rsa.certj.CertJ;
import com.rsa.certj.spi.path.CertPathCtx;

/**
 * PKCS #7 content of one type: 1 data (Data), 2 signed data (SignedData).
 */
public abstract class ContentInfo
{
    private static final int DATA = 1;
    private static final int SIGNED_DATA = 2;

    /**
     * Makes empty content of the given type. The context and path context are not needed by the
     * types made here.
     */
    public static ContentInfo getInstance(int contentType, CertJ certJ, CertPathCtx pathCtx)
        throws PKCS7Exception
    {
        switch (contentType) {
        case DATA:
            return new Data();
        case SIGNED_DATA:
            return new SignedData();
        default:
            throw new PKCS7Exception("Unsupported PKCS #7 content type " + contentType);
        }
    }
}
