package progress.message.broker.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.actional.lg.interceptor.sdk.Interaction;
import com.actional.lg.interceptor.sdk.UplinkConfig;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

class InterceptorManagerTest
{
    @Test
    void interceptorsEnabledInTheConfigurationRecordSendAndReceive(@TempDir Path dir) throws Exception
    {
        // The interceptor is switched on by filling the sample's empty ACTIONAL_PARAMETERS.
        try (TestBroker broker = TestBroker.start(dir, TestBroker.freePort(), false,
                 conf -> conf.replace("ACTIONAL_PARAMETERS = {}", "ACTIONAL_PARAMETERS.ACTIONAL_INTERCEPTOR = bool:true"))) {
            QueueConnection c = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection();
            try {
                QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue q = s.createQueue("SampleQ1");
                s.createSender(q).send(s.createTextMessage("watched"));
                // The connection starts after the send, so the message waits in the queue until
                // the receiver asks.
                c.start();
                assertEquals("watched", ((TextMessage) s.createReceiver(q).receive(10000)).getText());
            } finally {
                c.close();
            }
        }
        // what the monitoring agent is sent: the message received from the sender, then delivered to the receiver
        List<String> recorded = new ArrayList<>();
        // Interactions without a service name are skipped. The rest are compared in the order they
        // were reported.
        for (Interaction i : UplinkConfig.getCurrent().getReported()) {
            if (i.getServiceName() != null) {
                recorded.add(i.getClass().getSimpleName() + " " + i.getServiceName() + " " + i.getGroupName());
            }
        }
        // The server side is named by domain and broker, Domain1::Broker1, and the client side by
        // the user "test".
        assertEquals(List.of("ServerInteraction $Queue$SampleQ1 Domain1::Broker1", "ClientInteraction $Queue$SampleQ1 test"), recorded);
    }
}
