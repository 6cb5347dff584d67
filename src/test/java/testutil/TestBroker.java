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
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import org.mockito.Answers;
import org.mockito.MockedConstruction;
import org.mockito.Mockito;
import progress.message.broker.BrokerProductDecoder;

/**
 * The broker in the container stand-in, behind the licence check: the shipped sample configuration
 * on a free port with the store and log in a test's folder, and its own licence state (the product
 * decoder answers for an enterprise licence while this is open: interbroker, routing, HTTP direct
 * and fault tolerance allowed). Extra queues may be named, the configuration edited, and the
 * broker run in a JVM of its own, in the configuration's folder (the broker keeps its state in
 * statics: one broker a JVM).
 */
public final class TestBroker implements AutoCloseable
{
    public final int port;
    public final String url;
    /** Where the broker's container serves its management operations (the console's URL). */
    public final String connector;
    /** The MQTT acceptor's port, or -1 without one. */
    public final int mqttPort;
    private final File m_config;
    private final MockedConstruction<BrokerProductDecoder> m_licence;
    private Container m_container;
    private final boolean m_ownJvm;
    private Process m_process;

    public static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private TestBroker(Path dir, boolean mqtt, String... queues) throws Exception
    {
        this(dir, freePort(), false, mqtt, UnaryOperator.identity(), queues);
    }

    private TestBroker(Path dir, int port, boolean ownJvm, boolean mqtt, UnaryOperator<String> edit, String... queues) throws Exception
    {
        this.port = port;
        m_ownJvm = ownJvm;
        mqttPort = mqtt ? freePort() : -1;
        url = "tcp://127.0.0.1:" + port;
        connector = "rmi://127.0.0.1:" + freePort();
        StringBuilder extra = new StringBuilder();
        for (String q : queues) {
            extra.append("\nQUEUES.").append(q).append(".QUEUE_NAME = ").append(q)
                .append("\nQUEUES.").append(q).append(".QUEUE_MAX_SIZE = int:1000")
                .append("\nQUEUES.").append(q).append(".QUEUE_SAVE_THRESHOLD = int:1536");
        }
        String conf = Files.readString(Path.of("conf/broker.conf"))
            .replace("tcp://localhost:2506", url)
            .replace("rmi://localhost:2516", connector)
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
        Files.writeString(file, edit.apply(conf));
        m_config = file.toFile();
        m_licence = ownJvm ? null : licence();
    }

    private TestBroker(File config, String url)
    {
        this.url = url;
        port = java.net.URI.create(url).getPort();
        m_ownJvm = true;
        mqttPort = -1;
        m_config = config;
        connector = null;
        m_licence = null;
    }

    private static MockedConstruction<BrokerProductDecoder> licence()
    {
        return Mockito.mockConstruction(BrokerProductDecoder.class, Mockito.withSettings().defaultAnswer(Answers.RETURNS_DEFAULTS),
            (pd, context) -> {
                Mockito.when(pd.getProductCode()).thenReturn(BrokerProductDecoder.PDTCODE_ENTERPRISE);
                Mockito.when(pd.isEnterprise()).thenReturn(true); // MQTT acceptors need the enterprise edition
                Mockito.when(pd.getProductName()).thenReturn("test licence");
                Mockito.when(pd.getMaxConnections()).thenReturn(-1);
                Mockito.when(pd.getMaxIPAddresses()).thenReturn(-1);
                Mockito.when(pd.isInterbrokerAllowed()).thenReturn(true);
                Mockito.when(pd.isRoutingAllowed()).thenReturn(true);
                Mockito.when(pd.isHttpDirectAllowed()).thenReturn(true);
                Mockito.when(pd.isFaultToleranceAllowed()).thenReturn(true);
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

    /**
     * A broker on the given port whose configuration is the sample edited by edit (after the port,
     * store, log and licence are put in), in this JVM or in one of its own (its output goes to
     * broker.out in dir).
     */
    public static TestBroker start(Path dir, int port, boolean ownJvm, UnaryOperator<String> edit) throws Exception
    {
        return start(new TestBroker(dir, port, ownJvm, false, edit));
    }

    /** A broker from a container file as it is (an installer's, say), accepting on url, in a JVM of its own. */
    public static TestBroker start(File config, String url) throws Exception
    {
        return start(new TestBroker(config, url));
    }

    private static TestBroker start(Path dir, boolean mqtt, String... queues) throws Exception
    {
        return start(new TestBroker(dir, mqtt, queues));
    }

    private static TestBroker start(TestBroker broker) throws Exception
    {
        try {
            broker.start();
        } catch (Exception | Error e) {
            broker.close();
            throw e;
        }
        return broker;
    }

    /** Starts the broker again (after stop) on the same configuration and store. */
    public void start() throws Exception
    {
        if (m_ownJvm) {
            List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + new File("target/classes").getAbsolutePath(),
                TestBroker.class.getName(), m_config.getAbsolutePath()));
            m_process = new ProcessBuilder(cmd).directory(m_config.getParentFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(m_config.getParentFile(), "broker.out"))).start();
        } else {
            m_container = new Container(new ConfigFile(m_config), InMemoryDirectory.getDirectory());
            m_container.load();
        }
        // the acceptor binds its port on a thread of its own, after the broker reports online
        long end = System.currentTimeMillis() + (m_ownJvm ? 60000 : 10000);
        while (true) {
            try (Socket s = new Socket(java.net.URI.create(url).getHost(), port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || m_process != null && !m_process.isAlive()) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Waits up to 10 s for a port to accept (an extra acceptor binds on a thread of its own). */
    public static void awaitPort(int port) throws Exception
    {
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
        if (m_process != null) {
            m_process.getOutputStream().close(); // the broker's JVM stops its container and ends
            if (!m_process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
                m_process.destroyForcibly().waitFor();
            }
            m_process = null;
        }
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
            if (m_licence != null) {
                m_licence.close();
            }
        }
    }

    /** A broker's own JVM: the licence state, the container from the file named, stopped when stdin ends. */
    public static void main(String[] args) throws Exception
    {
        try (MockedConstruction<BrokerProductDecoder> licence = licence()) {
            Container container = new Container(new ConfigFile(new File(args[0])), InMemoryDirectory.getDirectory());
            container.load();
            while (System.in.read() >= 0) {
                // runs until the test closes the pipe
            }
            container.unload();
        }
        System.exit(0);
    }
}
