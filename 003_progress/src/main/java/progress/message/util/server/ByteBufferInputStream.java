package progress.message.util.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over a byte array that also reads shorts, ints and longs big-endian.
 * A null array is an empty stream.
 */
public class ByteBufferInputStream extends InputStream
{
    private final byte[] m_buf;
    private final int m_end;
    private int m_pos;

    public ByteBufferInputStream(byte[] buf)
    {
        // A null array gets length 0, so m_pos equals m_end and the array is never touched.
        this(buf, 0, (buf == null) ? 0 : buf.length);
    }

    public ByteBufferInputStream(byte[] buf, int offset, int length)
    {
        m_buf = buf;
        m_pos = offset;
        m_end = offset + length;
    }

    public int read()
    {
        return (m_pos < m_end) ? (m_buf[m_pos++] & 0xFF) : -1;
    }

    public int read(byte[] b, int off, int len)
    {
        if (m_pos >= m_end)
            return (len == 0) ? 0 : -1;
        int n = Math.min(len, m_end - m_pos);
        System.arraycopy(m_buf, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    public long skip(long n)
    {
        // A negative n skips nothing, and a skip never goes past the end.
        int k = (int) Math.max(0, Math.min(n, m_end - m_pos));
        m_pos += k;
        return k;
    }

    public int available()
    {
        return m_end - m_pos;
    }

    private int next() throws EOFException
    {
        if (m_pos >= m_end)
            throw new EOFException();
        return m_buf[m_pos++] & 0xFF;
    }

    public short readShort() throws IOException
    {
        // Java evaluates left to right, so the first byte read is the high byte. Bytes 0xFF 0xFE
        // give -2.
        return (short) ((next() << 8) | next());
    }

    public int readInt() throws IOException
    {
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    public long readLong() throws IOException
    {
        // The low int is masked, so its sign bit cannot fill the high 32 bits.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }
}
