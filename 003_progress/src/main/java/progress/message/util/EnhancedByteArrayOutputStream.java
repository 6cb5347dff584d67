package progress.message.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream whose buffer can be used without copying: getBuffer() gives
 * the internal array (longer than the data; size() tells how much is valid).
 */
public class EnhancedByteArrayOutputStream extends ByteArrayOutputStream
{
    public EnhancedByteArrayOutputStream()
    {
        super();
    }

    public EnhancedByteArrayOutputStream(int size)
    {
        // ByteArrayOutputStream rejects a negative size; here 0 or less gives a one-byte buffer,
        // which grows as written.
        super(Math.max(size, 1));
    }

    /** the internal buffer */
    public byte[] getBuffer()
    {
        // The same array the stream keeps writing into; a later write may replace it with a larger
        // one.
        return buf;
    }

    /** the number of valid bytes in the internal buffer */
    public int getBufferSize()
    {
        return count;
    }
}
