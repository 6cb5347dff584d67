package progress.message.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SecureInputStreamTest
{
    private static final byte[] KEY = "8bytekey".getBytes();

    /** The given bytes encrypted with KEY, read back through a 16-byte buffer. */
    private static SecureInputStream stream(byte[] clear) throws Exception
    {
        MessageProtection mp = new MessageProtection();
        // The encrypted copy is exactly as long as the clear bytes, so the stream has 32 bytes to
        // give.
        byte[] encrypted = new byte[clear.length];
        mp.encrypt(KEY, clear, 0, clear.length, encrypted, 0);
        // A 16-byte buffer makes the 32 bytes two whole blocks, so the reads and skips below meet
        // a block boundary.
        SecureInputStream s = new SecureInputStream(new ByteArrayInputStream(encrypted), mp, new byte[16]);
        s.setMessageKey(KEY);
        return s;
    }

    private static byte[] clear()
    {
        byte[] clear = new byte[32];
        for (int i = 0; i < clear.length; i++) {
            // Each byte holds its own index, so any value read shows its position.
            clear[i] = (byte) i;
        }
        return clear;
    }

    @Test
    void bulkReadsOfWholeBlocksGiveEachByteOnce() throws Exception
    {
        byte[] clear = clear();
        SecureInputStream s = stream(clear);
        byte[] got = new byte[16];
        assertEquals(16, s.read(got));
        assertArrayEquals(Arrays.copyOfRange(clear, 0, 16), got);
        assertEquals(16, s.read(got));
        assertArrayEquals(Arrays.copyOfRange(clear, 16, 32), got);
    }

    @Test
    void skipAcrossABlockCountsEveryByte() throws Exception
    {
        SecureInputStream s = stream(clear());
        // Skipping 20 uses up the first block and 4 bytes of the second; the next read must return
        // byte 20, whose value is 20.
        assertEquals(20, s.skip(20));
        assertEquals(20, s.read());
    }
}
