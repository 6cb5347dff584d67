/*
 * Implements the broker's database layer on top of a JDBC driver, with schema and version-table
 * work done by building SQL text. The constructor reads database constants and type names from a
 * Properties set, applies settings for particular drivers, and loads the driver class. start()
 * opens one autocommit internal connection. Most operations take that connection with
 * acquireInternalConnection() and hand it back with releaseInternalConnection() in a finally
 * block, so they run one at a time. Dialect-specific SQL is chosen by substring matches on
 * DB_NAME. The expected order is: construct, set the version and duplicate-detect table names,
 * start, use, then close and finally onShutdown.
 */
package progress.message.db.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.dbsc.ISchemaDef;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Db implementation backed by a JDBC driver.
 */

@SuppressWarnings("unchecked")
public final class JDBCDatabase extends Db { 

    /**
     * Vendor error code that createIndex treats as "index already exists" and does not report. It
     * is checked only when the driver class name contains "oracle".
     */
    private static final int ORACLE_ALREADY_INDEXED = 1408;
    private static final String TRUE = "true";
    private static final String ZERO_STR = "0";
    private static final String HUNDRED_STR = "100";
    private static final String STORAGE_PAGE_SIZE = "16384";
    private static final String SYBASE_11 = "Sybase 11";
    private static final String MS_SQL_SERVER = "MS SQL Server";
    /**
     * Driver class names in these constants are compared with m_driver by exact equals. The
     * property names and values beside them go into JVM System properties or into m_connectInfo
     * before the driver is loaded.
     */
    private static final String COM_IBM_DB_2_J_JDBC_DB_2_J_DRIVER = "com.ibm.db2j.jdbc.DB2jDriver";
    private static final String DB_2_J_DATABASE_FORCE_DATABASE_LOCK = "db2j.database.forceDatabaseLock";
    private static final String DB_2_J_LANGUAGE_STATEMENT_CACHE_SIZE = "db2j.language.statementCacheSize";
    private static final String DB_2_J_LANGUAGE_BULK_FETCH_DEFAULT = "db2j.language.bulkFetchDefault";
    private static final String DB_2_J_STORAGE_PAGE_SIZE = "db2j.storage.pageSize";
    private static final String DB_2_J_INFOLOG_APPEND = "db2j.infolog.append";
    private static final String COM_BORLAND_DATASTORE_JDBC_DATA_STORE_DRIVER = "com.borland.datastore.jdbc.DataStoreDriver";
    private static final String LOCK_WAIT_TIME = "lockWaitTime";
    private static final String LOCK_WAIT_TIME_VALUE = "300000";
    private static final String MAX_ROW_LOCKS = "maxRowLocks";
    private static final String COM_MICROSOFT_JDBC_SQLSERVER_SQLSERVER_DRIVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
    private static final String SELECT_METHOD = "SelectMethod";
    private static final String CURSOR = "cursor";
    
    /**
     * Keyed and valued by the Connection itself. Every connection opened by newConnection is put
     * here, including the internal one, so that close() can close them all.
     */
    Hashtable		    m_jdbcConns = new Hashtable();   // Database connections
    /**
     * Single connection shared by most methods. It is set by start() and used only between
     * acquireInternalConnection and releaseInternalConnection.
     */
    private Connection      m_internalConn;        // shared internal database connection
    /**
     * Serialises use of m_internalConn. Every acquire must be matched by exactly one release,
     * which the methods below do in finally blocks or through closeS.
     */
    private SyncLock        m_connLock = new SyncLock();    // locks the m_internalConn variable        
    public String m_url;                      // JDBC URL
    public String m_driver;
    public Properties m_connectInfo;
    
    /**
     * Filled by configConstants from dbprops. DB_NAME is searched by substring to pick dialect
     * behaviour. The three error strings are compared with SQLState values, and for JDataStore
     * also with the message text.
     */
    public String DB_NAME;
    public String DB_DATE;
    public String DB_TIME;
    public Boolean DB_SETBYTES;
    public String DB_TABLE_NOT_FOUND;
    public String DB_UNIQUE_CONSTRAINT_ERROR;
    public String DB_DUPLICATE_KEY_ERROR;
    public Boolean DB_SET_EMPTYSTRING;

    private String  m_versionTableName;
    private String  m_dupDetectTableName;
    private ISchemaDef m_schemaDef;
    /**
     * Prepared once by initPingDatabase on the internal connection, then reused by every
     * pingDatabase call.
     */
    private PreparedStatement m_pingDatabase;

    /**
     * Static, so all instances in the JVM share this lock and the two shutdown flags below.
     */
    private static Object m_syncObj = new Object();
    /**
     * Set by configDatabases when an embedded engine's driver is configured, and cleared by
     * onShutdown after it sends that engine's shutdown request.
     */
    private static boolean m_cloudscapeShutdownRequired=false;
    private static boolean m_db2jShutdownRequired=false;
    private static final String COM_CLOUDSCAPE_CORE_JDBCDRIVER = "COM.cloudscape.core.JDBCDriver";
    private static final String CLOUDSCAPE_DATABASE_FORCE_DATABASE_LOCK =
        "cloudscape.database.forceDatabaseLock";
    private static final String CLOUDSCAPE_LANGUAGE_STATEMENT_CACHE_SIZE =
        "cloudscape.language.statementCacheSize";

    /**
     * Guards start() so that a second call before close() does not open another internal
     * connection.
     */
    boolean m_started = false;
    private TypeMapping m_types;
    /**
     * Volatile because handleSQLException may read it on a thread other than the one that ran
     * close(). Once set, SQL errors are no longer printed.
     */
    private volatile boolean m_closed = false;
    /**
     * Per-dialect switches, true by default. The constructor overwrites m_dbsetbytes and possibly
     * m_dbsetEmptyString from dbprops, and clears m_dbsettstamp and m_dbsetnull for Sybase 11 and
     * MS SQL Server.
     */
    public boolean m_dbsetbytes = true;
    public boolean m_dbsettstamp = true;
    public boolean m_dbsetnull = true;
    public boolean m_dbdatenull = true;
    public boolean m_dbsetEmptyString = true;
    public Timestamp m_null_timestamp = null;
    public Date m_null_date = null;
    /**
     * Verbose trace switch, separate from the inherited DEBUG. It is set from the debug flags in
     * the constructor.
     */
    boolean DEBUG1 = false;

    /**
     * Validates the connection parameters, reads the database constants
     * and registers the JDBC driver.
     */
    public JDBCDatabase(String url, // jdbc url, whatever it is.
                        String brokerInstance,
                        Properties connectInfo, // user, password
                        String driver,
                        Properties dbprops
                        )
        throws EDatabaseException {
		
	// The broker instance name goes to Db. The inherited debugFlags used on the next lines are
	// read only after this call.
	super(brokerInstance);
				
        if (DebugState.GLOBAL_DEBUG_ON) debugName("JDBCDatabase " + 
                                                  driver);
                        
        // Bit 0x40 of the inherited debugFlags enables DEBUG1. It is set before configConstants
        // runs, so that method's trace output can print.
        DEBUG1 = ( ( debugFlags & 0x40 ) > 0 );
        
        if (DEBUG1) debug("driver is: " + driver);                        
        if (DEBUG1) debug("url is: " + url);
                
        // set privates
        m_url = url;
        m_connectInfo = connectInfo;
        m_driver = driver;
        
        // Only the URL is trimmed before the empty test. A URL of blanks fails here, but a driver
        // name of blanks passes and fails later in Class.forName.
        if (m_url == null || m_url.trim().isEmpty() || m_driver == null || m_driver.isEmpty()) {
            throw (new EDatabaseException(prAccessor.getString("INVALID_DB_PARAMS"))); 
        }        
        
        // Must run before any DB_* field is read, because the lines below rely on them.
        configConstants(dbprops);

        // configConstants leaves DB_SET_EMPTYSTRING null if it was not present in dbprops, and
        // the default of true is kept in that case. DB_NAME must be present, since the checks
        // below call contains on it.
        if (DB_SET_EMPTYSTRING != null)
            m_dbsetEmptyString = DB_SET_EMPTYSTRING;                
        // Unboxes DB_SETBYTES, which configConstants never leaves null. Boolean.valueOf of a
        // missing property gives false, so an absent DB_SETBYTES turns setBytes off rather than
        // keeping the default true.
        m_dbsetbytes = DB_SETBYTES;
        // TypeMapping looks up the same dbprops using the decimal java.sql.Types codes as keys.
        m_types = new TypeMapping(dbprops);


        // Sybase 11 gets both timestamp setting and null setting disabled. MS SQL Server, checked
        // next, loses only null setting.
        if ((DB_NAME.contains(SYBASE_11))) {
            m_dbsettstamp = false;
            m_dbsetnull = false;
        }
        
        if (DB_NAME.contains(MS_SQL_SERVER)) 
            m_dbsetnull = false;
        
        // Both values come from the deprecated java.sql constructors, which take the year as an
        // offset from 1900 and the month counted from zero.
        if (!m_dbdatenull) {
            m_null_timestamp = new java.sql.Timestamp(1101, 11, 31, 0, 0, 0, 0);
            m_null_date = new java.sql.Date(1101, 11, 31);

            if (DEBUG1) debug("m_null_timestamp is: " + m_null_timestamp + " and m_null_date is: " + m_null_date);
        }
        // Runs last, so driver-specific properties are set and the driver is loaded only after the
        // parameters and constants have been read. A load failure surfaces as EDatabaseException.
        configDatabases();

    }
	/**
	 * Reads the database specific constants from the given properties.
	 */
	   
    private void configConstants(Properties dbprops) {
        
        // Each getProperty returns null for a missing key. DB_SET_EMPTYSTRING is assigned only
        // when present, so it stays null otherwise and the constructor keeps its default.
        DB_DATE = dbprops.getProperty("DB_DATE");
        DB_TIME = dbprops.getProperty("DB_TIME");
        DB_NAME = dbprops.getProperty("DB_NAME");
        DB_SETBYTES = Boolean.valueOf(dbprops.getProperty("DB_SETBYTES"));
        DB_TABLE_NOT_FOUND = dbprops.getProperty("DB_TABLE_NOT_FOUND");
        DB_UNIQUE_CONSTRAINT_ERROR = dbprops.getProperty("DB_UNIQUE_CONSTRAINT_ERROR");
        DB_DUPLICATE_KEY_ERROR = dbprops.getProperty("DB_DUPLICATE_KEY_ERROR");
        
        if ( dbprops.getProperty("DB_SET_EMPTYSTRING") != null ) 
            DB_SET_EMPTYSTRING = Boolean.valueOf(dbprops.getProperty("DB_SET_EMPTYSTRING"));
        
        if (DEBUG1) {
            debug("DB_DATE is: " + DB_DATE);
            debug("DB_TIME is: " + DB_TIME);
            debug("DB_NAME is: " + DB_NAME);
            debug("DB_SETBYTES is: " + DB_SETBYTES);
            debug("DB_TABLE_NOT_FOUND is: " + DB_TABLE_NOT_FOUND);
            debug("DB_UNIQUE_CONSTRAINT_ERROR is: " + DB_UNIQUE_CONSTRAINT_ERROR);
            debug("DB_DUPLICATE_KEY_ERROR is: " + DB_DUPLICATE_KEY_ERROR);
            debug("DB_SET_EMPTYSTRING is: " + DB_SET_EMPTYSTRING);
        }
    }
    
    /**
     * Adjusts the settings a given driver needs before the driver is loaded. Embedded engines get
     * JVM-wide System properties and a shutdown flag. Borland DataStore and the Microsoft driver
     * get extra entries in m_connectInfo, which newConnection passes to every getConnection call.
     */
    private void configDatabases() throws EDatabaseException {
        try {
            if (COM_CLOUDSCAPE_CORE_JDBCDRIVER.equals(m_driver)) {
                // System.getProperties returns the JVM's own property set, so these puts affect
                // every later use of that engine in the process, not just this instance.
                Properties properties = System.getProperties();
                
                properties.put(CLOUDSCAPE_DATABASE_FORCE_DATABASE_LOCK, TRUE);
                
                // disable the statement cache
                properties.put(CLOUDSCAPE_LANGUAGE_STATEMENT_CACHE_SIZE, ZERO_STR);
                
                m_cloudscapeShutdownRequired=true;
            }
            if (COM_IBM_DB_2_J_JDBC_DB_2_J_DRIVER.equals(m_driver)) {
                Properties p = System.getProperties();
                p.put(DB_2_J_DATABASE_FORCE_DATABASE_LOCK, TRUE);
                p.put(DB_2_J_LANGUAGE_STATEMENT_CACHE_SIZE, ZERO_STR);
                p.put(DB_2_J_LANGUAGE_BULK_FETCH_DEFAULT, HUNDRED_STR);
                p.put(DB_2_J_STORAGE_PAGE_SIZE, STORAGE_PAGE_SIZE);
                p.put(DB_2_J_INFOLOG_APPEND, TRUE);
                m_db2jShutdownRequired=true;
            }
            
            if (COM_BORLAND_DATASTORE_JDBC_DATA_STORE_DRIVER.equals(m_driver)) {
                m_connectInfo.put(LOCK_WAIT_TIME, LOCK_WAIT_TIME_VALUE);
                // Integer arithmetic example: with PTP size 200000, PS size 100000 and batch size
                // 500, this gives max(1000, 500) = 1000. The next line keeps max(1000, 500) =
                // 1000, and the line after that gives max(2000, 1024) = 2000.
                int maxLocks = Math.max(Config.PTP_DB_QUEUE_SIZE/2/100,
                            Config.PS_DB_QUEUE_SIZE/2/100);
                maxLocks = Math.max(maxLocks, Config.DB_COMMIT_BATCH_SIZE);
                // Doubles the largest figure but never goes below 1024 row locks. For instance,
                // all inputs at zero still give 1024.
                maxLocks = Math.max(maxLocks*2, 1024);
                m_connectInfo.put(MAX_ROW_LOCKS, String.valueOf(maxLocks));
                if (DEBUG1) debug("maxRowLocks="+maxLocks);
            }

            if (COM_MICROSOFT_JDBC_SQLSERVER_SQLSERVER_DRIVER.equals(m_driver)) {
                m_connectInfo.put(SELECT_METHOD, CURSOR);
            }

            // Loading the class runs the driver's static initializer, which by JDBC convention
            // registers it with DriverManager. The three reflection failures are wrapped in
            // EDatabaseException.
            Class.forName(m_driver).newInstance();
            if (DEBUG) debug("Constructed");

        } catch(ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw(new EDatabaseException(e));
        }
    }
    

    /**
     * Must be set before seemsConfigured, getDBVersionInfo, setDBVersionInfo or initPingDatabase.
     * Those methods either return false or throw EAssertFailure while the name is null.
     */
    public void setVersionTableName(String name) {
        m_versionTableName = name;
    }

    public void setDupDetectTableName(String name) {
	m_dupDetectTableName = name;
    }

    /**
     * Returns the name exactly as set, which is null if setDupDetectTableName was never called.
     */
    @Override
    public String getDDName() {
	return(m_dupDetectTableName);
    }

    public void setSchemaDef(ISchemaDef sch) {
        m_schemaDef = sch;
    }

    @Override
    public ISchemaDef getSchemaDef() {
        return(m_schemaDef);
    }
	    
    @Override
    public void start() throws EDatabaseException, EDatabaseNotExists {
		
        // m_started is set only after the connection opens and autocommit is enabled. If either
        // step fails, the exception propagates and start can be called again.
        if (!m_started) { // don't call twice without closing inbetween

            try {

                m_internalConn = newConnection();
                // With autocommit on, each statement run on the internal connection commits by
                // itself. For example, the delete and insert in setDBVersionInfo commit
                // separately.
                m_internalConn.setAutoCommit(true);
				
                m_started = true;

                if (DEBUG1) {
				
                    DatabaseMetaData dbinfo = m_internalConn.getMetaData();
                    debug("Database Product Name= " + dbinfo.getDatabaseProductName()); 
                    debug("Database Product Version= " + dbinfo.getDatabaseProductVersion());
                    debug("Driver Name= " + dbinfo.getDriverName()); 
                    debug("Driver Version= " + dbinfo.getDriverVersion());
                }
            } catch(SQLException e) {

                handleSQLException(e);
            }
        }
        return;
    }
	
    @Override
    public void createNewDb() throws EDatabaseException {}

    
    @Override
    public void close() throws EDatabaseException {
	
        // Set first, so errors raised from here on by handleSQLException are not printed.
        m_closed = true;
        Enumeration conns = m_jdbcConns.elements();

        while (conns.hasMoreElements()) {

            Connection conn = (Connection)conns.nextElement();

            try {            
                // Close errors are ignored so that one failing connection does not stop the others
                // from being closed. The internal connection is among them, because newConnection
                // registered it.
                conn.close();
            } catch (SQLException sqle) {
                
                // Ignore
            }
        }
        
        // Cleared so that a later start() opens a fresh internal connection.
        m_started = false;
        if (DEBUG) debug("Close completed");
    }
    
    @Override
    public void onShutdown() {
    	// Shared static lock and flags: whichever instance calls first sends the request and
    	// clears the flag. The request goes out only if this instance's own driver matches, but
    	// the flag is cleared either way, and any SQLException from the shutdown URL is ignored.
    	synchronized (m_syncObj) {
	        if (m_cloudscapeShutdownRequired) {
	            try {
	                if (COM_CLOUDSCAPE_CORE_JDBCDRIVER.equals(m_driver)) 
	                   DriverManager.getConnection("jdbc:cloudscape:;shutdown=true");
	            } catch (SQLException sqle2) {
	                // ignore
	            }
	            m_cloudscapeShutdownRequired=false;
	        }
	        if (m_db2jShutdownRequired) {
	            try {
	                if (COM_IBM_DB_2_J_JDBC_DB_2_J_DRIVER.equals(m_driver)) 
	                   DriverManager.getConnection("jdbc:db2j:;shutdown=true");
	            } catch (SQLException sqle2) {
	                // ignore
	            }
	            m_db2jShutdownRequired=false;
	        }
    	}
    }
    
    /**
     * Builds "create table NAME (c1 t1 extra1, c2 t2)" from the Vector. Each element must be a
     * ColumnDef made by makeColumnDef, or the cast fails. The name length is checked first and may
     * raise EBrokerNameTooLong before any SQL runs.
     */
    public void createTable(String tableNameSuffix , Vector cols)
        throws EBrokerNameTooLong, EDatabaseException {
		
        checkDBObjNameLength(tableNameSuffix);
		
        StringBuffer stmt = new StringBuffer("create table " + table(tableNameSuffix));
        stmt.append(" (");
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0)
                stmt.append(", ");
			
            ColumnDef col = (ColumnDef)cols.elementAt(i);
            appendColumnData(stmt, col);
        }
        stmt.append(')');
        // closeS in the finally block both closes the statement (when it was prepared) and
        // releases the internal connection taken here.
        Connection con = acquireInternalConnection();		
        PreparedStatement s = null;
        try {
            String query = stmt.toString();
            
            if (DEBUG) debug("stmt.toString() is: " +  query);
            s = prepareStatement(con, query);
            s.executeUpdate();

        } catch (SQLException e) {            
            handleSQLException(e);
        } finally {
            closeS(s);
        }
    }
	
    /**
     * Errors are swallowed, for example when the table does not exist, and are printed only when
     * DEBUG is on. The caller cannot tell whether the drop happened.
     */
    public void dropTable(String tableNameSuffix) {

        Connection con = acquireInternalConnection();
        try {
            String dropStmt = "drop table " + table(tableNameSuffix);
            PreparedStatement s = prepareStatement(con, dropStmt);
            if (DEBUG) debug("dropTable stmt is: " + dropStmt);
            s.executeUpdate();
            s.close();
        } catch (SQLException e) {		    
            if (DEBUG) showSQLExceptions(e);
        } finally {
            releaseInternalConnection();
        }
    }

	
    /**
     * Applies each element of mods in order as its own ALTER TABLE. Elements may be ColumnDef
     * (add), ColumnMod (change) or ColumnDrop (drop). The first SQL failure stops the loop, and
     * earlier changes stay committed because the internal connection is in autocommit mode.
     */
    public void alterTable(String tableNameSuffix, Vector mods) throws EDatabaseException {

        Connection con = acquireInternalConnection();
		
        try {
            for (int i = 0; i < mods.size(); i++) {
                Object mod = mods.elementAt(i);
                String stmt = null;
                String pkName = null;
                String colname = null;		

                // For SQL Server a primary key on the column is dropped before the column is
                // altered, and it is added back under the same constraint name after the alter
                // statement has run, whether or not it succeeds.
                if (mod instanceof ColumnMod && DB_NAME.indexOf(MS_SQL_SERVER) != -1) {
                    ColumnMod colmod = (ColumnMod)mod;
                    if (colmod.m_primaryKey) {
                        pkName = dropPKConstraintMSSQLSrv(table(tableNameSuffix), colmod.m_name);
                        colname = colmod.m_name;
                    }
                }

                // Dialect is chosen by DB_NAME substring. Any other database throws the unchecked
                // EAssertFailure from inside the loop, and the finally block still releases the
                // connection.
                if (DB_NAME.indexOf("Cloudscape") != -1)
                    stmt = constructAlterTableStmtCloudscape(table(tableNameSuffix), mod);
                else if (DB_NAME.indexOf(MS_SQL_SERVER) != -1)
                    stmt = constructAlterTableStmtMSSQLSrv(table(tableNameSuffix), mod);
                else if (DB_NAME.indexOf("Oracle") != -1)
                    stmt = constructAlterTableStmtOracle(table(tableNameSuffix), mod);
                else
                    throw(new EAssertFailure("alterTable not implemented for " + DB_NAME));

                PreparedStatement s = prepareStatement(con, stmt);
                if (DEBUG) debug("alterTable: stmt is: " +  stmt);
                try {
                    s.executeUpdate();
                } catch (SQLException e) {
                    // pkName is non-null only on the SQL Server path, so the dropped primary key
                    // is restored before the original error is rethrown.
                    if (pkName != null)
                        addPKConstraintMSSQLSrv(table(tableNameSuffix), colname, pkName);
                    throw e;
                }
                s.close();
                if (DB_NAME.indexOf(MS_SQL_SERVER) != -1 && 
                    pkName != null) {
                    addPKConstraintMSSQLSrv(table(tableNameSuffix), colname, pkName);
                }
            }			
        } catch (SQLException e) {            
            handleSQLException(e);
        } finally {
            releaseInternalConnection();
        }
    }
	
    /**
     * Tests for a table by running a count query, because a query on a missing table fails.
     * Success means true. A table-not-found error means false. Any other SQL error becomes
     * EDatabaseException. Calling before start() throws EAssertFailure.
     */
    public boolean existsTable(String tableNameSuffix) throws EDatabaseException {

        if (! m_started)
            throw new EAssertFailure("Database has not been started " + m_url);

        String query = new String("select count(*) from " + table(tableNameSuffix));

        boolean result = false;
		
        Connection con = acquireInternalConnection();
		
        try {
            PreparedStatement s = prepareStatement(con, query);
            // The result rows are not read; only whether the query executes matters.
            ResultSet r = s.executeQuery();
            r.close();
            s.close();
            result = true;
        } catch (SQLException e) {

            if (DEBUG) {
                showSQLExceptions(e);
                debug("DB_TABLE_NOT_FOUND = " + DB_TABLE_NOT_FOUND + " sqlState= " + e.getSQLState());
            }
            // The error is recognised by comparing against the configured DB_TABLE_NOT_FOUND
            // value, as described in isTableNotFoundException.
            if (isTableNotFoundException(e)) {
                result = false;		
            } else {
                handleSQLException(e);
            }
        } finally {
            releaseInternalConnection();
        }
        if (DEBUG) debug("existsTable " + tableNameSuffix + " returning " + result);
        return result;		
    }

    @Override
    public boolean seemsConfigured()
        throws EDatabaseException {
		
        // Returns false without touching the database if no version table name has been set.
        return checkExists(m_versionTableName);
    }

    @Override
    public boolean seemsConfiguredDD()
        throws EDatabaseException {

        return(checkExists(m_dupDetectTableName));
    }

    /**
     * A null name short-circuits to false. Otherwise the answer comes from existsTable, which
     * needs start() to have been called.
     */
    private boolean checkExists(String tableName)
        throws EDatabaseException {
		
        if (tableName == null) {
            return(false);
        }
		
        return existsTable(tableName);

    }

    public boolean createIndex(String indexNameSuffix,
                               String tableNameSuffix,
                               String columnName1,
                               String columnName2)
        throws EDatabaseException {

        String[] cols = null;				   
				   
        // Only an empty string selects a one-column index. A null columnName2 takes the two-column
        // branch and ends up in the SQL text as "null".
        if ("".equals(columnName2)) {

            cols = new String[1];
            cols[0] = columnName1;
        }
        else {				   

            cols = new String[2];
            cols[0] = columnName1;
            cols[1] = columnName2;
        }
        return createIndex(indexNameSuffix, tableNameSuffix, cols, false);
    }

    public boolean createIndex(String indexNameSuffix, String tableNameSuffix, String[] columnNames) throws EDatabaseException {
        return createIndex(indexNameSuffix, tableNameSuffix, columnNames, false);
    }
	
	
    /**
     * Example: ("i", "t", {"a", "b"}, true) gives "create unique index ... on ... (a, b)", using
     * the names produced by table(). Returns true when created, false only for the Oracle
     * already-indexed case, and otherwise throws through handleSQLException.
     */
    public boolean createIndex(String indexNameSuffix, String tableNameSuffix, String[] columnNames, boolean unique)
        throws EDatabaseException {
		
        String stmt = null;		
        StringBuffer indexComps = new StringBuffer();
        String s_unique = " ";
        if (unique)
            s_unique = "unique ";
		
        boolean created = false;

        for (int i = 0; i < columnNames.length; i++) {
			
            if (i > 0)
                indexComps.append(", ");

            indexComps.append(columnNames[i]);
        }
		
        stmt = "create " + s_unique + "index" + " " + table(indexNameSuffix) + " on " + table(tableNameSuffix) + " (" + indexComps.toString() + ")";
        if (DEBUG) debug("createIndex stmt is: " + stmt);
        Connection con = acquireInternalConnection();
        PreparedStatement s = null;
        try {
            s = prepareStatement(con, stmt);
            s.executeUpdate();
            created = true;
        }
        catch (SQLException e) {
            
            // The driver test is case-sensitive on the class name, and the error code is the
            // vendor code, not the SQLState.
            if (m_driver.indexOf("oracle") != -1 && e.getErrorCode() == ORACLE_ALREADY_INDEXED) {
                // already indexed, do nothing
            } else {
                handleSQLException(e);
            }
        } finally {
            closeS(s);
        }
        return created;
    }

    /**
     * Releases the internal connection even when s is null, so callers must already hold it. Every
     * path through createTable and createIndex therefore releases exactly once.
     */
    private void closeS(PreparedStatement s) {
        if (s != null)
            try { s.close();
            } catch (SQLException ex) {}
        releaseInternalConnection();
    }
	
    /**
     * SQL Server needs the table-qualified form "drop index TABLE.INDEX"; other dialects use "drop
     * index INDEX". Errors are swallowed as in dropTable.
     */
    public void dropIndex(String indexSuffix, String tableSuffix) {

        String indexName = table(indexSuffix);
        String stmt = null;
        if (DB_NAME.indexOf(MS_SQL_SERVER) != -1)
            stmt = "drop index " + table(tableSuffix) + "." + indexName;
        else
            stmt = "drop index " + indexName;

        if (DEBUG) debug("dropIndex stmt is: " + stmt);

        Connection con = acquireInternalConnection();
        try {

            PreparedStatement s = prepareStatement(con, stmt);
            s.executeUpdate();
            s.close();

        } catch (SQLException e) {
            if (DEBUG) showSQLExceptions(e);
        } finally {
            releaseInternalConnection();
        } 
    }
		

    @Override
    protected DBVersionInfo getDBVersionInfo()
        throws EDatabaseException
    {
        // Requires setVersionTableName first; otherwise throws the unchecked EAssertFailure.
        if (m_versionTableName == null) {
		
            throw new EAssertFailure("getDBVersionInfo: No version table configured for Db");
        }
        return getDBVersionInfo(m_versionTableName);
    }

    /**
     * Returns a DBVersionInfo whose version string is the "NONE" resource when the table is
     * missing or empty. Otherwise it reads the first row in either the current six-column layout
     * or the older four-column layout.
     */
    private DBVersionInfo getDBVersionInfo(String tablename)
        throws EDatabaseException {
		
        DBVersionInfo versObj = new DBVersionInfo();
        versObj.m_version_in_database = prAccessor.getString("NONE");

        Connection con = acquireInternalConnection();
        try {
            boolean pre20005 = false;
            int colNum = 0;
            // A missing table is not an error here. The defaults set above are returned unchanged.
            if (existsTable(tablename)) {
                PreparedStatement stmt
                    = prepareStatement(con, "select AbsDBVersion, BuildNumber, ReleaseName, "
                                       + "MajorVersion, MinorVersion, RelDBVersion from " + table(tablename));

                // If the current column layout cannot be read, fall back to the pre-20005 layout.
                ResultSet rs = null;
                try {
                    rs = stmt.executeQuery();                                
                }
                catch (SQLException e) {
                    pre20005 = true;                                
                }

                // On the fallback path a new statement is prepared for the older layout, so only
                // the four older columns are read, in the order major, minor, relative, absolute.
                if (pre20005) {
                    stmt.close();
                    stmt = prepareStatement(con, "select MajorVersion, MinorVersion, RelDBVersion, AbsDBVersion from " + table(tablename));
                    rs = stmt.executeQuery();
                }
                // Old layout, column by column: major=1, minor=2, rel=3 (configVersObjVersions
                // returns 4), then absolute=4. New layout: absolute=1, build=2, release name=3,
                // then major=4, minor=5, rel=6. Only the first row is read.
                if (rs.next()) {
                    colNum = 1;
                    if (pre20005) {
                        colNum = configVersObjVersions(colNum, rs, versObj);
                        // Old rows carry no release name, so the string is composed as, for
                        // example, "5.0.3" from major 5, minor 0, rel 3.
                        versObj.m_version_in_database =
                            versObj.m_major_version_in_database + "." +
                            versObj.m_minor_version_in_database + "." +
                            versObj.m_rel_tables_version_in_database;
                    }
                    versObj.m_abs_tables_version_in_database = rs.getInt(colNum++);

                    if (!pre20005) {                                
                        versObj.m_build_number_in_database = rs.getInt(colNum++);
                        versObj.m_release_name_in_database = rs.getString(colNum++);   
                        colNum = configVersObjVersions(colNum, rs, versObj);
                        versObj.m_version_in_database =
                            buildDbVersionString(versObj.m_release_name_in_database,
                                                 versObj.m_build_number_in_database);
                    }
                    if (DEBUG) debug("Absolute version of " + tablename + " in database is " + versObj.m_abs_tables_version_in_database);
                }
                rs.close();
                stmt.close();							   
            }
        } catch (SQLException e) {	    
            handleSQLException(e);
        } finally {
            releaseInternalConnection();									
        }    
        return versObj;
    }

    /**
     * Reads major, minor and relative version from three consecutive columns starting at
     * colNumParam, and returns the index of the next unread column.
     */
    private static int configVersObjVersions(int colNumParam, ResultSet rs, DBVersionInfo versObj) throws SQLException {
        int colNum = colNumParam;
        versObj.m_major_version_in_database = rs.getInt(colNum++);
        versObj.m_minor_version_in_database = rs.getInt(colNum++);
        versObj.m_rel_tables_version_in_database = rs.getInt(colNum++);
        return colNum;
    }

    @Override
    protected void setDBVersionInfo(DBVersionInfo vers)
        throws EDatabaseException {
	
        if (m_versionTableName == null) {
            throw new EAssertFailure("setDBVersionInfo: No version table configured for Db");
        }

        Connection con = acquireInternalConnection();
        try {

            // Clears every row first, so the table ends up holding only the single row inserted
            // below.
            PreparedStatement pstmt = prepareStatement(con,
                                                "delete from " + table(m_versionTableName));
            pstmt.executeUpdate();
            pstmt.close();
		
            // Values are positional, so the table's column order must be major, minor, relative,
            // absolute, build number, release name. That is not the order getDBVersionInfo selects
            // them in, but the select names its columns, so it does not depend on table order.
            pstmt = con.prepareStatement("insert into " + table(m_versionTableName) + " values(?, ?, ?, ?, ?, ?)");
		
            pstmt.setInt(1, vers.m_major_version_in_database);
            pstmt.setInt(2, vers.m_minor_version_in_database);
            pstmt.setInt(3, vers.m_rel_tables_version_in_database);		
            pstmt.setInt(4, vers.m_abs_tables_version_in_database);		
            pstmt.setInt(5, vers.m_build_number_in_database);
            pstmt.setString(6, vers.m_release_name_in_database);
		
            pstmt.executeUpdate();
            pstmt.close();

        }
        catch (SQLException e) {

            handleSQLException(e);

        } finally {
            releaseInternalConnection();             
        }
    }


    @Override
    public int getLatestSupportedDbVersion() {

        return 700000; 
    }

    /** These versions are upgradable. */
    @Override
    public boolean isUpgradable(int vers) {

        // 600001 is the only version number accepted as upgradable; every other value gives false.
        if (vers == 600001) return true;
        return false;
    }

   
    /**
     * If table contains primary key, drop it. If not, do nothing.
     */
	
    private String dropPKConstraintMSSQLSrv(String tableName, String columnName)
        throws  EDatabaseException{

        // Looks up primary-key metadata for tableName with null catalog and schema, then drops the
        // first constraint whose column matches columnName (ignoring case) and has a non-empty
        // name. Returns that name, so alterTable can add the key back. Returns null when no row
        // matches.
        Connection conn = acquireInternalConnection();
        String pkName = null;
        try {

            DatabaseMetaData dbmd = conn.getMetaData();
            // we need to assume that if there is a primary key, it will show up in this table
            ResultSet rs = dbmd.getPrimaryKeys(null, null, tableName);
				
            while (rs.next()) {
					
                // check that the primary key is associated with this column.				
					
                String colName = rs.getString("COLUMN_NAME");
					
                if (colName != null && colName.equalsIgnoreCase(columnName)) {
						
                    pkName = rs.getString("PK_NAME");
						
                    if (pkName != null && pkName.length() != 0) {					

                        String statement = "alter table " + tableName + " drop constraint " + pkName;
                        executeStatementAndClose(conn, statement);
                        // Returning from inside the try still runs the finally block, so the
                        // connection is released on this path too.
                        return pkName;
                    }
						
                }			
            }				
        }
        catch (SQLException se) {
            handleSQLException(se);
        } finally {
            releaseInternalConnection();
        }				

        return pkName;
    }

    /**
     * Prepares the ping query once, against the version table, so that pingDatabase never builds a
     * statement on demand. Requires the version table name to be set.
     */
    @Override
    public void initPingDatabase()
        throws EDatabaseException {
		
        if (m_versionTableName == null) {

            throw new EAssertFailure("initPingDatabase: No version table configured for Db");
        }
        if (DEBUG) {
            debug("initPingDatabase called");
        }

        Connection con = acquireInternalConnection();
        try {
            m_pingDatabase = con.prepareStatement("select count(*) from " + table(m_versionTableName));
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } finally {
            releaseInternalConnection();			
        }	    
    }
	
    @Override
    public void pingDatabase()
        throws EDatabaseException {
		
        if (m_pingDatabase == null) {
		
            // Never make statement on demand.
            throw new EAssertFailure("Ping statement not prepared");
        }
        // The returned connection is not needed, because the statement already belongs to it.
        // Acquiring still keeps the ping from running at the same time as other users of the
        // internal connection.
        acquireInternalConnection();		

        try {
		
            ResultSet result = null;
            if (DEBUG) debug("pingDatabase called");
            result = m_pingDatabase.executeQuery();
            result.close();
        } catch (SQLException sqle) {
            handleSQLException(sqle);
        } finally {
            releaseInternalConnection();			
        }
    }
	
    @Override
    public boolean isRemoteDb() {
		
        // The two embedded engines and a Borland "dslocal" URL count as local; every other
        // combination is reported as remote.
        if (COM_CLOUDSCAPE_CORE_JDBCDRIVER.equals(m_driver)) return false;
        if (COM_IBM_DB_2_J_JDBC_DB_2_J_DRIVER.equals(m_driver)) return false;
        if (m_url.indexOf("jdbc:borland:dslocal") != -1) return false;
        return true;
    }

    /**
     * Adds a Primary Key constraint, for MS SQL Server only
     */
	
    private void addPKConstraintMSSQLSrv(String tableName, String columnName, String pkName)
        throws  EDatabaseException {
        Connection conn = acquireInternalConnection();
        try {

            // Example: ("T", "id", "PK_T") gives "alter table T add constraint PK_T PRIMARY KEY
            // (id)". It restores the key that dropPKConstraintMSSQLSrv removed, under the same
            // name.
            String statement = "alter table " + tableName + " add constraint " + pkName + " PRIMARY KEY (" + columnName + ")";
            executeStatementAndClose(conn, statement);
        } catch (SQLException se) {
            handleSQLException(se);
        } finally {
            releaseInternalConnection();
        }
    }
    /**
     * Runs one update or DDL statement and closes it. SQLExceptions pass to the caller, which
     * converts them with handleSQLException.
     */
    private void executeStatementAndClose(Connection conn, String statement) throws SQLException {
        if (DEBUG) debug(statement);
        PreparedStatement s = prepareStatement(conn, statement);
        s.executeUpdate();
        s.close();
    }


    /**
     * Each call opens a separate connection and registers it in m_jdbcConns, so close() will close
     * it. Other classes can call this to get connections beyond the shared internal one.
     */
    public Connection newConnection()
        throws EDatabaseException
    {
        if (DEBUG1) debug("Creating a database connection ...  to " +
                          DB_NAME + " " +
                          m_url);
		
        Connection conn = null;
        try {
            String localUrl = null;
            // This driver alone gets an extra connection option appended to the URL. All other
            // drivers use m_url unchanged.
            if ("com.progress.sql.jdbc.JdbcProgressDriver".equals(m_driver)){
                localUrl=m_url+";Workarounds=536870912";
            } else {
                localUrl = m_url;
            }
            
            conn = DriverManager.getConnection(localUrl, m_connectInfo);

            // Every connection opened here, including the internal one, runs at READ COMMITTED
            // isolation.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_jdbcConns.put(conn, conn);
        } catch(SQLException e) {
            if (DB_NAME.indexOf("Cloudscape")!=-1){
                // For Cloudscape, this pair of SQLStates on the exception and its chained
                // exception is reported with the specific STR002 message instead of the generic
                // wrapper.
                if ("XJ040".equals(e.getSQLState())) {
                    SQLException next_e=e.getNextException();
                    if ("XSDB9".equals(next_e.getSQLState())) {
                        throw(new EDatabaseException(prAccessor.getString("STR002")));
                    }
                }
            }
            // handleSQLException always throws, so this method never returns a null connection.
            handleSQLException(e);
        }
        
        if (DEBUG) debug("Database connection created to " + DB_NAME);
        
        return conn;
    }

    /**
     * True when the SQLState equals either configured code; with the defaults both are "23000".
     * JDataStore also matches when the message text contains either code. A null SQLState gives
     * false before any message check.
     */
    public boolean isUniqueConstraintException(SQLException e) {

        if (e.getSQLState() == null) {
            return false;
        }
        boolean result = false;

        if (e.getSQLState().equals(DB_UNIQUE_CONSTRAINT_ERROR) || e.getSQLState().equals(DB_DUPLICATE_KEY_ERROR))
            result = true;
        else {
            if (DB_NAME.indexOf("JDataStore") != -1) {
                String err = e.getMessage();
                if (err != null) {
                    if (err.indexOf(DB_UNIQUE_CONSTRAINT_ERROR) != -1 ||
                        err.indexOf(DB_DUPLICATE_KEY_ERROR) != -1)
                        result = true;
                }
            }			
        }
        return result;
    }
	

    /**
     * Determines whether a SQLException represents a table not found condition.
     * For JDataStore the error text is checked as well.
     */
    public boolean isTableNotFoundException(SQLException se) {

        boolean result = false;
        String sqlState = se.getSQLState();
        // A null SQLState does not throw here. It falls through to the JDataStore message check
        // and otherwise gives false.
        if (sqlState != null && sqlState.equals(DB_TABLE_NOT_FOUND))
            result = true;
        else {
            if (DB_NAME.indexOf("JDataStore") != -1) {
                String err = se.getMessage();
                if (err != null && err.indexOf(DB_TABLE_NOT_FOUND) != -1)
                    result = true;
            }
        }		
        return result;
    }

    /**
     * Always throws, wrapping the original. Code after a call to it is only reached when no
     * exception occurred. Output is printed only while the database is open, so errors during or
     * after close() stay quiet.
     */
    public void handleSQLException(SQLException se) throws EDatabaseException {
        if (!m_closed) {
            se.printStackTrace();
            showSQLExceptions(se);
        }
        throw new EDatabaseException(se);
    }
	
	public void showSQLExceptions (SQLException seParam) {
		    SQLException se = seParam;
		    // Follows the getNextException chain and prints one line per chained exception.
		    while (se != null) {
			System.err.println("SQLException(SQLState=" + se.getSQLState() + ", errorCode=" + se.getErrorCode() + "): " + se.getMessage());
			
			se = se.getNextException();
		    }
		    
	}

    /**
     * Blocks until the lock is free and returns the shared connection, which is null before
     * start(). The caller must call releaseInternalConnection exactly once, normally in a finally
     * block.
     */
    public Connection acquireInternalConnection() {
        m_connLock.acquire();
        return m_internalConn;
    }
	
    public void releaseInternalConnection() {
        m_connLock.release();
    }


    // Methods below to construct alterTable statements for a variety of databases....
	
    private String constructAlterTableStmtMSSQLSrv(String tableName, Object mod) {
		
        // SQL Server forms: "alter table T add c t [extra]", "alter table T alter column c t
        // [extra]", "alter table T drop column c". A mod of any other class yields just "alter
        // table T".
        StringBuffer stmt = new StringBuffer("alter table " + tableName);
		
        if (mod instanceof ColumnDef) {

            stmt.append(" add "); 
            appendColdefDetails(mod, stmt);
        } else if (mod instanceof ColumnMod) {

            stmt.append(" alter column "); 
            // This is the only dialect that appends a ColumnMod's m_extra.
            ColumnMod colmod = appendColModDetails(mod, stmt);
            if (colmod.m_extra != null) {

                stmt.append(' ');
                stmt.append(colmod.m_extra);
            }

        } else if (mod instanceof ColumnDrop) {

            stmt.append(" drop column "); 
            ColumnDrop coldrop = (ColumnDrop)mod;
            stmt.append(coldrop.m_name);
        }	    
        return stmt.toString();
    }
	
    private String constructAlterTableStmtCloudscape(String tableName, Object mod) {
		
        // Cloudscape forms: "add column c t [extra]", "modify c t" (the ColumnMod extra is not
        // used), and "drop column c".
        StringBuffer stmt = new StringBuffer("alter table " + tableName);

        if (mod instanceof ColumnDef) {

            stmt.append(" add column "); 
            appendColdefDetails(mod, stmt);
        } else if (mod instanceof ColumnMod) {

            stmt.append(" modify "); 
            appendColModDetails(mod, stmt);
        } else if (mod instanceof ColumnDrop) {

            stmt.append(" drop column "); 
            ColumnDrop coldrop = (ColumnDrop)mod;
            stmt.append(coldrop.m_name);
        }	    
        return stmt.toString();
    }
	
    private String constructAlterTableStmtOracle(String tableName, Object mod) {

        // Oracle wraps each clause in parentheses, for example "alter table T add (c integer) "
        // and "alter table T drop ( c) ". The trailing space is part of the text.
        StringBuffer stmt = new StringBuffer("alter table " + tableName);

        if (mod instanceof ColumnDef) {

            stmt.append(" add (");
            appendColdefDetails(mod, stmt);
            stmt.append(") ");

        } else if (mod instanceof ColumnMod) {

            stmt.append(" modify (");
            appendColModDetails(mod, stmt);
            stmt.append(") ");

        } else if (mod instanceof ColumnDrop) {

            stmt.append(" drop ( "); 
            ColumnDrop coldrop = (ColumnDrop)mod;
            stmt.append(coldrop.m_name);
            stmt.append(") ");
        }	    
        return stmt.toString();
    }

    private static void appendColdefDetails(Object mod, StringBuffer stmt) {
        ColumnDef coldef = (ColumnDef)mod;
        appendColumnData(stmt, coldef);
    }

    /**
     * Appends "name type", plus " extra" when m_extra is non-null. Example: ("id", "integer", "not
     * null") gives "id integer not null".
     */
    private static void appendColumnData(StringBuffer stmt, ColumnDef col) {
			
        stmt.append(col.m_name);
        stmt.append(' ');
        stmt.append(col.m_type);
        if (col.m_extra != null) {
				
            stmt.append(' ');
            stmt.append(col.m_extra);
        }
    }
	
    /**
     * Appends only name and type. m_extra and m_primaryKey are left for the callers to handle.
     */
    private static ColumnMod appendColModDetails(Object mod, StringBuffer stmt) {
        ColumnMod colmod = (ColumnMod)mod;
        stmt.append(colmod.m_name);
        stmt.append(' ');
        stmt.append(colmod.m_type);
        return colmod;
    }

	/**
	 * Source of leading zeros for convertTrackingString; its length of 24 fixes the output width.
	 */
	private char[] zero_array_24 = {'0', '0', '0', '0', '0', '0', '0', '0',
									'0', '0', '0', '0', '0', '0', '0', '0',
									'0', '0', '0', '0', '0', '0', '0', '0'};
	 
    // Left-pads the string with zeros to 24 characters.
    public String convertTrackingString(String original_string) {
	
	// Example: "12345" has length 5, so 19 zeros are copied and the result is
	// "0000000000000000000" + "12345", 24 characters. A string longer than 24 makes the count
	// negative and the String constructor throws. Null input throws as well.
	return((new String(zero_array_24, 0, 24 - original_string.length()) + original_string.substring(0, original_string.length())).substring(0, 24));
    }

    /**
     * Returns the database type name mapped to a java.sql.Types value.
     */
    public String makeType(int typeValue) {
		
        // Returns null when no mapping exists or when dbprops had no entry for that type code.
        return m_types.getTypeName(typeValue);
    }
	
    // Returns the mapped type name with a size parameter appended.
    public String makeType(int typeValue, int parameter) {

        // With the default settings, (Types.VARCHAR, 255) gives "varchar(255)". An unmapped type
        // gives "null(255)".
        String rawType = makeType(typeValue);	    
        return (rawType + "(" + parameter + ")");
    }

    /**
     * Keys are the decimal strings of java.sql.Types codes, for example "4" for INTEGER, which is
     * exactly what TypeMapping reads. Also includes every DB_* constant configConstants reads, so
     * the result can be passed as dbprops.
     */
    public Properties getDefaultSettings() {
		
        Properties defaultSettings = new Properties();
		
        // java types to database types		
        defaultSettings.put(new Integer(Types.BIT).toString(),"char(1)");        	
        defaultSettings.put(new Integer(Types.BIGINT).toString(),"varchar(24)");        	
        defaultSettings.put(new Integer(Types.LONGVARBINARY).toString(),"LONG RAW");
        defaultSettings.put(new Integer(Types.LONGVARCHAR).toString(),"LONG");				
        defaultSettings.put(new Integer(Types.VARBINARY).toString(),"RAW");
        defaultSettings.put(new Integer(Types.BINARY).toString(),"binary");			
        defaultSettings.put(new Integer(Types.INTEGER).toString(),"integer");				
        defaultSettings.put(new Integer(Types.VARCHAR).toString(),"varchar");
        defaultSettings.put(new Integer(Types.TIMESTAMP).toString(),"DATE");
        
        // database constants	
        defaultSettings.put(new String("DB_DATE"),new String("DATE"));				
        defaultSettings.put(new String("DB_TIME"),new String("{ fn curtime() }"));				
        defaultSettings.put(new String("DB_NAME"),new String("Oracle 7.x"));			
        defaultSettings.put(new String("DB_SETBYTES"),new String("true"));							
        defaultSettings.put(new String("DB_TABLE_NOT_FOUND"),new String("S0002"));							
        defaultSettings.put(new String("DB_UNIQUE_CONSTRAINT_ERROR"),new String("23000"));							
        defaultSettings.put(new String("DB_DUPLICATE_KEY_ERROR"),new String("23000"));							
        defaultSettings.put(new String("DB_SET_EMPTYSTRING"),new String("true"));							

        return defaultSettings;
    }

    /**
     * Column definition used by createTable and by the "add" form of alterTable. It is created
     * only through makeColumnDef.
     */
    class ColumnDef implements IColumnDef {
        public String m_name;
        public String m_type;
        public String m_extra;
		
        ColumnDef(String name, String type, String extra) {
            m_name = name;
            m_type = type;
            m_extra = extra;
        }

        ColumnDef(String name, String type) {
            m_name = name;
            m_type = type;
            m_extra = null;
        }

        @Override
        public String getColumnName() {
            return (m_name);
        }
    }

    /**
     * The factories return Object so callers can collect definitions in a Vector and pass them
     * back to createTable or alterTable, which cast them to the concrete class.
     */
    public Object makeColumnDef(String colName, String colType, String extras) {
		
        return new ColumnDef(colName, colType, extras);
    }
	
    public Object makeColumnDef(String colName, String colType) {

        return new ColumnDef(colName, colType); 
    }
    
    
    /**
     * Column change for alterTable. When m_primaryKey is true and the database is SQL Server,
     * alterTable drops and re-adds the key around the change.
     */
    class ColumnMod   {

        public String m_name;
        public String m_type;
        public String m_extra;
	public boolean m_primaryKey;
		
        ColumnMod(String name, String type, String extra) {
            m_name = name;
            m_type = type;
            m_extra = extra;
	    m_primaryKey = false;
        }

        ColumnMod(String name, String type, String extra, boolean pkey) {
            m_name = name;
            m_type = type;
            m_extra = extra;
	    m_primaryKey = pkey;
        }

        ColumnMod(String name, String type) {
            m_name = name;
            m_type = type;
            m_extra = null;
	    m_primaryKey = false;
        }

    }
	
    public Object makeColumnMod(String colName, String colType, String extras) {
		
        // From definition of a column
        return new ColumnMod(colName, colType, extras);
    }
	
    public Object makeColumnMod(String colName, String colType) {
		
        // From definition of a column
        return new ColumnMod(colName, colType); 
    }
	
    /**
     * The only factory that can mark the column as a primary key; the other two always leave it
     * false.
     */
    public Object makeColumnMod(String colName, String colType, String extras, boolean primaryKey) {
		
        // From definition of a column
        return new ColumnMod(colName, colType, extras, primaryKey);
    }

    /**
     * Names a column to remove. alterTable turns it into the dialect's drop-column clause.
     */
    class ColumnDrop {

        public String m_name;
				
        ColumnDrop(String name) {

            m_name = name;
        }			

    }

    public Object makeColumnDrop(String colName) {
		
        return new ColumnDrop(colName);
    }
	

    /**
     * Holds the nine java.sql.Types codes this class maps, each paired with the database type name
     * taken from the properties.
     */
    class TypeMapping extends DebugObject {

        private Vector m_types = new Vector(20);


        TypeMapping(Properties p) {

            super(DebugState.GLOBAL_DEBUG_ON ? "TypeMapping" : null);

            String type_name;
            TypeMap map;
		
            // A code missing from p is still inserted, with a null name, so lookups for it return
            // null rather than failing.
            type_name = p.getProperty(new Integer(Types.BIT).toString()); 
            map = new TypeMap(Types.BIT, type_name);
            insert(map);

            type_name = p.getProperty(new Integer(Types.BIGINT).toString());        
            map = new TypeMap(Types.BIGINT, type_name);
            insert(map);

            type_name = p.getProperty(new Integer(Types.LONGVARBINARY).toString());        
            map = new TypeMap(Types.LONGVARBINARY, type_name);
            insert(map);

            type_name = p.getProperty(new Integer(Types.LONGVARCHAR).toString());
            map = new TypeMap(Types.LONGVARCHAR, type_name);
            insert(map);
		
            type_name = p.getProperty(new Integer(Types.VARBINARY).toString());
            map = new TypeMap(Types.VARBINARY, type_name);
            insert(map);
		
            type_name = p.getProperty(new Integer(Types.BINARY).toString());        
            map = new TypeMap(Types.BINARY, type_name);
            insert(map);
		
            type_name = p.getProperty(new Integer(Types.INTEGER).toString());        
            map = new TypeMap(Types.INTEGER, type_name);
            insert(map);
		
            type_name = p.getProperty(new Integer(Types.VARCHAR).toString());        
            map = new TypeMap(Types.VARCHAR, type_name);
            insert(map);
		
            type_name = p.getProperty(new Integer(Types.TIMESTAMP).toString());        
            map = new TypeMap(Types.TIMESTAMP, type_name);
            insert(map);

        }

        private void insert(TypeMap map) {
            m_types.addElement(map);
        }
	    	
        /**
         * Linear search in insertion order that returns the first match; null when the code is not
         * one of the nine inserted.
         */
        String getTypeName( int typeValue ) {

            TypeMap map;
        
            if (DEBUG) debug("typeValue is: " +  typeValue);
		
            for (int i = 0; i < m_types.size(); i++) {
                map = (TypeMap)m_types.elementAt(i);
                if (map.m_typeValue == typeValue) {                       
                    if (DEBUG) debug("Match: map.m_typeName is: " +  map.m_typeName);		
                    return (map.m_typeName);
                } else {
                    if (DEBUG) debug("NOMATCH: map.m_typeName is: " +  map.m_typeName + "&& map.m_typeValue is: " + map.m_typeValue);		
                }

            }
            return null;
        }
    }
    
    /**
     * One entry of TypeMapping: a java.sql.Types code and its database type name.
     */
    class TypeMap {
	
        public int m_typeValue;
        public String m_typeName;
		
        TypeMap(int typeValue, String typeName) {
            m_typeValue = typeValue;
            m_typeName = typeName;
        }
	
    }

    @Override
    public String toString() {
        
        return "JDBCDatabase for "+m_driver+"; "+m_url;
    }

    /**
     * Prepares a statement from the SQL text. Values are bound only where callers use the
     * connection's prepareStatement directly, as in setDBVersionInfo.
     */
    private PreparedStatement prepareStatement(Connection conn, String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

}
