/*
 * Manages a broker's store as a directory that holds several database files, one for each context
 * ident (registry, GR, pubsub, PTP and DD). Each file is opened as a PSEDbContext and cached in
 * m_DbCtx under its ident. start checks that the directory exists and takes a db.lck lock file
 * inside it. close closes every cached context and then releases that lock. getCtx returns a
 * cached context or asks the DbSchemaPSE helper to open one. The registry context holds the
 * broker-name and version roots, which validateDb and the version methods read and write through
 * PSEUtil.
 */
package progress.message.db.pse;

import com.odi.DatabaseRootNotFoundException;
import com.odi.ObjectStoreException;
import com.odi.util.DuplicateKeyException;
import com.bradetec.mf.common.util.LockFile;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.db.DBVersionInfo;
import progress.message.db.Db;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.pse.DbSchemaPSE;
import progress.message.util.DebugState;

public class PSEBrokerDb extends Db {

	/**
	 * PSEDbContext.commit passes this value to Transaction.commit, and its rollback path passes
	 * RETAIN_MODE_ROLLBACK to abort.
	 */
	public static final int RETAIN_MODE_COMMIT = 3; /* Hard db commit */
	public static final int RETAIN_MODE_ROLLBACK = 2; /* Rollback */
	public static final int RETAIN_MODE_EVICT = 3; /* Graph stays cached */

	/**
	 * Names the default store directory, which is used under the working directory when the
	 * constructor gets a null dir.
	 */
	private static final String PSE_STORE_NAME = "SonicMQStore";
	
	/**
	 * createNewContext appends these suffixes to a context's file name: it opens the .odb file and
	 * first deletes a matching .lck file.
	 */
	static final String PSE_DBFILE_EXTENSION = ".odb";
	static final String PSE_DBLOCKFILE_EXTENSION = ".lck";

	/* Registry/control context filename */
	public static final String REG_DIR = "reg"; 
	public static final String REG_FILENAME = "reg"; 
	/**
	 * The *_CTX_IDENT values are the keys of m_DbCtx and pick which schema helper open method
	 * getCtx calls.
	 */
	public static final int REG_CTX_IDENT = 1;
	
	/* GR context filename */
	public static final String GR_DIR = "gr"; 
	public static final String GR_FILENAME = "gr"; 
	public static final int GR_CTX_IDENT = 2; 
	
	/* pubsub context filename */
	public static final String PUBSUB_DIR = "pubsub"; 
	public static final String PUBSUB_FILENAME = "pubsub"; 
	public static final int PUBSUB_CTX_IDENT = 3;  

	/* P2P context filename */
	public static final String PTP_DIR = "ptp"; 
	public static final String PTP_FILENAME = "ptp"; 
	public static final int PTP_CTX_IDENT = 4; 
	
	/* DD context filename */
	public static final String DD_DIR = "dd"; 
	public static final String DD_FILENAME = "dd"; 
	public static final int DD_CTX_IDENT = 5; 

	/* DB lock file */
	public static final String LOCK_FILENAME = "db.lck";
	
	/**
	 * Open contexts keyed by Integer ident. createNewContext fills it, and close, close(int) and
	 * destroy(int) empty it.
	 */
	Hashtable /*PSEDbContext*/ m_DbCtx = new Hashtable();
	
	/**
	 * start sets this only after the directory lock is taken, so close releases the lock only when
	 * start succeeded.
	 */
	boolean m_started = false;
	private String m_dbDir;
	private LockFile m_dbLockFile;
	DbSchemaPSE m_schemaHelper; // schema helper
	String m_ddName;
	private volatile boolean m_closed = false;
	
    public static long PSE_NULL_DATE = 0; 
    
    /**
     * Extra tracing, switched on in the constructor when bit 0x40 of debugFlags is set.
     */
    boolean DEBUG1 = false;
    
	//-------------------------------------------------------
	public PSEBrokerDb(String dir, String brokerInstance, String ddName)
		throws EDatabaseException {

		super(brokerInstance);

		if (DebugState.GLOBAL_DEBUG_ON) {
			debugName("PSEBrokerDb " + dir);
		}
		DEBUG1 = (debugFlags & 0x40) > 0;

		m_dbDir = dir;
		// A null dir falls back to PSE_STORE_NAME relative to the working directory. The directory
		// is not created here.
		if (m_dbDir == null) {
			m_dbDir = "." + File.separator + PSE_STORE_NAME;
		}

		m_ddName = ddName;

		// Create default schema handler
		m_schemaHelper = new DbSchemaPSE(this);

		if (DEBUG) {
			debug("Constructed");
		}

	}
	
	//-------------------------------------------------------
	public String rootName(String baseName) {
		// Returns the base name unchanged. Every root and index name used in this class passes
		// through here, so rootName("BrokerDBVer") gives BrokerDBVer.
		return (baseName);
	}

	//-------------------------------------------------------
	public void onShutdown() {
	}

	//-------------------------------------------------------
	public String getDbDir() {
		return (m_dbDir);
	}

	//-------------------------------------------------------
	public String getDDName() {
		return (m_ddName);
	}

	//-------------------------------------------------------
	public ISchemaDef getSchemaDef() {
		return (m_schemaHelper);
	}

	//-------------------------------------------------------
	public PSEDbContext getCtx(int ident) throws EDatabaseException {
		
		// A new Integer with the same value finds the entry because Hashtable compares keys with
		// equals.
		PSEDbContext ctx = (PSEDbContext)m_DbCtx.get(new Integer(ident));
		// On a miss the schema helper opens the context. An ident outside 1 to 5 matches no case
		// and null is returned. This method does not itself add anything to m_DbCtx.
		if (ctx == null) {
			switch(ident) {
				case REG_CTX_IDENT: ctx = m_schemaHelper.openReg();break;
				case GR_CTX_IDENT: ctx = m_schemaHelper.openGR();break;
				case PUBSUB_CTX_IDENT: ctx = m_schemaHelper.openPubSub();break;
				case PTP_CTX_IDENT: ctx = m_schemaHelper.openPtp();break;
				case DD_CTX_IDENT: ctx = m_schemaHelper.openDD();break;
			}
		}
		return(ctx);
	}
	
	//-------------------------------------------------------
	// Check if this repository seems to be configured:
	// the registry database file exists
	public boolean seemsConfigured() throws EDatabaseException {
		boolean result = false;

		// True only when PSEUtil finds the registry file from m_dbDir, REG_DIR and REG_FILENAME;
		// the other stores are not checked.
		if (PSEUtil.existsPSEDbFile(m_dbDir, REG_DIR, REG_FILENAME)) {
			if (DEBUG) {
				debug("seemsConfigured: returning true");
			}
			result = true;
			return(true);
		}

		if (DEBUG) {
			debug("seemsConfigured: Completed Result= " + result);
		}
		return (result);
	}

	//-------------------------------------------------------
	// Check if the DD store of this repository seems to be configured:
	// the DD database file exists
	public boolean seemsConfiguredDD() throws EDatabaseException {
		boolean result = false;

		// Same test as seemsConfigured, but for the DD store's file.
		if (PSEUtil.existsPSEDbFile(m_dbDir, DD_DIR, DD_FILENAME)) {
			if (DEBUG) {
				debug("seemsConfiguredDD: returning true");
			}
			result = true;
			return(true);
		}
	
		if (DEBUG) {
			debug("seemsConfiguredDD: Completed Result= " + result);
		}
		return (result);
	}

	//-------------------------------------------------------
	public void start() throws EDatabaseException, EDatabaseNotExists {

		if (DEBUG1) {
			debug("start: m_started= " + m_started);
		}
		
		// A second start sees m_started and skips both the directory check and the lock.
		if (!m_started) {
			File f = new File(m_dbDir);

			if (DEBUG) {
				debug("start ");
			}
	
			// Throws EDatabaseNotExists when the directory is missing, before any lock file is
			// made. If lockDb then throws, m_started stays false.
			checkFileExists(f, m_dbDir);
			lockDb();
	
			m_started = true;
		}
	}

	//-------------------------------------------------------
	/**
	 * create new database
	 */
	public void createNewDb() throws EDatabaseException {
		// Only makes the directory; no context database files are created here.
		createNewDbDir(m_dbDir); 
		if (DEBUG) {
			debug("createNewDbDir ");
		}
	}

	//-------------------------------------------------------
	public void pingDatabase() {
			
	}

	//-------------------------------------------------------
	/**
	 * Create database directory if not yet created
	 */
	void createNewDbDir(String name) throws EDatabaseException {

		try {

			// Create directory for database
			boolean created = false;

			File f = new File(name);

			// An existing path is left alone. mkdirs also creates missing parents, and a false
			// result becomes an EDatabaseException.
			if (!f.exists()) {
				created = f.mkdirs();
				if (!created) {
					throw new EDatabaseException(
						"Can't create directory " + name);
				}
			}
		} catch (SecurityException ex) {
			// A SecurityException from exists or mkdirs becomes an EDatabaseException with its
			// text appended.
			throw new EDatabaseException(
				"Can't create directory " + name + " " + ex.toString());
		}
	}

	//-------------------------------------------------------
	public void close() throws EDatabaseException {
		
		if (DEBUG1) {
			debug("Close starting: m_started= " + m_started);
		}
		
		// The store is marked closed before any context is touched.
		m_closed = true;
		
		try {

			PSEDbContext ctx;
			for (Enumeration entries = m_DbCtx.elements();
				entries.hasMoreElements();) {
				
				ctx = (PSEDbContext) entries.nextElement();
				
				// A Throwable from one context is swallowed so that the remaining contexts still
				// get closed.
				try {
					ctx.close();
					debugClosed(ctx);
				} catch (Throwable e) {
				}
			}
			
			// Cleared after the loop, so later getCtx calls reopen contexts through the schema
			// helper.
			m_DbCtx.clear();
			
		} finally {
	
			// Runs even if the loop throws. The lock file is released only if start took it, and
			// resetting m_started lets a later start lock again.
			if (m_started) {
				unlockDb();
			}
			
			m_started = false;
		}

		if (DEBUG1) {
			debug("Close completed");
		}
	}

	//-------------------------------------------------------
	/**
	 * Close context. Only if the database has been opened.
	 * @param ident database context ID.
	 */
	public void close(int ident) {

		PSEDbContext ctx = (PSEDbContext)m_DbCtx.get(new Integer(ident));
		if (ctx != null) {
			ctx.close();
			m_DbCtx.remove(new Integer(ident));
		}
		// Logs even when no context was open for ident, printing null in that case.
		debugClosed(ctx);
	}

	//-------------------------------------------------------
	private void debugClosed(PSEDbContext ctx) {
		if (DEBUG) {
			debug("Closed " + ctx);
		}		
	}
	
	//-------------------------------------------------------
	/**
	 * destroy. Only if the database has been opened.
	 * @param ident database context ID.
	 */
	public void destroy(int ident) {

		PSEDbContext ctx = (PSEDbContext)m_DbCtx.get(new Integer(ident));
		if (ctx != null) {
			// Destroys the database through its context and then drops the cached entry. An ident
			// with no open context only produces the debug line.
			ctx.destroy();
			m_DbCtx.remove(new Integer(ident));
		}
		if (DEBUG) {
			debug("Destroyed " + ctx);
		}
	}


	//-------------------------------------------------------
	/**
	 * Validate that the database exists and is for this user
	 */
	public void validateDb() throws EDatabaseException {

		if (DEBUG) {
			debug("validateDb: Starting... brokerName= " + getBrokerName());
		}

		// Without a registry file there is nothing to compare, so validation passes.
		if (seemsConfigured()) {

			// Read the BrokerName root, opening the registry context if needed
			String nameInDb;
			PSEDbContext ctx = (PSEDbContext) m_DbCtx.get(new Integer(REG_CTX_IDENT));
			boolean opened = false;

			// The registry is opened here only when it was not already cached, and it is closed
			// again below. A context that was already open stays open.
			if (ctx == null) {
				ctx = getCtx(REG_CTX_IDENT);
				opened = true;
			}
			nameInDb = PSEUtil.getStringRoot(ctx, rootName("BrokerName"));

			if (opened) {
				if (DEBUG) {
					debug("validateDb: closing reg");
				}
				close(REG_CTX_IDENT);
			}

			// Throw exception if broker name does not match
			if ((nameInDb != null) && (!nameInDb.equals(getBrokerName()))) {
				Object[] parms = { nameInDb, getBrokerName()};
				String msg = MessageFormat.format(prAccessor.getString("WRONG_DB"), parms);
				
				throw new EDatabaseException(msg);
			}
		}
	}

	//-------------------------------------------------------
	/**
	 * Retrieve DB schema information from DBVersionInfo table
	 */
	public DBVersionInfo getDBVersionInfo() throws EDatabaseException {

		if (DEBUG) {
			debug(
				"getDBVersionInfo: Starting... rootname= "
					+ rootName("BrokerDBVer"));
		}

		// The registry context is fetched first. validateDb then rejects a store written for
		// another broker before the version root is read.
		PSEDbContext dbc = getCtx(REG_CTX_IDENT);

		// Validate that the database is for this user
		validateDb();
		
		DBVersionInfo versObj =
			PSEUtil.getDBVersionInfo(dbc, rootName("BrokerDBVer"));

		if (DEBUG) {
			debug("getDBVersionInfo: Completed...");
		}
		return (versObj);
	}

	//-------------------------------------------------------
	public void setDBVersionInfo(DBVersionInfo vers)
		throws EDatabaseException {

		if (DEBUG) {
			debug("setDBVersionInfo rootname= " + rootName("BrokerDBVer"));
		}

		PSEDbContext dbc = getCtx(REG_CTX_IDENT);

		// Writes without calling validateDb, unlike getDBVersionInfo.
		PSEUtil.setDBVersionInfo(dbc, rootName("BrokerDBVer"), vers);

		if (DEBUG) {
			debug("setDBVersionInfo completed");
		}
	}

	//-------------------------------------------------------
	public boolean isRemoteDb() {
		return (false);
	}

	//-------------------------------------------------------
	// Test if exception corresponds to constraint violation
	public boolean isUniqueConstraintException(RuntimeException e) {
		// Only a DuplicateKeyException counts as a unique-constraint violation; any other
		// RuntimeException gives false.
		if (e instanceof DuplicateKeyException) {
			return(true);
		}
		return(false);
	}
	
	//-------------------------------------------------------
	// Test if exception corresponds to if some column name (RootName) not found
	public boolean isTableNotFoundException(ObjectStoreException e) {
		// A missing database root is reported as the table-not-found case.
		if (e instanceof DatabaseRootNotFoundException) {
			return(true);
		}
		return(false);
	}
	
	//-------------------------------------------------------
	public void createRootTreeSet(PSEDbContext ctx, String name, Class classname, String primarykeyAccessor) throws EDatabaseException, EBrokerNameTooLong {
		PSEUtil.createRootTreeSet(ctx, rootName(name), classname, primarykeyAccessor);
	}

	public PSEDbContext createNewContext(int ident, String dir, String dbfilename, boolean create) throws EDatabaseException, EDatabaseNotExists {
		
		if (DEBUG1) {
			debug("createNewContext ident= " + ident + " dir= " + dir + " f= " + dbfilename + " create= " + create + " numDbsCtx= " + m_DbCtx.size());
		}

		PSEDbContext pdb = null;
		try {

			String dbdir = null;
			
			// A null dir means the working directory. The directory must already exist, or
			// EDatabaseNotExists is thrown.
			if (dir == null) {
				dbdir = ".";
			} else {
				dbdir = dir;
			}
			File f = new File(dbdir);
			checkFileExists(f, dbdir);
			
			// Delete any lock file that might be there.
			File lockf = new File(f, dbfilename + PSE_DBLOCKFILE_EXTENSION);
			if (lockf.exists()) {
				lockf.delete();
				if (DEBUG1) {
					debug("createNewContext: deleted " + lockf.getCanonicalPath());
				}
			}
			
			f = new File(f, dbfilename + PSE_DBFILE_EXTENSION);
			// getCanonicalPath can throw IOException, which the catch below wraps into
			// EDatabaseException.
			String fulldbname = f.getCanonicalPath();
			
			pdb = new PSEDbContext(ident, fulldbname);
			// create makes a new database file, while open needs an existing one. If either
			// throws, nothing is stored in m_DbCtx.
			if (create) {
				pdb.create();
			} else {
				pdb.open();
			}
		
			// Hashtable.put replaces any context already held under this ident.
			m_DbCtx.put(new Integer(ident), pdb );

		} catch (IOException ioe) {
			if (DEBUG1) ioe.printStackTrace();
			throw new EDatabaseException(ioe.toString());
		}
		
		return (pdb); 
	}

	/**
	 * Used both for the store directory in start and for the context directory in
	 * createNewContext.
	 */
	private void checkFileExists(File f, String dbdir) throws EDatabaseNotExists {
		if (!f.exists()) {
			throw new EDatabaseNotExists("Directory does not exist " + dbdir);
		}		
	}
	
	public void createRoot(PSEDbContext ctx, String name, Object obj) throws EDatabaseException, EBrokerNameTooLong {
		if (DEBUG) {
			debug("Creating Root " + rootName(name));
		}
		PSEUtil.createRoot(ctx, rootName(name), obj);
	}

	//-------------------------------------------------------
	public void createIndex(PSEDbContext ctx, String name, Class classname, String accessor, boolean ordered, boolean allowdups) throws EDatabaseException {
		if (DEBUG) {
			debug("Creating index on " + rootName(name));
		}
		// ordered and allowdups are passed to PSEUtil.createIndex unchanged.
		PSEUtil.createIndex(ctx, rootName(name), classname, accessor, ordered, allowdups);
	}
	
	//-------------------------------------------------------
	public String toString() {
		return("PSEBrokerDb for " + m_dbDir);
	}

	//-------------------------------------------------------
	private void lockDb() throws EDatabaseException
	{
		// The lock file is db.lck inside the store directory, one for the whole store rather than
		// one per context.
		File lockFile = new File(m_dbDir, LOCK_FILENAME);
		m_dbLockFile = new LockFile(lockFile.getAbsolutePath());
		// A false result from lock becomes LOCKFILE_EXISTS with {0} as the directory and {1} as
		// the canonical lock path. If canonicalizing fails, the bare file name is used instead.
		if (!m_dbLockFile.lock()) {
			String fname = LOCK_FILENAME;
			try {
				fname = lockFile.getCanonicalPath();
			} catch (IOException e) {
			}
			Object[] parms = {m_dbDir, fname};
			String msg = MessageFormat.format(prAccessor.getString("LOCKFILE_EXISTS"), parms);
			throw new EDatabaseException(msg);
		}
	}
	
	//-------------------------------------------------------
	private void unlockDb()
	{
		// Clearing the field makes a second unlock do nothing.
		if (m_dbLockFile != null) {
			m_dbLockFile.unlock();
			m_dbLockFile = null;
		}
	}
}
