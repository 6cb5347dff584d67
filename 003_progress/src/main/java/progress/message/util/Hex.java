package progress.message.util;

/**
 * Hexadecimal text of bytes and longs, for traces and dumps.
 */
public final class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {}

    /** two hex digits */
    public static String byteToString(byte b)
    {
        // The mask drops the sign bits that >> copies in: byte -1 gives "FF", not a negative
        // index.
        return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
    }

    /** the bytes as hex digits, two per byte, no separators */
    public static String toString(byte[] b)
    {
        return (b == null) ? "null" : toString(b, 0, b.length);
    }

    public static String toString(byte[] b, int offset, int length)
    {
        // Two characters per byte; offset and length must lie within b.
        StringBuffer sb = new StringBuffer(length * 2);
        for (int i = offset; i < offset + length; i++)
        {
            sb.append(DIGITS[(b[i] >> 4) & 0x0F]);
            sb.append(DIGITS[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Appends the long as 16 hex digits; with trimLeadingZeros, without its leading zeros.
     */
    public static void longToHexString(long value, StringBuffer sb, boolean trimLeadingZeros)
    {
        boolean started = !trimLeadingZeros;
        for (int shift = 60; shift >= 0; shift -= 4)
        {
            int d = (int) ((value >>> shift) & 0x0F);
            // A zero digit starts the output only at the last place, so 0 with trimming still
            // gives "0" and 0x1A0 gives "1A0".
            if (d != 0 || shift == 0)
                started = true;
            if (started)
                sb.append(DIGITS[d]);
        }
    }

    /**
     * A dump of the bytes: 16 bytes a line, offset, hex and printable characters.
     */
    public static String dumpString(byte[] b, int offset, int length)
    {
        StringBuffer sb = new StringBuffer();
        for (int line = 0; line < length; line += 16)
        {
            String off = Integer.toHexString(line);
            for (int i = off.length(); i < 6; i++)
                sb.append('0');
            sb.append(off).append(": ");
            StringBuffer chars = new StringBuffer();
            for (int i = 0; i < 16; i++)
            {
                if (line + i < length)
                {
                    byte v = b[offset + line + i];
                    sb.append(byteToString(v)).append(' ');
                    // Only 0x20 to 0x7E are shown as themselves; bytes from 0x80 are negative here
                    // and show as '.'.
                    chars.append((v >= 0x20 && v < 0x7F) ? (char) v : '.');
                }
                else
                    sb.append("   ");
            }
            sb.append(' ').append(chars).append('\n');
        }
        return sb.toString();
    }
}
