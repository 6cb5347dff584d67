package com.bradetec.security.pcs;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import progress.message.zclient.IMessageProtection;

/**
 * Base of the cipher suites and the place where the suite in use is kept. A process protects
 * its messages with one suite at a time: the broker installs the suite recorded for it
 * (getCipherSuiteInstance(CipherSuiteInfo)), a client the suite its broker announced
 * (getNewMessageProtectionInstance(IPluggableCipherSuite)). The static fields describe the
 * installed suite and are what the message protection classes read.
 */
public abstract class AbstractCipherSuite implements IPluggableCipherSuite
{
    private static final String BUILT_IN_PROTECTION = "progress.message.crypto.MessageProtection";

    private static final String PLUGGABLE_PROTECTION = "com.bradetec.security.pcs.PluggableMessageProtection";

    /** transformation of the installed suite, e.g. "AES/CBC/PKCS5Padding" */
    public static String s_cipherTransformation;

    /** cipher algorithm of the installed suite, e.g. "AES" */
    public static String s_cipherAlgorithm;

    /** digest algorithm of the installed suite, e.g. "SHA-1" */
    public static String s_digestAlgorithm;

    public static int m_encodedSecretKeyLengthInBytes;

    public static int m_blockSize;

    public static int m_hashLength;

    private static String s_cipherProvider;

    private static volatile IPluggableCipherSuite s_installed;

    /**
     * Makes the suite the one in use.
     */
    static synchronized void install(IPluggableCipherSuite suite)
    {
        s_installed = suite;
        s_cipherTransformation = suite.getCipherTransformation();
        s_cipherAlgorithm = suite.getCipherAlgorithm();
        s_digestAlgorithm = suite.getDigestAlgorithm();
        m_encodedSecretKeyLengthInBytes = suite.getEncodedSecretKeyLengthInBytes();
        m_blockSize = suite.getBlockSize();
        m_hashLength = suite.getHashLength();
        s_cipherProvider = suite.isSonicCipherSuite() ? null : suite.getCipherSuiteInfo().getTransformation(0)[0];
    }

    /**
     * The suite a stored description names, installed as the suite in use. The built-in suite's
     * description gives the built-in suite.
     */
    public static IPluggableCipherSuite getCipherSuiteInstance(CipherSuiteInfo info) throws EInvalidCipherSuiteException
    {
        IPluggableCipherSuite suite;
        if (SonicCipherSuite.getInstance().getCipherSuiteInfo().equals(info))
        {
            suite = SonicCipherSuite.getInstance();
        }
        else
        {
            if (info.getTransformationCount() == 0 || info.getDigestCount() == 0)
            {
                throw new EInvalidCipherSuiteException("The cipher suite names no cipher or no digest: " + info);
            }
            String[] t = info.getTransformation(0);
            String[] d = info.getDigest(0);
            String[] transformationAndKeySize = getTransformationAndKeySize(t[2]);
            int keySize = 0;
            if (transformationAndKeySize[1] != null)
            {
                keySize = parseKeySize(transformationAndKeySize[1]);
            }
            suite = new PluggableCipherSuite(t[0], t[1], transformationAndKeySize[0], keySize, d[0], d[1], d[2]);
        }
        install(suite);
        return suite;
    }

    /**
     * A suite for the cipher (transformation and key size in bits, 0 for the algorithm's default)
     * and digest; provider names and versions may be null for the default providers. The suite is
     * checked by creating its cipher and digest, but not installed.
     */
    public static IPluggableCipherSuite getCipherSuiteInstance(String cipherProvider, String cipherProviderVersion,
                                                               String transformation, int keySize,
                                                               String digestProvider, String digestProviderVersion,
                                                               String digest)
        throws EInvalidCipherSuiteException
    {
        return new PluggableCipherSuite(cipherProvider, cipherProviderVersion, transformation, keySize,
                                        digestProvider, digestProviderVersion, digest);
    }

    /**
     * Splits a configured cipher "ALG/MODE/PADDING/KEYSIZE" into the transformation
     * "ALG/MODE/PADDING" and the key size; the key size is null when the text has no fourth part.
     */
    public static String[] getTransformationAndKeySize(String cipher)
    {
        if (cipher == null)
        {
            return new String[] { null, null };
        }
        String s = cipher.trim();
        int slashes = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '/')
            {
                slashes++;
                if (slashes == 3)
                {
                    String keySize = s.substring(i + 1).trim();
                    return new String[] { s.substring(0, i), keySize.length() == 0 ? null : keySize };
                }
            }
        }
        return new String[] { s, null };
    }

    static int parseKeySize(String keySize) throws EInvalidCipherSuiteException
    {
        try
        {
            return Integer.parseInt(keySize.trim());
        }
        catch (NumberFormatException e)
        {
            throw new EInvalidCipherSuiteException("Invalid key size: " + keySize, e);
        }
    }

    /**
     * A new message protection for the installed suite (the built-in one if none is installed).
     */
    public static IMessageProtection getNewMessageProtectionInstance()
        throws ClassNotFoundException, IllegalAccessException, InstantiationException
    {
        IPluggableCipherSuite suite = s_installed;
        String className = (suite == null || suite.isSonicCipherSuite()) ? BUILT_IN_PROTECTION : PLUGGABLE_PROTECTION;
        return (IMessageProtection) Class.forName(className).newInstance();
    }

    /**
     * A new message protection for the suite, which becomes the suite in use.
     */
    public static IMessageProtection getNewMessageProtectionInstance(IPluggableCipherSuite suite)
        throws EInvalidCipherSuiteException
    {
        install(suite);
        if (suite.isSonicCipherSuite())
        {
            return new progress.message.crypto.MessageProtection();
        }
        return new PluggableMessageProtection(suite);
    }

    /**
     * A new, uninitialized cipher for the transformation, from the installed suite's provider if
     * it names one.
     */
    public static Cipher getNewCipherInstance(String transformation) throws EInvalidCipherSuiteException
    {
        try
        {
            String provider = s_cipherProvider;
            if (provider != null && provider.length() > 0)
            {
                return Cipher.getInstance(transformation, provider);
            }
            return Cipher.getInstance(transformation);
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException("Cannot create the cipher " + transformation + ". " + e.getMessage(), e);
        }
    }

    /**
     * @return true if the installed suite's cipher mode is ECB (no initialization vector)
     */
    public static boolean isCipherModeECB()
    {
        String t = s_cipherTransformation;
        if (t == null)
        {
            return false;
        }
        String[] parts = t.split("/");
        return parts.length > 1 && parts[1].equalsIgnoreCase("ECB");
    }

    /**
     * The initialization vector for the installed suite's cipher: its first block-size bytes of
     * the key material, zero-filled if the material is shorter.
     */
    public static AlgorithmParameterSpec getAlgorithmParameterSpec(byte[] keyMaterial, int offset, int length)
    {
        int size = m_blockSize > 0 ? m_blockSize : 8;
        byte[] iv = new byte[size];
        System.arraycopy(keyMaterial, offset, iv, 0, Math.min(size, length));
        return new IvParameterSpec(iv);
    }

    /**
     * The key length in bytes for the algorithm and key size in bits (0 for the default).
     */
    static int keyLengthInBytes(String algorithm, int keySize)
    {
        if (algorithm.equalsIgnoreCase("DES"))
        {
            return 8;
        }
        if (algorithm.equalsIgnoreCase("DESede") || algorithm.equalsIgnoreCase("TripleDES"))
        {
            return 24;
        }
        return keySize > 0 ? keySize / 8 : 16;
    }

    static int digestLength(String provider, String digest) throws EInvalidCipherSuiteException
    {
        try
        {
            MessageDigest md = (provider != null && provider.length() > 0)
                ? MessageDigest.getInstance(digest, provider) : MessageDigest.getInstance(digest);
            return md.getDigestLength();
        }
        catch (GeneralSecurityException e)
        {
            throw new EInvalidCipherSuiteException("Cannot create the digest " + digest + ". " + e.getMessage(), e);
        }
    }
}
