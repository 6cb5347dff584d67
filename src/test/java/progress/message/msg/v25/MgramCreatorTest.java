package progress.message.msg.v25;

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
}
