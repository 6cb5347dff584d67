/*
 * Keeps the duplicate-transaction detection records (commit id, channel id, status, end-of-life
 * time) in an IDupDetectDBQ and, when replication is enabled, mirrors each change to the replica.
 * Most single changes build an FTReflectionOperation naming the same queue method and arguments
 * and hand it to the ReplicationManager, then apply the change locally. writeChannel instead
 * gathers acquireLock, the row change with its commit, and releaseLock into one operation and
 * replicates it after the local lock is released, only when a row actually changed. Synchronized
 * methods serialize callers on this object, and the dynamic-sync methods delegate to
 * DupDetectionSyncReplicationMgr.
 */
package progress.message.dd;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.CommitResult;
import progress.message.broker.Config;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.ft.DupDetectionSyncReplicationMgr;
import progress.message.ft.FTMgramFactory;
import progress.message.ft.FTReflectionOperation;
import progress.message.ft.ReplicationManager;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public final class NoDupDetectDbConnection extends DebugObject
{
    /**
     * Database handed to the constructor; within this class it is only used to build the queue.
     */
    Db mDb;
    /**
     * Every read and write of detection rows goes through this queue; it is set once in the
     * constructor.
     */
    private IDupDetectDBQ mDupDetectDBQ = null;
    /**
     * Created only when replicationEnabled() is true at construction, otherwise null; the perform*
     * methods touch it only after checking replicationEnabled().
     */
    private DupDetectionSyncReplicationMgr mReplSyncMgr;

    public NoDupDetectDbConnection(Db db) throws EDatabaseException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "NoDupDetectDbConnection" : null);

        if (DEBUG) debug("NoDupDetectDbConnection ctor mDb= " + db);

        mDb = db;
        // The queue is built for this database and must be initialized before any other method
        // uses it.
        mDupDetectDBQ = DBQSetup.initDupDetectDBQ(mDb);
        mDupDetectDBQ.init();
        if (replicationEnabled()) {
            mReplSyncMgr = new DupDetectionSyncReplicationMgr(this);
        }
    }

    /**
     * Validates the arguments, turns the relative lifespan into an absolute expiry time and
     * returns the row count reported by the queue.
     */
    public int updateChannelRecord(String commitId, long lifespan, int channelStatus, String channelID)
        throws EDatabaseException, EInvalidConfiguration, IllegalArgumentException
    {
        checkLen(commitId, channelID, lifespan);

        // default lifespan
        if (lifespan == 0) lifespan = NoDupDetectDb.getDefaultLifeSpan();
        
        // With now = 1,000,000 ms and lifespan = 60,000 ms, endOfLife is 1,060,000 ms.
        long endOfLife = System.currentTimeMillis() + lifespan;
        
        int ct = performUpdateChannelRecord(commitId, endOfLife, channelStatus, channelID);
        
        return ct;
    }

    /**
     * Evaluated on every call rather than cached: replication applies when Config.REPLICATED is
     * set and NoDupDetectDb.isFTShared() is false.
     */
    private boolean replicationEnabled()
    {
        return Config.REPLICATED && !NoDupDetectDb.isFTShared();
    }

    /**
     * Replicates first, then updates locally. The operation carries the same four arguments, boxed
     * to match s_updateChannelRecordParams. It is skipped when the manager says it is not ok to
     * replicate or the sync manager suppresses this commitId.
     */
    private synchronized int performUpdateChannelRecord(String commitId,
                                                        long endOfLife,
                                                        int channelStatus,
                                                        String channelID) throws EDatabaseException
    {
        ReplicationManager mgr =
            AgentRegistrar.getAgentRegistrar().getReplicationManager();
        
        if (replicationEnabled() && mgr.okToReplicate() &&
            !mReplSyncMgr.suppressSynchronization(commitId)) {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(7,
                         "updateChannelRecord",
                         IDupDetectDBQ.s_updateChannelRecordParams,
                         new Object[] { commitId,
                                        new Long(endOfLife),
                                        new Integer(channelStatus),
                                        channelID });
            mgr.replicateFTRelectionOp(op);
        }
        return mDupDetectDBQ.updateChannelRecord(commitId, endOfLife,
                                                 channelStatus, channelID);
    }
    public int deleteChannelRecord(String commitId, String channelID) throws EDatabaseException, IllegalArgumentException
    {
        // Same length limits as checkLen: commitId at most 64 characters, channelID at most 254.
        if (commitId.length() > 64 || channelID.length() > 254)
            throw new IllegalArgumentException();

        int result = 0;

        try
        {
            performDeleteChannelRecord(commitId, channelID);
        }
        catch (EDatabaseException ex)
        {
            // The stack trace is printed only when DEBUG is set; the exception is always rethrown,
            // so callers still see the failure.
            if (DEBUG) ex.printStackTrace();
            throw ex;
        }
        
        
        return result;
    }

    /**
     * Same pattern as performUpdateChannelRecord: the delete is replicated, then applied locally.
     */
    private synchronized void performDeleteChannelRecord(String commitId, String channelID)
        throws EDatabaseException
    {
        ReplicationManager mgr =
            AgentRegistrar.getAgentRegistrar().getReplicationManager();

        if (replicationEnabled() && mgr.okToReplicate() &&
            !mReplSyncMgr.suppressSynchronization(commitId)) {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(7,
                         "deleteChannelRecord",
                         IDupDetectDBQ.s_deleteChannelRecordParams,
                         new Object[] { commitId, channelID });
            mgr.replicateFTRelectionOp(op);
        }
        mDupDetectDBQ.deleteChannelRecord(commitId, channelID);
    }

    /**
     * Claims commitId for channelID under the queue lock. With a completed row it returns
     * TXN_COMPLETE. It refreshes the row for the same channel, returns TXN_ACTIVE with the expiry
     * while another channel's claim is still live, and takes over an expired claim. When no row
     * exists it inserts one. The lock is always released, and the gathered replication operation
     * is sent only if a row changed.
     */
    public CommitResult writeChannel(String commitId,
                                     long lifespan,
                                     long timestamp,
                                     int channelStatus,
                                     String channelID) 
        throws EDatabaseException, EInvalidConfiguration, IllegalArgumentException
    {
        checkLen(commitId, channelID, lifespan);

        FTReflectionOperation ftOp = null;
        boolean updatePerformed = false;
	// ftOp is non-null only when replication is enabled and not suppressed for this commitId; the
	// later steps append to it so the replica replays them as one locked sequence.
	ftOp = performAquireLock(commitId);
        CommitResult result = null;
        
	try {
            // Reads the existing row inside the locked transaction, so the decision below cannot
            // race another writer.
            IDbDupDetectData ri = mDupDetectDBQ.getRecordInfoTx(commitId);
	    boolean haveResult = false;
            if (ri != null) { // this already exist
		// default lifespan
		if (lifespan == 0) lifespan = NoDupDetectDb.getDefaultLifeSpan();
		result = new CommitResult();

		// A completed transaction wins: the commit only ends the read transaction, updatePerformed
		// stays false, and the gathered operation is therefore not replicated.
		if (ri.getStatus() == CommitResult.TXN_COMPLETE) {
                    // this already exists
                    result.setResult(CommitResult.TXN_COMPLETE);

                    mDupDetectDBQ.commit();
                    return result;
		}

		// Same channel: the row's expiry is pushed out to now + lifespan and the caller gets
		// TXN_SUCCESS.
		if (ri.getChannelID().equals(channelID)) {
                    // same channelID: refresh this entry
                    long endOfLife = System.currentTimeMillis() + lifespan;
                    performUpdateAllRecordInfoTx(commitId,
                                                 endOfLife,
                                                 channelStatus,
                                                 channelID,
                                                 ftOp);
                    updatePerformed = true;
                    result.setResult(CommitResult.TXN_SUCCESS);
                    
                    performCommit();
                    return result;
		}

		// different channelId
		if (ri.getEndOfLife() > System.currentTimeMillis()) {
                    result.setResult(CommitResult.TXN_ACTIVE);
                    result.setTimeStamp(ri.getEndOfLife());
                    
                    mDupDetectDBQ.commit();
                    return result;
		}

		// ri has expired
		long endOfLife = System.currentTimeMillis() + lifespan;
                mDupDetectDBQ.updateAllRecordInfoTx(commitId,
                                                    endOfLife,
                                                    channelStatus,
                                                    channelID);
		performUpdateAllRecordInfoTx(commitId, endOfLife, channelStatus, channelID, ftOp);
                updatePerformed = true;
		result.setResult(CommitResult.TXN_SUCCESS);
                
                performCommit();
                return result;
            }
            
            // ri does not exist, performWriteTx
            result = write(commitId,
                           lifespan,
                           timestamp,
                           channelStatus,
                           channelID,
                           true,
                           ftOp);
	    
            // write maps a -1 from writeTx to TXN_COMPLETE; only a real insert marks the change
            // for replication.
            if (result.getResult() != CommitResult.TXN_COMPLETE)
		updatePerformed = true;
            
            performCommit();
	} finally {
            // Runs on every return path and on exceptions. releaseLock is appended before sending,
            // so the replica's sequence ends unlocked just as the local one does.
            performReleaseLock(ftOp);
            if (ftOp != null && updatePerformed) {
		AgentRegistrar.getAgentRegistrar().getReplicationManager().replicateFTRelectionOp(ftOp);
            }
	}
	return result;
    }
    
    /**
     * Rejects commitId over 64 characters, a non-null channelID over 254 characters, or a negative
     * lifespan. A 65-character commitId throws IllegalArgumentException; a null channelID is
     * allowed.
     */
    private void checkLen(String commitId,
                          String channelID,
                          long lifespan)
    {
        if (commitId.length() > 64 || 
            (channelID != null && channelID.length() > 254) ||
            lifespan < 0)
            throw new IllegalArgumentException();
    }
    
    /**
     * Returns the operation that writeChannel fills in, already holding the acquireLock step, or
     * null when nothing is to be replicated.
     */
    private synchronized FTReflectionOperation performAquireLock(String commitId)
        throws EDatabaseException
    {
        FTReflectionOperation ftOp = null;
        // Unlike the other replicated methods, this does not check mgr.okToReplicate(). The
        // decision is deferred to replicateFTRelectionOp, called at the end of writeChannel.
        if (replicationEnabled() && !mReplSyncMgr.suppressSynchronization(commitId)) {
            ftOp = FTMgramFactory.createReflectionOperation();
            ftOp.addMethod(7,
                           "acquireLock",
                           null,
                           null);
        } 
        mDupDetectDBQ.acquireLock();   
        return ftOp;
    }
    
    /**
     * Appends releaseLock to the gathered operation, when there is one, and then releases the
     * local lock.
     */
    private void performReleaseLock(FTReflectionOperation ftOp)
        throws EDatabaseException
    {
        if (ftOp != null) {
            ftOp.addMethod(7,
                           "releaseLock",
                           null,
                           null);
        }
        mDupDetectDBQ.releaseLock();
    }
    
    /**
     * Commits locally. The returned operation holds only a commit step; writeChannel's gathered
     * operation gets its commit from performUpdateAllRecordInfoTx or performWriteTx instead.
     */
    private FTReflectionOperation performCommit()
        throws EDatabaseException
    {
        FTReflectionOperation ftOp = null;

        if (replicationEnabled()) { 
            ftOp = FTMgramFactory.createReflectionOperation();
            ftOp.addMethod(7,
                           "commit",
                           null,
                           null);
        } 
        mDupDetectDBQ.commit();
        
        return ftOp;
    }

    /**
     * Appends the update followed by a commit to the gathered operation, so the replica commits
     * the same change; with a null operation only the local update runs.
     */
    private synchronized void performUpdateAllRecordInfoTx(String commitId,
                                                           long endOfLife,
                                                           int channelStatus,
                                                           String channelID,
                                                           FTReflectionOperation ftOp)
        throws EDatabaseException
    {
        if (ftOp != null) {
            ftOp.addMethod(7,
                           "updateAllRecordInfoTx",
                           IDupDetectDBQ.s_updateAllRecordInfoTx,
                           new Object[] { new String(commitId),
                                          new Long(endOfLife),
                                          new Integer(channelStatus),
                                          new String(channelID) });
            ftOp.addMethod(7,
                           "commit",
                           null,
                           null);
        } 
        mDupDetectDBQ.updateAllRecordInfoTx(commitId,
                                            endOfLife,
                                            channelStatus,
                                            channelID);
    }    

    /**
     * Non-transactional entry point: no lock is gathered, and performWrite replicates the insert
     * on its own.
     */
    public synchronized CommitResult write(String commitId,
                                           long lifespan,
                                           long timestamp,
                                           int status,
                                           String channelID) 
        throws EDatabaseException, EInvalidConfiguration, IllegalArgumentException
    {
        return write(commitId, lifespan, timestamp, status, channelID, false, null);
    }
    
    /**
     * Validates again because the public write does not pass through checkLen. A lifespan of 0
     * takes the default. intx picks the transactional or standalone write. A -1 from the queue
     * becomes TXN_COMPLETE; any other value leaves TXN_SUCCESS.
     */
    private synchronized CommitResult write(String commitId,
                                            long lifespan,
                                            long timestamp,
                                            int status,
                                            String channelID,
                                            boolean intx,
                                            FTReflectionOperation ftOp) 
        throws EDatabaseException, EInvalidConfiguration, IllegalArgumentException
    {
        CommitResult result = new CommitResult();
        result.setResult(CommitResult.TXN_SUCCESS);  
            
        if (commitId.length() > 64 || 
            (channelID != null && channelID.length() > 254) ||
            lifespan < 0)
            throw new IllegalArgumentException();

        // default lifespan
        if (lifespan == 0) lifespan = NoDupDetectDb.getDefaultLifeSpan();
        
        long endOfLife = System.currentTimeMillis() + lifespan;
        
        // A null channelID is stored as "-1", so the queue always receives a non-null channel.
        String cid = channelID == null ? "-1" : channelID;
        
        int res = 0;
        if (intx) {
            res = performWriteTx(commitId,
                                 endOfLife,
                                 timestamp,
                                 status,
                                 cid,
                                 ftOp);
        } else {
            res = performWrite(commitId,
                               endOfLife,
                               timestamp,
                               status,
                               cid);
        } 

        if (DEBUG) debug("This commitId was written to db: " + commitId + ":"
                         + new Date(endOfLife) + " with result: " +  res);
            
        if (res == -1) {
            if (DEBUG) debug("The commitId: "+ commitId + " is already in database");
            result.setResult(CommitResult.TXN_COMPLETE);
        }
        return result;
    }

    /**
     * The writeTx and commit steps are appended only when the insert took effect (res not -1), so
     * an existing commitId is not replayed on the replica.
     */
    private synchronized int performWriteTx(String commitId,
                                            long endOfLife,
                                            long timestamp,
                                            int status,
                                            String cid,
                                            FTReflectionOperation ftOp)
        throws EDatabaseException
    {
        int res = mDupDetectDBQ.writeTx(commitId, endOfLife, timestamp, status, cid);
        if (res != -1 && ftOp != null) {
            ftOp.addMethod(7,
                           "writeTx",
                           IDupDetectDBQ.s_writeTxParams,
                           new Object[] { new String(commitId),
                                          new Long(endOfLife),
                                          new Long(timestamp),
                                          new Integer(status),
                                          new String(cid) });
            ftOp.addMethod(7,
                           "commit",
                           null,
                           null);
        }
        return res;        
    }
    
    
    /**
     * Unlike the other single operations, this writes locally first and replicates only when the
     * queue did not return -1, so existing rows are not resent.
     */
    private synchronized int performWrite(String commitId,
                                          long endOfLife,
                                          long timestamp,
                                          int status,
                                          String cid)
        throws EDatabaseException
    {
        int res = mDupDetectDBQ.write(commitId, endOfLife, timestamp, status, cid);
        if (res != -1) {
            ReplicationManager mgr =
                AgentRegistrar.getAgentRegistrar().getReplicationManager();
            
            if (replicationEnabled() && mgr.okToReplicate() &&
                !mReplSyncMgr.suppressSynchronization(commitId)) {
                FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
                op.addMethod(7, 
                             "write",
                             IDupDetectDBQ.s_writeParams,
                             new Object[] { new String(commitId),
                                            new Long(endOfLife),
                                            new Long(timestamp),
                                            new Integer(status),
                                            new String(cid) }); 
                mgr.replicateFTRelectionOp(op);
            }
        }
        return res;
    }

    /**
     * Passes commitId and timestamp through unchanged; the row count is used only for debug
     * output.
     */
    public void delete(String commitId, long timestamp)
	throws EDatabaseException
    {
        if (DEBUG) debug("Going to delete: " + new Date(timestamp));

        int ct = performDelete(commitId, timestamp);
        
	if (DEBUG) debug("Delete completed; deleted " + ct + " rows");
    }
    
    /**
     * Replicates the delete with the same commitId and timestamp, then deletes locally and returns
     * the count of deleted rows.
     */
    private synchronized int performDelete(String commitId, long timestamp)
	throws EDatabaseException
    {
        ReplicationManager mgr =
            AgentRegistrar.getAgentRegistrar().getReplicationManager();
        
        if (replicationEnabled() && mgr.okToReplicate() &&
            !mReplSyncMgr.suppressSynchronization(commitId)) {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(7, 
                         "delete",
                         IDupDetectDBQ.s_deleteParams,
                         new Object[] { commitId, new Long(timestamp) }); 
            mgr.replicateFTRelectionOp(op);
        }
        int ct = mDupDetectDBQ.delete(commitId, timestamp);
        
        return ct;
    }

    public void deleteOld()
	throws EDatabaseException
    {
	// The cutoff is taken once here and the same value is sent to the replica, so both sides
	// delete against one time rather than their own clocks.
	long time = System.currentTimeMillis();

	if (DEBUG) debug("Going to clean: " + new Date(time));

        int ct = performDeleteOld(time);

	debugCleaningDone(ct);
    }
    
    private synchronized int performDeleteOld(long time)
	throws EDatabaseException
    {
        ReplicationManager mgr =
            AgentRegistrar.getAgentRegistrar().getReplicationManager();
        
        // No suppressSynchronization check here, since the cleanup is not tied to a single
        // commitId.
        if (replicationEnabled() && mgr.okToReplicate()) {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(7, 
                         "deleteOld",
                         IDupDetectDBQ.s_deleteOldParams,
                         new Object[] { new Long(time) }); 
            mgr.replicateFTRelectionOp(op);
        }
        int ct = mDupDetectDBQ.deleteOld(time);
        
        return ct;
    }

    /**
     * Removes every row locally and, when replication is enabled and allowed, on the replica too.
     */
    public synchronized void deleteAll()
        throws EDatabaseException
    {
	if (DEBUG) debug("Going to clean all data");
        
        int ct = performDeleteAll();
        
        debugCleaningDone(ct);
    }
    
    private void debugCleaningDone(int ct)
    {
	if (DEBUG) debug("Cleaning done; deleted " + ct + " rows");
    }
    
    private synchronized int performDeleteAll()
	throws EDatabaseException
    {
        ReplicationManager mgr =
            AgentRegistrar.getAgentRegistrar().getReplicationManager();
        
        if (replicationEnabled() && mgr.okToReplicate()) {
            FTReflectionOperation op = FTMgramFactory.createReflectionOperation();
            op.addMethod(7, 
                         "deleteAll",
                         IDupDetectDBQ.s_deleteAllParams,
                         null);
            mgr.replicateFTRelectionOp(op);
        }
        int ct = mDupDetectDBQ.deleteAll();
        
        return ct;
    }    

    public IDupDetectDBQ getDupDetectDBQ() {
        return mDupDetectDBQ;
    }

    public synchronized String [] getLimits() 
        throws EDatabaseException
    {
        return mDupDetectDBQ.getLimits();
    }

    /**
     * Delegates to the sync manager, which exists only when replication was enabled at
     * construction.
     */
    public synchronized String [] startDynamicSync()
        throws EDatabaseException
    {
        return mReplSyncMgr.startDynamicSync();
    }

    public synchronized void completeDynamicSync()
    {
        mReplSyncMgr.completeDynamicSync();
    }
    
    public synchronized void setCurrentReplicationCommitId(String commitId)
    {
        mReplSyncMgr.setCurrentCommitId(commitId);
    }

    /**
     * Writes a batch of rows under one lock and a single commit, without replication. An empty
     * list takes no lock. If a write fails, the commit is skipped but the lock is still released.
     * Each element must be an IDbDupDetectData.
     */
    public synchronized void writeDupDetectData(List dataList) 
        throws EDatabaseException
    {
        if (!dataList.isEmpty()) {
            Iterator iter = dataList.iterator();
            // acquire lock
            mDupDetectDBQ.acquireLock();
            try {
                while (iter.hasNext()) {
                    IDbDupDetectData data = (IDbDupDetectData)iter.next();
                    mDupDetectDBQ.writeTx(data.getCommitID(),
                                          data.getEndOfLife(),
                                          data.getCreationTime(),
                                          data.getStatus(),
                                          data.getChannelID());
                }
                // commit
                mDupDetectDBQ.commit();
            } finally {
                // release lock
                mDupDetectDBQ.releaseLock();
            }
        }
    }

    /**
     * Delegates the range query to the queue, passing the bounds, count and inclusive flag through
     * unchanged.
     */
    public synchronized List getDupDetectData(
        String minimum, 
        String maximum, 
        int count, 
        boolean inclusive)
        throws EDatabaseException
    {
        return mDupDetectDBQ.getRecords(minimum, maximum, count, inclusive);
    }
}
