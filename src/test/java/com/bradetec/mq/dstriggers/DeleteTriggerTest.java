package com.bradetec.mq.dstriggers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InMemoryDirectory;
import com.bradetec.mf.framework.agent.ConfigFile;
import com.bradetec.mf.framework.agent.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The directory triggers a container registers, run by deleting through the directory. */
class DeleteTriggerTest
{
    @Test
    void deletingAClusteredBrokerLeavesTheOtherMemberAndUndeploysIt(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("domain.conf");
        Files.writeString(file, String.join("\n",
            "[container]",
            "config = /mq/brokers/B1",
            "triggers = com.bradetec.mq.dstriggers.DeleteTrigger, com.bradetec.mq.dstriggers.DynamicHostTrigger",
            "[directory /_MFContext]",
            "[/mq/brokers/B1 MQ_BROKER 100]",
            "BROKER_NAME = B1",
            "CONFIG_ELEMENT_REFERENCES.CLUSTER_CONFIG_ELEMENT_REF = ref:/mq/clusters/C1",
            "[/mq/brokers/B2 MQ_BROKER 100]",
            "BROKER_NAME = B2",
            "CONFIG_ELEMENT_REFERENCES.CLUSTER_CONFIG_ELEMENT_REF = ref:/mq/clusters/C1",
            "[/mq/clusters/C1 MQ_CLUSTER 100]",
            "ROUTING_NODE_NAME = Node1",
            "CLUSTER_MEMBERS.B1 = ref:/mq/brokers/B1",
            "CLUSTER_MEMBERS.B2 = ref:/mq/brokers/B2",
            "[/containers/Container1 MF_CONTAINER 100]",
            "COMPONENTS.B1.CONFIG_REF = ref:/mq/brokers/B1",
            "COMPONENTS.B1.AUTO_START = bool:true",
            ""));
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        new Container(new ConfigFile(file.toFile()), directory);

        directory.deleteElement("/mq/brokers/B1", true);
        assertEquals("{B2=/mq/brokers/B2}", String.valueOf(set(directory, "/mq/clusters/C1", "CLUSTER_MEMBERS")));
        assertEquals("{CLUSTER_CONFIG_ELEMENT_REF=/mq/clusters/C1}", String.valueOf(set(directory, "/mq/brokers/B2", "CONFIG_ELEMENT_REFERENCES")));
        assertEquals("{}", String.valueOf(set(directory, "/containers/Container1", "COMPONENTS")));
    }

    @Test
    void deletingALocationClearsTheReplicationAddressOfADynamicallyBoundBroker(@TempDir Path dir) throws Exception
    {
        InMemoryDirectory directory = DynamicHostTriggerTest.container(dir,
            "[/mq/brokers/D1 MQ_BROKER 100]",
            "BROKER_NAME = D1",
            "USE_DYNAMIC_HOST_BINDING = bool:true",
            "BROKER_ROUTING_PARAMETERS.ROUTING_NODE_NAME = DNode",
            "CONFIG_ELEMENT_REFERENCES.REPLICATION_CONNECTIONS_ELEMENT_REF = ref:/mq/brokers/D1/replication",
            "[/mq/brokers/D1/replication MQ_REPLICATION_CONNECTIONS 100]",
            "REPLICATION_CONNECTIONS.R1.PRIMARY_ADDR = hostA",
            "[/_MQRuntime/location/DNode/D1/primary MQ_RUNTIME_LOCATION 100]",
            "BROKER_CONFIG_ELEMENT_REF = /mq/brokers/D1",
            "PRIVATE_HOSTNAME = hostA");

        directory.deleteElement("/_MQRuntime/location/DNode/D1/primary", true);
        assertEquals("{PRIMARY_ADDR=}", String.valueOf(((IAttributeSet) set(directory, "/mq/brokers/D1/replication", "REPLICATION_CONNECTIONS").getAttribute("R1"))));
    }

    @Test
    void deleteTrigger85TakesADeletedBackupBrokerOutOfItsContainer(@TempDir Path dir) throws Exception
    {
        assertEquals("{}", String.valueOf(deleteBackupBroker(dir, new DeleteTrigger85(), "BK85")));
    }

    @Test
    void deleteTrigger80TakesADeletedBackupBrokerOutOfItsContainer(@TempDir Path dir) throws Exception
    {
        assertEquals("{}", String.valueOf(deleteBackupBroker(dir, new DeleteTrigger80(), "BK80")));
    }

    /**
     * Deletes a backup broker hosted by a container and runs the given trigger on it as the
     * directory does (only for the types it validates); returns the container's COMPONENTS.
     */
    private static IAttributeSet deleteBackupBroker(Path dir, IValidator trigger, String name) throws Exception
    {
        Path file = dir.resolve("domain.conf");
        Files.writeString(file, String.join("\n",
            "[container]",
            "[directory /_MFContext]",
            "[/mq/brokers/" + name + " MQ_BACKUPBROKER 100]",
            "BROKER_NAME = " + name,
            "[/containers/" + name + "Container MF_CONTAINER 100]",
            "COMPONENTS." + name + ".CONFIG_REF = ref:/mq/brokers/" + name,
            "COMPONENTS." + name + ".AUTO_START = bool:true",
            ""));
        InMemoryDirectory directory = InMemoryDirectory.getDirectory();
        new Container(new ConfigFile(file.toFile()), directory);

        IDirElement before = directory.getElement("/mq/brokers/" + name, false);
        directory.deleteElement("/mq/brokers/" + name, false);
        if (Arrays.asList(trigger.getElementTypesValidated()).contains(before.getIdentity().getType()))
        {
            trigger.onDelete(directory.getTriggerContext(), new IDirElement[] { before });
        }
        return set(directory, "/containers/" + name + "Container", "COMPONENTS");
    }

    private static IAttributeSet set(InMemoryDirectory directory, String element, String name)
    {
        return (IAttributeSet) directory.getElement(element, false).getAttributes().getAttribute(name);
    }
}
