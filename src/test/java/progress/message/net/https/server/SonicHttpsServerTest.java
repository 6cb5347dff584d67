package progress.message.net.https.server;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.net.ESocketConfigException;

class SonicHttpsServerTest
{
    @Test
    void aPKCS12FileThatCannotBeLoadedGivesNoSSLContext(@TempDir File dir) throws Exception
    {
        File bad = new File(dir, "bad.p12");
        Files.writeString(bad.toPath(), "not a key store");
        Properties props = new Properties();
        props.setProperty("SSL_CERTIFICATE_CHAIN", bad.getPath());
        props.setProperty("SSL_CERTIFICATE_CHAIN_FORM", "PKCS12");
        props.setProperty("SSL_PRIVATE_KEY_PASSWORD", "password");
        Method create = SonicHttpsServer.class.getDeclaredMethod("createSSLContext", Properties.class);
        create.setAccessible(true);

        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> create.invoke(null, props));
        assertInstanceOf(ESocketConfigException.class, e.getCause());
    }
}
