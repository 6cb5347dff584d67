/*
 * Wraps one database file opened through the com.odi library: a Session, the Database and a
 * running Transaction, all guarded by an IRWXLock. open or create must be called first. Each
 * builds the session, opens or creates the file, creates the lock and begins a transaction, then
 * detaches the calling thread from the session. After that, commit and rollback end the current
 * transaction and begin the next one, each under the exclusive lock. close and destroy end the
 * session. Store errors become EDatabaseException through handlePSEExceptionInternal.
 */
package progress.message.db.pse;

import com.odi.Database;
import com.odi.DatabaseNotFoundException;
import com.odi.ObjectStoreException;
import com.odi.Session;
import com.odi.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import progress.message.broker.Config;
import progress.message.db.EDatabaseException;
import progress.message.db.EDatabaseNotExists;
import progress.message.db.prAccessor;
import progress.message.db.pse.util.DbMetrics;
import progress.message.db.pse.util.ReentrantRWXLock;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * Every PSE database context represents an active, open database:
 * <UL>
 * <LI>A Session to the ObjectServer
 * <LI>An open Database
 * <LI>The transaction,s within a SingleUser session, for the database
 * </UL>
 */
public class PSEDbContext extends DebugObject {
    
	String m_dbName;
	Session m_session;
	Database m_database;
	/**
	 * Created by open or create. beginTrans, commit, rollback and close take its exclusive lock,
	 * and handlePSEException checks hasUpdateLock.
	 */
	IRWXLock m_dbLock;
	int m_ident; // identifer 
	/**
	 * Replaced by a fresh Transaction.begin(7) after each commit or rollback.
	 */
	Transaction m_txn; // Open transaction, if any
	/**
	 * Set by close and never cleared. Once set, close returns at once and exception printing is
	 * suppressed.
	 */
	volatile boolean m_closed;
    /**
     * True when bit 0x40 of debugFlags is set; enables the extra trace lines.
     */
    boolean DEBUG1 = false;
    
    /**
     * Counters updated after each successful commit. Set only when the DbMetrics flag for this
     * file name is on.
     */
    DbMetrics m_dbMetrics;
    /**
     * Initialised with the session and lock, and terminated by close. Set only when the DbMetrics
     * flag is off and the DbMetricsI flag is on.
     */
    DbMetrics m_dbMetricsI;
    
    
    PSEDbContext(int id, String dbname) {
        // The debug name is built only when global debugging is on; otherwise null is passed.
        super(DebugState.GLOBAL_DEBUG_ON ? "PSEDbContext " + id + ", " + dbname : null);

        DEBUG1 = (this.debugFlags & 0x40) > 0;

        m_dbName = dbname;
        m_ident = id;
        
        if (DEBUG) {
            debug("Constructed ");
        }
    }

    /**
     * Called only from open, after the session and lock exist, because DbMetricsI needs both.
     * create does not call it.
     */
    private void initMetrics() {
        try {
            File f = new File(m_dbName);

            // Shorten dbname so we can get easily recognizable header
            String shortDbName = f.getName();
            // Keeps the file name up to the first dot, so "pubsub.odb" gives "pubsub", and the
            // flags looked up become DbMetricspubsub or DbMetricsIpubsub. A name without a dot
            // is used whole.
            int dotIndex = shortDbName.indexOf(".");
            if (dotIndex >= 0)
                shortDbName = shortDbName.substring(0, dotIndex);

            String metricsDbg = "DbMetrics" + shortDbName;
            if (DEBUG1)
                debug("shortDbName= " + shortDbName);

            // See if DbMetrics debug flag is set
            if (DebugState.get(metricsDbg)) {
                debugInitialize(metricsDbg, shortDbName);

                m_dbMetrics = new DbMetrics(f.getCanonicalPath(), shortDbName, DebugState.getDiagnosticFlags(metricsDbg));
            } else {
                metricsDbg = "DbMetricsI" + shortDbName;

                // See if DbMetricsI debug flag is set
                if (DebugState.get(metricsDbg)) {
                    debugInitialize(metricsDbg, shortDbName);

                    m_dbMetricsI = new DbMetrics(f.getCanonicalPath(), shortDbName, (long) DebugState.getDiagnosticFlags(metricsDbg));
                    m_dbMetricsI.init(m_session, m_dbLock); 
                }
            }
        } catch (ObjectStoreException ose) {
            // Any failure leaves both metrics fields null, so metrics are off and open still
            // succeeds.
            m_dbMetrics = null;
            m_dbMetricsI = null;
        } catch (IOException ex) {
            m_dbMetrics = null;
            m_dbMetricsI = null;            
        }
    }

    private void debugInitialize(String metricsDbg, String shortDbName) {
        if (DEBUG1)
            debug("initializing " + metricsDbg + " for " + shortDbName);
    }

    public int getIdent() {
		return(m_ident);
	}
	
	/**
	 * Open a database.
	 * The database must exist, and be openable by the loged on user
	 *
	 */
	public void open() throws EDatabaseException, EDatabaseNotExists {

		Session sess = null;
		
		if (DEBUG) {
			debug("open: starting... ");
		}

		try {
		    // retrieveDbOpenParams joins the thread to the session, and it must run before
		    // Database.open.
		    sess = PSEUtil.createSession(getSessionIdent());
		    
		    // See if we should default to txnSync for db writes.
		    HashMap dbOpenParams = retrieveDbOpenParams(sess);

			try {
			    m_database = Database.open(m_dbName, 7, dbOpenParams);
			} catch (DatabaseNotFoundException ex){
			    // A missing file ends the session here and becomes EDatabaseNotExists with the
			    // DB_NOT_EXISTS text plus the file name. Callers can therefore tell it apart from
			    // other store errors.
			    if (sess != null) {
			        sess.terminate();
                }
			    throw new EDatabaseNotExists(prAccessor.getString("DB_NOT_EXISTS") + m_dbName, ex);
			}
			// Session, lock and first transaction are set only after the database has opened.
			populateLockSessionAndBeginTrans(sess);

		    initMetrics();
			
		} catch (ObjectStoreException ex) {
		    // Any other store error ends the session. handlePSEExceptionInternal then always
		    // throws EDatabaseException.
		    if (sess!=null) {
		        if (DEBUG) debug("open: terminating session ", ex);
		        sess.terminate();
                }
			handlePSEExceptionInternal(ex);
		}
		if (DEBUG) {
			debug("open: completed... ");
		}
	}

	private String getSessionIdent() 
	{
		// Names the session by ident and file, for example id= 2 db= /data/gr.odb.
		return ("id= " + m_ident + " db= " + m_dbName);
	}

	/**
	 * Create a database
	 * If the database must not exist, and can be created by the loged on user
	 *
	 */
	public void create() throws EDatabaseException, EDatabaseNotExists {

		if (DEBUG) {
			debug("create: starting... ");
		}

		Session sess = null;
		try {
		    sess = PSEUtil.createSession(getSessionIdent());
		    
		    // See if we should default to txnSync for db writes.
		    HashMap dbOpenParams = retrieveDbOpenParams(sess);
		    
			// Fails with ObjectStoreException when the file cannot be created; unlike open, there
			// is no separate not-found case.
			m_database = Database.create(m_dbName, 0666, dbOpenParams);
			
			populateLockSessionAndBeginTrans(sess);
			
		} catch (ObjectStoreException ex) {
		    if (sess != null) {
		        sess.terminate();
		    }
			handlePSEExceptionInternal(ex);
		}

		if (DEBUG) {
			debug("create: completed... ");
		}

	}

    /**
     * Order matters. The lock must exist before beginTrans takes it, and the transaction is begun
     * while the thread is still joined. Session.leave then detaches the calling thread.
     */
    private void populateLockSessionAndBeginTrans(Session sess) throws EDatabaseException {
        m_dbLock = new ReentrantRWXLock();
        m_session = sess;
        beginTrans();
        Session.leave();
    }
    private static HashMap retrieveDbOpenParams(Session sess) {
        // Side effect: joins the current thread to the session, which the following Database.open
        // or create relies on.
        sess.join();
        HashMap dbOpenParams= new HashMap();
        // DO_FILE_SYNC takes the value of Config.DB_FORCE_SYNC at the moment of this call.
        dbOpenParams.put("DO_FILE_SYNC", new Boolean(Config.DB_FORCE_SYNC));
        return dbOpenParams;
    }
    
    /*
	 * Destroy database
	 */
	public void destroy() {

		if (DEBUG) {
			debug("destroy: starting... ");
		}
		
		// Store errors are swallowed, so destroy never reports a failure. m_closed is not changed
		// here.
		try {
		   // With a live session, any transaction is aborted and the open database is destroyed in
		   // place.
		   if (m_session.isActive()) {
			m_session.join();
			
			abortTransaction();
			
		    if (m_database.isOpen() ) {
		         m_database.destroy(); 
		    }
		    m_session.terminate();
			
		   } else {
			   // Session was already killed so open another session
			   // and empty the database.
			   Session sess = PSEUtil.createSession(getSessionIdent());
			   // The session has already ended, so a temporary session reopens the file only to
			   // destroy it.
			   sess.join();
			   Database db = Database.open(m_dbName, 0666);
			   db.destroy();
			   sess.terminate();
		   }
		} catch (ObjectStoreException ex) {
		}

		if (DEBUG) {
			debug("destroy: completed... ");
		}
	}

	/**
	 * Close the database <br>
	 * Abort any open transaction, close the database and terminate the session
	 * 
	 */
	public void close() {

		// Repeated calls return at once.
		if (m_closed) {
			return;
		}
		
		if (DEBUG1) {
			debug("close: starting... ");
		}
		
		// DbMetricsI metrics are stopped before the session goes away.
		if (m_dbMetricsI != null)
			m_dbMetricsI.terminate();

		try {
		    // An inactive session skips all cleanup, but the outer finally still marks the context
		    // closed.
		    if (m_session.isActive()) {
		        m_session.join();
	            // The exclusive lock is taken here, as beginTrans, commit and rollback also do.
	            m_dbLock.acquireExclusiveLock();
	            
	            try {
                // Each step swallows its own ObjectStoreException so the database close and
                // session terminate still run.
                try {
                    abortTransaction();
                } catch (ObjectStoreException e) {
                }
                try {
                    if (m_database.isOpen()) {
                        if (DEBUG1) {
                            debug("close: Calling m_database.close() ");
                        }
                        m_database.close();
                    }
                } catch (ObjectStoreException e) {
                }
                m_session.terminate();
                } finally {
                    // Marked closed before the lock is released.
                    m_closed = true;
                    m_dbLock.releaseExclusiveLock();
                }
		    }
		} catch (ObjectStoreException e) {
        } finally {
            // Also reached when join or terminate throws, so the context ends up marked closed on
            // every path.
            m_closed = true;
        }

        if (DEBUG1) {
            debug("close: completed... ");
        }
    }

	//-------------------------------------------------------
	private void abortTransaction() {
		// Aborts only while a transaction is running, so calling it with none does nothing.
		if (m_session.inTransaction()) {
            m_session.currentTransaction().abort();
        }
	}
	
	/**
	 * get underlying PSE database
	 * @return the underlying PSE database object
	 */
	public Database getDatabase() {
		return (m_database);
	}

    public IRWXLock getDbLock() {
        return m_dbLock;
    }

	/**
	 * get Database context session
	 * @return the session created for this database
	 */
	public Session getSession() {
		return (m_session);
	}

	/**
	 * Called once from open or create; after that, commit and rollback begin the following
	 * transactions.
	 */
	public void beginTrans() throws EDatabaseException {
	    m_dbLock.acquireExclusiveLock();
		try {
			m_txn = Transaction.begin(7);
		} catch (com.odi.ObjectStoreException ex) {
			handlePSEExceptionInternal(ex);
		} finally {
		    m_dbLock.releaseExclusiveLock();
		}
	}

	public void commit() throws EDatabaseException {
	    m_dbLock.acquireExclusiveLock();
	    try {
			m_txn.commit(PSEBrokerDb.RETAIN_MODE_COMMIT);
			
			if (m_dbMetrics != null) {
			    m_dbMetrics.updatectr(m_session);
			}
			// A new transaction starts right after a successful commit, so the context keeps one
			// running.
			m_txn = Transaction.begin(7);
		} catch (com.odi.ObjectStoreException ose) 
		{
			if (DEBUG1) {
				debug("Commit exception " + Thread.currentThread()+ " " + ose.toString(), ose);
			}
			// On failure the transaction is rolled back and restarted, with errors there ignored,
			// and then EDatabaseException is thrown. The finally releases the lock on both paths.
			try {
				rollbackInternal();
			} catch (com.odi.ObjectStoreException e) {
			} 
			handlePSEExceptionInternal(ose);
		} finally {
            m_dbLock.releaseExclusiveLock();
        }
	}

	private void rollbackInternal() throws com.odi.ObjectStoreException {
	    // Aborts only an active transaction, but always begins a new one.
	    if (m_txn.isActive()) {
			m_txn.abort(PSEBrokerDb.RETAIN_MODE_ROLLBACK);
		}
		m_txn = Transaction.begin(7);		
	}
	
	public void rollback() throws EDatabaseException {
		
		// With DEBUG1 on, each rollback also dumps the caller's stack.
		if (DEBUG1) {
			debug("Rollback called " + Thread.currentThread());
			Thread.dumpStack();
		}
        m_dbLock.acquireExclusiveLock();

        try {
			rollbackInternal();
		} catch (com.odi.ObjectStoreException ex) {
		    handlePSEExceptionInternal(ex);
		} finally {
            m_dbLock.releaseExclusiveLock();
        }	
	}

	//-------------------------------------------------------
	private boolean isThreadShuttingDown() {
		boolean threadShuttingDown = false;
		Thread thisThread = Thread.currentThread();
		// Only a DebugThread can report shutdown; any other thread counts as not shutting down.
		if (thisThread instanceof DebugThread) {
			threadShuttingDown = ((DebugThread) thisThread).isShuttingDown();
		}
		if (DEBUG) {
			debug(
				"threadShuttingDown= "
					+ threadShuttingDown
					+ " "
					+ thisThread);
		}
		return (threadShuttingDown);
	}
	
	private void handlePSEExceptionInternal(ObjectStoreException ose) throws EDatabaseException {
		 // Printing is skipped once the context is closed or the thread is shutting down. The
		 // exception is thrown either way and carries no message or cause.
		 if (!m_closed && !isThreadShuttingDown()) {
	            ose.printStackTrace();    
	            System.err.println("PSEException: " + ose.toString());
	        }
	        throw new EDatabaseException(); 
	}
	
    public void handlePSEException(ObjectStoreException ose) throws EDatabaseException {
        if (DEBUG1) { 
        	ose.printStackTrace();
        	boolean activeSession = m_session!=null && m_session.isActive();
            debug("PSE exception; activeSession= " + activeSession + " " + Thread.currentThread() + " " + ose.toString()); 
        }
        // Rolls back only when the context is open, the update lock is held and the session is
        // live. A failed rollback is ignored because an EDatabaseException follows anyway.
        if (!m_closed && m_dbLock.hasUpdateLock() 
              && m_session!=null && m_session.isActive()) {
            try {
                rollback();
            } catch (EDatabaseException e) {
                // ignore rollback exception. Will throw an EDatabaseException based on ObjectStoreException anyway.
            }
        }
        handlePSEExceptionInternal(ose);
    }
	
	//-------------------------------------------------------
	public String toString() {
		return ("PSEDbContext: id= " + m_ident + " db= " + m_dbName);
	}
}
