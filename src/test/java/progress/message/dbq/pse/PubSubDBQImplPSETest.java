package progress.message.dbq.pse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.InitBrokerDatabase;
import progress.message.db.pse.PSEBrokerDb;
import testutil.Mains;

class PubSubDBQImplPSETest
{
    @Test
    void countFromAPositionLeavesOutThatPosition(@TempDir Path dir) throws Exception
    {
        // A minimal embedded-store ini; the create run makes the store under dir/store/Broker1,
        // which is opened below.
        Files.writeString(dir.resolve("db.ini"), "BROKER_NAME=Broker1\nDATABASE_STORE_TYPE=Embedded\n"
                          + "MQSTORE_DB_CONNECT=./store/Broker1\nLOG_PATH=./log\n");
        Mains.Result created = Mains.run(dir.toFile(), List.of(), InitBrokerDatabase.class, "create", "-ini", "db.ini");
        // The tool's output is the failure message when the exit code is not 0.
        assertEquals(0, created.exitCode, created.output);

        PSEBrokerDb db = new PSEBrokerDb(dir.resolve("store/Broker1").toString(), "Broker1", "TxnIndices");
        db.start();
        PubSubDBQImplPSE q = new PubSubDBQImplPSE(db);
        q.init();
        // The lock is held around every transactional call and released before closing.
        q.acquireLock();
        // Three records under 7 with ids 1 to 3, each passing 10, the value the size total below
        // adds up.
        for (long mid = 1; mid <= 3; mid++)
            q.addUndelMsgTx(7, mid, mid, false, null, null, 10, false, true, null);
        // the chunked restore passes the last id it read; that record was counted already
        BrokerDatabase.CountSizeUpdateInfo info = q.getCountSizeFromPosTx(7, 1, 3, 100);
        q.releaseLock();
        db.close();
        // From position 1 only ids 2 and 3 count: 2 records, 2 × 10 = 20.
        assertEquals(2, info.m_count);
        assertEquals(20, info.m_size);
    }
}
