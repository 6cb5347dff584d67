package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

import progress.message.util.StreamUtil;

/**
 * Reads through StreamUtil and counts the bytes read since the last reset, so that a reader
 * knows how much of an mgram's length is left.
 */
public final class StreamUtilCounter
{
    /** bytes consumed since the last reset */
    private int m_count = 0;

    /** true for a counter that reads straight off a connection (a converter's counter) */
    private final boolean m_fromConnection;

    public StreamUtilCounter()
    {
        this(false);
    }

    public StreamUtilCounter(boolean fromConnection)
    {
        m_fromConnection = fromConnection;
    }

    public boolean isFromConnection()
    {
        return m_fromConnection;
    }

    public long readLong(InputStream is) throws IOException
    {
        // The count goes up before the read, so a failed read still advances it.
        m_count += 8;
        return StreamUtil.readLong(is);
    }

    public long read6ByteLong(InputStream is) throws IOException
    {
        m_count += 6;
        return StreamUtil.read6ByteLong(is);
    }

    public int readInt(InputStream is) throws IOException
    {
        m_count += 4;
        return StreamUtil.readInt(is);
    }

    public byte readByte(InputStream is) throws IOException
    {
        m_count++;
        return StreamUtil.readByte(is);
    }

    /**
     * Reads an encoded string, its length prefix included (see StreamUtil.readUTFString).
     */
    public byte[] readUTFString(InputStream is) throws IOException
    {
        // Counted after the read, because the length is known only then; the count includes the
        // length prefix.
        byte[] b = StreamUtil.readUTFString(is);
        m_count += b.length;
        return b;
    }

    public void readBytes(InputStream is, byte[] target, int offset, int length) throws IOException
    {
        m_count += length;
        StreamUtil.readBytes(is, target, offset, length);
    }

    public void skip(InputStream is, int length) throws IOException
    {
        m_count += length;
        StreamUtil.skip(is, length);
    }

    /**
     * Checks a length taken from an mgram before an array of that size is made.
     *
     * @exception StreamCorruptedException if the length is negative
     */
    public void checkMessageLength(int length) throws IOException
    {
        // Only negative lengths are rejected; zero is allowed.
        if (length < 0)
            throw new StreamCorruptedException("Invalid mgram length " + length + " after " + m_count + " bytes");
    }

    /**
     * Reset at the start of each mgram so that the count covers only that mgram.
     */
    public void resetCounter()
    {
        m_count = 0;
    }

    public int getCounter()
    {
        return m_count;
    }

    /**
     * For bytes consumed from the stream without going through this counter.
     */
    public void incrementCounter(int value)
    {
        // Keeps the count in step when a caller has read bytes straight from the stream.
        m_count += value;
    }
}
