package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes to a DataOutput (a message body, say), so that code written
 * for streams can write into it. Closing it leaves the DataOutput open.
 */
public class WrappedDataOutputStream extends OutputStream
{
    private final DataOutput m_out;

    public WrappedDataOutputStream(DataOutput out)
    {
        m_out = out;
    }

    public void write(int b) throws IOException
    {
        m_out.writeByte(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        m_out.write(b, off, len);
    }

    public void close() throws IOException
    {
        // Only flushes: the DataOutput stays open, so its owner can go on using it after stream
        // code closes this wrapper.
        flush();
    }
}
