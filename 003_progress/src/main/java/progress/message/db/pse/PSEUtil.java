/*
 * Gives the PSE database layer helpers for building, creating and checking the directories and
 * .odb files of a store, for opening a PSE Session, and for reading and writing named database
 * roots. Each root operation packs its arguments into a Vector and defines an anonymous OpExec
 * whose doit unpacks them by position. It then passes that Vector to OpExec.exec with an
 * OpContext, and exec joins the session, takes the lock, runs doit and commits updates. The class
 * holds no state of its own, and every call works on the PSEDbContext passed in. createIndex
 * expects its root to have been made by createRootTreeSet first, since it casts that root to
 * OSTreeSet.
 */
package progress.message.db.pse;

import com.odi.Database;
import com.odi.DatabaseRootNotFoundException;
import com.odi.Session;
import com.odi.util.OSTreeSet;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.prAccessor;
import progress.message.db.pse.util.OpContext;
import progress.message.db.pse.util.OpExec;
import progress.message.dbsc.pse.pc.reg.PSEBrokerDBVer;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Various utility methods for use with PSE DB.
 */
public class PSEUtil
{
    // builds a directory name given a directory and subdirectory.
    // Result includes the default separator.
    public static String buildDirName(String baseDir, String subdir)
    {
        // Plain concatenation with no check on either part, so "db" and "store" give "db" followed
        // by the platform separator and "store", with no trailing separator.
        return baseDir + File.separator + subdir;
    }

    // Create a session
    static Session createSession(String name)
    {
        Properties p = new Properties();
        // These three properties are the only settings passed in, and Session.create gets the
        // caller's name so the session can be told apart from others.
        p.setProperty("com.odi.disableCrossTransactionCaching", "false");
        p.setProperty("com.odi.queryDebugLevel", "0");
        p.setProperty("com.odi.stringPoolSize", "0");

        return Session.create(null, p, name);
    }

    // Checks if the specified directory and subdirectory already exist,
    // and creates the subdirectory if necessary
    public static void createNewDbSubDir(String dir, String subdir)
                                   throws EDatabaseException
    {
        String dirname = dir + File.separator + subdir;
        try {
            File f = new File(dir);
            // The parent must already exist, because mkdir below creates only one level and would
            // fail for a missing parent.
            if (!f.exists())
                throw new EDatabaseException("can't create subdir; parent directory does not exist " + dir);

            f = new File(dirname);
            boolean created = false;
            // An existing subdirectory is left as is and counts as success, so repeated calls do
            // no harm.
            if (!f.exists()) {
                created = f.mkdir();
                if (!created)
                    throw new EDatabaseException("Can't create directory " + dirname);
            }
        }
        catch (SecurityException ex) {
            // A SecurityException from the file checks or mkdir is wrapped so callers only have to
            // handle EDatabaseException.
            throw new EDatabaseException("Can't create directory " + dirname +
                                                  " " + ex.toString() , ex);
        }

    }

    // Checks if the specified directory and subdirectory already exist,
    // and deletes the subdirectory if necessary
    public static void deleteDbSubDir(String dir, String subdir)
                                   throws EDatabaseException
    {
        String dirname = dir + File.separator + subdir;
        try {
            File f = new File(dir);
            // Unlike createNewDbSubDir, a missing parent is not an error here; the call simply
            // returns.
            if (!f.exists())
                return; // dir does not exist

            f = new File(dirname);
            if (f.exists())
                f.delete();
        }
        catch (SecurityException ex) {
            throw new EDatabaseException("Can't delete directory " + dirname +
                                                  " " + ex.toString() , ex);
        }
    }
    
    // Checks if the specified file already exists in the specified dir, subdir.
    public static boolean existsPSEDbFile(String dir, String subdir, String fname)
    {
        // The ".odb" suffix is added here, so fname is passed without it; for example dir "d",
        // subdir "s" and fname "f" test the file d, s, f.odb joined by separators.
        String fullname = dir + File.separator + subdir
                                        + File.separator + fname + ".odb";

        File f = new File(fullname);
        if (f.exists())
            return true;
        else
            return false;
    }


    // Create the root of a PSE database
    public static void createRootTreeSet(PSEDbContext ctx,
                                         String name,
                                         Class classname,
                                         String primarykeyAccessor)
                                    throws EDatabaseException
    {
        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException

           {
               // The elementAt indexes must match the order of the addElement calls below: 0 is
               // the name, 1 the class, 2 the accessor.
               String nm = (String) parms.elementAt(0);
               Class classnm = (Class) parms.elementAt(1);
               String pkAccessor = (String) parms.elementAt(2);

               OSTreeSet tset = null;
               // With no primary key accessor the set is created without a class and key;
               // otherwise it is keyed on classnm through pkAccessor.
               if (pkAccessor == null)
                    tset = new OSTreeSet(db);
               else
                   tset = new OSTreeSet(db, classnm, pkAccessor);

               db.createRoot(nm, tset);

               return null;
           }
        };
        Vector parms = new Vector();
        parms.addElement(name);
        parms.addElement(classname);
        parms.addElement(primarykeyAccessor);

        // Run as an update so OpExec commits after doit, which makes the new root persistent.
        op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }


    public static void createIndex(PSEDbContext ctx,
                                   String name,
                                   Class classname,
                                   String accessor,
                                   boolean ordered,
                                   boolean dups)
                throws EDatabaseException
    {
        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
               String nm = (String) parms.elementAt(0);
               Class classnm = (Class) parms.elementAt(1);
               String accessor = (String) parms.elementAt(2);
               // Both flags travel boxed as Boolean because a Vector holds only objects, and are
               // unboxed again by the addIndex call.
               Boolean ordered = (Boolean) parms.elementAt(3);
               Boolean dups = (Boolean) parms.elementAt(4);

               // get the tree set
               OSTreeSet tset = (OSTreeSet)db.getRoot(nm);

               tset.addIndex(classnm, accessor, ordered, dups);
               return null;
           }
        };
        Vector parms = new Vector();
        parms.addElement(name);
        parms.addElement(classname);
        parms.addElement(accessor);
        // Index 3 is ordered and index 4 is dups, matching the reads in doit above.
        parms.addElement(new Boolean(ordered));
        parms.addElement(new Boolean(dups));

        op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }

    // create a root in a PSE database
    public static void createRoot(PSEDbContext ctx, 
                                  String name,
                                  Object obj)
                        throws EDatabaseException
    {
        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
               String nm = (String) parms.elementAt(0);
               // doit casts the stored value to String, so callers must pass a String as obj even
               // though the parameter is declared Object.
               String rootobj = (String) parms.elementAt(1);
               db.createRoot(nm, rootobj);
               return null;
            }
        };
        Vector parms = new Vector();
        parms.addElement(name);
        parms.addElement(obj);

        op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
    }

    // Checks if a root exists in a PSE database
    public static boolean existsRoot(PSEDbContext ctx, String name)
                        throws EDatabaseException
    {
        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
               Boolean result = new Boolean(false);
               try {
                   String nm = (String)parms.elementAt(0);
                   // Only the absence of an exception matters here; the root's value is discarded
                   // and a missing root leaves the result false.
                   db.getRoot(nm);
                   result = new Boolean(true);
               }
               catch (DatabaseRootNotFoundException e) {} // just swallow the exception

               return result;
           }
        };
        Vector parms = new Vector();
        parms.addElement(name);

        // Although this only reads, it runs as an update, so OpExec takes the update lock and
        // commits after the lookup.
        Boolean res = (Boolean)op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);
        return res.booleanValue();
    }

    // retrieves the root as a string
    public static String getStringRoot(PSEDbContext ctx, String name)
                         throws EDatabaseException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("PSEUtil", "getStringRoot: rootname= " + name);

        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
                String result = null;
                try {
                    String nm = (String) parms.elementAt(0);
                    // A missing root raises DatabaseRootNotFoundException, caught below, so both a
                    // missing root and a null root yield null.
                    Object root = db.getRoot(nm);
                    if (root != null)
                        result = new String((String)root);
                }
                catch (DatabaseRootNotFoundException e) {} // just swallow the exception

                return result;
            }
        };
        Vector parms = new Vector();
        parms.addElement(name);

        // READ_SERIALIZABLE makes OpExec take the update lock rather than the read lock, because
        // only READ_UNCOMMITTED reads use the read lock, and a read does not commit.
        return (String)op.exec(new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, ctx), parms);

    }

    // retrieves the broker DB version info
    public static DBVersionInfo getDBVersionInfo(PSEDbContext ctx, String rootname)
                                throws EDatabaseException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("PSEUtil", "getDBVersionInfo: rootname= " + rootname);

        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
                PSEBrokerDBVer vers = null;
                DBVersionInfo versObj = new DBVersionInfo();
                // This default is what callers see when the root is missing or null, since every
                // other field is filled only when the root is found.
                versObj.m_version_in_database = prAccessor.getString("NONE");

                try {
                    vers = (PSEBrokerDBVer)db.getRoot((String)parms.elementAt(0));
                    if (vers != null) {
                        versObj.m_abs_tables_version_in_database = vers.getAbsDBVersion();
                        versObj.m_build_number_in_database = vers.getBuildNumber();
                        versObj.m_release_name_in_database = vers.getReleaseName();
                        versObj.m_major_version_in_database = vers.getMajorVersion();
                        versObj.m_minor_version_in_database = vers.getMinorVersion();
                        versObj.m_rel_tables_version_in_database = vers.getRelDBVersion();
                        // The combined version string is built from the release name and build
                        // number just read, so it must come after those two fields are set.
                        versObj.m_version_in_database = Db.buildDbVersionString(versObj.m_release_name_in_database, versObj.m_build_number_in_database);

                        if (DebugState.GLOBAL_DEBUG_ON)
                            DebugObject.class_debug("PSEUtil", "getDBVersionInfo: version_in_database= " + versObj.m_version_in_database);
                    }
                }
                catch (DatabaseRootNotFoundException e) {} // just swallow the exception

                return versObj;
            }
        };
        Vector parms = new Vector();
        parms.addElement(rootname);

        // Only the first parameter is used, as the root name, and the result is always a
        // DBVersionInfo, never null.
        Object res = op.exec(new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, ctx), parms);
        return (DBVersionInfo) res;
    }

    // sets the broker DB version info
    public static void setDBVersionInfo(PSEDbContext ctx, String rootname, DBVersionInfo vers)
                                                            throws EDatabaseException
    {
        if (DebugState.GLOBAL_DEBUG_ON)
            DebugObject.class_debug("PSEUtil", "setDBVersionInfo: rootname= " + rootname);

        OpExec op = new OpExec() {
            public Object doit(Database db, Vector parms)
                        throws EDatabaseException
            {
                String rootnm = (String)parms.elementAt(0);
                PSEBrokerDBVer brokerver = (PSEBrokerDBVer)db.getRoot(rootnm);
                DBVersionInfo vers = (DBVersionInfo)parms.elementAt(1);

                boolean created = false;
                // When getRoot returns null a new version object is made and stored under rootnm
                // below; an existing object is changed in place instead.
                if (brokerver == null) {
                    brokerver = new PSEBrokerDBVer();
                    created = true;

                    if (DebugState.GLOBAL_DEBUG_ON)
                        DebugObject.class_debug("PSEUtil", "setDBVersionInfo: creating new PSEBrokerDBVer");
                }

                brokerver.setMajorVersion(vers.m_major_version_in_database);
                brokerver.setMinorVersion(vers.m_minor_version_in_database);
                brokerver.setRelDBVersion(vers.m_rel_tables_version_in_database);
                brokerver.setAbsDBVersion(vers.m_abs_tables_version_in_database);
                brokerver.setBuildNumber(vers.m_build_number_in_database);
                brokerver.setReleaseName(vers.m_release_name_in_database);

                // Only a newly made object needs setRoot; changes to an existing root object are
                // saved by the commit that OpExec runs for this update.
                if (created)
                    db.setRoot(rootnm, brokerver);

                return null;
            }
        };
        Vector parms = new Vector();
        parms.addElement(rootname);
        parms.addElement(vers);

        // The DBVersionInfo is only read here, and its six fields are copied onto the persistent
        // object before the commit.
        op.exec(new OpContext(OpContext.OPTYPE_UPDATE, ctx), parms);

    }


}
