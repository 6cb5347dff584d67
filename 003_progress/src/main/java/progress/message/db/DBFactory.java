/*
 * Builds the broker's store objects from configuration. createBrokerDb accepts only the embedded
 * store type, read either from Config or from a Properties set, and builds a PSEBrokerDb from the
 * connect string and broker name. Any other type raises EAssertFailure. createDupDetectDb returns
 * the existing broker Db when no indexed table name is set. Otherwise it builds a JDBCDatabase
 * through createJDBCDatabase and binds it to that table and a DbSchemaDD schema.
 * createJDBCDatabase needs a properties file path and turns file errors into EDatabaseException
 * with text from prAccessor.
 */
package progress.message.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import progress.message.broker.Config;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbsc.sql.DbSchemaDD;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Holds only static methods and no state, so calls may come in any order, except that
 * createDupDetectDb may need a broker Db made first.
 */
public class DBFactory
{
    /** Create database object from broker configuration info */
    public static Db createBrokerDb()
        throws EDatabaseException
    {
        Db db = null;

        // Get info out of Config
        String DATABASE_STORE_TYPE = Config.DATABASE_STORE_TYPE;

        // The debug guard keeps the string concatenation from running when global debugging is
        // off.
        if ( DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("DBFactory", "createBrokerDb()"
                        + "; dbtype = " + DATABASE_STORE_TYPE);

        // Only the embedded store type is supported
        if (DATABASE_STORE_TYPE.equalsIgnoreCase(Config.DATABASE_STORE_TYPE_EMBEDDED) )
        {
            // create and return PSE db object
            db = new PSEBrokerDb(Config.MQSTORE_DB_CONNECT, Config.BROKER_NAME, "TxnIndices");

            if ( DebugState.GLOBAL_DEBUG_ON)
                DebugObject.class_debug("DBFactory", "createBrokerDb()"
                        + "; created " + db);

            return db;
        }
        else
        {
            // The type is compared without regard to case, so "embedded" passes and any other
            // value, such as "jdbc", ends here.
            throw new EAssertFailure("Cannot initialize BrokerDb; DatabaseStoreType"
                    + " must be Embedded; type " + DATABASE_STORE_TYPE + " is not supported");
        }
    }

    /** Create database object from broker configuration info */
    public static Db createBrokerDb(Properties props)
        throws EDatabaseException
    {
        Db db = null;

        // Get info out of props
        String DATABASE_STORE_TYPE = props.getProperty("DATABASE_STORE_TYPE");
        // BROKER_NAME is not checked here and is passed on as null if absent.
        String BROKER_NAME = props.getProperty("BROKER_NAME");

        if ( DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("DBFactory", "createBrokerDb(props)"
                        + "; dbtype = " + DATABASE_STORE_TYPE);

        // The type property must be present, since the comparison is called on it; the literal is
        // matched ignoring case, so "EMBEDDED" is accepted.
        if (!DATABASE_STORE_TYPE.equalsIgnoreCase("Embedded") )
        {
            throw new EAssertFailure("Cannot initialize BrokerDb; DatabaseStoreType"
                    + " must be Embedded; type " + DATABASE_STORE_TYPE + " is not supported");
        }

        // The connect string is read only after the type check, so a rejected type never reaches
        // this lookup.
        String MQSTORE_DB_CONNECT = props.getProperty("MQSTORE_DB_CONNECT");

        // create and return PSE db object
        db = new PSEBrokerDb(MQSTORE_DB_CONNECT, BROKER_NAME, "TxnIndices");

        if ( DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("DBFactory", "createBrokerDb(props)"
                        + "; created " + db);

        return db;
    }

    /**
     * Decides where duplicate-detection data lives, keyed on INDEXED_TXN_TABLE_NAME.
     */
    public static Db createDupDetectDb(Properties props, Db brokerDb)
        throws EDatabaseException
    {
        String ddObjectName = props.getProperty("INDEXED_TXN_TABLE_NAME");

        Db db;

        // A missing or whitespace-only name, such as " ", means the table sits in the broker Db,
        // which is returned as is instead of a new object.
        if ( (ddObjectName == null)|| ddObjectName.trim().equals("") )
        {
            // In that case the broker Db must already exist; passing null throws.
            if (brokerDb == null)
                throw new EAssertFailure("DupDetect table is in basic db; create brokerDb first");

            if ( DebugState.GLOBAL_DEBUG_ON)
                DebugObject.class_debug("DBFactory", "createDupDetectDb(props, brokerDb)"
                        + "; returning brokerdb " + brokerDb + " ddname= " + brokerDb.getDDName());

            return brokerDb;
        }
        else
        {
            String dbConnect = props.getProperty("INDEXED_TXN_DB_CONNECT");
            String jdbcDriver = props.getProperty("INDEXED_TXN_JDBC_DRIVER");
            String dbProperties = props.getProperty("INDEXED_TXN_DB_PROPERTIES");
            // Properties rejects null values, so these empty-string defaults keep the put calls
            // below from failing when user or password is absent.
            String user = props.getProperty("INDEXED_TXN_DB_USER", "");
            String passwd = props.getProperty("INDEXED_TXN_DB_PASSWORD", "");
            Properties connectInfo = new Properties();

            connectInfo.put("user", user);
            connectInfo.put("password", passwd);

            // use this same JDBCDatabase class
            JDBCDatabase jdb = DBFactory.createJDBCDatabase(dbConnect, "", connectInfo, jdbcDriver, dbProperties);

            // Table name and schema are both set from the same ddObjectName before the object is
            // returned.
            jdb.setDupDetectTableName(ddObjectName);
            jdb.setSchemaDef(new DbSchemaDD( jdb, ddObjectName));

            db = jdb;

            if ( DebugState.GLOBAL_DEBUG_ON)
                DebugObject.class_debug("DBFactory", "createDupDetectDb(props)"
                        + "; created " + db + " ddname= " + db.getDDName());

            return db;
        }
    }

    /**
     * Loads the file named by dbpropfile into a Properties set and passes it, with the URL,
     * instance, connect info and driver, to a new JDBCDatabase. A null path fails with the
     * not-found message formatted with an empty name.
     */
    public static JDBCDatabase createJDBCDatabase(String url,
                                                  String brokerInstance,
                                                  Properties connectInfo,
                                                  String driver,
                                                  String dbpropfile)
        throws EDatabaseException
    {
    //
    // This method creates a JDBC database.
    //
        Properties  p = new Properties();

        if( dbpropfile != null )
        {
            try
            {
                FileInputStream     fis = new FileInputStream(dbpropfile);

                // A missing file and other read errors map to different message keys; both put the
                // path in as argument {0}.
                p.load( fis );
            }
            catch( FileNotFoundException e )
            {
                Object[] parms = { dbpropfile };
                String msg = MessageFormat.format(prAccessor.getString("startupFailureDBProps"),parms);

                throw new EDatabaseException( msg );
            }

            catch( IOException e )
            {
                Object[] parms = { dbpropfile };
                String msg = MessageFormat.format( prAccessor.getString("startupFailureLoadDBProps"), parms);

                throw new EDatabaseException( msg );
            }

            JDBCDatabase    db = new JDBCDatabase( url, brokerInstance, connectInfo, driver, p );

            // Only a non-empty broker instance sets the version table name; null or "" leaves it
            // unset.
            if ((brokerInstance != null) && (brokerInstance.length()>0))
                db.setVersionTableName("BrokerDBVer");

            return db;
        }
        else
        {
            Object[] parms = { "" };
            String msg = MessageFormat.format(prAccessor.getString("startupFailureDBProps"),parms);

            throw new EDatabaseException(msg);
        }
    }

    /**
     * Returns true only when the Config connect path names an existing directory. A plain file or
     * a missing path gives false, and any exception thrown while checking is also turned into
     * false.
     */
    public static boolean isBrokerDbDirExists()
    {
        try
        {
            File f = new File(Config.MQSTORE_DB_CONNECT);
            if (!f.exists() || !f.isDirectory())
                return false;
            return true;
        }
        catch (Exception e) {}
        return false;
    }

}
