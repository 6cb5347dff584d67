package progress.message.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered input stream that lets its buffer and positions be looked at, so that the
 * bytes last read from a connection can be shown in a diagnostic.
 */
public class ExtendedBufferedInputStream extends BufferedInputStream
{
    public ExtendedBufferedInputStream(InputStream in)
    {
        super(in);
    }

    public ExtendedBufferedInputStream(InputStream in, int size)
    {
        super(in, size);
    }

    public byte[] getBuffer()
    {
        return buf;
    }

    /**
     * The capacity of the buffer, not the number of valid bytes (getCount).
     */
    public int getBufferSize()
    {
        return buf.length;
    }

    /** the position of the next byte to be read in the buffer */
    public int getPos()
    {
        // Bytes before pos have been read; bytes from pos up to count are read but not yet taken.
        return pos;
    }

    /** the number of valid bytes in the buffer */
    public int getCount()
    {
        return count;
    }
}
