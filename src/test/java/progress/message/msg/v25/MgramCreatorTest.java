package progress.message.msg.v25;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;

class MgramCreatorTest
{
    @Test
    void anOperationReadAfterItsVersionByteKeepsItsChildren() throws Exception
    {
        MgramCreator c = new MgramCreator();
        c.initializeConverter(new Hashtable());
        IMgram op = c.buildOperationMgram(23);
        op.getOperationHandle().addMgram(c.buildOperationMgram(24));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        c.deliver(op, os);
        os.write(7); // what follows on the stream
        ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
        IMgram back = c.createMgram((byte) is.read(), is);
        assertEquals(1, back.getOperationHandle().getMgramList().size());
        assertEquals(7, is.read());
    }

    @Test
    void aGuaranteedAckReadBackGivesItsPayloadWithTheGuaranteedTrackingNumber() throws Exception
    {
        MgramCreator c = new MgramCreator();
        c.initializeConverter(new Hashtable());
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        c.deliver(MgramCreator.buildAck(5, 1L, (short) 0, true, 9, false, 0, 0), os);
        Mgram back = (Mgram) c.createMgram(new ByteArrayInputStream(os.toByteArray()));
        assertArrayEquals(AckPayload.createPayload(5, 1L, (short) 0, true, 9, false, 0), back.getPayload());
    }
}
