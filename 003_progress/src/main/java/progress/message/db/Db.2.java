package progress.message.db;

import java.util.Enumeration;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.dbsc.ISchemaDef;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/*******************************
 *******************************
 **                           **
 **   d b / D a t a b a s e   **
 **                           **
 *******************************
 *******************************
 **/

// Abstract base for the broker databases.  It separates the definition of
// the abstract methods from their implementation(s).

public abstract class Db extends DebugObject
{
    //________ STATIC MEMBERS ________________________

    // I hold in a list of all the dbs we started.  This thing can keep
    // things from being garbage-collected, since nothing is ever removed.
    private static Vector m_DatabaseList = new Vector();

    private static boolean LOCAL_DEBUG = false;


    //________ DATA NEEDED FOR ALL BROKER NAMING CONTEXTS ________________________

    private String m_instanceName;
    private boolean m_instanceNameQuoted = false;

    /**
     * Identity for exception messages.  Though this class is not
     * specifically for the broker, this identifier is for backwards compatibility
     */
    private String  m_ident = "broker";

    /**
     *  Maximum length of a table name after the instance name has been added.
     */
    static int DB_MAX_TABLE_NAME_LENGTH=30;
    static int DB_MAX_BROKER_NAME_LENGTH=15;

    // set when debug flag 0x40 is on
    boolean DEBUG1 = false;

    public Db(String brokerInstance)
    {
        super( DebugState.GLOBAL_DEBUG_ON ? "Db" : null );
        // Flag bit 0x40 of the inherited debugFlags turns on the extra debug output; any other
        // bits leave DEBUG1 false.
        DEBUG1 = (debugFlags & 0x40) > 0;

        m_instanceName = brokerInstance;
        // Must run after m_instanceName is set, since both checks scan it; a null broker instance
        // would throw here.
        m_instanceNameQuoted = isInstanceIntl() || isInstanceSpecial() ;
        // Every instance stays registered for the life of the process so shutdown() can reach it;
        // nothing ever removes an entry.
        m_DatabaseList.addElement(this);
    }

    public String rootName (String baseName)
    {
    return retrieveName(baseName);
    }

    protected void checkDBObjNameLength( String objNameSuffix )
    throws EBrokerNameTooLong
    {
        // ensure that the broker name for use in the DB is no longer than DB_MAX_BROKER_NAME_LENGTH chars
        if (m_instanceName.length() > DB_MAX_BROKER_NAME_LENGTH)
        {
            // The broker name is checked before the suffix, so an overlong name fails here even
            // when the suffix is short.
            throw new EBrokerNameTooLong();
        }

        // ensure that any simple table name will not be longer than 30 chars
        if( objNameSuffix.length() >
            (DB_MAX_TABLE_NAME_LENGTH - DB_MAX_BROKER_NAME_LENGTH) )
        {
            // The suffix may use only what is left after the broker name: with 30 and 15 that is
            // at most 15 characters, so name plus suffix never exceeds 30.
            throw new EAssertFailure( "Table name " + objNameSuffix +
                " is longer than " +
                (DB_MAX_TABLE_NAME_LENGTH-DB_MAX_BROKER_NAME_LENGTH)
                        + " characters");
        }
    }

    public String table (String baseName)
    {
        return retrieveName (baseName);
    }

    private String retrieveName (String baseName)
    {
        // Quoted names keep characters that a plain identifier would not allow, and are
        // upper-cased as a whole. For example broker "_b1" with "TABLE" gives "\"_B1TABLE\"",
        // while "b1" gives b1TABLE unchanged.
        if (m_instanceNameQuoted)
        {
            String s = "\"" + m_instanceName + baseName + "\"";
            return s.toUpperCase();
        }
        else
            return m_instanceName + baseName ;
    }

    public static int getMaxNameLength()
    {
        return DB_MAX_TABLE_NAME_LENGTH;
    }

    public String getBrokerName()
    {
        return m_instanceName;
    }


    //________ SHARED ABSTRACT METHODS ________________________

    public abstract void start()
        throws EDatabaseException,
               EDatabaseNotExists;

    public abstract void createNewDb()
        throws EDatabaseException;

    public abstract void close()
        throws EDatabaseException;

    protected abstract void onShutdown()
        throws EGeneralException,
               EDatabaseException;


    /**
     * Reads the version information stored in the database.
     */
    protected abstract DBVersionInfo getDBVersionInfo()
    throws EDatabaseException;

    /**
     * Set database version for upgrade.
     */
    protected abstract void setDBVersionInfo( DBVersionInfo versionInfo )
    throws EDatabaseException;

    /**
     * Will cause allocation of resources that ping will be using.
     */
    public void initPingDatabase()
    throws EDatabaseException
    {
        // NO-OP
    }

    /**
     * Allows the broker to perform fast query to keep database runnings.
     */
    public abstract void pingDatabase()
    throws EDatabaseException;

    /**
     * This should strive to be an absolute indicator of whether the
     * db instance is local or remote.
     */
    public abstract boolean isRemoteDb();

    /**
     * Sets the database config to be what we can handle.
     */
    public void setDBVersion()
    throws EDatabaseException
    {
        // Stamps the database with this broker's own version numbers; they match
        // getLatestSupportedDbVersion, so checkDBVersion passes right after this runs.
        DBVersionInfo vers =
            new DBVersionInfo();

        vers.m_major_version_in_database = 14;
        vers.m_minor_version_in_database = 1;

    vers.m_rel_tables_version_in_database =  0;
    vers.m_abs_tables_version_in_database =  getLatestSupportedDbVersion();
        vers.m_build_number_in_database = 51;
        vers.m_release_name_in_database = SessionConfig.RELEASE_NAME;
        // The version string is left null here.
        vers.m_version_in_database = null;

        setDBVersionInfo( vers );
    }

    /**
     * Used by broker to assess whether the database directory seems to
     * have been configured.
     */
    public abstract boolean seemsConfigured()
    throws EDatabaseException;

    /**
     * Used by broker to assess whether the database directory seems to
     * have been configured.
     */
    public abstract boolean seemsConfiguredDD()
    throws EDatabaseException;

    /**
     * Returns the schema definition of the database tables.
     */
    public abstract ISchemaDef getSchemaDef();
    public abstract String getDDName();


    //________ SHARED METHODS ________________________

    /**
     * Returns the ABSOLUTE version number of the database tables supported
     * by this broker.
     */
    public int getLatestSupportedDbVersion()
    {
        return 702000;
    }

    /**
     * Will check the supplied version and indicate if we can upgrade the
     * database from this version to a version
     * supported by this version of the broker.
     */
    public boolean isUpgradable( int dbTableVersion )
    {
        return SessionConfig.isBrokerDBVersionUpgradable(dbTableVersion);
    }

    /**
     * Checks that the database was configured correctly and throws
     * a descriptive exception is not.
     */
    public void checkDBVersion()
        throws EDatabaseException
    {
        boolean version_mismatch = true;
        DBVersionInfo vers = getDBVersionInfo();

        // Only an exact match of the absolute table version counts as compatible; an older
        // database that could be upgraded still fails this check.
        if ( vers.m_abs_tables_version_in_database == getLatestSupportedDbVersion() )
            version_mismatch = false;

        if (version_mismatch)
        {
            // The message reports the version string stored in the database next to this broker's
            // release name and build.
            throw new EDatabaseException( prAccessor.getString("STR003") + m_ident +
                prAccessor.getString("STR004") + vers.m_version_in_database +
                prAccessor.getString("STR005") + SessionConfig.RELEASE_NAME + " (" + prAccessor.getString("BUILD")
                               + 51 + ")."  );
        }
    }

    /**
     * Checks that database can be upgrade
     * @returns version_in_database that will be upgraded
     */
    public int checkUpgrade()
        throws EDatabaseException
    {
        DBVersionInfo vers = getDBVersionInfo();

        if (DEBUG) debug("checkUpgrade version of db tables= " +
                       vers.m_abs_tables_version_in_database + " broker dbversion= " +
                       getLatestSupportedDbVersion());

    // An exact match is returned as well, so callers get the current version and have nothing to
    // upgrade.
    if ( vers.m_abs_tables_version_in_database == getLatestSupportedDbVersion() )
        {
            return vers.m_abs_tables_version_in_database;
        }

        // Any version that is neither current nor accepted by SessionConfig is rejected with an
        // exception.
        if (isUpgradable( vers.m_abs_tables_version_in_database ) )
        {
            return vers.m_abs_tables_version_in_database;
        }
        // throw exception if cannot update
        throw new EDatabaseException(prAccessor.getString("CANT_UPGRADE") + m_ident +
        prAccessor.getString("STR004") + vers.m_version_in_database +
        prAccessor.getString("STR005") + SessionConfig.RELEASE_NAME + " (" +  prAccessor.getString("BUILD")
                + 51 + ")."  );
    }


    /**
     * Runs in two passes over every registered database: first close() on all, then onShutdown()
     * on all, so no database is stopped while another still has its objects open.
     */
    static public void shutdown()
    {
        if (LOCAL_DEBUG)
            Db.class_debug("Database","Shutting down database...");

        // shut down the db objects, but dont stop the db themselves
        Enumeration databases = m_DatabaseList.elements();
        Db db = null;
        while (databases.hasMoreElements())
        {
            db = (Db)databases.nextElement();
            try
            {
                // Failures are ignored so that one database that fails to close does not keep the
                // rest from being shut down.
                db.close();
            }
            catch (EGeneralException ex) {} // dead-man shouldn't handle exceptions
        }

        // stop the db themselves
        databases = m_DatabaseList.elements();
        db = null;
        while (databases.hasMoreElements())
        {
            db = (Db)databases.nextElement();

            // Failures are ignored here for the same reason as in the first pass.
            try { db.onShutdown(); } catch (EGeneralException ex) {}
        }
    }

    //________ PRIVATE METHODS ________________________
    private boolean isInstanceIntl()
    {
        int i = 0;
        while(i < m_instanceName.length())  //this should be the broker name
        {
            // Any character above 127 counts as non-ASCII and forces the name to be quoted.
            if (m_instanceName.charAt(i++) > 127 )
                 return true;
        }
        return false;
    }

    private boolean isInstanceSpecial()
    {
        char ch;
        int i = 0;
        while(i < m_instanceName.length())  //this should be the broker name
        {
            ch = m_instanceName.charAt(i++);
            if (ch=='_')
            {
                // i has already been incremented, so i==1 means the underscore is the first
                // character; an underscore anywhere else is allowed.
                if (i==1)  return true;
                // no problem if it is not first char.
            }
            else if(! Character.isLetterOrDigit(ch)) {
                // Any other character that is neither a letter nor a digit forces quoting; an
                // empty name never does.
                return true;
            }
        }
        return false;
    }

    public static String buildDbVersionString( String releaseNameInDb,
                                               int buildNumInDb )
    {
        return releaseNameInDb + " (" + prAccessor.getString("BUILD") +
            buildNumInDb + ")";
    }

}
