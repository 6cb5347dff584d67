package com.bradetec.mq.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/**
 * Starts the broker in the container stand-in, behind the licence check: the test puts its own
 * licence state in place by having the product decoder answer for an enterprise licence (see TestBroker).
 */
class BrokerComponentTest
{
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
        try (TestBroker broker = TestBroker.start(dir)) {
            QueueConnectionFactory factory = new QueueConnectionFactory(broker.url, null, "test", "test");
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
            broker.stop();

            broker.start();
            assertEquals("kept", receive(factory, "SampleQ1"));
            // the client refuses an empty queue name itself
            assertThrows(InvalidDestinationException.class, () -> receive(factory, ""));
        }
    }
}
