/*
 * Supplies the localizable message table for this package's duplicate-detection messages, which
 * prAccessor looks up by key.
 */
package progress.message.dd;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Contains resource strings for indexeddb implementation, localization and internationalization issues.
 */
public class prBundle extends ProgressResources
{
    double versionNumber = 1.0;
    Locale theLocale;

    /**
     * Returns the shared static table itself; every instance serves the same entries.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each entry maps a lookup key to a TranslatableString holding the message text, a class-name
     * string, a number, an empty string and a flag. {0} in a message is filled from the first
     * argument supplied when it is formatted. The first six keys cover lifespan and
     * cleanup-interval format errors, table creation and length problems, a missing table and
     * incomplete configuration. The last three announce creating tables, indexes and other
     * database objects.
     */
    private static final Object[][] contents = {             
            {"STR001", new TranslatableString("INDEXED_TXN_DEFAULT_LIFESPAN is not in a proper format",  NoDupDetectDb.class.getSimpleName(),       76, "", true)},
            {"STR002", new TranslatableString("INDEXED_TXN_CLEANUP_INTERVAL is not in a proper format",  NoDupDetectDb.class.getSimpleName(),       76, "", true)},
            {"STR003", new TranslatableString("Cannot create new database tables; Table for duplicate transaction detection already exists", "NoDupDetectDbAdmin", 90, "", true)},
            {"STR004", new TranslatableString("Table name for duplicate transaction detection is too long: {0}",   NoDupDetectDb.class.getSimpleName(),  90, "", true)},
            {"STR005", new TranslatableString("Table for duplicate transaction detection does not exist", "NoDupDetectDbConnection", 90, "", true)},
            {"STR006", new TranslatableString("Duplicate transaction detection is not properly configured; one or more of the following is missing: INDEXED_TXN_DB_CONNECT, INDEXED_TXN_JDBC_DRIVER, INDEXED_TXN_DB_PROPERTIES", NoDupDetectDb.class.getSimpleName(),  90, "", true)},     
            {"CREATING_TABLE", new TranslatableString("Creating table {0}.", "", 60, "", true)},
            {"CREATING_INDEX", new TranslatableString("Creating index {0}.", "", 60, "", true)},     
            {"CREATING_DBOBJECT", new TranslatableString("Creating {0}.", "", 60, "", true)}     
    };
}
