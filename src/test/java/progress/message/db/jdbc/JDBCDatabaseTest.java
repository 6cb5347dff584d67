package progress.message.db.jdbc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class JDBCDatabaseTest
{
    @Test
    void databasePropertiesWithoutTheEmptyStringSettingKeepItsDefault() throws Exception
    {
        Properties dbprops = new Properties();
        // A database name but no empty-string setting, so m_dbsetEmptyString has to stay at its
        // default, true.
        dbprops.setProperty("DB_NAME", "PostgreSQL");
        // any class that loads stands in for the JDBC driver; nothing is connected here
        JDBCDatabase db = new JDBCDatabase("jdbc:dd", "", new Properties(), "java.lang.Object", dbprops);
        assertTrue(db.m_dbsetEmptyString);
    }
}
