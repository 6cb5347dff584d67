package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the primitive values of the wire format on plain streams, big-endian
 * (the byte order of DataInput/DataOutput). Strings are written as StringUtil encodes them.
 * Every read throws EOFException if the stream ends first.
 */
public final class StreamUtil
{
    private StreamUtil() {}

    private static int read1(InputStream is) throws IOException
    {
        int b = is.read();
        // InputStream.read returns -1 at the end; this turns that into EOFException so no read
        // returns a half-filled value.
        if (b < 0)
            throw new EOFException();
        return b;
    }

    public static byte readByte(InputStream is) throws IOException
    {
        return (byte) read1(is);
    }

    public static void writeByte(int v, OutputStream os) throws IOException
    {
        os.write(v);
    }

    public static boolean readBoolean(InputStream is) throws IOException
    {
        return read1(is) != 0;
    }

    public static void writeBoolean(boolean v, OutputStream os) throws IOException
    {
        os.write(v ? 1 : 0);
    }

    public static short readShort(InputStream is) throws IOException
    {
        int b1 = read1(is);
        int b2 = read1(is);
        // The cast sign-extends: bytes 0xFF 0xFE give -2.
        return (short) ((b1 << 8) | b2);
    }

    public static void writeShort(int v, OutputStream os) throws IOException
    {
        // OutputStream.write keeps only the low 8 bits of its argument, so v >>> 8 writes the high
        // byte and v the low byte.
        os.write(v >>> 8);
        os.write(v);
    }

    public static int readInt(InputStream is) throws IOException
    {
        int b1 = read1(is);
        int b2 = read1(is);
        int b3 = read1(is);
        int b4 = read1(is);
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }

    public static void writeInt(int v, OutputStream os) throws IOException
    {
        byte[] b = new byte[4];
        b[0] = (byte) (v >>> 24);
        b[1] = (byte) (v >>> 16);
        b[2] = (byte) (v >>> 8);
        b[3] = (byte) v;
        os.write(b, 0, 4);
    }

    public static long readLong(InputStream is) throws IOException
    {
        // The masks stop sign extension: without them a low half of 0x80000000 would come back
        // from readInt negative and set all 32 high bits.
        long hi = readInt(is) & 0xFFFFFFFFL;
        long lo = readInt(is) & 0xFFFFFFFFL;
        return (hi << 32) | lo;
    }

    public static void writeLong(long v, OutputStream os) throws IOException
    {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++)
            b[i] = (byte) (v >>> (56 - 8 * i));
        os.write(b, 0, 8);
    }

    /**
     * Reads a non-negative long kept in six bytes (tracking numbers).
     */
    public static long read6ByteLong(InputStream is) throws IOException
    {
        long v = 0;
        // Six bytes hold at most 2^48 - 1 (281474976710655), so the result is never negative.
        for (int i = 0; i < 6; i++)
            v = (v << 8) | read1(is);
        return v;
    }

    /**
     * Writes the low six bytes of a long (tracking numbers).
     */
    public static void write6ByteLong(long v, OutputStream os) throws IOException
    {
        byte[] b = new byte[6];
        // Only bits 0..47 are written, so a negative value or one of 2^48 or more does not read
        // back the same.
        for (int i = 0; i < 6; i++)
            b[i] = (byte) (v >>> (40 - 8 * i));
        os.write(b, 0, 6);
    }

    /**
     * Reads exactly len bytes into b at off.
     */
    public static void readBytes(InputStream is, byte[] b, int off, int len) throws IOException
    {
        int n = 0;
        while (n < len)
        {
            // read may return fewer bytes than asked, so the loop repeats until len bytes have
            // arrived; len 0 reads nothing.
            int count = is.read(b, off + n, len - n);
            if (count < 0)
                throw new EOFException();
            n += count;
        }
    }

    /**
     * Skips exactly n bytes.
     */
    public static void skip(InputStream is, long n) throws IOException
    {
        while (n > 0)
        {
            long skipped = is.skip(n);
            // skip may return 0 before the end of the stream; reading one byte forces progress, or
            // throws EOFException at the end, so the loop cannot spin.
            if (skipped <= 0)
            {
                read1(is);
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static String readUTF(InputStream is) throws IOException
    {
        // The mask makes the prefix unsigned, so lengths run from 0 to 65535.
        int utflen = readShort(is) & 0xFFFF;
        byte[] b = new byte[utflen];
        readBytes(is, b, 0, utflen);
        return StringUtil.decode(b, 0, utflen);
    }

    public static void writeUTF(String s, OutputStream os) throws IOException
    {
        byte[] b = StringUtil.stringToUTF(s);
        // stringToUTF already puts the two-byte length first, so this writes exactly what readUTF
        // reads back.
        os.write(b, 0, b.length);
    }

    /**
     * Reads an encoded string and returns it still encoded, its length prefix included
     * (StringUtil.UTFToString(bytes, 0) decodes it).
     */
    public static byte[] readUTFString(InputStream is) throws IOException
    {
        int b1 = read1(is);
        int b2 = read1(is);
        // Built unsigned from the two bytes, 0 to 65535; the prefix is kept in the result so that
        // UTFToString(b, 0) can decode it.
        int utflen = (b1 << 8) | b2;
        byte[] b = new byte[utflen + 2];
        b[0] = (byte) b1;
        b[1] = (byte) b2;
        readBytes(is, b, 2, utflen);
        return b;
    }
}
