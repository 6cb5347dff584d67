package progress.message.crypto;

import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;

/**
 * Base of the message digests (SHA, MD5). Data is added with add(); digest() returns the hash
 * and resets the digest for the next use.
 */
public abstract class MessageDigest
{
    private final java.security.MessageDigest m_md;

    protected MessageDigest(String algorithm)
    {
        try
        {
            m_md = java.security.MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EAssertFailure(e.toString());
        }
    }

    public void add(byte[] data)
    {
        m_md.update(data);
    }

    public void add(byte[] data, int offset, int length)
    {
        // A negative length or offset is refused with an assert. Bounds past the end of the array
        // are left to update to reject.
        if (length < 0)
        {
            throw new EAssertFailure(prAccessor.getString("STR026"));
        }
        if (offset < 0)
        {
            throw new EAssertFailure(prAccessor.getString("STR027"));
        }
        m_md.update(data, offset, length);
    }

    public byte[] digest()
    {
        return m_md.digest();
    }

    /**
     * Writes the first length bytes of the hash to out at offset.
     */
    public void digest(byte[] out, int offset, int length)
    {
        // The whole hash is computed and the digest reset even when length is shorter. For
        // example, length 8 on MD5 copies bytes 0 to 7 and drops the rest.
        System.arraycopy(m_md.digest(), 0, out, offset, length);
    }

    /**
     * The hash of data, computed with md.
     */
    public static byte[] hash(byte[] data, MessageDigest md)
    {
        // md is used and then reset. The result is the hash of data alone only if nothing was
        // added to md before.
        if (data == null)
        {
            throw new EAssertFailure(prAccessor.getString("STR025"));
        }
        md.add(data);
        return md.digest();
    }
}
