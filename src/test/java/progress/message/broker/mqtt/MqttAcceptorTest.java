package progress.message.broker.mqtt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testutil.TestBroker;

/**
 * Starts the broker in the container stand-in with an MQTT acceptor beside the TCP one, and
 * speaks MQTT 3.1.1 to it over a plain socket.
 */
class MqttAcceptorTest
{
    // ---- MQTT 3.1.1 framing, written out here so the test does not lean on the codec it checks ----

    private static void utf8(ByteArrayOutputStream out, String s)
    {
        // This is a two-byte big-endian length prefix, so strings over 65535 bytes cannot be
        // written. For example, "MQTT" becomes 00 04 'M' 'Q' 'T' 'T'.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length >> 8);
        out.write(b.length & 0xFF);
        out.write(b, 0, b.length);
    }

    private static void send(OutputStream out, int header, ByteArrayOutputStream body) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header);
        int len = body.size();
        // Remaining length uses 7 bits per byte, low bits first, with the high bit meaning more
        // bytes follow. For example, 200 is written as 0xC8 0x01, and an empty body still writes
        // one 0.
        do {
            int digit = len % 128;
            len /= 128;
            frame.write(len > 0 ? digit | 0x80 : digit);
        } while (len > 0);
        body.writeTo(frame);
        out.write(frame.toByteArray());
        out.flush();
    }

    private static void connect(OutputStream out, String clientId) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        utf8(b, "MQTT");
        b.write(4);        // protocol level 3.1.1
        // Only clean session is set, so no user name or password fields follow the client id.
        b.write(0x02);     // clean session
        // Keep alive is two bytes, big-endian: 0 then 60.
        b.write(0);
        b.write(60);       // keep alive 60 s
        utf8(b, clientId);
        send(out, 0x10, b);
    }

    private static void subscribe(OutputStream out, int messageId, String topic) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(messageId >> 8);
        b.write(messageId & 0xFF);
        utf8(b, topic);
        b.write(0);        // QoS 0
        // 0x82 is SUBSCRIBE, whose fixed-header flag bits must be 0010.
        send(out, 0x82, b);
    }

    private static void publish(OutputStream out, String topic, byte[] payload) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        utf8(b, topic);
        b.write(payload, 0, payload.length);
        // A QoS 0 publish carries no packet identifier, so the payload follows the topic directly.
        send(out, 0x30, b); // QoS 0, no retain
    }

    /** One packet: [0] = fixed header byte, then the variable header and payload. */
    private static byte[] read(DataInputStream in) throws IOException
    {
        int header = in.readUnsignedByte();
        int len = 0;
        int mult = 1;
        int digit;
        do {
            digit = in.readUnsignedByte();
            // Decodes the remaining length; for example, 0xC8 0x01 gives 72 + 1 * 128 = 200.
            len += (digit & 0x7F) * mult;
            mult *= 128;
        } while ((digit & 0x80) != 0);
        // One extra byte so packet[0] can hold the fixed header.
        byte[] packet = new byte[len + 1];
        packet[0] = (byte) header;
        in.readFully(packet, 1, len);
        return packet;
    }

    private static Socket open(int port) throws IOException
    {
        Socket s = new Socket("127.0.0.1", port);
        // A 10 s read timeout makes a missing packet fail the test instead of hanging it.
        s.setSoTimeout(10000);
        return s;
    }

    private static void assertConnAckAccepted(DataInputStream in) throws IOException
    {
        byte[] connAck = read(in);
        assertEquals(0x20, connAck[0] & 0xFF, "CONNACK");
        // A CONNACK carries two bytes after its length: the acknowledge flags and the return code.
        assertEquals(3, connAck.length);
        assertEquals(0, connAck[2], "return code: connection accepted");
    }

    @Test
    void subscriberGetsWhatIsPublishedToItsTopic(@TempDir Path dir) throws Exception
    {
        byte[] payload = "hello mqtt".getBytes(StandardCharsets.UTF_8);

        try (TestBroker broker = TestBroker.startWithMqtt(dir)) {
            try (Socket sub = open(broker.mqttPort); Socket pub = open(broker.mqttPort)) {
                DataInputStream subIn = new DataInputStream(sub.getInputStream());
                connect(sub.getOutputStream(), "subscriber");
                assertConnAckAccepted(subIn);

                subscribe(sub.getOutputStream(), 7, "a/b");
                byte[] subAck = read(subIn);
                assertEquals(0x90, subAck[0] & 0xFF, "SUBACK");
                // The SUBACK echoes message id 7 as 0, 7, followed by granted QoS 0.
                assertArrayEquals(new byte[] { 0, 7, 0 }, java.util.Arrays.copyOfRange(subAck, 1, subAck.length));

                DataInputStream pubIn = new DataInputStream(pub.getInputStream());
                // The publisher connects only after the SUBACK, so the subscription exists when
                // the publish arrives.
                connect(pub.getOutputStream(), "publisher");
                assertConnAckAccepted(pubIn);
                publish(pub.getOutputStream(), "a/b", payload);

                byte[] got = read(subIn);
                // The mask 0xF6 clears the DUP (0x08) and RETAIN (0x01) bits, leaving the packet
                // type and the QoS bits.
                assertEquals(0x30, got[0] & 0xF6, "PUBLISH, QoS 0");
                // At QoS 0 there is no packet id, so the payload starts right after the topic.
                int topicLen = ((got[1] & 0xFF) << 8) | (got[2] & 0xFF);
                assertEquals("a/b", new String(got, 3, topicLen, StandardCharsets.UTF_8));
                assertArrayEquals(payload, java.util.Arrays.copyOfRange(got, 3 + topicLen, got.length));
            }
        }
    }
}
