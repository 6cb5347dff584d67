/*
 * Copies a replicated broker's persistent storage from a peer installation onto the local target
 * store so that the target matches the source. execute loads the target's settings and goes on
 * only if the target names a primary or backup configuration; it then builds a source Broker from
 * the peer's properties and install directory and calls sync. sync runs a fixed sequence: mark
 * broker states, recovery log, sync point and connection ID, queues, client registry, pub/sub
 * undelivered data, remote-broker and route tables, transaction files, optional
 * duplicate-detection records, then reset states. Most steps reconcile keys the same way: each
 * source key is removed from the target's key table, so matched keys are updated, unmatched source
 * keys are added, and keys left in the target table are deleted.
 */
package progress.message.broker;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IDupDetectDBQ;
import progress.message.dbq.IInitDbDBQ;
import progress.message.dbq.IRegDBQ;
import progress.message.dbq.IRoutingDBQ;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbDupDetectData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dd.NoDupDetectDbConnection;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.util.server.OStream;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.SessionConfig;

/**
 * Extends DebugObject for the DEBUG flag and debug(); a debug name is passed only when global
 * debugging is on.
 */
public class SyncBrokerDatabase extends DebugObject {

    /**
     * Used by log() and by execute; log() falls back to OStream when this is null.
     */
    private IComponentContext m_context;
    private Properties m_props;
    
    /**
     * Base directory for resolving a relative source recovery-log path; also shown in the start
     * message.
     */
    private String m_sourceInstallDir;

    /**
     * Only stores its arguments; nothing is opened until execute runs.
     */
    public SyncBrokerDatabase(IComponentContext context, Properties props, String sourceInstallDir) {
        super(DebugState.GLOBAL_DEBUG_ON ? "SyncBrokerDatabase" : null);
        m_sourceInstallDir = sourceInstallDir;
        m_context = context;
        m_props = props;
    }

    /**
     * The target's settings are loaded first because the replication check and the log block size
     * both come from them.
     */
    public void execute() throws Exception {
        Broker target = new Broker();
        target.loadTargetConfigProperties(m_props);
        if (target.REPLICATED) {
            
            Broker source = new Broker();
            // The source gets the target's block size, because loadSourceConfigProperties reads no
            // block-size property of its own.
            source.loadSourceConfigProperties(m_props, m_sourceInstallDir, target.LOG_BLOCK_SIZE);
            sync(source,target);
        } else {
            // A non-replicated target only produces a SEVERE log entry; no exception is thrown, so
            // the caller returns normally.
            m_context.logMessage("Broker not replicated, cannot synchronize.", Config.SEVERE);
        }
    }

    /**
     * Steps run in a fixed order and share the two opened brokers. Any failure is logged as a
     * WARNING with its original exception, then replaced by a new Exception carrying only a
     * message. The finally block closes both brokers whether or not the sync succeeded.
     */
    private void sync(Broker source, Broker target) throws Exception {
        try {
            log("Starting SonicMQ Storage Synchronization from: " + m_sourceInstallDir);
            
            //-Initialize source and target
            source.initialize();
            target.initialize();
            // Both stores are opened before the state check, so a refused source still passes
            // through the finally block's close calls.
            initializeBrokerStates(source, target);
            
            log("Starting Recovery Log Synchronization...");
            //-Copy RECOVERY_LOG
            syncLogFiles(source,target);

            //-Copy SyncPoint and ClientId
            syncBrokerInfo(source,target);
            
            log("Recovery Log Synchronization Complete.");

            log("Starting Queue Synchronization...");
            
            //-Copy queues
            syncQueues(source,target);
            
            log("Queue Synchronization Complete.");
            
            log("Starting Client Registry Synchronization...");
            
            //-Copy Client information - Subscribers/durables, etc
            syncClientRegistry(source,target);
            
            log("Client Registry Synchronization Complete.");

            log("Starting PubSub Store Synchronization...");
            
            //-Copy intact undelivered and message payloads
            syncDurableSubStore(source,target);
            
            log("PubSub Store Synchronization Complete.");

            log("Starting DRA Registry Synchronization...");
            
            //-Clean tables:  RemoteBrokerRegistry and RouteInfo
            syncRBRegistry(source, target);
            syncRouteInfo(source,target);
            
            log("DRA Registry Synchronization Complete");

            log("Starting Transaction File Synchronization...");
            
            //-Sync TXN files
            syncTxnFiles(source, target);
            
            log("Transaction File Synchronization Complete.");

            // The target's flag decides; when it is set, the target's duplicate-detection records
            // are left untouched.
            if (!target.INDEXED_TXN_DB_SHARED) {
                log("Starting Duplicate Detection Synchronization...");
                syncDupDetect(source,target);
                log("Duplicate Detection Synchronization Complete.");
            } else {
                log("Detected Shared Duplicate Detection Database ...  Synchronization Skipped...");
            }

            log("Completing SonicMQ Storage Synchronization...");
            
            // Reached only when every earlier step succeeded; after a failure the target keeps the
            // STANDBY_SYNC state set at the start.
            finalizeBrokerStates(source, target);

            log("SonicMQ Storage Synchronization Complete.");
        } catch (EDatabaseException ede) {
            BrokerComponent.getComponentContext().logMessage(ede,Config.WARNING);
            throw new Exception("Unexpected EDatabaseException occurred while synchronizing the message store");
        } catch (IOException ioe) {
            BrokerComponent.getComponentContext().logMessage(ioe,Config.WARNING);
            throw new Exception("Unexpected IOException occurred while copying the log files");
        } catch(Throwable t) {
            BrokerComponent.getComponentContext().logMessage(t,Config.WARNING);
            throw new Exception("Error occurred while synchronizing the message store");
        } finally {
            source.close();
            target.close();
        }
    }

    /**
     * A source whose last known state is STANDBY_SYNC carries the mark this method puts on a
     * target, so it is refused with IllegalStateException. Marking the target STANDBY_SYNC before
     * any data is copied means a later run that uses this target as its source is refused until
     * finalizeBrokerStates clears the mark.
     */
    private void initializeBrokerStates(Broker source, Broker target) throws EDatabaseException, IllegalStateException {
    	//Check SourceBroker's last known state. Do not initiate synch if state equals 'STANDBY_SYNC'.
        //Set the TargetBroker's last known state to 'STANDBY_SYNC'.
    	//TODO: Do these db updates need to be commited?
        IRegDBQ sourceRegDBQ = source.getBrokerDatabase().getIRegDBQ();
        int sourceState = sourceRegDBQ.getBrokerLastKnownState();
        if (sourceState == BrokerStatus.STANDBY_SYNC) {
            throw new IllegalStateException("Cannot synchronize from a broker with a last known state of STANDBY_SYNC");
        }
        IRegDBQ targetRegDBQ = target.getBrokerDatabase().getIRegDBQ();
        targetRegDBQ.setBrokerLastKnownState(BrokerStatus.STANDBY_SYNC);
    }
    
    /**
     * Sets both brokers' last known state to BrokerStatus.UNKNOWN, which clears the STANDBY_SYNC
     * mark placed on the target by initializeBrokerStates.
     */
    private void finalizeBrokerStates(Broker source, Broker target) throws EDatabaseException {
    	//Reset the target and source brokers' last known state to 'STATE_EXIT_RUN'
    	//TODO: Do these db updates need to be commited?
    	IRegDBQ sourceRegDBQ = source.getBrokerDatabase().getIRegDBQ();
        IRegDBQ targetRegDBQ = target.getBrokerDatabase().getIRegDBQ();
        sourceRegDBQ.setBrokerLastKnownState(BrokerStatus.UNKNOWN);
        targetRegDBQ.setBrokerLastKnownState(BrokerStatus.UNKNOWN);
    }

    /**
     * Copies the source recovery log files into the target's LOG_PATH, then writes the source
     * log's timestamp into the target registry through the init DBQ, so the stored log time
     * matches the copied files. Needs both brokers initialized, since m_log and m_initDBQ are set
     * in initialize.
     */
    private void syncLogFiles(Broker source, Broker target) throws IOException {
        source.m_log.copy(target.LOG_PATH);
        if (DEBUG) {
            debug("copied log files to " + target.LOG_PATH);
        }
        long sourceLogTime = source.m_log.getTimestamp();
        if (DEBUG) {
            debug("source log time is " + new Date(sourceLogTime));
        }
        target.m_initDBQ.initializeLogTime(sourceLogTime);
        if (DEBUG) {
            debug("target log time is now: " + new Date(target.getRegDBQ().getLogTime()));
        }
    }

    /**
     * Copies two registry values from source to target: the sync point location, written under the
     * target registry lock, and the last connection ID.
     */
    private void syncBrokerInfo(Broker source, Broker target) throws EDatabaseException {
        IRegDBQ sourceRegDBQ = source.getBrokerDatabase().getIRegDBQ();
        IRegDBQ targetRegDBQ = target.getBrokerDatabase().getIRegDBQ();
        
        // synchronize SyncPoint location
        SyncpointLoc sourceLoc = null;
        sourceLoc = sourceRegDBQ.getSyncPtLoc();
        // When the source has no sync point, a fixed SyncpointLoc((short) -1, 0L) is written, so
        // the target's previous location is always replaced.
        if (sourceLoc ==null) {
            sourceLoc = new SyncpointLoc((short) -1, 0L);
        }
        // The flag ensures releaseLock runs only after acquireLock has returned.
        boolean needRelease = false;
        try {
            targetRegDBQ.acquireLock();
            needRelease  = true;
            targetRegDBQ.setSyncPtLoc(sourceLoc);
        } finally {
            if (needRelease) {
                targetRegDBQ.releaseLock();
            }
        }
        
        // synchronize the last connection ID
        long lastConnId = sourceRegDBQ.getLastConnectionID();
        targetRegDBQ.setLastConnectionID(lastConnId);
    }

    /**
     * Replaces the target's remote-broker table outright: every target entry is deleted by its ID,
     * then every source entry is re-added. Each row is an Object[] holding the ID as a Long at
     * index 0, then URL, peer URL, user, password, node and broker name at indexes 1 to 6.
     * addRemoteBroker takes node and broker before user and password, which is why the arguments
     * are reordered.
     */
    private void syncRBRegistry(Broker source, Broker target) throws EDatabaseException {
        Vector sourceRBs = source.getBrokerDatabase().getIRoutingDBQ().getRemoteBrokers();
        Vector targetRBs = target.getBrokerDatabase().getIRoutingDBQ().getRemoteBrokers();
        Enumeration enu = targetRBs.elements();
        while (enu.hasMoreElements()) {
            Object[] rb = (Object[]) enu.nextElement();
            long cid = ((Long) rb[0]).longValue();
            target.getBrokerDatabase().getIRoutingDBQ().deleteRemoteBroker(cid);
        }
        enu = sourceRBs.elements();
        while (enu.hasMoreElements()) {
            Object[] rb = (Object[]) enu.nextElement();
            long cid = ((Long) rb[0]).longValue();
            String url = (String) rb[1];
            String ftPeerURL = (String) rb[2];
            String user = (String) rb[3];
            String pass = (String) rb[4];
            String node = (String) rb[5];
            String broker = (String) rb[6];
            target.getBrokerDatabase().getIRoutingDBQ().addRemoteBroker(cid, url, ftPeerURL,
                    node,broker,user,pass);
        }
    }

    /**
     * Replaces the target's route table in one locked transaction: the source routes are read
     * before the lock is taken, each existing target route is deleted by its node, global and
     * broker names, each source route is added, and a single commit covers all of it. The finally
     * block releases the lock even if a delete or add fails.
     */
    private void syncRouteInfo(Broker source, Broker target) throws EDatabaseException {
        Vector sourceRoutes = source.getBrokerDatabase().getIRoutingDBQ().getRoutes();
        IRoutingDBQ targetDB = target.getBrokerDatabase().getIRoutingDBQ();
        targetDB.acquireLock();
        try {
            Vector targetRoutes = targetDB.getRoutesTx();
            Enumeration enu = targetRoutes.elements();
            while (enu.hasMoreElements()) {
                RouteInfo route = (RouteInfo) enu.nextElement();
                targetDB.deleteRoutesByNodeGlobalBrokerTx(route.getNodeName(),route.getGlobalName(),route.getBrokerName());
            }
            enu = sourceRoutes.elements();
            while (enu.hasMoreElements()) {
                RouteInfo route = (RouteInfo) enu.nextElement();
                targetDB.addRouteTx(route);
            }
            targetDB.commit();
        } finally {
            targetDB.releaseLock();
        }
    }


    /**
     * After the first loop, targetClients holds only clients absent from the source. For example,
     * source IDs {1, 2} and target IDs {2, 3} give addList [1], updateList [2], and deletion of 3.
     * Deletions happen first in one committed registry transaction. Each update or add then runs
     * in its own transaction, which saveClientAndSubscriptions commits and the finally block
     * releases. Apart from debug output, the update and add loops perform the same calls.
     */
    public void syncClientRegistry(Broker source, Broker target) throws 
            EDatabaseException, IOException {
        // collect clients on source and target. clients, which are in source
        // but not in target must be added to target. clients that exist on
        // target and source must be updated on target.
        
        LongHashTable sourceClients = source.getBrokerDatabase().getAllClientAttributes();
        LongHashTable targetClients = target.getBrokerDatabase().getAllClientAttributes();
        Vector addList = new Vector();
        Vector updateList = new Vector();
        Enumeration enu = sourceClients.keys();
        while(enu.hasMoreElements()) {
            long cid = ((Long)enu.nextElement()).longValue();
            BrokerDatabase.ClientAttributes sourceClient = (BrokerDatabase.ClientAttributes) sourceClients.get(cid);
            if (DEBUG) debug ("Checking source client: " + sourceClient);
            // remove both fetches the target record and drops it from the table, which is what
            // leaves only target-only clients behind.
            BrokerDatabase.ClientAttributes targetClient = (BrokerDatabase.ClientAttributes) targetClients.remove(cid);
            if (DEBUG) debug ("Found matching in target: " + targetClient);
            if (targetClient==null) {
                // client not target. add it
                if (DEBUG) debug ("Client not in target: " + sourceClient);
                addList.add(sourceClient);
            } else {
                // client already exists in target. update it
                if (DEBUG) debug ("Client already in target: " + sourceClient);
                updateList.add(sourceClient);
            }
        }

        target.getBrokerDatabase().beginRegDBTran();
        try {
            
            // clients in the target, but not in the source must be removed.
            enu  = targetClients.keys();
            while(enu.hasMoreElements()) {
                Long cid = (Long) enu.nextElement();
                target.getBrokerDatabase().delClient(cid.longValue());
            }
            target.getBrokerDatabase().commitRegTran();
        } finally {
            target.getBrokerDatabase().releaseRegDBTran();
        }
        
        // update clients and their subscriptions one by one
        enu = updateList.elements();
        if (DEBUG) debug ("update list size = " + updateList.size());
        while(enu.hasMoreElements()) {
            BrokerDatabase.ClientAttributes client = 
                (BrokerDatabase.ClientAttributes) enu.nextElement();
            // The target client context is rebuilt from the source record's stored serialized
            // configuration, and its last connected time is copied from the same record.
            IClientContext ctx = ClientContextCreator.createCC(client.cid, 
                    client.unserializeCsc(), null, false);
            ctx.setLastConnectedTime(client.lastConnectedTime);
            // Subscriptions are read from the source before the target transaction begins, so the
            // transaction covers only target writes.
            Vector subs = source.getBrokerDatabase().getClientSubscriptions(client.cid);
            
                target.getBrokerDatabase().beginRegDBTran();
                try {
                    target.getBrokerDatabase().saveClient(ctx,false);
                    saveClientAndSubscriptions(client, subs, target);
                } finally {
                    target.getBrokerDatabase().releaseRegDBTran();
                }
                if (DEBUG) { debug("Updated client " + ctx); }
        }

        // add clients and their subscriptions one by one
        enu = addList.elements();
        if (DEBUG) { debug("Add list size = " + addList.size()); }
        while(enu.hasMoreElements()) {
            BrokerDatabase.ClientAttributes client = 
                (BrokerDatabase.ClientAttributes) enu.nextElement();
            if (DEBUG) { debug(client.toString()); }
            IClientContext ctx = ClientContextCreator.createCC(client.cid, 
                    client.unserializeCsc(), null, false);
            ctx.setLastConnectedTime(client.lastConnectedTime);
            Vector subs = source.getBrokerDatabase().getClientSubscriptions(client.cid);

                target.getBrokerDatabase().beginRegDBTran();
                try {
                    target.getBrokerDatabase().saveClient(ctx,false);
                    if (DEBUG) { debug("Added client " + ctx); }
                    saveClientAndSubscriptions(client, subs, target);
                } finally {
                    target.getBrokerDatabase().releaseRegDBTran();
                }
        }
    }

    /**
     * Saves the client's subscriptions, if any, and commits the registry transaction.
     */
    private void saveClientAndSubscriptions(BrokerDatabase.ClientAttributes client, Vector subs, Broker target) throws IOException {

        // With null subscriptions nothing extra is saved, but the commit below still runs, so the
        // client saved by the caller is committed either way.
        if (subs != null) {
            target.getBrokerDatabase().saveClientDBSubscriptions(client.cid, subs);
            if (DEBUG) {
                debug("Saving subscriptions for: " + client);
                Iterator it = subs.iterator();
                while (it.hasNext()) {
                    debug("" + it.next());
                }
            }
        }
        // This is the only commit for the registry transaction opened by the caller; the caller's
        // finally block then releases it.
        target.getBrokerDatabase().commitRegTran();
    }

    /**
     * For each undelivered message ID in the source, a target that lacks the message gets a copy,
     * and then its per-client undelivered records are reconciled. IDs found only in the target
     * afterwards have all their per-client records removed. Each target write runs inside a
     * pub/sub transaction that is committed and then released.
     */
    public void syncDurableSubStore(Broker source, Broker target) throws
            EDatabaseException, IOException {

        //-Copy intact undelivered and message payloads
        //--For each "intact" msg in source:
        LongHashTable sourceMsgIDs = source.getBrokerDatabase().getAllUndelMessageIDs();
        LongHashTable targetMsgIDs = target.getBrokerDatabase().getAllUndelMessageIDs();
        Enumeration enu = sourceMsgIDs.keys();
        while(enu.hasMoreElements()) {
            Long sourceMsgID = (Long) enu.nextElement();
            if (DEBUG) debug("Enumerating source message: " + sourceMsgID);
            Long targetMsgID = (Long) targetMsgIDs.remove(sourceMsgID.longValue());
            if (DEBUG) debug("Checking target for message " + sourceMsgID + ", found " + targetMsgID);
            if (targetMsgID==null) {
                // target broker is missing this header
                // copy it to target
                // TODO was the original marked as sequence 0 by the person doing this?
                // doing that would be the right thing to do if we want to insure
                // the broker get the message
                IMgram msg = source.getBrokerDatabase().getMgram(sourceMsgID);
                String JMSMessageId = null;
                // Messages on system subjects are stored with a null JMS message ID; only other
                // messages have theirs extracted from the envelope.
                if (!SessionConfig.isSystemSubject(msg.getSubject())) {
                    JMSMessageId = Envelope.getMessageID(msg);
                }
                // The stored timestamp is the time of this sync, not a time taken from the source.
                java.util.Date timestamp = new java.util.Date(System.currentTimeMillis());                
                target.getBrokerDatabase().beginPubSubDBTran();
                try {
	                // The sequence number comes from the message's own broker handle.
	                target.getBrokerDatabase().addMessage(msg, sourceMsgID.longValue(), 
                        msg.getBrokerHandle().getSequenceNumber(), timestamp, JMSMessageId);
                    target.getBrokerDatabase().commitPubSubTran();
                } finally {
                    target.getBrokerDatabase().releasePubSubDBTran();
                }
                if (DEBUG) debug("Added Header for " + sourceMsgID);
            }

            // Called for every source ID, whether or not its message was just added, so existing
            // messages also get their client records brought in line.
            syncClientUndelivered(sourceMsgID, source, target);

        }

        // enumerate all remaining tracking messages in target
        Enumeration targetEnum = targetMsgIDs.keys();
        while (targetEnum.hasMoreElements()) {
            Long tracking = (Long)targetEnum.nextElement();
            if (DEBUG) debug("Syncing target msg not present at source for msg id: " + tracking);

            LongHashTable targetUndeliv = target.getBrokerDatabase().getUndelClientsByMsg(tracking.longValue());
            Enumeration delete = targetUndeliv.elements();
            // A transaction is opened only when the message has at least one client record;
            // removeTrackingFromTarget commits it and the finally block releases it.
            if (delete.hasMoreElements()) {
                boolean needsRelease = false;
                target.getBrokerDatabase().beginPubSubDBTran();
                needsRelease = true;

                try {
                    removeTrackingFromTarget(delete, target, tracking);
                } finally {
                    if (needsRelease) {
                        target.getBrokerDatabase().releasePubSubDBTran();
                    }
                }
            }
        }

    }

    /**
     * Reconciles one message's undelivered records, keyed by client ID, inside a single pub/sub
     * transaction. Missing records are added, records that differ are overwritten with the source
     * values, and target-only records are deleted. For example, source clients {5, 7} and target
     * clients {7, 9}, with 7 equal on both sides, give an add for 5, no write for 7 and a delete
     * for 9. The commit happens in removeTrackingFromTarget even when nothing was deleted.
     */
    public void syncClientUndelivered(Long tracking, Broker source, Broker target) throws
            EDatabaseException, EOperationCancelled {
        if (DEBUG) debug("Synchronizing Undelivered list for: " + tracking);
        LongHashTable sourceUndeliv = source.getBrokerDatabase().getUndelClientsByMsg(tracking.longValue());
        LongHashTable targetUndeliv = target.getBrokerDatabase().getUndelClientsByMsg(tracking.longValue());
        target.getBrokerDatabase().beginPubSubDBTran();
        try {
            Enumeration sourceClients = sourceUndeliv.keys();
            while(sourceClients.hasMoreElements()) {
                long sourceCID = ((Long)sourceClients.nextElement()).longValue();
                if (DEBUG) debug("Enumerating source undeliv. records - CID: " + sourceCID);
                BrokerDatabase.ClientDeliveryInfo sourceInfo = (BrokerDatabase.ClientDeliveryInfo) sourceUndeliv.get(sourceCID);
                if (DEBUG) debug("Source Record for CID " + sourceCID + ": " + sourceInfo);
                BrokerDatabase.ClientDeliveryInfo targetInfo = (BrokerDatabase.ClientDeliveryInfo) targetUndeliv.remove(sourceCID);
                if (DEBUG) debug("Target Record for CID " + sourceCID + ": " + targetInfo);
                if (targetInfo == null) {
                    target.getBrokerDatabase().addUndeliveredHeader(sourceInfo.cid, tracking.longValue(), sourceInfo.seqno,
                            sourceInfo.redelivered, sourceInfo.expiration, sourceInfo.timestamp, sourceInfo.size, sourceInfo.fromRemote,
                            sourceInfo.persistent, sourceInfo.undelSubjectIds);
                    if (DEBUG) debug("Added " + tracking.longValue() + " to target " + sourceInfo);
                } else {
                    // Records that compare equal are left untouched, so the comparison in
                    // ClientDeliveryInfo.equals decides which records get rewritten.
                    if (!targetInfo.equals(sourceInfo)) {
                        // Debug only: reports when one side carries undelivered subject IDs and
                        // the other does not; the update below runs either way.
                        if (DEBUG && ((sourceInfo.undelSubjectIds == null && targetInfo.undelSubjectIds != null) ||
                           (sourceInfo.undelSubjectIds != null && targetInfo.undelSubjectIds == null))) {
                            debug("UndelMsgs type mismatch: sourceInfo+ " + sourceInfo + " targetInfo= " + targetInfo);
                        }
                        // The argument order here is redelivered then seqno, the reverse of
                        // addUndeliveredHeader above.
                        target.getBrokerDatabase().updateDeliveryInfo(tracking.longValue(), sourceCID, sourceInfo.redelivered,
                                sourceInfo.seqno, sourceInfo.expiration, sourceInfo.timestamp, sourceInfo.size, sourceInfo.fromRemote,
                                sourceInfo.persistent, sourceInfo.undelSubjectIds);
                        if (DEBUG) debug("Updated " + tracking.longValue() + " to target " + sourceInfo);
                    }
                }

            }

            // The remove calls above leave only clients that hold this message in the target but
            // not in the source.
            Enumeration delete = targetUndeliv.elements();
            removeTrackingFromTarget(delete, target, tracking);
        } finally {
            target.getBrokerDatabase().releasePubSubDBTran();
        }
    }

    /**
     * Deletes each given record through delMsg with its client ID, the message ID and -1, then
     * commits. The commit runs even when the enumeration is empty, so callers rely on it to commit
     * their open pub/sub transaction. Callers must begin that transaction beforehand and release
     * it afterwards.
     */
    private void removeTrackingFromTarget(Enumeration delete, Broker target, Long tracking) throws EDatabaseException, EOperationCancelled {
        while (delete.hasMoreElements()) {
            BrokerDatabase.ClientDeliveryInfo targetInfo = (BrokerDatabase.ClientDeliveryInfo) delete.nextElement();
            if (DEBUG) debug("Removed " + tracking.longValue() + " from target " + targetInfo);
            target.getBrokerDatabase().delMsg(targetInfo.cid, tracking.longValue(), -1);
        }
        target.getBrokerDatabase().commitPubSubTran();
    }

    /**
     * Target transaction files are deleted before the copy, so a target file with no source
     * counterpart does not survive. Files are matched by the TXN_FILE_PREFIX of each side's
     * LOG_PATH.
     */
    public void syncTxnFiles(Broker source, Broker target) throws
            FileNotFoundException, IOException {
        // simply delete the TXN files in the target broker and overwrite them with source files
        if (DEBUG) debug("entering syncTxnFiles");
        target.deleteAllDiskResidentTxnFiles();
        
        source.copyDiskResidentTxnFiles(target.LOG_PATH);
    }


    /**
     * Queues are compared by name. Target-only queues have their messages deleted, with a commit
     * after each queue, all under one lock. Source-only queues have every source message copied,
     * each save under its own lock, followed by one commit if anything was saved. Queues present
     * on both sides go through syncQueue. Queues are never created or dropped here; only message
     * calls are made.
     */
    public void syncQueues(Broker source, Broker target) throws EDatabaseException, IOException {

        if (DEBUG) {
            debug("entering syncQueues");
        }
        Hashtable sourceQueues = new Hashtable();
        IDbDataEnum sourceQueueEnum = source.getBrokerDatabase().getIPtpDBQ().getQueuesDbDataEnum();
        while (sourceQueueEnum.hasMoreElements()) {
            IDbQueueData qdata = (IDbQueueData) sourceQueueEnum.nextElement();
            sourceQueues.put(qdata.getQueueName(), qdata);
        }
        Hashtable targetQueues = new Hashtable();
        IDbDataEnum targetQueueEnum = target.getBrokerDatabase().getIPtpDBQ().getQueuesDbDataEnum();
        while (targetQueueEnum.hasMoreElements()) {
            IDbQueueData qdata = (IDbQueueData) targetQueueEnum.nextElement();
            targetQueues.put(qdata.getQueueName(), qdata);
        }
        Vector addList = new Vector();
        Vector updateList = new Vector();
        Enumeration enu = sourceQueues.keys();
        while(enu.hasMoreElements()) {
            String queueName = (String) enu.nextElement();
            // remove leaves targetQueues holding only the names that have no source counterpart.
            IDbQueueData targetQueue = (IDbQueueData) targetQueues.remove(queueName);
            if (targetQueue==null) {
                // queue not target. add it
                addList.add(queueName);
            } else {
                // queue already exists in target. update it
                updateList.add(queueName);
            }
        }

        // queues in the target, but not in the source must be removed.
        enu = targetQueues.keys();
        // The lock is taken only when at least one target-only queue exists.
        if (enu.hasMoreElements()) {
            boolean needRelease = false;
            try {
                target.getBrokerDatabase().getIPtpDBQ().acquireLock();
                needRelease = true;
                while (enu.hasMoreElements()) {
                    String qname = (String)enu.nextElement();
                    target.getBrokerDatabase().getIPtpDBQ().deleteQMsgs(qname);
                    target.getBrokerDatabase().getIPtpDBQ().commit();
                }
            } finally {
                releaseDBLockCheckingNeedRelease(needRelease, target);
            }
        }

        enu = addList.elements();
        while (enu.hasMoreElements()) {
            String qname = (String)enu.nextElement();
            LongHashTable sourceIDs = source.getBrokerDatabase().getIPtpDBQ().getMessageIDsInQueue(qname);

            Enumeration enumSourceIDs = sourceIDs.keys();
            // Stays false for an empty source queue, which skips the commit below.
            boolean added = false;
            while(enumSourceIDs.hasMoreElements()) {
                long id = ((Long)enumSourceIDs.nextElement()).longValue();
                IMgram msg = source.getBrokerDatabase().getIPtpDBQ().getQMgram(qname,id);
                try {
                    target.getBrokerDatabase().getIPtpDBQ().acquireLock();
                    target.getBrokerDatabase().getIPtpDBQ().saveQMsg(qname, msg);
                    added = true;
                } finally {
                   target.getBrokerDatabase().getIPtpDBQ().releaseLock();
                }
            }
            if (added) {
                try {
                    target.getBrokerDatabase().getIPtpDBQ().acquireLock();
                    target.getBrokerDatabase().getIPtpDBQ().commit();
                } finally {
                    target.getBrokerDatabase().getIPtpDBQ().releaseLock();
                }
            }
        }

        enu = updateList.elements();
        while (enu.hasMoreElements()) {
            String qname = (String)enu.nextElement();
            syncQueue(qname,source,target);
        }

    }

    /**
     * Reconciles one queue by message ID. For example, source IDs {1, 2} and target IDs {2, 3}
     * delete 3 and add 1. Deletions run under one lock with a commit. Each addition saves under
     * its own lock without committing, and a final locked commit covers the additions; that final
     * commit runs even when nothing changed. Messages with the same ID on both sides are not
     * compared, so their target copies stay as they are.
     */
    public void syncQueue(String qname, Broker source, Broker target) throws
            EDatabaseException, IOException {
                
        if (DEBUG) {
            debug( "synching queue " + qname );
        }
        
        LongHashTable sourceIDs = 
            source.getBrokerDatabase().getIPtpDBQ().getMessageIDsInQueue(qname);
        LongHashTable targetIDs = 
            target.getBrokerDatabase().getIPtpDBQ().getMessageIDsInQueue(qname);
    
        int sourceMsgCount = sourceIDs.size();
        
        if( DEBUG )
        {
            debug( "Source " + qname + " contains " + sourceMsgCount + " msgs" );
        }
        
        Vector toBeAdded = new Vector();
        Enumeration enumSourceIDs = sourceIDs.keys();
        while (enumSourceIDs.hasMoreElements()) {

            Long id = ((Long)enumSourceIDs.nextElement());
            
            // A null result means the target lacked this ID. Matched IDs are removed from
            // targetIDs, leaving only target-only messages.
            if( targetIDs.remove( id ) == null )
            {
	            // this message does not exist in Target. allocate an entry for the
	            // message. At the end of this function we will add the actual messages
	            // to the Target table
	            toBeAdded.addElement( id );            
            }
        }
        

        if (!targetIDs.isEmpty()) {
            // there are target messages that should not be there; remove them.

            boolean needsRelease = false;

            try {
                target.getBrokerDatabase().getIPtpDBQ().acquireLock();
                needsRelease = true;
                Enumeration enumTargetIDs = targetIDs.keys();
                while (enumTargetIDs.hasMoreElements()) {
                    Long id = (Long)enumTargetIDs.nextElement();
                    if (DEBUG) {
                        debug("deleting message " + id + " from " + qname);
                    }
                    target.getBrokerDatabase().getIPtpDBQ().deleteQMsg(qname,id.longValue());
                }

                target.getBrokerDatabase().getIPtpDBQ().commit();
            } finally {
                releaseDBLockCheckingNeedRelease(needsRelease, target);
            }
        }

        int msgAddCount = toBeAdded.size();
        for (int i=0; i<msgAddCount; ++i) {
            Long id = (Long)toBeAdded.elementAt(i);
            if (DEBUG) {
                debug("adding message " + id + " to " + qname);
            }
            // The full message is read from the source before the target lock is taken.
            IMgram m = source.getBrokerDatabase().getIPtpDBQ().getQMgram(qname, id.longValue());
            boolean needRelease = false;
            try {
                target.getBrokerDatabase().getIPtpDBQ().acquireLock();
                needRelease = true;
                target.getBrokerDatabase().getIPtpDBQ().saveQMsg(qname, m);
            } finally {
                releaseDBLockCheckingNeedRelease(needRelease, target);
            }
        }

        boolean needRelease = false;
        try {
            target.getBrokerDatabase().getIPtpDBQ().acquireLock();
            needRelease = true;
            target.getBrokerDatabase().getIPtpDBQ().commit();
        } finally {
            releaseDBLockCheckingNeedRelease(needRelease, target);
        }

    }

    /**
     * Releases the target's queue DBQ lock only when the flag shows acquireLock returned, so a
     * failed acquire is never followed by a release.
     */
    private static void releaseDBLockCheckingNeedRelease(boolean needRelease, Broker target) {
        if (needRelease) {
            target.getBrokerDatabase().getIPtpDBQ().releaseLock();
        }
    }

    /**
     * The target's duplicate-detection records are always cleared first, so an empty source (null
     * limits) leaves the target empty. Records are then read from the source between its minimum
     * and maximum IDs in requests of at most 1024 and written to the target. Each following
     * request starts at the commit ID of the last record written, with the final flag false
     * instead of true, and the loop ends when a request returns no records.
     */
    public void syncDupDetect(Broker source, Broker target) throws EDatabaseException {
        target.getDupDetectDBQ().deleteAll();
        String[] limits = source.getDupDetectDBQ().getLimits();
        if (limits == null) {
            return;  // DDdb is empty
        }
        String minid = limits[0];
        String maxid = limits[1];
        final int requested = 1024;
        List l = source.getDupDetectDBQ().getRecords(minid, maxid, requested, true);
        while (!l.isEmpty()) {
            target.getDupDetectDbConnection().writeDupDetectData(l);
            IDbDupDetectData last = (IDbDupDetectData)l.get(l.size()-1);
            minid = last.getCommitID();
            l = source.getDupDetectDBQ().getRecords(minid, maxid, requested, false);
        }
    }


    /**
     * Messages go to the component context at INFO level when one is set, otherwise to OStream.
     */
    private void log(String out) {
        if (m_context!=null) {
            m_context.logMessage(out, Config.INFO);
        } else {
            OStream.println(out);
        }
    }


   /**
    * One side of the sync: its configuration, opened store handles and recovery log. A
    * load*ConfigProperties call must come first to set paths and store settings, then initialize
    * to open the stores and log; the getters return null or fail before that. close shuts things
    * down.
    */
   class Broker {

       // configuration parameters
       String BROKER_NAME;
       /**
        * Defaults to "Embedded" on both sides.
        */
       String DATABASE_STORE_TYPE;
       /**
        * Read from MQSTORE_DB_CONNECT for the target and FTPEER_MQSTORE_DB_CONNECT for the source,
        * with the same default.
        */
       String MQSTORE_DB_CONNECT;
       boolean INDEXED_TXN_DB_SHARED;
       boolean INDEXED_TXN;
       String INDEXED_TXN_JDBC_DRIVER;
       String INDEXED_TXN_DB_CONNECT;
       String INDEXED_TXN_DB_USER;
       String INDEXED_TXN_DB_PASSWORD;
       String INDEXED_TXN_DB_PROPERTIES;
       String INDEXED_TXN_TABLE_NAME;
       /**
        * Directory holding the recovery logs and transaction files; it is made absolute for the
        * source only when relative.
        */
       String LOG_PATH;
       String LOG_FILE_1;
       String LOG_FILE_2;
       /**
        * Target value comes from RECOVERY_LOG_BLOCK_SIZE, default 8192; the source copies the
        * target's value.
        */
       int LOG_BLOCK_SIZE;
       String TXN_FILE_PREFIX;

       // derived parmaeters
       String DEBUG_NAME;
       /**
        * Set only by loadTargetConfigProperties, so it stays false for the source.
        */
       boolean REPLICATED;

        // internal objects
        Db m_db = null;
        Db m_dupDb = null;
        NoDupDetectDbConnection m_ndd = null;
        /**
         * Null until initialize; the sync steps reach every store through it.
         */
        BrokerDatabase m_brokerDb = null;
        IInitDbDBQ m_initDBQ = null;
        /**
         * Opened in initialize over LOG_FILE_1 and LOG_FILE_2.
         */
        LogFile m_log = null;

        /**
         * Deletes each entry returned by getDiskResidentTxnFiles, so it removes exactly what the
         * prefix match finds.
         */
        void deleteAllDiskResidentTxnFiles() {
            // delete all disk resident transaction files.
            Enumeration enu = getDiskResidentTxnFiles();
            while (enu.hasMoreElements()) {
                File f = (File) enu.nextElement();
                f.delete();
            }
        }

        IRegDBQ getRegDBQ() {
            return m_brokerDb.getIRegDBQ();
        }

        BrokerDatabase getBrokerDatabase() {
            return m_brokerDb;
        }

        NoDupDetectDbConnection getDupDetectDbConnection() {
            return m_ndd;
        }

        IDupDetectDBQ getDupDetectDBQ() {
            return m_ndd.getDupDetectDBQ();
        }

        /**
         * listFiles returns null when LOG_PATH is not a readable directory, which yields an empty
         * enumeration. Matching is a case-sensitive name prefix: with prefix "Txn", "TxnA" matches
         * and "txnA" does not. Subdirectories whose names match are returned too.
         */
        Enumeration getDiskResidentTxnFiles() {
            File dir = new File(LOG_PATH);
            File[] files = dir.listFiles();
            Vector fileList = new Vector();
            if (files!=null) {
                int size = files.length;
                for (int i=0; i<size; ++i) {
                    String fileName = files[i].getName();
                    if (fileName.startsWith(TXN_FILE_PREFIX)) {
                        fileList.addElement(files[i]);
                    }
                }
            }
            return fileList.elements();        
        }
        
        
        /**
         * Each file keeps its name in the target directory and is copied through
         * LogStreamFile.copy in 8192-byte blocks.
         */
        void copyDiskResidentTxnFiles(String targetDirPath) throws FileNotFoundException, IOException {
            
            int BLOCK_SIZE = 8192;
            
            Enumeration enu = getDiskResidentTxnFiles();
            while (enu.hasMoreElements()) {
                File f = (File) enu.nextElement();
                String sourceFilePath = f.getAbsolutePath();
                String targetFilePath = composeTxnFilePath(targetDirPath, f.getName());
                
                //-Copy TXN file
                LogStreamFile.copy(sourceFilePath, targetFilePath, BLOCK_SIZE);

            }
            
        }

        /**
         * Adds a separator only when needed: on a system using "/", "/a/log" with "Txn1" and
         * "/a/log/" with "Txn1" both give "/a/log/Txn1".
         */
        private String composeTxnFilePath(String txnFilePath, String txnFileName) {
            if (!txnFilePath.endsWith(File.separator)) {
                return txnFilePath + File.separator + txnFileName;
            } else {
                return txnFilePath + txnFileName;
            }
        }
        
        /**
         * createBrokerDb must run first because both BrokerDatabase and the init DBQ are built on
         * m_db; the log is opened with the paths and block size set by the config loaders.
         */
        void initialize() throws EDatabaseException, EGeneralException, IOException {
            createBrokerDb();
            m_brokerDb = new BrokerDatabase(m_db);
            m_initDBQ = DBQSetup.initDbInitDBQ(m_db);
            m_log = new LogFile();
			m_log.open(LOG_FILE_1, LOG_FILE_2, LOG_BLOCK_SIZE);
        }

        /**
         * RECOVERY_LOG_BLOCK_SIZE is read with get and cast to Integer, so it must be stored as an
         * Integer object; a String value would raise ClassCastException.
         */
        void loadTargetConfigProperties(Properties props) throws Exception {

	        DATABASE_STORE_TYPE =
		            props.getProperty("DATABASE_STORE_TYPE", "Embedded"); 
            
            MQSTORE_DB_CONNECT = 
	            props.getProperty("MQSTORE_DB_CONNECT", "./SonicMQStore");

            BROKER_NAME = 
                (String) props.getProperty("BROKER_NAME");

            Integer blockSize = (Integer) props.get("RECOVERY_LOG_BLOCK_SIZE");
            LOG_BLOCK_SIZE = blockSize != null ? blockSize.intValue() : 8192;  // TODO: Define default block size constant
            
            loadIndexedTxnProperties(props);

            LOG_PATH =  
                props.getProperty("RECOVERY_LOG_PATH", "./log");

            setLogFilePaths();

            //Infer whether or not the broker is replicated from the target's
            //primary/backup configuration references.
	        Object primary = 
	            props.get("PRIMARY_CONFIG_ELEMENT_REF");
	        Object backup = 
	            props.get("BACKUP_CONFIG_ELEMENT_REF");
	        // The broker counts as replicated when either reference is present.
	        REPLICATED = (primary != null || backup != null);
        }


        /**
         * Called for both sides with the same properties, so the source uses the target's
         * indexed-transaction settings. Both flags are read with get and cast to Boolean, so they
         * must be stored as Boolean objects.
         */
        void loadIndexedTxnProperties(Properties props) {

            Boolean indexedTxnShared = (Boolean) props.get("INDEXED_TXN_DB_SHARED");
            INDEXED_TXN_DB_SHARED = indexedTxnShared!=null ? indexedTxnShared.booleanValue() : false;
            
            Boolean indexedTxn =
                    (Boolean) props.get("INDEXED_TXN"); 
            // An absent value means false.
            INDEXED_TXN = indexedTxn!=null ? indexedTxn.booleanValue() : false;;
            
            INDEXED_TXN_DB_CONNECT = 
                    props.getProperty("INDEXED_TXN_DB_CONNECT");
    
            INDEXED_TXN_DB_USER = 
                    props.getProperty("INDEXED_TXN_DB_USER");
            
            INDEXED_TXN_DB_PASSWORD =         
	                props.getProperty("INDEXED_TXN_DB_PASSWORD");
            
            INDEXED_TXN_JDBC_DRIVER =
	                props.getProperty("INDEXED_TXN_JDBC_DRIVER");
         
            INDEXED_TXN_DB_PROPERTIES =
	                props.getProperty("INDEXED_TXN_DB_PROPERTIES");
            
            INDEXED_TXN_TABLE_NAME =
                    props.getProperty("INDEXED_TXN_TABLE_NAME");
            
        }


        /**
         * The source takes the target's settings except for the store connection and the log path,
         * which come from the FTPEER_ keys. The log path is then resolved against the source
         * install directory.
         */
        void loadSourceConfigProperties(Properties props, String sourceInstallDir, int logBlockSize) throws Exception {
            
            /****************************************************
             * These settings are taken from the configuration of the target
             */
	        DATABASE_STORE_TYPE =
		            props.getProperty("DATABASE_STORE_TYPE", "Embedded"); 
            
            MQSTORE_DB_CONNECT = 
	            props.getProperty("FTPEER_MQSTORE_DB_CONNECT", "./SonicMQStore");
            
            BROKER_NAME =
                    props.getProperty("BROKER_NAME");
            
            loadIndexedTxnProperties(props);
            
            LOG_BLOCK_SIZE = logBlockSize;
            
            LOG_PATH =  
                props.getProperty("FTPEER_RECOVERY_LOG_PATH", "./log");
            
            //Convert relative paths to absolute paths
            LOG_PATH = createSourceLogPath(LOG_PATH,sourceInstallDir);
            
            // Called after the path is resolved, so the source recovery-log file paths are built
            // from the resolved directory.
            setLogFilePaths();

        }


        /**
         * A relative path is joined to the install directory and made canonical: "/opt/src" with
         * "./log" gives "/opt/src/./log", then "/opt/src/log". An absolute path is returned as
         * given, without canonicalizing.
         */
        String createSourceLogPath(String configLogPath, String sourceInstallDirParam) throws IOException {

            String sourceInstallDir = sourceInstallDirParam;
            if (!sourceInstallDir.endsWith(File.separator)) {
                sourceInstallDir = sourceInstallDir + File.separator;
            }
            
            File configPathFile = new File(configLogPath);
            if (!configPathFile.isAbsolute()) {
                File sourceLogPath = new File(sourceInstallDir + configLogPath);
                return sourceLogPath.getCanonicalPath();
            } else {
                return configLogPath;
            }
        }


        /**
         * With LOG_PATH "./log", LOG_FILE_1 becomes "./log" + separator + "recoverylog1.bin". The
         * transaction-file prefix is fixed here rather than read from configuration.
         */
        void setLogFilePaths() {
            
            LOG_FILE_1 = LOG_PATH + File.separator + "recoverylog1.bin";
            LOG_FILE_2 = LOG_PATH + File.separator + "recoverylog2.bin";
            TXN_FILE_PREFIX = "Txn";
        }


        /**
         * Builds the store properties from this side's fields. When INDEXED_TXN_TABLE_NAME is set,
         * the other five indexed-transaction values must be non-null, because Properties, being a
         * Hashtable, rejects null values with a NullPointerException.
         */
        void createBrokerDb() throws EDatabaseException {

            Properties dbprops = new Properties();
    	    dbprops.put("DATABASE_STORE_TYPE", DATABASE_STORE_TYPE);
    	    dbprops.put("BROKER_NAME", BROKER_NAME);
    	    dbprops.put("MQSTORE_DB_CONNECT", MQSTORE_DB_CONNECT);
            // Stored as a Boolean object rather than a string.
            dbprops.put("INDEXED_TXN",new Boolean(INDEXED_TXN));
            if (INDEXED_TXN_TABLE_NAME!=null) {
                dbprops.put("INDEXED_TXN_TABLE_NAME", INDEXED_TXN_TABLE_NAME);
                dbprops.put("INDEXED_TXN_JDBC_DRIVER", INDEXED_TXN_JDBC_DRIVER);
                dbprops.put("INDEXED_TXN_DB_CONNECT", INDEXED_TXN_DB_CONNECT);
                dbprops.put("INDEXED_TXN_DB_USER", INDEXED_TXN_DB_USER);
                dbprops.put("INDEXED_TXN_DB_PASSWORD", INDEXED_TXN_DB_PASSWORD);
                dbprops.put("INDEXED_TXN_DB_PROPERTIES", INDEXED_TXN_DB_PROPERTIES);
            }

            // The password is masked only in a cloned copy used for the debug line; dbprops itself
            // keeps the real value.
            if (DEBUG) {
                // mask the database password before logging the properties
                Properties logProps = (Properties) dbprops.clone();
                if (logProps.containsKey("INDEXED_TXN_DB_PASSWORD")) {
                    logProps.put("INDEXED_TXN_DB_PASSWORD", "****");
                }
                debug("Loaded Database properties for " + BROKER_NAME + ":  " + logProps.toString());
                debug("Log path: " + LOG_PATH);
            }
            
    	    m_db = DBFactory.createBrokerDb(dbprops);
    	    
            // The duplicate-detection store is created from the same properties together with m_db
            // and wrapped in the connection that getDupDetectDBQ and syncDupDetect use.
            m_dupDb = DBFactory.createDupDetectDb(dbprops, m_db);
            m_ndd = new NoDupDetectDbConnection(m_dupDb);
        }

        /**
         * Clears the broker database reference, calls the static Db.shutdown, then closes the
         * recovery log; sync calls this for each side in its finally block.
         */
        void close() throws EDatabaseException, IOException {
            m_brokerDb=null;
            Db.shutdown();
            m_log.close();
        }
    }

}
