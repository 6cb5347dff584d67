package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.jms.DeliveryMode;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.Mains;
import testutil.TestBroker;

class LogFileTest
{
    @Test
    void theDumpOfABrokersLogListsItsEvents(@TempDir Path dir) throws Exception
    {
        try (TestBroker broker = TestBroker.start(dir)) {
            QueueConnection c = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection();
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The message is sent persistent with priority 4 and no expiry; the dump is expected
            // to list it as a persistent queue message.
            s.createSender(s.createQueue("SampleQ1")).send(s.createTextMessage("logged"), DeliveryMode.PERSISTENT, 4, 0);
            c.close();
        }

        // LogFile runs only after the try block has closed the broker.
        Mains.Result r = Mains.run(dir.toFile(), List.of(), LogFile.class, dir.resolve("log").toString());
        assertEquals(0, r.exitCode, r.output);
        // LogFile writes its dump as dump.txt inside the log directory it was given.
        String dump = Files.readString(dir.resolve("log/dump.txt"));
        assertTrue(dump.contains("Persistent queue message; queue: SampleQ1"), dump);
    }
}
