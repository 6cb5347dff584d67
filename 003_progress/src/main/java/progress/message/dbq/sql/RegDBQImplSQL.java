/*
 * Persists the broker's client registry and a few broker settings in JDBC tables: security mode,
 * log time, sync point, last connection id, broker state, cipher and digest info, registered
 * clients, their durable subscriptions and those subscriptions' selector strings. init must run
 * first. It opens one auto-commit connection for queries and single-row settings and one
 * manual-commit connection for registry mutations, and it prepares each statement once for reuse.
 * Reads and auto-commit writes hold the DBQ lock only for the duration of the call. Transactional
 * mutators call checkTxLock, which takes that lock if the thread lacks it and keeps it until
 * commit or rollback ends the implicit transaction. Subscription readers rebuild DBSubscription
 * objects and then attach selectors through getClientSelectors.
 */
package progress.message.dbq.sql;

import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.BrokerDatabase;
import progress.message.broker.BrokerStatus;
import progress.message.broker.Config;
import progress.message.broker.DBSubscription;
import progress.message.broker.SyncpointLoc;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.db.prAccessor;
import progress.message.dbq.IRegDBQ;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EnhancedByteArrayOutputStream;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Implements IRegDBQ over a JDBCDatabase; no method that touches the database works until init has
 * prepared its statements on both connections.
 */
public class RegDBQImplSQL extends DebugObject implements IRegDBQ
{
    /**
     * Supplies connections, table names, the driver name and the per-database flags (m_dbsetbytes,
     * m_dbdatenull, m_dbsettstamp, m_dbsetEmptyString) that decide how values are bound and read
     * back.
     */
    private JDBCDatabase m_db;
    /**
     * Auto-commit connection: every query runs here, and so do the single-row setters for last
     * connection id, broker state and cipher info, so their writes take effect at once and
     * rollback() cannot undo them.
     */
    private Connection m_autoConn;
    /**
     * Manual-commit connection for sync point, client and subscription changes; nothing executed
     * on it becomes permanent until commit() calls m_txConn.commit, and rollback() discards it.
     */
    private Connection m_txConn;
    
    private SyncLock m_dbqLock = new SyncLock();  // for Trans DBQ operations, held by single thread.
    private SyncLock m_autoLock = new SyncLock();

    /**
     * Enables extra tracing of selectors and implicit transactions; the constructor sets it from
     * bit 0x40 of debugFlags.
     */
    boolean DEBUG1;

    /**
     * init prepares each statement below once and reuses it. The connection it is prepared on
     * decides whether its effect commits immediately or waits for commit().
     */
    private PreparedStatement m_getSecurityMode;
    private PreparedStatement m_getLogTime;

    private PreparedStatement m_setSyncPoint;
    private PreparedStatement m_getSyncPoint;

    private PreparedStatement m_getLastConnectionID;
    private PreparedStatement m_insertLastConnectionID;
    private PreparedStatement m_setLastConnectionID;

    private PreparedStatement m_registerUser;
    private PreparedStatement m_checkUserExists;
    private PreparedStatement m_unregisterUser;
    private PreparedStatement m_getRegisteredUsers;

    private PreparedStatement m_addSubscription;
    private PreparedStatement m_addSubNullExp;  // this subcription is used if Timestamp or Date is MissingNull
    private PreparedStatement m_delUserSubscriptions;
    private PreparedStatement m_getSubscriptions;
    private PreparedStatement m_getUserSubscriptions;

    private PreparedStatement m_addSelector;
    private PreparedStatement m_delUserSelectors;
    private PreparedStatement m_getSubscriptionSelectors;

    private PreparedStatement m_getCipherSuiteInfo;
    private PreparedStatement m_setCipherSuiteInfo;

    private PreparedStatement m_getLastBrokerState;
    private PreparedStatement m_setLastBrokerState;
    
    private PreparedStatement m_delAllUsers;
    private PreparedStatement m_delAllSubscriptions;
    private PreparedStatement m_delAllSelectors;

    // Indicates whether or not the database lock owned by the
    // current thread as a result of being in a transaction,
    // or whether it is implicitly acquired and needs to be
    // released when the method finishes.
    private boolean m_implicitTx;

/*===================================================
    METHOD: RegDBQImplSQL constructor
=====================================================*/

    public RegDBQImplSQL(JDBCDatabase db)
    {
        // Only records the database; connections and statements do not exist until init is called.
        if (DebugState.GLOBAL_DEBUG_ON) debugName("RegDBQImplSQL ");
        // Example: debugFlags 0x41 masks to 0x40, so DEBUG1 is true; 0x01 masks to 0 and leaves it
        // false.
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_db = db;
        return;
    }
    
/*===================================================
    METHOD: init
=====================================================*/

    public void init()  throws EDatabaseException
    {
        // The sqlText variables are reused section by section. Each string is prepared right after
        // it is built, so reassigning a variable later has no effect on statements already
        // prepared.
        String sqlText;

        // An SQLException goes to m_db.handleSQLException. Statements prepared before the failure
        // stay assigned, and the rest remain null.
        try
        {	
			//------------------------------------------
            // One connection in auto-commit mode for
            // single operations, one connection for
            // transactional operations.
			//------------------------------------------
            m_autoConn = m_db.newConnection();
            m_autoConn.setAutoCommit(true);
            
            m_txConn = m_db.newConnection();
            // With auto-commit off, work on this connection is not made permanent until commit()
            // runs, and rollback() can discard all of it.
            m_txConn.setAutoCommit(false);
            
			//--------------------------------------
            // Get Security Flag
			//--------------------------------------
            sqlText = "select " + "Smode" + " from " + m_db.table("BrokerMode");
            // getSecurityMode reads only the first row, so the table is used as a single-row
            // setting.
            m_getSecurityMode = m_autoConn.prepareStatement(sqlText);

			//--------------------------------------
            // Get Log Time Stamp
			//--------------------------------------
            sqlText = "select " + "TimeString" + " from " + m_db.table("LogTime");
            m_getLogTime = m_autoConn.prepareStatement(sqlText);

			//--------------------------------------
            // Set SyncPtLoc
			//--------------------------------------
            sqlText = "update " + m_db.table("SyncPoint") +
                     " set FileNumber = ?, Pos = ?";
            // The update has no WHERE clause and rewrites every SyncPoint row. The select reads
            // back the first row.
            String sqlText2 = "select " + "FileNumber, Pos" +
              " from " + m_db.table("SyncPoint");
            // The update is on the transactional connection, so a new sync point commits or rolls
            // back together with registry changes made in the same transaction.
            m_setSyncPoint = m_txConn.prepareStatement(sqlText);
            m_getSyncPoint = m_autoConn.prepareStatement(sqlText2);
            
			//--------------------------------------
			// get/insert/setLastConnectionID
			//--------------------------------------
            sqlText  = "select LastJMSConnID from " + m_db.table("BrokerInfo");
            // The connection id uses update-then-insert. setLastConnectionID tries the update
            // first and runs the insert only when no row changed, so the first write creates the
            // row.
            sqlText2 = "insert into " + m_db.table("BrokerInfo") +
                " ( LastJMSConnID ) values ( ? )";

            String sqlText3 = "update " + m_db.table("BrokerInfo") +
                " set LastJMSConnID = ?";
            // All three statements are on the auto-commit connection, so a new id is stored
            // without waiting for commit().
            m_getLastConnectionID = m_autoConn.prepareStatement(sqlText);
            m_insertLastConnectionID = m_autoConn.prepareStatement(sqlText2);
            m_setLastConnectionID = m_autoConn.prepareStatement(sqlText3);
            
			//-----------------------------------------------
			// register/unregister users in UserIdMapping table
			//-----------------------------------------------
            sqlText  = "delete from " + m_db.table("UserIdMapping");
            // Positional insert. saveClient binds uid, appid, client id, serialized context,
            // interbroker flag and last-connected time in that order, so it relies on the table's
            // column order.
            sqlText2 = "insert into " + m_db.table("UserIdMapping") +
                " values (?, ?, ?, ?, ?, ?)";
            sqlText3 = "delete from " + m_db.table("UserIdMapping") +
                             " where ClientId = ?";
            // This column order fixes the indexes getAllClients reads: 1 ClientId, 2 SecContext, 3
            // Interbroker, 4 UserId, 5 AppId, 6 LastConnectedTime.
            String sqlText4 = "select ClientId, SecContext, Interbroker, UserId, AppId, LastConnectedTime from " + m_db.table("UserIdMapping");

            // NOTE: the order of bind/substitution parameters in sqlText5 below
            // is not the same as in sqlText2 !!!
            String sqlText5  = "update " + m_db.table("UserIdMapping") +
                " set UserId = ?, AppId = ?, ClientId = ?, SecContext = ?, Interbroker = ?, LastConnectedTime = ? " +
                "where ClientId = ? and UserId = ? and AppId = ?";
            // The deletes, the insert and the update on UserIdMapping go on the transactional
            // connection; only the full listing reads through the auto-commit one.
            m_delAllUsers = m_txConn.prepareStatement(sqlText);
            m_registerUser = m_txConn.prepareStatement(sqlText2);
            m_unregisterUser = m_txConn.prepareStatement(sqlText3);
            m_getRegisteredUsers = m_autoConn.prepareStatement(sqlText4);
            // m_checkUserExists is prepared only for drivers other than the Progress driver.
            // saveClient's non-Progress branch is its only user.
            if (!this.m_db.m_driver.equals("com.progress.sql.jdbc.JdbcProgressDriver"))           
              m_checkUserExists = m_txConn.prepareStatement(sqlText5);


			//-----------------------------------------------
			// add/delete subscriptions to Subscription table
			//-----------------------------------------------
            sqlText  = "insert into " + m_db.table("Subscriptions") + 
                 "(ClientId, SubjectBits, Expiration, Guaranteed, SelectorAtBroker, " +
                 "Unfiltered, VirtualClock, CreationTime, " +
                 "PreviousBrokerClientId, RestoreToBrokerClientId, " +
                 "SMOEnabled, TimeToExpire, InDoubtProxiesV7)" +
                 " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // used if Timestamp or Date is MissingNull
            sqlText2  = "insert into " + m_db.table("Subscriptions") + 
                 "(ClientId, SubjectBits, Expiration, Guaranteed, SelectorAtBroker, " +
                 "Unfiltered, VirtualClock, CreationTime, " +
                 "PreviousBrokerClientId, RestoreToBrokerClientId, " +
                 "SMOEnabled, TimeToExpire, InDoubtProxiesV7)" +
                 " values (?, ?, null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The per-client delete serves deleteClientSubscriptions, and the unqualified delete
            // serves clearClientRegistryDbData.
            String sqlText3a = "delete from " + m_db.table("Subscriptions") +
                             " where ClientId = ?";
            String sqlText3b = "delete from " + m_db.table("Subscriptions");
            // The select ends with TimeToExpire, InDoubtProxiesV7, SMOEnabled, while both inserts
            // end with SMOEnabled, TimeToExpire, InDoubtProxiesV7. The readers index by this
            // select's order, not the insert's.
            String sqlText4a = "select ClientId, SubjectBits, Expiration, Guaranteed, SelectorAtBroker, "+
             "Unfiltered, VirtualClock, CreationTime, " +
             "PreviousBrokerClientId, RestoreToBrokerClientId, " +
             "TimeToExpire, InDoubtProxiesV7, " +
             "SMOEnabled from " + m_db.table("Subscriptions");
             
            // Same columns without ClientId, because the caller supplies it. Every index is
            // therefore one lower than in the full listing: SubjectBits is 1 here and 2 there.
            String sqlText5a = "select SubjectBits, Expiration, Guaranteed, SelectorAtBroker, "+
             "Unfiltered, VirtualClock, CreationTime, " +
             "PreviousBrokerClientId, RestoreToBrokerClientId, " +
             "TimeToExpire, InDoubtProxiesV7, " +
             "SMOEnabled from " + m_db.table("Subscriptions") +
                " where ClientId = ?";
            // The second insert writes a literal null Expiration, so it has 12 placeholders. Every
            // parameter after SubjectBits sits one index lower than in the first insert;
            // saveClientSubscription chooses between them.
            m_addSubscription = m_txConn.prepareStatement(sqlText);
            m_addSubNullExp = m_txConn.prepareStatement(sqlText2);
            m_delUserSubscriptions = m_txConn.prepareStatement(sqlText3a);
            m_delAllSubscriptions = m_txConn.prepareStatement(sqlText3b);
            m_getSubscriptions = m_autoConn.prepareStatement(sqlText4a);
            m_getUserSubscriptions = m_autoConn.prepareStatement(sqlText5a);
			//--------------------------------------
			// add/del/get subscription selectors//
			//--------------------------------------
            sqlText  = "insert into " + m_db.table("Selectors") +
                "(ClientId, SubjectBits, Selector)" + " values (?, ?, ?)";
            // Selector rows are keyed by ClientId plus the serialized subject bytes, so one
            // subscription can own several rows.
            String sqlText2a = "delete from " + m_db.table("Selectors");
            String sqlText2b = "delete from " + m_db.table("Selectors") +
                             " where ClientId = ?";
            sqlText3 = "select Selector, SubjectBits from " +
                             m_db.table("Selectors") + " where ClientId = ?";
            m_addSelector = m_txConn.prepareStatement(sqlText);
            m_delAllSelectors = m_txConn.prepareStatement(sqlText2a);
            m_delUserSelectors = m_txConn.prepareStatement(sqlText2b);
            // Run by getClientSelectors on the auto-commit connection, after the subscription
            // result set has been closed.
            m_getSubscriptionSelectors = m_autoConn.prepareStatement(sqlText3);
            
			//--------------------------------------
            // Get Cipher Suite and Digest info.//
			//--------------------------------------
            sqlText = "select" +
                " CipherProviderName," +
                " CipherProviderVersion," +
                " CipherTransformation," +
                " DigestProviderName," +
                " DigestProviderVersion," +
                " DigestAlgorithm" +
                " from " + m_db.table("BrokerQoPCipher");
            // getCipherSuiteInfo reads these six string columns by position.
            m_getCipherSuiteInfo = m_autoConn.prepareStatement(sqlText);

			//--------------------------------------
			// Set Cipher Suite and Digest info.
			//--------------------------------------
            sqlText = "insert into " + m_db.table("BrokerQoPCipher") +
                " values(?, ?, ?, ?, ?, ?)";
            // Positional insert into the cipher table. Each setCipherSuiteInfo call adds a row,
            // while getCipherSuiteInfo reads only the first row.
            m_setCipherSuiteInfo = m_autoConn.prepareStatement(sqlText);

			//--------------------------------------
			// get/set LastBrokerState
			//--------------------------------------
            sqlText  = "select LastBrokerState from " + m_db.table("BrokerState");
            // The update has no WHERE clause and no insert fallback, so setBrokerLastKnownState
            // changes nothing while the table is empty.
            sqlText2 = "update " + m_db.table("BrokerState") + " set LastBrokerState = ?";
            m_getLastBrokerState = m_autoConn.prepareStatement(sqlText);
            m_setLastBrokerState = m_autoConn.prepareStatement(sqlText2);
        }
        catch(SQLException e) { m_db.handleSQLException(e); }
        return;
    }

    //======================================================
    // Transaction Commit
    //======================================================

/*===================================================
    METHOD: commit()
=====================================================*/
    
    public void commit() throws EDatabaseException
    {
        checkTxLock();  // Acquires the DBQ lock implicitly if the Thread does not own it
        try
        {
            // Commits everything executed on m_txConn since the last commit or rollback, whether
            // this call or an earlier mutator started the transaction.
            m_txConn.commit();
        }catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
		finally
		{
			// The lock is released here only for an implicit transaction. A lock taken with
			// acquireLock stays held, and the caller must call releaseLock. The release sits in
			// finally, so a failed commit still frees an implicit lock.
			if( m_implicitTx ) 
            {
				m_implicitTx = false;
				releaseLock();
				if(DEBUG1) debug("Completed Implicit transaction (commit); Thread= "+ Thread.currentThread()); 
			}
		}
    }
    
    //======================================================
    // Transaction Rollback
    //======================================================
    
/*===================================================
    METHOD: rollback()
=====================================================*/

    public void rollback() throws EDatabaseException
    {
        checkTxLock();  // Acquires the DBQ lock implicitly if the Thread does not own it
        try
        {
            // Discards every pending change on m_txConn, including sync point, client and
            // subscription writes made by earlier mutators in this transaction.
            m_txConn.rollback();
        }catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
		finally
		{
			// The flag is cleared before the lock is released. After the release another thread
			// may start its own implicit transaction and set the flag, and clearing it afterwards
			// would erase that thread's setting.
			if( m_implicitTx ) 
            {
				m_implicitTx = false;
				releaseLock();
				if(DEBUG1) debug("Completed Implicit transaction (rollback); Thread= "+ Thread.currentThread()); 
			}
		}
    }
    
    //======================================================
    // DBQ Lock and Transaction Mgmt Methods
    //
    // Users may want to acqure a dbq transaction lock that
    // more than one DBQ mutator is bound by.
    //======================================================

/*===================================================
    METHOD: acquireLock
=====================================================*/

    public void acquireLock()
    {
        // Lets a caller group several mutators into one transaction. While the thread holds this
        // lock, checkTxLock does not mark the transaction implicit, so commit and rollback leave
        // the lock for the caller to release.
        m_dbqLock.acquire();
    }

/*===================================================
    METHOD: releaseLock
=====================================================*/
    
    public void releaseLock()
    {
        // Call this after the commit or rollback of a transaction started with acquireLock; commit
        // and rollback do not release such a lock themselves.
        m_dbqLock.release();
    }   

    /**
     * Brackets single reads and auto-commit writes. It takes the same m_dbqLock as transactions,
     * so these calls wait while another thread has a transaction open.
     */
    private void acquireAutoLock()
    {
        m_dbqLock.acquire();
    }   

    /**
     * Each caller pairs this with acquireAutoLock in a finally block, so an SQLException does not
     * leave the lock held.
     */
    private void releaseAutoLock()
    {
        m_dbqLock.release();
    } 
    
    //=================================================
    // Acquire the 'thread exclusive' access data lock 
    // for DBQ mutator access, starting an implicit
    // transaction if the current thread does not
    // hold the DBQ lock yet.
    //
    // This EXCLUSIVE LOCKING assures that transactions
    // are ISOLATED from other client access.
    //
    //=================================================
    
/*===================================================
    METHOD: checkTxLock
=====================================================*/
    
    private void checkTxLock()
    {
       // Need thread EXCLUSIVITY!
       if(!m_dbqLock.hasLock())
       {
           // This is the first mutator of a transaction on this thread: it takes the lock and
           // marks the transaction implicit so that commit or rollback will release it. Example: a
           // thread without the lock calls setSyncPtLoc and then commit; the lock is acquired
           // here, held across both calls and freed in commit's finally.
           acquireLock();
           m_implicitTx = true;
           if(DEBUG1) debug("Started Implicit transaction Thread= "+ Thread.currentThread()); 
       }
    }

/*===================================================
    METHOD: getSecurityMode
=====================================================*/

    public byte getSecurityMode()
        throws EDatabaseException
    {
        if(DEBUG) debug("entering getSecurityMode");
        // Stays 0 when the table has no row.
        byte secattr = 0;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            ResultSet rs = m_getSecurityMode.executeQuery();
            if (rs.next())
            {
                // The byte cast keeps only the low 8 bits of the integer; for example, 257 becomes
                // 1.
                secattr = (byte)rs.getInt(1);
                if (DEBUG) 
                    debug("in getSecurityMode secattr is: " + secattr);
            }
            rs.close();
            m_getSecurityMode.close();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getSecurityMode, secattr = " 
                        + secattr);
        return secattr;
    }

/*===================================================
    METHOD: getLogTime
=====================================================*/

    public long getLogTime()
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering getLogTime");
        long logTime = 0;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            // TimeString is stored as text and parsed into a long below.
            ResultSet rs = m_getLogTime.executeQuery();
            if (rs.next())
            {
                String timeString = rs.getString(1);
                try
                {
                    // Example: "1234" yields 1234. A non-numeric value such as "abc", or a null
                    // column, throws NumberFormatException, which is logged as a warning. The
                    // method then returns 0, the same result as when no row exists.
                    logTime = (new Long(timeString)).longValue();
                }
                catch(NumberFormatException e)
                {
                    // Could not get a valid long from timeString,
                    // logTime stays 0.
                    // this is a warning condition and work can proceed
                    SessionConfig.logMessage(prAccessor.getString("STR058"),e, 
                                             SessionConfig.getLevelWarning());
                    logTime = 0;
                }
            }
            rs.close();

        }
        catch (SQLException e) 
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getLogTime");
        return logTime;
    }
    
/*===================================================
    METHOD: getSyncPtLoc
=====================================================*/

    public SyncpointLoc getSyncPtLoc() throws EDatabaseException
    {
        if(DEBUG) debug("entering getSyncPtLoc");
        SyncpointLoc sp = null;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            // Returns null when the table is empty or the stored file number is -1, which is
            // treated as no location.
            ResultSet rs = m_getSyncPoint.executeQuery();

            if ( rs.next() )
            {
                // The short cast keeps the low 16 bits, so a stored 70000 would read as 4464.
                short fileNumber = (short)rs.getInt(1);
                // Pos is kept as text so the full long range survives. A non-numeric value throws
                // NumberFormatException, not SQLException, so it leaves the method directly after
                // the finally releases the lock.
                long flPos = Long.parseLong(rs.getString(2));
				if(DEBUG) debug("about to construct SyncpointLoc"+
							    " with fileNumber = " + fileNumber + " and "+
								"position = " + flPos);
                if (fileNumber != -1)
                    sp = new SyncpointLoc(fileNumber, flPos);
            }
            rs.close();
        }
        catch(SQLException e)
        {
                m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getSyncPtLoc");
        return sp;
    }

/*===================================================
    METHOD: setSyncPtLoc
=====================================================*/

    public void setSyncPtLoc(SyncpointLoc sp)
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering setSyncPtLoc");
        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------
        checkTxLock();
        // Runs on m_txConn, so the new location becomes permanent only after commit(). The lock
        // taken by checkTxLock stays held until then.
        try
        {            
            // FileNumber is written as an int and Pos as decimal text, matching how getSyncPtLoc
            // parses them. The update creates no row, so nothing is stored while the table is
            // empty.
            m_setSyncPoint.setInt(1, new Short(sp.getFileNo()).intValue());
            m_setSyncPoint.setString(2, String.valueOf(sp.getFilePos()));
            m_setSyncPoint.executeUpdate();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        if(DEBUG) debug("returning from setSyncPtLoc");
    }

/*===================================================
    METHOD: getLastConnectionID
=====================================================*/

    public long getLastConnectionID() throws EDatabaseException
    {
        if(DEBUG) debug("entering getLastConnectionID");
        long ret = 0L;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            ResultSet rs = m_getLastConnectionID.executeQuery();
            if (rs.next())
            {
                // The column is a signed 32-bit int, and masking with 0xffffffffL reads it back as
                // unsigned. Example: a stored -1294967296 returns 3000000000, the value
                // setLastConnectionID was given.
                ret = (long)rs.getInt(1) & 0xffffffffL;
            }
            rs.close();
        }
        catch (SQLException e)
        {
                m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getLastConnectionID, id = " + ret);
        return(ret);
    }

/*===================================================
    METHOD: setLastConnectionID
=====================================================*/

    public void setLastConnectionID(long id) 
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering setLastConnectionID, id = " + id);
        int updateCnt = 0;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            // The int cast keeps only the low 32 bits. 3000000000 is stored as -1294967296 and
            // restored by the mask in getLastConnectionID, while ids of 2^32 or more lose their
            // high bits.
            m_setLastConnectionID.setInt(1, (int)id);
            updateCnt = m_setLastConnectionID.executeUpdate();
            if(updateCnt == 0)// no row was updated
            {
                // Reached only when the table was empty, so the first call inserts the row and
                // later calls take the update path.
                m_insertLastConnectionID.setInt(1, (int)id);
                m_insertLastConnectionID.executeUpdate();
            }

        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from setLastConnectionID");
    }

/*===================================================
    METHOD: getBrokerLastKnownState
=====================================================*/

    public int getBrokerLastKnownState() throws EDatabaseException
    {
        if(DEBUG) debug("entering getBrokerLastKnownState");
        int ret = 0;
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            ResultSet rs = m_getLastBrokerState.executeQuery();
            if (rs.next())
            {
                // Returns 0 when no row exists. BrokerStatus.State.get is used only to build the
                // debug text.
                ret = rs.getInt(1);
            }
            rs.close();
            m_getLastBrokerState.close();
        }
        catch (SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getBrokerLastKnownState, state = "
                        + BrokerStatus.State.get(ret));
        return(ret);
    }



/*===================================================
    METHOD: setBrokerLastKnownState
=====================================================*/

    public void setBrokerLastKnownState(int state) 
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering setBrokerLastKnownState, state = "
                        + BrokerStatus.State.get(state));
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            // Runs on the auto-commit connection, so the state is stored immediately and
            // rollback() cannot undo it.
            m_setLastBrokerState.setInt(1, state);
            m_setLastBrokerState.executeUpdate();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from setBrokerLastKnownState");
    }

/*===================================================
    METHOD: getCipherSuiteInfo
=====================================================*/

    public final CipherSuiteInfo getCipherSuiteInfo()
        throws EDatabaseException
    {
        if(DEBUG) debug("entering getCipherSuiteInfo");
        int n = 0;
        // For ensuring atomic access to database
        acquireAutoLock();
        CipherSuiteInfo csi = null;
        String s = null;
        int v = 0;
        try
        {
            ResultSet rs = m_getCipherSuiteInfo.executeQuery();

            // Only the first row is read. With no row, csi stays null and the caller receives
            // null.
            if ( rs.next() )
            {
                // get the trasformation info
                //
                n = 1;
                // n walks columns 1 to 6 in the select's order: three cipher columns, then three
                // digest columns.
                String cipherProviderName = rs.getString(n++);
                String cipherProviderVersion = rs.getString(n++);
                String cipherTransformation = rs.getString(n++);

                // get the digest algorithm info
                //
                String digestProviderName = rs.getString(n++);
                String digestProviderVersion = rs.getString(n++);
                String digestAlgorithm = rs.getString(n++);

                csi = new CipherSuiteInfo();
                csi.setCipherInfo(cipherProviderName,cipherProviderVersion,cipherTransformation);
                csi.setDigestInfo(digestProviderName,digestProviderVersion,digestAlgorithm);
            }
            rs.close();
            m_getCipherSuiteInfo.close();
        }
        catch (SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getCipherSuiteInfo");
        return(csi);
    }

/*===================================================
    METHOD: setCipherSuiteInfo
=====================================================*/

    public final void setCipherSuiteInfo(CipherSuiteInfo csi)
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering setCipherSuiteInfo");
        String[] s;

        // get the transformation info
        //
        s = csi.getTransformation(0);
        // Only entry 0 of the transformation and digest info is stored, and each returned array
        // needs at least three elements: provider name, version, then algorithm. The getters run
        // before the lock is taken, so an exception from them cannot leave the lock held.
        String cipherProviderName = s[0];
        String cipherProviderVersion = s[1];
        String cipherTransformation = s[2];

        // get the digest info
        //
        s = csi.getDigest(0);
        String digestProviderName = s[0];
        String digestProviderVersion = s[1];
        String digestAlgorithm = s[2];

        // For ensuring atomic access to database
        acquireAutoLock();

        try
        {
            m_setCipherSuiteInfo.setString(1, cipherProviderName);
            m_setCipherSuiteInfo.setString(2, cipherProviderVersion);
            m_setCipherSuiteInfo.setString(3, cipherTransformation);
            m_setCipherSuiteInfo.setString(4, digestProviderName);
            m_setCipherSuiteInfo.setString(5, digestProviderVersion);
            m_setCipherSuiteInfo.setString(6, digestAlgorithm);
            // Runs on the auto-commit connection, so the row is stored at once, outside any
            // transaction.
            m_setCipherSuiteInfo.executeUpdate();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from setCipherSuiteInfo");
    }

    //================================================
    // Client - Subscriptions access methods
    //
    // For saving and restoring the set of
    // subscriptions assosciated with a durable sub
    // or Queue.
    //=================================================

/*===================================================
    METHOD: saveClient
=====================================================*/

    public PSEClient saveClient(long cid, boolean iBroker,
                           ClientSecurityContext secctx, long lastConnTime) 
        throws EDatabaseException, IOException
    {
        if(DEBUG) debug("entering saveClient, cid = " + cid);
        // getExceptions records a failure in any step, so every step is tried and logged before a
        // single EDatabaseException is thrown at the end.
        boolean getExceptions = false;
        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------

        checkTxLock();
        // count holds the number of rows the update changed; a value below 1 makes the insert run.
        int count = 0;

        // For the Progress driver, delete any existing row
        // so that a new one is inserted below.
        if (Config.JDBC_DRIVER.equals("com.progress.sql.jdbc.JdbcProgressDriver")) {
          try
          {
              // Deletes by client id. A failure is logged with the uid, appid and cid and their
              // lengths, then recorded instead of thrown, and the insert is still attempted.
              m_unregisterUser.setString(1, String.valueOf(cid));
              m_unregisterUser.executeUpdate();
          }
          catch (SQLException e)
          {
              getExceptions = true;
              SessionConfig.logMessage("Exception caught in m_unregisterUser.", SessionConfig.getLevelWarning());
              SessionConfig.logMessage("secctx.getUid() is: " + 
                                       secctx.getUid() + 
                                       "length is: " + 
                                       secctx.getUid().length(), SessionConfig.getLevelInfo());
              SessionConfig.logMessage("secctx.getAppid() is: " + 
                                       secctx.getAppid() + 
                                       "length is: " + 
                                       secctx.getAppid().length(), SessionConfig.getLevelInfo());
              SessionConfig.logMessage("String.valueOf(cid) is: " + 
                                       String.valueOf(cid) + 
                                       "length is: " + 
                                       String.valueOf(cid).length(), SessionConfig.getLevelInfo());          
              m_db.showSQLExceptions(e);
          }
          if(DEBUG) debug("able to run m_unregisterUser in saveUser");
          // Forcing count to 0 makes the insert below always run for this driver.
          count = 0;
        } else
        {
          try
          {
                // The context is serialized into a buffer sized from secctx.length() and then
                // bound as parameter 4.
                ByteBufferOutputStream bbos =
                    new ByteBufferOutputStream(secctx.length());
            if (DEBUG) debug("secctx.length() = " + secctx.length());
            secctx.serialize((OutputStream) bbos);
            String uid = secctx.getUid();
            String appid = secctx.getAppid();

            // Step 1
            // Update the data associated with the client.
            // If no row is updated, a new row is inserted below.
            //
            m_checkUserExists.setString(1, uid);
            m_checkUserExists.setString(2, appid);
            // Parameters 1 to 6 are the new values in the update's SET order (UserId, AppId,
            // ClientId, SecContext, Interbroker, LastConnectedTime), which differs from the
            // insert's order. Parameters 7 to 9 form the WHERE key.
            m_checkUserExists.setString(3, String.valueOf(cid));
            // When m_dbsetbytes is set, setBytes is used. Otherwise the bytes are wrapped in a
            // stream whose available() gives the exact length the driver needs.
            if(m_db.m_dbsetbytes)
              m_checkUserExists.setBytes(4, bbos.getBuffer());
            else
            {
              ByteArrayInputStream cbis = new ByteArrayInputStream(bbos.getBuffer());
              cbis.reset();
              int len = cbis.available();
              m_checkUserExists.setBinaryStream(4, cbis, len);
              if(DEBUG) debug("length is: " + len);
            }
            m_checkUserExists.setBoolean(5, iBroker);
            m_checkUserExists.setString(6, String.valueOf(lastConnTime));
            // The WHERE ClientId is computed from uid and appid by AddrUtil.stringToClientId
            // instead of taken from cid. The row is therefore matched by the identity's derived
            // id, while SET writes cid.
            m_checkUserExists.setString(7, String.valueOf(
                                                          AddrUtil.stringToClientId(uid,appid)
                                                         ));
            m_checkUserExists.setString(8, uid);
            m_checkUserExists.setString(9, appid);
            // Zero rows means no mapping matched this uid, appid and derived id. An exception also
            // leaves count at 0, so the insert is tried after a failed update too.
            count = m_checkUserExists.executeUpdate();
          }
          catch(SQLException e)
          {
               getExceptions = true;
               SessionConfig.logMessage("Exception caught in m_checkUserExists.", SessionConfig.getLevelWarning());
               SessionConfig.logMessage("secctx.getUid() is: " + 
                                        secctx.getUid() + 
                                        "length is: " + 
                                        secctx.getUid().length(), SessionConfig.getLevelInfo());
               SessionConfig.logMessage("secctx.getAppid() is: " + 
                                        secctx.getAppid() + 
                                        "length is: " + 
                                        secctx.getAppid().length(), SessionConfig.getLevelInfo());
               SessionConfig.logMessage("String.valueOf(m_id) is: " + 
                                        String.valueOf(cid) + 
                                        "length is: " + 
                                        String.valueOf(cid).length(), SessionConfig.getLevelInfo());
               m_db.showSQLExceptions(e);
          }
          if(DEBUG) debug("able to run m_checkUserExists in saveUser");
        }
        if (count < 1)  // then there was no updateable row, so insert
        {
            try
            {
                // The context is serialized again because the update branch's buffer is out of
                // scope here and the Progress branch never built one.
                ByteBufferOutputStream bbos =
                    new ByteBufferOutputStream(secctx.length());

                if (DEBUG) debug("secctx.length() = " + secctx.length());
                secctx.serialize((OutputStream) bbos);
                if (DEBUG) debug("real length = " + bbos.getBuffer().length);
                // Insert bind order: uid, appid, cid, context bytes, interbroker flag, then
                // last-connected time as text.
                m_registerUser.setString(1, secctx.getUid());
                m_registerUser.setString(2, secctx.getAppid());
                m_registerUser.setString(3, String.valueOf(cid));
                if(m_db.m_dbsetbytes)
                  m_registerUser.setBytes(4, bbos.getBuffer());
                else
                {
                  ByteArrayInputStream cbis = new ByteArrayInputStream(bbos.getBuffer());
                  cbis.reset();
                  int len = cbis.available();
                  m_registerUser.setBinaryStream(4, cbis, len);
                  if(DEBUG) debug("length is: " + len);
                }
                m_registerUser.setBoolean(5, iBroker);
                m_registerUser.setString(6, String.valueOf(lastConnTime));
                m_registerUser.executeUpdate();
            }
            catch(SQLException e)
            {
                    getExceptions = true;
                    SessionConfig.logMessage("Exception caught in m_registerUser.", SessionConfig.getLevelWarning());
                    SessionConfig.logMessage("m_secctx.getUid() is: " + 
                                             secctx.getUid() + 
                                             "length is: " + 
                                             secctx.getUid().length(), SessionConfig.getLevelInfo());
                    SessionConfig.logMessage("m_secctx.getAppid() is: " + 
                                             secctx.getAppid() + 
                                             "length is: " + 
                                             secctx.getAppid().length(), SessionConfig.getLevelInfo());
                    SessionConfig.logMessage("String.valueOf(cid) is: " + 
                                             String.valueOf(cid) + 
                                            "length is: " + 
                                             String.valueOf(cid).length(), SessionConfig.getLevelInfo());
                m_db.showSQLExceptions(e);
            }
            if(DEBUG) debug("able to run m_registerUser in saveClient");
        }
        // Thrown only after every step has been attempted, so earlier successful steps remain
        // pending on m_txConn. An implicit lock stays held until commit or rollback.
        if (getExceptions) {
           throw new EDatabaseException(prAccessor.getString("STR057"));
        }
        if(DEBUG) debug("returning from saveClient");
        // the SQL store keeps no client object
        return null;
    }

/*===================================================
    METHOD: clearClientRegistryDbData
=====================================================*/

    public void clearClientRegistryDbData()
        throws EDatabaseException 
    {
        if(DEBUG) debug("entering clearClientRegistryDbData");
        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------

        checkTxLock();
        try
        {
            if(DEBUG) debug("executing clearing of UserIdMapping table");
            // All three tables are emptied inside the current transaction, so rollback() restores
            // all of them. A failure in one delete skips the deletes after it.
            m_delAllUsers.executeUpdate();
            if(DEBUG) debug("executing clearing of Subscriptions table");
            m_delAllSubscriptions.executeUpdate();
            if(DEBUG) debug("executing clearing of Selectors table");
            m_delAllSelectors.executeUpdate();
        }
        catch (SQLException se) 
        {
            m_db.handleSQLException(se);
        }
        if(DEBUG) debug("returning from clearClientRegistryDbData");
    }

/*===================================================
    METHOD: deleteClient
=====================================================*/

    public void deleteClient(long id)
        throws EDatabaseException
    {
        if(DEBUG) debug("entering deleteClient, cid = " + id);
        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------

        checkTxLock();
        try
        {
            // Removes only the UserIdMapping row. The client's subscriptions and selectors are
            // removed separately by deleteClientSubscriptions.
            m_unregisterUser.setString(1, String.valueOf(id));
            m_unregisterUser.executeUpdate();
        }
        catch(SQLException e)
        {
                m_db.handleSQLException(e);
        }
        if(DEBUG) debug("returning from deleteClient");
    }

/*===================================================
    METHOD: getAllClients
=====================================================*/

    public LongHashTable getAllClients() throws EDatabaseException
    {
        BrokerDatabase.ClientAttributes ca; // temp instance
        if(DEBUG) debug("entering getAllClients");
        // The result is keyed by client id, with one ClientAttributes per row read.
        LongHashTable ht = new LongHashTable();
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            ResultSet rs = m_getRegisteredUsers.executeQuery();
            while (rs.next())
            {
                ca = new BrokerDatabase.ClientAttributes();
                // ClientId and LastConnectedTime are stored as text and parsed with
                // Long.parseLong. A non-numeric value throws NumberFormatException out of the
                // method after the finally releases the lock.
                ca.cid = Long.parseLong(rs.getString(1));
                // SecContext is kept as the raw serialized bytes; it is not deserialized here.
                ca.csc = rs.getBytes(2);
                ca.isInterbroker = rs.getBoolean(3);
                ca.userId = rs.getString(4);
                ca.appId = rs.getString(5);
                ca.lastConnectedTime = Long.parseLong(rs.getString(6));
                ht.put(ca.cid, ca);
            }
            rs.close();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        finally
        {
            // Release access to database
            releaseAutoLock();
        }

        if(DEBUG)
            debug("returning from getAllClients");
        return(ht);
    }

/*===================================================
    METHOD: saveClientSubscription
=====================================================*/

    public void saveClientSubscription(long cid, ISubject s, Date expires,
                                       long timeToExpire,
                                       boolean guaranteed, String[] ss,
                                       boolean sbatBroker, boolean unfiltered,
                                       GSVirtualClock virtualClock,
                                       long creationTime,
                                       long previousBrokerClientId,
                                       long restoreToBrokerClientId,
                                       boolean smoEnabled,
                                       HashSet inDoubtProxiesV7)
        throws EDatabaseException, IOException
    {
        if(DEBUG) debug("entering saveClientSubscription, cid = " + cid +
			    ", subject = " + s);

        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------

        checkTxLock();

        try
        {
            // A missing clock is stored as the empty string, which both readers turn back into a
            // null clock.
            String vClock = "";
            if (virtualClock != null)
                vClock = virtualClock.toDbString();
            PreparedStatement ps = null;
            // A null expiration on a database flagged m_dbdatenull uses the insert with a literal
            // null Expiration, which shifts every later parameter down by one. In every other case
            // a value is bound at index 3.
            if (expires == null && m_db.m_dbdatenull)
                ps = m_addSubNullExp;
            else
                ps = m_addSubscription;
            try
            {
                ps.setString(1, String.valueOf(cid));
                // The subject is serialized into a buffer sized by getSerializedLength. Its bytes
                // are reused below as the subject key of each selector row.
                EnhancedByteArrayOutputStream bbos =
                new EnhancedByteArrayOutputStream(s.getSerializedLength());
                s.writeToStream(bbos);
            	
                // this is a BINARY data type
                if(m_db.m_dbsetbytes)
                  ps.setBytes(2, bbos.getBuffer());
                else
                {
                  ByteArrayInputStream cbis = new ByteArrayInputStream(bbos.getBuffer());
                  cbis.reset();
                  int len = cbis.available();
                  ps.setBinaryStream(2, cbis, len);
                  if(DEBUG) debug("length is: " + len);
                }
                
                if(DEBUG) debug("Serialized Subject: " + s + " to " + bbos.getBuffer());
                if(expires == null)
                {
                    // With m_addSubNullExp, index 3 is already Guaranteed because Expiration is
                    // not a parameter.
                    if(m_db.m_dbdatenull)
                    {
                        ps.setBoolean(3, guaranteed);
                    }
                    else
                    {
                        // The database cannot hold a null date, so m_db's null timestamp or null
                        // date is stored instead. The readers map a value equal to
                        // m_null_timestamp back to a null expiration.
                        if(DEBUG) debug("set expire to m_null_timestamp/date");
                        if(m_db.m_dbsettstamp)
                            ps.setTimestamp(3, m_db.m_null_timestamp);
                        else
                            ps.setDate(3, m_db.m_null_date);
                        ps.setBoolean(4, guaranteed);
                    }
                }
                else
                {
                    // m_dbsettstamp chooses between Timestamp, which keeps the time of day, and
                    // java.sql.Date. Both are built from expires.getTime() in milliseconds.
                    if(m_db.m_dbsettstamp)
                        ps.setTimestamp(3, new Timestamp(expires.getTime()));
                    else
                        ps.setDate(3, new java.sql.Date(expires.getTime()));
                    ps.setBoolean(4, guaranteed);
                }
            if (DEBUG) debug("set selectorAtBroker " + sbatBroker);
            // i is the index of the last parameter, InDoubtProxiesV7: 12 for the null-expiration
            // insert and 13 for the other insert.
            int i = 12;
            if (expires == null && m_db.m_dbdatenull)
            {
                // Indexes 4 to 11 here carry the same values the other branch binds at 5 to 12.
                ps.setBoolean(4, sbatBroker);
                ps.setBoolean(5, unfiltered);
                ps.setString(6, vClock);
                ps.setString(7, String.valueOf(creationTime));
                ps.setString(8, String.valueOf(previousBrokerClientId));
                ps.setString(9, String.valueOf(restoreToBrokerClientId));
                ps.setBoolean(10, smoEnabled);
                ps.setString(11, String.valueOf(timeToExpire));
            }
            else
            {
                ps.setBoolean(5, sbatBroker);
                ps.setBoolean(6, unfiltered);
                ps.setString(7, vClock);
                ps.setString(8, String.valueOf(creationTime));
                ps.setString(9, String.valueOf(previousBrokerClientId));
                ps.setString(10, String.valueOf(restoreToBrokerClientId));
                ps.setBoolean(11, smoEnabled);
                ps.setString(12, String.valueOf(timeToExpire));
                i = 13;
            }

            ByteBufferOutputStream inDoubtBbos = null;
            // Each in-doubt id is written as an 8-byte long; for example, two ids give a 16-byte
            // buffer. Elements must be Long, or the cast throws ClassCastException.
            if (inDoubtProxiesV7 != null  &&  inDoubtProxiesV7.size() > 0) {
                inDoubtBbos = new ByteBufferOutputStream(inDoubtProxiesV7.size() * 8);
                Iterator ids = inDoubtProxiesV7.iterator();
                while (ids.hasNext()) {
                    inDoubtBbos.writeLong(((Long) ids.next()).longValue());
                }
            }
            // A null or empty set is stored as SQL NULL, and the readers turn that into an empty
            // set.
            if (inDoubtBbos == null) {
                ps.setNull(i, Types.VARBINARY);
            }
            else if (m_db.m_dbsetbytes) {
                ps.setBytes(i, inDoubtBbos.getBuffer());
            }
            else {
                ByteArrayInputStream cbis = new ByteArrayInputStream(inDoubtBbos.getBuffer());
                cbis.reset();
                int len = cbis.available();
                ps.setBinaryStream(i, cbis, len);
                if (DEBUG)
                   debug("length is: " + len);
            }

                // The subscription row is inserted before its selectors. All of these inserts run
                // on m_txConn and commit together.
                ps.executeUpdate();

                // Any subscription selectors to store?
            //
            if (ss != null) {
                // save all the selectors
                //
                for(i = 0; i < ss.length; i++)
                {
                    // One Selectors row is written per string, keyed by cid and the same subject
                    // bytes as the subscription, so the readers can regroup the rows by subject. i
                    // is reused here as the loop index.
                    m_addSelector.setString(1, String.valueOf(cid));
                    // this is a BINARY data type
                    if(m_db.m_dbsetbytes)
                        m_addSelector.setBytes(2, bbos.getBuffer());
                    else
                    {
                        ByteArrayInputStream cbis = new ByteArrayInputStream(bbos.getBuffer());
                        cbis.reset();
                        int len = cbis.available();
                        m_addSelector.setBinaryStream(2, cbis, len);
                        if(DEBUG) debug("length is: " + len);
                    }
                    // With DEBUG1 on, both the given string and the stored string are traced, so
                    // the empty-string substitution can be seen.
                    String dbselector = ss[i];
					if (DEBUG1) {
						debug("Saving selector subj= " + s + 
							  " input selectorstr= " + "<"+ dbselector + ">");
					}

                    // We do this trick with a non-zero length selector String
                    // because SOME DBs treat "" as null , thus restoring null instead of "" !!
                    if(!m_db.m_dbsetEmptyString && dbselector != null && dbselector.length() == 0)
                    {
                        // Example: on such databases a selector "" is stored as " ", and
                        // getClientSelectors maps " " back to "". A null selector is stored
                        // unchanged.
                        dbselector = " ";
                    }
					if (DEBUG1) {
						int dbselen = -1;
						if(dbselector != null) dbselen = dbselector.length();
						debug("Saving selector subj= " + s + 
							  " selectorstr= " + "<"+ dbselector + ">" + " len= " +
							  dbselen);
					}
                    m_addSelector.setString(3, dbselector);
                    m_addSelector.executeUpdate();
                }
            }
            }
            catch(SQLException e)
            {
                    // An SQLException from the subscription insert or from any selector insert
                    // goes to handleSQLException. Rows already inserted stay pending on m_txConn.
                    m_db.handleSQLException(e);
            }
        }
		finally
		{
        }
        if(DEBUG) debug("returning from saveClientSubscription");
    }

/*===================================================
    METHOD: deleteClientSubscriptions
=====================================================*/

    public void deleteClientSubscriptions(long cid)
        throws EDatabaseException
    {
        if(DEBUG) debug("entering deleteClientSubscriptions, cid = " + cid);
        //-----------------------------------------
        // MAKE SURE WE ARE IN A TRANSACTION!!
        //-----------------------------------------

        checkTxLock();
        try
        {
            // delete the subscriptions themselves
            m_delUserSubscriptions.setString(1, String.valueOf(cid));
            // Both deletes run in the same transaction, so a rollback restores subscriptions and
            // selectors together.
            m_delUserSubscriptions.executeUpdate();

            // delete any subscription selectors as well
            //
            m_delUserSelectors.setString(1, String.valueOf(cid));
            m_delUserSelectors.executeUpdate();
        }
        catch(SQLException e)
        {
            m_db.handleSQLException(e);
        }
        if(DEBUG) debug("returning from deleteClientSubscriptions");
    }

/*===================================================
    METHOD: getClientSubscriptions
=====================================================*/

    public Vector getClientSubscriptions(long cid)
        throws EDatabaseException
    {

        if(DEBUG) debug("entering getClientSubscriptions, cid = " + cid);
         // map of subscriptions by subject
         //        v:  DBSubscription
        HashMap csmap = new HashMap();
        // The returned Vector keeps database order. csmap indexes the same DBSubscription objects
        // by subject so that getClientSelectors can attach selectors to them.
        Vector activeValidSubs = new Vector(5,10);
        
        Vector selectors = new Vector();
        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {

            // Column indexes here are one lower than in getAllClientSubscriptions because this
            // select omits ClientId.
            m_getUserSubscriptions.setString(1, String.valueOf(cid));
            ResultSet rs = m_getUserSubscriptions.executeQuery();

            String s = null;
            ISubject subj = null;
            Timestamp t = null;
            boolean guaranteed = false;
            boolean selectorAtBroker = false;
            String vClock = null;
            GSVirtualClock virtualClock = null;
            long creationTime = 0;
            long previousBrokerClientId = 0;
            long restoreToBrokerClientId = 0;
            long timeToExpire = -1;
            HashSet inDoubtProxiesV7 = new HashSet();
            boolean smoEnabled = false;

            DBSubscription dsub = null;

            while(rs.next())
            {
                // this is a BINARY data type
                // get the subscription
                //
                ByteArrayInputStream bais =
                                new ByteArrayInputStream(rs.getBytes(1));
                try
                {
                    // A subject that fails to deserialize is logged and its row skipped. Readable
                    // selectors stored for it are later logged as orphaned.
                    subj = Subject.createFromStream(bais);
                }
                catch(IOException ioe)
                {
                    SessionConfig.logMessage(ioe, SessionConfig.SEVERE);
                    continue;
                }

                // When the database cannot store null dates, a value equal to
                // m_db.m_null_timestamp means no expiration and is turned into null. When
                // m_dbdatenull is set, a null column simply stays null.
                t = rs.getTimestamp(2);
                if (!m_db.m_dbdatenull)
                  if(m_db.m_null_timestamp.getTime() == t.getTime())
                  {
                    if(DEBUG) debug("set expire to null as m_null_timestamp.getTime() == "+
                                    "expireTime.getTime()");
                    t = null;
                  }
                guaranteed = rs.getBoolean(3);

                // get the selectorAtBroker
                selectorAtBroker = rs.getBoolean(4);
                // A null column counts as false for selectorAtBroker but as true for unfiltered.
                if (rs.wasNull()) 
                    selectorAtBroker = false;
                boolean unfiltered = rs.getBoolean(5);
                if (rs.wasNull()) 
                    unfiltered = true;     // prior broker versions only did unfiltered
                vClock = rs.getString(6);
                virtualClock = null;
                // A null or empty clock string, which is what a null clock is saved as, yields a
                // null virtualClock. Otherwise the text is parsed as a long.
                if (vClock != null && vClock.length() > 0)
                    virtualClock = new GSVirtualClock(Long.parseLong(vClock));
                // These three columns must hold numeric text, as written by String.valueOf in
                // saveClientSubscription. A null or non-numeric value throws
                // NumberFormatException.
                creationTime = Long.parseLong(rs.getString(7));
                previousBrokerClientId = Long.parseLong(rs.getString(8));
                restoreToBrokerClientId = Long.parseLong(rs.getString(9));
                String timeToExp = rs.getString(10);
                // A null TimeToExpire reads as -1.
                timeToExpire = (timeToExp == null) ? -1 : Long.parseLong(timeToExp);
                inDoubtProxiesV7 = new HashSet();
                byte[] inDoubtBytes = rs.getBytes(11);
                if (inDoubtBytes != null) {
                    ByteBufferInputStream bbis = new ByteBufferInputStream(inDoubtBytes);
                    try {
                        // Reads 8-byte longs until EOFException ends the loop; for example, 16
                        // bytes give two ids. Any other IOException is logged, and the ids read so
                        // far are kept.
                        while (true)
                            inDoubtProxiesV7.add(new Long(bbis.readLong()));
                    }
                    catch (EOFException e) {
                    }
                    catch (IOException e) {
                        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                    }
                }
                smoEnabled = rs.getBoolean(12);

                // NOTE: since a label with "persistent==false" can never be
                // made DURABLE, and also because the fact that no other
                // attributes are restored BAR against persistence,
                // we must always set that persistence true here!
                //
                Label label = new Label();
                label.setGuaranteed(guaranteed);
                label.setExpiration(t);
                label.setPersistent(true);

                // The selector argument is null here. Selectors are filled in later by
                // getClientSelectors through setSelectorStrs.
                dsub = new DBSubscription(cid, subj, label, timeToExpire, null,
                                          selectorAtBroker, unfiltered, virtualClock, 
                                          creationTime, previousBrokerClientId, 
                                          restoreToBrokerClientId, smoEnabled, inDoubtProxiesV7);

                activeValidSubs.addElement(dsub);

                // Keyed by subject, so when two rows have equal subjects only the later one stays
                // in csmap, although both appear in the returned Vector.
                csmap.put(subj, dsub);

            }

            // Closed before getClientSelectors opens its own query on the same auto-commit
            // connection.
            rs.close();

            // assign each subscription the selectors found for it
            getClientSelectors(cid, csmap);

        }// outer most try
        catch(SQLException e) {
            m_db.handleSQLException(e);
        }    

        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getClientSubscriptions");
        return(activeValidSubs);
    }



/*===================================================
    METHOD: getAllClientSubscriptions
=====================================================*/

    public Vector getAllClientSubscriptions() throws EDatabaseException
    {
        if(DEBUG) debug("entering getAllClientSubscriptions");

        // structure to keep per client id, a map of subscptions by subject
        //        v:  HashMap of subject -> DBSubscription
        HashMap cidmap = new HashMap();

        // cidmap maps each client id to its own subject-to-DBSubscription map. The flat Vector
        // holds every subscription of every client in result order.
        Vector activeValidSubs = new Vector(5,10);

        // For ensuring atomic access to database
        acquireAutoLock();
        try
        {
            ResultSet rs = m_getSubscriptions.executeQuery();

            long cid = 0;
            String s = null;
            ISubject subj = null;
            Timestamp t = null;
            boolean guaranteed = false; 
            boolean selectorAtBroker = false;
            String vClock = null;
            GSVirtualClock virtualClock = null;
            long creationTime = 0;
            long previousBrokerClientId = 0;
            long restoreToBrokerClientId = 0;
            long timeToExpire = -1;
            HashSet inDoubtProxiesV7 = new HashSet();
            boolean smoEnabled = false;

            long prevClientId = 0;
            DBSubscription dsub = null;

            while(rs.next())
            {
                // get the ClientId
                //
                cid = Long.parseLong(rs.getString(1));

                // this is a BINARY data type
                // get the subscription
                //
                ByteArrayInputStream bais =
                                new ByteArrayInputStream(rs.getBytes(2));
                try
                { 
                    subj = Subject.createFromStream(bais);
                }
                catch(IOException ioe)
                {
                    SessionConfig.logMessage(ioe, SessionConfig.SEVERE);
                    continue;
                }
                
                // Decoded the same way as in getClientSubscriptions, with every column index one
                // higher because ClientId comes first.
                t = rs.getTimestamp(3);
                if (!m_db.m_dbdatenull)
                  if(m_db.m_null_timestamp.getTime() == t.getTime())
                  {
                    if(DEBUG) debug("set expire to null as m_null_timestamp.getTime() == "+
                                    "expireTime.getTime()");
                    t = null;
                  }
                  
                guaranteed = rs.getBoolean(4);     

                // get the selectorAtBroker
                selectorAtBroker = rs.getBoolean(5); 
                if (rs.wasNull())
                    selectorAtBroker = false;
                boolean unfiltered = rs.getBoolean(6);
                if (rs.wasNull()) 
                    unfiltered = true;     // prior broker versions only did unfiltered
                vClock = rs.getString(7);
                virtualClock = null;
                if (vClock != null && vClock.length() > 0)
                    virtualClock = new GSVirtualClock(vClock);
                creationTime = Long.parseLong(rs.getString(8));
                previousBrokerClientId = Long.parseLong(rs.getString(9));
                restoreToBrokerClientId = Long.parseLong(rs.getString(10));
                String timeToExp = rs.getString(11);
                timeToExpire = (timeToExp == null) ? -1 : Long.parseLong(timeToExp);
                inDoubtProxiesV7 = new HashSet();
                byte[] inDoubtBytes = rs.getBytes(12);
                if (inDoubtBytes != null) {
                    ByteBufferInputStream bbis = new ByteBufferInputStream(inDoubtBytes);
                    try {
                        while (true)
                            inDoubtProxiesV7.add(new Long(bbis.readLong()));
                    }
                    catch (EOFException e) {
                    }
                    catch (IOException e) {
                        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                    }
                }
                smoEnabled = rs.getBoolean(13);

                // NOTE: since a label with "persistent==false" can never be
                // made DURABLE, and also because the fact that no other
                // attributes are restored BAR against persistence,
                // we must always set that persistence true here!
                //
                Label label = new Label();
                label.setGuaranteed(guaranteed);
                label.setExpiration(t);
                label.setPersistent(true);
                
                dsub = new DBSubscription(cid, subj, label, timeToExpire, null,
                                          selectorAtBroker, unfiltered, virtualClock, 
                                          creationTime, previousBrokerClientId, 
                                          restoreToBrokerClientId, smoEnabled, inDoubtProxiesV7);

                activeValidSubs.addElement(dsub);

                // Grouping by client allows the selectors to be fetched with one query per client
                // after this result set is closed.
                Long clientId = new Long(cid);
                // retrieve the hashMap subject -> DBSUb  for given client.
                HashMap csmap = (HashMap)cidmap.get(clientId);
                // The first subscription of a client creates that client's map.
                if (csmap == null)
                {
                    csmap = new HashMap();
                    cidmap.put(clientId, csmap);
                }
                // save the subscription in this clientid hashmap
                csmap.put(subj,dsub);

            }
            
            if(DEBUG) debug("done reading result set for getAllClientSubscriptions");

            rs.close();
            m_getSubscriptions.close();

            // Now process and save all the selectors by client
            //
            Set cidkSet = cidmap.keySet();
            // One selector query runs per client id with at least one readable subscription. A
            // client whose subscriptions all failed to deserialize is never queried.
            Iterator cids = cidkSet.iterator();
            while(cids.hasNext())
            {
                Long id = (Long)cids.next();
                HashMap csmap = (HashMap)cidmap.get(id);
                
                // at this point, for given clientid, there is at least
                // one subscription in the given HashMap.
                getClientSelectors(id.longValue(), csmap);
                         
            }
            if(DEBUG) debug("done reading selectors for getAllClientSubscriptions");

        }// outer most try
        catch(SQLException e) {
                m_db.handleSQLException(e);
        }    
        finally
        {
            // Release access to database
            releaseAutoLock();
        }
        if(DEBUG) debug("returning from getAllClientSubscriptions");
        return(activeValidSubs);
    }


    // Reads the selectors of the given client and attaches them to the
    // matching subscriptions in csmap; returns the map of subject to
    // selector strings.
/*===================================================
    METHOD: getClientSelectors
=====================================================*/

    private final HashMap getClientSelectors(long cid, HashMap csmap)
        throws SQLException
    {
        //to keep a history of selectorstrings per subscription
        // v:  HashMap of subject -> Vector of Strings.
        //This is first saved temporarily and used later to fill in DBSubscription
        //instances.
        HashMap ssmap = new HashMap();

		// The parameter is bound and the query opened before the try, so a failure here leaves no
		// result set to close. Once the query is open, the finally closes it.
		m_getSubscriptionSelectors.setString(1, String.valueOf(cid));

        ResultSet rs = m_getSubscriptionSelectors.executeQuery();
        ByteArrayInputStream bais;
        ISubject subj;

        try
        {
            while (rs.next())
            {
                // read the data
                // NOTE: NEVER NEVER SAVE rs (ByteArrayInputStream)!!
                // Per JDBC lots of drivers do not support multiple open
                /// ResultSets!!!
                String selectorstr = rs.getString(1);

                // this is a BINARY data type
                // get the subscription
                //
                bais = new ByteArrayInputStream(rs.getBytes(2));

                // Unlike the subscription readers, an unreadable subject here aborts the whole
                // load with EAssertFailure instead of skipping the row.
                subj = null;
                try
                { 
                    subj = Subject.createFromStream(bais);
                }
                catch(IOException ioe)
                {
                    SessionConfig.logMessage(ioe, SessionConfig.SEVERE);
                    
                    // Since the selectors can no longer be matched to their 
                    // resultant  subscriptions, conceptually the entire subscription 
                    // list is invalid for this user.  So ditch it.
                    throw new EAssertFailure("Error reading selectors from database: ", ioe);
                }

                if (DEBUG1) debug("Getting a selector; subj= " + subj + 
                                  " dbselector= " + "<"+ selectorstr + ">");
    
                // Convert back to the empty string
                if(selectorstr != null && selectorstr.equals(" ")) selectorstr = "";
    
                if (DEBUG1) debug("Getting a selector; subj= " + subj + 
                                  " sel= " + "<"+ selectorstr + ">");

                //Find the selectors Vector for this subject.
                Vector sselectors = (Vector)ssmap.get(subj); 
                // ssmap groups selector strings by subject in result order. Example: rows (A,"x"),
                // (B,"y"), (A,"z") give A -> [x, z] and B -> [y].
                if (sselectors == null) {
                    //if not found, we create an entry for this subject, in the 
                    //HashMap <subject, selectorstrings.
                    sselectors = new Vector();
                    ssmap.put(subj, sselectors);
                } 
                sselectors.add(selectorstr);
            }

            // Attach step: each subject's strings become one array, which is passed to
            // setSelectorStrs on the subscription with the same subject.
            if(ssmap.size() > 0 ) {
                Iterator it = ssmap.keySet().iterator();

                //Now that we have everything, go through each subscription 
                // and assign it the selectors found for it.
                while(it.hasNext()) {
                  subj = (ISubject)it.next();
                  
                  //Get the selectorStrings for this subject
                  Vector sselectors = (Vector)ssmap.get(subj);
                   
                  // lookup the datastructure where a critical kernel structure
                  // DBSubscription is maintained.
                  DBSubscription ds = (DBSubscription)csmap.get(subj);
                  
                  if (ds == null) {
                    //The broker has retrieved SELECTOR(s) from the db for a subscription
                    //that apparently no longer exists (no longer has it columns, which 
                    //represent the persistent properties of a DBSubscription).  Since no
                    //DBSubscription exists in-core by which the selectors can be attached
                    //the result of the orphaned selectors is a "uncatchable memory leak".
                    //
                    //Classic orphan rows...
                  
                    //We'll just log that fact.
                    SessionConfig.logMessage("ORPHANED Selector in database, No subscription found"
                                             + " for selector entry",SessionConfig.WARNING);
                  }
                  else
                  {
                    // copyInto keeps the Vector's order, so the array lists the selectors in the
                    // order their rows were read.
                    String [] resStrings = new String[sselectors.size()];
                    sselectors.copyInto(resStrings);
                    
                    //Associate the selectors with this
                    //subscription
                    ds.setSelectorStrs(resStrings);
                  }
                }
             }
        }

        finally
        {
           // Closed in finally, so an EAssertFailure or SQLException still frees the cursor before
           // the caller's own finally releases the lock.
           rs.close();
        }
        // Both callers in this class discard the returned map; the selectors reach the
        // subscriptions through setSelectorStrs.
        return ssmap;
    } 

    /**
     * Deletes the persisted subscriptions of the client.
     */
    public void deleteClientSubscriptions(PSEClient client)
        throws EDatabaseException
    {
        // Delegates using the client's id, so it behaves the same way inside a transaction: the
        // lock stays held until commit or rollback.
        deleteClientSubscriptions(client.getClientId());
    }
}
