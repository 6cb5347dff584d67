/*
 * MD5 digest value that enforces a 16-byte length, either taking a digest from an MD5 object or
 * checking raw bytes.
 */
package progress.message.crypto;

import java.text.MessageFormat;

public final class HashMD5 extends MessageHash 
{
    public HashMD5(MD5 md) 
    {
        super(md.digest());
    }

    public HashMD5(byte[] hash) 
    {
        super(checkHash(hash));
    }

    @Override
    public String toString() 
    {
        return "MD5:"+ super.toString();
    }

    /**
     * Runs before the superclass constructor, so a wrong-sized array never becomes a hash object.
     */
    private static final byte[] checkHash(byte[] hash) 
    {
        if (hash.length != 16) 
        {
            String pattern = prAccessor.getString("STR011");
            Object[] args = {Integer.toString(hash.length)};
            throw new RuntimeException(MessageFormat.format(pattern, args));
        }

        return hash;
    }
}
