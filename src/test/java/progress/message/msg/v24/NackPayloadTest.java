package progress.message.msg.v24;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import progress.message.msg.IMgram;

class NackPayloadTest
{
    @Test
    void aNackReadFromItsBytesHasASixBytePayload() throws Exception
    {
        byte[] sent = new byte[StaticHeader.HEADER_LEN + 4 + 6];
        sent[0] = 24;   // version
        sent[1] = 20;   // a nack
        sent[StaticHeader.HEADER_LEN + 3] = 6; // message length
        sent[sent.length - 1] = 7;             // tracking number
        IMgram m = new MgramCreator().createMgram(sent);
        assertEquals(7, m.getAckHandle().getTrackingNumber());
        assertEquals(6, m.getPayloadLength());
    }
}
