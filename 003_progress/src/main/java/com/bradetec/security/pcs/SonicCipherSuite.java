package com.bradetec.security.pcs;

import progress.message.crypto.MessageProtection;

/**
 * The built-in cipher suite: messages are protected by the broker's own MessageProtection (DES
 * with an MD5-sized MAC), not by a JCE provider.
 */
public class SonicCipherSuite extends AbstractCipherSuite
{
    /** names the built-in protection in a stored suite description; no JCE provider has it */
    private static final String PROVIDER = "built-in";

    /**
     * The one shared instance; the constructor is private, so every caller gets this suite and the
     * same CipherSuiteInfo object.
     */
    private static final SonicCipherSuite s_instance = new SonicCipherSuite();

    private final CipherSuiteInfo m_info;

    private SonicCipherSuite()
    {
        m_info = new CipherSuiteInfo();
        // The stored transformation and digest must name the same protection that
        // getCipherTransformation and getDigestAlgorithm return.
        m_info.setCipherInfo(PROVIDER, "1.0", "DES/CBC/NoPadding");
        m_info.setDigestInfo(PROVIDER, "1.0", "MD5");
    }

    public static SonicCipherSuite getInstance()
    {
        return s_instance;
    }

    public boolean isSonicCipherSuite()
    {
        return true;
    }

    public CipherSuiteInfo getCipherSuiteInfo()
    {
        return m_info;
    }

    public String getCipherTransformation()
    {
        return "DES/CBC/NoPadding";
    }

    public String getCipherAlgorithm()
    {
        return "DES";
    }

    public String getDigestAlgorithm()
    {
        return "MD5";
    }

    public int getEncodedSecretKeyLengthInBytes()
    {
        // The sizes come from MessageProtection, so they always match the protection actually
        // applied.
        return MessageProtection.SECRET_KEY_LENGTH;
    }

    public int getBlockSize()
    {
        return MessageProtection.BLOCK_SIZE;
    }

    public int getHashLength()
    {
        return MessageProtection.HASH_LENGTH;
    }
}
