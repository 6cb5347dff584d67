/*
 * Creates, opens, drops, upgrades and compacts the broker's five PSE database files, each
 * described by one SingleDbDefBase built in the constructor. The constructor also fills m_rdefs
 * with root descriptors keyed by root name. Each file's createSchema looks up its descriptors by
 * name and calls create, which notifies listeners and then builds the root through m_pseDb.
 * createAll and dropAll cover four files, while the dd file is handled only by createDD and
 * dropDD. compact runs one DBCompact over all five files and reports through CompactStatusMonitor,
 * and stopCompact stops the compactor that compact stored.
 */
package progress.message.dbsc.pse;

import com.odi.Database;
import com.odi.util.OSHashtable;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.broker.CompactStatusMonitor;
import progress.message.db.EBrokerNameTooLong;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.PSEUtil;
import progress.message.db.pse.util.OpContext;
import progress.message.db.pse.util.OpExec;
import progress.message.dbsc.ISchemaDef;
import progress.message.dbsc.SchemaDefBase;
import progress.message.dbsc.pse.pc.dd.PSEDupDetectInfo;
import progress.message.dbsc.pse.pc.gr.PSERemoteBroker;
import progress.message.dbsc.pse.pc.ptp.PSEQMessage;
import progress.message.dbsc.pse.pc.ptp.PSEQueue;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEMessages2;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.util.DebugState;

/**
 * This class is responsible for creating, opening, dropping, upgrading and
 * compacting the PSE broker database schema.<p>
 * 
 * The schema is split over five database files, each in its own sub
 * directory: reg, dd, gr, pubsub and ptp. Each file holds a fixed set of
 * root objects.<p>
 * 
 * Root objects are described by RDefBase descriptors, keyed by their name.
 * A root is either a plain object or a TreeSet indexed by an accessor of
 * its element class.
 * 
 * @see progress.message.dbsc.ISchemaDef
 * 
 */

public class DbSchemaPSE extends SchemaDefBase implements ISchemaDef {

	/**
	 * Root descriptors keyed by getName(). The schema classes fetch them by literal key, so a key
	 * missing here makes get return null and the following create call throw NullPointerException.
	 * The dd root is not registered here, because SchemaDD builds its own descriptor.
	 */
	TreeMap m_rdefs = null;

	/**
	 * Broker database that supplies the db directory, broker name and dd name, and that creates
	 * contexts, roots and trees and destroys files.
	 */
	PSEBrokerDb m_pseDb = null;
	
	/**
	 * One descriptor per database file, each with a distinct ident (reg 1, routing 2, pubsub 3,
	 * ptp 4, dd 5) that is passed to createNewContext and destroy.
	 */
	SingleDbDefBase m_regDef = null;      // reg
	SingleDbDefBase m_ddDef = null;       // dd
	SingleDbDefBase m_routingDef = null;  // routing
	SingleDbDefBase m_pubsubDef = null;   // pubsub
	SingleDbDefBase m_ptpDef = null;      // ptp
	
	/**
	 * Set by compact and read by stopCompact. It is reset to null only when compact fails, so
	 * after a successful run it still holds the finished compactor.
	 */
	DBCompact compacter;

	/**
	 * Constructor creates a representation of all the roots and objects for 
	 * each file.
	 * @param pdb 
	 */
	public DbSchemaPSE(PSEBrokerDb pdb) {
		super();
		
		if (DebugState.GLOBAL_DEBUG_ON) {
			debugName("DbSchemaPSE " + pdb.getDbDir());
		}
		
		m_pseDb = pdb;
		
		// Every file lives under the broker's db directory, with its sub directory and file name
		// set to the same string.
		m_regDef = new SchemaReg(m_pseDb.getDbDir(), "reg", "reg");
		// The dd file also receives the broker's dd name, which SchemaDD uses as the name of its
		// single root.
		m_ddDef = new SchemaDD(m_pseDb.getDbDir(), "dd", "dd", m_pseDb.getDDName());
		m_routingDef = new SchemaRouting(m_pseDb.getDbDir(), "gr", "gr");
		m_pubsubDef = new SchemaPubSub(m_pseDb.getDbDir(), "pubsub", "pubsub");
		m_ptpDef = new SchemaPtp(m_pseDb.getDbDir(), "ptp", "ptp");

		m_rdefs = new TreeMap();

		//
		// Root object descriptors for all files, keyed by root name
		//
		RDefBase rd = new RootDefBrokerDBVer();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefBrokerInfo();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefBrokerMode();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefBrokerName();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefBrokerQoPCipher();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefBrokerState();
		m_rdefs.put(rd.getName(), rd);

		rd = new RootDefClientUndelMsgs();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefCounters();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefQCounters();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefLogTime();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefMessages();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefRBRegistry();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefRouteInfo();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefSyncPoint();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefClients();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefQueues();
		m_rdefs.put(rd.getName(), rd);
		
		rd = new RootDefQMessages();
		m_rdefs.put(rd.getName(), rd);
	}

	/* (non-Javadoc)
	 * @see progress.message.dbsc.ISchemaDef#createAll()
	 */
	public void createAll() throws EDatabaseException, EBrokerNameTooLong {
		PSEDbContext pdb = null;
		
		// Files are created in the order reg, routing, ptp, pubsub. Each returned context
		// overwrites pdb and is then discarded, and an exception stops the sequence, leaving the
		// earlier files in place.
		pdb = m_regDef.createSchema();
		pdb = m_routingDef.createSchema();
		pdb = m_ptpDef.createSchema();
		pdb = m_pubsubDef.createSchema();
	}
	
	public void createDD() throws EDatabaseException, EBrokerNameTooLong {
		m_ddDef.createSchema();
	}
	
	public PSEDbContext openReg() throws EDatabaseException {
		return m_regDef.open();
	}
	
	public PSEDbContext openDD() throws EDatabaseException {
		return m_ddDef.open();
	}
	
	public PSEDbContext openPubSub() throws EDatabaseException {
		return m_pubsubDef.open();
	}
	
	public PSEDbContext openGR() throws EDatabaseException {
		return m_routingDef.open();
	}
	
	public PSEDbContext openPtp() throws EDatabaseException {
		return m_ptpDef.open();
	}
	
	public void dropAll() throws EDatabaseException {
		if (DEBUG) debug("dropAll starting");
		
		// The broker database is validated before any file is touched.
		m_pseDb.validateDb();
		
		// Each drop returns at once when its database file does not exist, so dropAll also works
		// when only some files were created.
		m_regDef.drop();
		m_routingDef.drop();
		m_ptpDef.drop();
		m_pubsubDef.drop();		

		if (DEBUG) debug("dropAll completed");
	}


	public void dropDD() throws EDatabaseException {
		if (DEBUG) debug("dropDD starting");
		
		m_ddDef.drop();		

		if (DEBUG) debug("dropDD completed");
	}

	/* (non-Javadoc)
	 * @see progress.message.dbsc.ISchemaDef#upgradeAll(int)
	 */
	public void upgradeAll(int dbvers) throws EDatabaseException {
		
		// The upgrade is delegated to the helper whatever dbvers holds, since the parameter is not
		// read.
		UpgradeHelperV7ToV702 upgradeLogic = new UpgradeHelperV7ToV702(m_pseDb, this);
		
		upgradeLogic.doUpgrade();
	}

	/* (non-Javadoc)
	 * @see progress.message.dbsc.ISchemaDef#upgradeDD(int)
	 */
	public void upgradeDD(int invers) throws EDatabaseException {
	}

	/* (non-Javadoc)
	 * @see progress.message.dbsc.ISchemaDef#stopCompact()
	 */
	@Override
	public void stopCompact() {
		// Does nothing until compact has stored a compactor.
		if (compacter == null) {
			return;
		}
		compacter.stop();
	}


	@Override
	public void compact(String workingDir) throws EDatabaseException {
		// Unlike createAll and dropAll, compaction covers all five files, including dd.
		SingleDbDefBase[] dbFiles = {
				m_regDef,
				m_ddDef,
				m_routingDef,
				m_pubsubDef,
				m_ptpDef
				};
		
		CompactStatusMonitor.CompactStatus status = CompactStatusMonitor.CompactStatus.IN_PROGRESS;
		Throwable thrown = null;
		// The in-progress status is published before any work, so the monitor shows it for the
		// whole run.
		CompactStatusMonitor.setStatus(status);
		try {
			com.odi.tools.dbdump.LogTarget lt = getCompatorLog();
			compacter = new DBCompact(workingDir, lt);

			for (int i = 0; i < dbFiles.length; i++) {
				SingleDbDefBase db = dbFiles[i];
				// Each call receives the file's absolute path and its bare file name, both with
				// ".odb" appended. For reg the path ends in "reg.odb" and the bare name is
				// "reg.odb".
				compacter.compact( db.getFullFileName() + ".odb", db.m_pseDbFileName + ".odb");
			}

			status = CompactStatusMonitor.CompactStatus.COMPLETED_OK;
		} catch (Throwable t) {
			// Any Throwable, including Errors, is caught and not rethrown. It reaches callers only
			// through the monitor, and clearing compacter makes a later stopCompact do nothing.
			compacter = null;
			status = CompactStatusMonitor.CompactStatus.COMPLETED_FAILED;
			thrown = t;
		} finally {
			// Runs on both outcomes and publishes the final status with the caught throwable, or
			// null on success.
			CompactStatusMonitor.setStatus(status, thrown);
		}
	}
	
	/*
	 * This wraps the schema's log target so the compactor can log its
	 * activity; without a log target messages go to standard output.
	 */
	private com.odi.tools.dbdump.LogTarget getCompatorLog() {
		// Captures the target at wrap time, so changing logTarget later does not redirect an
		// adapter that already exists.
		final ISchemaDef.LogTarget dbLt = logTarget; 	// note current state
		
	   com.odi.tools.dbdump.LogTarget lt = new com.odi.tools.dbdump.LogTarget() {
		
			@Override
			public void log(String type, String message) {
				// When falling back to standard output, the type argument is dropped and only the
				// message is printed.
				if (dbLt != null)
					dbLt.log(type, message);
				else
					System.out.println(message);
			}
		};
		
		return lt;

	}
	
	/**
	 * Locates one database file as db directory, sub directory and file name, and tags it with the
	 * ident that the broker database uses for its context.
	 */
	abstract class SingleDbDefBase {
		String m_dbDir = null;
		String m_subDir = null;
		String m_pseDbFileName = null;
		int    m_ident = 0;
		
		SingleDbDefBase(String dbDir, String subdir, String filename, int ident) {
			m_dbDir = dbDir;
			m_subDir = subdir;
			m_pseDbFileName = filename;
			m_ident = ident;
		}
		
		/**
		 * Create a new schema in the dbdir
		 * @return
		 */
		public PSEDbContext createSchema() throws EDatabaseException, EBrokerNameTooLong {
			// The sub directory is created before the context, which is opened with the create
			// flag true. The subclass then adds its roots to that new context.
			PSEUtil.createNewDbSubDir(m_dbDir, m_subDir);
			String fullDir = PSEUtil.buildDirName(m_dbDir, m_subDir);
			if (DEBUG) debug("createSchema " + getClass().getName() + ": fullDir= " + fullDir);
			PSEDbContext pdb = m_pseDb.createNewContext(m_ident, fullDir, m_pseDbFileName, true);
			createSchema(pdb);
			return pdb;
		}
        
		/**
		 * Answer the full path to this schema's database file
		 * @return
		 */
		public String getFullFileName() {
			String fullDir = PSEUtil.buildDirName(m_dbDir, m_subDir);
			// Joins the built directory and the file name, then makes the result absolute, without
			// the ".odb" extension that compact appends.
			File fullFile = new File(fullDir, m_pseDbFileName); 
			return fullFile.getAbsolutePath();
		}

		public abstract void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong;

		/**
		 * Open an existing database, restoring it first if a compaction
		 * left it unfinished.
		 */
		public PSEDbContext open() throws EDatabaseException {
			String fullDir = PSEUtil.buildDirName(m_dbDir, m_subDir);
			
			File f = new File(fullDir);
			// A missing sub directory fails with EDatabaseNotExists before any restore or context
			// is attempted.
			if (!f.exists()) {
				throw new EDatabaseNotExists("Directory does not exist: " + fullDir);
			}

			if (DEBUG) debug("open " + getClass().getName() + ": fullDir= " + fullDir);
			
			// A separate compactor with a null working directory is used only to restore a file
			// that an interrupted compaction left behind. Its IOException is wrapped in
			// EDatabaseException.
			DBCompact compacter = new DBCompact(null, getCompatorLog());
			try {
				compacter.restore(fullDir, m_pseDbFileName);
			} catch(IOException ioe) {
				throw new EDatabaseException(ioe);
			}
			
			// Same call as in createSchema but with the create flag false, so the existing file is
			// opened.
			return m_pseDb.createNewContext(m_ident, fullDir, m_pseDbFileName, false);
		}

		/**
		 * Open the database, destroy it and delete its sub directory.
		 * Failures while destroying are ignored.
		 */
		public void drop() throws EDatabaseException {
			
			if (DEBUG) debug("drop " + getClass().getName() + " starting");

			// Silently returns when there is no database file, so dropping twice is harmless.
			if (!PSEUtil.existsPSEDbFile(m_dbDir, m_subDir, m_pseDbFileName))
				return;
			
			// Opening first, which also runs restore, sets up a context for m_ident before destroy
			// is called with that ident. The returned context is not kept.
			open();
			try {
				// If destroy throws, the sub directory deletion is skipped, and either exception
				// is discarded so drop still returns normally.
				m_pseDb.destroy(m_ident);
				PSEUtil.deleteDbSubDir(m_dbDir, m_subDir);
			}
			catch (EDatabaseException e) {}
			
			if (DEBUG) debug("drop " + getClass().getName() + " completed");
		}			
	}
	
	/**
	 * Registration file. Its roots are created in the listed order, so listeners are notified
	 * starting with BrokerName.
	 */
	public class SchemaReg extends SingleDbDefBase {
		
		SchemaReg(String dbDir, String subdir, String filename) {
			super(dbDir, subdir, filename, 1);
		}

		public void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			RDefBase def = null;
			
			def = (RDefBase) m_rdefs.get("BrokerName");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("BrokerDBVer");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("BrokerInfo");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("BrokerMode");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("BrokerQoPCipher");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("BrokerState");
			def.create(ctx);
		
			def = (RDefBase) m_rdefs.get("LogTime");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("SyncPoint");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("Clients");
			def.create(ctx);
		}
	}
	
	/**
	 * Duplicate-detection file, whose single root is named by the dd name rather than taken from
	 * m_rdefs.
	 */
	public class SchemaDD extends SingleDbDefBase {
		String m_ddName;

		SchemaDD(String dbDir, String subdir, String filename, String ddName) {
			super(dbDir, subdir, filename, 5);
			m_ddName = ddName;
		}

		public void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			RDefBase rd = new RootDefDD(m_ddName);
			rd.create(ctx);
		}
	}

	/**
	 * Pub/sub file holding per-client undelivered messages, messages and counters.
	 */
	public class SchemaPubSub extends SingleDbDefBase {
		SchemaPubSub(String dbDir, String subdir, String filename) {
			super(dbDir, subdir, filename, 3);
		}

		public void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			RDefBase def;
			
			def = (RDefBase) m_rdefs.get("ClientUndelMsgs");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("Messages");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("Counters");
			def.create(ctx);
		}
	}

	/**
	 * Point-to-point file holding queues, queue messages and queue counters.
	 */
	public class SchemaPtp extends SingleDbDefBase {
		
		SchemaPtp(String dbDir, String subdir, String filename) {
			super(dbDir, subdir, filename, 4);
		}

		public void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			RDefBase def = null;

			def = (RDefBase) m_rdefs.get("Queues");
			def.create(ctx);

			def = (RDefBase) m_rdefs.get("QMessages");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("QCounters");
			def.create(ctx);
		}
	}

	/**
	 * Routing file holding the remote broker registry and route information.
	 */
	public class SchemaRouting extends SingleDbDefBase {
		
		SchemaRouting(String dbDir, String subdir, String filename) {
			super(dbDir, subdir, filename, 2);
		}

		public void createSchema(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			RDefBase def = null;
			
			def = (RDefBase) m_rdefs.get("RBRegistry");
			def.create(ctx);
			
			def = (RDefBase) m_rdefs.get("RouteInfo");
			def.create(ctx);
		}
	}	

	/**
	 * used for descriptors of root objects
	 */
	abstract class RDefBase {
		/**
		 * Root name, used both as the m_rdefs key and as the name given to the broker database
		 * when creating the root.
		 */
		String m_name = null;
		
		RDefBase(String name) {
			m_name = name;
		}
		
		/**
		 * @return the key for this root
		 */
		public String getName() {
			return m_name;
		}
		
		public abstract void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong;
		
		/**
		 * Notify listeners and create the root in the given database.
		 */
		public void create(PSEDbContext ctx) throws EDatabaseException, EBrokerNameTooLong {
			// Listeners are notified before the root is built, so they hear of the root even when
			// createRoot then throws.
			notifyCreate(m_name);
			createRoot(ctx);
		}
		
		/**
		 * Empty, because roots are removed by dropping whole files in SingleDbDefBase.drop.
		 */
		public void drop() {
		}
	}
	
	class RootDefBrokerDBVer extends RDefBase {
		RootDefBrokerDBVer() {
			super("BrokerDBVer");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			// Plain roots are created with a null initial value.
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		/**
		 * Every descriptor answers null here.
		 */
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefBrokerInfo extends RDefBase {
		RootDefBrokerInfo() {
			super("BrokerInfo");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefBrokerMode extends RDefBase {
		RootDefBrokerMode() {
			super("BrokerMode");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefBrokerName extends RDefBase {
		RootDefBrokerName() {
			super("BrokerName");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			// The only plain root created with a value, a String built from the broker's name.
			m_pseDb.createRoot(pdb, getName(), new String(m_pseDb.getBrokerName()));
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefBrokerQoPCipher extends RDefBase {
		RootDefBrokerQoPCipher() {
			super("BrokerQoPCipher");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefBrokerState extends RDefBase {
		RootDefBrokerState() {
			super("BrokerState");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefClientUndelMsgs extends RDefBase {
		RootDefClientUndelMsgs() {
			super("ClientUndelMsgs");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			Class cl = IPSEClientUndelMsgs.class;
			
			// Created as a tree set of IPSEClientUndelMsgs elements indexed by the accessor named
			// in the string.
			m_pseDb.createRootTreeSet(pdb, getName(), cl, "getClientId()");
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefDD extends RDefBase {
		RootDefDD(String name) {
			super(name);
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {
			Class cl = PSEDupDetectInfo.class;
			// The dd tree is indexed by commit ID and is named by whatever dd name the constructor
			// received.
			m_pseDb.createRootTreeSet(pdb, getName(), cl, "getCommitID()");
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	
	class RootDefLogTime extends RDefBase {
		RootDefLogTime() {
			super("LogTime");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefSyncPoint extends RDefBase {
		RootDefSyncPoint() {
			super("SyncPoint");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefCounters extends RDefBase {
		RootDefCounters() {
			super("Counters");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefQCounters extends RDefBase {
		RootDefQCounters() {
			super("QCounters");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			m_pseDb.createRoot(pdb, getName(), null);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefMessages extends RDefBase {
		RootDefMessages() {
			super("Messages");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			// This root needs the raw Database to build PSEMessages2, so creation runs inside an
			// OpExec under an update context instead of through createRoot.
			OpExec op = new OpExec() {
				public Object doit(Database db, Vector parms) throws EDatabaseException {
					String nm = (String)parms.elementAt(0);
					IPSEMessages msgs = new PSEMessages2(db);
					db.createRoot(nm,msgs);
					return null;
				}
			};
			
			Vector parms = new Vector();
			
			// The name passed is transformed by rootName and arrives in doit as parameter 0.
			parms.addElement(m_pseDb.rootName(getName()));
			op.exec(new OpContext(OpContext.OPTYPE_UPDATE,pdb),parms);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefQMessages extends RDefBase {
		RootDefQMessages() {
			super("QMessages");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			Class cl = PSEQMessage.class;
			// Queue messages are indexed by message ID.
			m_pseDb.createRootTreeSet(pdb, getName(), cl, "getMessageId()");
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}

	class RootDefQueues extends RDefBase {
		RootDefQueues() {
			super("Queues");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {
			Class cl = PSEQueue.class;
			// Queues are indexed by queue name.
			m_pseDb.createRootTreeSet(pdb, getName(), cl, "getQueueName()");
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefRBRegistry extends RDefBase {
		RootDefRBRegistry() {
			super("RBRegistry");
		}

		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			Class cl = PSERemoteBroker.class;			
			// Remote brokers are indexed by getClientId(), the same accessor used for clients and
			// undelivered-message sets.
			m_pseDb.createRootTreeSet(pdb, getName(), cl, "getClientId()");
		}
		
		public Vector getIndexNames() {
			return null;
		}

	}
	
	class RootDefRouteInfo extends RDefBase {
		RootDefRouteInfo() {
			super("RouteInfo");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			OpExec op = new OpExec() {
				public Object doit(Database db, Vector parms) throws EDatabaseException {
					String nm = (String)parms.elementAt(0);
					// Route information starts as an empty OSHashtable, created the same way as
					// the Messages root.
					OSHashtable ht = new OSHashtable();
					db.createRoot(nm,ht);
					return null;
				}
			};
			
			Vector parms = new Vector();
			
			parms.addElement(m_pseDb.rootName(getName()));
			op.exec(new OpContext(OpContext.OPTYPE_UPDATE, pdb),parms);
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
	
	class RootDefClients extends RDefBase {
		RootDefClients() {
			super("Clients");
		}
		
		public void createRoot(PSEDbContext pdb) throws EDatabaseException, EBrokerNameTooLong {	
			// Clients are kept in a tree set of PSEClient indexed by client ID.
			m_pseDb.createRootTreeSet(pdb, getName(), PSEClient.class, "getClientId()");
		}
		
		public Vector getIndexNames() {
			return null;
		}
	}
}
