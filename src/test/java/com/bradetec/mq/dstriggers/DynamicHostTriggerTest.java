package com.bradetec.mq.dstriggers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.framework.agent.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dynamic host trigger a container registers, run by updating brokers and their locations through the directory. */
class DynamicHostTriggerTest
{
    @Test
    void changingOnlyThePublicHostnameRewritesTheExternalAcceptorURL(@TempDir Path dir) throws Exception
    {
        InMemoryDirectory directory = container(dir,
            "[/mq/brokers/B1 MQ_BROKER 100]",
            "BROKER_NAME = B1",
            "USE_DYNAMIC_HOST_BINDING = bool:true",
            "BROKER_ROUTING_PARAMETERS.ROUTING_NODE_NAME = Node1",
            "CONFIG_ELEMENT_REFERENCES.ACCEPTOR_CONFIG_ELEMENT_REF = ref:/mq/acceptors/B1",
            "[/mq/acceptors/B1 MQ_ACCEPTORS 100]",
            "ACCEPTORS.TCP = ref:/mq/acceptors/B1/TCP",
            "[/mq/acceptors/B1/TCP MQ_ACCEPTOR_TCPS 100]",
            "ACCEPTOR_URL = tcp://hosta:2506",
            "ACCEPTOR_EXTERNAL_URL = tcp://publica:2506",
            "[/_MQRuntime/location/Node1/B1/primary MQ_RUNTIME_LOCATION 100]",
            "BROKER_CONFIG_ELEMENT_REF = /mq/brokers/B1",
            "PRIVATE_HOSTNAME = hosta",
            "PUBLIC_HOSTNAME = publica");

        IDirElement location = directory.getElement("/_MQRuntime/location/Node1/B1/primary", true);
        location.getAttributes().setStringAttribute("PUBLIC_HOSTNAME", "publicb");
        directory.setElement(location, true);
        assertEquals("tcp://publicb:2506", directory.getElement("/mq/acceptors/B1/TCP", false).getAttributes().getAttribute("ACCEPTOR_EXTERNAL_URL"));
    }

    @Test
    void movingABrokerToAMissingClusterDeletesItsOldLocation(@TempDir Path dir) throws Exception
    {
        InMemoryDirectory directory = container(dir,
            "[/mq/brokers/M1 MQ_BROKER 100]",
            "BROKER_NAME = M1",
            "BROKER_ROUTING_PARAMETERS.ROUTING_NODE_NAME = MNode",
            "CONFIG_ELEMENT_REFERENCES = {}",
            "[/_MQRuntime/location/MNode/M1/primary MQ_RUNTIME_LOCATION 100]",
            "BROKER_CONFIG_ELEMENT_REF = /mq/brokers/M1",
            "PRIVATE_HOSTNAME = hostA");

        IDirElement broker = directory.getElement("/mq/brokers/M1", true);
        ((IAttributeSet) broker.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES")).setReferenceAttribute("CLUSTER_CONFIG_ELEMENT_REF", new Reference("/mq/clusters/Missing"));
        directory.setElement(broker, true);
        assertFalse(directory.elementExists("/_MQRuntime/location/MNode/M1/primary"));
    }

    /** A container with the dynamic host trigger over a directory that holds these elements. */
    static InMemoryDirectory container(Path dir, String... elements) throws Exception
    {
        Path file = dir.resolve("domain.conf");
        Files.writeString(file, String.join("\n", "[container]", "triggers = com.bradetec.mq.dstriggers.DynamicHostTrigger", "[directory /_MFContext]",
            String.join("\n", elements), ""));
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        new Container(new ConfigFile(file.toFile()), directory);
        return directory;
    }
}
