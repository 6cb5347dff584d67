package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.jclient.TopicConnectionFactory;
import testutil.TestBroker;

/**
 * Two brokers behind the licence check (TestBroker's licence allows interbroker and routing),
 * each in a JVM of its own (a broker keeps its state in statics): a cluster, dynamic routing
 * between two nodes, and global subscriptions over that routing.
 */
class TwoBrokersTest
{
    /** The sample made the routing node self, with a route to the node other on the given port. */
    private static String routed(String conf, String self, String other, int otherPort)
    {
        return conf.replace("ROUTING_NODE_NAME = Domain1", "ROUTING_NODE_NAME = " + self)
            .replace("ROUTES = {}", "ROUTES." + other + " = ref:/mq/routes/" + other)
            + "\n[/mq/routes/" + other + " MQ_ROUTE_SONIC 100]\nNODE_NAME = " + other
            + "\nURLS = tcp://127.0.0.1:" + otherPort + "\n";
    }

    /** The sample's broker renamed to name, and a member of Cluster1. */
    private static String member(String conf, String name)
    {
        // Every "Broker1" is renamed, including the section paths. The cluster reference is
        // inserted just ahead of the acceptor reference line.
        return conf.replace("Broker1", name).replace("CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG",
            "CONFIG_ELEMENT_REFERENCES.CLUSTER_CONFIG_ELEMENT_REF = ref:/mq/clusters/Cluster1\nCONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG");
    }

    /** Broker self of Cluster1, whose other member (other on its port) and global queue CQ1 are configured too. */
    private static String clustered(String conf, String self, String other, int otherPort)
    {
        try {
            // The sample is read relative to the test JVM's working directory.
            String sample = Files.readString(Path.of("conf/broker.conf"));
            // The peer is the sample from its broker section on, with the sample's localhost:2506
            // URL pointed at the other broker's port. Each configuration therefore describes both
            // members.
            String peer = sample.substring(sample.indexOf("[/mq/brokers/Broker1 ")).replace("tcp://localhost:2506", "tcp://127.0.0.1:" + otherPort);
            // CLUSTER_MEMBERS refers to BrokerA and BrokerB, so self and other must be those two
            // names. CQ1 is global across the cluster.
            return member(conf, self) + "\n" + member(peer, other)
                + "\n[/mq/clusters/Cluster1 MQ_CLUSTER 100]\nCLUSTER_NAME = Cluster1\n"
                + "CLUSTER_MEMBERS.A = ref:/mq/brokers/BrokerA\nCLUSTER_MEMBERS.B = ref:/mq/brokers/BrokerB\n"
                + "CONFIG_ELEMENT_REFERENCES.QUEUE_CONFIG_ELEMENT_REF = ref:/mq/clusters/Cluster1/queues\n"
                + "CONFIG_ELEMENT_REFERENCES.ROUTING_CONFIG_ELEMENT_REF = ref:/mq/clusters/Cluster1/routing\n"
                + "CONFIG_ELEMENT_REFERENCES.GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF = ref:/mq/clusters/Cluster1/globalSubscriptions\n"
                + "\n[/mq/clusters/Cluster1/queues MQ_CLUSTER_QUEUES 100]\nQUEUES.CQ1.QUEUE_NAME = CQ1\nQUEUES.CQ1.GLOBAL = bool:true\n"
                + "\n[/mq/clusters/Cluster1/routing MQ_ROUTING 100]\nROUTES = {}\n"
                + "\n[/mq/clusters/Cluster1/globalSubscriptions MQ_GLOBAL_SUBSCRIPTIONS 100]\nSUBSCRIPTIONS = {}\n";
        } catch (IOException e) {
            // Wrapped unchecked because clustered runs inside a BiFunction lambda, which cannot
            // throw IOException.
            throw new UncheckedIOException(e);
        }
    }

    /** Publishes text on topic every half second until the subscriber gets a message (20 s at most). */
    private static Message publishUntilReceived(TopicSession session, String topic, String text, TopicSubscriber subscriber) throws Exception
    {
        TopicPublisher publisher = session.createPublisher(session.createTopic(topic));
        // The message is published again on each try because a topic message published before the
        // remote subscription is known is not kept for it. 40 tries of 500 ms give the 20 s.
        for (int i = 0; i < 40; i++) {
            publisher.publish(session.createTextMessage(text));
            Message m = subscriber.receive(500);
            if (m != null) {
                return m;
            }
        }
        // Returns null after the last miss, so the caller's assertion fails rather than this
        // method.
        return null;
    }

    private static String text(Message m) throws Exception
    {
        // Null passes through, so a timed-out receive fails the assertEquals instead of throwing a
        // NullPointerException.
        return m == null ? null : ((TextMessage) m).getText();
    }

    /** Starts broker b, then broker a; each edit gets the sample configuration and the other's port. */
    private static TestBroker[] startPair(Path dir, BiFunction<String, Integer, String> editA, BiFunction<String, Integer, String> editB)
        throws Exception
    {
        // Both ports are chosen before either broker starts because each configuration has to name
        // the other's port.
        int pa = TestBroker.freePort();
        int pb = TestBroker.freePort();
        Files.createDirectories(dir.resolve("a"));
        Files.createDirectories(dir.resolve("b"));
        // b starts first. If starting a then fails, b is closed here, since the test's
        // try-with-resources is never reached.
        TestBroker b = TestBroker.start(dir.resolve("b"), pb, true, c -> editB.apply(c, pa));
        try {
            return new TestBroker[] { TestBroker.start(dir.resolve("a"), pa, true, c -> editA.apply(c, pb)), b };
        } catch (Exception | Error e) {
            b.close();
            throw e;
        }
    }

    @Test
    void clusterMembersShareTopicsAndGlobalQueues(@TempDir Path dir) throws Exception
    {
        // The self and other names must be BrokerA and BrokerB to match the CLUSTER_MEMBERS
        // references.
        TestBroker[] pair = startPair(dir, (c, port) -> clustered(c, "BrokerA", "BrokerB", port), (c, port) -> clustered(c, "BrokerB", "BrokerA", port));
        try (TestBroker a = pair[0]; TestBroker b = pair[1];
             TopicConnection ta = new TopicConnectionFactory(a.url, null, "test", "test").createTopicConnection();
             TopicConnection tb = new TopicConnectionFactory(b.url, null, "test", "test").createTopicConnection();
             QueueConnection qa = new QueueConnectionFactory(a.url, null, "test", "test").createQueueConnection();
             QueueConnection qb = new QueueConnectionFactory(b.url, null, "test", "test").createQueueConnection()) {
            TopicSession sb = tb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscriber on b exists before anything is published on a.
            TopicSubscriber subscriber = sb.createSubscriber(sb.createTopic("T1"));
            tb.start();
            QueueSession qsb = qb.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qsb.createReceiver(qsb.createQueue("CQ1"));
            qb.start();
            assertEquals("hello", text(publishUntilReceived(ta.createTopicSession(false, Session.AUTO_ACKNOWLEDGE), "T1", "hello", subscriber)));
            QueueSession qsa = qa.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Sent on a and expected at the receiver already waiting on b, which only the global
            // CQ1 makes possible.
            qsa.createSender(qsa.createQueue("CQ1")).send(qsa.createTextMessage("queued"));
            assertEquals("queued", text(receiver.receive(20000)));
        }
    }

    @Test
    void messagesForAnotherNodeAreRoutedInOrderAndAnUnknownNodeIsUndelivered(@TempDir Path dir) throws Exception
    {
        // a queue receives routed messages only when it is global
        TestBroker[] pair = startPair(dir, (c, port) -> routed(c, "NodeA", "NodeB", port), (c, port) -> routed(c, "NodeB", "NodeA", port)
            .replace("QUEUES.SampleQ1.GLOBAL = bool:false", "QUEUES.SampleQ1.GLOBAL = bool:true"));
        try (TestBroker a = pair[0]; TestBroker b = pair[1];
             QueueConnection ca = new QueueConnectionFactory(a.url, null, "test", "test").createQueueConnection();
             QueueConnection cb = new QueueConnectionFactory(b.url, null, "test", "test").createQueueConnection()) {
            QueueSession sa = ca.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // NodeB::SampleQ1 addresses SampleQ1 on routing node NodeB.
            QueueSender sender = sa.createSender(sa.createQueue("NodeB::SampleQ1"));
            for (int i = 0; i < 3; i++) {
                sender.send(sa.createTextMessage("m" + i));
            }
            TextMessage lost = sa.createTextMessage("lost");
            // Marked to be preserved when undeliverable, so it is expected later on
            // SonicMQ.deadMessage.
            lost.setBooleanProperty("JMS_SonicMQ_preserveUndelivered", true);
            // No route to NodeX is configured on either broker.
            sa.createSender(sa.createQueue("NodeX::SampleQ1")).send(lost);
            // cb starts only after all sends. The routed messages wait in the queue and must still
            // come out as m0, m1, m2.
            cb.start();
            QueueSession sb = cb.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = sb.createReceiver(sb.createQueue("SampleQ1"));
            for (int i = 0; i < 3; i++) {
                assertEquals("m" + i, text(receiver.receive(20000)));
            }
            // JMS delivers nothing to a receiver until its connection is started.
            ca.start();
            Message dead = sa.createReceiver(sa.createQueue("SonicMQ.deadMessage")).receive(10000);
            assertEquals("lost", text(dead));
            // 3: no remote broker serves the node
            assertEquals(3, dead.getIntProperty("JMS_SonicMQ_undeliveredReasonCode"));
        }
    }

    @Test
    void aGlobalSubscriptionRuleBringsItsTopicsFromTheRemoteNode(@TempDir Path dir) throws Exception
    {
        // Rule r1 on NodeA brings topics matching GT.# from NodeB. GT.a matches it and NT.a does
        // not.
        TestBroker[] pair = startPair(dir, (c, port) -> routed(c, "NodeA", "NodeB", port)
            .replace("SUBSCRIPTIONS = {}", "SUBSCRIPTIONS.r1.TOPIC = GT.#\nSUBSCRIPTIONS.r1.NODES.n1 = NodeB"), (c, port) -> routed(c, "NodeB", "NodeA", port));
        try (TestBroker a = pair[0]; TestBroker b = pair[1];
             TopicConnection ta = new TopicConnectionFactory(a.url, null, "test", "test").createTopicConnection();
             TopicConnection tb = new TopicConnectionFactory(b.url, null, "test", "test").createTopicConnection()) {
            TopicSession sa = ta.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber covered = sa.createSubscriber(sa.createTopic("GT.a"));
            TopicSubscriber notCovered = sa.createSubscriber(sa.createTopic("NT.a"));
            ta.start();
            TopicSession sb = tb.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            assertNotNull(publishUntilReceived(sb, "GT.a", "covered", covered));
            // Published once, after GT.a has arrived and routing has shown it works. Two seconds
            // of silence stand for never.
            sb.createPublisher(sb.createTopic("NT.a")).publish(sb.createTextMessage("not covered"));
            assertNull(notCovered.receive(2000));
        }
    }
}
