package com.bradetec.mq.install;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MFConfigAPIClientTest
{
    @AfterEach
    void clearInstallPath()
    {
        System.clearProperty(CfgConstants.SONIC_HOME);
    }

    @Test
    void theInstallersBrokerAndContainerAreStoredAndTheBootFileWritten(@TempDir Path home) throws Exception
    {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config").resolve(CfgConstants.CONFIG_PROPERTIES_FILE),
                          "DOMAIN_NAME=Domain1\nMANAGEMENT_CONNECTION_URL=tcp://localhost:2506\n"
                          + "USER_NAME=Administrator\nPASSWORD=Administrator\nCONTAINER_VIEWPATH=/Containers/Container3\n"
                          + "BROKER_VIEWPATH=/Brokers/Broker3\nTCP_ACCEPTOR_PORT=2508\nCONTROL_NUMBER=none\n");
        System.setProperty(CfgConstants.SONIC_HOME, home.toString());

        new MFConfigAPIClient().cleanup();

        String boot = Files.readString(home.resolve("container.xml"));
        assertTrue(boot.contains("[/Brokers/Broker3/_Default MQ_BROKER"), boot);
        assertTrue(boot.contains("CONTAINER_NAME = string:Container3"), boot);
    }

}
