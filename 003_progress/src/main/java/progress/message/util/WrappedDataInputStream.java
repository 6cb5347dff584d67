package progress.message.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reads from a DataInput (a message body, say), so that code written
 * for streams can read from it.
 */
public class WrappedDataInputStream extends InputStream
{
    private final DataInput m_in;

    public WrappedDataInputStream(DataInput in)
    {
        m_in = in;
    }

    public int read() throws IOException
    {
        try
        {
            return m_in.readUnsignedByte();
        }
        catch (EOFException e)
        {
            // DataInput signals the end with EOFException; InputStream callers expect -1 instead.
            return -1;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            int c = read();
            if (c < 0)
                return (n == 0) ? -1 : n;
            b[off + n++] = (byte) c;
        }
        return n;
    }

    public long skip(long n) throws IOException
    {
        // skipBytes takes an int, so large counts are capped and fewer bytes may be skipped than
        // asked.
        return m_in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
    }
}
