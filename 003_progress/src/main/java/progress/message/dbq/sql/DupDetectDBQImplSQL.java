/*
 * Stores duplicate-detection records in one SQL table over one dedicated JDBC connection. Each
 * record holds a commit id, an end-of-life time, a creation time, an integer state and a channel
 * id. init opens the connection in serializable, manual-commit mode and prepares every statement
 * once, so it must run before any other method. Most methods without the Tx suffix take the
 * instance lock, run their statement, commit and release the lock themselves. The Tx methods only
 * check that the calling thread already holds the lock and leave the commit to the caller, in the
 * order acquireLock, Tx calls, commit or rollback, releaseLock.
 */
package progress.message.dbq.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.db.jdbc.JDBCDatabase;
import progress.message.db.jdbc.SyncLock;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class DupDetectDBQImplSQL extends DebugObject implements IDupDetectDBQ {
    private JDBCDatabase m_db;
    /**
     * Opened in init and shared by every prepared statement, so a commit or rollback covers
     * whatever any of them ran since the previous one.
     */
    private Connection m_conn;
    private String m_tableName;
    /**
     * Guards the shared connection and statements; checkLock asks it whether the current thread
     * holds it.
     */
    private SyncLock m_dbqLock = new SyncLock();

    private PreparedStatement m_deletePrepStmt;
    private PreparedStatement m_writePrepStmt;
    private PreparedStatement m_deleteOldPrepStmt;
    private PreparedStatement m_deleteAllPrepStmt;
    private PreparedStatement m_readInfo;

    /**
     * The new-status update rewrites the channel id and matches on commit id alone, while the
     * old-status update keeps the channel id and matches on both columns.
     */
    private PreparedStatement m_updateNewTimestampStatus;
    private PreparedStatement m_updateOldTimestampStatus;
    private PreparedStatement m_deleteChannelRecord;
    private PreparedStatement m_retrieveRecordsExclusive;
    private PreparedStatement m_retrieveRecordsInclusive;
    private PreparedStatement m_getLimits;

    boolean DEBUG1;

    /**
     * Constructor for this class
     * 
     * @param db
     *            JDBC database to use
     * @param tableName
     *            Table name to use
     */
    public DupDetectDBQImplSQL(JDBCDatabase db, String tableName) {
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("DupDetectDBQImplSQL");
        }
        // DEBUG1 is true only when bit 0x40 of the inherited debugFlags is set.
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_db = db;
        m_tableName = tableName;
    }

    public void init() throws EDatabaseException {
        try {
            if (DEBUG)
                debug("init: starting");
            m_conn = m_db.newConnection();
            // With autocommit off, every statement joins an open transaction that lasts until
            // commit or rollback is called on this connection.
            m_conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
            m_conn.setAutoCommit(false);

            // A row is removed only if its CreationTime equals the given millisecond value,
            // converted to a Timestamp, as well as matching the commit id.
            m_deletePrepStmt = m_conn
                    .prepareStatement("delete from " + m_db.table(m_tableName)
                            + " where CommitId = ? and CreationTime = ? ");

            m_writePrepStmt = m_conn
                    .prepareStatement("insert into "
                            + m_db.table(m_tableName)
                            + " ( CommitId, endOfLife, CreationTime, State, ChannelID )  values (?, ?, ?, ?, ?)");

            // The comparison is strict, so a row whose endOfLife equals the given time is kept.
            m_deleteOldPrepStmt = m_conn
                    .prepareStatement("delete from " + m_db.table(m_tableName)
                            + " where endOfLife < ? ");

            m_deleteAllPrepStmt = m_conn.prepareStatement("delete from "
                    + m_db.table(m_tableName));

            m_readInfo = m_conn
                    .prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID "
                            + "from "
                            + m_db.table(m_tableName)
                            + " where CommitId = ? ");

            // The lower bound is inclusive here; with bounds "A" and "C", a row with CommitId "A"
            // is returned.
            m_retrieveRecordsInclusive = m_conn
                    .prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID "
                            + "from "
                            + m_db.table(m_tableName)
                            + " where CommitId >= ? and CommitId <= ?  order by CommitId");

            // Same query with an exclusive lower bound, so for bounds "A" and "C" a row with
            // CommitId "A" is skipped; the upper bound is inclusive in both.
            m_retrieveRecordsExclusive = m_conn
                    .prepareStatement("select CommitId, endOfLife, CreationTime, State, ChannelID "
                            + "from "
                            + m_db.table(m_tableName)
                            + " where CommitId > ? and CommitId <= ?  order by CommitId");

            m_updateNewTimestampStatus = m_conn
                    .prepareStatement("update "
                            + m_db.table(m_tableName)
                            + " set endOfLife = ?, State = ?, ChannelID = ? where CommitId = ? ");

            m_updateOldTimestampStatus = m_conn
                    .prepareStatement("update "
                            + m_db.table(m_tableName)
                            + " set endOfLife = ?, State = ? where CommitId = ? and ChannelID = ?");

            m_deleteChannelRecord = m_conn
                    .prepareStatement("delete from " + m_db.table(m_tableName)
                            + " where CommitId = ? and ChannelID = ?");

            // The aggregates always yield one row, and on an empty table both columns are null.
            m_getLimits = m_conn
                    .prepareStatement("select min(CommitId), max(CommitId) from "
                            + m_db.table(m_tableName));

            if (DEBUG)
                debug("init: completed");
        } catch (SQLException e) {
            // SQLException is passed to the database's handler, which is declared to throw
            // EDatabaseException.
            m_db.handleSQLException(e);
        }
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#commit()
     */
    public void commit() throws EDatabaseException {
        // Committing requires the calling thread to hold the lock, which is why the
        // self-committing methods call commit only after acquireLock.
        checkLock();
        long start = System.currentTimeMillis();
        try {
            m_conn.commit();
        } catch (SQLException ex) {
            m_db.handleSQLException(ex);
        }
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#rollback()
     */
    public void rollback() throws EDatabaseException {
        checkLock();
        try {
            m_conn.rollback();
        } catch (SQLException ex) {
            m_db.handleSQLException(ex);
        }
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#acquireLock()
     */
    public void acquireLock() {
        m_dbqLock.acquire();
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#releaseLock()
     */
    public void releaseLock() {
        m_dbqLock.release();
    }

    private void checkLock() {
        // A thread without the lock gets an assertion failure at once rather than waiting for the
        // lock.
        if (!m_dbqLock.hasLock()) {
            throw new EAssertFailure(
                    "Can't execute db method; Current thread does not own transaction lock");
        }
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#delete(java.lang.String, long)
     */
    public int delete(String commitId, long timestamp)
            throws EDatabaseException {
        if (DEBUG)
            debug("delete starting; commitId= " + commitId + " date= "
                    + new Date(timestamp));
        int ct = 0;
        // The lock is taken before binding because the prepared statement object is shared, and a
        // concurrent caller binding its own values would mix parameters.
        acquireLock();
        try {

            m_deletePrepStmt.setString(1, commitId);
            m_deletePrepStmt.setTimestamp(2, new java.sql.Timestamp(timestamp));
            ct = m_deletePrepStmt.executeUpdate();
            // The commit runs inside the try, so when executeUpdate throws it is skipped and the
            // handler runs instead.
            commit();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            // Released in finally so the lock is freed even when an exception escapes.
            releaseLock();
        }
        if (DEBUG)
            debug("delete completed; deleted " + ct);
        return ct;
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#deleteOld(long)
     */
    public int deleteOld(long time) throws EDatabaseException {
        if (DEBUG)
            debug("deleteOld starting; date= " + new Date(time));
        int ct = 0;
        acquireLock();
        try {
            m_deleteOldPrepStmt.setTimestamp(1, new java.sql.Timestamp(time));
            ct = m_deleteOldPrepStmt.executeUpdate();
            commit();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            releaseLock();
        }
        if (DEBUG)
            debug("deleteOld completed; deleted " + ct);
        return ct;
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#deleteAll()
     */
    public int deleteAll() throws EDatabaseException {
        if (DEBUG)
            debug("deleteAll: starting ");

        int ct = 0;
        acquireLock();
        try {

            ct = m_deleteAllPrepStmt.executeUpdate();
            commit();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        } finally {
            releaseLock();
        }
        if (DEBUG)
            debug("deleteAll completed; deleted " + ct);
        return ct;
    }

    /**
     * 
     * @see progress.message.dbq.IDupDetectDBQ#deleteChannelRecord(java.lang.String,
     *      java.lang.String)
     */
    public int deleteChannelRecord(String commitId, String channelID)
            throws EDatabaseException, IllegalArgumentException {
        if (DEBUG)
            debug("deleteChannelRecord starting; commitId= " + commitId
                    + " channelID = " + channelID);
        int ct = 0;
        acquireLock();
        try {
            try {
                m_deleteChannelRecord.setString(1, commitId);
                m_deleteChannelRecord.setString(2, channelID);
            } catch (SQLException sqle) {
                // A binding failure is reported as IllegalArgumentException instead of going
                // through the database handler.
                throw new IllegalArgumentException();
            }
            // ct is passed in as the fallback, so 0 comes back if the delete fails and the handler
            // returns normally.
            ct = executeStatementAndCommit(ct, m_deleteChannelRecord);
        } finally {
            releaseLock();
        }
        if (DEBUG)
            debug("deleteChannelRecord completed; deleted " + ct);
        return ct;
    }

    /**
     * 
     * @see progress.message.dbq.IDupDetectDBQ#updateChannelRecord(java.lang.String,
     *      long, int, java.lang.String)
     */
    public int updateChannelRecord(String commitId, long endOfLife,
            int channelStatus, String channelID) throws EDatabaseException,
            IllegalArgumentException {
        if (DEBUG)
            debug("updateChannelrecord starting; commitId= " + commitId
                    + " channelID = " + channelID);
        int ct = 0;
        acquireLock();
        try {
            // Binding is positional, so commitId goes into the helper's channelID slot at index 3
            // (CommitId) and channelID into index 4 (ChannelID), matching this statement's where
            // clause.
            updateStatementParameters(m_updateOldTimestampStatus, endOfLife,
                    channelStatus, commitId, channelID);
            ct = executeStatementAndCommit(ct, m_updateOldTimestampStatus);
        } finally {
            releaseLock();
        }
        if (DEBUG)
            debug("updateChannelrecord completed; commitId= " + commitId
                    + " channelID = " + channelID + " numUpdated= " + ct);
        return ct;
    }

    /**
     * 
     * @param ctParam
     *            Number of records affected so far
     * @param preparedStatement
     *            Statement to execute and commit
     * @return number of rows updated
     * @throws EDatabaseException
     */
    private int executeStatementAndCommit(int ctParam,
            PreparedStatement preparedStatement) throws EDatabaseException {
        // Starting from ctParam means the caller's count is returned unchanged when executeUpdate
        // fails and the handler does not throw.
        int ct = ctParam;
        try {
            ct = preparedStatement.executeUpdate();
            commit();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        return ct;
    }

    /**
     * 
     * @see progress.message.dbq.IDupDetectDBQ#write(java.lang.String, long,
     *      long, int, java.lang.String)
     */
    public int write(String commitId, long endOfLife, long timestamp,
            int status, String channelID) throws EDatabaseException,
            IllegalArgumentException {
        if (DEBUG)
            debug("write  starting; commitId= " + commitId + " channelID= "
                    + channelID + " timeStamp= " + new Date(timestamp)
                    + " endOfLife= " + new Date(endOfLife));
        int result = 0;
        acquireLock();
        try {
            // doCommit is true, so the insert is committed before the lock is released.
            result = writeInternal(commitId, endOfLife, timestamp, status,
                    channelID, true);
        } finally {
            releaseLock();
        }
        if (DEBUG)
            debug("write  completed; commitId= " + commitId + " channelID = "
                    + channelID + " result= " + result);
        return result;
    }

    /**
     * 
     * @see progress.message.dbq.IDupDetectDBQ#writeTx(java.lang.String, long,
     *      long, int, java.lang.String)
     */
    public int writeTx(String commitId, long endOfLife, long timestamp,
            int status, String channelID) throws EDatabaseException,
            IllegalArgumentException {
        if (DEBUG)
            debug("writeTx  starting; commitId= " + commitId + " channelID = "
                    + channelID);
        int result = 0;
        // The lock is checked, not acquired: the caller must already hold it and must commit or
        // roll back later.
        checkLock();

        result = writeInternal(commitId, endOfLife, timestamp, status,
                channelID, false);

        if (DEBUG)
            debug("writeTx  completed; commitId= " + commitId + " channelID = "
                    + channelID + " result= " + result);
        return result;

    }

    /**
     * 
     * @see progress.message.dbq.IDupDetectDBQ#updateAllRecordInfoTx(java.lang.String,
     *      long, int, java.lang.String)
     */
    public void updateAllRecordInfoTx(String commitId, long endOfLife,
            int channelStatus, String channelID) throws EDatabaseException,
            IllegalArgumentException {
        if (DEBUG)
            debug("updateAllRecordInfoTx starting; commitId= " + commitId
                    + " channelID = " + channelID);
        checkLock();
        // Here channelID is bound at index 3 (the new ChannelID) and commitId at index 4 (the
        // where clause), the reverse of updateChannelRecord.
        updateStatementParameters(m_updateNewTimestampStatus, endOfLife,
                channelStatus, channelID, commitId);
        try {
            // No commit follows, so the update stays in the caller's open transaction, and the row
            // count is discarded.
            m_updateNewTimestampStatus.executeUpdate();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        if (DEBUG)
            debug("updateAllRecordInfoTx completed; commitId= " + commitId
                    + " channelID = " + channelID);
    }

    /**
     * @param m_updateNewTimestampStatus
     *            Statement to update parameters of
     * @param endOfLife
     *            endOfLife parameter for statement
     * @param channelStatus
     *            channelStatus parameter for statement
     * @param channelID
     *            channelID parameter for statement
     * @param commitId
     *            commitId parameter for statement
     */
    private void updateStatementParameters(
            PreparedStatement m_updateNewTimestampStatus, long endOfLife,
            int channelStatus, String channelID, String commitId) {
        // Index 1 gets endOfLife as a Timestamp and index 2 gets the status, then the two strings
        // go to indexes 3 and 4 in argument order, so each caller orders its arguments to fit its
        // own statement.
        try {
            m_updateNewTimestampStatus.setTimestamp(1, new java.sql.Timestamp(
                    endOfLife));
            m_updateNewTimestampStatus.setInt(2, channelStatus);
            m_updateNewTimestampStatus.setString(3, channelID);
            m_updateNewTimestampStatus.setString(4, commitId);
        } catch (SQLException sqle) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @see progress.message.dbq.IDupDetectDBQ#getRecordInfoTx(java.lang.String)
     */
    public IDbDupDetectData getRecordInfoTx(String commitId)
            throws EDatabaseException {
        if (DEBUG)
            debug("getRecordInfoTx starting; commitId= " + commitId);

        IDbDupDetectData result = null;
        checkLock();
        try {
            m_readInfo.setString(1, commitId);
            ResultSet rs = m_readInfo.executeQuery();
            // Only the first returned row is used, and when no row matches the commit id the
            // result stays null.
            if (rs.next()) {
                // Both timestamp columns are turned back into millisecond values with getTime.
                result = new DbDupDetectData(rs.getString(1), rs.getTimestamp(
                        2).getTime(), rs.getTimestamp(3).getTime(), rs.getInt(
                        4), rs.getString(5));
            }
            rs.close();
        } catch (SQLException sqle) {
            m_db.handleSQLException(sqle);
        }
        return result;
    }

    /**
     * DupDetect Info
     * 
     * @param commitId
     *            commit id
     * @param endOfLife
     *            end of life time stamp
     * @param timestamp
     *            current time stamp
     * @param status
     *            assumed status of insert
     * @param channelID
     *            channel id
     * @param doCommit
     *            true to commit, false otherwise
     * @throws EDatabaseException
     */
    private int writeInternal(String commitId, long endOfLife, long timestamp,
            int status, String channelID, boolean doCommit)
            throws EDatabaseException, IllegalArgumentException {
        int res = 0;
        try {
            m_writePrepStmt.setString(1, commitId);
            m_writePrepStmt.setTimestamp(2, new java.sql.Timestamp(endOfLife));
            m_writePrepStmt.setTimestamp(3, new java.sql.Timestamp(timestamp));
            m_writePrepStmt.setInt(4, status);
            m_writePrepStmt.setString(5, channelID);
        } catch (SQLException sqle) {
            throw new IllegalArgumentException();
        }

        // Execution is kept apart from binding so that a failure here can be sorted into a key
        // collision or another database error.
        try {
            res = m_writePrepStmt.executeUpdate();
            if (doCommit) {
                commit();
            }

        } catch (SQLException sqle) {
            // An insert that collides with an existing key returns -1 instead of failing; when
            // doCommit is true, the commit is skipped in that case.
            if (m_db.isUniqueConstraintException(sqle)) {
                res = -1;
            } else {
                m_db.handleSQLException(sqle);
            }
        }
        return res;
    }

    /*
     * (non-Javadoc)
     * 
     * @see progress.message.dbq.IDupDetectDBQ#getRecords (java.lang.String,
     * java.lang.String, int, boolean)
     */
    public List getRecords(String minCommitId, String maxCommitId, int count,
            boolean inclusive) throws EDatabaseException {
        List result = new ArrayList();
        PreparedStatement retrieve = null;
        acquireLock();

        try {

            // The inclusive flag only chooses which lower-bound comparison is used.
            if (inclusive) {
                retrieve = m_retrieveRecordsInclusive;
            } else {
                retrieve = m_retrieveRecordsExclusive;
            }

            retrieve.setString(1, minCommitId);
            retrieve.setString(2, maxCommitId);
            ResultSet rs = retrieve.executeQuery();
            try {
                int resultCount = 0;
                // rs.next() is evaluated before the count check, so with count 2 and five matching
                // rows the first two in CommitId order are returned; a count of zero or less gives
                // an empty list.
                while (rs.next() && resultCount < count) {
                    resultCount++;
                    IDbDupDetectData data = new DbDupDetectData(rs.getString(1),
                            rs.getTimestamp(2).getTime(), rs.getTimestamp(3)
                                    .getTime(), rs.getInt(4), rs.getString(5));
                    result.add(data);
                }
            } finally {
                closeRs(rs);
                // The commit in finally ends the read transaction even when building a record
                // throws.
                commit();
            }
        } catch (SQLException sqle) {
            // Database errors here surface as IllegalArgumentException, not EDatabaseException.
            throw new IllegalArgumentException();
        } finally {
            releaseLock();
        }
        return result;

    }

    /*
     * (non-Javadoc)
     * 
     * @see progress.message.dbq.IDupDetectDBQ#getLimits()
     */
    public String[] getLimits() throws EDatabaseException {
        acquireLock();
        try {
            ResultSet rs = m_getLimits.executeQuery();
            try {
                if (rs.next()) {
                    String min = rs.getString(1);
                    String max = rs.getString(2);
                    // A null minimum means the table has no rows, since aggregates over no rows
                    // return null.
                    if (min == null)
                        return null;
                    // The two-element array holds the smallest and largest CommitId, in that
                    // order.
                    return new String[] { min, max };
                }
            } finally {
                closeRs(rs);
            }
        } catch (SQLException sqle) {
            throw new IllegalArgumentException();
        } finally {
            releaseLock();
        }
        // Reached only if the aggregate query returns no row at all.
        return null; // never get here
    }

    /**
     * Tolerates a null result set so callers can close without checking.
     */
    private static void closeRs(ResultSet rs) throws SQLException {
        if (rs != null) {
            rs.close();
        }
    }

}
