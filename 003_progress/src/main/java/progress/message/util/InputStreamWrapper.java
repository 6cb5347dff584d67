package progress.message.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that passes every call to a stream that can be replaced.
 */
public class InputStreamWrapper extends InputStream
{
    private volatile InputStream m_in;

    public InputStreamWrapper(InputStream in)
    {
        m_in = in;
    }

    public InputStream getInputStream()
    {
        return m_in;
    }

    public void setInputStream(InputStream in)
    {
        m_in = in;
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
        m_in.close();
    }
}
