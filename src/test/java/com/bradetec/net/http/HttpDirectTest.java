package com.bradetec.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/**
 * Starts the broker with an HTTP direct acceptor (plain, JMS and SOAP protocols) beside the TCP
 * one, and posts to it as a plain HTTP client. The broker runs in a JVM of its own: the HTTP
 * direct handlers find their acceptor through the first acceptor holder made in the JVM.
 */
class HttpDirectTest
{
    /**
     * Config path of the direct acceptor. Protocol sections sit below it as DIR/<protocol>, and
     * URL sections as DIR/<protocol>/<url>.
     */
    private static final String DIR = "/mq/brokers/Broker1/acceptors/DIRECT_ACCEPTOR";

    /**
     * Builds one URL section under a protocol, authenticated as the configured user "test", plus
     * extra attribute lines. For example, url("Plain", "send", T, "/plain/send", queue) gives
     * "[DIR/Plain/send T 100]" serving /plain/send.
     */
    private static String url(String protocol, String name, String type, String url, String... attributes)
    {
        StringBuilder s = new StringBuilder("\n[" + DIR + "/" + protocol + "/" + name + " " + type + " 100]\nURL = " + url
            + "\nAUTHENTICATION.CONFIG_USER = bool:true\nUSER = test\n");
        for (String a : attributes) {
            s.append(a).append('\n');
        }
        return s.toString();
    }

    /**
     * Builds a protocol section whose DIRECT_URL_MAP has one reference per URL name. Each name
     * needs a matching url(...) section. For example, protocol("Jms", "JMS", "send") maps
     * DIRECT_URL_MAP.send to DIR/Jms/send.
     */
    private static String protocol(String name, String type, String... urls)
    {
        StringBuilder s = new StringBuilder("\n[" + DIR + "/" + name + " MQ_ACCEPTOR_DIRECT_PROTOCOL 100]\nDIRECT_NAME = " + name
            + "\nDIRECT_TYPE = " + type + "\n");
        for (String u : urls) {
            s.append("DIRECT_URL_MAP.").append(u).append(" = ref:").append(DIR).append('/').append(name).append('/').append(u).append('\n');
        }
        return s.toString();
    }

    /**
     * Content-Type is set before the extra headers, so a Content-Type in the map replaces it. The
     * caller reads the response code to complete the exchange.
     */
    private static HttpURLConnection post(int port, String path, String contentType, String body, Map<String, String> headers) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        headers.forEach(c::setRequestProperty);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    @Test
    void postsReachTheQueueAndReceiveReturnsAQueuedMessage(@TempDir Path dir) throws Exception
    {
        int httpPort = TestBroker.freePort();
        // Destination lines for the URL sections that target SampleQ1. The JMS URLs get none,
        // because their X-JMS headers name the queue.
        String queue = "DESTINATION_TYPE = QUEUE\nDESTINATION_NAME = SampleQ1";
        // The replace adds the direct acceptor right after the TCP one. The searched text, newline
        // included, must match the generated config exactly, or the direct acceptor is never
        // referenced.
        try (TestBroker broker = TestBroker.start(dir, TestBroker.freePort(), true, conf -> conf
                .replace("ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n",
                         "ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n"
                         + "ACCEPTORS.DIRECT_ACCEPTOR = ref:" + DIR + "\n")
                + "\n[" + DIR + " MQ_ACCEPTOR_DIRECT 100]\nACCEPTOR_NAME = DIRECT_ACCEPTOR\nACCEPTOR_TYPE = DIRECT\n"
                + "ACCEPTOR_URL = http://127.0.0.1:" + httpPort + "\n"
                + "PROTOCOLS.Plain = ref:" + DIR + "/Plain\nPROTOCOLS.Jms = ref:" + DIR + "/Jms\nPROTOCOLS.Soap = ref:" + DIR + "/Soap\n"
                + protocol("Plain", "DIRECT", "send", "receive") + protocol("Jms", "JMS", "send") + protocol("Soap", "SOAP", "send")
                + url("Plain", "send", "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", "/plain/send", queue)
                + url("Plain", "receive", "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", "/plain/receive", queue)
                + url("Jms", "send", "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY", "/jms/send")
                + url("Soap", "send", "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", "/soap/send", queue))) {
            // The HTTP acceptor may open after start returns, so wait until its port accepts.
            TestBroker.awaitPort(httpPort);

            HttpURLConnection c = post(httpPort, "/plain/send", "text/plain", "plain body", Map.of());
            assertEquals(200, c.getResponseCode(), c.getResponseMessage());

            // The receive URL (HttpURLConnection defaults to GET) takes the plain message from
            // SampleQ1. This leaves only the JMS and SOAP messages for the receiver below.
            HttpURLConnection r = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/plain/receive").openConnection();
            assertEquals(200, r.getResponseCode(), r.getResponseMessage());
            assertEquals("plain body", new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

            c = post(httpPort, "/jms/send", "text/plain", "jms body", Map.of("X-JMS-Version", "jmshttp/1.0",
                "X-JMS-DestinationQueue", "SampleQ1", "X-JMS-MessageType", "TEXT"));
            assertEquals(200, c.getResponseCode(), c.getResponseMessage());

            String soap = "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soapenv:Body><hello>soap body</hello></soapenv:Body></soapenv:Envelope>";
            c = post(httpPort, "/soap/send", "text/xml", soap, Map.of("SOAPAction", "\"\""));
            assertEquals(200, c.getResponseCode(), c.getResponseMessage());

            // Messages come back in send order: the JMS one first, then the SOAP one, whose text
            // still holds the body element.
            QueueConnection qc = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection();
            try {
                QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                QueueReceiver rcv = s.createReceiver(s.createQueue("SampleQ1"));
                qc.start();
                assertEquals("jms body", ((TextMessage) rcv.receive(10000)).getText());
                assertTrue(((TextMessage) rcv.receive(10000)).getText().contains("<hello>soap body</hello>"));
            } finally {
                qc.close();
            }
        }
    }

    /**
     * Same broker setup as above, but with only a Jms protocol, which has both send and receive
     * URLs.
     */
    @Test
    void aJmsReceiveWithoutActionReturnsTheQueuedMessage(@TempDir Path dir) throws Exception
    {
        int httpPort = TestBroker.freePort();
        try (TestBroker broker = TestBroker.start(dir, TestBroker.freePort(), true, conf -> conf
                .replace("ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n",
                         "ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n"
                         + "ACCEPTORS.DIRECT_ACCEPTOR = ref:" + DIR + "\n")
                + "\n[" + DIR + " MQ_ACCEPTOR_DIRECT 100]\nACCEPTOR_NAME = DIRECT_ACCEPTOR\nACCEPTOR_TYPE = DIRECT\n"
                + "ACCEPTOR_URL = http://127.0.0.1:" + httpPort + "\nPROTOCOLS.Jms = ref:" + DIR + "/Jms\n"
                + protocol("Jms", "JMS", "send", "receive")
                + url("Jms", "send", "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY", "/jms/send")
                + url("Jms", "receive", "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE", "/jms/receive"))) {
            TestBroker.awaitPort(httpPort);

            HttpURLConnection c = post(httpPort, "/jms/send", "text/plain", "queued body", Map.of("X-JMS-Version", "jmshttp/1.0",
                "X-JMS-DestinationQueue", "SampleQ1", "X-JMS-MessageType", "TEXT"));
            assertEquals(200, c.getResponseCode(), c.getResponseMessage());

            // The receive names its queue in X-JMS-ReceiveQueue and sends an empty body. Per the
            // test name, it carries no action header.
            HttpURLConnection r = post(httpPort, "/jms/receive", "text/plain", "", Map.of("X-JMS-Version", "jmshttp/1.0",
                "X-JMS-ReceiveQueue", "SampleQ1"));
            assertEquals(200, r.getResponseCode(), r.getResponseMessage());
            assertEquals("queued body", new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
