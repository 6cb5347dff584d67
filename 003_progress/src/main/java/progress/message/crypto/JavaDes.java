package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;

/**
 * DES in ECB mode, one 8-byte block at a time.
 */
final class JavaDes
{
    private final Cipher m_encrypt;
    private final Cipher m_decrypt;

    JavaDes(DesKey key)
    {
        try
        {
            // One key spec feeds two ciphers, one for each direction, so neither cipher is
            // reinitialized for each call.
            SecretKeySpec spec = new SecretKeySpec(key.m_key, "DES");
            m_encrypt = Cipher.getInstance("DES/ECB/NoPadding");
            m_encrypt.init(Cipher.ENCRYPT_MODE, spec);
            m_decrypt = Cipher.getInstance("DES/ECB/NoPadding");
            m_decrypt.init(Cipher.DECRYPT_MODE, spec);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }

    void ecb_encrypt(byte[] in, int inOffset, byte[] out, int outOffset, boolean encrypt)
    {
        // With NoPadding exactly 8 bytes are processed per call, so in and out each need 8 bytes
        // from their offsets. ECB carries nothing from one block to the next.
        try
        {
            (encrypt ? m_encrypt : m_decrypt).doFinal(in, inOffset, 8, out, outOffset);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }
}
