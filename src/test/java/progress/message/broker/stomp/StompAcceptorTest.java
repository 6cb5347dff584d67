package progress.message.broker.stomp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/**
 * Starts the broker with a STOMP acceptor beside the TCP one, and speaks STOMP 1.2 to it over a
 * plain socket.
 */
class StompAcceptorTest
{
    /**
     * The last argument is the body and the ones before it are headers. At least one argument is
     * required; pass "" for no body. The frame is the command, the headers, a blank line, the
     * body, then NUL.
     */
    private static void send(OutputStream out, String command, String... headers) throws IOException
    {
        StringBuilder frame = new StringBuilder(command).append('\n');
        for (int i = 0; i < headers.length - 1; i++) {
            frame.append(headers[i]).append('\n');
        }
        frame.append('\n').append(headers[headers.length - 1]).append('\0');
        out.write(frame.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** One frame up to its NUL, heart-beat newlines before it skipped. */
    private static String read(InputStream in) throws IOException
    {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int b;
        // Newlines between frames are heart-beats and are skipped. b keeps the first byte of the
        // frame.
        while ((b = in.read()) == '\n' || b == '\r') {
            // heart-beat
        }
        while (b != 0) {
            // End of stream before the NUL means the broker closed the connection mid-frame.
            if (b < 0) {
                throw new IOException("connection closed after " + frame);
            }
            frame.write(b);
            b = in.read();
        }
        return frame.toString(StandardCharsets.UTF_8);
    }

    @Test
    void stompClientsSendAndGetQueueMessages(@TempDir Path dir) throws Exception
    {
        int stompPort = TestBroker.freePort();
        // A STOMP acceptor is listed after the TCP one, and its section is appended to the sample
        // configuration.
        try (TestBroker broker = TestBroker.start(dir, TestBroker.freePort(), false, conf -> conf
                .replace("ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n",
                         "ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n"
                         + "ACCEPTORS.STOMP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/STOMP_ACCEPTOR\n")
                + "\n[/mq/brokers/Broker1/acceptors/STOMP_ACCEPTOR MQ_ACCEPTOR_STOMP 107]\nACCEPTOR_NAME = STOMP_ACCEPTOR\n"
                + "ACCEPTOR_TYPE = STOMP\nACCEPTOR_URL = stomp://127.0.0.1:" + stompPort + "\n")) {
            // The STOMP port is awaited on its own before connecting.
            TestBroker.awaitPort(stompPort);
            try (Socket s = new Socket("127.0.0.1", stompPort)) {
                s.setSoTimeout(10000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                send(out, "CONNECT", "accept-version:1.2", "host:localhost", "login:test", "passcode:test", "");
                String got = read(in);
                assertTrue(got.startsWith("CONNECTED\n"), got);

                // SEND goes before SUBSCRIBE, so the message waits on the queue and is delivered
                // once the subscription exists.
                send(out, "SEND", "destination:/queue/SampleQ1", "content-type:text/plain", "from stomp");
                send(out, "SUBSCRIBE", "id:0", "destination:/queue/SampleQ1", "ack:auto", "");
                got = read(in);
                assertTrue(got.startsWith("MESSAGE\n"), got);
                // The body follows the blank line after the headers, so endsWith checks the exact
                // body.
                assertTrue(got.endsWith("\n\nfrom stomp"), got);

                // A JMS client sends to the same queue while the STOMP subscription is open. The
                // STOMP side must receive that message too.
                QueueConnection c = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection();
                try {
                    QueueSession qs = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                    qs.createSender(qs.createQueue("SampleQ1")).send(qs.createTextMessage("from jms"));
                } finally {
                    c.close();
                }
                got = read(in);
                assertTrue(got.startsWith("MESSAGE\n"), got);
                assertTrue(got.contains("destination:/queue/SampleQ1\n"), got);
                assertTrue(got.endsWith("\n\nfrom jms"), got);
            }
        }
    }
}
