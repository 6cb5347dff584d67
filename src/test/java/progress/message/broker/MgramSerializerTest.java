package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.StreamUtil;

class MgramSerializerTest
{
    @Test
    void anOperationWithoutSubMgramsReadsBackAndLeavesWhatFollowsIntact() throws Exception
    {
        IMgram op = MgramFactory.getMgramFactory().buildOperationMgram(23);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        MgramSerializer.getMgramSerializer().serialize(os, op, false);
        // The int written after the mgram must read back as 7. It would not if unserialize read
        // more or fewer bytes than serialize wrote.
        StreamUtil.writeInt(7, os); // the next record of the stream

        InputStream is = new ByteArrayInputStream(os.toByteArray());
        IMgram back = MgramSerializer.getMgramSerializer().unserialize(is);
        assertEquals(23, back.getOperationHandle().getOperationType());
        assertEquals(7, StreamUtil.readInt(is));
    }
}
