package progress.message.db;

import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.dbsc.ISchemaDef;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * Base of every database. Each instance adds itself to a static list, so shutdown() reaches all of
 * them.
 */
public abstract class Db extends DebugObject
{
    public static int    getMaxNameLength()          { return DB_MAX_TABLE_NAME_LENGTH; }

     /* Keeps all dbs in one place; all of them are notified on shutdown */
    static private Vector m_DatabaseList = new Vector();
    private static boolean     LOCAL_DEBUG = false;

    private String              m_instanceName;
    private boolean             m_instanceNameQuoted = false;
    private String              m_ident = "broker";

    // Database max table name length
    static int DB_MAX_TABLE_NAME_LENGTH   = 30;
    static int DB_MAX_BROKER_NAME_LENGTH  = 15;
    private static int  DATABASE_MAJOR_VERSION   = 14;
    private static int  DATABASE_MINOR_VERSION   = 1;
    private static int  DATABASE_TABLES_VERSION  = 0;
    private static int  DATABASE_BUILD_NUMBER    = 52 ;

    boolean DEBUG1 = false;

    public Db(String brokerInstance)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "Db" : null);
        // DEBUG1 is on when bit 64 of debugFlags is set.
        DEBUG1 = ( (debugFlags & 64) > 0);

        m_instanceName  = brokerInstance;
        // Quoting is decided once, here. The name is quoted if it has a character above 127, a
        // leading underscore, or any character other than a letter, digit or underscore.
        m_instanceNameQuoted = isInstanceIntl() || isInstanceSpecial();
        // The instance is added to the list even if a subclass constructor throws later.
        m_DatabaseList.addElement(this);
    }

    /** provided for referential transparency in strings.
        Use this name when you actually mean it. Otherwise use its
        synonym, 'table()'. */
    public String rootName( String baseName ) {
        return retrieveName( baseName );
    }

     /**
      * Determine if this new instance of the Db is valid
      *
      */ 
    protected void checkDBObjNameLength(String objNameSuffix) throws EBrokerNameTooLong
    {
    // objNameSuffix = table name

        if( m_instanceName.length() > DB_MAX_BROKER_NAME_LENGTH )
        {
            // The broker name is checked first, so a 16-character name fails here whatever the
            // suffix.
            throw new EBrokerNameTooLong();
        }
        else if( objNameSuffix.length() > (DB_MAX_TABLE_NAME_LENGTH-DB_MAX_BROKER_NAME_LENGTH) )
        {
            // The limit is 30 - 15 = 15 characters. For example, "TxnIndices" (10 characters)
            // passes.
            throw new EAssertFailure("Table name " + objNameSuffix +
                                     " is longer than " +
                                     (DB_MAX_TABLE_NAME_LENGTH-DB_MAX_BROKER_NAME_LENGTH) +
                                     " characters");
        }
    }

    /*
     * The name of the Db.table is constructed from the db instance name
     * and the specified name of the tables. If the instance name isn't
     * a valid database instance name, such as one made from multibyte chars,
     * the table name is quoted.
     */
    public String table(String baseName){ return retrieveName(baseName); }
    /**
     * Example: quoted instance "_b" with "Msgs" gives "\"_BMSGS\"". Unquoted "b1" with "Msgs"
     * gives "b1Msgs" with its case kept.
     */
    private String retrieveName(String baseName)
    {
        if( m_instanceNameQuoted )
        {
            String  s = new String("\"" + m_instanceName + baseName + "\"");

            return s.toUpperCase();
        }
        else
        {
            // Query users prefer not surrounding names with quotes
            // But, the qutoes need to be added only if the name
            //  contains an Invalid characters or non alpha-numeric ones
            return m_instanceName + baseName;
        }
    }

    public String getBrokerName()
    {
        return m_instanceName;
    }

    /**
       Connects to the database and starts it up.
       Can throw EDatabaseNotExists if database was never created.
       This happens if create() or createNewDb() was not executed before.
     */
    public abstract void start() throws EDatabaseException, progress.message.db.EDatabaseNotExists;

    public abstract void createNewDb() throws EDatabaseException;
    
    /**
       Close this database.
       Shutdown any running threads.
       Flush any buffered changes.
     */
    public abstract void close() throws EDatabaseException;


    protected abstract void onShutdown() throws EGeneralException, EDatabaseException;

    /** Returns detailed version of any old databases */
    protected abstract DBVersionInfo getDBVersionInfo() throws EDatabaseException;

    /** Sets detailed version of database */
    protected abstract void setDBVersionInfo(DBVersionInfo version_info) throws EDatabaseException;

    /**
       Subclass may override to provide customized behaviour.
     */
    public void initPingDatabase() throws EDatabaseException {}

    /**
       Test whether the db is ok; writes an Entity; reads it back; drop it.
       Can throw exception.
     */
    public abstract void pingDatabase() throws EDatabaseException;

    /** Only JDBC db can be remote.
        PSE db is specifically local
     */
    public abstract boolean isRemoteDb();

    /**
       Flag this database as being of same version as this broker.
       this should only be performed at the time broker is coming up the first time.
       DO NOT CHANGE: checkDBVersion will fail if running against a db with this version,
       when in fact its data model is really an earlier version.
     */
    public void setDBVersion() throws EDatabaseException
    {
    // This method sets the DBVersionInfo.
        DBVersionInfo vers = new DBVersionInfo();

        vers.m_major_version_in_database    =   DATABASE_MAJOR_VERSION  ;
        vers.m_minor_version_in_database    =   DATABASE_MINOR_VERSION  ;
        vers.m_rel_tables_version_in_database =   DATABASE_TABLES_VERSION ;
        // Only this absolute tables version is compared by checkDBVersion and checkUpgrade. The
        // other fields are stored but not compared here.
        vers.m_abs_tables_version_in_database =   getLatestSupportedDbVersion();
        vers.m_build_number_in_database     =   DATABASE_BUILD_NUMBER   ;
        vers.m_release_name_in_database     =   SessionConfig.RELEASE_NAME;
        // setDBVersion always stores null here.
        vers.m_version_in_database          =   null;

        setDBVersionInfo(vers);
    }

    /**
       Broker only.
       Returns true if seems to be initialized.
       Must be preceded by a create or open call.
     */
    public abstract boolean seemsConfigured() throws EDatabaseException;
    public abstract boolean seemsConfiguredDD() throws EDatabaseException;

    public abstract ISchemaDef getSchemaDef();
    public abstract String getDDName();

    /**
     * A subclass that overrides this changes the version that both checks compare against.
     */
    public int getLatestSupportedDbVersion() { return 702000; }

    public boolean isUpgradable( int vers ) { return SessionConfig.isBrokerDBVersionUpgradable( vers ); }

    /**
       Broker only.
       Assert the db is correct version and throw an exception if not.
     */
    public void checkDBVersion() throws EDatabaseException
    {
        boolean version_mismatch = true;
        DBVersionInfo vers = getDBVersionInfo();

        // Only the absolute tables version has to match; major, minor and build numbers are
        // ignored.
        if (vers.m_abs_tables_version_in_database == getLatestSupportedDbVersion() ) {
            version_mismatch = false;
        }

        if( version_mismatch ) {
            throw new EDatabaseException(prAccessor.getString("STR003") +
                                         m_ident +
                                         prAccessor.getString("STR004") +
                                         vers.m_version_in_database +
                                         prAccessor.getString("STR005") +
                                         SessionConfig.RELEASE_NAME + " (" + prAccessor.getString("BUILD") + DATABASE_BUILD_NUMBER + ").");
        }
    }

    // Returns the version in the database if upgrade should
    //  be done otherwise throws exception
    public int checkUpgrade() throws EDatabaseException
    {
        final DBVersionInfo vers = getDBVersionInfo();

        if( DEBUG ) {
            debug( "checkUpgrade version of db tables= " + vers.m_abs_tables_version_in_database
                   + " broker dbversion= " + getLatestSupportedDbVersion() );
        }

        // An equal version and an upgradable version both return the stored value. The caller
        // compares it with getLatestSupportedDbVersion to decide whether to run an upgrade.
        if (vers.m_abs_tables_version_in_database == getLatestSupportedDbVersion() ) {
            // same version. no need to run upgrade script
            return vers.m_abs_tables_version_in_database;
        }
        else if( isUpgradable( vers.m_abs_tables_version_in_database) ) {
            // upgradable version
            return vers.m_abs_tables_version_in_database;
        }
        else {
            throw new EDatabaseException( prAccessor.getString("CANT_UPGRADE") +
                                          m_ident +
                                          prAccessor.getString("STR004") +
                                          vers.m_version_in_database +
                                          prAccessor.getString("STR005") +
                                          SessionConfig.RELEASE_NAME + " (" + prAccessor.getString("BUILD") + DATABASE_BUILD_NUMBER + ").");
        }
    }

     /** 
      * Close the Database. 
      * Closes every registered db, then notifies each of the shutdown.
      */ 
    public static void shutdown()
    {
        if (LOCAL_DEBUG)
            class_debug("Database", "Shutting down database...");

        // First pass: every registered Db is closed before any onShutdown call in the second pass.
        Enumeration databases = m_DatabaseList.elements();
        Db db = null;

        while (databases.hasMoreElements())
        {
            db = (Db) databases.nextElement();
            // An EGeneralException (EDatabaseException included) from one Db is ignored so the
            // rest still close. Any other exception propagates and ends the loop.
            try
            {
                db.close();
            }
            catch (EGeneralException ignore)
            {}
        }

        databases = m_DatabaseList.elements();
        db = null;

        while (databases.hasMoreElements())
        {
            db = (Db) databases.nextElement();
            try
            {
                db.onShutdown();
            }
            catch (EGeneralException ignore)
            {}
        }
    }

    private boolean isInstanceIntl(){
        int i = 0;
        while( i < m_instanceName.length() ){
        	char ch = m_instanceName.charAt(i++);
            // Any character above 127 forces quoting.
            if ( ch > 127){
                return true;
            }
        }
        return false;
    }

    private boolean isInstanceSpecial()
    {
    // Returns 'true' if this String representing the Db instance is a
    //  special identifier such that it must be escaped/quoted.
    // Only digits and letters allowed
        int i = 0;
        while( i< m_instanceName.length() )
        {
            char ch = m_instanceName.charAt(i++);

            // some db's are real sensitive about names beginning with underscores
            //  if they do, this will return true
            if( ch == '_' )
            {
                // i has already been incremented, so i == 1 means the first character. A leading
                // underscore forces quoting; underscores elsewhere do not.
                if( i == 1 )
                    return true;

                continue;
            }

            // isLetterOrDigit also accepts non-ASCII letters, but those are already caught by
            // isInstanceIntl.
            if (!Character.isLetterOrDigit(ch))
                return true;
        }

        return false;
    }

    /**
     * Example: "R1" and 52 give "R1 (build 52)" with the default BUILD text.
     */
    public static String buildDbVersionString(String releaseNameInDb, int buildNumInDb)
    {
        return releaseNameInDb + " (" + prAccessor.getString("BUILD") + buildNumInDb + ")";
    }
}
