package progress.message.util.capture;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import progress.message.util.IDumpable;

/**
 * An output stream that keeps the last bytes written in a CaptureBuffer.
 */
public class CaptureOutputStream extends FilterOutputStream implements IDumpable
{
    private final CaptureBuffer m_cb;

    public CaptureOutputStream(OutputStream out, int captureSize)
    {
        super(out);
        m_cb = new CaptureBuffer(captureSize);
    }

    public CaptureBuffer getCaptureBuffer()
    {
        return m_cb;
    }

    public void write(int b) throws IOException
    {
        // The byte is kept only after the write succeeds, so a write that throws leaves no trace
        // in the buffer.
        out.write(b);
        m_cb.capture(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // FilterOutputStream's own array write calls write(int) once per byte; this override
        // passes the array on whole and captures it in one call.
        out.write(b, off, len);
        m_cb.capture(b, off, len);
    }

    public void dump(StringBuffer sb)
    {
        sb.append(m_cb.toString());
    }
}
