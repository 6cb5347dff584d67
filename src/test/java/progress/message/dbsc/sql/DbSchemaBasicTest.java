package progress.message.dbsc.sql;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.Mockito.mock;

import org.junit.jupiter.api.Test;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.dbsc.IStatusListener;

class DbSchemaBasicTest
{
    @Test
    void aSchemaWithoutDDTakesAStatusListener()
    {
        DbSchemaBasic schema = new DbSchemaBasic(mock(JDBCDatabase.class));
        assertDoesNotThrow(() -> schema.setStatusListener(mock(IStatusListener.class)));
    }
}
