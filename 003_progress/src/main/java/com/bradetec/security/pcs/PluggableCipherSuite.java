package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A cipher suite made of a JCE cipher and digest, as configured for the broker.
 */
class PluggableCipherSuite extends AbstractCipherSuite
{
    private final CipherSuiteInfo m_info;

    private final String m_transformation;

    private final String m_algorithm;

    private final String m_digest;

    private final int m_keyLength;

    private final int m_block;

    private final int m_hash;

    PluggableCipherSuite(String cipherProvider, String cipherProviderVersion, String transformation, int keySize,
                         String digestProvider, String digestProviderVersion, String digest)
        throws EInvalidCipherSuiteException
    {
        if (transformation == null || transformation.trim().length() == 0)
        {
            throw new EInvalidCipherSuiteException("No cipher transformation given");
        }
        if (digest == null || digest.trim().length() == 0)
        {
            throw new EInvalidCipherSuiteException("No digest algorithm given");
        }
        m_transformation = transformation.trim();
        m_digest = digest.trim();
        int slash = m_transformation.indexOf('/');
        m_algorithm = slash < 0 ? m_transformation : m_transformation.substring(0, slash);
        m_keyLength = keyLengthInBytes(m_algorithm, keySize);
        try
        {
            Cipher c = (cipherProvider != null && cipherProvider.length() > 0)
                ? Cipher.getInstance(m_transformation, cipherProvider) : Cipher.getInstance(m_transformation);
            m_block = c.getBlockSize();
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException("Cannot create the cipher " + m_transformation + ". " + e.getMessage(), e);
        }
        m_hash = digestLength(digestProvider, m_digest);

        m_info = new CipherSuiteInfo();
        m_info.setCipherInfo(cipherProvider, cipherProviderVersion,
                             keySize > 0 ? m_transformation + "/" + keySize : m_transformation);
        m_info.setDigestInfo(digestProvider, digestProviderVersion, m_digest);
    }

    public boolean isSonicCipherSuite()
    {
        return false;
    }

    public CipherSuiteInfo getCipherSuiteInfo()
    {
        return m_info;
    }

    public String getCipherTransformation()
    {
        return m_transformation;
    }

    public String getCipherAlgorithm()
    {
        return m_algorithm;
    }

    public String getDigestAlgorithm()
    {
        return m_digest;
    }

    public int getEncodedSecretKeyLengthInBytes()
    {
        return m_keyLength;
    }

    public int getBlockSize()
    {
        return m_block;
    }

    public int getHashLength()
    {
        return m_hash;
    }
}
