/*
 * SHA digest value that enforces a 20-byte length, either taking a digest from a SHA object or
 * checking raw bytes.
 */
package progress.message.crypto;

import java.text.MessageFormat;

public final class HashSHA extends MessageHash 
{
    public HashSHA(SHA md) 
    {
        super(md.digest());
    }

    public HashSHA(byte[] hash) 
    {
        super(checkHash(hash));
    }

    @Override
    public String toString() 
    {
        return "SHA:" + super.toString();
    }

    /**
     * Runs before the superclass constructor, so a wrong-sized array never becomes a hash object.
     */
    private static final byte[] checkHash(byte[] hash) 
    {
        if (hash.length != 20)
        {
            String pattern = prAccessor.getString("STR012");
            Object[] args = {Integer.toString(hash.length)};
            throw new RuntimeException(MessageFormat.format(pattern, args));
        }

        return hash;
    }
}
