package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

public interface IMessageProtection
{
    /**
     * The mac and verifyMac overloads come in two forms: one takes a CryptoInfoLinkedList of
     * buffers and the other plain byte arrays with offsets.
     */
    void init(int arg0, byte[] arg1);

    boolean isSonicCipherSuite();

    byte[] generateDigestKey(byte[] arg0);

    int getSecretKeyLength();

    byte[] generateSessionKey(byte[] arg0, int arg1);

    int getOutputSize(int arg0);

    int decryptWithSessionKey(byte[] arg0, int arg1, int arg2, byte[] arg3, int arg4) throws ESecurityGeneralException;

    int decrypt(byte[] arg0, byte[] arg1, int arg2, int arg3, byte[] arg4, int arg5) throws ESecurityGeneralException;

    int encrypt(byte[] arg0, byte[] arg1, int arg2, int arg3, byte[] arg4, int arg5) throws ESecurityGeneralException;

    int encryptWithSessionKey(byte[] arg0, int arg1, int arg2, byte[] arg3, int arg4) throws ESecurityGeneralException;

    /**
     * This form checks a MAC over the buffers of the list, as the list forms of encrypt and
     * decrypt below also do.
     */
    boolean verifyMac(byte[] arg0, int arg1, int arg2, CryptoInfoLinkedList arg3, byte[] arg4, int arg5, int arg6) throws ESecurityGeneralException;

    boolean verifyMac(byte[] arg0, int arg1, int arg2, byte[] arg3, int arg4, int arg5, byte[] arg6, int arg7, int arg8) throws ESecurityGeneralException;

    int getHashSize();

    int mac(byte[] arg0, int arg1, int arg2, CryptoInfoLinkedList arg3, byte[] arg4, int arg5, int arg6) throws ESecurityGeneralException;

    int mac(byte[] arg0, int arg1, int arg2, byte[] arg3, int arg4, int arg5, byte[] arg6, int arg7, int arg8) throws ESecurityGeneralException;

    /**
     * Encrypts the buffers of the list in place with the key, as one stream.
     *
     * @return the encrypted pad bytes that do not fit in the buffers; null if none
     */
    byte[] encrypt(byte[] key, CryptoInfoLinkedList buffers) throws ESecurityGeneralException;

    /** Decrypts the buffers of the list in place with the key, as one stream. */
    void decrypt(byte[] key, CryptoInfoLinkedList buffers) throws ESecurityGeneralException;
}
