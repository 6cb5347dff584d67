package progress.message.ft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;
import javax.jms.DeliveryMode;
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
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import com.bradetec.mq.components.BrokerComponent;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.LogEvent;
import progress.message.client.EGeneralException;
import progress.message.dd.NoDupDetectDb;
import progress.message.jclient.QueueConnectionFactory;
import progress.message.zclient.SessionConfig;
import testutil.TestBroker;

/**
 * A primary and its backup, each in a JVM of its own behind the licence check (see TestBroker),
 * paired over one replication connection: persistent messages sent to the active primary reach
 * the standby, which takes over when the primary stops, and a fault-tolerant client connection
 * carries on there. Dual-active role resolution and the standby's event order are also checked
 * on their own, with mocks.
 */
class FaultTolerantPairTest
{
    /** The sample configuration as the primary (or its backup) of a pair. */
    private static UnaryOperator<String> pair(boolean backup, int primaryPort, int backupPort, Path backupDir,
                                              int primaryReplPort, int backupReplPort)
    {
        return conf -> {
            String c = conf.replace("tcp://127.0.0.1:" + backupPort, "tcp://127.0.0.1:" + primaryPort)
                .replace("CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF",
                         "CONFIG_ELEMENT_REFERENCES.BACKUP_CONFIG_ELEMENT_REF = ref:/mq/brokers/Broker1Backup\n"
                         + "CONFIG_ELEMENT_REFERENCES.REPLICATION_CONNECTIONS_ELEMENT_REF = ref:/mq/brokers/Broker1/replication\n"
                         + "CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF")
                + "\n[/mq/brokers/Broker1/replication MQ_REPLICATION_CONNECTIONS 100]\n"
                + "REPLICATION_CONNECTIONS.repl1.NAME = repl1\n"
                + "REPLICATION_CONNECTIONS.repl1.PRIMARY_ADDR = 127.0.0.1\n"
                + "REPLICATION_CONNECTIONS.repl1.PRIMARY_PORT = int:" + primaryReplPort + "\n"
                + "REPLICATION_CONNECTIONS.repl1.BACKUP_ADDR = 127.0.0.1\n"
                + "REPLICATION_CONNECTIONS.repl1.BACKUP_PORT = int:" + backupReplPort + "\n"
                + "\n[/mq/brokers/Broker1Backup MQ_BACKUPBROKER 100]\n"
                + "CONFIG_ELEMENT_REFERENCES.PRIMARY_CONFIG_ELEMENT_REF = ref:/mq/brokers/Broker1\n"
                + "CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF = ref:/mq/brokers/Broker1Backup/acceptors\n"
                + "BROKER_DATABASE_PARAMETERS.MQSTORE_DB_CONNECT = " + backupDir.resolve("store") + "\n"
                + "BROKER_RECOVERY_LOG_PARAMETERS.RECOVERY_LOG_PATH = " + backupDir.resolve("log") + "\n"
                + "\n[/mq/brokers/Broker1Backup/acceptors MQ_ACCEPTORS 100]\n"
                + "DEFAULT_ACCEPTORS.PRIMARY_ACCEPTOR_REF = ref:/mq/brokers/Broker1Backup/acceptors/TCP_ACCEPTOR\n"
                + "ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1Backup/acceptors/TCP_ACCEPTOR\n"
                + "\n[/mq/brokers/Broker1Backup/acceptors/TCP_ACCEPTOR MQ_ACCEPTOR_TCPS 100]\n"
                + "ACCEPTOR_NAME = TCP_ACCEPTOR\nACCEPTOR_TYPE = TCPS\nACCEPTOR_URL = tcp://127.0.0.1:" + backupPort + "\n";
            return backup ? c.replace("config = /mq/brokers/Broker1\n", "config = /mq/brokers/Broker1Backup\n") : c;
        };
    }

    /** Waits until the broker in dir (its JVM logs to broker.out there) reaches the replication state. */
    private static void awaitState(Path dir, String state) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (!Files.readString(dir.resolve("broker.out")).contains("Replication State is " + state + "\n")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(dir + " never reached " + state);
            }
            Thread.sleep(100);
        }
    }

    @Test
    void theBackupTakesOverTheReplicatedMessagesAndTheFaultTolerantConnection(@TempDir Path dir) throws Exception
    {
        Path p = Files.createDirectory(dir.resolve("primary"));
        Path b = Files.createDirectory(dir.resolve("backup"));
        int pp = TestBroker.freePort(), bp = TestBroker.freePort(), pr = TestBroker.freePort(), br = TestBroker.freePort();
        // the client runs in this JVM, where the other tests run their brokers: the mgram classes
        // are made for a broker's JVM, as those tests leave them
        SessionConfig.IN_BROKER = true;
        try (TestBroker primary = TestBroker.start(p, pp, true, pair(false, pp, bp, b, pr, br));
             TestBroker backup = TestBroker.start(b, bp, true, pair(true, pp, bp, b, pr, br))) {
            awaitState(p, "ACTIVE");
            awaitState(b, "STANDBY");

            QueueConnectionFactory factory = new QueueConnectionFactory(primary.url, null, "test", "test");
            factory.setFaultTolerant(Boolean.TRUE);
            QueueConnection c = factory.createQueueConnection();
            try {
                c.start();
                QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue q = s.createQueue("SampleQ1");
                QueueSender sender = s.createSender(q);
                sender.send(s.createTextMessage("one"), DeliveryMode.PERSISTENT, 4, 0);
                sender.send(s.createTextMessage("two"), DeliveryMode.PERSISTENT, 4, 0);

                primary.stop();
                awaitState(b, "STANDALONE");
                // the same session, now on the backup, receives what was sent to the primary
                QueueReceiver r = s.createReceiver(q);
                assertEquals("one", ((TextMessage) r.receive(30000)).getText());
                assertEquals("two", ((TextMessage) r.receive(10000)).getText());
                assertEquals("127.0.0.1:" + bp, ((progress.message.jclient.Connection) c).getBrokerURL());
            } finally {
                c.close();
            }
        }
    }

    /** Both brokers came up active: under the plain metric sum the one with the larger difference stays active. */
    @Test
    void underTheMetricSumTheBrokerWithTheLargerDifferenceStaysActive() throws Exception
    {
        ReplicationManager rm = Mockito.mock(ReplicationManager.class);
        Mockito.when(rm.getRecoveredState()).thenReturn(1);
        Mockito.when(rm.getFailoverMetricsDifference()).thenReturn(10L);
        String resolution = Config.DUAL_ACTIVE_RESOLUTION;
        Config.DUAL_ACTIVE_RESOLUTION = "SET_ACTIVE_METRIC_SUM";
        try (MockedStatic<BrokerComponent> log = Mockito.mockStatic(BrokerComponent.class)) {
            FailoverStateSolicitator solicitator = new FailoverStateSolicitator(rm);
            solicitator.setLocalBrokerRole(true);
            solicitator.setRemoteBrokerState(true, 1, false, 0, 4);
            assertTrue(solicitator.resolveBrokerRole(true)); // checks only: shuts nothing down
        } finally {
            Config.DUAL_ACTIVE_RESOLUTION = resolution;
        }
    }

    /** On a standby in sync, a client's event that needs no waiting still follows its buffered ones. */
    @Test
    void aClientsEventsReachTheStandbyQueueInTheirOrder() throws Exception
    {
        ReplicationDemultiplexer.EventQueue queue = Mockito.mock(ReplicationDemultiplexer.EventQueue.class);
        LogEvent first = Mockito.mock(LogEvent.class), second = Mockito.mock(LogEvent.class);
        Mockito.when(first.usesClientRegistry()).thenReturn(true);
        Mockito.when(first.mustBeBuffered()).thenReturn(true);
        Mockito.when(first.getClientID()).thenReturn(7L);
        Mockito.when(second.getClientID()).thenReturn(7L);
        try (MockedStatic<AgentRegistrar> reg = Mockito.mockStatic(AgentRegistrar.class)) {
            reg.when(AgentRegistrar::getAgentRegistrar).thenReturn(Mockito.mock(AgentRegistrar.class));
            DynamicSyncRecoveryController controller = new DynamicSyncRecoveryController(queue, null);
            controller.addEventNoLog(first);
            controller.addEventNoLog(second);
            controller.setClientRegistrySyncComplete();
        }
        InOrder order = Mockito.inOrder(queue);
        order.verify(queue).forceEnqueue(first);
        order.verify(queue).forceEnqueue(second);
        Mockito.verify(queue, Mockito.never()).enqueue(Mockito.any());
    }
    /** Only the last chunk of the routes sync marks the routes as synced. */
    @Test
    void onlyTheLastRoutesChunkSetsTheSyncStatus() throws Exception
    {
        ReplicationManager rm = Mockito.mock(ReplicationManager.class);
        AgentRegistrar ar = Mockito.mock(AgentRegistrar.class);
        Mockito.when(ar.getReplicationManager()).thenReturn(rm);
        try (MockedStatic<AgentRegistrar> reg = Mockito.mockStatic(AgentRegistrar.class)) {
            reg.when(AgentRegistrar::getAgentRegistrar).thenReturn(ar);
            new DynamicSyncRoutesSaveOp(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 0, 0, 0, 0}))).doit(null);
            Mockito.verify(rm, Mockito.never()).setDynamicSyncStatus(Mockito.anyInt());
            new DynamicSyncRoutesSaveOp(new DataInputStream(new ByteArrayInputStream(new byte[] {1, 0, 0, 0, 0}))).doit(null);
            Mockito.verify(rm).setDynamicSyncStatus(DynamicSyncManager.ROUTES_SYNC_DONE);
        }
    }

    /** A dup-detect sync that fails to reach its store does not report itself done. */
    @Test
    void aFailedDupDetectSyncIsNotMarkedDone() throws Exception
    {
        DynamicSyncManager dsm = Mockito.mock(DynamicSyncManager.class);
        try (MockedStatic<AgentRegistrar> reg = Mockito.mockStatic(AgentRegistrar.class, Answers.RETURNS_MOCKS);
             MockedStatic<NoDupDetectDb> db = Mockito.mockStatic(NoDupDetectDb.class)) {
            db.when(NoDupDetectDb::isEnabled).thenReturn(true);
            db.when(NoDupDetectDb::getConnection).thenThrow(new EGeneralException(0, "no store"));
            new DupDetectionDynSyncer(dsm, DynamicSyncManager.ACTIVE_ROLE).threadMain();
        }
        Mockito.verify(dsm, Mockito.never()).setStatus(Mockito.anyInt());
    }
}
