package com.bradetec.mq.components;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mq.mgmtapi.runtime.impl.BrokerProxy;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.management.ObjectName;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/**
 * Management of a running broker as a management client does it: BrokerProxy over the container's
 * connector, and live changes through the directory.
 */
class BrokerManagementTest
{
    @TempDir
    static Path s_dir;
    private static final PrintStream STDOUT = System.out;
    /** The component's log and notifications (they go to standard output). */
    private static final ByteArrayOutputStream s_out = new ByteArrayOutputStream();
    private static TestBroker s_broker;
    private static BrokerProxy s_proxy;

    @BeforeAll
    static void startBroker() throws Exception
    {
        System.setOut(new PrintStream(new OutputStream() {
            public synchronized void write(int b)
            {
                s_out.write(b);
                STDOUT.write(b);
            }
        }, true));
        s_broker = TestBroker.start(s_dir);
        JMSConnectorClient connector = new JMSConnectorClient();
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", s_broker.url);
        connector.connect(new JMSConnectorAddress(env), 10000);
        s_proxy = new BrokerProxy(connector, new ObjectName("Domain1.Container1:ID=Broker1"));
    }

    @AfterAll
    static void stopBroker() throws Exception
    {
        try {
            if (s_broker != null) {
                s_broker.close();
            }
        } finally {
            System.setOut(STDOUT);
        }
    }

    private static void awaitNotification(String text) throws InterruptedException
    {
        String line = "notification Application.connection." + text;
        for (int i = 0; i < 100 && !s_out.toString().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(s_out.toString().contains(line), line);
    }

    @Test
    void metricsCountConnectionsAndADroppedConnectionIsClosedToldAndNotified() throws Exception
    {
        IMetricIdentity count = MetricsFactory.createMetricIdentity("broker.connections.Count");
        s_proxy.enableMetrics(new IMetricIdentity[] { count });
        assertArrayEquals(new IMetricIdentity[] { count }, s_proxy.getEnabledMetrics(null));

        QueueConnection c = new QueueConnectionFactory(s_broker.url, "dropped", "test", "test").createQueueConnection();
        CompletableFuture<JMSException> told = new CompletableFuture<>();
        c.setExceptionListener(told::complete);
        IMetric[] metrics = s_proxy.getMetricsData(new IMetricIdentity[] { count }, Boolean.TRUE).getMetrics();
        assertEquals(1, metrics.length);
        assertEquals(1, metrics[0].getValue());
        String from = " from Domain1.Container1:ID=Broker1, Broker=Broker1, Routing=Domain1, User=test, ConnectID=";
        awaitNotification("Connect" + from + "dropped, ClientIPAddress=127.0.0.1");

        s_proxy.dropConnections(s_proxy.getConnections(null));
        told.get(10, TimeUnit.SECONDS);
        assertEquals(List.of(), s_proxy.getConnections(null));
        awaitNotification("Drop" + from + "dropped, ClientIPAddress=127.0.0.1, FaultTolerant=false");

        new QueueConnectionFactory(s_broker.url, "closed", "test", "test").createQueueConnection().close();
        awaitNotification("Disconnect" + from + "closed, ClientIPAddress=127.0.0.1");
    }

    @Test
    void aProxyAddedLiveToARouteWithoutOneIsUsed() throws Exception
    {
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        Element route = new Element("/mq/routes/ProxiedNode", "MQ_ROUTE_SONIC", "100");
        route.getAttributes().setStringAttribute("NODE_NAME", "ProxiedNode");
        route.getAttributes().setStringAttribute("URLS", "tcp://127.0.0.1:1");
        directory.setElement(route, false);
        Element routing = directory.getElement("/mq/brokers/Broker1/routing", true);
        ((IAttributeSet) routing.getAttributes().getAttribute("ROUTES")).setReferenceAttribute("ProxiedNode", new Reference("/mq/routes/ProxiedNode"));
        directory.setElement(routing, false);

        route = directory.getElement("/mq/routes/ProxiedNode", true);
        route.getAttributes().setStringAttribute("PROXY_URL", "http://proxy.example:3128");
        route.getAttributes().setStringAttribute("PROXY_USER_NAME", "puser");
        route.getAttributes().setStringAttribute("PROXY_PASSWORD", "ppass");
        directory.setElement(route, false);
        assertEquals("proxy.example", AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnection("ProxiedNode").getProxyConfig().getHost());
    }

    private static Element queuesForUpdate()
    {
        return InMemoryDirectory.getDirectory().getElement("/mq/brokers/Broker1/queues", true);
    }

    private static IAttributeSet queues(Element e)
    {
        return (IAttributeSet) e.getAttributes().getAttribute("QUEUES");
    }

    @Test
    void aQueueAddedLiveTakesLaterChangesAndRemoval() throws Exception
    {
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        Element e = queuesForUpdate();
        IAttributeSet q = queues(e).createAttributeSet("LiveQ");
        q.setStringAttribute("QUEUE_NAME", "LiveQ");
        q.setIntegerAttribute("QUEUE_MAX_SIZE", 1000);
        directory.setElement(e, false);
        assertEquals(1, s_proxy.getQueues("LiveQ").size());

        e = queuesForUpdate();
        ((IAttributeSet) queues(e).getAttribute("LiveQ")).setIntegerAttribute("QUEUE_MAX_SIZE", 2000);
        directory.setElement(e, false);
        assertEquals(2000, AgentRegistrar.getAgentRegistrar().getQueueProc().getAgentQueue("LiveQ").getMaxQueueSizeInKiloBytes());

        e = queuesForUpdate();
        queues(e).deleteAttribute("LiveQ");
        directory.setElement(e, false);
        assertEquals(0, s_proxy.getQueues("LiveQ").size());
    }

    @Test
    void deletingAnotherRoutingParameterKeepsTheFlowControlMonitorInterval() throws Exception
    {
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        Element e = directory.getElement("/mq/brokers/Broker1", true);
        IAttributeSet routing = (IAttributeSet) e.getAttributes().getAttribute("BROKER_ROUTING_PARAMETERS");
        routing.setIntegerAttribute("FC_MONITOR_INTERVAL", 30);
        routing.setIntegerAttribute("REMOTE_BROKER_MONITOR_INTERVAL", 60);
        directory.setElement(e, false);
        assertEquals(30, Config.BROKER_FC_MONITOR_INTERVAL);

        e = directory.getElement("/mq/brokers/Broker1", true);
        ((IAttributeSet) e.getAttributes().getAttribute("BROKER_ROUTING_PARAMETERS")).deleteAttribute("REMOTE_BROKER_MONITOR_INTERVAL");
        directory.setElement(e, false);
        assertEquals(30, Config.BROKER_FC_MONITOR_INTERVAL);
    }
}
