package progress.message.dbsc.pse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.odi.Database;
import com.odi.Session;
import com.odi.Transaction;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBCompactTest
{
    private static Database open(String path, boolean create)
    {
        Session.create(null, null, "compact-test").join();
        return create ? Database.create(path, 0, null) : Database.open(path, 0);
    }

    /** Compacting with the database's own directory as the working directory keeps its data. */
    @Test
    void compactInTheDatabaseDirectoryKeepsTheDatabase(@TempDir Path dir) throws Exception
    {
        String db = dir.resolve("ptp.odb").toString();
        Database d = open(db, true);
        Transaction t = Transaction.begin(0);
        d.createRoot("root", "kept");
        t.commit();
        d.close();
        Session.leave();

        new DBCompact(dir.toString(), (type, message) -> { }).compact(db, "ptp.odb");

        d = open(db, false);
        try {
            Transaction.begin(0);
            assertEquals("kept", d.getRoot("root"));
        } finally {
            d.close();
            Session.leave();
        }
    }
}
