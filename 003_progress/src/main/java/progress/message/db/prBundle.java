/*
 * Supplies this package's message table as key and TranslatableString pairs returned by
 * getContents, which prAccessor reads by key. DBFactory formats startupFailureDBProps and
 * startupFailureLoadDBProps with the file path as {0}. LOCKFILE_EXISTS and WRONG_DB take two
 * arguments, {0} and {1}.
 */
package progress.message.db;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources {

    double versionNumber = 1.0;            // version 1.0

    Locale theLocale;

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys must stay unique and match the strings callers pass to prAccessor.getString. Leading
     * and trailing spaces in the text matter because callers join pieces directly. For example,
     * Db.checkDBVersion joins STR003, "broker" and STR004 into "Version of the broker tables in
     * the database is ", then adds the version, STR005, the release name and BUILD with the build
     * number.
     */
    static private final Object[][] contents =
    {
        {"STR001", new TranslatableString("Cannot create new database tables; Broker name is longer than 15 characters","Database", 60., "", true)},
        {"STR002", new TranslatableString("The db.lck file was found in the embedded database directory. Its presence indicates that another SonicMQ  broker or dbtool utility that uses the same database might be already running. Normally this file is removed when SonicMQ broker is shut down or when dbtool utility exits, but it may be left behind in some situations. If you are sure that no other broker or dbtool uses the same database, remove the db.lck file and try again. Remember that only one broker or dbtool utility is allowed to access the database.","Database", 520.0, "", true)},
        {"STR003", new TranslatableString("Version mismatch between broker and database. Version of the ","Database", 100., "", true)},
        {"STR004", new TranslatableString(" tables in the database is ","Database", 50., "", true)},
        {"STR005", new TranslatableString(". Version of this broker is ","Database", 50., "", true)},
        {"BUILD", new TranslatableString("build ","Database", 6., "", true)},
        {"NONE", new TranslatableString("NONE","Database", 6., "", true)},
        {"startupFailureDBProps", new TranslatableString("Database properties file not found: {0}","Database", 94., "", true)},
        {"startupFailureLoadDBProps", new TranslatableString("An IOException occured while loading database properties file {0}.","Database", 67., "", true)},
        {"CANT_UPGRADE", new TranslatableString("Can't upgrade database tables. Version of the ","Database", 100., "", true)},
        {"DB_NOT_EXISTS", new TranslatableString("Database does not exist: ","Db", 100., "", true)},
        {"INVALID_DB_PARAMS", new TranslatableString("Invalid db parameters; one or more of the following is missing: db connect, driver name","Db", 100., "", true)},
        {"LOCKFILE_EXISTS", new TranslatableString("\nA lock was found on {0}; \nThe store is either used by another process or the previous session was not properly terminated. \nIf you are sure the store is not used by another process then you may remove the file {1} and restart this program.","Db", 300., "", true)},
        {"WRONG_DB", new TranslatableString("Incorrect db file for this broker; db is for {0}; this broker is {1}","Db", 300., "", true)},
    };

}
