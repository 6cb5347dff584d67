package progress.message.crypto;

import java.security.InvalidKeyException;

import javax.crypto.spec.DESKeySpec;

import progress.message.util.EAssertFailure;

/**
 * A DES key made from the first 8 bytes of the key material. With checkParity set, a key whose
 * bytes do not have odd parity is refused.
 */
final class DesKey
{
    final byte[] m_key;

    DesKey(byte[] keyMaterial, boolean checkParity)
    {
        try
        {
            // isParityAdjusted throws InvalidKeyException for null material or fewer than 8 bytes,
            // and that is turned into an assert failure.
            if (checkParity && !DESKeySpec.isParityAdjusted(keyMaterial, 0))
            {
                throw new EAssertFailure("DES key parity error");
            }
        }
        catch (InvalidKeyException e)
        {
            throw new EAssertFailure(e.toString());
        }
        // Only the first 8 bytes are kept. Longer material is cut off, and shorter material fails
        // in arraycopy.
        m_key = new byte[8];
        System.arraycopy(keyMaterial, 0, m_key, 0, 8);
    }
}
