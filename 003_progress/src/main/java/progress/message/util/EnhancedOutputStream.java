package progress.message.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that also writes ints and longs big-endian (as DataOutput does); a
 * subclass may write them more directly.
 */
public abstract class EnhancedOutputStream extends OutputStream
{
    public void writeInt(int v) throws IOException
    {
        // write(int) keeps only the low 8 bits, so each shift picks one byte: 0x01020304 goes out
        // as 01 02 03 04.
        write(v >>> 24);
        write(v >>> 16);
        write(v >>> 8);
        write(v);
    }

    public void writeLong(long v) throws IOException
    {
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }
}
