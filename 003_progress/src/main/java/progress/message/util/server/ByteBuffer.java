package progress.message.util.server;

import java.io.EOFException;

/**
 * A growable byte buffer with a write count and a separate read position (see IByteBuffer).
 * Not synchronized.
 */
public class ByteBuffer implements IByteBuffer
{
    private static final int DEFAULT_CAPACITY = 64;

    private byte[] m_buf;
    private int m_count;
    private int m_read;
    private int m_mark;
    private final int m_capInc;

    public ByteBuffer()
    {
        this(DEFAULT_CAPACITY);
    }

    public ByteBuffer(int capacity)
    {
        this(capacity, 0);
    }

    /**
     * @param capInc how much the buffer grows when full (0: it doubles)
     */
    public ByteBuffer(int capacity, int capInc)
    {
        // Capacity is at least 1. Doubling from 0 stays 0, so ensure would otherwise loop forever.
        m_buf = new byte[Math.max(capacity, 1)];
        m_capInc = capInc;
    }

    /** a buffer holding the bytes (the array is copied) */
    public ByteBuffer(byte[] data)
    {
        this(data.length);
        write(data);
    }

    private void ensure(int extra)
    {
        int need = m_count + extra;
        if (need <= m_buf.length)
            return;
        int cap = m_buf.length;
        // With cap 64 and need 200, capInc 0 grows 64, 128, 256, and capInc 50 grows 64, 114, 164,
        // 214.
        while (cap < need)
            cap += (m_capInc > 0) ? m_capInc : cap;
        byte[] nb = new byte[cap];
        // Only the written bytes are carried into the new array.
        System.arraycopy(m_buf, 0, nb, 0, m_count);
        m_buf = nb;
    }

    public int count() { return m_count; }

    public int countRead() { return m_read; }

    public int countUnread() { return m_count - m_read; }

    public int cap() { return m_buf.length; }

    public int capInc() { return m_capInc; }

    /**
     * This is the internal array. It can be longer than count(), and only its first count() bytes
     * hold data.
     */
    public byte[] buffer() { return m_buf; }

    public byte[] data()
    {
        // When the array is exactly full, the internal array itself is returned rather than a
        // copy.
        if (m_buf.length == m_count)
            return m_buf;
        byte[] d = new byte[m_count];
        System.arraycopy(m_buf, 0, d, 0, m_count);
        return d;
    }

    public void gotoByte(int position) throws EOFException
    {
        // Position m_count is allowed: it is the end of the data, with nothing left to read.
        if (position < 0 || position > m_count)
            throw new EOFException("Position " + position + " outside 0.." + m_count);
        m_read = position;
    }

    public void skipBytes(int count) throws EOFException
    {
        gotoByte(m_read + count);
    }

    public void gotoMarkedRead() throws EOFException
    {
        gotoByte(m_mark);
    }

    public void markRead()
    {
        m_mark = m_read;
    }

    public ByteBuffer[] split(int len)
    {
        // The part count is count divided by len, rounded up. Count 10 with len 4 gives parts of
        // 4, 4 and 2 bytes. A len of 0 or less, or an empty buffer, gives one part.
        int n = (len <= 0) ? 1 : Math.max(1, (m_count + len - 1) / len);
        ByteBuffer[] parts = new ByteBuffer[n];
        for (int i = 0; i < n; i++)
        {
            int from = i * len;
            int size = (len <= 0) ? m_count : Math.min(len, m_count - from);
            ByteBuffer b = new ByteBuffer(Math.max(size, 1), m_capInc);
            System.arraycopy(m_buf, from, b.m_buf, 0, size);
            b.m_count = size;
            parts[i] = b;
        }
        return parts;
    }

    public void merge(IByteBuffer buff2)
    {
        // Only the first count() bytes of the other buffer are appended; its read position is
        // ignored.
        byte[] other = buff2.buffer();
        int n = buff2.count();
        ensure(n);
        System.arraycopy(other, 0, m_buf, m_count, n);
        m_count += n;
    }

    /**
     * The array and its capacity are kept. The old bytes stay in it until they are overwritten.
     */
    public void clear()
    {
        m_count = 0;
        m_read = 0;
        m_mark = 0;
    }

    public byte readByte() throws EOFException
    {
        if (m_read >= m_count)
            throw new EOFException();
        return m_buf[m_read++];
    }

    public int readUnsignedShort() throws EOFException
    {
        if (m_read + 2 > m_count)
            throw new EOFException();
        // Big-endian and unsigned: bytes 0x12 0x34 give 0x1234 (4660), and the result is never
        // negative.
        int v = ((m_buf[m_read] & 0xFF) << 8) | (m_buf[m_read + 1] & 0xFF);
        m_read += 2;
        return v;
    }

    /**
     * Reads b.length bytes.
     *
     * @exception EOFException if fewer are unread
     */
    public int read(byte[] b) throws EOFException
    {
        // It reads all or nothing: on EOFException the read position does not move.
        if (m_read + b.length > m_count)
            throw new EOFException();
        System.arraycopy(m_buf, m_read, b, 0, b.length);
        m_read += b.length;
        return b.length;
    }

    public void writeByte(int b)
    {
        ensure(1);
        m_buf[m_count++] = (byte) b;
    }

    public void writeUnsignedShort(int v)
    {
        ensure(2);
        // High byte first. Only the low 16 bits of v are written.
        m_buf[m_count++] = (byte) (v >>> 8);
        m_buf[m_count++] = (byte) v;
    }

    public void write(byte[] b)
    {
        ensure(b.length);
        System.arraycopy(b, 0, m_buf, m_count, b.length);
        m_count += b.length;
    }
}
