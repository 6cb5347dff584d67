package progress.message.util.capture;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that keeps the last bytes read in a CaptureBuffer.
 */
public class CaptureInputStream extends FilterInputStream
{
    private final CaptureBuffer m_cb;

    public CaptureInputStream(InputStream in, int captureSize)
    {
        super(in);
        m_cb = new CaptureBuffer(captureSize);
    }

    public CaptureBuffer getCaptureBuffer()
    {
        return m_cb;
    }

    public int read() throws IOException
    {
        int b = in.read();
        // The -1 that marks the end is not a byte and is not captured.
        if (b >= 0)
            m_cb.capture(b);
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // The capture happens after the read, so a read that throws captures nothing.
        int n = in.read(b, off, len);
        // Only the n bytes actually read are kept, not the whole len asked for.
        if (n > 0)
            m_cb.capture(b, off, n);
        return n;
    }
}
