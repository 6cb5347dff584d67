package progress.message.crypto;

import progress.message.util.Hex;

/**
 * A computed message hash.
 */
public abstract class MessageHash
{
    private final byte[] m_hash;

    protected MessageHash(byte[] hash)
    {
        // The array is kept as given, not copied, so later changes to it show in toString.
        m_hash = hash;
    }

    @Override
    public String toString()
    {
        return Hex.toString(m_hash);
    }
}
