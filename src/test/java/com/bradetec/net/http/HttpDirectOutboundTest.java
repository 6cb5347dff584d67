package com.bradetec.net.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.net.http.ws.HTTPSender;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/**
 * Starts the broker with an HTTP direct route and a web-service route to a local HTTP server, and
 * sends JMS messages to the routes' nodes.
 */
class HttpDirectOutboundTest
{
    private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

    @TempDir
    static Path s_dir;
    private static HttpServer s_server;
    private static final BlockingQueue<String> s_posted = new ArrayBlockingQueue<>(10);
    private static TestBroker s_broker;

    private static String route(String name, String type, String node, String protocol, String factory, String path, String... extra)
    {
        return "\n[/mq/brokers/Broker1/routing/" + name + " " + type + " 100]\nNODE_NAME = " + node + "\nDIRECT_TYPE = " + protocol
            + "\nDIRECT_FACTORY = com.bradetec.net.http." + factory + "\nURL = http://127.0.0.1:" + s_server.getAddress().getPort()
            + path + "\n" + String.join("\n", extra) + "\n";
    }

    @BeforeAll
    static void start() throws Exception
    {
        s_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s_server.createContext("/", exchange -> {
            s_posted.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = String.format(ENVELOPE, "").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        s_server.start();
        s_broker = TestBroker.start(s_dir, TestBroker.freePort(), false, conf -> conf
            .replace("ROUTES = {}", "ROUTES.DIRECT = ref:/mq/brokers/Broker1/routing/DIRECT\nROUTES.WS = ref:/mq/brokers/Broker1/routing/WS")
            + route("DIRECT", "MQ_ROUTE_DIRECT", "DirectNode", "DIRECT", "direct.DirectHttpRemoteBrokerFactory", "/direct")
            + route("WS", "MQ_ROUTE_DIRECT_WS", "WsNode", "WS", "ws.WSHttpRemoteBrokerFactory", "/ws",
                    "WSS_PARAMETERS.CREDENTIALS.USERNAMETOKEN_USERNAME = alice",
                    "WSS_PARAMETERS.CREDENTIALS.USERNAMETOKEN_PASSWORD = secret"));
    }

    @AfterAll
    static void stop() throws Exception
    {
        if (s_broker != null) {
            s_broker.close();
        }
        s_server.stop(0);
    }

    /** Sends a text message to a queue, with the web-service policy given (or none). */
    private static void send(String queue, String body, String policy) throws Exception
    {
        QueueConnection c = new QueueConnectionFactory(s_broker.url, null, "test", "test").createQueueConnection();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage m = s.createTextMessage(body);
            if (policy != null) {
                m.setStringProperty("X-WS-MessagePolicy", policy);
            }
            s.createSender(s.createQueue(queue)).send(m);
        } finally {
            c.close();
        }
    }

    @Test
    void aMessageForADirectRouteIsPosted() throws Exception
    {
        send("DirectNode::SampleQ1", "routed body", null);
        assertEquals("POST /direct routed body", s_posted.poll(20, TimeUnit.SECONDS));
    }

    @Test
    void aWebServiceRouteAddsTheUsernameTokenItsPolicyAsksFor() throws Exception
    {
        send("WsNode::SampleQ1", String.format(ENVELOPE, "<hello>ws</hello>"), "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" "
            + "xmlns:sp=\"http://schemas.xmlsoap.org/ws/2005/07/securitypolicy\"><sp:SignedSupportingTokens><wsp:Policy>"
            + "<sp:UsernameToken sp:IncludeToken=\"http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/AlwaysToRecipient\"/>"
            + "</wsp:Policy></sp:SignedSupportingTokens></wsp:Policy>");
        String posted = s_posted.poll(20, TimeUnit.SECONDS);
        assertTrue(posted.startsWith("POST /ws "), posted);
        assertTrue(posted.contains("<wsse:Username>alice</wsse:Username>"), posted);
        assertTrue(posted.contains("<hello>ws</hello>"), posted);
    }

    @Test
    void aWebServiceRequestWithNoRoutingHandlerIsPostedToItsURL() throws Exception
    {
        MessageContext mc = new MessageContext(new AxisClient());
        mc.setRequestMessage(new Message(String.format(ENVELOPE, "<hello>plain</hello>")));
        mc.setProperty("transport.url", "http://127.0.0.1:" + s_server.getAddress().getPort() + "/plain");
        HttpLock lock = new HttpLock(610);
        mc.setProperty("com.bradetec.net.http.HttpLock", lock);
        new HTTPSender().invoke(mc);
        String posted = s_posted.poll(20, TimeUnit.SECONDS);
        assertTrue(posted.startsWith("POST /plain "), posted);
        assertTrue(posted.contains("<hello>plain</hello>"), posted);
        assertEquals(200, lock.getErrorType());
    }
}
