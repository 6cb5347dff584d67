package progress.message.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class PBEToolTest
{
    private static final byte[] CLEAR = "broker.ini contents, 29 bytes".getBytes();

    @Test
    void dataEncryptedWithAPhraseDecryptsWithTheSamePhrase() throws Exception
    {
        // Here readStream gives the encrypted bytes that readPBEStream takes back to clear text.
        byte[] encrypted = PBETool.readStream(CLEAR, "phrase");
        assertArrayEquals(CLEAR, PBETool.readPBEStream(encrypted, "phrase"));
    }

    @Test
    void anotherPhraseFailsTheHashCheck() throws Exception
    {
        byte[] encrypted = PBETool.readStream(CLEAR, "phrase");
        // A wrong phrase has to surface as an IOException about the hash, not as wrong clear text.
        IOException e = assertThrows(IOException.class, () -> PBETool.readPBEStream(encrypted, "other"));
        assertTrue(e.getMessage().contains("does not match"), e.getMessage());
    }
}
