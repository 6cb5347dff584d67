package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/** Delayed point-to-point messages coming due. */
class DelayedDeliveryTest
{
    @Test
    void aDelayedMessageWhoseQueueIsGoneIsUndelivered(@TempDir Path dir) throws Exception
    {
        try (TestBroker broker = TestBroker.start(dir, "GoneQ");
             QueueConnection c = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection()) {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = s.createSender(s.createQueue("GoneQ"));
            sender.setDeliveryDelay(500);
            TextMessage m = s.createTextMessage("late");
            m.setBooleanProperty("JMS_SonicMQ_preserveUndelivered", true);
            sender.send(m);
            AgentRegistrar.getAgentRegistrar().getQueueProc().removeAdministrativelyCreatedQueue("GoneQ");
            c.start();
            Message dead = s.createReceiver(s.createQueue("SonicMQ.deadMessage")).receive(15000);
            assertEquals("late", dead == null ? null : ((TextMessage) dead).getText());
            assertEquals(25, dead.getIntProperty("JMS_SonicMQ_undeliveredReasonCode"));
        }
    }
}
