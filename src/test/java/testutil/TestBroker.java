package testutil;

import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.framework.agent.Container;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.mockito.Answers;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import progress.message.broker.BrokerProductDecoder;

/**
 * The broker in the container stand-in, behind the licence check: the shipped sample configuration
 * on a free port with the store and log in a test's folder, and its own licence state (the product
 * decoder answers for an enterprise licence while this is open). Extra queues may be named.
 */
public final class TestBroker implements AutoCloseable
{
    public final int port;
    public final String url;
    /** The MQTT acceptor's port, or -1 without one. */
    public final int mqttPort;
    private final File m_config;
    private final MockedConstruction<BrokerProductDecoder> m_licence;
    private Container m_container;

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private TestBroker(Path dir, boolean mqtt, String... queues) throws Exception
    {
        port = freePort();
        mqttPort = mqtt ? freePort() : -1;
        url = "tcp://127.0.0.1:" + port;
        StringBuilder extra = new StringBuilder();
        for (String q : queues) {
            extra.append("\nQUEUES.").append(q).append(".QUEUE_NAME = ").append(q)
                .append("\nQUEUES.").append(q).append(".QUEUE_MAX_SIZE = int:1000")
                .append("\nQUEUES.").append(q).append(".QUEUE_SAVE_THRESHOLD = int:1536");
        }
        String conf = Files.readString(Path.of("conf/broker.conf"))
            .replace("tcp://localhost:2506", url)
            .replace("PRODUCT_INFORMATION.CONTROL_NUMBER =", "PRODUCT_INFORMATION.CONTROL_NUMBER = test")
            .replace("./store", dir.resolve("store").toString())
            .replace("./log", dir.resolve("log").toString())
            .replace("QUEUES.SampleQ1.READ_EXCLUSIVE = bool:false", "QUEUES.SampleQ1.READ_EXCLUSIVE = bool:false" + extra);
        if (mqtt) {
            conf = conf.replace("ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n",
                                "ACCEPTORS.TCP_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/TCP_ACCEPTOR\n"
                                + "ACCEPTORS.MQTT_ACCEPTOR = ref:/mq/brokers/Broker1/acceptors/MQTT_ACCEPTOR\n")
                + "\n[/mq/brokers/Broker1/acceptors/MQTT_ACCEPTOR MQ_ACCEPTOR_MQTT 100]\nACCEPTOR_NAME = MQTT_ACCEPTOR\n"
                + "ACCEPTOR_TYPE = MQTT\nACCEPTOR_URL = mqtt://127.0.0.1:" + mqttPort + "\n";
        }
        Path file = dir.resolve("broker.conf");
        Files.writeString(file, conf);
        m_config = file.toFile();
        m_licence = Mockito.mockConstruction(BrokerProductDecoder.class, Mockito.withSettings().defaultAnswer(Answers.RETURNS_DEFAULTS),
            (pd, context) -> {
                Mockito.when(pd.getProductCode()).thenReturn(BrokerProductDecoder.PDTCODE_ENTERPRISE);
                Mockito.when(pd.isEnterprise()).thenReturn(true); // MQTT acceptors need the enterprise edition
                Mockito.when(pd.getProductName()).thenReturn("test licence");
                Mockito.when(pd.getMaxConnections()).thenReturn(-1);
                Mockito.when(pd.getMaxIPAddresses()).thenReturn(-1);
            });
    }

    /** Writes the configuration into dir, puts the licence state in place and starts the broker. */
    public static TestBroker start(Path dir, String... queues) throws Exception
    {
        return start(dir, false, queues);
    }

    /** The same with an MQTT acceptor on a port of its own as well. */
    public static TestBroker startWithMqtt(Path dir) throws Exception
    {
        return start(dir, true);
    }

    private static TestBroker start(Path dir, boolean mqtt, String... queues) throws Exception
    {
        TestBroker broker = new TestBroker(dir, mqtt, queues);
        try {
            broker.start();
        } catch (Exception | Error e) {
            broker.m_licence.close();
            throw e;
        }
        return broker;
    }

    /** Starts the broker again (after stop) on the same configuration and store. */
    public void start() throws Exception
    {
        m_container = new Container(new ConfigFile(m_config), InMemoryDirectory.getDirectory());
        m_container.load();
        // the acceptor binds its port on a thread of its own, after the broker reports online
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    public void stop() throws Exception
    {
        if (m_container != null) {
            m_container.unload();
            m_container = null;
        }
    }

    @Override
    public void close() throws Exception
    {
        try {
            stop();
        } finally {
            m_licence.close();
        }
    }
}
