package progress.message.jimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Enumeration;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.broker.Config;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import progress.message.jclient.xa.XAQueueConnectionFactory;
import testutil.TestBroker;

/** The JMS jobs through the project's own client, against one broker for the class. */
class JmsJobsTest
{
    /**
     * One directory for the class-wide broker. The test that runs its own broker takes its own
     * directory.
     */
    @TempDir
    static Path s_dir;
    private static TestBroker s_broker;
    private static QueueConnectionFactory s_queues;
    private static TopicConnectionFactory s_topics;

    @BeforeAll
    static void startBroker() throws Exception
    {
        // Each test uses a queue of its own from this list, so messages left by one test never
        // reach another.
        s_broker = TestBroker.start(s_dir, "TxnQ", "SelectQ", "BrowseQ", "RecoverQ", "XaQ");
        s_queues = new QueueConnectionFactory(s_broker.url, null, "test", "test");
        s_topics = new TopicConnectionFactory(s_broker.url, null, "test", "test");
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        if (s_broker != null) {
            s_broker.close();
        }
    }

    private static String text(Message m) throws Exception
    {
        // A timed-out receive gives null, and this passes it on so assertNull can check it.
        return m == null ? null : ((TextMessage) m).getText();
    }

    @Test
    void twoSubscribersOfOneTopicEachGetWhatIsPublished() throws Exception
    {
        TopicConnection c = s_topics.createTopicConnection();
        try {
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("jobs.news");
            TopicSubscriber sub = s.createSubscriber(t);
            // The second subscriber is on a session of its own; both exist before the first
            // publish, so both get each message.
            TopicSubscriber other = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(t);
            TopicPublisher pub = s.createPublisher(t);
            c.start();
            pub.publish(s.createTextMessage("first"));
            pub.publish(s.createTextMessage("second"));
            for (TopicSubscriber each : new TopicSubscriber[] {sub, other}) {
                assertEquals("first", text(each.receive(10000)));
                assertEquals("second", text(each.receive(10000)));
                each.close(); // waits for the broker's reply to the unsubscribe
            }
        } finally {
            c.close();
        }
    }

    @Test
    void aReceiveWithoutTimeoutMadeBeforeStartWaitsForAMessage() throws Exception
    {
        TopicConnection c = s_topics.createTopicConnection();
        try {
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("jobs.later");
            TopicSubscriber sub = s.createSubscriber(t);
            TopicSession ps = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicPublisher pub = ps.createPublisher(t);
            // The connection is started only after the receive below is already waiting, and the
            // publish comes after that.
            new Thread(() -> {
                try {
                    Thread.sleep(300);
                    c.start();
                    Thread.sleep(300);
                    pub.publish(ps.createTextMessage("later"));
                } catch (Exception e) {
                    // A failure here does not fail the test directly; the receive then runs into
                    // the 20-second limit.
                    throw new RuntimeException(e);
                }
            }).start();
            // receive(0) waits without limit; the preemptive timeout ends the test if nothing
            // arrives.
            assertEquals("later", text(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> sub.receive(0))));
        } finally {
            c.close();
        }
    }

    @Test
    void transactedSendsShowOnCommitAndARolledBackReceiveComesAgain() throws Exception
    {
        QueueConnection c = s_queues.createQueueConnection();
        try {
            QueueSession tx = c.createQueueSession(true, Session.SESSION_TRANSACTED);
            QueueSession plain = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = tx.createQueue("TxnQ");
            QueueSender sender = tx.createSender(q);
            QueueReceiver watcher = plain.createReceiver(q);
            c.start();
            sender.send(tx.createTextMessage("in txn"));
            // Until the commit, the send stays hidden from the other session for the whole second.
            assertNull(watcher.receive(1000));
            tx.commit();
            assertEquals("in txn", text(watcher.receive(10000)));
            // The watcher is closed so it cannot take the next message ahead of the transacted
            // receiver.
            watcher.close();

            plain.createSender(q).send(plain.createTextMessage("again"));
            QueueReceiver r = tx.createReceiver(q);
            assertEquals("again", text(r.receive(10000)));
            // Rolling back the receive puts the message back on the queue for the same receiver.
            tx.rollback();
            Message m = r.receive(10000);
            assertEquals("again", text(m));
            // Second delivery: the count is 2 and the redelivered flag is set.
            assertEquals(2, m.getIntProperty("JMSXDeliveryCount"));
            assertTrue(m.getJMSRedelivered());
            tx.commit();
            // The commit consumed it, so nothing is left.
            assertNull(r.receive(1000));
        } finally {
            c.close();
        }
    }

    @Test
    void aSelectorLetsOnlyMatchingMessagesThrough() throws Exception
    {
        QueueConnection c = s_queues.createQueueConnection();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("SelectQ");
            QueueSender sender = s.createSender(q);
            // Against the selector: red 3 and red 7 match; blue 5 fails on colour and red 1 fails
            // on size.
            String[][] sent = {{"red", "3"}, {"blue", "5"}, {"red", "1"}, {"red", "7"}};
            for (String[] p : sent) {
                TextMessage m = s.createTextMessage(p[0] + " " + p[1]);
                m.setStringProperty("colour", p[0]);
                m.setIntProperty("size", Integer.parseInt(p[1]));
                sender.send(m);
            }
            // The receiver is made after the sends, so the selector is applied to messages already
            // queued.
            QueueReceiver r = s.createReceiver(q, "colour = 'red' AND size > 2");
            c.start();
            assertEquals("red 3", text(r.receive(10000)));
            assertEquals("red 7", text(r.receive(10000)));
            assertNull(r.receive(1000));
        } finally {
            c.close();
        }
    }

    @Test
    void aBrowserSeesTheQueuedMessagesInOrderAndLeavesThem() throws Exception
    {
        QueueConnection c = s_queues.createQueueConnection();
        try {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q = s.createQueue("BrowseQ");
            QueueSender sender = s.createSender(q);
            String[] texts = {"one", "two", "three"};
            for (String t : texts) {
                sender.send(s.createTextMessage(t));
            }
            // The browser reads before the connection is started and removes nothing; the receiver
            // afterwards still gets all three in order.
            QueueBrowser b = s.createBrowser(q);
            Enumeration<?> e = b.getEnumeration();
            for (String t : texts) {
                assertEquals(t, ((TextMessage) e.nextElement()).getText());
            }
            assertFalse(e.hasMoreElements());
            b.close();
            QueueReceiver r = s.createReceiver(q);
            c.start();
            for (String t : texts) {
                assertEquals(t, ((TextMessage) r.receive(10000)).getText());
            }
        } finally {
            c.close();
        }
    }

    @Test
    void aDurableSubscriptionKeepsWhatIsPublishedWhileItsSubscriberIsAway() throws Exception
    {
        TopicConnection c = s_topics.createTopicConnection();
        try {
            // The client id has to be set before anything else on the connection; it and the name
            // identify the durable subscription.
            c.setClientID("durableClient");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("durable.jobs");
            // Closed at once: the subscription stays, with no subscriber, while the message is
            // published.
            s.createDurableSubscriber(t, "keeper").close();
            s.createPublisher(t).publish(s.createTextMessage("kept"));
            TopicSubscriber sub = s.createDurableSubscriber(t, "keeper");
            c.start();
            assertEquals("kept", ((TextMessage) sub.receive(10000)).getText());
        } finally {
            c.close();
        }
    }

    @Test
    void anUnsubscribedDurableSubscriptionKeepsNothing() throws Exception
    {
        TopicConnection c = s_topics.createTopicConnection();
        try {
            c.setClientID("unsubscribingClient");
            TopicSession s = c.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic t = s.createTopic("durable.gone");
            s.createDurableSubscriber(t, "gone").close();
            s.createPublisher(t).publish(s.createTextMessage("old"));
            // Unsubscribing deletes the subscription and what it kept; a second unsubscribe finds
            // no such name.
            s.unsubscribe("gone");
            assertThrows(InvalidDestinationException.class, () -> s.unsubscribe("gone"));
            TopicSubscriber sub = s.createDurableSubscriber(t, "gone");
            c.start();
            // The subscription made again under the same name is new, so the old message is gone.
            assertNull(sub.receive(1000));
        } finally {
            c.close();
        }
    }

    @Test
    void recoverRedeliversWhatWasNotAcknowledged() throws Exception
    {
        QueueConnection c = s_queues.createQueueConnection();
        try {
            // Client acknowledge leaves each received message unacknowledged until acknowledge is
            // called.
            QueueSession s = c.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            Queue q = s.createQueue("RecoverQ");
            s.createSender(q).send(s.createTextMessage("unacked"));
            QueueReceiver r = s.createReceiver(q);
            c.start();
            assertFalse(r.receive(10000).getJMSRedelivered());
            // Recover redelivers everything not yet acknowledged in this session.
            s.recover();
            Message m = r.receive(10000);
            assertEquals("unacked", text(m));
            assertTrue(m.getJMSRedelivered());
            m.acknowledge();
        } finally {
            c.close();
        }
    }

    @Test
    void aTemporaryQueueIsMadeWithoutExactlyOnceRecovery(@TempDir Path dir) throws Exception
    {
        // a broker of its own (recovery at least once), in a JVM of its own: a broker keeps its settings in statics
        try (TestBroker b = TestBroker.start(dir, TestBroker.freePort(), true, conf -> conf.replace("BROKER_RECOVERY_LOG_PARAMETERS.RECOVERY_LOG_PATH",
                 "BROKER_RECOVERY_LOG_PARAMETERS.XONCE_RECOVERY = bool:false\nBROKER_RECOVERY_LOG_PARAMETERS.RECOVERY_LOG_PATH"));
             QueueConnection c = new QueueConnectionFactory(b.url, null, "test", "test").createQueueConnection()) {
            QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Creating and deleting the temporary queue are both timed, so a hang fails the test
            // instead of stalling it.
            TemporaryQueue q = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> s.createTemporaryQueue());
            s.createSender(q).send(s.createTextMessage("temp"));
            QueueReceiver r = s.createReceiver(q);
            c.start();
            assertEquals("temp", text(r.receive(10000)));
            r.close();
            assertTimeoutPreemptively(Duration.ofSeconds(20), q::delete);
        }
    }

    private static Xid xid(int n)
    {
        // The global id is the single byte (byte) n, so xid(1) and xid(2) are distinct branches; n
        // and n + 256 would coincide.
        return new Xid() {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] {(byte) n}; }
            public byte[] getBranchQualifier() { return new byte[] {1}; }
        };
    }

    @Test
    void aReceiveInARolledBackXaBranchComesAgainInTheNext() throws Exception
    {
        XAQueueConnection c = new XAQueueConnectionFactory(s_broker.url, null, "test", "test").createXAQueueConnection();
        try {
            XAQueueSession xs = c.createXAQueueSession();
            XAResource xa = xs.getXAResource();
            QueueSession s = xs.getQueueSession();
            Queue q = s.createQueue("XaQ");
            s.createSender(q).send(s.createTextMessage("in branch"));
            QueueReceiver r = s.createReceiver(q);
            c.start();
            xa.start(xid(1), XAResource.TMNOFLAGS);
            assertEquals("in branch", text(r.receive(10000)));
            xa.end(xid(1), XAResource.TMSUCCESS);
            // The rollback returns the received message to the queue.
            xa.rollback(xid(1));
            xa.start(xid(2), XAResource.TMNOFLAGS);
            assertEquals("in branch", text(r.receive(10000)));
            xa.end(xid(2), XAResource.TMSUCCESS);
            // One-phase commit of the second branch consumes the message, so the receive below
            // finds nothing.
            xa.commit(xid(2), true);
            assertNull(r.receive(1000));
        } finally {
            c.close();
        }
    }

    @Test
    void committingABranchThatWasRolledBackElsewhereFails() throws Exception
    {
        XAQueueConnectionFactory f = new XAQueueConnectionFactory(s_broker.url, null, "test", "test");
        XAQueueConnection c = f.createXAQueueConnection();
        XAQueueConnection one = f.createXAQueueConnection();
        XAQueueConnection two = f.createXAQueueConnection();
        try {
            XAResource xa = c.createXAQueueSession().getXAResource();
            xa.start(xid(3), XAResource.TMNOFLAGS);
            xa.end(xid(3), XAResource.TMSUCCESS);
            xa.prepare(xid(3));
            c.close(); // the prepared branch is left in doubt, for both resources below to recover
            XAResource first = one.createXAQueueSession().getXAResource();
            XAResource second = two.createXAQueueSession().getXAResource();
            // One call both starts and ends the scan, so each resource sees the in-doubt branch.
            first.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            second.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            first.rollback(xid(3));
            // The first resource rolled the branch back, so the second finds no such branch:
            // XAER_NOTA.
            assertEquals(XAException.XAER_NOTA, assertThrows(XAException.class, () -> second.commit(xid(3), false)).errorCode);
        } finally {
            // c was already closed above; JMS allows close on a closed connection.
            two.close();
            one.close();
            c.close();
        }
    }

    @Test
    void aTransactionKeepsItsFirstMessageWhenItsFileCouldNotBeWrittenOnce() throws Exception
    {
        // the second send takes the transaction past its buffer while its file cannot be made
        String prefix = Config.TXN_FILE_FULLPATH_PREFIX;
        QueueConnectionFactory unbatched = new QueueConnectionFactory(s_broker.url, null, "test", "test");
        // With a batch size of 0, each send reaches the broker's transaction separately.
        unbatched.setDefaultTxnBatchSize(0); // each send reaches the transaction on its own
        QueueConnection c = unbatched.createQueueConnection();
        try {
            QueueSession tx = c.createQueueSession(true, Session.SESSION_TRANSACTED);
            Queue q = tx.createQueue("SampleQ1");
            QueueSender sender = tx.createSender(q);
            sender.send(tx.createTextMessage("a".repeat(31000)));
            // This path lies under a directory that does not exist, so the transaction file cannot
            // be made.
            Config.TXN_FILE_FULLPATH_PREFIX = s_dir.resolve("missing").resolve("Txn").toString();
            sender.send(tx.createTextMessage("b".repeat(2000)));
            // Put back before the commit, so the commit writes with the usual prefix.
            Config.TXN_FILE_FULLPATH_PREFIX = prefix;
            tx.commit();
            QueueReceiver r = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(q);
            c.start();
            // Both messages arrive, the first in full, even though writing the file failed once.
            assertEquals(31000, text(r.receive(10000)).length());
            assertEquals(2000, text(r.receive(10000)).length());
        } finally {
            Config.TXN_FILE_FULLPATH_PREFIX = prefix;
            c.close();
        }
    }
}
