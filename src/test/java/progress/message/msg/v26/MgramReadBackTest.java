package progress.message.msg.v26;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/** Mgrams delivered to a stream and read back, as a connection does. */
class MgramReadBackTest
{
    private static IMgram readBack(IMgram m) throws Exception
    {
        MgramCreator c = new MgramCreator();
        c.initializeConverter(new Hashtable());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        c.deliver(m, os);
        return c.createMgram(new ByteArrayInputStream(os.toByteArray()));
    }

    @Test
    void aBodySetAfterTheMgramWasSentOnceIsSent() throws Exception
    {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        readBack(m);
        m.setBody("hello".getBytes());
        IMgram back = readBack(m);
        assertEquals("hello", new String(back.getRawBody(), 0, back.getBodyLength()));
    }

    @Test
    void aRejectableMgramIsNotReadAsInstrumented() throws Exception
    {
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setRejectable(true);
        IMgram back = readBack(m);
        assertTrue(back.isRejectable());
        assertFalse(back.isInstrumented());
    }

    @Test
    void anAckListReadBackKeepsItsLength() throws Exception
    {
        IMgram m = MgramCreator.buildAckList();
        m.getAckListHandle().addQAck(5, 1);
        m.getAckListHandle().addAck(6, 2);
        assertEquals(m.getPayloadLength(), readBack(m).getPayloadLength());
    }

    @Test
    void aGuaranteedAckPayloadReadFromAStreamGivesBackTheBytesItRead() throws Exception
    {
        byte[] sent = AckPayload.createPayload(5, 1L, (short) 0, true, 9, false, 0);
        AckPayload p = new AckPayload((Mgram) MgramCreator.buildAck(5, 1L, (short) 0, true, 9, false, 0, 0));
        p.initPayloadFromStream(new ByteArrayInputStream(sent));
        assertArrayEquals(sent, p.toByteArray());
    }
}
