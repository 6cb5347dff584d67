/*
 * Persists point-to-point queue messages in the QMessages table and a single high-water message id
 * in the QCounters table over JDBC. Work runs on three shared connections. m_txConn is not
 * autocommit and is guarded by m_dbqLock; an operation that finds the lock free opens an implicit
 * transaction, which commit or rollback ends. Operations on the autocommit connection refuse to
 * run while the calling thread holds that lock, and then take the same lock for their own
 * duration. Recovery reads all rows through a separate, ordered cursor, which the nested
 * enumerations share to group messages by queue name.
 */
package progress.message.dbq.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.TreeMap;

import progress.message.broker.MgramSerializer;
import progress.message.broker.StatsManager;
import progress.message.broker.StatsMetrics;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.dbq.IPtpDBQ;
import progress.message.dbsc.data.IDbData;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.dbsc.data.impl.DbQueueDataSQL;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.DebugObject;

/**
 * Each public method either joins the current transaction (checkTxLock, then m_txConn statements)
 * or runs standalone (checkAutoAccess, the lock, then m_autoConn or m_shortConn1 statements). A
 * caller that wants several steps in one transaction calls acquireLock first, then commit or
 * rollback, then releaseLock.
 */
public class PtpDBQImplSQL
extends DebugObject
implements IPtpDBQ
{

    /**
     * Supplies the connections and table names, the vendor-specific settings (m_dbdatenull,
     * m_dbsettstamp, m_dbsetbytes and the null timestamp/date) and SQLException handling used
     * throughout.
     */
    private JDBCDatabase m_db = null;

    //Connection used for queries and updates that are not part of transaction.
    //Must make sure some other transaction is not open before using
    //it; a deadlock may result if it is allowed to proceed.
    private Connection m_autoConn = null;
    private SyncLock m_autoLock = new SyncLock();

    //Connection used for queries, updates and commits that are part of a 
    //transaction. The transaction spans multiple operations; the lock must be
    //acquired to synchronise across threads using this connection.
    private Connection m_txConn = null;
    /**
     * Serialises use of m_txConn across threads; acquireAutoLock and releaseAutoLock take this
     * same lock, so the autocommit paths and transactions never run at the same time.
     */
    private SyncLock m_dbqLock = new SyncLock();

    //used for MsgBody queries while other operations
    //are using m_txConn or m_autoConn
    private Connection m_shortConn1 = null;
    /**
     * Monitor that getQMgram(long) holds while it uses m_selectQMsg, which is prepared on
     * m_shortConn1.
     */
    private Object m_shortConn1Lock = new Object();

    /**
     * Insert statements on m_txConn; the NullExp variant writes a literal null Expiration and so
     * has one fewer placeholder, which shifts the body to index 7.
     */
    private PreparedStatement m_addQMsg = null;
    private PreparedStatement m_addQMsgNullExp = null;

    /**
     * init prepares this twice, and the second prepare on m_shortConn1 is the one kept.
     */
    private PreparedStatement m_selectQMsg = null;

    /**
     * Same select as m_selectQMsg but on m_txConn, so it reads rows the open transaction has
     * written and not yet committed.
     */
    private PreparedStatement m_selectQMsgTx = null;

    /**
     * Autocommit select of every MessageId in one queue, used by getMessageIDsInQueue.
     */
    private PreparedStatement m_getMessageIDsInQueue = null;

    /**
     * Transactional delete by MessageId, bound with the converted tracking string.
     */
    private PreparedStatement m_delQMsg = null;
    /**
     * Transactional delete of every row with the given QueueName.
     */
    private PreparedStatement m_delQMsgs = null;

    /**
     * Autocommit selects: every MessageId, and the header columns of one message without its body.
     */
    private PreparedStatement m_getQMsgIds = null;
    private PreparedStatement m_getQMsgData = null;

    /**
     * Transactional inclusive-range select and delete over MessageId.
     */
    private PreparedStatement m_getMessageIds = null;
    private PreparedStatement m_delMsgs = null;

    /**
     * The same QCounters update prepared on both connections, so updateCountersInternal can run
     * either inside a transaction or standalone.
     */
    private PreparedStatement m_updateCountersTx = null;
    private PreparedStatement m_updateCounters = null;

    /**
     * Verbose tracing switch, set from bit 0x40 of the inherited debugFlags.
     */
    boolean DEBUG1;

    /**
     * True while the lock was taken by checkTxLock rather than by the caller; commit and rollback
     * release the lock only in that case. It is written only by the lock holder.
     */
    private boolean m_implicitTx = false;

    // Monitoring. 
    private StatsManager m_statsMgr = null;
    /**
     * Timers fed in microsecond-scaled units: each sample is elapsed milliseconds times 1000.
     */
    private LTotStatsObj m_statQCommitTime = null;
    private LTotStatsObj m_statSaveQMsgTime = null;
    private LTotStatsObj m_statDelQMsgTime = null;
    private LTotStatsObj m_statDelNonPersQMsgTime = null;
    private LTotStatsObj m_statGetQMsgIDsTime = null;
    private LTotStatsObj m_statGetQMgramTime = null;
    /**
     * When false, every timer field stays null and no timing code runs.
     */
    boolean debugStatsEnabled = false;

    /**
     * Only sets debug flags and optional statistics; no connection exists until init is called.
     */
    public PtpDBQImplSQL(JDBCDatabase db) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("PtpDBQImplSQL ");
        }
        // debugFlags comes from DebugObject; bit 0x40 enables the DEBUG1 traces.
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_db = db;

        // Monitoring
        debugStatsEnabled =
        (m_statsMgr != null) && ((debugFlags & 2) > 0)
        && (StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_DATABASE));

        // The six timers are created and registered only when m_statsMgr is non-null, bit 2 of
        // debugFlags is set and database statistics are enabled.
        if (debugStatsEnabled) {
            // Each timer also publishes an average under the "...Avg" name.
            m_statQCommitTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "QCommitTime", (byte)1);
            m_statQCommitTime.outputStatistic("QCommitTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statQCommitTime);

            m_statSaveQMsgTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "SaveQMsgTime", (byte)1);
            m_statSaveQMsgTime.outputStatistic("SaveQMsgTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statSaveQMsgTime);

            m_statDelQMsgTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "DelQMsgTime", (byte)1);
            m_statDelQMsgTime.outputStatistic("DelQMsgTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statDelQMsgTime);

            m_statDelNonPersQMsgTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "DelNonPersQMsgTime", (byte)1);
            m_statDelNonPersQMsgTime.outputStatistic("DelNonPersQMsgTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statDelNonPersQMsgTime);

            m_statGetQMsgIDsTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "GetQMsgIDsTime", (byte)1);
            m_statGetQMsgIDsTime.outputStatistic("GetQMsgIDsTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statGetQMsgIDsTime);

            m_statGetQMgramTime = new LTotStatsObj(StatsMetrics.FACILITY_DATABASE, "GetQMgramTime", (byte)1);
            m_statGetQMgramTime.outputStatistic("GetQMgramTimeAvg", (byte)5);
            m_statsMgr.registerStat(m_statGetQMgramTime);
        } 
    }
    
    /**
     * Must run before any other operation: it opens the three connections and prepares every
     * cached statement on the connection its callers use. A failure is passed to
     * handleSQLException and can leave later fields null.
     */
    public void init()
    throws EDatabaseException
    {
        try { 

            // Autocommit is fixed per connection here; m_txConn alone stays manual, so its work
            // becomes visible only at commit.
            m_autoConn = 
            m_db.newConnection();
            m_autoConn.setAutoCommit(true);

            m_txConn = 
            m_db.newConnection();
            m_txConn.setAutoCommit(false);

            m_shortConn1 =
            m_db.newConnection();
            m_shortConn1.setAutoCommit(true);

            // Eight placeholders in column order: the converted tracking id, queue, priority,
            // persistent, redelivery flag, enqueued size, expiration, body.
            String s1 = new StringBuffer()
            .append("insert into ")
            .append(m_db.table("QMessages"))
            .append(" (MessageId, QueueName, Priority, Persistent, Redelivery, MsgSize, Expiration, MessageBody) ")
            .append(" values (?, ?, ?, ?, ?, ?, ?, ?)")
            .toString();

            // Used when the database stores SQL null for "no expiration"; Expiration is a literal
            // null, so only seven parameters remain.
            String s1a = new StringBuffer()
            .append("insert into ")
            .append(m_db.table("QMessages"))
            .append(" (MessageId, QueueName, Priority, Persistent, Redelivery, MsgSize, Expiration, MessageBody) ")
            .append(" values (?, ?, ?, ?, ?, ?, null, ?)")
            .toString();
            /*
             * Hint on MS SQL Server to acquire row level locks.
             */
            String s3 = null;
            // Matched on the database product name; other databases get the same select without
            // the ROWLOCK table hint.
            if ( m_db.DB_NAME.indexOf("MS SQL Server") != -1) {
                s3 = new StringBuffer()
                .append("select MessageBody, QueueName from ")
                .append(m_db.table("QMessages"))
                .append(" WITH ( ROWLOCK) ")
                .append(" where MessageId = ?")
                .toString();
            } else {
                s3 = new StringBuffer()
                .append("select MessageBody, QueueName from ")
                .append(m_db.table("QMessages"))
                .append(" where MessageId = ?")
                .toString();

            }

            // Lists ids of one queue for getMessageIDsInQueue.
            String s3a = new StringBuffer()
            .append("select MessageId from ")
            .append(m_db.table("QMessages"))
            .append(" where QueueName = ?")
            .toString();

            // Deletes one message by its converted tracking id.
            String s4 = new StringBuffer()
            .append("delete from ")
            .append(m_db.table("QMessages"))
            .append(" where MessageId = ?")
            .toString();

            // Deletes a whole queue's messages.
            String s6 = new StringBuffer()
            .append("delete from ")
            .append(m_db.table("QMessages"))
            .append(" where QueueName = ?")
            .toString();

            // Both bounds are inclusive; deleteQMsgs(long,long) uses it.
            String s8 = new StringBuffer()
            .append("delete from ")
            .append(m_db.table("QMessages"))
            .append(" where MessageId >= ? and MessageId <= ?")
            .toString();

            // No where clause: every MessageId in the table.
            String s9 = new StringBuffer()
            .append("select MessageId from ")
            .append(m_db.table("QMessages"))
            .toString();

            // Inclusive id range for getMessageIdsInternal; has no order by clause.
            String s10 = new StringBuffer()
            .append("select MessageId from ")
            .append(m_db.table("QMessages"))
            .append(" where MessageId >= ? and MessageId <= ?")
            .toString();

            // Column order here is what getQueueMsgData reads by position (1 to 7).
            String s11 = new StringBuffer()
            .append("select QueueName, Priority, MessageId, MsgSize, Redelivery, Expiration, Persistent from ")
            .append(m_db.table("QMessages"))
            .append(" where MessageId = ?")
            .toString();

            // No where clause, so it overwrites MessageId in every QCounters row;
            // updateCountersInternal inserts the first row when this touches none.
            String s12 = new StringBuffer()
            .append("update ")
            .append(m_db.table("QCounters"))
            .append(" set MessageId = ? ")
            .toString();

            // Statements that must see or join uncommitted work go on m_txConn.
            m_addQMsg = m_txConn.prepareStatement(s1);
            m_addQMsgNullExp = m_txConn.prepareStatement(s1a);

            m_delQMsg = m_txConn.prepareStatement(s4);
            m_delQMsgs = m_txConn.prepareStatement(s6);
            m_selectQMsgTx = m_txConn.prepareStatement(s3);
            m_getMessageIds = m_txConn.prepareStatement(s10);
            m_delMsgs = m_txConn.prepareStatement(s8);
            m_updateCountersTx = m_txConn.prepareStatement(s12);

            // Standalone reads and the counter update go on m_autoConn.
            m_selectQMsg = m_autoConn.prepareStatement(s3);
            m_getMessageIDsInQueue = m_autoConn.prepareStatement(s3a);
            m_getQMsgIds = m_autoConn.prepareStatement(s9);
            m_getQMsgData = m_autoConn.prepareStatement(s11);
            m_updateCounters = m_autoConn.prepareStatement(s12);

            // Replaces the m_autoConn prepare above, so single-message body reads do not use
            // m_autoConn.
            m_selectQMsg = m_shortConn1.prepareStatement(s3);

        } catch (SQLException e) {
            // Any SQL failure during setup is delegated; the fields already set stay as they are.
            m_db.handleSQLException(e);
        }
    }

    /**
     * Commits everything done on m_txConn since the last commit or rollback.
     */
    public void commit()
    throws EDatabaseException
    {
        // If no lock is held this opens an implicit transaction, so a bare commit call still takes
        // and then releases the lock.
        checkTxLock();
        long startTime = System.currentTimeMillis();
        try {
            m_txConn.commit();
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally {
            // Runs in finally so an implicit transaction's lock is freed even when the commit
            // fails; an explicitly taken lock stays with the caller.
            if (m_implicitTx) {
                m_implicitTx = false;
                releaseLock();
                if (DEBUG1) 
                debug("Completed Implicit transaction (commit); Thread= "
                        +Thread.currentThread());
            }
        }
        if (debugStatsEnabled) {
            long endTime = System.currentTimeMillis();
            // E.g. a 3 ms commit adds 3000 to the timer.
            m_statQCommitTime.add((endTime - startTime) * 1000);
        }
    }
    
    /**
     * Undoes everything on m_txConn since the last commit, with the same lock handling as commit.
     */
    public void rollback()
    throws EDatabaseException
    {
        checkTxLock();
        try {
            // The nested try lets the finally release the lock even if handleSQLException throws.
            try {
                m_txConn.rollback();
            } catch (SQLException e) {
                m_db.handleSQLException(e);
            }
        } finally {
            if (m_implicitTx) {
                m_implicitTx = false;
                releaseLock();
                if (DEBUG1) 
                debug("Completed Implicit transaction (rollback); Thread= "
                        +Thread.currentThread());
            }
        }
    }
    
    /**
     * Callers bracket a multi-step transaction with acquireLock and releaseLock; while it is held,
     * checkTxLock adds nothing and commit and rollback leave it held.
     */
    public void acquireLock()
    {
        m_dbqLock.acquire();
    }
    
    public void releaseLock()
    {
        m_dbqLock.release();
    }
    
    /**
     * Takes m_dbqLock, not a separate lock, so standalone operations wait for any open transaction
     * to finish.
     */
    private void acquireAutoLock()
    {
        m_dbqLock.acquire();
    }
    
    private void releaseAutoLock()
    {
        m_dbqLock.release();
    }
    
    /**
     * Called at the start of every m_txConn operation; the first such call in a thread without the
     * lock takes it and marks the transaction implicit until commit or rollback.
     */
    private void checkTxLock()
    {
        //opens an implicit transaction if this thread holds no lock
        if (!m_dbqLock.hasLock()) {
            acquireLock();
            m_implicitTx = true;
            if (DEBUG1) 
            debug("Started Implicit transaction Thread= "
                    +Thread.currentThread());
        }
    }
    
    /**
     * Called before acquireAutoLock in every standalone operation, so a thread already inside a
     * transaction fails with EAssertFailure instead of reaching the autocommit paths.
     */
    private void checkAutoAccess()
    {
        //any op that can block must be disallowed if
        //the dbq lock has been acquired by this thread
        //(presumably to open a transaction) as this may
        //cause a deadlock
        if (m_dbqLock.hasLock()) {
            throw new EAssertFailure(
                    "Possible db deadlock; Thread " 
                    + Thread.currentThread()
                    +" is currently in db transaction;"
                    +" can't use autoCommit Connection");
        }
    }
    
    
    /*================================================*/
    public boolean saveQMsg(String qName, IMgram messageObj)
    throws EDatabaseException,IOException
    {
        // Inserts one message row inside the current transaction and reports whether the insert
        // ran; a duplicate tracking id is logged and returns false instead of raising.
        boolean messageAddedDb = false;
        // Becomes the MessageId key, after the same conversion every keyed statement here uses.
        long tn = messageObj.getGuarenteedTrackingNum();

        if (DEBUG) 
        debug("entering saveQMsg: qname = " + qName + 
                        ", msg_id = "+tn);

        // Milliseconds value, used only when isTTE() reports an expiration.
        long time_to_expire = messageObj.getTTE();
        byte priority = messageObj.getPriority();
        //DON'T SAVE REPLICATED MSGS
        boolean persistent = (messageObj.isJMSPersistent() && 
                                !messageObj.isNonPersistentReplicated());
        // Converted once so the saved key matches what getQMgramInternal, deleteQMsg and the range
        // statements bind.
        String msgTracking = 
        m_db.convertTrackingString(String.valueOf(tn));

        // A successor message is stored with Redelivery set.
        boolean redelivery = messageObj.isSuccessor();

        // Enqueued size goes to MsgSize; the body's serialized length can differ.
        int enqSize = messageObj.getEnqueuedSize();

        if (DEBUG) {
            debug("m_guarTracking= "+messageObj.getGuarenteedTrackingNum()+"; TrackingString= "+msgTracking);
        }

        //check for null expiration
        PreparedStatement useStmt = null;
        // Example: no expiration and m_dbdatenull true selects the seven-parameter statement;
        // either condition false keeps the eight-parameter one.
        if (!messageObj.isTTE() && m_db.m_dbdatenull) 
        useStmt = m_addQMsgNullExp;
        else
        useStmt = m_addQMsg;

        // Timing starts before the lock is taken, so time spent waiting for a transaction counts
        // toward SaveQMsgTime.
        long createStartTime = System.currentTimeMillis();
        //prepare/execute insert to sql table here
        checkTxLock(); //make sure there's a TX open
        // Persistent is stored as false for a JMS-persistent message that is a non-persistent
        // replica.
        try {

            useStmt.setString(1, msgTracking);
            useStmt.setString(2, qName);
            useStmt.setInt(3, priority);
            useStmt.setBoolean(4, persistent);
            useStmt.setBoolean(5, redelivery);
            useStmt.setInt(6, enqSize);
            // Expiration is bound as a Timestamp or Date depending on what the database supports.
            if (messageObj.isTTE()) {
                if (m_db.m_dbsettstamp) {
                    useStmt.setTimestamp(7, 
                			 new Timestamp(time_to_expire));
                    if (DEBUG) {
                        debug("CurrentTime= "+System.currentTimeMillis()+" Time to expire= "
                                +time_to_expire+" "+new Date(time_to_expire));
                    }
                } else {
                    useStmt.setDate(7, 
                                new java.sql.Date(time_to_expire));
                }
            } else if (!m_db.m_dbdatenull){  
                /*
                 * there is no expiration, hence an
                 * expiration date of 0 (null equivalent)
                 */
                if (DEBUG) 
                debug("set expire time to m_null_timestamp/date");
                // Without SQL null support, "no expiration" is written as the null timestamp or
                // date that readers compare against.
                if (m_db.m_dbsettstamp)
                useStmt.setTimestamp(7, m_db.m_null_timestamp);
                else
                useStmt.setDate(7, m_db.m_null_date);
            }

            //the body follows the expiration parameter when that one is bound
            int bodyidx = ((messageObj.isTTE()||!m_db.m_dbdatenull)) ? 8 : 7;

            //write the message object to the output stream
            //get approx size of serialized Mgram
            int ser_len = messageObj.serializedLength();

            // serializedLength sizes the buffer; DEBUG1 logs when the written size exceeds it.
            ByteBufferOutputStream outputStream = new ByteBufferOutputStream(ser_len);

            MgramSerializer ms = MgramSerializer.getMgramSerializer();
            ms.serialize(outputStream, messageObj, false);

            if (DEBUG1 && (ser_len < outputStream.size())) 
            debug("message.serializedLength()= "+ser_len+" ; written to Db "+outputStream.size()+
                        " enqueuedSize "+messageObj.getEnqueuedSize());

            // Drivers flagged with m_dbsetbytes take the raw buffer; the others get a stream of
            // the same buffer with an explicit length.
            if (m_db.m_dbsetbytes) 
            {
                useStmt.setBytes(bodyidx, outputStream.getBuffer());
            } else {
                ByteArrayInputStream dbis = new 
                ByteArrayInputStream(outputStream.getBuffer());
                dbis.reset();

                // Length of the whole buffer returned by getBuffer, passed to the driver as the
                // stream size.
                int bytelen = dbis.available();
                useStmt.setBinaryStream(bodyidx, dbis, bytelen);
                if (DEBUG) debug("length is: "+bytelen);
            }

            // Insert joins the open transaction; the row is durable only after commit.
            useStmt.executeUpdate();

            //success
            messageAddedDb = true; 

        } catch (SQLException e1) {
            // A unique-constraint failure means the id is already stored, so messageAddedDb stays
            // false and nothing is raised; other errors go to handleSQLException.
            if (m_db.isUniqueConstraintException(e1)) {
                if (DEBUG) 
                debug("Ignoring unique constraint error "+msgTracking);
        }
        else
        m_db.handleSQLException(e1);
        }
        /* Monitoring */
        if (debugStatsEnabled) {
            long createEndTime = System.currentTimeMillis();
            // Recorded on both the success and the duplicate path.
            m_statSaveQMsgTime.add((createEndTime - createStartTime) * 1000);
        }

        // True only when executeUpdate returned without throwing.
        return messageAddedDb;
    }

    /*================================================*/
    public IMgram getQMgram(String qName, long tn)
    throws EDatabaseException
    {
        // qName is only logged; the lookup is by message id alone.
        if (DEBUG) debug("entering getQMgram: qname = " + qName + 
                ", msg_id = "+tn);

        return getQMgram(tn);
    }

    /*================================================*/
    public IMgram getQMgramTx(String qName, long tn)
    throws EDatabaseException
    {
        // Reads through m_txConn, so it sees rows the current transaction has written but not
        // committed.
        if (DEBUG) debug("entering getQMgramTx: qname = " + qName + 
                ", msg_id = "+tn);
        PreparedStatement useStmt = null;
        // Joins or opens the transaction before using the shared m_txConn statement.
        checkTxLock();
        return getQMgramInternal(m_selectQMsgTx, tn);
    }

    /**
     * Runs the one-row select on whichever statement the caller chose and rebuilds the message,
     * tagging it with the stored queue name; returns null when no row matches or the body cannot
     * be unserialized.
     */
    private IMgram getQMgramInternal(PreparedStatement useStmt, long mid)
    throws EDatabaseException 
    {
        IMgram retobj = null;
        try {

            byte[] dbSerData = null;

            // Must match the conversion used by saveQMsg, or the row is not found.
            String tracking = m_db.convertTrackingString(String.valueOf(mid));

            long startTime = System.currentTimeMillis();
            useStmt.setString(1, tracking);
            ResultSet rs = useStmt.executeQuery();

            if (DEBUG) 
            debug("in getQMgram for tracking_number : "+mid);

            if (DEBUG) 
            debug("in getQMgram for tracking_number is: "+tracking);

            // MessageId is the key, so at most the first row is used.
            if (rs.next()) 
            {
                if (DEBUG) 
                debug("getQMgram: building Mgram for: "+mid);

                // Column 1 is MessageBody, column 2 QueueName, matching the select text.
                dbSerData = rs.getBytes(1);
                String fromQueueName = rs.getString(2);

                // Closed before unserializing, so the statement can be reused as soon as the bytes
                // are read.
                rs.close();
                if (debugStatsEnabled) {
                    long endTime = System.currentTimeMillis();
                    m_statGetQMgramTime.add((endTime - startTime) * 1000);
                }
                ByteBufferInputStream byteStream=new ByteBufferInputStream(dbSerData);

                // A format or I/O error is printed and swallowed, leaving retobj null, so callers
                // cannot tell it apart from a missing row.
                try { 
                    MgramSerializer ms = MgramSerializer.getMgramSerializer();
                    retobj = ms.unserialize(byteStream);
                    // Restores the queue name the row was stored under.
                    retobj.getBrokerHandle().setLocalQueueName(fromQueueName);
                } catch (IOException | progress.message.zclient.EMgramFormatError e) {
                    e.printStackTrace();
                }

                if (DEBUG) debug("in getQMgram about to return mgram for: "+mid);

                return retobj;
            } else {
                if (DEBUG) 
                debug("in getQMgram NO rows for tracking_number : "+mid);
                rs.close();
            }
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }

        if (DEBUG) 
        debug("in getMgram about to return NULL mgram for: "+mid);

        // Reached only when no row matched or an SQLException was passed to handleSQLException
        // without it throwing.
        return retobj; //return null
    }

    /**
     * Standalone body read: refused inside a transaction and serialised on m_shortConn1Lock rather
     * than m_dbqLock, so it runs alongside transactional or autocommit work on the other
     * connections.
     */
    public IMgram getQMgram(long mid)
    throws EDatabaseException
    {
        if (DEBUG) debug("entering getQMgram: msg_id = "+mid);
        IMgram msg;
        PreparedStatement useStmt = null;
        // Blocks a thread that holds the transaction lock from this path, as for the other
        // standalone operations.
        checkAutoAccess();
        //prevent concurrent use of m_shortConn1:
        synchronized (m_shortConn1Lock)
        {
            // m_selectQMsg is prepared on m_shortConn1, and the monitor keeps two threads from
            // binding it at once.
            msg = getQMgramInternal(m_selectQMsg, mid);
        }
        return msg;
    }

    /*================================================*/
    public void deleteQMsg(String qName, long tn)
    throws EDatabaseException
    {
        // qName is only logged; delete is by message id.
        if (DEBUG) debug("entering deleteQMsg: qname = " + qName + 
                ", msg_id = "+tn);

        deleteQMsg(tn);
    }

    /*================================================*/
    public void deleteQMsg(long tn)
    throws EDatabaseException
    {
        // Deletes one message inside the current transaction; a missing id deletes zero rows
        // without error.
        if (DEBUG) debug("entering deleteQMsg: msg_id = "+tn);

        // Same conversion as saveQMsg so the key matches.
        String msgTracking = 
        m_db.convertTrackingString(String.valueOf(tn));

        long startTime = System.currentTimeMillis();

        //do delete query:
        checkTxLock();
        // The delete is uncommitted until commit is called.
        try {
            m_delQMsg.setString(1, msgTracking);
            int delrows = m_delQMsg.executeUpdate();
            if (DEBUG) debug("deleteQMsg, msg_id "+tn+" deleted "+
                    delrows+" messages");
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }

        /* Monitoring */
        if (debugStatsEnabled) {
            long endTime = System.currentTimeMillis();
            m_statDelQMsgTime.add((endTime - startTime) * 1000);
        }
    }

    /*================================================*/
    public void deleteQMsgs(String qName)
    throws EDatabaseException
    {
        // Removes every row of the queue within the current transaction.
        if (DEBUG) debug("entering deleteQMsgs: qname = " + qName);
        //do delete query:
        checkTxLock();
        try {
            m_delQMsgs.setString(1, qName);
            int delrows = m_delQMsgs.executeUpdate();
            if (DEBUG) debug("deleteQMsgs, qname = "+qName+" deleted "+
                    delrows+" messages");
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }
    }

    /*================================================*/

    public int deleteNonpersistentQMsgs()
    throws EDatabaseException
    {
        // Standalone bulk delete of every non-persistent row, committed immediately by autocommit,
        // returning the row count.
        if (DEBUG) debug("entering deleteNonPersistentQMsgs");
        int rc = 0;
        long startTime = System.currentTimeMillis();
        // Checked before taking the lock, so a thread already in a transaction fails before it can
        // block.
        checkAutoAccess();
        acquireAutoLock();
        try {
            /* return rowcount while we're at it */
            String s = new StringBuffer()
            .append("Delete from ")
            .append(m_db.table("QMessages"))
            .append(" where Persistent = ?")
            .toString();
            // Prepared per call on m_autoConn and closed after use, not cached in init.
            PreparedStatement stmt = 
            m_autoConn.prepareStatement(s); 
            // Matches rows stored with Persistent false, which saveQMsg writes for
            // non-JMS-persistent and replicated messages.
            stmt.setBoolean(1, false);
            // executeUpdate's count is the return value; it stays 0 if the delete fails and
            // handleSQLException returns.
            rc = stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally {
            releaseAutoLock();
        }
        /* Monitoring */
        if (debugStatsEnabled) {
            long endTime = System.currentTimeMillis();
            m_statDelNonPersQMsgTime.add((endTime - startTime) * 1000);
        }
        if (DEBUG) debug("completed deleteNonpersistentQMsgs, row count is: "+rc);
        return rc;
    }

    /*================================================*/
    /* Helper to return listing of IDs in a queue     */

    public LongHashTable getMessageIDsInQueue(String qName)
    throws EDatabaseException
    {
        // Empty table when the queue has no rows.
        LongHashTable result = new LongHashTable();
        // Standalone read, refused inside a transaction.
        checkAutoAccess();
        acquireAutoLock();
        try {
            m_getMessageIDsInQueue.setString(1, qName);
            ResultSet rs = m_getMessageIDsInQueue.executeQuery();
            while (rs.next()) {
                // The stored MessageId text is parsed back to a number; a non-numeric value throws
                // NumberFormatException.
                Long msgID = new Long(rs.getString(1));
                result.put(msgID, msgID);
            }
            rs.close();
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally { 
            releaseAutoLock();
        }
        return result;
    }

    /*================================================*/

    public TreeMap getAllQMessageIds()
    throws EDatabaseException
    {
        // Returns every stored message id as the keys of a TreeMap, so they come back in ascending
        // numeric order.
        if (DEBUG) debug("entering getQMessageIds");
        // Used as a sorted set: keys carry the ids, values are ignored.
        TreeMap msgidlist = new TreeMap();
        // One shared placeholder value for every key.
        Object o = new Object(); //dummy obj
        long startTime = System.currentTimeMillis();
        checkAutoAccess();
        acquireAutoLock();
        try {
            ResultSet rs = m_getQMsgIds.executeQuery();
            while (rs.next()) {
                // Duplicate ids collapse to a single key.
                msgidlist.put(new Long(rs.getString(1)), o);
            }
            rs.close();
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally {
            releaseAutoLock();
        }
        /* Monitoring */
        if (debugStatsEnabled) {
            long endTime = System.currentTimeMillis();
            m_statGetQMsgIDsTime.add((endTime - startTime) * 1000);
        }
        if (DEBUG) debug("about to return from getQMessageIds");
        return msgidlist;
    }

    /*================================================*/
    /* Returns the MessageId stored in the QCounters table,
     * or null if there is none. */
    public Long getMaxAddedMessageId()
    throws EDatabaseException
    {
        // Standalone read of the QCounters id: only the first row is read, and null is returned
        // when the table is empty or its value is null.
        if (DEBUG) debug("getMaxMessageId starting");
        // Stays null if there is no row, no value, or a handled SQL error.
        Long max_id = null;
        checkAutoAccess();
        acquireAutoLock();
        try {

            String s = new StringBuffer()
            .append("select MessageId from ")
            .append(m_db.table("QCounters"))
            .toString();
            PreparedStatement stmt = 
            m_autoConn.prepareStatement(s); 
            ResultSet rs = stmt.executeQuery();
            // Only the first row counts; updateCountersInternal keeps every row at the same value.
            if (rs.next()) {
                String sresult = rs.getString(1);
                if (sresult != null) {
                    max_id = new Long(Long.parseLong(sresult));
                }
            }
            rs.close();
            stmt.close();     
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally {
            releaseAutoLock();
        }
        if (DEBUG) debug("completed getMaxMessageId; max="+max_id);
        return max_id;
    }

    /*================================================*/
    /* Stores the given messageId in the QCounters table;
     * inserts the row if none was updated. */
    public void updateCountersTx(long tn) 
    throws EDatabaseException
    {
        // Counter update that joins the current transaction, so it commits or rolls back together
        // with the message changes.
        checkTxLock();
        updateCountersInternal(m_updateCountersTx, m_txConn, tn);
    }

    /**
     * Standalone counter update, committed immediately under the lock.
     */
    public void updateCounters(long tn) 
    throws EDatabaseException
    {
        // Refused inside a transaction, like the other autocommit paths.
        checkAutoAccess();
        acquireAutoLock();
        try {
            updateCountersInternal(m_updateCounters, m_autoConn, tn);
        } finally {
            releaseAutoLock();
        }

    }

    /*================================================*/
    private void updateCountersInternal(PreparedStatement stmt, Connection conn, long tn)
    throws EDatabaseException
    {
        // Writes tn as the QCounters MessageId through the given statement, inserting the single
        // row on first use; conn is where that insert is prepared.
        if (DEBUG) debug("updateCounters: "+"Setting messageId to: "+tn);

        // Stored as plain decimal text, without the tracking conversion applied to QMessages keys.
        String s_messageId = String.valueOf(tn);

        try {

            stmt.setString(1, s_messageId);

            // Updates every row, since the statement has no where clause.
            int updatedrows = stmt.executeUpdate();
            if (DEBUG1) debug("updateCounters: "+"Updated MessageId to: "+tn);
            // Zero rows means QCounters is empty, e.g. the first call on a new database inserts
            // the row and later calls update it.
            if (updatedrows == 0) {
                String s = new StringBuffer()
                .append("insert into ")
                .append(m_db.table("QCounters"))
                .append(" ( MessageId ) ")
                .append(" values (?)")
                .toString();
                // The insert uses the caller's connection, so in the Tx variant it belongs to the
                // open transaction; the local stmt is replaced here and the cached update
                // statement is left open.
                stmt = conn.prepareStatement(s);

                stmt.setString(1, s_messageId);

                stmt.executeUpdate();
                stmt.close();

                if (DEBUG1) debug("updateCounters: "+"Initialized MessageId to: "+s_messageId);
            }
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }
    }

    /*================================================*/

    public Long [] getMaxMinMessageIds()
    throws EDatabaseException
    {
        // Reads the largest and smallest MessageId in QMessages inside the current transaction, so
        // uncommitted inserts and deletes are counted.
        if (DEBUG) debug("getMaxMinMessageIds starting");
        // Index 0 holds the max and index 1 the min; both stay null for an empty table, where the
        // aggregates yield one row of nulls.
        Long [] max_min_arr = new Long [2]; //max, min
        max_min_arr[0] = null;
        max_min_arr[1] = null;
        // Runs on m_txConn, so it joins or opens a transaction.
        checkTxLock();
        try {

            String s = new StringBuffer()
            .append("select max(MessageId), min(MessageId) from ")
            .append(m_db.table("QMessages"))
            .toString();
            // Prepared per call and closed after use.
            PreparedStatement stmt = 
            m_txConn.prepareStatement(s); 
            ResultSet rs = stmt.executeQuery();
            // Aggregates give one row; the nulls are checked before parsing.
            if (rs.next()) {
                String sresult = rs.getString(1);
                if (sresult != null) {
                    max_min_arr[0] = new Long(Long.parseLong(sresult));
                }
                String sresult1 = rs.getString(2);
                if (sresult1 != null) {
                    max_min_arr[1] = new Long(Long.parseLong(sresult1));
                }
            }
            rs.close();
            stmt.close();
        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }
        if (DEBUG) debug("completed getMaxMinMessageIds, max = "+ 
                max_min_arr[0]+", min = "+max_min_arr[1]);
        return max_min_arr;
    }

    /**
     * Range read inside the current transaction.
     */
    public TreeMap getMessageIdsTx(long fromMsgID, long toMsgID, int maxRows)
    throws EDatabaseException
    {
        checkTxLock();
        return getMessageIdsInternal(fromMsgID, toMsgID, maxRows);
    }

    /**
     * Range read for callers not in a transaction: refused when the thread holds the lock,
     * otherwise done with the lock held.
     */
    public TreeMap getMessageIds(long fromMsgID, long toMsgID, int maxRows)
    throws EDatabaseException
    {
        checkAutoAccess();
        acquireAutoLock();
        try {
            return getMessageIdsInternal(fromMsgID, toMsgID, maxRows);
        } finally {
            releaseAutoLock();
        }
    }

    /**
     * Collects at most maxRows ids with from <= id <= to, sorted ascending in the returned
     * TreeMap; e.g. maxRows 2 with five matches keeps two, and maxRows 0 keeps none. Uses
     * m_getMessageIds, prepared on m_txConn.
     */
    private TreeMap getMessageIdsInternal(long fromMsgID, long toMsgID, int maxRows)
    throws EDatabaseException 
    {
        if (DEBUG)
        debug("entering getMessageIds, from = "+ fromMsgID + 
                ", to = " + toMsgID);

        TreeMap outLTH = new TreeMap();
        Object o = new Object(); //dummy obj
        try {
            //execute
            PreparedStatement stmt = m_getMessageIds;
            // Bounds use the same tracking conversion as the stored keys.
            stmt.setString(1, 
              m_db.convertTrackingString(String.valueOf(fromMsgID)));
            stmt.setString(2, 
              m_db.convertTrackingString(String.valueOf(toMsgID)));

            ResultSet rs = stmt.executeQuery();

            // rows are capped in the order the driver returns them, and the query has no order by;
            // the TreeMap then sorts the ids kept.
            while (rs.next() && maxRows-- > 0) {

                // Each id becomes a key with the shared placeholder value.
                outLTH.put(new Long(rs.getString(1)), o);

            }
            rs.close();

        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }
        if (DEBUG) debug("getMessageIds returning "+outLTH.size()+" id(s).");
        return outLTH;
    }


    /*================================================*/

    public int deleteQMsgs(long fromID, long toID)
    throws EDatabaseException
    {
        // Deletes every id in the inclusive range inside the current transaction and returns the
        // number of rows deleted.
        if (DEBUG) debug("entering deleteMsgs: "+
                "from = " +fromID +
                        ", to = "+toID);

        // Joins or opens a transaction; nothing is removed for good until commit.
        checkTxLock();
        int nr = 0;
        try {
            //execute delete

            m_delMsgs.setString(1, 
            m_db.convertTrackingString(String.valueOf(fromID)));
            m_delMsgs.setString(2, 
            m_db.convertTrackingString(String.valueOf(toID)));

            // Stays 0 when no ids fall in the range.
            nr = m_delMsgs.executeUpdate();

            if (DEBUG) debug("deleteMsgs executed, deleted "+
                    nr+" messages.");

        } catch (SQLException e) {
            m_db.handleSQLException(e);
        }
        return nr;
    }


    /*================================================*/

    public IDbDataEnum getQueuesDbDataEnum()
    throws EDatabaseException
    {
        // Starts a fresh queue walk, which opens its own cursor connection.
        if (DEBUG) debug("entering getQueuesDbDataEnum");
        return (IDbDataEnum)new QueuesDbDataEnum();
    }

    /**
     * Walks queues by grouping one shared, ordered message cursor. Each queue element hands that
     * cursor to QMsgsDbDataEnum, so one queue's messages are read before the next queue name;
     * those left unread are skipped.
     */
    class QueuesDbDataEnum 
    implements IDbDataEnum
    {
        /**
         * Shared cursor, positioned on the next unconsumed row; handed to every queue element this
         * enumeration returns.
         */
        private AllQMsgsDbDataEnum m_allQMsgsEnum = null;
        /**
         * Queue handed out most recently, used to skip its unread rows.
         */
        private String m_lastQueueName = null;

        /**
         * Runs the ordered select and reads the first row, so nextQueueName is valid before the
         * first hasMoreElements call.
         */
        public QueuesDbDataEnum()
        throws EDatabaseException 
        {
            //put the all-Q-msgs enum into a stream
            //to sync queue and msg enums
            m_allQMsgsEnum = new AllQMsgsDbDataEnum();
            // Primes the cursor; for an empty table it also closes it.
            m_allQMsgsEnum.hasMoreElements();
        }

        /**
         * Checks whether the shared cursor still holds a cached row of another queue. Rows of the
         * queue last returned that its message enumeration did not read are skipped.
         */
        public boolean hasMoreElements()
        throws EDatabaseException
        {
            // Name of the row currently cached in the shared cursor, or null after the end.
            String qName = m_allQMsgsEnum.nextQueueName();
            // Example: rows A, A, B; if the consumer read one A message, the cursor still holds
            // the second A, so one advance skips it and B is reported.
            while (qName != null && qName.equals(m_lastQueueName)) {
                m_allQMsgsEnum.hasMoreElements();
                qName = m_allQMsgsEnum.nextQueueName();
            }
            return qName != null;
        }

        /**
         * Returns the queue of the cached row without advancing; the returned element carries the
         * shared cursor for QMsgsDbDataEnum.
         */
        public IDbData nextElement()
        throws EDatabaseException
        {
            //Get queue name, remember it...
            String queueName = m_allQMsgsEnum.nextQueueName();
            // Recorded so the next hasMoreElements skips any of this queue's rows left unread.
            m_lastQueueName = queueName;
            //Return an IDbData that can be handed a msg enum
            return new DbQueueDataSQL(queueName, m_allQMsgsEnum);
        }

        /**
         * Ends the shared cursor and its connection.
         */
        public void close()
        {
            m_allQMsgsEnum.close();
        }
    }

    /**
     * dbQData must be the DbQueueDataSQL from QueuesDbDataEnum, since the enumeration casts it to
     * reach the shared cursor.
     */
    public IDbDataEnum getQMsgsDbDataEnum(IDbQueueData dbQData)
    throws EDatabaseException
    {
        if (DEBUG) debug("entering getQMsgsDbDataEnum");
        return (IDbDataEnum)new QMsgsDbDataEnum(dbQData);
    }

    /**
     * Reads one message's header columns without its body through the autocommit connection;
     * returns null if the id is not stored.
     */
    public IDbQMsgData getQueueMsgData(long msgid)
    throws EDatabaseException
    {
        if (DEBUG) debug("entering getQMsgData: id= "+msgid);
        IDbQMsgData rc = null; //return value

        // Converted the same way as the stored key.
        String tracking = 
        m_db.convertTrackingString(String.valueOf(msgid));

        // Standalone read, refused inside a transaction.
        checkAutoAccess();
        acquireAutoLock();
        try {
            //do select query:
            m_getQMsgData.setString(1, tracking);
            ResultSet rs = m_getQMsgData.executeQuery();
            // At most one row, because MessageId is the key.
            if (rs.next()) 
            {
                String qName = rs.getString(1);
                int priority = rs.getInt(2);
                // Parsed here, but the id passed to DbQMsgData below is the argument msgid.
                long msgid2 = Long.parseLong(rs.getString(3));
                int msgsize = rs.getInt(4);
                boolean redelivery = rs.getBoolean(5);

                //deal with expiration
                Timestamp ts = rs.getTimestamp(6);
                Date date = null;
                // Expiration stays 0 when the column is null or, without SQL null support, equals
                // the null timestamp that saveQMsg writes for "no expiration".
                if (ts != null) {
                    if (m_db.m_dbdatenull || 
                            (ts.getTime()!=(m_db.m_null_timestamp.getTime()))) 
                    {
                        //null compare: handled for the case that 
                        //the jdbc driver may not return null
                        //irregardless if ANSI setting is correct..
                        date = new Date(ts.getTime()+ts.getNanos()/1000000);
                    }
                };
                //get expiration :
                long expire_time = 0L;
                // 0 means no expiration.
                if (date != null) 
                expire_time = date.getTime();

                // Column 7 is Persistent, read from the row, unlike the bulk cursor.
                boolean persistent = rs.getBoolean(7);

                // This constructor also receives the queue name, which the bulk cursor does not
                // pass.
                rc = (IDbQMsgData)
                new DbQMsgData(msgid, msgsize, expire_time, 
                        priority, persistent, redelivery,
                        qName);
            }
            rs.close();

        } catch (SQLException e) {
            m_db.handleSQLException(e);
        } finally {
            releaseAutoLock();
        }

        return rc;
    }

    /**
     * Returns one queue's messages from the shared cursor for as long as the cached row belongs to
     * that queue; it never reads past the queue's last row.
     */
    class QMsgsDbDataEnum 
    implements IDbDataEnum
    {
        /**
         * Queue whose rows this enumeration returns.
         */
        private String m_qName = null;
        /**
         * Same cursor instance QueuesDbDataEnum holds, so reads here move the outer walk too.
         */
        private AllQMsgsDbDataEnum m_allQMsgsEnum = null;

        /**
         * The cast fails unless dbQData came from QueuesDbDataEnum.nextElement.
         */
        public QMsgsDbDataEnum(IDbQueueData dbQData)
        throws EDatabaseException
        {
            DbQueueDataSQL dbQDataSQL = (DbQueueDataSQL)dbQData;
            m_qName = dbQDataSQL.getQueueName();
            m_allQMsgsEnum = (AllQMsgsDbDataEnum)dbQDataSQL.getAllQMsgsEnum();
        }

        /**
         * Compares only the cached row; at the end nextQueueName is null and the answer is false.
         */
        public boolean hasMoreElements()
        throws EDatabaseException
        {
            // Cursor is not advanced here, so repeated calls give the same answer.
            String qName = m_allQMsgsEnum.nextQueueName();
            return (m_qName.equals(qName));
        }

        /**
         * Returns the cached row, then moves the cursor so hasMoreElements sees the next row.
         */
        public IDbData nextElement()
        throws EDatabaseException
        {
            // Must follow a true hasMoreElements; otherwise the row returned may belong to another
            // queue.
            IDbData retval = m_allQMsgsEnum.nextElement();
            // Advancing here keeps the shared cursor one row ahead, which QueuesDbDataEnum relies
            // on.
            m_allQMsgsEnum.hasMoreElements();
            return retval;
        }

        /**
         * Closes the shared cursor, which also ends the outer queue walk.
         */
        public void close()
        {
            m_allQMsgsEnum.close();
        }
    }

    /* Allows for enuming all messages (for all queues),
     * ordered by queue name, priority and message id.
     * An additional feature is that it exposes queue names
     * as an iterator method.
     * Note that this is different from getAllQMessageIds in that
     * it returns message data (except messageBody),
     * in addition to messageid.
     */
    class AllQMsgsDbDataEnum
    implements IDbDataEnum
    {
        /**
         * Dedicated connection, separate from the three shared ones and not guarded by m_dbqLock.
         */
        private Connection m_conn = null;
        private Statement m_stmt = null;
        private ResultSet m_rs = null;    
        /**
         * Queue name of the cached row; null once the rows run out.
         */
        private String m_nextQueueName = null;
        /**
         * Row cached by hasMoreElements and handed out once by nextElement.
         */
        private DbQMsgData m_nextElt = null;
        /**
         * Set once the cursor is closed or failed to open; afterwards nothing is read.
         */
        private boolean m_completed = false;

        /**
         * Runs one ordered select over every message; rows come grouped by queue, higher priority
         * first, then ascending id (e.g. priority 9 before 4).
         */
        public AllQMsgsDbDataEnum()
        throws EDatabaseException
        {
            try {
                // A new connection per enumeration, released only by close.
                m_conn = m_db.newConnection();
                m_stmt = m_conn.createStatement();
                // Persistent and MessageBody are not selected, so cached rows omit them.
                String s = new StringBuffer()
                .append("select QueueName, Priority, MessageId, MsgSize, Redelivery, Expiration from ")
                .append(m_db.table("QMessages"))
                .append(" order by QueueName, Priority desc, MessageId")
                .toString();
                m_rs = m_stmt.executeQuery(s);
            } 
            catch (SQLException e) {
                // Marks the cursor completed so later calls return false or null instead of
                // touching m_rs.
                try {
                    m_completed = true;
                    m_conn.close();
                } catch (SQLException e1) {
                }
                m_db.handleSQLException(e);
            }
        }

        /**
         * Advances the cursor one row and caches its queue name and header data; returns false
         * once completed or past the last row.
         */
        public boolean hasMoreElements()
        throws EDatabaseException
        {
            boolean rv = false;
            try {
                // A completed cursor is never touched again, so calls after the end just return
                // false.
                if (!m_completed) {
                    rv = m_rs.next();
                    if (rv) {
                        // Column order follows the select: queue, priority, id, size, redelivery,
                        // expiration.
                        m_nextQueueName = m_rs.getString(1);
                        int priority = m_rs.getInt(2);
                        // Stored id text parsed to a number; non-numeric text throws
                        // NumberFormatException.
                        long msgid = Long.parseLong(m_rs.getString(3));
                        int msgsize = m_rs.getInt(4);
                        boolean redelrv = m_rs.getBoolean(5);
                        Timestamp ts = m_rs.getTimestamp(6);
                        Date date = null;
                        // Same no-expiration rule as getQueueMsgData: null, or the null timestamp
                        // when the database cannot store SQL null, means 0.
                        if (ts != null) {
                            if ( m_db.m_dbdatenull || 
                            (ts.getTime()!=(m_db.m_null_timestamp.getTime()))) {
                                date = new Date(ts.getTime()+ts.getNanos()/1000000);
                            }
                        };
                        long expire_time = 0L;
                        if (date != null) 
                        expire_time = date.getTime();

                        // Persistent is always passed as true, since the select does not read that
                        // column.
                        m_nextElt = new  
                        DbQMsgData(msgid, msgsize, expire_time, 
                                priority, true, redelrv);
                    } else {
                        // Past the last row the name is cleared and the connection released at
                        // once.
                        m_nextQueueName = null;
                        close();
                    }
                }
            } catch (SQLException e) {
                close();
                m_db.handleSQLException(e);
            }
            return rv;
        }

        /**
         * Queue of the cached row, or null once completed; does not move the cursor.
         */
        public String nextQueueName()
        throws EDatabaseException
        {
            if (m_completed) return null;
            return m_nextQueueName;
        }

        /**
         * Hands out the cached row once and clears it, so each row is returned at most once.
         */
        public IDbData nextElement()
        throws EDatabaseException
        {    
            DbQMsgData ret = m_nextElt; //return this value
            m_nextElt = null; //this prevents repeated returns of same value
            // A second call without hasMoreElements in between finds nothing cached and fails
            // here; after completion it returns null instead.
            if (!m_completed && ret == null) throw new
            EAssertFailure("Usage: has MoreElements has not been called");
            return ret; //return the next element, may be null
        }

        /**
         * Closes result set, statement and connection once; each close is tried separately so one
         * failure cannot keep the others open.
         */
        public void close()
        {
            // Guarded by m_completed, so repeated close calls from either wrapping enumeration are
            // harmless.
            if (!m_completed) {
                m_completed = true;
                try {
                    if (m_rs != null)
                    m_rs.close();
                } catch (SQLException e) {
                }
                try {
                    if (m_stmt != null)
                    m_stmt.close();
                } catch (SQLException e) {
                }
                try {
                    if (m_conn != null)
                    m_conn.close();
                } catch (SQLException e) {
                }
            }
        }
    }

}
