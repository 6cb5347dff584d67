package progress.message.msg.v24;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class StaticHeaderTest
{
    @Test
    void aVersionMgramReadFromAClientIsWrittenAsItCame() throws Exception
    {
        byte[] sent = new byte[StaticHeader.HEADER_LEN + 1];
        sent[0] = 24;   // version
        sent[1] = 4;    // a version mgram
        sent[2] = 0x03; // post-V22, a session version follows
        sent[StaticHeader.HEADER_LEN] = 30;
        StaticHeader h = new StaticHeader(null, null);
        h.initStaticHeaderFromStream(new ByteArrayInputStream(sent), false);
        h.getRawHeader();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        h.writeToStream(os, -1, false);
        assertArrayEquals(sent, os.toByteArray());
    }
}
