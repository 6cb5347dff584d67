package progress.message.util;

import java.io.UTFDataFormatException;

/**
 * Strings in the wire format: a two-byte big-endian length followed by the characters in
 * modified UTF-8 (the form DataOutput.writeUTF writes).
 */
public final class StringUtil
{
    private static final byte[] EMPTY_UTF = new byte[] { 0, 0 };

    private StringUtil() {}

    /** true if the string is null or has no characters */
    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /** an encoded empty string (its length prefix only) */
    public static byte[] getEmptyUTF()
    {
        // A copy, so a caller that changes the array cannot change the shared constant.
        return EMPTY_UTF.clone();
    }

    /** the number of bytes the encoded string takes, length prefix included */
    public static int lengthUTF(String s)
    {
        return 2 + encodedLength(s);
    }

    /**
     * encodes the string, length prefix first
     *
     * @throws UTFDataFormatException if the encoded string is longer than 65535 bytes
     */
    public static byte[] stringToUTF(String s) throws UTFDataFormatException
    {
        int utflen = encodedLength(s);
        // The length prefix is two unsigned bytes, so 65535 encoded bytes is the most it can
        // describe.
        if (utflen > 0xFFFF)
            throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
        byte[] out = new byte[utflen + 2];
        out[0] = (byte) (utflen >>> 8);
        out[1] = (byte) utflen;
        int pos = 2;
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            // Character 0 is not in this range and takes the two-byte branch (0xC0 0x80), so the
            // encoded characters never contain a zero byte.
            if (c >= 0x0001 && c <= 0x007F)
                out[pos++] = (byte) c;
            else if (c > 0x07FF)
            {
                // Three bytes for chars above 0x7FF: U+20AC gives E2 82 AC. Each surrogate of a
                // pair is encoded on its own, so a character beyond the BMP takes six bytes.
                out[pos++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                out[pos++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                out[pos++] = (byte) (0x80 | (c & 0x3F));
            }
            else
            {
                out[pos++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                out[pos++] = (byte) (0x80 | (c & 0x3F));
            }
        }
        return out;
    }

    /**
     * decodes the string whose length prefix starts at offset
     *
     * @throws UTFDataFormatException if the bytes are not modified UTF-8
     */
    public static String UTFToString(byte[] utf, int offset) throws UTFDataFormatException
    {
        // Both bytes are masked, so the length is read unsigned, 0 to 65535.
        int utflen = ((utf[offset] & 0xFF) << 8) | (utf[offset + 1] & 0xFF);
        return decode(utf, offset + 2, utflen);
    }

    /** decodes utflen bytes of modified UTF-8 (no length prefix) starting at start */
    static String decode(byte[] b, int start, int utflen) throws UTFDataFormatException
    {
        // Every char takes at least one byte, so utflen chars is always enough room.
        char[] chars = new char[utflen];
        int count = start;
        int end = start + utflen;
        int n = 0;
        while (count < end)
        {
            int c = b[count] & 0xFF;
            switch (c >> 4)
            {
                case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                    count++;
                    chars[n++] = (char) c;
                    break;
                // A lead byte 110xxxxx starts a two-byte char.
                case 12: case 13:
                {
                    if (count + 2 > end)
                        throw new UTFDataFormatException("malformed input: partial character at end");
                    // c2 is a signed byte; masking with 0xC0 still tests its top two bits
                    // correctly.
                    int c2 = b[count + 1];
                    if ((c2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException("malformed input around byte " + (count - start));
                    chars[n++] = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                    count += 2;
                    break;
                }
                // A lead byte 1110xxxx starts a three-byte char.
                case 14:
                {
                    if (count + 3 > end)
                        throw new UTFDataFormatException("malformed input: partial character at end");
                    int c2 = b[count + 1];
                    int c3 = b[count + 2];
                    if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException("malformed input around byte " + (count - start));
                    chars[n++] = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                    count += 3;
                    break;
                }
                // Continuation bytes (high nibble 8 to 11) as a lead, and lead bytes 0xF0 and up,
                // are rejected: four-byte sequences are not part of this encoding.
                default:
                    throw new UTFDataFormatException("malformed input around byte " + (count - start));
            }
        }
        return new String(chars, 0, n);
    }

    private static int encodedLength(String s)
    {
        int utflen = 0;
        int len = s.length();
        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
                utflen++;
            else if (c > 0x07FF)
                utflen += 3;
            else
                utflen += 2;
        }
        return utflen;
    }
}
