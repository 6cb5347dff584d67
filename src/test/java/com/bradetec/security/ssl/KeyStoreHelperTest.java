package com.bradetec.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Collections;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreHelperTest
{
    /** Adds a key pair with a self-signed certificate to a PKCS12 file, with the JDK's keytool. */
    private static void genKeyPair(File p12, String alias) throws Exception
    {
        // Uses the keytool of the running JDK rather than whichever one is on the PATH.
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias,
                                       "-dname", "CN=" + alias, "-validity", "2", "-storetype", "PKCS12",
                                       "-keystore", p12.getPath(), "-storepass", "password", "-keypass", "password")
            .redirectErrorStream(true).start();
        // The output is drained before waitFor so a full pipe cannot stall keytool.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
    }

    @Test
    void theOneKeyOfAPKCS12FileIsLoadedUnderTheGivenAlias(@TempDir File dir) throws Exception
    {
        File p12 = new File(dir, "server.p12");
        genKeyPair(p12, "generated");

        // The key was generated under the alias "generated" but must come back only under the
        // alias given here.
        KeyStore ks = KeyStoreHelper.keyStoreFromPKCS12(p12.getPath(), "password", "server");
        assertEquals(Collections.singletonList("server"), Collections.list(ks.aliases()));
        assertNotNull(ks.getKey("server", "password".toCharArray()));
        assertEquals(1, ks.getCertificateChain("server").length);
    }

    @Test
    void aPKCS12FileWithTwoKeysIsRefused(@TempDir File dir) throws Exception
    {
        File p12 = new File(dir, "two.p12");
        genKeyPair(p12, "one");
        // The second call adds to the same file, leaving two key entries, so the helper must
        // refuse it.
        genKeyPair(p12, "two");
        assertThrows(KeyStoreException.class, () -> KeyStoreHelper.keyStoreFromPKCS12(p12.getPath(), "password", "server"));
    }
}
