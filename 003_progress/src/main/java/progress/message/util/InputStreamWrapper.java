package progress.message.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that passes every call to a stream that can be replaced.
 */
public class InputStreamWrapper extends InputStream
{
    /**
     * Volatile, so a stream set by one thread is used by the next call on another; a call already
     * running stays on the old stream.
     */
    private volatile InputStream m_in;

    public InputStreamWrapper(InputStream in)
    {
        m_in = in;
    }

    public InputStream getInputStream()
    {
        return m_in;
    }

    /** reads from in from now on; returns the stream read from until now */
    public InputStream setInputStream(InputStream in)
    {
        InputStream old = m_in;
        m_in = in;
        return old;
    }

    public int read() throws IOException
    {
        return m_in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return m_in.read(b, off, len);
    }

    public long skip(long n) throws IOException
    {
        return m_in.skip(n);
    }

    public int available() throws IOException
    {
        return m_in.available();
    }

    public void close() throws IOException
    {
        // Closes only the current stream; a stream replaced earlier is left as it is.
        m_in.close();
    }
}
