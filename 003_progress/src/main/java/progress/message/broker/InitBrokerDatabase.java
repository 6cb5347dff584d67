/*
 * Sets up, rebuilds, deletes, upgrades or compacts the broker's database store, either from the
 * command line or for a caller that embeds it. On the command-line path, main calls parseArguments
 * to turn the action word and options into flags, loads properties from the ini file, hands them
 * over with setProps and then calls execute. execute, initNeeded, upgradeNeeded and
 * compactDatabase each begin with setupConfig, which copies the properties into static Config
 * fields, so setProps must be called before any of them. Each of these four methods also ends with
 * the static Db.shutdown in a finally block. iniFile and iniPwd are static, so they are shared by
 * every instance.
 */
package progress.message.broker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IInitDbDBQ;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.IStatusListener;
import progress.message.dd.NoDupDetectDb;
import progress.message.dd.NoDupDetectDbAdmin;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.server.OStream;

/**
 * Utility to control creation, recreation and deletion of all tables and objects for broker repository
 * and retry transactions (if used).
 *
 * Expects the following arguments:
 * action: [create | createwithsamples | recreate | delete | upgrade | compact]
 * -ini: ini file
 * -inipwd: password to encrypted parts of ini file
 * -w: working directory name
 * transactionTable: operate on the transaction table only
 *
 */
public class InitBrokerDatabase {

    // Constant values used to express the action to be taken
    public final static String UNKNOWN    = null;
    /**
     * setAction lowercases its input before comparing, so the action word is case-insensitive.
     * Both "create" and "createwithsamples" set only the create flag.
     */
    public final static String CREATE     = "create" ;
    public final static String CREATEWITHSAMPLES = "createwithsamples" ;
    public final static String RECREATE   = "recreate" ;
    public final static String DELETE     = "delete" ;
    public final static String UPGRADE   = "upgrade" ;
    public final static String COMPACT   = "compact" ;

    // Indicates the action to be taken
    private String action = UNKNOWN;

    // Indicates the ini file to get settings from, and its password
    private static volatile String iniFile = "db.ini";
    private static volatile String iniPwd = null;

    // Value for working directory name
    private String workDir = ".";

    // Which sets of tables are operated on
    private boolean duplicateDetectiontable = true;
    /**
     * Both sets are on by default, so execute handles the broker schema and the
     * duplicate-detection tables. The "transactionTable" argument turns off the basic tables and
     * leaves only the duplicate-detection block.
     */
    private boolean basicDBTables = true;

    // Flags derived from the action
    private boolean forceDel = false;
    /**
     * setAction only ever sets these to true and never clears them. Calling it twice on one
     * instance can therefore leave two flags set, and execute acts on every flag that is set.
     */
    private boolean create = false;
    private boolean recreate = false;
    private boolean upgrade = false;
    private boolean compact = false;

    // context used for logging, if set
    private IComponentContext m_context = null;

    // caller may set rather than call main
    private Properties m_props = null;

    // saved handle during compact
    private ISchemaDef schemaCompacted;


    /**
     * Command line entry point.
     *
     * @param args
     */
    public static void main(String args[]) {

        // The status stays 1 unless execute returns normally, so both argument errors and failures
        // exit with 1.
        int exitStatus = 1;
        InitBrokerDatabase ibd = new InitBrokerDatabase();

        if ( ibd.parseArguments(args) ) {

            try {
                Config.setStandAlone(true);
                // Properties come from iniFile and iniPwd, which parseArguments may have just
                // replaced. setupConfig later reads them through getProps.
                IBrokerConfig configuration = new ConfigProperties() ;
                configuration.set(iniFile, iniPwd);
                ibd.setProps(configuration.getPropertyObject());
                ibd.execute();
                exitStatus = 0;
            } catch (Exception e) {
                // Only the exception message is printed, with no stack trace, and the exit status
                // stays 1.
                OStream.println(e.getMessage());
            }

        }
        OStream.println("");
        // The closing message is printed on every path, success or failure, just before
        // System.exit.
        OStream.println( prAccessor.getString("STR197") );
        System.exit(exitStatus);
    }


    /**
     * Outputs the command line options
     *
     */
    private void usage() {
        // Usage text goes through log, so it reaches the component context when one is set and the
        // console otherwise.
        log( prAccessor.getString("STR192") );
        log("");
        log( prAccessor.getString("STR296") );
        log( prAccessor.getString("STR195") );
        log( prAccessor.getString("STR196") );
        log( prAccessor.getString("STR193") );
        log( prAccessor.getString("STR194") );
    }


    /**
     * Parses the arguments array to populate the class's data fields
     *
     * @param args
     * @return false if user should be reminded of correct usage, otherwise true
     */
    private boolean parseArguments(String args[]) {

        // Between 1 and 7 arguments are accepted: the action plus up to three option pairs. For
        // example, "create -ini a.ini -inipwd p -w dir" has exactly 7.
        if (args.length < 1 || args.length > 7) {
            log( prAccessor.getString("STR143") + args.length );
            return logAndUsage();
        }

        if (args.length <= 7) {
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                // The first argument is always taken as the action, and options are recognised
                // only from the second argument on. So "-ini x create" fails, because "-ini" is
                // not an action.
                if ( i == 0 ) {
                    setAction(arg);
                    // Reference comparison with null is intended: UNKNOWN is null and setAction
                    // leaves the action null only when given null. Any non-null string is stored
                    // even if it matches no known action, so an unrecognised word is detected by
                    // no flag having been set.
                    if ( getAction() == UNKNOWN ||
                         !(create || recreate || forceDel || upgrade || compact) ) {
                        // This branch catches both a null action and an unrecognised word. For an
                        // unrecognised word setAction has stored the string but set no flag.
                        log( prAccessor.getString("STR146") + arg );
                        return logAndUsage();
                    }
                }
                else if ("-ini".equalsIgnoreCase(arg) &&
                         i + 1 < args.length &&
                         !args[i + 1].startsWith("-")) {
                    // This branch is reached only when a value follows and that value does not
                    // start with "-". The ++i consumes the value so the loop skips it. A trailing
                    // "-ini", or "-ini -w", falls through to the unknown-argument branch instead.
                    iniFile = args[++i];
                }
                else if ("-inipwd".equalsIgnoreCase(arg) &&
                         i + 1 < args.length &&
                         !args[i + 1].startsWith("-")) {
                    iniPwd = args[++i];
                }
                else if ("transactionTable".equalsIgnoreCase(arg)) {
                    // This limits execute to the duplicate-detection tables and skips the broker
                    // schema block.
                    duplicateDetectiontable = true;
                    setBasicDBTables(false);
                }
                else if ("-w".equalsIgnoreCase(arg) &&
                         i + 1 < args.length &&
                         !args[i + 1].startsWith("-")) {
                    workDir = args[++i];
                }
                else {
                    // Unlike the other failures, this path calls usage directly and prints no
                    // blank line first.
                    log( prAccessor.getString("STR146") + arg );
                    usage();
                    return false;
                }

            }
        }

        // This returns true even when only the action is given; the ini file, password and working
        // directory then keep their defaults.
        return true;
    }


    /**
     * Outputs the correct usage of the class and returns false
     * @return false always.
     */
    private boolean logAndUsage() {
        log("");
        usage();
        return false;
    }


    // Return the action argument
    public String getAction() {
        // Returns the lowercased string as stored, even when it matches no known action.
        return action;
    }


    /**
     * Set the action argument
     *
     * @param vParam the argument value
     */
    public void setAction(String vParam) {
        // A null argument leaves both the action and the flags untouched. Any other string is
        // stored lowercased whether or not it matches a constant.
        String v = vParam;

        if (v != null)
            {
            v = v.toLowerCase();
            this.action = v;
            if ( v.equals(CREATE) )
                create = true;
            else if ( v.equals(CREATEWITHSAMPLES) )
                create = true;
            else if ( v.equals(RECREATE) )
                recreate = true;
            else if ( v.equals(DELETE) )
                forceDel = true;
            else if ( v.equals(UPGRADE) )
                upgrade = true;
            else if ( v.equals(COMPACT) )
                compact = true;
            }
    }


    /**
     * Setting this to false makes execute skip the block that starts the database and builds the
     * schema.
     */
    public void setBasicDBTables(boolean value) {
        basicDBTables = value;
    }


    public boolean getBasicDBTables() {
        return basicDBTables;
    }


    /**
     * Controls the duplicate-detection admin block at the end of execute.
     */
    public boolean getTransactionTable() {
        return duplicateDetectiontable;
    }


    public void setTransactionTable(boolean v) {
        duplicateDetectiontable = v;
    }


    //iniFile related - for setting iniFile
    public String getIniFile() {
        // These accessors read and write the static fields, so changes apply to every instance.
        return iniFile;
    }

    //iniFile related - for setting iniFile
    public void setIniFile(String v) {
        iniFile = v;
    }

    //iniFile related - for setting iniFile
    public String getIniPassword() {
        return iniPwd;
    }

    //iniFile related - for setting iniFile
    public void setIniPassword(String v) {
        iniPwd = v;
    }


    /**
     * Sets up Config with overrides from configuration
     *
     */
    private void setupConfig() {

        // setupConfig first loads the whole property set into Config, then overrides a few Config
        // fields from the same properties.
        String brokerName = null;
        String logPath = null;
        String fileSeparator = null;
        String dbtype = null;
        String mqconnect = null;

        // On failure the message goes to the broker component context if there is one, else to the
        // console. It is then thrown as a RuntimeException, which main's catch prints again.
        if (!Config.loadConfig(getProps(), true))       {
            if (BrokerComponent.getComponentContext() == null) {
                OStream.println(prAccessor.getString("STR047"));
            } else {
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR047"), Config.INFO);
            }

            throw new RuntimeException(prAccessor.getString("STR047"));
        }

        // Each lookup falls back to the current Config value, so a missing key leaves that field
        // unchanged.
        dbtype = getProps().getProperty("DATABASE_STORE_TYPE", Config.DATABASE_STORE_TYPE);
        mqconnect = getProps().getProperty("MQSTORE_DB_CONNECT", Config.MQSTORE_DB_CONNECT);

        String enableSecurity = getProps().getProperty("ENABLE_SECURITY",
                                String.valueOf(Config.ENABLE_SECURITY));
        String enableQopSecurity = getProps().getProperty("ENABLE_QOPSECURITY",
                                   String.valueOf(Config.ENABLE_QOPSECURITY));

        brokerName = getProps().getProperty("BROKER_NAME", Config.BROKER_NAME);
        fileSeparator = System.getProperties().getProperty("file.separator");
        // Without a component context, as on the command line, LOG_PATH is used; with one,
        // RECOVERY_LOG_PATH is used. Both default to ".".
        if (getContext() == null) {
            logPath = getProps().getProperty("LOG_PATH", "." );
        } else {
            logPath = getProps().getProperty("RECOVERY_LOG_PATH", "." );
        }

        // The separator is appended so file names can be concatenated. For example, a path of
        // "logs" on Unix becomes "logs/", and LOG_FILE_1 becomes "logs/recoverylog1.bin". A
        // property that already ends in a separator gets a second one.
        logPath = logPath + fileSeparator;

        Config.DATABASE_STORE_TYPE = dbtype;
        Config.MQSTORE_DB_CONNECT  = mqconnect;

        Config.BROKER_NAME = brokerName;
        // Boolean.valueOf(String) yields true only for "true", ignoring case; any other text, such
        // as "yes", gives false.
        Config.ENABLE_SECURITY = Boolean.valueOf(enableSecurity);
        Config.ENABLE_QOPSECURITY = Boolean.valueOf(enableQopSecurity);
        Config.LOG_PATH = logPath;
        Config.LOG_FILE_1 = Config.LOG_PATH + "recoverylog1.bin";
        Config.LOG_FILE_2 = Config.LOG_PATH + "recoverylog2.bin";
        // Transaction files share the recovery log directory.
        Config.TXN_FILE_PATH = Config.LOG_PATH;

        // This property has no default, so an absent key passes null to DebugState.parse.
        Config.DEBUG_NAME = getProps().getProperty("DEBUG_NAME", null);
        DebugState.parse(Config.DEBUG_NAME);
    }


    /**
     * compactDatabase keeps the schema handle in schemaCompacted so that stopDBCompact can reach
     * it while compact is running. The finally block shuts down Db whether compaction succeeds or
     * fails.
     */
    public void compactDatabase(String workingDir)
                 {
        setupConfig();
        try {
            ISchemaDef.LogTarget lt = new ISchemaDef.LogTarget() {
                public void log(String type, String message) {
                    // Levels are 1 for "fatal error", 3 for "result", 5 for "verbose" and 2
                    // otherwise. Only levels up to 3 are emitted, so verbose output is discarded.
                    int level = 2;   // error is default
                    if (type == "fatal error") level = 1;
                    else if (type == "verbose") level = 5;
                    else if (type == "result") level = 3;
                    if (level <= 3) {
                        if (getContext() != null)
                            getContext().logMessage(message, level);
                        else
                            OStream.println(message);
                    }
                }
            };

            Db db = DBFactory.createBrokerDb();
            schemaCompacted = db.getSchemaDef();
            schemaCompacted.setLogTarget(lt);
            schemaCompacted.compact(workingDir);
        }
        catch (EDatabaseException e) {
            if (BrokerComponent.getComponentContext() == null) {
                OStream.println("Failed to compact database:" + e.getMessage());
            } else {
                BrokerComponent.getComponentContext().logMessage("Failed to compact database:" + e.getMessage(),
                                                                 e, Config.WARNING);
            }
            // The checked exception is wrapped so the method needs no throws clause, after the
            // failure has been reported at warning level.
            throw new RuntimeException(e);
        }
        finally {
            Db.shutdown();
        }
    }


    /**
     * stopDBCompact does nothing until compactDatabase has obtained a schema handle.
     */
    public void stopDBCompact() {
        if (schemaCompacted != null) {
            schemaCompacted.stopCompact();
        }
    }


    /**
     * If both recovery logs exist, the result depends only on the database directory: false if it
     * exists, an exception if it does not. If only one log exists, the code falls through to
     * probing the database. A missing database means initialisation is needed; any other database
     * error returns false.
     */
    public boolean initNeeded() {
        setupConfig();


        File log1 = new File(Config.LOG_FILE_1);
        File log2 = new File(Config.LOG_FILE_2);

        if(log1.exists() && log2.exists()){
            // If the logs exist and the db dir exists
            if(DBFactory.isBrokerDbDirExists()){
                return false;
            } else {
                throw new RuntimeException( new EDatabaseException( "Inconsistent state detected: recovery logs exists but Broker DB " + Config.MQSTORE_DB_CONNECT + " directory does not exist"));
            }
        }

        try {
            Db db = DBFactory.createBrokerDb();
            db.start();
            return ! db.seemsConfigured();
        }
        catch (EDatabaseNotExists dbne) {
            return true;
        }
        catch (EDatabaseException dbe) {
            return false;
        }
        finally {
            Db.shutdown();
        }

    }

    /**
     * Returns true only when the database starts, seems configured and reports a version different
     * from the latest supported one; an older or a newer version both count. An unconfigured
     * database or any database error gives false.
     */
    public boolean upgradeNeeded() {
        setupConfig();
        try{
            Db db = DBFactory.createBrokerDb();
            db.start();
            if ( db.seemsConfigured() ) {
                int vers = db.checkUpgrade();
                if ( vers != db.getLatestSupportedDbVersion() ) {
                    return true;
                }
            }
        }
        catch (EDatabaseException dbe) {
            return false;
        } finally {
            Db.shutdown();
        }
        return false;
    }


    public void execute() throws Exception {
        try {
            setupConfig();

            Db db = DBFactory.createBrokerDb();

            if ( getBasicDBTables() ) {
                // dbexists becomes false only for EDatabaseNotExists. Any other start failure
                // propagates to the outer catch blocks.
                boolean dbexists = true;
                try {
                    db.start();
                }
                catch (EDatabaseNotExists ex) {
                    dbexists = false;
                }

                // An existing, configured database is refused for create. For delete and recreate,
                // its tables, recovery logs and transaction files are dropped.
                if (dbexists && db.seemsConfigured()) {
                    if (create) {
                        // The database is shut down before throwing; the message is formatted with
                        // the broker name.
                        Db.shutdown();
                        String msgf = prAccessor.getString("STR295");
                        Object[] obj = { Config.BROKER_NAME };
                        throw new Exception( prMessageFormat.format(msgf, obj) );
                    }
                    // For recreate, dbexists stays true after the drop, so the create block below
                    // skips createNewDb and reuses the already started database.
                    if (forceDel || recreate) {
                        dropLocalTables(db);
                        deleteLogFiles();
                        TransactionMgr.deleteAllTxnFiles();
                        log( prAccessor.getString("STR147") );
                    }
                    if (upgrade) {
                        upgrade(db);
                        log( prAccessor.getString("OBJS_UPGRADED") );
                    }
                    // Compaction runs only on a database that exists and is configured.
                    // compactDatabase repeats setupConfig and shuts Db down itself.
                    if (compact) {
                        compactDatabase(workDir);
                    }
                }
                // The create block handles create on a missing or unconfigured database, as well
                // as recreate. If the database exists but is unconfigured, createNewDb is skipped
                // and the schema is built in the started instance.
                if (create || recreate) {

                    if (!dbexists) {
                        db.createNewDb();
                        db.start();
                    }

                    ISchemaDef dbs = db.getSchemaDef();

                    // schema object types: 1 = db object, 2 = table, 3 = index
                    dbs.setStatusListener(new IStatusListener() {
                        public void upgradingSchema(String message) {}
                        // Only indexes report the not-created case; tables and database objects
                        // are logged only when they are actually created.
                        public void creatingSchemaObj(int type, String name, boolean created) {
                            switch (type) {
                                case 1:
                                    if (created) {
                                        Object parms[] = new Object[1];
                                        parms[0] = name;
                                        log(MessageFormat.format(prAccessor.getString("CREATING_DBOBJECT"), parms));
                                    }
                                    break;
                                case 2:
                                    if (created) {
                                        Object parms[] = new Object[1];
                                        parms[0] = name;
                                        log(MessageFormat.format(prAccessor.getString("CREATING_TABLE"), parms));
                                    }
                                    break;
                                case 3:
                                    if (created) {
                                        Object parms[] = new Object[1];
                                        parms[0] = name;
                                        log(MessageFormat.format(prAccessor.getString("CREATING_INDEX"), parms));
                                    } else {
                                        Object parms[] = new Object[1];
                                        parms[0] = name;
                                        log(MessageFormat.format(prAccessor.getString("INDEX_NOT_REQUIRED"), parms));
                                    }
                                    break;
                            }
                        }
                    });

                    // The schema must exist before DBQSetup initialises its queue helper and
                    // before setDBVersion marks the version.
                    dbs.createAll();

                    IInitDbDBQ initDBQ = DBQSetup.initDbInitDBQ(db);

                    // Mark db as VALID so future instances of broker can run
                    db.setDBVersion();

                    // security mode bits: 1 = secure, 2 = QoP security
                    byte mode = 0;

                    // Example: with security on and QoP on, mode is 3; with security on and QoP
                    // off, mode is 1. When security is off, mode stays 0 whatever the QoP setting
                    // is.
                    if (Config.ENABLE_SECURITY) {
                        mode |= 1;
                        if (Config.ENABLE_QOPSECURITY) {
                            mode |= 2;
                        }
                    }

                    initDBQ.initializeSecurityMode(mode);
                    // Broker state, sync point and log time are initialised in this order, and
                    // each step is logged as it completes.
                    initDBQ.initializeBrokerState(0);
                    log( prAccessor.getString("STR180") );
                    initDBQ.initializeSyncPoint();
                    log( prAccessor.getString("STR184") );
                    // The same timestamp is stored in the database and passed to LogFile, so the
                    // two record an identical time.
                    long now = new Date().getTime();
                    initDBQ.initializeLogTime(now);
                    log( prAccessor.getString("STR185") );

                    try {
                        // The log directory is created if it is missing; the result of mkdirs is
                        // not checked. A LogFile built from now is then opened and closed at once.
                        if (!new File(Config.LOG_PATH).exists())
                            new File(Config.LOG_PATH).mkdirs();
                        LogFile broker_log = new LogFile(now);
                        broker_log.close();
                    } catch (IOException e) {
                        // IOException and any other failure produce different messages, but both
                        // shut down the database first.
                        Db.shutdown();
                        String msg = prAccessor.getString("STR186");
                        Object[] obj = {e.toString()};
                        throw new Exception(prMessageFormat.format(msg, obj) );
                    } catch (Exception e) {
                        Db.shutdown();
                        String msg = prAccessor.getString("STR187");
                        Object[] obj = {e.toString()};
                        throw new Exception(prMessageFormat.format(msg, obj) );
                    }

                    log( prAccessor.getString("STR188") );

                }
            }

            // This block runs whether or not the basic tables were processed. For recreate it
            // drops and then initialises, in that order. upgrade passes -1 to ddAdmin.upgrade.
            if ( getTransactionTable() ) {
                try {
                    // The admin gets the same properties and Db instance, and the same context, so
                    // it logs to the same place as this class.
                    NoDupDetectDbAdmin ddAdmin = NoDupDetectDb.getAdmin(getProps(), db);
                    ddAdmin.setContext(getContext());

                    if (forceDel || recreate)
                        ddAdmin.drop();
                    if (create || recreate)
                        ddAdmin.init();
                    if (upgrade)
                        ddAdmin.upgrade(-1);
                }
                catch (Exception e) {
                    Db.shutdown();
                    throw e;
                }
            }
            // Normal close; the finally block below still calls Db.shutdown.
            db.close();
        }
        catch (EBrokerNameTooLong e) {
            // The exception is rethrown unchanged, whereas other database exceptions are rewrapped
            // with a message prefix.
            Db.shutdown();
            throw e;
        }
        catch (EDatabaseException e) {
            Db.shutdown();
            // The new Exception carries only the text of the original and does not chain it as a
            // cause.
            throw new Exception(prAccessor.getString("STR189") + e);
        }
        catch (EGeneralException e) {
            Db.shutdown();
            if (BrokerComponent.getComponentContext() == null) {
                log(prAccessor.getString("STR190") + e);
            } else {
                // With a component context the failure is logged at warning level with the
                // exception; otherwise it goes to log. Either way it is rethrown.
                BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR190") + e.getMessage(), e, Config.WARNING);
            }

            throw e;
        }
        finally {
            // This runs on every path, including after a catch block has already called
            // Db.shutdown.
            Db.shutdown();
        }
    }


    /**
     * remove persistent objects/data
     *
     * @param db  Db in use
     * @throws EDatabaseException
     */
    private static void dropLocalTables(Db db) throws EDatabaseException {
        // dropAll removes the schema objects of the database given; recovery logs and transaction
        // files are handled separately by the caller.
        ISchemaDef dbs = db.getSchemaDef();
        dbs.dropAll();
    }

    /**
     * remove recovery log files and their "x" companion files, if present
     *
     */
    private static void deleteLogFiles() {
        // Each delete has its own try block, so one failure does not stop the rest. File.delete
        // returns false rather than throwing for a missing file, so absent logs are fine.
        try {
            File f1 = new File(Config.LOG_FILE_1);
            f1.delete();
        } catch (Exception e) {
        }
        try {
            File f2 = new File(Config.LOG_FILE_2);
            f2.delete();
        } catch (Exception e) {
        }

        try {
            // Companion files take the log name plus "x", for example "recoverylog1.binx".
            String x = Config.LOG_FILE_1 + "x";
            File fx = new File(x);
            fx.delete();
        } catch (Exception e) {
        }
        try {
            String x = Config.LOG_FILE_2 + "x";
            File fx = new File(x);
            fx.delete();
        } catch (Exception e) {
        }
    }

    // the schema upgrade itself is Db-specific and is pushed down
    private void upgrade(Db db) throws EDatabaseException {
        // When the stored version already equals the latest one, only a message is logged and
        // nothing changes.
        int vers = db.checkUpgrade();
        if ( vers == db.getLatestSupportedDbVersion() ) {
            log("Upgrade not necessary; db schema version is correct  "+ db.getLatestSupportedDbVersion());
            return;
        }
        else {
            log("Upgrading db from "+vers+" to "+db.getLatestSupportedDbVersion());
        }

        ISchemaDef dbs = db.getSchemaDef();

        // During the upgrade, only upgrade messages are forwarded to log; object creation events
        // are ignored.
        dbs.setStatusListener(new IStatusListener() {
                public void creatingSchemaObj(int type, String name, boolean created) {}
                public void upgradingSchema(String message) {
                    log(message);
                }
            });

        dbs.upgradeAll(vers);

        // The listener is detached after upgradeAll. If upgradeAll throws, the listener stays
        // attached and setDBVersion is skipped, so the version is not advanced.
        dbs.setStatusListener(null);

        // Mark db as upgraded to current version so future instances of broker can run
        db.setDBVersion();
    }


    /**
     * @return the m_context
     */
    public IComponentContext getContext() {
        return m_context;
    }


    /**
     * @param context the m_context to set
     */
    public void setContext(IComponentContext context) {
        m_context = context;
    }


    /**
     * @return the m_props
     */
    public Properties getProps() {
        // Returns null until setProps is called, which setupConfig depends on.
        return m_props;
    }


    /**
     * @param props the m_props to set
     */
    public void setProps(Properties props) {
        m_props = props;
    }


    /**
     * Messages go to the component context at INFO level when one is set, and to the console
     * otherwise.
     */
    private void log(String out) {
        if (getContext() != null)
            getContext().logMessage(out, Config.INFO);
        else
            OStream.println(out);
    }
}
