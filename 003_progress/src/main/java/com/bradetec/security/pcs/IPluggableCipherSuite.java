package com.bradetec.security.pcs;

/**
 * A cipher suite for message protection (QoP): the cipher and digest and their sizes.
 */
public interface IPluggableCipherSuite
{
    /** true for the built-in suite, which uses the broker's own protection classes */
    public boolean isSonicCipherSuite();

    public CipherSuiteInfo getCipherSuiteInfo();

    /** e.g. "AES/CBC/PKCS5Padding" */
    public String getCipherTransformation();

    /** e.g. "AES" */
    public String getCipherAlgorithm();

    public String getDigestAlgorithm();

    public int getEncodedSecretKeyLengthInBytes();

    public int getBlockSize();

    public int getHashLength();
}
