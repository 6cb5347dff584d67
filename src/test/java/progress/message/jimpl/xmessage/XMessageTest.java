package progress.message.jimpl.xmessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Multipart and XML messages, built and read back without a broker. */
class XMessageTest
{
    @Test
    void aPartInAMultipartMessageTakesANewContentId() throws Exception
    {
        MultipartMessage mm = new MultipartMessage();
        Part part = (Part) mm.createPart("text", "text/plain");
        mm.addPart(part);
        part.setContentId("first");
        assertTrue(mm.doesPartExist("first"));
        assertFalse(mm.doesPartExist("other"));
    }

    @Test
    void aFilePartGivenNewContentSendsTheNewContent(@TempDir Path dir) throws Exception
    {
        Path file = Files.writeString(dir.resolve("part.txt"), "old");
        MultipartMessage mm = new MultipartMessage();
        Part part = (Part) mm.createPart(new DataHandler(new FileDataSource(file.toFile())));
        mm.addPart(part);
        mm.marshal();
        part.setContent("new", "text/plain");
        mm.marshal();
        MultipartMessage back = new MultipartMessage(mm.getEnvelope());
        assertEquals("new", back.getPart(0).getContent());
    }

    @Test
    void cloningAnXmlMessageReadAsADocumentKeepsTheOriginalsText() throws Exception
    {
        XMLMessage m = new XMLMessage();
        m.setText("<a>1</a>");
        m.getDocument();
        XMLMessage copy = (XMLMessage) m.clone();
        assertTrue(m.getText().contains("<a>1</a>"));
        assertTrue(copy.getText().contains("<a>1</a>"));
    }
}
