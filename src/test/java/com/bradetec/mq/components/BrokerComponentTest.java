package com.bradetec.mq.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.framework.agent.Container;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Answers;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import progress.message.broker.BrokerProductDecoder;
import progress.message.jclient.QueueConnectionFactory;

/**
 * Starts the broker in the container stand-in, behind the licence check: the test puts its own
 * licence state in place by having the product decoder answer for an enterprise licence.
 */
class BrokerComponentTest
{
    /** The shipped sample configuration, on a free port with the store and log in the test's folder. */
    private static File config(Path dir, int port) throws Exception
    {
        String conf = Files.readString(Path.of("conf/broker.conf"))
            .replace("tcp://localhost:2506", "tcp://127.0.0.1:" + port)
            .replace("PRODUCT_INFORMATION.CONTROL_NUMBER =", "PRODUCT_INFORMATION.CONTROL_NUMBER = test")
            .replace("./store", dir.resolve("store").toString())
            .replace("./log", dir.resolve("log").toString());
        Path file = dir.resolve("broker.conf");
        Files.writeString(file, conf);
        return file.toFile();
    }

    private static Container start(File config) throws Exception
    {
        Container container = new Container(new ConfigFile(config), InMemoryDirectory.getDirectory());
        container.load();
        return container;
    }

    private static MockedConstruction<BrokerProductDecoder> enterpriseLicence()
    {
        return Mockito.mockConstruction(BrokerProductDecoder.class, Mockito.withSettings().defaultAnswer(Answers.RETURNS_DEFAULTS),
            (pd, context) -> {
                Mockito.when(pd.getProductCode()).thenReturn(BrokerProductDecoder.PDTCODE_ENTERPRISE);
                Mockito.when(pd.getProductName()).thenReturn("test licence");
                Mockito.when(pd.getMaxConnections()).thenReturn(-1);
                Mockito.when(pd.getMaxIPAddresses()).thenReturn(-1);
            });
    }

    private static String receive(QueueConnectionFactory factory, String queue) throws JMSException
    {
        QueueConnection c = factory.createQueueConnection();
        try {
            c.start();
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            TextMessage m = (TextMessage) s.createReceiver(s.createQueue(queue)).receive(10000);
            return m == null ? null : m.getText();
        } finally {
            c.close();
        }
    }

    @Test
    void queueMessagesArriveInOrderAndPersistentOnesOutliveARestart(@TempDir Path dir) throws Exception
    {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File config = config(dir, port);
        QueueConnectionFactory factory = new QueueConnectionFactory("tcp://127.0.0.1:" + port, null, "test", "test");

        try (MockedConstruction<BrokerProductDecoder> licence = enterpriseLicence()) {
            Container container = start(config);
            try {
                QueueConnection c = factory.createQueueConnection();
                QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue q = s.createQueue("SampleQ1");
                QueueSender sender = s.createSender(q);
                sender.send(s.createTextMessage("one"));
                sender.send(s.createTextMessage("two"));
                c.start();
                QueueReceiver r = s.createReceiver(q);
                assertEquals("one", ((TextMessage) r.receive(10000)).getText());
                assertEquals("two", ((TextMessage) r.receive(10000)).getText());
                r.close();
                sender.send(s.createTextMessage("kept"), DeliveryMode.PERSISTENT, 4, 0);
                c.close();
            } finally {
                container.unload();
            }

            container = start(config);
            try {
                assertEquals("kept", receive(factory, "SampleQ1"));
                // the client refuses an empty queue name itself
                assertThrows(InvalidDestinationException.class, () -> receive(factory, ""));
            } finally {
                container.unload();
            }
        }
    }
}
