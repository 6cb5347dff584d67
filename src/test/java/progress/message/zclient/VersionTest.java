package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class VersionTest
{
    @Test
    void mainPrintsTheVersionAndRevision()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("MAJOR_VERSION=14%nMINOR_VERSION=1.0%nBUILD_NUMBER=51%nREVISION=4577cedcc6a465b1346e63eece261708a290f055%n".formatted(),
                     buf.toString());
    }
}
