package com.bradetec.mq.gui.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.ma.gui.ConsolePluginContext;
import com.bradetec.ma.gui.runtime.AbstractRuntimePlugin;
import com.bradetec.ma.plugin.IPluginFactory;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mx.config.ConfigServerUtility;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

/** The console's runtime plug-ins reach a broker running in another JVM through its container's connector. */
class QueuesRuntimePluginTest
{
    @Test
    void queuesOfTheRunningBrokerWithTheirCounts(@TempDir Path dir) throws Exception
    {
        try (TestBroker broker = TestBroker.start(dir, TestBroker.freePort(), true, UnaryOperator.identity())) {
            QueueConnection c = new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection();
            try {
                QueueSession s = c.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                s.createSender(s.createQueue("SampleQ1")).send(s.createTextMessage("one"));

                // what the console does with the url it is given
                JMSConnectorClient connector = (JMSConnectorClient)new ConfigServerUtility().createMBeanServerConnection(broker.connector, null, null);
                ConsolePluginContext context = new ConsolePluginContext(null, null, connector.getMBeanServerConnection(),
                    new IPluginFactory[0], new IPluginFactory[] { new MQPluginFactory() });
                IPluginFactory factory = (IPluginFactory)context.getRuntimeFactories().get("MQ_BROKER");
                BrokerRuntimePlugin plugin = (BrokerRuntimePlugin)factory.createPlugin(context, "Broker1", factory.getAttributes().getProductVersion(),
                    Map.of(AbstractRuntimePlugin.RUNTIME_ID, "Domain1.Container1:ID=Broker1"));
                plugin.ensureExpanded();

                List queues = ((QueuesRuntimePlugin)plugin.getChildAt(0)).getQueues("SampleQ1");
                assertEquals(1, queues.size());
                assertEquals("SampleQ1", ((IQueueData)queues.get(0)).getQueueName());
                assertEquals(1, ((IQueueData)queues.get(0)).getMessageCount());
                connector.disconnect();
            } finally {
                c.close();
            }
        }
    }
}
