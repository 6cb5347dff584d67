package progress.message.crypto.api;

import java.io.IOException;

/**
 * Encrypts and decrypts strings with a DES key made from a salt.
 */
public interface IDESStringSalt
{
    /**
     * Failures in either direction are reported as IOException.
     */
    public String encrypt(String clearText) throws IOException;

    public String decrypt(String encryptedText) throws IOException;
}
