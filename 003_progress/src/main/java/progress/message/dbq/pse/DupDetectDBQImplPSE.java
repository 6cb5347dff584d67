/*
 * Stores duplicate-detection records in an OSTreeSet root of the PSE database and serves lookups,
 * writes, updates, range reads and purges on them; each record is keyed by a commit id and holds
 * an end of life, a creation time, a status and a channel id. Public methods without the Tx suffix
 * take a lock from DBQPSEBase themselves, work on the set, commit and release the lock in a
 * finally block. The Tx methods instead require the caller to already hold the update lock and
 * leave the commit to that caller. init must run before the other methods, because it picks the
 * database context and builds the operation contexts that the lock calls use.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.util.DuplicateKeyException;
import com.odi.util.OSTreeSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.impl.DbDupDetectData;
import progress.message.dbsc.pse.pc.dd.PSEDupDetectInfo;

/**
 * The implementation class for the IDupDetectDBQ interface, providing easy access to the pse dbstore for
 * dd entries.
 */
public class DupDetectDBQImplPSE extends DBQPSEBase
    implements IDupDetectDBQ
{
    /**
     * pse dd database
     */
    private PSEBrokerDb m_pseDb;

    /**
     * Name passed to m_pseDb.rootName to build the root name of the set this instance works on.
     */
    private String m_ddName;

    /**
     * Number of entries deleteOld visits while holding the update lock before it commits and
     * releases the lock, so each batch is a separate transaction.
     */
    private int CLEANER_BATCH_SIZE = 1000;

    /**
     * getRootDD returns this when it is set; otherwise getRootDD looks the root up by name on
     * every call.
     */
    private OSTreeSet m_rootDD;

    public DupDetectDBQImplPSE(PSEBrokerDb db, String ddName)
    {
        super("DupDetectDBQImplPSE ");
        m_pseDb = db;
        m_ddName = ddName;
    }

    /**
     * @see IDBQBase#init()
     */
    public void init()
        throws EDatabaseException
    {
        if (m_dbCtx == null) {
            // Context 5 is fetched only when no context is set yet, so a context assigned earlier
            // is kept.
            m_dbCtx = m_pseDb.getCtx(5);
        }
        m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
        // This read context has serializable read type, so DBQPSEBase.acquireLock takes the update
        // lock for it, not the read lock; only a read context with read-uncommitted type takes the
        // read lock.
        m_opCtxRead = new OpContext(OpContext.OPTYPE_READ, OpContext.READ_SERIALIZABLE, m_dbCtx);

        // Opens the set under the lock so that its entry count and the database size can be logged
        // at debug level 1.
        acquireLock(m_opCtxRead);
        try {
            OSTreeSet rootDD = getRootDD();

            if (isDebugLevel1()) {
                int ctEntries = rootDD.size();
                long dbSize = m_dbCtx.getDatabase().getSizeInBytes();
                debug("count of DupDetectInfo= " + ctEntries + " dbsize= " + dbSize);
            }
        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxRead);
        }
    }

    /**
     * @see IDupDetectDBQ#delete(String, long)
     */
    public int delete(String commitId, long timestamp)
        throws EDatabaseException
    {
        // The debug flag is read once, so the start and end messages of one call agree.
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("delete starting; commitId= " + commitId + " date= " + new Date(timestamp));
        }

        int ct = 0;
        acquireLock(m_opCtxUpdate);

        try {
            PSEDupDetectInfo ddinfo = getDDInfo(commitId);

            if (ddinfo != null) {

                // we require the creation time to match.
                //
                if (ddinfo.getCreationTime() == timestamp) {
                    // A record is removed only when its stored creation time equals timestamp
                    // exactly; a missing commit id or any other time leaves the store unchanged
                    // and returns 0.
                    ct = removeDDInfo(ct, ddinfo);
                }
            }
        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("delete completed; deleted " + ct);
        }
        return ct;
    }

    private PSEDupDetectInfo getDDInfo(String commitId)
    {
        // Looks the commit id up in the primary index of the set; callers treat null as no record
        // for that id.
        return (PSEDupDetectInfo)getRootDD().getFromPrimaryIndex(commitId);
    }

    private Iterator getIterator(String commitId)
    {
        // A null commitId starts iteration at the beginning of the primary index; otherwise
        // iteration is positioned at that commit id, which lets getRecords and deleteOld start
        // from a key.
        if (commitId != null) {
            return getRootDD().primaryIndexIterator(commitId);
        }
        else {
            return getRootDD().primaryIndexIterator();
        }
    }

    /**
     * @see IDupDetectDBQ#deleteOld(long)
     */
    public int deleteOld(long time)
        throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("deleteOld starting; date= " + new Date(time));
        }

        int ct = 0;
        // Key where the next batch resumes; null makes the first batch start at the beginning of
        // the index.
        String startingCommitId = null;

        boolean done = false;
        while (!done) {
            // The lock is taken and released once per batch, so other operations can run between
            // the batches of a long purge.
            acquireLock(m_opCtxUpdate);
            int ctBatch = 0;
            int ctBatchDeleted = 0;
            try {
                Iterator it = getIterator(startingCommitId);

                // we do a single pass through this table, using an iterator.
                // if we find a victim , we delete it. each batch resumes at the
                // last commit id visited by the previous batch.
                //
                while (it.hasNext()) {
                    PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
                    // Recorded before the end-of-life test, so the next batch resumes at the last
                    // entry visited even when that entry was destroyed.
                    startingCommitId = ddinfo.getCommitID();

                    ctBatch++;
                    // Entries whose end of life is strictly earlier than time are removed from the
                    // index through the iterator and then destroyed in the store.
                    if (ddinfo.getEndOfLife() < time) {
                        it.remove();
                        ObjectStore.destroy(ddinfo);
                        ctBatchDeleted++;
                    }

                    if (ctBatch == CLEANER_BATCH_SIZE) {
                        break;
                    }
                }
                // Only batches that deleted something are committed, and their deletions are added
                // to the total only after that commit.
                if (ctBatchDeleted > 0) {
                    commit();
                    ct += ctBatchDeleted;
                }
                // The loop ends only when a batch visits fewer than CLEANER_BATCH_SIZE entries;
                // with 2,500 entries the first two batches stop at 1,000 each, and the third
                // visits fewer and sets done.
                if (ctBatch < CLEANER_BATCH_SIZE) {
                    done = true;
                }

            }
            catch (ObjectStoreException e) {
                m_dbCtx.handlePSEException(e);
            }
            finally {
                releaseLock(m_opCtxUpdate);
            }
        }

        if (DEBUG) {
            debug("deleteOld completed; deleted " + ct);
        }
        return ct;
    }

    /**
     * @see IDupDetectDBQ#deleteAll()
     */
    public int deleteAll()
        throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("deleteAll: starting ");
        }

        int ct = 0;
        acquireLock(m_opCtxUpdate);
        try {
            // Every entry is removed in one pass under a single lock and committed once, so the
            // whole purge is one transaction; an empty set skips the commit and returns 0.
            Iterator it = getIterator(null);

            while (it.hasNext()) {
                PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
                it.remove();
                ObjectStore.destroy(ddinfo);
                ct++;
            }
            if (ct > 0) {
                commit();
            }
        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("deleteAll completed; deleted " + ct);
        }

        return ct;

    }

    /**
     * @see IDupDetectDBQ#deleteChannelRecord(String, String)
     */
    public int deleteChannelRecord(String commitId, String channelID)
        throws EDatabaseException,
            IllegalArgumentException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("deleteChannelRecord starting; commitId= " + commitId + " channelID = " + channelID);
        }

        int ct = 0;
        acquireLock(m_opCtxUpdate);

        try {
            PSEDupDetectInfo ddinfo = getDDInfo(commitId);

            if (ddinfo != null) {

                // we require the channelID to match.
                //
                if (ddinfo.getChannelID().equals(channelID)) {
                    // Removal happens only when the stored channel id equals channelID; a mismatch
                    // or a missing commit id returns 0.
                    ct = removeDDInfo(ct, ddinfo);
                }
            }
        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("deleteChannelRecord completed; deleted " + ct);
        }
        return ct;
    }

    /**
     * Removes the record from the set, destroys it, commits and returns ctParam plus one; both
     * callers pass 0, so a removal returns 1.
     */
    private int removeDDInfo(int ctParam, PSEDupDetectInfo ddinfo)
        throws EDatabaseException
    {
        int ct = ctParam;
        getRootDD().remove(ddinfo);
        ObjectStore.destroy(ddinfo);
        ct++;
        // Commits while the caller still holds the update lock; the caller releases the lock
        // afterwards in its finally block.
        commit();
        return ct;
    }

    /**
     * @see IDupDetectDBQ#updateChannelRecord(String, long, int, String)
     */
    public int updateChannelRecord(String commitId,
                                   long endOfLife,
                                   int channelStatus,
                                   String channelID)
        throws EDatabaseException,
            IllegalArgumentException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("updateChannelrecord starting; commitId= " + commitId + " channelID = " + channelID);
        }

        int ct = 0;
        acquireLock(m_opCtxUpdate);
        try {
            PSEDupDetectInfo ddinfo = getDDInfo(commitId);

            if (ddinfo != null) {
                // We require the channelID to match

                if (ddinfo.getChannelID().equals(channelID)) {
                    // Only end of life and status change, and only when the stored channel id
                    // matches; the result is 1 when the record is updated and 0 otherwise.
                    ddinfo.setEndOfLife(endOfLife);
                    ddinfo.setStatus(channelStatus);
                    ct++;
                    commit();
                }
            }

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("updateChannelrecord completed; commitId= " + commitId + " channelID = " + channelID
                        + " numUpdated= " + ct);
        }

        return ct;

    }

    /**
     * @see IDupDetectDBQ#write(String, long, long, int, String)
     * 
     */
    public int write(String commitId, long endOfLife, long timestamp, int status, String channelID)
        throws EDatabaseException,
            IllegalArgumentException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("write  starting; commitId= " + commitId + " channelID= " + channelID + " timeStamp= "
                        + new Date(timestamp) + " endOfLife= " + new Date(endOfLife));
        }

        int result = 0;
        acquireLock(m_opCtxUpdate);

        try {
            // writeInternal commits while the lock is held; the finally block then releases the
            // lock even when writeInternal throws.
            result = writeInternal(commitId, endOfLife, timestamp, status, channelID, true);

        }
        finally {
            releaseLock(m_opCtxUpdate);
        }

        if (DEBUG) {
            debug("write  completed; commitId= " + commitId + " channelID = " + channelID + " result= "
                        + result);
        }

        return result;
    }

    /**
     * @see IDupDetectDBQ#writeTx(String, long, long, int, String)
     * 
     */
    public int writeTx(String commitId, long endOfLife, long timestamp, int status, String channelID)
        throws EDatabaseException,
            IllegalArgumentException
    {

        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("writeTx  starting; commitId= " + commitId + " channelID = " + channelID);
        }

        int result = 0;
        // Throws EAssertFailure unless the caller already holds the update lock; no commit
        // follows, so the write becomes durable only when the caller commits.
        checkUpdateLock();

        result = writeInternal(commitId, endOfLife, timestamp, status, channelID, false);

        if (DEBUG) {
            debug("writeTx  completed; commitId= " + commitId + " channelID = " + channelID + " result= "
                        + result);
        }

        return result;
    }

    /**
     * @see IDupDetectDBQ#updateAllRecordInfoTx(String, long, int, String)
     */
    public void updateAllRecordInfoTx(String commitId, long endOfLife, int channelStatus, String channelID)
        throws EDatabaseException,
            IllegalArgumentException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("updateAllRecordInfoTx starting; commitId= " + commitId + " channelID = " + channelID);
        }

        // Unlike updateChannelRecord, this also overwrites the channel id and does not check it
        // first; a missing commit id is ignored, and nothing is committed here.
        checkUpdateLock();
        try {
            PSEDupDetectInfo ddinfo = getDDInfo(commitId);

            if (ddinfo != null) {
                ddinfo.setEndOfLife(endOfLife);
                ddinfo.setStatus(channelStatus);
                ddinfo.setChannelId(channelID);
            }

        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }

        if (DEBUG) {
            debug("updateAllRecordInfoTx completed; commitId= " + commitId + " " + "channelID = " + channelID);
        }

    }

    /**
     * @see IDupDetectDBQ#getRecordInfoTx(String)
     */
    public IDbDupDetectData getRecordInfoTx(String commitId)
        throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("getRecordInfoTx starting; commitId= " + commitId);
        }

        IDbDupDetectData result = null;
        // Requires the caller's update lock; the result is a new DbDupDetectData holding the
        // stored fields, or null when the commit id is absent.
        checkUpdateLock();

        try {
            PSEDupDetectInfo ddinfo = getDDInfo(commitId);

            if (ddinfo != null) {

                result = new DbDupDetectData(ddinfo.getCommitID(),
                                             ddinfo.getEndOfLife(),
                                             ddinfo.getCreationTime(),
                                             ddinfo.getStatus(),
                                             ddinfo.getChannelID());
            }
        }
        catch (ObjectStoreException e1) {
            m_dbCtx.handlePSEException(e1);
        }

        return result;
    }

    private int writeInternal(String commitId,
                              long endOfLife,
                              long timestamp,
                              int status,
                              String channelID,
                              boolean doCommit)
        throws EDatabaseException,
            IllegalArgumentException
    {
        // Result codes: 1 when add returns true, 0 when it returns false, and -1 on
        // DuplicateKeyException.
        int res = 0;
        try {
            PSEDupDetectInfo ddinfo = new PSEDupDetectInfo(commitId,
                                                           endOfLife,
                                                           timestamp,
                                                           status,
                                                           channelID);

            boolean added = getRootDD().add(ddinfo);
            if (added) {
                res = 1;
            }
            // The commit runs even when add returned false; a DuplicateKeyException skips it
            // because control leaves the try block first.
            if (doCommit) {
                commit();
            }

        }
        catch (DuplicateKeyException dke) {
            res = -1;
        }
        catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }
        return res;
    }

    /**
     * @see IDupDetectDBQ#getRecords(String, String, int, boolean)
     */
    public List getRecords(String minCommitId, String maxCommitId, int count, boolean inclusive)
        throws EDatabaseException
    {
        List result = new ArrayList();
        acquireLock(m_opCtxRead);

        try {
            Iterator it = getIterator(minCommitId);
            int resultCount = 0;
            boolean firstPass = true;

            while (it.hasNext()) {
                PSEDupDetectInfo ddinfo = (PSEDupDetectInfo)it.next();
                String commitId = ddinfo.getCommitID();

                // Stops once a commit id sorts after maxCommitId by String.compareTo, so an entry
                // equal to maxCommitId is still included; returning here still runs the finally
                // block that releases the lock.
                if (commitId.compareTo(maxCommitId) > 0) {
                    return result;
                }
                if (firstPass) {
                    firstPass = false;

                    // skip first entry specially if not inclusive and
                    // commitId equals minCommitId
                    if (!inclusive
                        && commitId.equals(minCommitId)) {
                        continue;
                    }
                }
                IDbDupDetectData info = new DbDupDetectData(ddinfo.getCommitID(),
                                                            ddinfo.getEndOfLife(),
                                                            ddinfo.getCreationTime(),
                                                            ddinfo.getStatus(),
                                                            ddinfo.getChannelID());

                result.add(info);
                resultCount++;
                // The count test follows the add, so a count of 0 or less still returns one
                // record, and a count of 3 returns right after the third record.
                if (resultCount >= count) {
                    return result;
                }
            }
        }
        catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxRead);
        }

        return result;
    }

    /**
     * @see IDupDetectDBQ#getLimits()
     */
    public String[] getLimits()
        throws EDatabaseException
    {
        String[] result = null;

        acquireLock(m_opCtxRead);

        try {
            Iterator it = getIterator(null);

            String lastCommitId = null;
            boolean firstPass = true;
            while (it.hasNext()) {
                // The first entry fills both slots and each later entry overwrites the upper slot,
                // so the result holds the first and last commit ids in index order; an empty set
                // returns null.
                if (firstPass) {
                    result = new String[2];

                    String commitId = ((PSEDupDetectInfo)it.next()).getCommitID();
                    result[0] = commitId;
                    result[1] = commitId;
                    firstPass = false;
                    continue;
                }
                // always set the upper limit to be the last commit id.
                result[1] = ((PSEDupDetectInfo)it.next()).getCommitID();

            }

        }

        finally {
            // This method has no ObjectStoreException handler, so such an exception propagates to
            // the caller after the lock is released.
            releaseLock(m_opCtxRead);
        }

        return result;
    }

    private OSTreeSet getRootDD()
    {
        if (m_rootDD != null) {
            return m_rootDD;
        }
        // Looks the root up by the name built from m_ddName; every shown caller has taken or
        // checked a lock first.
        return (OSTreeSet)m_dbCtx.getDatabase()
                                 .getRoot(m_pseDb.rootName(m_ddName));
    }
}
