package com.bradetec.mq.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.jclient.QueueConnectionFactory;
import testutil.TestBroker;

class MFConfigAPIClientTest
{
    /**
     * The install path is a JVM-wide system property. Clearing it keeps later tests from seeing
     * this test's temp folder.
     */
    @AfterEach
    void clearInstallPath()
    {
        System.clearProperty(CfgConstants.SONIC_HOME);
    }

    @Test
    void theInstallersBrokerAndContainerAreStoredAndTheBrokerStartsFromTheBootFile(@TempDir Path home) throws Exception
    {
        int port = TestBroker.freePort();
        Files.createDirectories(home.resolve("config"));
        // Every setting comes from the properties file in config/. A free port is used so the
        // broker started below can bind it.
        Files.writeString(home.resolve("config").resolve(CfgConstants.CONFIG_PROPERTIES_FILE),
                          "DOMAIN_NAME=Domain1\nMANAGEMENT_CONNECTION_URL=tcp://localhost:2506\n"
                          + "USER_NAME=Administrator\nPASSWORD=Administrator\nCONTAINER_VIEWPATH=/Containers/Container3\n"
                          + "BROKER_VIEWPATH=/Brokers/Broker3\nTCP_ACCEPTOR_PORT=" + port + "\nCONTROL_NUMBER=none\n");
        System.setProperty(CfgConstants.SONIC_HOME, home.toString());

        // After cleanup() the boot file container.xml must be in the install folder.
        new MFConfigAPIClient().cleanup();

        String boot = Files.readString(home.resolve("container.xml"));
        assertTrue(boot.contains("CONTAINER_NAME = string:Container3"), boot);
        // The client is reached through this machine's host name, not localhost, on the configured
        // port.
        String url = "tcp://" + InetAddress.getLocalHost().getHostName() + ":" + port;
        try (TestBroker broker = TestBroker.start(home.resolve("container.xml").toFile(), url)) {
            new QueueConnectionFactory(broker.url, null, "test", "test").createQueueConnection().close();
        }
    }

}
