package progress.message.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes every call to a stream that can be replaced.
 */
public class OutputStreamWrapper extends OutputStream
{
    private volatile OutputStream m_out;

    public OutputStreamWrapper(OutputStream out)
    {
        m_out = out;
    }

    public OutputStream getOutputStream()
    {
        return m_out;
    }

    public void setOutputStream(OutputStream out)
    {
        // Not synchronized with a write in progress: that write goes on to the stream it started
        // on.
        m_out = out;
    }

    public void write(int b) throws IOException
    {
        m_out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        m_out.flush();
    }

    public void close() throws IOException
    {
        m_out.close();
    }
}
