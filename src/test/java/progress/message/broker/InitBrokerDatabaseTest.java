package progress.message.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.dbsc.pse.DbSchemaCheck;
import testutil.Mains;

class InitBrokerDatabaseTest
{
    @Test
    void aStoreIsCreatedOnceAndPassesTheSchemaCheck(@TempDir Path dir) throws Exception
    {
        // The store and log paths are relative, so they land under dir, the working directory
        // handed to Mains.run.
        Files.writeString(dir.resolve("db.ini"), "BROKER_NAME=Broker1\nDATABASE_STORE_TYPE=Embedded\n"
                          + "MQSTORE_DB_CONNECT=./store/Broker1\nLOG_PATH=./log\n");

        Mains.Result created = Mains.run(dir.toFile(), List.of(), InitBrokerDatabase.class, "create", "-ini", "db.ini");
        assertEquals(0, created.exitCode, created.output);
        // A created store has a ptp directory under the configured store path.
        assertTrue(Files.isDirectory(dir.resolve("store/Broker1/ptp")), created.output);

        // A second create over the existing store must be refused with exit code 1 and an "already
        // exist" message.
        Mains.Result again = Mains.run(dir.toFile(), List.of(), InitBrokerDatabase.class, "create", "-ini", "db.ini");
        assertEquals(1, again.exitCode);
        assertTrue(again.output.contains("already exist"), again.output);

        // The schema check is pointed at the same store directory and broker name that the ini
        // used.
        Mains.Result check = Mains.run(dir.toFile(), List.of(), DbSchemaCheck.class, "-dbDir", "store/Broker1", "-brokerName", "Broker1");
        assertEquals(0, check.exitCode, check.output);
        assertTrue(check.output.contains("Completed Checking Reg Schema"), check.output);
    }
}
