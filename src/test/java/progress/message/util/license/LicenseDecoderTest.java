package progress.message.util.license;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseDecoderTest
{
    @Test
    void aMalformedControlCodeIsRejected()
    {
        Exception e = assertThrows(Exception.class, () -> new LicenseDecoder("14.1", "not-a-code"));
        assertTrue(e.getMessage().contains("not valid for control code not-a-code"), e.getMessage());
    }
}
