package progress.message.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * Reads and writes the values of the wire format in byte arrays, big-endian, at a given
 * offset. Strings are kept as StringUtil encodes them (two-byte length first); typed
 * objects as TypedOutputStream writes them.
 */
public final class ArrayUtil
{
    private ArrayUtil() {}

    public static short readShort(byte[] b, int off)
    {
        // The 0xFF masks keep each byte unsigned, so bytes 0x01 0xFF give 511; without them the
        // low byte -1 would set every high bit.
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static void writeShort(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    public static int readInt(byte[] b, int off)
    {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    public static long readLong(byte[] b, int off)
    {
        // The low half is masked to unsigned so its sign bit does not spill into the high 32 bits.
        return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    public static void writeLong(byte[] b, int off, long v)
    {
        writeInt(b, off, (int) (v >>> 32));
        writeInt(b, off + 4, (int) v);
    }

    /** reads a non-negative long kept in six bytes (tracking numbers) */
    public static long read6ByteLong(byte[] b, int off)
    {
        // The result has at most 48 bits, so it is never negative: 0 to 2^48-1.
        long v = 0;
        for (int i = 0; i < 6; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** writes the low six bytes of the long */
    public static void write6ByteLong(byte[] b, int off, long v)
    {
        // Bits above the low 48 are dropped; the first byte takes bits 40 to 47.
        for (int i = 0; i < 6; i++)
            b[off + i] = (byte) (v >>> (40 - 8 * i));
    }

    /** the bytes the encoded string at off takes, its length prefix included */
    public static int getUTFStringLength(byte[] b, int off)
    {
        // The prefix is read unsigned, so a string holds up to 65535 bytes; prefix 0x00 0x05 gives
        // 7.
        return 2 + (readShort(b, off) & 0xFFFF);
    }

    /**
     * the encoded string at off; bytes that are not modified UTF-8 throw
     * EAssertFailure
     */
    public static String getUTFString(byte[] b, int off)
    {
        try
        {
            return StringUtil.UTFToString(b, off);
        }
        catch (UTFDataFormatException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /** the encoded string at off (same as getUTFString) */
    public static String getString(byte[] b, int off)
    {
        return getUTFString(b, off);
    }

    /** the bytes the typed object at off takes */
    public static int getObjectSize(byte[] b, int off)
    {
        byte type = b[off];
        switch (type)
        {
            case TypedOutputStream.TYPE_NULL:
                return 1;
            case TypedOutputStream.TYPE_BOOLEAN:
            case TypedOutputStream.TYPE_BYTE:
                return 2;
            case TypedOutputStream.TYPE_SHORT:
            case TypedOutputStream.TYPE_CHAR:
                return 3;
            case TypedOutputStream.TYPE_INT:
            case TypedOutputStream.TYPE_FLOAT:
                return 5;
            case TypedOutputStream.TYPE_LONG:
            case TypedOutputStream.TYPE_DOUBLE:
                return 9;
            case TypedOutputStream.TYPE_STRING:
                // One type byte plus the string with its two-byte prefix.
                return 1 + getUTFStringLength(b, off + 1);
            case TypedOutputStream.TYPE_LONG_STRING:
            case TypedOutputStream.TYPE_BYTES:
            case TypedOutputStream.TYPE_SERIALIZED:
                // One type byte, a four-byte length, then that many bytes.
                return 5 + readInt(b, off + 1);
            default:
                throw new EAssertFailure("Unknown value type " + type + " at " + off);
        }
    }

    /**
     * the typed object at off; a value that runs past the end of the array, or that
     * cannot be read back, throws EAssertFailure (as an unknown type does)
     */
    public static Object readObject(byte[] b, int off)
    {
        // The stream stops at the array's end, so a value cut short there ends in an IOException,
        // which becomes EAssertFailure.
        TypedInputStream in = new TypedInputStream(new ByteArrayInputStream(b, off, b.length - off));
        try
        {
            return in.readObject();
        }
        catch (IOException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /** zero-fills count bytes from pos */
    public static void clear(byte[] b, int pos, int count)
    {
        java.util.Arrays.fill(b, pos, pos + count, (byte) 0);
    }

    /**
     * A stream that writes into the array from off on; writing past its end throws
     * IOException.
     */
    public static OutputStream getOutputStream(final byte[] b, final int off)
    {
        return new OutputStream()
        {
            private int m_pos = off;

            public void write(int v) throws IOException
            {
                if (m_pos >= b.length)
                    throw new IOException("Write past the end of the array (" + b.length + " bytes)");
                b[m_pos++] = (byte) v;
            }

            public void write(byte[] src, int srcOff, int len) throws IOException
            {
                // The whole block is checked before copying, so an overlong write leaves the array
                // unchanged.
                if (m_pos + len > b.length)
                    throw new IOException("Write past the end of the array (" + b.length + " bytes)");
                System.arraycopy(src, srcOff, b, m_pos, len);
                m_pos += len;
            }
        };
    }
}
