package progress.message.net.ssl.jsse;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class jsseSSLControlTest
{
    private static String badFile(File dir) throws Exception
    {
        File bad = new File(dir, "bad");
        Files.writeString(bad.toPath(), "not a key store");
        return bad.getPath();
    }

    @Test
    void aPKCS7ChainAndPKCS8KeyThatCannotBeLoadedAreRefused(@TempDir File dir) throws Exception
    {
        String bad = badFile(dir);
        assertFalse(new jsseSSLControl(false).configureKeyAndCertificate(bad, "PKCS7", bad, "PKCS8", "password"));
    }

    @Test
    void aPKCS12FileThatCannotBeLoadedIsRefused(@TempDir File dir) throws Exception
    {
        assertFalse(new jsseSSLControl(false).configureKeyAndCertificate(badFile(dir), "PKCS12", null, "PKCS8", "password"));
    }
}
