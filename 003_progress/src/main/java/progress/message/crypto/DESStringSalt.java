package progress.message.crypto;

import java.io.IOException;

import progress.message.crypto.api.IDESStringSalt;

public class DESStringSalt extends DESString implements IDESStringSalt 
{
    /**
     * Member Variables
     */
    private byte[] salt;

    /**
     * Constructor
     */
    private DESStringSalt() 
    {
    }

    /**
     * A null salt stays null; otherwise the array is cloned so later changes by the caller do not
     * alter the key.
     */
    public DESStringSalt(byte[] new_salt) 
    {
        if (new_salt == null)
        {
            this.salt = null;
        }
        else
        {
            this.salt = (byte[]) new_salt.clone();
        }
    }

    @Override
    protected byte[] getSalt() 
    {
        return salt;
    }

    /**
     * Encrypt a clear text string.
     * @param String clearText - the clear text to encrypt.
     * @return String - the encrypted string.
     */
    public String encrypt(String clearText) throws IOException 
    {
       // The result turns back into clearText only through decrypt on an instance with the same
       // salt.
       return super.DESEncrypt(clearText);
    }
    /**
     * Decrypt a cipher text string.
     * @param String encryptedText - the encrypted text to decrypt.
     * @return String - the decrypted (clear-text) string.
     */
    public String decrypt(String encryptedText) throws IOException
    {
        return super.DESDecrypt(encryptedText);
    }
}
