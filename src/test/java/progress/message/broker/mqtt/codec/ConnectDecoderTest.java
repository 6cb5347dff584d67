package progress.message.broker.mqtt.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import progress.message.broker.mqtt.proto.ConnectMessage;
import progress.message.broker.mqtt.proto.MqttConnectException;
import progress.message.util.server.ByteBuffer;

class ConnectDecoderTest
{
    private static void string(ByteArrayOutputStream out, String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length & 0xff);
        out.write(b, 0, b.length);
    }

    /** An MQTT 3.1.1 CONNECT frame with the given flags, keep-alive 30, and the given fields. */
    private static ByteBuffer connect(int flags, String... fields)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        string(body, "MQTT");
        // Protocol level 4, which is MQTT 3.1.1.
        body.write(4);
        body.write(flags);
        body.write(0);
        body.write(30);
        for (String f : fields) {
            string(body, f);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x10);
        // The remaining length goes out as a single byte, which encodes correctly only for bodies
        // under 128 bytes.
        frame.write(body.size());
        frame.write(body.toByteArray(), 0, body.size());
        return new ByteBuffer(frame.toByteArray());
    }

    @Test
    void aConnectFrameIsDecodedWithItsUserAndTheClientIdCleanedUp() throws Exception
    {
        // 0xC2 is user name (0x80) + password (0x40) + clean session (0x02). The fields follow in
        // order: client id, user name, password.
        ConnectMessage m = (ConnectMessage) MqttDecoder.decode(connect(0xC2, "dev/1.a", "alice", "secret"));
        // The decoder turns '/' and '.' in the client id into '_'.
        assertEquals("dev_1_a", m.getClientID());
        assertTrue(m.isCleanSession());
        assertEquals(30, m.getKeepAlive());
        assertEquals("alice", m.getUsername());
    }

    @Test
    void badConnectFramesAreRefusedWithTheirReturnCodes()
    {
        // a password without a user name
        assertEquals(4, assertThrows(MqttConnectException.class, () -> MqttDecoder.decode(connect(0x42, "c", "pw"))).getReturnCode());
        // an empty client id needs a clean session
        assertEquals(2, assertThrows(MqttConnectException.class, () -> MqttDecoder.decode(connect(0x00, ""))).getReturnCode());
    }

    @Test
    void aFrameThatHasNotFullyArrivedIsLeftForLater() throws Exception
    {
        // A complete frame with flags 0x02: clean session and no user name, keep-alive 30, client
        // id "c".
        byte[] whole = connect(0x02, "c").data();
        // With the last 3 bytes cut off, decode must return null and wait for more data instead of
        // throwing.
        byte[] part = new byte[whole.length - 3];
        System.arraycopy(whole, 0, part, 0, part.length);
        assertNull(MqttDecoder.decode(new ByteBuffer(part)));
    }
}
