/*
 * Replays recovery events into an in-memory RecoveryMetaState of recovered pub/sub guaranteed
 * messages and queue messages. The events come either from the local recovery log at startup or,
 * on a standby, from the active broker's replication stream. Recovery then resolves their
 * transaction state, reconciles the queue messages with the queue-message database and hands
 * messages back to the message and queue processors. The IEventProcessor chosen in the constructor
 * drives the reading, and EventListenerImpl passes each LogEvent to its redo method, which calls
 * back into the redoXxx methods here. Between beginSyncpoint and endSyncpoint (m_inSync true),
 * most redo methods park their work in nonsync lists that are applied when the syncpoint ends,
 * while m_backupMetaState keeps the state from before the syncpoint. redeliverMsgs sets the
 * recovered guar and queue collections to null, so it works only once, after processEvents has
 * finished.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.ws.rm.common.RMManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.ft.ReplicationReader;
import progress.message.msg.IBrokerHandle;
import progress.message.msg.IMgram;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.util.QueueUtil;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;

/**
 * Recovery mgr handles log replay and recovery processing. This
 * processing also applies to standby broker's replication stream.
 *
 */

public final class RecoveryMgr extends DebugObject
{
    /**
     * Each mismatch text below is its own prAccessor string followed by this shared text; readLog
     * throws these when the database's security mode does not match the current Config.
     */
    private static final String COMN_MSG = prAccessor.getString("STR240");
    private static final String SECLOG_MISMATCH = prAccessor.getString("STR241") + COMN_MSG;
    private static final String SECQOPLOG_MISMATCH = prAccessor.getString("STR242") + COMN_MSG;
    private static final String SECNOQOPLOG_MISMATCH = prAccessor.getString("STR243") + COMN_MSG;
    private static final String LOG_MISMATCH = prAccessor.getString("STR244") + COMN_MSG;

    /**
     * Registrar that supplies every collaborator this class uses: transaction manager, database,
     * queue processor, router manager, replication manager and clients.
     */
    private AgentRegistrar m_reg;
    private LogFile m_log;
    /**
     * m_txnmgr and m_db are set when processing starts (readLog or readReplicationStream), not in
     * the constructor, so redo methods that use them depend on processEvents having begun.
     */
    private TransactionMgr m_txnmgr;
    private BrokerDatabase m_db;
    /**
     * Pub/sub deletes go through m_msgSaver when no pub/sub delete tracker is set, which is the
     * case during log recovery.
     */
    private MsgSaver m_msgSaver;
    /**
     * Queue-message deletes and saves go through this saver, both during replay and in
     * finishQMessageRecovery.
     */
    private QueueMsgSaver m_queueMsgSaver;
    /**
     * Set by the active processor: false for log recovery, true for replication. When true,
     * RecoveredGuarMsg clones unflushed events, replayed mgrams call saveMemory, and moves force
     * deletes of the old tracking.
     */
    private boolean m_replicating;
    /**
     * True between beginSyncpoint and endSyncpoint; while set, most redo methods queue their
     * effect in the nonsync lists of m_metaState instead of applying it.
     */
    private boolean m_inSync;
    /**
     * Becomes true when a syncpoint ends, or at the start of a log read that has no saved
     * syncpoint location; recovery fails with STR248 if it is still false after reading.
     */
    private boolean m_hasValidSync;
    /**
     * Gates the summary debug output; computed from a bit of the debug flags in the constructor.
     */
    private boolean DEBUG1;

    /**
     * The event processor. The processor is responsible for
     * processing the events.
     */
    private IEventProcessor m_eventProcessor = null;


    /**
     * Log event processor. This is the event processor
     * that processes events that come from the recovery log upon
     * startup.
     */
    class RecoveryLogProcessor implements IEventProcessor
    {
        /**
         * Check if the broker has recovered using the recovery log or
         * replication
         *
         * @return true if the broker has recovered using the recovery logs; otherwise, false
         */
        public boolean recoveredFromLog()
        {
            // Fixed answer for this processor type; RecoveryReplicationProcessor returns false.
            return true;
        }

        // Processes events present in the recovery log upon start up
        public long processEvents()
                throws EStartupFailure
        {
            // Cleared before reading so that RecoveredGuarMsg keeps each event itself rather than
            // a clone, and replayed mgrams are not asked to saveMemory.
            m_replicating = false;
            return readLog();
        }

        /**
         * Read the recovery log. This method will process the entries in the log.
         * @return the next sequence number to use
         * @exception EStartupFailure if broker startup should fail
         */
        long readLog()
        throws EStartupFailure
        {
            // Startup sequence: check the security mode, rebuild clients, then subscriptions, drop
            // nonpersistent queue messages, snapshot queue-message ids, replay the log, and
            // finally pick the next sequence number.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STARTING_RECOVERY"), Config.INFO);

            // Fetched here because the redo methods called while replaying the log use m_txnmgr
            // and m_db.
            m_txnmgr = m_reg.getTransactionMgr();
            m_db = m_reg.getBrokerDatabase();

            // Starts at 0; replaced by redoLog's next sequence number and then raised to the
            // database maximum plus one if that is larger.
            long retval = 0;

            //
            // if security is on, verify that we really are *recovering* from a
            // recovery log and not some other copy of the DB, by
            //   (1) security is on and DB was created with security on
            //   (2) security is off and DB was created with security off
            //   (3) security is on and QoP is off,
            //       and DB was created with security on and QoP off
            //   (4) security is on and QoP is on,
            //       and DB was created with security on and QoP on
            //
            try {
                // The mode byte is read as two flags: bit 0x01 means the database was created with
                // security, bit 0x02 with QoP security.
                byte mode = m_db.getSecurityMode();
                boolean hasSecurity = ((mode & 0x01) != 0);
                boolean hasQopSecurity = ((mode & 0x02) != 0);

                // The current Config must match the recorded mode exactly. For example, Config
                // security on with QoP on but a mode byte of 0x01 fails with SECNOQOPLOG_MISMATCH;
                // security off with any mode that has bit 0x01 fails with SECLOG_MISMATCH.
                if (Config.ENABLE_SECURITY) {
                    if (!hasSecurity) {
                        throw new EStartupFailure(LOG_MISMATCH);
                    }
                    else if (!hasQopSecurity && Config.ENABLE_QOPSECURITY) {
                        throw new EStartupFailure(SECNOQOPLOG_MISMATCH);
                    }
                    else if (hasQopSecurity && !Config.ENABLE_QOPSECURITY) {
                        throw new EStartupFailure(SECQOPLOG_MISMATCH);
                    }
                }
                else {
                    if (hasSecurity){
                        throw new EStartupFailure(SECLOG_MISMATCH);
                    }
                }
            }
            catch(EDatabaseException edbse) {
                // A database error while reading the mode aborts startup, keeping the database
                // exception as the cause.
                throw new EStartupFailure(prAccessor.getString("STR245") + edbse, edbse);
            }

            try {
                //
                // read in client attributes
                //
                LongHashTable client_attrs = m_db.getAllClientAttributes();

                int client_count = 0;
                // Each element is one BrokerDatabase.ClientAttributes record; client_count is only
                // used for debugging.
                Enumeration enu = client_attrs.elements();
                while (enu.hasMoreElements()) {
                    BrokerDatabase.ClientAttributes attrs =
                        (BrokerDatabase.ClientAttributes) enu.nextElement();

                    // unserialize the CSC
                    ByteBufferInputStream bis = new ByteBufferInputStream(attrs.csc);
                    // The stored security-context bytes are unserialized through a
                    // ByteBufferInputStream and attached to the new client context built for the
                    // stored client id.
                    ClientSecurityContext sec_ctx =
                        ClientSecurityContext.unserialize((InputStream) bis);
                    IClientContext client = AgentRegistrar.getAgentRegistrar().createContext(attrs.cid, sec_ctx, null);
                    client.setInterbroker(attrs.isInterbroker);
                    if (DEBUG) {
                        debug("restoring client " + client + " from db");
                    }

                    // A stored value of -1 is replaced by the current time for clients that are
                    // not x-once; x-once clients keep -1.
                    long lastConnectedTime = attrs.lastConnectedTime;

                    if ((lastConnectedTime == -1) && (!client.isXOnce()))
                        lastConnectedTime = System.currentTimeMillis();

                    // The redo goes to the registrar with the id, security context and interbroker
                    // flag read back from the context that was just created, not from the raw
                    // attributes.
                    redoConnect(client.getId(), client.getCSC(), client.isInterbroker(), lastConnectedTime);
                    client_count++;
                }
                if (DEBUG1) {
                    debug("" + client_count + " clients read from db");
                }

                //
                // read in subs
                //
                Vector subs = m_db.getSubscriptions();

                int numsubs = subs.size();
                // Shared Boolean values passed as the unfiltered argument; the replay path from
                // the log passes null instead.
                Boolean trueValue = new Boolean(true);
                Boolean falseValue = new Boolean(false);

                for (int i = 0; i < numsubs; i++) {
                    DBSubscription sub = (DBSubscription)subs.elementAt(i);
                    String[] selectorStrs = sub.getSelectorStrs();
                    // A non-null virtual clock takes precedence over selector strings when
                    // choosing the event type.
                    GSVirtualClock virtualClock = sub.getVirtualClock();
                    
                    SubscribeEvt evt = null;

                    if (DEBUG) {
                        BrokerComponent.getComponentContext().logMessage("Read sub. InDoubtProxies="+sub.getInDoubtProxies(), Config.INFO);
                    }

                    // Three event kinds: a virtual clock gives GSSubscribeEvt; otherwise selector
                    // strings give SubscribeEvtForSelector; otherwise a plain SubscribeEvt. Only
                    // the last two get the previous/restore broker ids and creation time copied
                    // from the DB record.
                    if (virtualClock != null) {
                        // create a GSSubscribeEvt
                        evt = new GSSubscribeEvt(null, sub.getClient(),
                                                 sub.getSubject(), 
                                                 sub.getLabel(),
                                                 selectorStrs,
                                                 sub.getSelectorAtBroker(), 
                                                 virtualClock);
                    } else if (selectorStrs != null) {
                        // create a selector subscribe evt
                        evt = new SubscribeEvtForSelector(null, sub.getClient(),
                                                          sub.getSubject(), 
                                                          sub.getLabel(),
                                                          selectorStrs,
                                                          sub.getSelectorAtBroker());
                        
                        configNewCWADSfieldAndCreationTime(evt, sub);
                    } else {
                        // create a "normal" subscribe evt
                        evt = new SubscribeEvt(null, sub.getClient(),
                                               sub.getSubject(), 
                                               sub.getLabel());                        
                        configNewCWADSfieldAndCreationTime(evt, sub);
                    }

                    // The time-to-expire and strict-order settings apply to all three kinds of
                    // event.
                    evt.setTTE(sub.getTTE());
                    evt.setDurableStrictMessageOrder(sub.getDurableStrictMessageOrder());

                    // The event is marked as already logged and with CWADS propagation suppressed
                    // before it is replayed.
                    evt.setLogged(true);
                    evt.setSuppressCWADSPropagation(true);

                    if (DEBUG) {
                        debug("redoing from db: " + evt);
                    }

                    // fromDB is true here, so processSubscribe skips the previous-broker in-doubt
                    // notification but still notifies the in-doubt proxies stored with the DB
                    // subscription.
                    if (sub.getUnfiltered()) {
                        processSubscribe(evt, trueValue, true, 
                                         sub.getInDoubtProxies(), false);
                    }
                    else {
                        processSubscribe(evt, falseValue, true, 
                                         sub.getInDoubtProxies(), false);
                    }
                }

                if (DEBUG1) {
                    debug("" + numsubs + " subscriptions read from db");
                }
            }
            catch (IOException ioe) {
                // I/O errors from unserializing security contexts or reading subscriptions abort
                // startup with the cause kept.
                throw new EStartupFailure(prAccessor.getString("STR246") + ioe, ioe);
            }

            //
            // discard all nonpersistent msgs in qmsgs
            //
            try {
                // Nonpersistent queue messages are deleted before the id snapshot below is taken,
                // so LogRecoveryDBQMsgs is built from the remaining rows only.
                int count = m_db.getIPtpDBQ().deleteNonpersistentQMsgs();
                if (DEBUG1) {
                    debug("Deleted " + count + " nonpersistent QueueMessages from db");
                }
            }
            catch (EDatabaseException edbe) {
                throw new EStartupFailure(prAccessor.getString("STR281") + edbe, edbe);
            }

            //
            // read ptp qmsgs
            //
            try {
                // Snapshot of the queue-message ids in the database; checkDBState and
                // redoQueueMsgAcked consult it for each replayed queue message until
                // finishQMessageRecovery releases it.
                m_dbQMsgs = new LogRecoveryDBQMsgs(m_db);

                if (DEBUG1) {
                    debug("Read " + m_dbQMsgs.size() + " QueueMessage ids from db");
                }

            }
            catch (EDatabaseException edbe) {
                throw new EStartupFailure(prAccessor.getString("STR280") + edbe, edbe);
            }

            //
            // read log
            //
            try {
                // A null location is passed on to redoLog, which then starts outside a syncpoint
                // with m_hasValidSync already true.
                SyncpointLoc sp = m_db.getSyncPtLoc();

                if (DEBUG1) {
                    if (sp != null)
                        debug("Reading log: fileno= " + sp.getFileNo()
                              + " filepos= " + sp.getFilePos());
                    else
                        debug("Reading log: sp=null ");
                }
                retval = redoLog(sp);
            }
            catch (EStartupFailure e) {
                // Startup failures from redoLog are rethrown unchanged; any other exception is
                // wrapped with STR249 and kept as the cause.
                throw e;
            }
            catch (Exception e) {
                    if (DEBUG1) {
                        debug("could not recover from syncpoint: " + e);
                        BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                    }
                    throw new EStartupFailure(prAccessor.getString("STR249") + e, e);
            }

            // The result is the larger of the log's next sequence number and the database's
            // highest used id plus one. Example: DB max id 500 gives 501; if the log reports 480,
            // 501 is returned, and if it reports 520, 520 is returned.
            long dbMaxId = m_db.getStartupMaxIdUsed() + 1;
            if (DEBUG) {
                debug("NextSeqNo (DB)= " + dbMaxId + " NextSeqNo (Log)= " + retval);
            }

            if (dbMaxId > retval) {
                retval = dbMaxId;
            }

            if (DEBUG) {
                debug("Returning from readLog; NextSeqNo= " + retval);
            }

            return retval;
        }

    /**
     * Copies the previous/restore broker ids and the creation time of a DB
     * subscription to the subscribe event.
     * @param evt subscribe event
     * @param sub DB Subscribtion
     */
    private void configNewCWADSfieldAndCreationTime(SubscribeEvt evt, DBSubscription sub) {
        evt.setPreviousBrokerCID(sub.getPreviousBrokerCID());
        evt.setRestoreToBrokerCID(sub.getRestoreToBrokerCID());
        // A creation time of -1 means the DB record holds none, so the event keeps its own.
        final long creationTime = sub.getCreationTime();
        if( creationTime != -1) {
            evt.setCreationTime(creationTime);
        }
    }
        
        /**
         * Redo the log
         * @return the next sequence number read from the log
         */
        private long redoLog(SyncpointLoc sp) throws EStartupFailure {
            // in a syncpoint only if reading starts from a saved syncpoint location
            m_inSync = sp != null;
            // Starting from a saved location, the read only counts as valid once a syncpoint end
            // is reached through redoSyncEnd; starting with no location, there is no syncpoint to
            // complete.
            m_hasValidSync = (sp == null);
            // The listener dispatches every event back into this RecoveryMgr and records the last
            // location and the highest next sequence number it sees.
            EventListenerImpl readListener = new EventListenerImpl();

            if (DEBUG1) {
                debug("redolog: m_inSync= " + m_inSync
                      + " m_hasValidSync= " + m_hasValidSync
                      + " " + sp);
            }

            try {
                LogReader logReader = new LogReader(m_log, readListener);
                if (DEBUG1) {
                    debug("redoLog: Starting log read "
                          + (sp != null ? (sp.getFileNo() + " " + sp.getFilePos()) : ""));
                }
                // LogReader calls the listener for each event; m_inSync and m_hasValidSync change
                // during this call as sync events are replayed.
                long count = logReader.read(sp);
                if (DEBUG1) {
                    debug("redoLog: completed reading recovery file; processed " + count + " events; m_inSync= "
                          + m_inSync + " m_hasValidSync= " + m_hasValidSync);
                }

                // A read that began at a syncpoint location but never reached its end leaves
                // m_hasValidSync false, and startup fails.
                if (!m_hasValidSync)
                    throw new EStartupFailure(prAccessor.getString("STR248"));

                try {
                    // The log input stream is repositioned at the last location the listener
                    // recorded; out-of-sequence and I/O errors from this seek are ignored.
                    logReader.getLogInputStream().seek(readListener.getLastLocation());
                }
                catch(ELogOutOfSequence elohse) {
                }
                catch(IOException ioe) {
                }

                // Order matters: queue and pub/sub transaction states are resolved before the
                // transaction manager finishes recovery. resolveQMessageTxState may ack queue
                // messages through m_dbQMsgs, which finishQMessageRecovery later sets to null, and
                // client fix-up comes last.
                resolveQMessageTxState();
                resolvePubSubTxState();
                if (DEBUG1) {
                    debug("redoLog: calling txnmgr.finishRecovery");
                }
                int txcount = m_txnmgr.finishRecovery();
                if (DEBUG1) {
                    debug("redoLog: completed txnmgr.finishRecovery: numRecoveredTransactions= " + txcount);
                }
                finishQMessageRecovery();
                if (DEBUG1) {
                    debug("Calling m_reg.fixupClientsAfterRecovery()");
                }

                m_reg.fixupClientsAfterRecovery();
            }
            catch (Exception e) {
                // Any failure in replay or resolution is logged as a warning and turned into a
                // startup failure whose message includes the exception.
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                throw new EStartupFailure(prAccessor.getString("STR249") + e);
            }

            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RECOVERY_COMPLETE"), Config.INFO);

            // Runs only after a successful recovery, so the log file's sequence numbers are synced
            // with the replayed state.
            m_log.syncSequenceNumbers();

            // The highest next sequence number reported by any event read; readLog later compares
            // it with the database maximum.
            return readListener.getNextSeqNum();
        }

        /*
         * Recover durable client related statistics from log
         * @param stats the statistics
         */
        public void redoDurableStats(ArrayList stats)
        {
            // Kept in the meta state until recoverDurableStats applies it; a later stats event
            // replaces an earlier one.
            m_metaState.m_durableStats = stats;
        }

        /*
         * Empty because sync begin not required for log recovery
         * @see IEventProcessor#redoSyncBegin()
         */
        public void redoSyncBegin()
        {
            // no op
        }

        /*
         * Ends the current syncpoint
         * @see IEventProcessor#redoSyncEnd()
         */
        public void redoSyncEnd()
        {
            // The log's sync-end marker closes the syncpoint opened by beginSyncpoint; there is no
            // matching begin here, because redoSyncBegin is a no-op for the log.
            endSyncpoint();
        }

        /*
         * Add durable client subscription
         * @see IEventProcessor#redoSubscribe(progress.message.broker.SubscribeEvt)
         */
        public void redoSubscribe(SubscribeEvt evt)
        {
            // onStandby is false, so a subscription whose label is not persistent is turned into
            // an unsubscribe even if it is replicate-only.
            processSubscribe(evt, false);
        }

    }

    /**
     * Replication event processor. This is the event processor
     * that processes events that come from the replication stream of
     * the active broker.
     */
    class RecoveryReplicationProcessor implements IEventProcessor
    {
        /* (non-Javadoc)
         * @see IEventProcessor#recoveredFromLog()
         */
        public boolean recoveredFromLog()
        {
            // Fixed answer for the replication processor; the log processor returns true.
            return false;
        }

        /* (non-Javadoc)
         * @see IEventProcessor#processEvents()
         */
        public long processEvents()
        throws EStartupFailure
        {
            // Set before reading so that every replayed event is treated as replicated: guar
            // events are cloned and mgrams release memory.
            m_replicating = true;
            return readReplicationStream();
        }

        /**
         * Read the replication stream. Process the entries in the replication sream
         * @return next event sequence number to use; -1 if the stream was not read completely
         * @exception EStartupFailure if broker startup should fail
         */
        long readReplicationStream()
        throws EStartupFailure
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STARTING_REPLICATION"), Config.INFO);

            m_txnmgr = m_reg.getTransactionMgr();
            m_db = m_reg.getBrokerDatabase();

            // On a standby, the set of queue messages in the database and the pub/sub delete
            // tracker come from the replication demultiplexer rather than from a database read.
            m_dbQMsgs = m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs();

            if (DEBUG1) {
                debug("Read " + m_dbQMsgs.size() + " QueueMessage ids from db");
            }

            // Once set, client-ack deletes go through this tracker instead of m_msgSaver (see
            // deleteMsgFromDb and redoClientAck).
            m_pubSubDeleteTracker = m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker();

            //
            // discard all nonpersistent msgs in qmsgs
            //
            try {
                // Same cleanup as log recovery: nonpersistent queue messages are removed before
                // the stream is replayed.
                int count = m_db.getIPtpDBQ().deleteNonpersistentQMsgs();
                if (DEBUG1) {
                    debug("Deleted " + count + " nonpersistent QueueMessages from db");
                }
            }
            catch (EDatabaseException edbe) {
                throw new EStartupFailure(prAccessor.getString("STR281") + edbe, edbe);
            }

            //
            // read replication stream
            //

            EventListenerImpl readListener = new EventListenerImpl();

            try {
                // The replication reader drives the same listener type as the log reader, so all
                // events are replayed through the same redo methods.
                ReplicationReader replReader =new ReplicationReader(readListener);
                
                if (DEBUG1) {
                    debug("Starting to read log event stream; m_inSync= " + m_inSync
                          + " m_hasValidSync= " + m_hasValidSync);
                }
                // false means the stream ended before recovery could complete; -1 is then returned
                // and no transaction resolution, queue reconciliation or client fix-up is done.
                boolean completeRecovery = replReader.read();
                if (DEBUG1) {
                    debug("Finished reading log event steam; completeRecovery= " + completeRecovery
                          + " m_inSync= " + m_inSync
                          + " m_hasValidSync= " + m_hasValidSync);
                }

                if (!completeRecovery) {
                    // the replication stream was not read completely
                    return -1;
                }

                // Before the replayed state is resolved, the log manager is flushed and the
                // database is given its failover initial values.
                m_reg.getLogManager().flush();

                m_db.setFailoverInitialValues();

                // A syncpoint was completed earlier and another is still open. m_inSync is cleared
                // first so that the redo methods called by performPartialSyncpoint apply their
                // effects instead of deferring them again.
                if (m_hasValidSync && m_inSync) {
                    if (DEBUG1) {
                        debug("Performing partial syncpoint; setting m_inSync= false ");
                    }
                    m_inSync = false;

                    // Puts back the guar and queue maps from before the open syncpoint, then
                    // applies the events deferred since it began.
                    m_metaState.performPartialSyncpoint(m_backupMetaState);

                    if (DEBUG1) {
                        debug("Completed partial syncpoint");
                    }
                    m_backupMetaState = null;
                }

                // No syncpoint ever completed in the stream, so the standby state cannot be
                // trusted and startup fails.
                if (!m_hasValidSync) {
                    throw new EStartupFailure(prAccessor.getString("STR248"));
                }


                // Same resolution order as redoLog: queue and pub/sub transaction state,
                // transaction manager, queue-message reconciliation, then client fix-up.
                resolveQMessageTxState();
                resolvePubSubTxState();
                if (DEBUG1) {
                    debug("readReplicationStream: calling txnmgr.finishRecovery");
                }
                int txcount = m_txnmgr.finishRecovery();
                if (DEBUG1) {
                    debug("readReplicationStream: completed txnmgr.finishRecovery: numRecoveredTransactions= " + txcount);
                }
                finishQMessageRecovery();
                if (DEBUG1) {
                    debug("Calling m_reg.fixupClientsAfterRecovery()");
                }

                m_reg.fixupClientsAfterRecovery();
            }
            catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(e, Config.WARNING);
                throw new EStartupFailure(prAccessor.getString("STR249") + e);
            }

            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("REPLICATION_COMPLETE"), Config.INFO);

            // As in readLog, the larger of the stream's next sequence number and the database's
            // highest id plus one is returned.
            long retval = readListener.getNextSeqNum();

            // We need to factor in the up-to-date sequence number taken from the DB
            long dbMaxId = m_db.getStartupMaxIdUsed() + 1;

            if (DEBUG) {
                debug("NextSeqNo (DB)= " + dbMaxId + " NextSeqNo (Log)= " + retval);
            }

            if (dbMaxId > retval) {
                retval = dbMaxId;
            }

            if (DEBUG1) {
                debug("Returning from processEvents; NextSeqNo= " + retval);
            }

            return retval;

        }

        /*
         * No need to recover durable client counts for replication stream
         * @see IEventProcessor#redoDurableStats(java.util.ArrayList)
         */
        public void redoDurableStats(ArrayList stats)
        {
            // no op
        }

        /*
         * Inform database of beginning of syncpoint
         * @see IEventProcessor#redoSyncBegin()
         */
        public void redoSyncBegin()
        {
            // The standby queue-message set, the pub/sub delete tracker and the
            // delete-subscription manager are told about the syncpoint before beginSyncpoint swaps
            // in a fresh meta state.
            m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs().syncBegin();
            m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker().syncBegin();
            m_reg.getDeleteSubscriptionManager().syncBegin();

            beginSyncpoint();
        }

        /*
         * Inform database of end of syncpoint
         * @see IEventProcessor#redoSyncEnd()
         */
        public void redoSyncEnd()
        {
            // The three trackers are told the syncpoint ended before endSyncpoint applies the
            // deferred events.
            m_reg.getReplicationManager().getReplicationDemultiplexer().getStandbyDBQMsgs().syncEnd();
            m_reg.getReplicationManager().getReplicationDemultiplexer().getPubSubDeleteTracker().syncEnd();
            m_reg.getDeleteSubscriptionManager().syncEnd();

            endSyncpoint();
        }

        /*
         * Add a subscription from the replication stream
         * @see IEventProcessor#redoSubscribe(progress.message.broker.SubscribeEvt)
         */
        public void redoSubscribe(SubscribeEvt evt)
        {
            // onStandby is true, so replicate-only subscriptions are recovered on the standby as
            // well.
            processSubscribe(evt, true);
        }

    }
    
    /**
     * Get the loaded recovered queue set.
     */
    RecoveredQueueSet getRecoveredQueueSet() {
        // Filled by finishQMessageRecovery with the undelivered, non-transacted, non-temporary
        // queue messages, grouped by queue name.
        return m_recoveredQueues;
    }

    /**
     * Batched publishes whose redelivery is postponed
     */
    private Vector m_postponedGuars;

    /**
     * Queues with recovered queue messages
     */
    private RecoveredQueueSet m_recoveredQueues;

    /**
     * m_metaState is the metadata state that
     * is used to apply events to as they come in to the recovery layer.
     */
    private RecoveryMetaState m_metaState = new RecoveryMetaState();
    /**
     * The state as it was when the current syncpoint began; non-null only while a syncpoint is
     * open. handleDuplicateSave and redoSyncQueueMsg look into it, and endSyncpoint drops it.
     */
    private RecoveryMetaState m_backupMetaState;

    /**
     * m_dbQMsgs is set in recovery to signify the QueueMessages
     * that are in the database.  It is also used to mark those QueueMessages
     * that are deleted during recovery processing.
     */
    private IDBQMsgs m_dbQMsgs;

    /**
     * Tracks pub/sub message deletes during replication; null when
     * recovering from the log.
     */
    private IPubSubDeleteTracker m_pubSubDeleteTracker;

    /**
     * Simple structure for saving and storing meta-states
     * for recovery.  Instances of this hold intermediate states
     * within recovery processing.
     */
    private class RecoveryMetaState {
        
        /**
         * Recovered pub/sub guaranteed messages keyed by event sequence (tracking) number;
         * appendNoDup keeps the first entry for a key.
         */
        IndexedList m_guars;
        Vector m_postponedGuars;
        /**
         * Guar messages read while a syncpoint is open; restoreNonSyncGuars merges them into
         * m_guars when the syncpoint ends.
         */
        IndexedList m_nonsyncGuars;
        /**
         * Proxy-doubt-resolved events deferred during a syncpoint; replayed in arrival order.
         */
        ArrayList m_nonsyncProxyDoubtResolvedEvts;
        /**
         * Client acks deferred during a syncpoint; restoreClientAcks replays them from last to
         * first.
         */
        Vector m_clientAcks;
        /**
         * Tracking numbers (as Long) of messages delivered during a syncpoint; replayed from last
         * to first.
         */
        Vector m_deliveries;
        /**
         * Tracking numbers of guar-ack-done events deferred during a syncpoint.
         */
        Vector m_IBGuarAcks;
        /**
         * Delivery lists that arrived during a syncpoint before their guar message, keyed by
         * tracking; splitPubSubBatch uses them, and endSyncpoint discards any that are left.
         */
        HashMap m_deliveryLists;
        /**
         * Recovered queue messages keyed by Long tracking; a TreeMap, so redeliverMsgs and
         * finishQMessageRecovery walk them in ascending tracking order.
         */
        TreeMap m_recQMsgs;
        /**
         * Queue messages read during a syncpoint; entries whose tracking is already in m_recQMsgs
         * are dropped when merged.
         */
        TreeMap m_nonsyncQMsgs;
        RecoveredQueueSet m_recoveredQueues;
        /**
         * SyncQAck entries deferred during a syncpoint, including the acks of old tracking numbers
         * for moved messages.
         */
        Vector m_qAcks;
        /**
         * Tracking numbers of guar queue ack-done events deferred during a syncpoint.
         */
        Vector m_GRGuarAcks;
        /**
         * Parallel to m_qMsgSends: element i of each vector together forms one send (tracking
         * number, receiver id), so both must always grow and be cleared together.
         */
        Vector m_qMsgSendIds;
        Vector m_qMsgSends;
        /**
         * null until a durable stats event is redone.
         */
        ArrayList m_durableStats = null;
        /**
         * Maps a client id to a HashMap from queue name to TempQueueData.
         */
        LongHashTable m_tempQueues;
        /**
         * Temporary queue creation and deletion events deferred during a syncpoint, replayed in
         * arrival order.
         */
        LinkedList m_nonsyncTempQueueEvt;
        /**
         * Maps a group id to its GroupXOnceMsgAllocationTracker; redeliverMsgs installs the
         * trackers on the group subscription clients.
         */
        LongHashTable m_groupAllocations;
        
        RecoveryMetaState() {
            m_guars = new IndexedList();
            m_deliveryLists = new HashMap();
            m_recQMsgs = new TreeMap();
            m_tempQueues = new LongHashTable();
            m_nonsyncGuars = new IndexedList();
            m_deliveries = new Vector();
            m_IBGuarAcks = new Vector();
            m_clientAcks = new Vector();
            m_qAcks = new Vector();
            m_nonsyncQMsgs = new TreeMap();
            m_nonsyncProxyDoubtResolvedEvts = new ArrayList();
            m_GRGuarAcks = new Vector();
            m_qMsgSendIds = new Vector();
            m_qMsgSends = new Vector();
            m_nonsyncTempQueueEvt = new LinkedList();
            m_groupAllocations = new LongHashTable();
        }

        /**
         * Perform a partial syncpoint
         * @param backupMetaState the prior meta state
         */
        public void performPartialSyncpoint(RecoveryMetaState backupMetaState)
        {
            // Nothing to do if there is no prior meta state
            if (backupMetaState != null) {
                // Called on m_metaState itself. The guar and queue maps from the completed earlier
                // state replace the ones built since the syncpoint began, and then the events
                // deferred in this instance's nonsync lists are replayed onto them through the
                // outer redo methods.
                m_metaState.m_guars = backupMetaState.m_guars;
                restoreNonSyncGuars();
                restoreClientAcks();
                restoreProxyDoubtResolved();
                restoreDeliveries();
                restoreGuarAckDone();

                // Delivery lists, group allocations and durable stats are not taken from the
                // backup; only the collections named here are.
                m_metaState.m_recQMsgs = backupMetaState.m_recQMsgs;
                m_metaState.m_tempQueues = backupMetaState.m_tempQueues;
                restoreNonSyncQueueMsgs();
                restoreQMsgAcked();
                restoreGuarQAckDone();
                restoreQMsgSends();
                restoreNonSyncTempQueues();
            }
        }

        /**
         * Restore the non synchronous guarented events
         */
        public void restoreNonSyncGuars()
        {
            // Split-batch parents are skipped because splitPubSubBatch already put their
            // sub-messages into the same nonsync list, and those are merged on their own.
            Enumeration enu = m_nonsyncGuars.elements();
            while (enu.hasMoreElements()) {
                RecoveredGuarMsg rgm = (RecoveredGuarMsg) enu.nextElement();
                if (rgm.getEvent().splitBatch()) {
                    continue;
                }
                // Merging rather than plain appending lets a later copy carrying delivery
                // information fill in an entry that has none.
                appendNoDupOrReplace(rgm, m_guars);
            }
        }

        /**
         * Restore the client acks
         */
        public void restoreClientAcks()
        {
            // Replayed from last to first; redoClientAck applies each one directly only because
            // m_inSync is already false at this point.
            for (int i = m_clientAcks.size()-1; i >= 0; i--) {
                redoClientAck((ClientAckEvt)m_clientAcks.elementAt(i));
            }
        }

        /**
         * Restore proxy resolved events
         */
        public void restoreProxyDoubtResolved()
        {
            // Replayed in arrival order; each resolution removes the proxy from the recipients of
            // the tracked guar messages in m_guars.
            for (int i = 0; i < m_nonsyncProxyDoubtResolvedEvts.size(); i++) {
                redoProxyDoubtResolved((ProxyDoubtResolvedEvt) m_nonsyncProxyDoubtResolvedEvts.get(i));
            }
        }

        /**
         * Restore the delivered messages
         */
        public void restoreDeliveries()
        {
            // Each delivered tracking is applied from last to first; redoMsgDelivered removes the
            // message or marks it delivered.
            for (int i = m_deliveries.size()-1; i >= 0; i--) {
                redoMsgDelivered(((Long)m_deliveries.elementAt(i)).longValue());
            }
        }

        /**
         * Restore the guaranteed message delivery acks
         */
        public void restoreGuarAckDone()
        {
            // Guar-ack-done events are applied from last to first after the deliveries, so
            // redoGuarAckDone can see the delivered flag when deciding whether to remove a
            // message.
            for (int i = m_IBGuarAcks.size()-1; i >= 0; i--) {
                redoGuarAckDone(((Long)m_IBGuarAcks.elementAt(i)).longValue());
            }
        }

        /**
         * Restoring non synchronous queue messages
         * @return the number for the number of restored queue messages
         */
        public int restoreNonSyncQueueMsgs()
        {
            // Returns how many nonsync queue messages were examined, including those skipped
            // because the tracking is already in m_recQMsgs.
            Iterator iter = m_nonsyncQMsgs.values().iterator();
            int count = 0;
            while (iter.hasNext()) {
                count ++;
                RecoveredQMsg rqm = (RecoveredQMsg)iter.next();
                Long tracking = new Long(rqm.getTracking());
                // An existing entry wins: a tracking restored from the backup keeps its record,
                // and the nonsync copy is dropped.
                if (!m_recQMsgs.containsKey(tracking)) {
                    m_recQMsgs.put(tracking, rqm);
                }
            }
            return count;
        }

        /**
         * Restore acknowledged queue messages
         */
        public void restoreQMsgAcked()
        {
            // Acks are replayed from last to first with the delete flags saved when they were
            // deferred.
            for (int i = m_qAcks.size()-1; i >= 0; i--) {
                SyncQAck ack = (SyncQAck)m_qAcks.elementAt(i);
                redoQueueMsgAcked((ack).m_tracking,
                                  ack.m_hasDelete,
                                  ack.m_forceDelete);
            }
        }

        /**
         * Restore guar queue ack's
         */
        public void restoreGuarQAckDone()
        {
            for (int i = m_GRGuarAcks.size()-1; i >= 0; i--) {
                redoGuarQAckDone(((Long)m_GRGuarAcks.elementAt(i)).longValue());
            }
        }

        /**
         * Restore queue messages that were sent
         */
        public void restoreQMsgSends()
        {
            // The index runs over the parallel vectors, so the same i gives both the tracking
            // number and the receiver id of one send.
            for (int i = m_qMsgSends.size()-1; i >= 0; i--) {
                redoQueueMsgSend(((Long)m_qMsgSendIds.elementAt(i)).longValue(),
                                 ((Long)m_qMsgSends.elementAt(i)).longValue());
            }
        }

        /**
         * Restore non-synchronous temporary queues
         */
        public void restoreNonSyncTempQueues() {
            // Deferred temporary queue events are replayed through their own redo method, in the
            // order they were read.
            Iterator iter = m_nonsyncTempQueueEvt.iterator();
            while(iter.hasNext()) {
                LogEvent evt = (LogEvent)iter.next();
                evt.redo(RecoveryMgr.this);
            }
        }
    }

    /**
     * Package-private; the processor type decides whether recovery reads the replication stream or
     * the recovery log.
     */
    RecoveryMgr(AgentRegistrar reg, short processorType)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "RecoveryMgr" : null);
        // Summary debugging is on only when bit 0x40 of the inherited debug flags is set.
        DEBUG1 = (debugFlags & 0x40) > 0;
        m_reg = reg;
        // The log file is taken from the log manager once; LogReader and syncSequenceNumbers use
        // it later.
        m_log = reg.getLogManager().getLogFile();
        m_msgSaver = reg.getMsgSaver();
        m_queueMsgSaver = reg.getQueueMsgSaver();

        // Starts empty; redeliverMsgs adds the postponed batched publishes.
        m_postponedGuars = new Vector();

        m_recoveredQueues = new RecoveredQueueSet();
        // The processor must be chosen last, after the fields it relies on are set.
        setRecoveryProcessor(processorType);
    }


    /**
     * Any value other than 1 selects the log processor.
     */
    private void setRecoveryProcessor(short processorType) {
        // processor type 1 reads the replication stream
        if (processorType == 1) {
            m_eventProcessor = new RecoveryReplicationProcessor();
        } else {
            m_eventProcessor = new RecoveryLogProcessor();
        }
    }

    /**
     * Get the event processor
     * @return the processor
     */
    public IEventProcessor getEventProcessor()
    {
        return m_eventProcessor;
    }

    /*
     * Hands a recovered temporary queue message back to the queue processor.
     */
    private void reEnqueueMessage(RecoveredQMsg rqm) throws java.lang.InterruptedException
    {
        // A recovered record whose payload was left to the database has a null message; nothing is
        // re-enqueued for it.
        IMgram msg = rqm.getMessage();
        if (msg != null) {
            m_reg.getQueueProc().recoveredTemporaryMgram(msg);
        }

    }


    /**
     * Redeliver messages present in the recovery log.
     */
    void redeliverMsgs()
    throws java.lang.InterruptedException
    {
        // Consumes the recovered state in three steps: group allocation trackers, pub/sub
        // guaranteed messages, then queue messages. m_guars and m_recQMsgs are set to null as each
        // step finishes.
        if (DEBUG1) {
            debug("resending msgs");
        }

        int inDoubt = 0;
        int ackackPending = 0;
        int transacted = 0;
        int count = 0;
        int numTrackers = 0;
        int numRedelivered = 0;

        //
        // Register the x-once group allocation trackers
        //

        if (DEBUG1) {
            debug("redeliverMsgs: Applying GroupXOnceMsgAllocationTrackers; count= " + m_metaState.m_groupAllocations.size());
        }
        // Each allocation tracker is handed to its group subscription client; a group id that is
        // no longer registered, or a client that is not a group subscription, is skipped.
        Enumeration inDoubtAllocatioTrackers = m_metaState.m_groupAllocations.elements();
        while (inDoubtAllocatioTrackers.hasMoreElements()) {
            GroupXOnceMsgAllocationTracker tracker = (GroupXOnceMsgAllocationTracker) inDoubtAllocatioTrackers.nextElement();

            try {
                IClientContext cc = m_reg.getClient(tracker.getGroupId());
                if (cc.isGroupSubscription()) {
                     ((GroupSubscriptionClientContext)cc).setGroupAllocationTracker(tracker);
                }
            } catch (EClientNotRegistered ecnr) {
                // nothing
            }
        }

        //
        // Handle all pub/sub msgs
        //

        AgentMessageProcessor msgproc = m_reg.getMsgProc();
        AMPScratchPad scratch = new AMPScratchPad();

        // Each RecoveredGuarMsg either goes back to the transaction manager, is postponed, is
        // redelivered, or, if already delivered, gets a tracker for its pending acks and proxies.
        Enumeration enu = m_metaState.m_guars.elements();
        while (enu.hasMoreElements()) {
            count ++;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)enu.nextElement();
            GuarMsgEvt evt = rgm.getEvent();
            // Proxy recipient ids are converted to client contexts first; the proxy loops below
            // cast the proxying entries to IClientContext.
            evt.convertProxiedCidsToCCs();

            boolean splitBatch = evt.splitBatch();
            if (splitBatch && !rgm.needGuarAck()) {
                // the sub-messages of a split batch are handled on their own
                continue;
            }

            if (DEBUG) {
                debug("Redelivering recovered GuarMsg: track: " + rgm.getEventSeqNo());
            }

            // Undelivered messages: transacted ones go to the transaction manager only when its
            // persistence type for that transaction is 1, and otherwise nothing is done with them
            // here.
            if (!rgm.isDeliveredToPubSub() && !splitBatch) {
                if (rgm.isTransacted()) {
                    // transaction persistence type 1 is handed to the transaction manager
                    if (m_txnmgr.getTransactionPersistenceType(rgm.getTransactionId()) == 1) {

                        transacted++;
                        // A tracker is created before the TxMsgPubSub is built, because the
                        // transaction message is built from it.
                        evt.createTracker();
                        TxMsgPubSub msg = new TxMsgPubSub(evt.getTransactionId(), evt.getTracker());
                        msg.setOrigTracking(evt.getOrigTracking());
                        m_txnmgr.recoveredMsg(msg);
                        if (DEBUG) {
                            debug("RedeliverMsgs: Recovered transacted message given to TM trk= "
                                  + evt.getTracker().getTracking() + " tid= " + evt.getTransactionId());
                        }
                    }
                }
                else if (evt.getMessage().getBrokerHandle().isBatchedPublish() &&
                         ((GuarMsgEvt)evt.getMessage().getBrokerHandle().getLogEvent()).getGuarRecipients() == null) {
                    // batched publish without delivery information yet; redelivered later
                    // by redeliverPostponedMsgs()
                    evt.createTracker();
                    // Delivered later by redeliverPostponedMsgs through recoveredPostponedMgram.
                    m_postponedGuars.addElement(evt);
                }
                else {
                    if (DEBUG) {
                        debug("resending msg " + rgm.getEventSeqNo());
                    }
                    // Undelivered, non-transacted and not postponed, so it goes back through the
                    // message processor's recovery path with a shared scratch pad.
                    msgproc.recoveredMgram(evt.getMessage(), scratch);
                    numRedelivered++;
                }
            }
            else {

                // Already delivered (or a split batch with a pending guar ack): needTracker
                // records whether any ack or proxy still needs a tracker to follow the message.
                boolean needTracker = false;
                if (rgm.needGuarAck()) {
                    // The ack kind depends on the original sender: an interbroker neighbor gives
                    // an IB guar ack, a remote broker an RB guar ack, and a local x-once publisher
                    // a guar ack plus an entry in its UGA list. A non-x-once local publisher gets
                    // none.
                    if (InterbrokerHook.isSet() &&
                        InterbrokerHook.isNeighbor(evt.getOrigSender())) {

                        rgm.getEvent().setIBGuarAck(true);
                        needTracker = true;
                        ackackPending += 1;
                    }
                    else if (m_reg.getRouterManager().isRemoteBroker(evt.getOrigSender())) {
                        rgm.getEvent().setRBGuarAck(true);
                        needTracker = true;
                        ackackPending += 1;
                    }
                    else {
                        try {
                            IClientContext publisher = m_reg.getClient(evt.getOrigSender());
                            if (publisher.isXOnce()) {
                                publisher.getXOnceHandle().addGuarUGA(rgm.getEvent().getOrigTracking());
                                rgm.getEvent().setGuarAck(true);
                                needTracker = true;
                                ackackPending += 1;
                            }
                        }
                        catch (EClientNotRegistered ecnr) {
                            // The publisher is gone, so the pending guar ack is dropped;
                            // setGuarAck also clears all three ack flags on the event.
                            rgm.setGuarAck(false);
                        }
                    }
                }

                //
                // check for delivery to Q proxies
                //

                if (rgm.getEvent().hasProxyMappings()) {
                    // The keys come from a clone of the table, because removeProxyRecips changes
                    // the table during the loop.
                    LongHashTable mappings = rgm.getEvent().getProxyRecipsTable();
                    Enumeration proxies = ((LongHashTable)mappings.clone()).keys();
                    while (proxies.hasMoreElements()) {
                        long proxyId = ((Long)proxies.nextElement()).longValue();
                        try {
                            IClientContext proxy = m_reg.getClient(proxyId);
                            if (proxy.getProxyHandle() != null) {
                                if (DEBUG) {
                                    debug("Adding proxy mapping for " + proxy + " GUAR=" + rgm.getEventSeqNo());
                                }
                                FastVector proxying = (FastVector)mappings.get(proxyId);

                                // A single message registers the proxy recipients under its own
                                // sequence number. A batch registers them once per sub-message,
                                // under the numbers that follow: batch 100 with three elements
                                // gives 101, 102 and 103, and 100 itself is not registered.
                                long seqNo = rgm.getEventSeqNo();
                                IMgram msg = rgm.getEvent().getMessage();
                                // type 27 is a batch
                                if (msg.getType() != 27) {
                                    proxy.getProxyHandle().setProxyRecips(seqNo, proxying);
                                }
                                else {
                                    Iterator iter = msg.getBatchHandle().getBatchIterator();
                                    while (iter.hasNext()) {
                                        seqNo++;
                                        proxy.getProxyHandle().setProxyRecips(seqNo, proxying);
                                        iter.next();
                                    }
                                }

                                if (DEBUG) {
                                    debug("proxy = " + proxy +
                                          " proxy.getProxyHandle(): " + proxy.getProxyHandle() +
                                          " recovery message");
                                }
                                // Every client behind this proxy is told that the proxy is in
                                // doubt; null slots in the FastVector are skipped.
                                for (int i = 0; i < proxying.m_count; i++) {
                                    IClientContext proxyingCC = (IClientContext)proxying.m_data[i];
                                    if (proxyingCC != null) {
                                        if (DEBUG) {
                                            debug("proxyingCC = " + proxyingCC  +
                                                  " proxyingCC.getProxyingHandle(): " + proxyingCC.getProxyingHandle() +
                                                  " recovery message");
                                        }
                                        proxyingCC.getProxyingHandle().notifyProxyInDoubt(proxy);
                                    }
                                }
                                needTracker = true;
                            }
                            else {
                                // Proxies without a proxy handle, and proxies no longer
                                // registered, are removed from the recipient table.
                                rgm.getEvent().removeProxyRecips(proxyId);
                            }
                        }
                        catch(EClientNotRegistered ecnr) {
                            rgm.getEvent().removeProxyRecips(proxyId);
                        }
                    }
                }

                if (rgm.getEvent().hasProxyLBSRecips()) {
                    LongHashTable mappings = rgm.getEvent().getProxyLBSRecipsTable();
                    Enumeration proxies = ((LongHashTable)mappings.clone()).keys();
                    while (proxies.hasMoreElements()) {
                        long proxyId = ((Long)proxies.nextElement()).longValue();
                        try {
                            IClientContext proxy = m_reg.getClient(proxyId);
                            LBSTrackingInfo proxying =
                                (LBSTrackingInfo)mappings.get(proxyId);

                            // For a message from an interbroker neighbor, a two-entry transit
                            // history (original sender, then this broker's id) is copied into the
                            // LBS tracking info.
                            if (InterbrokerHook.isNeighbor(evt.getOrigSender())) {
                                FastVector th = new FastVector(2);
                                th.addElement(new Long(evt.getOrigSender()));
                                th.addElement(new Long(m_reg.getId()));
                                proxying.copyTransitHistory(th);
                            }

                            // Same numbering as for proxy mappings: a batch's sub-messages use the
                            // numbers after the batch's own.
                            long seqNo = rgm.getEventSeqNo();
                            IMgram msg = rgm.getEvent().getMessage();

                            if (msg.getType() != 27) {
                                proxy.addLBSWrapperInfo(seqNo, proxying.getTargetGroups());
                            }
                            else {
                                Iterator iter = msg.getBatchHandle().getBatchIterator();
                                while (iter.hasNext()) {
                                    seqNo++;
                                    proxy.addLBSWrapperInfo(seqNo, proxying.getTargetGroups());
                                    iter.next();
                                }
                            }
                            needTracker = true;
                        }
                        catch (EClientNotRegistered ecnr) {
                            rgm.getEvent().removeProxyLBSRecips(proxyId);
                        }
                    }
                }


                // One tracker per message that still has acks or proxies pending; for a split
                // batch the tracker is ended and marked canceled as soon as it is created.
                if (needTracker) {
                    GuarMsgEvt gevt = rgm.getEvent();
                    gevt.createTracker(true);
                    if (splitBatch) {
                        gevt.getTracker().endSplitting();
                        gevt.getTracker().canceled();
                    }
                    numTrackers ++;
                }
            }
        }

        // The pub/sub list is released; any later use of m_guars finds null.
        m_metaState.m_guars = null;

        if (DEBUG1) {
            debug("redeliverMsgs PubSub: Num recovered= " + count);
            debug("redeliverMsgs PubSub: Num transacted= " + transacted);
            debug("redeliverMsgs PubSub: Num ackackPending= " + ackackPending);
            debug("redeliverMsgs PubSub: Num redelivered = " + numRedelivered);
            debug("redeliverMsgs PubSub: Num trackers = " + numTrackers);
            debug("redeliverMsgs PubSub: Complete");
        }

        //
        // handle all PTP msgs.
        //

        if (DEBUG1) {
            debug("Compiling 'in-doubt' and 'ackack-pending' lists of queue messages");
        }

        // Queue messages are walked in ascending tracking order, and the counters are reset for
        // the PTP summary.
        Iterator iter = m_metaState.m_recQMsgs.values().iterator();

        inDoubt = 0;
        ackackPending = 0;
        transacted = 0;
        count = 0;
        numTrackers = 0;
        while (iter.hasNext()) {
            count++;
            RecoveredQMsg rqm = (RecoveredQMsg)iter.next();

            try {
                AgentQueueMsgTracker tracker = null;

                // Every undelivered message gets a tracker. Then transacted messages go to the
                // transaction manager, messages with a receiver are handled as in doubt, and
                // unassigned temporary ones are re-enqueued.
                if (!rqm.isDelivered()) {

                    tracker = rqm.createTracker();
                    numTrackers++;

                    // As for pub/sub, only transactions whose persistence type is 1 are handed
                    // over; other transacted messages keep just their tracker.
                    if (rqm.isTransacted()) {
                        if (m_txnmgr.getTransactionPersistenceType(rqm.getTransactionId()) == 1) {

                            transacted++;

                            // The TxMsgQueue is built with the sender's client context when it is
                            // registered, and with the raw sender id otherwise.
                            TxMsgQueue tq = null;
                            try {
                                tq = new TxMsgQueue(m_reg.getClient(rqm.getOrigSender()),
                                                    rqm.getTransactionId(),
                                                    rqm.getMessage());
                            }
                            catch (EClientNotRegistered cnrE) {
                                tq = new TxMsgQueue(rqm.getOrigSender(),
                                                    rqm.getTransactionId(),
                                                    rqm.getMessage());
                            }

                            tq.addDeliveryInfo(tracker);
                            tq.setOrigTracking(rqm.getOrigTracking());

                            m_txnmgr.recoveredMsg(tq);
                            if (DEBUG) {
                                debug("RedeliverMsgs: Transacted Queue Msg "
                                      + rqm.getTracking() + " tid= " + rqm.getTransactionId());
                            }
                        }
                    }
                    else if (rqm.getReceiverId() != 0) {
                        // In-doubt handling depends on the receiver: an interbroker client goes to
                        // the interbroker hook, a remote broker to the router manager, an x-once
                        // client to the state manager and its x-once handle; anything else loses
                        // its receiver.
                        inDoubt++;
                        if (DEBUG) {
                            debug("InDoubt " + rqm.getTracking());
                        }
                        IClientContext cc = null;
                        try {
                            cc = m_reg.getClient(rqm.getReceiverId());
                        }
                        catch (EClientNotRegistered ecnr) {
                            // nothing
                        }

                        // A receiver that is not registered leaves cc null, which skips both the
                        // interbroker and the x-once branch.
                        if ((cc != null) && InterbrokerHook.isSet() && cc.isInterbroker()) {
                            InterbrokerHook.setMsgInDoubt(rqm.getReceiverId(),
                                                          rqm.getTracking());
                            if (DEBUG) {
                                debug("Interbroker InDoubt " + rqm.getTracking() +
                                      " " + rqm.getReceiverId());
                            }
                        }
                        else if (m_reg.getRouterManager().isRemoteBroker(rqm.getReceiverId())) {
                            m_reg.getRouterManager().setMsgInDoubt(rqm.getReceiverId(),
                                                                   rqm.getTracking());
                            if (DEBUG) {
                                debug("RemoteBroker InDoubt " + rqm.getTracking() +
                                      " " + rqm.getReceiverId());
                            }
                        }
                        else if ((cc != null) && cc.isXOnce()) {
                            m_reg.getQMsgStateMgr().addInDoubtMsg(rqm.getTracking());
                            if (rqm.getMessage() != null) {
                                if (DEBUG) {
                                    BrokerComponent.getComponentContext().logMessage("adding in-doubt q msg " +
                                                                                      rqm.getTracking() + " to cc " + cc,
                                                                                      Config.INFO);
                                }

                                IMgram m = rqm.getMessage();
                                // The local queue name is set on the mgram before it is handed to
                                // the client's x-once handle.
                                m.getBrokerHandle().setLocalQueueName(rqm.getQueueName());

                                // Handed to the client only if the queue still exists; for a
                                // missing temporary queue the message is canceled instead, and for
                                // a missing permanent queue nothing is done.
                                if (m_reg.getQueueProc().getAgentQueue(rqm.getQueueName()) != null) {
                                    cc.getXOnceHandle().addInDoubtQMsg(m);
                                }
                                else if(rqm.isTemporary()) {
                                    m_reg.getQueueProc().cancelMsg(rqm.getTracking(), rqm.getQueueName(), false);
                                }
                            }
                            else {
                                if (DEBUG) {
                                    BrokerComponent.getComponentContext().logMessage("adding in-doubt q msg tracking "
                                                                                      + rqm.getTracking() + " to cc " + cc,
                                                                                      Config.INFO);
                                }

                                if (m_reg.getQueueProc().getAgentQueue(rqm.getQueueName()) != null) {
                                    cc.getXOnceHandle().addInDoubtQMsg(rqm.getTracking());
                                }
                                else if(rqm.isTemporary()) {
                                    m_reg.getQueueProc().cancelMsg(rqm.getTracking(), rqm.getQueueName(), false);
                                }
                            }
                        }
                        else {
                            // receiver is gone; start over if it is temporary
                            rqm.setReceiverId(0);
                            if (rqm.isTemporary()) {
                                reEnqueueMessage(rqm);
                            }
                        }
                    }
                    else if (rqm.isTemporary()) {
                        reEnqueueMessage(rqm);
                    }
                }

                // A pending guar ack is routed by the original sender in the same order:
                // interbroker, remote broker, x-once client. A tracker is created if the message
                // was delivered and has none yet.
                if (rqm.needGuarAck()) {
                    ackackPending += 1;
                    if (DEBUG) {
                        debug("AckAckPending " + rqm.getTracking());
                    }

                    IClientContext cc = null;
                    try {
                        cc = m_reg.getClient(rqm.getOrigSender());
                    }
                    catch (EClientNotRegistered ecnr) {
                        // nothing;
                    }

                    // Here the sender, not the receiver, is looked up; an unregistered sender
                    // skips the interbroker and x-once branches.
                    if ((cc != null) && InterbrokerHook.isSet() && cc.isInterbroker()) {
                        if (tracker == null) {
                            tracker = rqm.createTracker();
                            numTrackers ++;
                        }
                        InterbrokerHook.xOnceQMsgReceived(rqm.getOrigSender(),
                                                          rqm.getOrigTracking(),
                                                          tracker);
                        if (DEBUG) {
                            debug("Interbroker AckAckPending " + rqm.getTracking() +
                                  " origTracking= " + rqm.getOrigTracking());
                        }
                    }
                    else if (m_reg.getRouterManager().isRemoteBroker(rqm.getOrigSender())) {
                        if (tracker == null) {
                            tracker = rqm.createTracker();
                            numTrackers ++;
                        }
                        m_reg.getRouterManager().xOnceQMsgReceived(rqm.getOrigSender(),
                                                                   rqm.getOrigTracking(),
                                                                   tracker);
                        if (DEBUG) {
                            debug("RemoteBroker AckAckPending " + rqm.getTracking() +
                                  " origTracking= " + rqm.getOrigTracking());
                        }
                    }
                    else if ((cc != null) && cc.isXOnce()) {
                        // A tracker created here for an x-once sender is ended at once and
                        // counted.
                        if (tracker == null) {
                            tracker = rqm.createTracker();
                            tracker.endSplitting();
                            numTrackers ++;
                        }
                        cc.rcvdGuarQMsg(rqm.getOrigTracking(), tracker);
                        cc.getXOnceHandle().addQueueUGA(rqm.getOrigTracking());
                    }
                    else if (tracker != null) {
                        // No sender is left to receive the ack-ack, so a tracker created above is
                        // marked done immediately.
                        tracker.guarAckDone();
                    }
                }
            }
            catch(EDuplicateKey ekd) {
                // A duplicate tracking number stops the handling of this one message, with a
                // warning; the loop continues with the next.
                BrokerComponent.getComponentContext().logMessage("Duplicate tracking number for recovered queue msg: "
                                                                  + rqm.getTracking(), ekd, Config.WARNING);
            }
        }

        // The queue map is released; later code that reads m_recQMsgs finds null.
        m_metaState.m_recQMsgs = null;

        if (DEBUG1) {
            debug("redeliverMsgs PTP: Num recovered= " + count);
            debug("redeliverMsgs PTP: Num transacted= " + transacted);
            debug("redeliverMsgs PTP: Num messages requiring resolution with remote senders/receivers= " + count);
            debug("redeliverMsgs PTP: Num ackackPending= " + ackackPending);
            debug("redeliverMsgs PTP: Num inDoubt = " + inDoubt);
            debug("redeliverMsgs PTP: Num trackers = " + numTrackers);
            debug("redeliverMsgs PTP: Complete");
        }
        
        numTrackers = 0;
        if (DEBUG1) {
            debug("Re-tracking recovered XO Requests: Num trackers = " + numTrackers);
        }
    }

    /**
     * Re-deliver postponed PubSub messages
     */
    void redeliverPostponedMsgs()
    {
        int numRedelivered = 0;
        AgentMessageProcessor msgproc = m_reg.getMsgProc();
        AMPScratchPad scratch = new AMPScratchPad();
        // Walks the vector filled by redeliverMsgs in the order the messages were postponed.
        Enumeration enu = m_postponedGuars.elements();
        while (enu.hasMoreElements()) {
            GuarMsgEvt evt = (GuarMsgEvt)enu.nextElement();
            if (DEBUG) {
                debug("redelivering postponed msg " + evt.getSeqNo());
            }
            // Postponed messages use the message processor's separate postponed path, with one
            // scratch pad shared across all of them.
            msgproc.recoveredPostponedMgram(evt.getMessage(), scratch);
            numRedelivered++;
        }
        if (DEBUG1) {
            debug("redeliverPostponedMsgs PubSub: Num redelivered = " + numRedelivered);
        }
    }


    /*
     * Helper to split PTP recovered batches
     * @param batchMgram the batch mgram
     * @param map the list of recovered qmessages
     * @param tracking the batch tracking number
     * @param queueName the queue name
     * @param needGuarAck whether a guar-ack is needed
     * @param origSender the original sender
     * @param origTracking the original tracking number
     * @param delivered true if this message has already been delivered
     * @param receiverId the assigned receiver id
     * @param oldTracking the old tracking number
     * @param tid the transaction id
     * @param isTemp is this a temporary queue
     */
    private void splitPtpBatch(IMgram batchMgram, TreeMap map,
                               long tracking, String queueName,
                               boolean needGuarAck, long origSender,
                               long origTracking, boolean delivered,
                               long receiverId, long oldTracking, int tid, boolean isTemp)
    {
        RecoveredQMsg rqm = null;
        // The batch is synced before its iterator is taken, so the iterator sees the batch's
        // current sub-messages.
        batchMgram.getBatchHandle().syncBatch();
        Iterator iter = batchMgram.getBatchHandle().getBatchIterator();
        // Sub-messages get consecutive tracking numbers after the batch's own: batch tracking 200
        // with three elements gives 201, 202 and 203.
        long subTracking = tracking + 1;
        while (iter.hasNext()) {
            IMgram subMgram = (IMgram)iter.next();
            // Each sub-message is flagged as a batched publish and made guaranteed under its own
            // tracking number.
            subMgram.getBrokerHandle().setBatchedPublish(true);
            subMgram.setGuarenteed(subTracking);

            byte priority =subMgram.getPriority();    
            // needGuarAck is always false for sub-messages; callers add a separate marker record
            // under the batch tracking when an ack-ack is needed.
            rqm = new RecoveredQMsg(subTracking,
                                    queueName,
                                    subMgram,
                                    false,
                                    origSender,
                                    origTracking,
                                    delivered,
                                    receiverId,
                                    oldTracking,
                                    tid,
                                    isTemp,
                                    priority);
            if (subMgram != null) {
                // Enqueued size and expiration come from each sub-message, not from the batch.
                rqm.setEnqueuedSize(subMgram.getEnqueuedSize());
                if (subMgram.isTTE()) {
                    rqm.setExpiration(subMgram.getTTE());
                }
            }
            // Sub-messages are never left transacted, even when a transaction id is passed in.
            if (rqm.isTransacted()) {
                rqm.setNonTransacted();
            }
            // Each sub-message is checked against the database snapshot, which may drop its
            // payload, mark it for deletion or register handlers.
            checkDBState(rqm);
            // On a standby, each sub-message is asked to saveMemory.
            if (m_replicating) {
                subMgram.saveMemory();
            }
            Long t = new Long(subTracking);
            // A tracking already present in the map keeps its existing record.
            if (!map.containsKey(t)) {
                map.put(t,rqm);
            }
            subTracking++;
        }
    }

    /**
     * Helper to split PUBSUB recovered batches
     * @param batchEvt the batch guar msg evt to split
     * @param list the indexed list of recovered guar msgs
     * @param deliveredToPubSub true if this has been delivered to pub/sub
     * @param syncEvent true if this is processing a sync event
     */
    private void splitPubSubBatch(GuarMsgEvt batchEvt, IndexedList list,
                                  boolean deliveredToPubSub, boolean syncEvent)
    {
        IMgram batchMgram = batchEvt.getMessage();
        long logSeqNo = batchEvt.getSeqNo();
        batchMgram.getBatchHandle().syncBatch();
        Iterator iter = batchMgram.getBatchHandle().getBatchIterator();
        GuarMsgEvt subEvt = null;
        RecoveredGuarMsg rgm = null;
        DeliveryListEvt delEvt = null;

        // each sub-message uses as many tracking numbers as the
        // subjects of the batch
        int subjectTrackingCount = 1;
        if(batchMgram.getSubject().isMultiSubject()) {
            subjectTrackingCount+=batchMgram.getSubject().getMultiSubjectCount();
        }
        // Example: batch at sequence 100 whose subject has 2 multi-subjects gives a step of 3, so
        // the sub-messages get 103, 106, 109 and so on.
        long subLogSeqNo = logSeqNo + subjectTrackingCount;

        boolean foundDeliveryListForBatch = false;

        // delivery lists can show up before the actual mgrams
        // if in sync.  In that case, the guarentees do not have
        // delivery lists initially.  We need to try to resolve
        // this as the deliverylist comes in.
        if (m_inSync) {
            // Only during a syncpoint: a delivery list stored under the batch's own number applies
            // to every sub-message.
            delEvt = (DeliveryListEvt) m_metaState.m_deliveryLists.get(new Long(logSeqNo));
            if (delEvt != null) {
                foundDeliveryListForBatch = true;
            }
        }

        // decompose into individual batch elements
        while (iter.hasNext()) {
            IMgram subMgram = (IMgram)iter.next();
            subMgram.getBrokerHandle().setBatchedPublish(true);
            // Each sub-message gets its own logged GuarMsgEvt carrying the batch's LBS info, and
            // becomes the log event of its mgram.
            subEvt = new GuarMsgEvt(subMgram);
            subEvt.setBatchedPublish(true);
            subEvt.setSeqNo(subLogSeqNo);
            subEvt.setLogged(true);
            subEvt.setLBSInfo(batchEvt.getGroupSubscriptionList(),
                              batchEvt.getGroupSubscriptionOnly());
            subMgram.getBrokerHandle().setLogEvent(subEvt);

            // Sub-messages start without a pending guar ack; the caller decides deliveredToPubSub
            // and the sync flag.
            rgm = new RecoveredGuarMsg(subEvt,
                                       deliveredToPubSub,
                                       false,
                                       syncEvent);

            // Without a list for the whole batch, each sub-message looks for a list stored under
            // its own sequence number.
            if (m_inSync && !foundDeliveryListForBatch) {
                delEvt = (DeliveryListEvt) m_metaState.m_deliveryLists.get(new Long(subLogSeqNo));
            }

            if (delEvt != null) {
                boolean cloneProxyRecipsTable = false;
                if (foundDeliveryListForBatch) {
                    // one delivery list is shared by all sub-messages,
                    // so each needs its own copy of the proxy recip table
                    cloneProxyRecipsTable = true;
                }

                // The proxy recipient table is cloned when one list is shared by all sub-messages,
                // and always when replicating.
                setDeliveryInfo(delEvt, rgm, cloneProxyRecipsTable || m_replicating);
            }

            // Sub-messages are never left transacted.
            if (rgm.isTransacted()) {
                rgm.setNonTransacted();
            }
            // Sub-messages go into the same list as their batch, under their own sequence numbers,
            // without replacing existing entries.
            list.appendNoDup(subLogSeqNo, rgm);

            // start the tracking number of next sub-msg
            subLogSeqNo+=subjectTrackingCount;
        }
    }

    public void redoGuarMsg(GuarMsgEvt evt)
    {
        // Outside a syncpoint the message goes straight into m_guars; inside, into m_nonsyncGuars
        // until endSyncpoint.
        IndexedList list = m_inSync ? m_metaState.m_nonsyncGuars : m_metaState.m_guars;
        list.appendNoDup(evt.getSeqNo(),
                         new RecoveredGuarMsg(evt,
                                              evt.getDeliveredToPubSub(),
                                              evt.needGuarAck(),
                                              false));

        // Prints progress every 1000 entries in m_guars.
        if (DEBUG1 && list == m_metaState.m_guars && (list.count() % 1000 == 0)) {
            debug("redoGuarMsg: m_metaState.m_guars.size= " + list.count());
        }

        // if recovery layer to have a sender id so that these
        // messages can also be simply re-routed
        evt.getMessage().getBrokerHandle().setSenderID(evt.getOrigSender());

        // The RM manager is told about every recovered guaranteed message, whichever list it went
        // into.
        RMManager.getRMManager().onRecoveredGuarMsg(evt.getMessage());

        configRemoteBrokerFlag(evt);

        // A batch already flagged as split is broken up into the same list, not delivered and not
        // marked as a sync event.
        if (evt.splitBatch()) {
            splitPubSubBatch(evt, list, false, false);
        }
        // Records the transaction sequence number carried by a transactional publish.
        configRecoveredTxSeqNo(evt);
    }

    public void redoSyncGuarMsg(GuarMsgEvt evt,
                                boolean deliveredToPubSub,
                                boolean needIBGuarAck,
                                boolean canceled)
    {
        // Only meaningful inside a syncpoint; outside one the event is ignored. The record goes
        // into m_guars directly, as a sync event, merging delivery info with any entry already
        // there.
        if (m_inSync) {
            appendNoDupOrReplace(new RecoveredGuarMsg(evt,
                                                      deliveredToPubSub,
                                                      needIBGuarAck,
                                                      true),
                                                      m_metaState.m_guars);

            // if recovery layer to have a sender id so that these
            // messages can also be simply re-routed
            evt.getMessage().getBrokerHandle().setSenderID(evt.getOrigSender());

            configRemoteBrokerFlag(evt);

            // A split batch whose sync record is marked canceled is kept as a single entry and not
            // broken into sub-messages.
            if (evt.splitBatch() && !canceled) {
                splitPubSubBatch(evt, m_metaState.m_guars, false, true);
            }
            configRecoveredTxSeqNo(evt);
        }
    }

    /*
     * Configure recovered transactional sequence numbers
     * @param evt the guar msg evt
     */
    private void configRecoveredTxSeqNo(GuarMsgEvt evt)
    {
        // For a transactional publish, the publish tid and its sequence number are passed to the
        // transaction manager.
        if (evt.getMessage().getBrokerHandle().isTransactionalPublish()) {
            int tid = evt.getMessage().getBrokerHandle().getTxnPublishTid();
            int tidSeq = evt.getMessage().getBrokerHandle().getTxnPublishTidSeqNo();
            m_txnmgr.setRecoveredTxSeqno(tid,tidSeq);
        }
    }

    /**
     * If we may be from a remote broker, set the from remote broker
     * handle so that when processingthe message, we don't re-forward
     * the message to other remote brokers
     * @param evt the guarentees message event
     */
    private static void configRemoteBrokerFlag(GuarMsgEvt evt)
    {
        // Without the interbroker hook set, the flag on the broker handle is left unchanged.
        if (progress.message.broker.InterbrokerHook.isSet()) {
            evt.getMessage().getBrokerHandle().setFromRemoteBroker(InterbrokerHook.isNeighbor(evt.getOrigSender()));
        }
    }

    /**
     * Called to reflect that a message has been delivered
     * to its destination (currently, this is the subscriber client).  No
     * guarentee of consistency is being made, the message may actually
     * have a recipient ack that has not occured yet.
     */
    public void redoMsgDelivered(long tracking)
    {
        // Inside a syncpoint only the tracking is recorded; restoreDeliveries applies it at the
        // end.
        if (m_inSync) {
            m_metaState.m_deliveries.addElement(new Long(tracking));
        }
        else {
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)m_metaState.m_guars.get(tracking);

            if (DEBUG) {
                debug("Redoing MsgDeliveredEvt, tracking=" + tracking);
            }

            if (rgm != null) {
                // A delivered message is no longer treated as transacted.
                rgm.setNonTransacted();

                if (!rgm.needGuarAck() &&
                    !rgm.m_evt.hasProxyMappings()) {
                    // no ackack pending, no proxies, delivery successful
                    m_metaState.m_guars.remove(tracking);
                }
                else {
                    // Kept, because an ack-ack or proxy recipients are still pending;
                    // redoGuarAckDone or redoClientAck may remove it later.
                    rgm.setDeliveredToPubSub(true);
                }
            }
        }
    }

    public void redoGuarAckDone(long tracking)
    {
        // Inside a syncpoint only the tracking is recorded; restoreGuarAckDone applies it at the
        // end.
        if (m_inSync) {
            m_metaState.m_IBGuarAcks.addElement(new Long(tracking));
        }
        else {
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)m_metaState.m_guars.get(tracking);
            if (rgm != null) {
                // Removed once delivered with no proxies left; otherwise only the pending ack is
                // cleared, so a later delivery can remove it through okToCleanup.
                if (rgm.isDeliveredToPubSub() && !rgm.getEvent().hasProxyMappings()) {
                    m_metaState.m_guars.remove(tracking);
                }
                else {
                    rgm.setGuarAck(false);
                }
            }
        }
    }

    public void redoQueueMsg(QueueMsgEvt evt)
    {
        // Log and stream events never force the sync list; RecoveredGuarMsg forces it for the PTP
        // copies of sync events.
        redoQueueMsg(evt, false);
    }

    /**
     * Perform a redo of a queue message
     * @param evt the queue message event
     * @param forceSyncList if true, add this to the sync list
     */
    private void redoQueueMsg(QueueMsgEvt evt, boolean forceSyncList)
    {
        if (DEBUG) {
            debug("redoQueueMsg: " + evt.getSeqNo() + " inSync=" + m_inSync + " forceSyncList=" + forceSyncList);
        }

        // Forced: m_recQMsgs. Otherwise a syncpoint sends the record to m_nonsyncQMsgs, and
        // outside a syncpoint to m_recQMsgs.
        TreeMap map = forceSyncList ? m_metaState.m_recQMsgs : (m_inSync) ? m_metaState.m_nonsyncQMsgs : m_metaState.m_recQMsgs;

        if (!evt.splitBatch()) {
            // A plain queue message becomes one record, adjusted by checkDBState against the
            // database snapshot.
            RecoveredQMsg rqm = new RecoveredQMsg(evt);
            checkDBState(rqm);

            Long tracking = new Long(rqm.getTracking());
            // The first record for a tracking wins; a duplicate event does not replace it.
            if (!map.containsKey(tracking)) {
                map.put(tracking, rqm);
                if (DEBUG1) {
                    if (map == m_metaState.m_recQMsgs && (m_metaState.m_recQMsgs.size() % 1000 == 0)) {
                        debug("redoQueueMsg: m_recQMsgs.size()= " + m_metaState.m_recQMsgs.size());
                    }
                }
            }

            // The RM manager is told even when the record was a duplicate and not added; the
            // message may already be null after checkDBState.
            RMManager.getRMManager().onRecoveredGuarQMsg(rqm.getMessage());
        }
        else {
            // A split batch becomes one record per sub-message, not delivered, with no receiver
            // and no old tracking.
            splitPtpBatch(evt.getMessage(),
                          map,
                          evt.getSeqNo(),
                          evt.getLocalQueueName(),
                          evt.needGuarAck(),
                          evt.getOrigSender(),
                          evt.getOrigTracking(),
                          false,
                          0,
                          0,
                          evt.getTransactionId(),
                          evt.isTempQueue());

            if (evt.needGuarAck()) {
                // we made a split copy that represents an undelivered
                // message.  Also put in an ACK-ACK marker
                // so that we know we have to send ackack when
                // the clients split Q messages get re-delivered
                RecoveredQMsg rqm = new RecoveredQMsg(evt);
                // The marker is stored under the batch's own tracking, which sub-messages never
                // use, as delivered, with no receiver, no payload and no transaction.
                rqm.setDelivered(true);
                rqm.setReceiverId(0);
                rqm.setMessage(null);
                rqm.setNonTransacted();

                putTracking(map, rqm);
            }
        }

        // The message may be null here; the transaction sequence is recorded only when it is
        // present.
        if ((evt.getMessage() != null) && evt.getMessage().getBrokerHandle().isTransactionalPublish()) {
            int tid = evt.getMessage().getBrokerHandle().getTxnPublishTid();
            int tidSeq = evt.getMessage().getBrokerHandle().getTxnPublishTidSeqNo();
            m_txnmgr.setRecoveredTxSeqno(tid,tidSeq);
        }

        // On a standby, the event's mgram releases memory after it has been recorded.
        if (evt.getMessage() != null && m_replicating) {
            evt.getMessage().saveMemory();
        }
    }

    public void redoTempQueueCreationEvt(TempQueueCreationEvt evt) {
        // Inside a syncpoint the event is queued and replayed at the end; otherwise the temporary
        // queue is recorded at once.
        if(m_inSync) {
            m_metaState.m_nonsyncTempQueueEvt.add(evt);
        } else {
            addTempQueueInternal(evt.getClientID(),
                                 evt.getQueueName(),
                                 evt.getType(),
                                 evt.isGlobal(),
                                 evt.getMaxSize());
        }
    }

    private void addTempQueueInternal(long clientId, String queueName,
                                      int type, boolean global, int size) {
        // The per-client map is created on first use; a second creation with the same queue name
        // replaces the earlier data.
        HashMap map = (HashMap)m_metaState.m_tempQueues.get (clientId);
        if(map == null) {
            map = new HashMap();
            m_metaState.m_tempQueues.put(clientId,map);
        }
        map.put(queueName,new TempQueueData(queueName,type, global, size));
    }

    public void redoTempQueueDeletionEvt(TempQueueDeletionEvt evt) {
        if (m_inSync) {
            m_metaState.m_nonsyncTempQueueEvt.add(evt);
        } else {
            HashMap map=(HashMap)m_metaState.m_tempQueues.get(evt.getClientID());
            if(map!=null) {
                String name=evt.getQueueName();
                // A deletion without a queue name removes every temporary queue recorded for that
                // client.
                if(name!=null) {
                    map.remove(evt.getQueueName());
                } else {
                    // Clean up all
                    m_metaState.m_tempQueues.remove(evt.getClientID ());
                }

            }
        }
    }

    public void redoSyncTempQueueEvt(SyncTempQueueEvt evt) {
        // Applied at once whatever the syncpoint state: every queue listed for every client id is
        // added to m_tempQueues.
        Enumeration cidEnum = evt.getCIDs();
        while(cidEnum.hasMoreElements()) {
            long cid=((Long)cidEnum.nextElement()).longValue();
            LinkedList list=evt.getTempQueueData(cid);
            Iterator iter=list.iterator();
            while(iter.hasNext()) {
                TempQueueData tqd=(TempQueueData)iter.next();
                addTempQueueInternal(cid, tqd.getQueueName(),
                                     tqd.getQueueType(),
                                     tqd.isGlobal(), tqd.getMaxSize());
            }
        }
    }


    /**
     * Redo a sync queue message to a certain state
     * @param evt the sync queue message
     */
    public void redoSyncQueueMsg(SyncQueueMsgEvt evt) {

	// Sync queue message events only act inside a syncpoint; outside one they are ignored.
	if (m_inSync) {
            RecoveredQMsg rqm = null;

            // Don't create a new RecoveredQMsg if a message with this
            // tracking has already been created; just update its state.
            if (evt.m_parentExists) {
                // When the event says a parent exists, the record is looked up first in m_recQMsgs
                // and then in m_nonsyncQMsgs, so that its state is updated rather than duplicated.
                Long tracking = new Long(evt.m_tracking);
                rqm = (RecoveredQMsg) m_metaState.m_recQMsgs.get(tracking);
                if (rqm == null) {
                    rqm = (RecoveredQMsg) m_metaState.m_nonsyncQMsgs.get(tracking);
                }
            }

            if (rqm == null) {
                // No existing record: a plain message becomes a new record in m_recQMsgs (the
                // first one for a tracking wins).
                if (! evt.splitBatch()) {
                    rqm = new RecoveredQMsg(evt);
                    checkDBState(rqm);

                    Long tracking = new Long(evt.m_tracking);
                    populateQMsgs(tracking, rqm);

                } else {
                    SyncQueueMsgEvt splitEvt = evt;
                    // A split batch is broken into sub-messages only if it was not delivered; an
                    // ack-ack marker is added under the batch tracking when a guar ack is needed.
                    if (! splitEvt.m_delivered) {
                        splitPtpBatch(splitEvt.m_msg,
                                      m_metaState.m_recQMsgs,
                                      splitEvt.m_tracking,
                                      splitEvt.m_queueName,
                                      splitEvt.m_needGuarAck,
                                      splitEvt.m_origSender,
                                      splitEvt.m_origTracking,
                                      splitEvt.m_delivered,
                                      splitEvt.m_receiverId,
                                      splitEvt.m_oldTracking,
                                      splitEvt.m_tid,
                                      splitEvt.m_isTemp);
                    }
                    if (splitEvt.m_needGuarAck) {
                        // we made a split copy that represents an undelivered
                        // message.  Also put in an ACK-ACK marker
                        // so that we know we have to send ackack when
                        // the clients split Q messages get re-delivered
                        RecoveredQMsg splitRqm = new RecoveredQMsg(splitEvt);
                        splitRqm.setDelivered(true);
                        splitRqm.setReceiverId(0);
                        splitRqm.setMessage(null);
                        splitRqm.setNonTransacted();

                        Long tracking = new Long(splitRqm.getTracking());
                        populateQMsgs(tracking, splitRqm);
                    }
                }
            } else {
                // An existing record takes the delivered flag and receiver from the sync event;
                // clearing the unresolved flags turns any pending handlers that set them into
                // no-ops.
                rqm.setDeliveredUnresolved(false);
                rqm.setReceiverIDUnresolved(false);

                rqm.setDelivered(evt.m_delivered);
                rqm.setReceiverId(evt.m_receiverId);
                checkDBState(rqm);
            }
            if (DEBUG) {
                debug("redoSyncQueueMsg: " + evt.m_tracking + " inSync=" + m_inSync);
            }

            if ((evt.m_msg != null) && evt.m_msg.getBrokerHandle().isTransactionalPublish()) {
                int tid = evt.m_msg.getBrokerHandle().getTxnPublishTid();
                int tidSeq = evt.m_msg.getBrokerHandle().getTxnPublishTidSeqNo();
                m_txnmgr.setRecoveredTxSeqno(tid,tidSeq);
            }

            // A moved message still has its old tracking; ack the old one
            // when the syncpoint ends.
            if (rqm != null && rqm.getOldTracking() != 0) {
                // The old tracking is queued as an ack without delete or forced delete, so
                // restoreQMsgAcked handles it at syncpoint end.
                m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, false));
            }

            if (rqm != null) {

                // If redoing a syncqmevt and it is in inSync then try to get the message from the backup 
                if(m_backupMetaState!=null) {

                    // If the backup state holds the same tracking, it gets this record's message,
                    // so a partial syncpoint that restores the backup map keeps the payload.
                    RecoveredQMsg msg = (RecoveredQMsg)m_backupMetaState.m_recQMsgs.get(new Long(evt.m_tracking));
                    
                    if(msg!=null && rqm.getMessage()!=null) {
                        msg.setMessage(rqm.getMessage());
                    }
                }

                // On a standby, the payload releases memory after the record is updated.
                if ((rqm.getMessage() != null) && m_replicating) {
                    rqm.getMessage().saveMemory();
                }
            }
	}
    }


    /**
     * Populate the queue mesaages during redo
     * @param tracking the tracking number
     * @param splitRqm the recovered message
     */
    private void populateQMsgs(Long tracking, RecoveredQMsg splitRqm) {
        // An existing record for the tracking is kept unchanged.
        if (!m_metaState.m_recQMsgs.containsKey(tracking)) {
            m_metaState.m_recQMsgs.put(tracking, splitRqm);
        }
    }


    public void redoQueueMsgAcked(long trackingValue, boolean hasDelete, boolean forceDelete)
    {
        Long tracking = new Long(trackingValue);
        // Inside a syncpoint the ack and its delete flags are queued as a SyncQAck for
        // restoreQMsgAcked.
        if (m_inSync) {
            if (DEBUG) {
                debug("redoQueueMsgAcked " + tracking + " inSync = true");
            }
            m_metaState.m_qAcks.addElement(new SyncQAck(trackingValue, hasDelete, forceDelete));
        }
        else {
            if (DEBUG) {
                debug("redoQueueMsgAcked " + tracking + " inSync = false");
            }

            // db status: 0 = in the db, 1 = not in the db, 2 = unknown
            boolean deleteHappened = false;
            short status;
            synchronized(m_dbQMsgs) {
                // The status lookup and any delete check happen under the m_dbQMsgs lock, so they
                // see one consistent state.
                status = m_dbQMsgs.status(trackingValue, true);

                // With the database state unknown and a delete carried by the ack, deleteStatus
                // decides. If the delete happened, the message is treated as not in the database
                // and its info is canceled.
                if (status == IDBQMsgs.DO_NOT_KNOW && hasDelete) {
                    deleteHappened = m_dbQMsgs.deleteStatus(trackingValue);

                    if (deleteHappened) {
                        // If we were able to delete this from the db, then tell
                        // the m_dbQMsg that the message no longer exists.
                        // If we have queue state, then cancel it
                        status = IDBQMsgs.DOES_NOT_CONTAIN;
                        m_dbQMsgs.cancelInfo(trackingValue);
                    }
                }
            }

            // In the database, or a forced delete: the id leaves the snapshot and the queue saver
            // deletes the row.
            if ((status == IDBQMsgs.CONTAINS) || forceDelete) {
                // delete this queue message from the db
                if (DEBUG) {
                    debug("redoQueueMsgAcked " + tracking + " deleting from db");
                }
                m_dbQMsgs.remove(trackingValue);
                m_queueMsgSaver.deleteMsg(trackingValue, false);
            }

            // The acked record becomes delivered, loses its payload, receiver and transaction, and
            // no longer waits for unresolved handlers.
            RecoveredQMsg rqm = (RecoveredQMsg)m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                rqm.setDeliveredUnresolved(false);
                rqm.setReceiverIDUnresolved(false);

                rqm.setDelivered(true);
                resetUnusedValues(rqm);

                // A record still waiting for a guar ack stays; if the database state is unknown
                // and the ack deletes, a delete runs later when an update reports status 0
                // (message in the db).
                if (rqm.needGuarAck()) {
                    if ((status == IDBQMsgs.DO_NOT_KNOW) && hasDelete) {
                        rqm.setDeleteHandler((short) 0);
                    }
                }
                else {

                    // No ack pending and state unknown with a delete: removal waits for a database
                    // update. Status 1 (not in the db) removes the record; status 0 removes it and
                    // deletes the row.
                    if ((status == IDBQMsgs.DO_NOT_KNOW) && hasDelete) {
                        if (hasDelete) {
                            rqm.setRemoveHandler((short) 1);
                            rqm.setRemoveDeleteRQMHandler((short) 0);
                        }
                    }
                    else {
                        // Otherwise the record is removed now, and for an unknown state its
                        // pending database info is canceled too.
                        m_metaState.m_recQMsgs.remove(tracking);
                        if (status == IDBQMsgs.DO_NOT_KNOW) {
                            m_dbQMsgs.cancelInfo(trackingValue);
                        }
                    }
                }
            }
            else {
                // No record for this tracking: only the pending database info is canceled.
                m_dbQMsgs.cancelInfo(trackingValue);
            }
        }
    }

    public void processSubscribe(SubscribeEvt evt, boolean onStandby)
    {
        // Replay path: no unfiltered value, not from the database, and no stored in-doubt proxies.
        processSubscribe(evt, null, false, null, onStandby);
    }

    private void processSubscribe(SubscribeEvt evt, Boolean unfiltered, 
                                  boolean fromDB, HashSet inDoubtProxies,
                                  boolean onStandby)
    {
        try {
            // Persistent labels are always recovered; on a standby, replicate-only subscriptions
            // are recovered too. Anything else becomes a logged unsubscribe.
            if (evt.getLabel().isPersistent() ||
                (onStandby && evt.isReplicateOnly())) { // Recover these guys also on standby

                m_reg.recoverSubscribe(evt, unfiltered, onStandby);
                
                try {
                    IClientContext cc = null;
                    // The client is looked up only when a previous or restore broker id is set (-1
                    // means none), so the CWADS handling below is skipped otherwise.
                    if (evt.getPreviousBrokerCID() != -1 ||
                        evt.getRestoreToBrokerCID() != -1) {
                        cc = m_reg.getClient(evt.getClientId());
                    }
                        
                    if (cc != null && cc.isDurable()) {
                        // The recovered durable subscription, if any, always takes the event's
                        // strict-order flag.
                        BrokerSubscription rbs = m_reg.getRecoveredDurableBrokerSubscription(cc.getId());
                        // Always set the DSMO flag of recovered BrokerSubscription
                        if (rbs != null) {
                            rbs.setDurableStrictMessageOrder(evt.getDurableStrictMessageOrder());
                        }
                            
                        if (evt.getPreviousBrokerCID() != -1) {
                            // An unregistered previous broker leaves pb null, and null is still
                            // recorded as the previous broker.
                            IClientContext pb = null;
                            try {
                                pb = m_reg.getClient(evt.getPreviousBrokerCID());
                            } catch (EClientNotRegistered eno) {}
                                
                            if (DEBUG) {
                                debug("Setting previous broker for: " + cc + " to " + pb);
                            }
                            
                            cc.setCWADSPreviousBroker(pb);

                            // The in-doubt notice is given only on the replay path, when the
                            // previous broker is a different client and this client has a proxying
                            // handle.
                            if (pb!= null && 
                                !fromDB &&
                                cc.getId() != pb.getId() && 
                                cc.getProxyingHandle() != null) {
                                
                                if (DEBUG) {
                                    BrokerComponent.getComponentContext().logMessage(this + " Setting previous broker in doubt for: " +  cc
                                                                                      + " -- previous: " + pb, Config.INFO);
                                }
                                cc.getProxyingHandle().notifyProxyInDoubt(pb);
                            }

                            if (rbs != null) {
                                rbs.setPreviousBrokerCID(evt.getPreviousBrokerCID());
                            }
                                
                        }
                        // Proxies stored as in doubt with the DB subscription are notified one by
                        // one; ids that are no longer registered are skipped.
                        if (inDoubtProxies != null && 
                            cc.getProxyingHandle() != null) {
                            // notify any doubts
                            Iterator it = inDoubtProxies.iterator();
                            while(it.hasNext()) {
                                long id = ((Long)it.next()).longValue();
                                IClientContext proxy = null;
                                try {
                                    proxy = m_reg.getClient(id);
                                    if (DEBUG) {
                                        BrokerComponent.getComponentContext().logMessage(this + " Adding in doubt broker for: " +  cc
                                                                                          + " -- inDoubt: " + proxy, Config.INFO);
                                    }
                                    cc.getProxyingHandle().notifyProxyInDoubt(proxy);
                                } catch (EClientNotRegistered eno) {}
                            }
                                
                        }
                            
                        // While a restore broker is set, strict order is forced on the recovered
                        // subscription; the restore id is kept only if that broker is registered,
                        // otherwise -1 is stored.
                        if (evt.getRestoreToBrokerCID() != -1) {
                            IClientContext rb = null;
                            try {
                                rb = m_reg.getClient(evt.getRestoreToBrokerCID());
                            } catch (EClientNotRegistered eno) {}
                                
                            if (DEBUG) {
                                debug("Setting restore broker for: " + 
                                      cc + " to " + rb);
                            }
                                
                            cc.setCWADSRestoringBroker(rb);

                            if (rbs != null) {
                                // Ensure DSMO flag is set while restoring
                                if (DEBUG) {
                                    debug("redoSubscribe  bs.setDurableStrictMessageOrder(true)");
                                }
                                rbs.setDurableStrictMessageOrder(true);
                                if (rb != null) {
                                    rbs.setRestoreToBrokerCID(evt.getRestoreToBrokerCID());

                                } else {
                                    rbs.setRestoreToBrokerCID(-1);
                                }                                
                            }
                                
                        }
                    }

                    // On a standby, a queue message-group subscription of an x-once client is
                    // handed to its queue's message-group handle, and the method returns early.
                    if (onStandby && (evt.getSubject() != null)) {
                        cc = m_reg.getClient(evt.getClientId());
                        String subject = evt.getSubject().getJMSName();
                        if (cc != null && cc.isXOnce() && QueueUtil.isQueueMessageGroupSubject(subject)) {
                            String queueName = QueueUtil.getQueueNameFromMessageGroupSubject(subject);
                            String groupName = QueueUtil.getGroupNameFromMessageGroupSubject(subject);
                            if (checkDebugFlags(16384)) {
                                debug("processing message group subscription, group = " + groupName + ", queue = " + queueName);
                            }
                            IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
                            if (iaq != null && iaq.getMessageGroupHandle() != null) {
                                iaq.getMessageGroupHandle().onQueueMessageGroupSubscription(evt.getClientId(), groupName);
                            }
                            // Returns here without logging anything else; getClient above may
                            // throw EClientNotRegistered, which the enclosing catch ignores.
                            return;
                        }
                    }
                } catch(EClientNotRegistered ecne) {
                }
            }
            else {
                // The unsubscribe is marked logged with CWADS propagation suppressed; an interrupt
                // during it restores the thread's interrupt flag.
                UnsubscribeEvt uevt = new UnsubscribeEvt(null, evt.getClientId(),
                                                         evt.getSubject());
                uevt.setLogged(true);
                uevt.setSuppressCWADSPropagation(true);
                try {
                    m_reg.recoverUnsubscribe(uevt);
                }
                catch (java.lang.InterruptedException ie) {
                    java.lang.Thread.currentThread().interrupt();
                }
            }
        }
        catch (EInvalidSubjectSyntax e) {
            // Invalid subjects, old virtual clocks and selector parse or token errors are logged
            // as warnings, and that subscription is skipped; an unregistered client is ignored
            // silently.
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") + evt.getSubject() + ": " + e.getMessage(), e, Config.WARNING);
        }
        catch (EOldVirtualClockException ovce)
        {
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR250") + evt.getSubject() + ": " + 
                                                              ovce.getMessage(), ovce, Config.WARNING);
        }
        catch (EClientNotRegistered ecre) {
        }
        catch (ParseException e) {
                BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject "
                                                                  + evt.getSubject() + ": " + e.getMessage(), e,
                                                                  Config.WARNING);
        }
        catch (TokenMgrError e) {
            BrokerComponent.getComponentContext().logMessage("RecoveryMgr: couldn't process selector string to subject "
                                                              + evt.getSubject() + ": " + e.getMessage(), e,
                                                              Config.WARNING);
        }
    }

    public void redoSyncBegin()
    {
        // The log processor does nothing here; the replication processor notifies its trackers and
        // calls beginSyncpoint.
        m_eventProcessor.redoSyncBegin();
    }

    public void redoSyncEnd()
    {
        m_eventProcessor.redoSyncEnd();
    }

    public void redoSubscribe(SubscribeEvt evt)
    {
        m_eventProcessor.redoSubscribe(evt);
    }



    public void redoSyncDeleteMsgEvt(SyncDeleteMsgEvt evt)
    {
        // Applied whatever the syncpoint state: every pub/sub message id is deleted for each
        // client listed for it, with -1 as the third argument.
        Enumeration msgIds = evt.getPubSubMsgIds();
        while (msgIds.hasMoreElements()) {
            long msgId = ((Long)msgIds.nextElement()).longValue();
            Enumeration cIds = evt.getPubSubCIDs(msgId);
            while (cIds.hasMoreElements()) {
                long cid = ((Long) cIds.nextElement()).longValue();
                // sync op - keep the delete intent in local DB copy
                m_msgSaver.deleteMsg(cid, msgId, -1, false);
            }
        }

        // Queue message ids leave the database snapshot and are deleted through the queue saver.
        msgIds = evt.getQueueMsgIds();
        while (msgIds.hasMoreElements()) {
            long msgId = ((Long)msgIds.nextElement()).longValue();

            m_dbQMsgs.remove(msgId);
            m_queueMsgSaver.deleteMsg(msgId, false);
        }

        // Subject-level deletes: each tracker deletes its message for its client once per subject
        // id it holds; trackers without subject ids are skipped.
        FastVector subjectAcks = evt.getSubjectAcks();
        if (subjectAcks != null) {
            for (int i = 0; i < subjectAcks.m_count; i++) {
                SubjectDeleteTracker tracker = (SubjectDeleteTracker)subjectAcks.m_data[i];
                HashSet sids = tracker.getSubjectIds();
                if (sids != null) {
                    long cid = tracker.getClientId();
                    long mid = tracker.getMessageId();
                    Iterator it = sids.iterator();
                    while (it.hasNext()) {
                        // sync op - keep the delete intent in local DB copy
                        m_msgSaver.deleteMsg(cid, mid, -1, false, true, ((Short)it.next()).shortValue());
                    }
                }
            }
        }
    }

    public void redoUnsubscribe(UnsubscribeEvt evt)
    {
        // Unsubscribe failures for unregistered clients or old virtual clocks are ignored; an
        // interrupt restores the thread's interrupt flag.
        try {
            m_reg.recoverUnsubscribe(evt);
        }
        catch(java.lang.InterruptedException ie) {
            java.lang.Thread.currentThread().interrupt();
        }
        catch(EClientNotRegistered e) {
        }
        catch (EOldVirtualClockException ovce) {
        }
    }

    public void redoUnsubscribeAll(long id)
    {
        // The context is locked for the duration of the unsubscribe-all and always unlocked in
        // finally; a null context means nothing is done.
        IClientContext cc = m_reg.lockContext(id);
        if (cc != null) {
            try {
                m_reg.recoverUnsubscribeAllInternal(cc);
            }
            finally {
                cc.unlock();
            }
        }
    }

    public void redoInDoubtQMsgReenqueue(byte[] trackingNums)
    {
        // Put the recovered in doubt messages back onto their queues;
        // the array holds one 8-byte tracking number per message
        for (int i = 0; i < trackingNums.length; i+=8) {
            // Example: a 24-byte array gives tracking numbers read at offsets 0, 8 and 16, each
            // sent with receiver 0.
            redoQueueMsgSend(ArrayUtil.readLong(trackingNums, i),
                             0); // zero means re-enqueued
        }
    }

    public void redoQueueMsgSend(long trackingValue, long cid)
    {
        if (DEBUG) {
            debug("redoQueueMsgSend " + trackingValue + " inSync=" + m_inSync);
        }

        Long tracking = new Long(trackingValue);

        // Inside a syncpoint, the tracking and receiver are stored at the same index of the two
        // parallel vectors.
        if (m_inSync) {
            m_metaState.m_qMsgSendIds.addElement(tracking);
            m_metaState.m_qMsgSends.addElement(new Long(cid));
        }
        else {
            // Outside a syncpoint, the record gets its receiver, stops being transacted, and no
            // longer waits for an unresolved receiver.
            RecoveredQMsg rqm = (RecoveredQMsg)m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                rqm.setReceiverIDUnresolved(false);
                rqm.setNonTransacted();
                rqm.setReceiverId(cid);
            }
        }
    }

    public void redoSyncGroupMsgReallocationEvt(SyncGroupMsgAllocationEvt evt) {
        // A sync event replaces the whole allocation tracker of the group
        GroupXOnceMsgAllocationTracker tracker
            = new GroupXOnceMsgAllocationTracker (evt.getGroupId());
        // A sync event builds a fresh tracker and replaces any existing one for the group,
        // whatever the syncpoint state.
        m_metaState.m_groupAllocations.put(evt.getGroupId(),tracker);
        Collection allocations = evt.getAllocations();
        if(allocations!=null && !allocations.isEmpty()) {
            Iterator i = allocations.iterator();
            while(i.hasNext()) {
                GroupXOnceMsgAllocationTracker.GroupMsgAllocation gma
                    = (GroupXOnceMsgAllocationTracker.GroupMsgAllocation)i.next();
                tracker.addXOnceAllocation(gma);
            }
        }
    }

    public void redoGroupAllocation(GroupMsgAllocationEvt evt) {
        GroupXOnceMsgAllocationTracker tracker
            = (GroupXOnceMsgAllocationTracker)m_metaState.m_groupAllocations.get (evt.getGroupId());
        // A tracker is created on first use for the group, so an allocation with no earlier sync
        // event still gets recorded.
        if(tracker==null) {
            tracker=new GroupXOnceMsgAllocationTracker (evt.getGroupId());
            m_metaState.m_groupAllocations.put (evt.getGroupId(),tracker);
        }
        tracker.addXOnceAllocation(evt.isReplicateOnly(),
                                   evt.getRecipientId(),
                                   evt.getMessageTracking(),
                                   evt.getRecipientTracking());
    }

    public void redoGroupDeallocation(GroupMsgDeallocationEvt evt) {
        GroupXOnceMsgAllocationTracker tracker
            = (GroupXOnceMsgAllocationTracker)m_metaState.m_groupAllocations.get (evt.getGroupId());
        // A deallocation for an unknown group creates an empty tracker before removing the
        // allocation.
        if(tracker==null) {
            tracker=new GroupXOnceMsgAllocationTracker (evt.getGroupId());
            m_metaState.m_groupAllocations.put (evt.getGroupId(),tracker);
        }
        tracker.removeXOnceAllocation(evt.getMsgTracking());
    }

    public void redoQueueMsgMove(QueueMsgMoveEvt evt)
    {
        if (DEBUG) {
            debug("redoQueueMsgMove: " + evt.getSeqNo() + " inSync=" + m_inSync);
        }

        // The moved message gets a new record under its new tracking and queue, in the nonsync map
        // during a syncpoint.
        TreeMap map = m_inSync ? m_metaState.m_nonsyncQMsgs : m_metaState.m_recQMsgs;

        RecoveredQMsg rqm = new RecoveredQMsg(evt);
        checkDBState(rqm);

        putTracking(map, rqm);

        // The old tracking is acked without a delete flag, but with a forced delete when
        // replicating; inside a syncpoint the ack is queued.
        if (m_inSync) {
            m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, m_replicating));
        }
        else {
            redoQueueMsgAcked(rqm.getOldTracking(), false, m_replicating);
        }
    }

    public void redoSyncQueueMsgMove(SyncQueueMsgMoveEvt evt)
    {
        // Ignored outside a syncpoint; inside, the record goes to m_nonsyncQMsgs and the old
        // tracking's ack is queued.
        if (m_inSync) {

            if (DEBUG) {
                debug("redoSyncQueueMsgMove: " + evt.getMessage().getGuarenteedTrackingNum() + " inSync=" + m_inSync);
            }

            TreeMap map = m_metaState.m_nonsyncQMsgs;

            RecoveredQMsg rqm = new RecoveredQMsg(evt);
            checkDBState(rqm);

            putTracking(map, rqm);
            m_metaState.m_qAcks.addElement(new SyncQAck(rqm.getOldTracking(), false, m_replicating));
        }
    }


    /**
     * Put the recover queue message into a map
     * @param map the map
     * @param rqm the recovered queue message
     */
    private static void putTracking(TreeMap map, RecoveredQMsg rqm) {
        // Keeps the first record stored for a tracking; later ones are dropped.
        Long tracking = new Long(rqm.getTracking());
        if (!map.containsKey(tracking)) {
            map.put(tracking, rqm);
        }
    }

    public void redoQueueMsgMoveToTopic(QueueMsgMoveToTopicEvt evt)
    {
        if (DEBUG) {
            debug("redoQueueMsgMoveToTOpic: " + evt.getSeqNo() + " inSync=" + m_inSync);
        }

        // The new guar message goes to m_nonsyncGuars during a syncpoint and to m_guars otherwise.
        IndexedList guars = (m_inSync) ? m_metaState.m_nonsyncGuars : m_metaState.m_guars;

        // The move event's own sequence number is the key of the new guar message.
        long tracking = evt.getSeqNo();
        GuarMsgEvt guarEvt = evt.getNewGuarEvt();

        appendNoDupTracking(guarEvt, guars, tracking);

        // As for a queue move, the old queue tracking is acked, deferred during a syncpoint and
        // forced only when replicating.
        if (m_inSync) {
            m_metaState.m_qAcks.addElement(new SyncQAck(evt.getOldTracking(), false, m_replicating));
        }
        else {
            redoQueueMsgAcked(evt.getOldTracking(), false, m_replicating);
        }
    }

    public void redoSyncQueueMsgMoveToTopic(SyncQueueMsgMoveToTopicEvt evt)
    {
        // Ignored outside a syncpoint. Unlike the non-sync variant, the key is the new guar
        // event's own sequence number.
        if (m_inSync) {
            if (DEBUG) {
                debug("redoSyncQueueMsgMoveToTOpic: " + evt.getSeqNo() + " inSync=" + m_inSync);
            }
            IndexedList guars = m_metaState.m_nonsyncGuars;

            GuarMsgEvt guarEvt = evt.getNewGuarEvt();
            long tracking = guarEvt.getSeqNo();

            appendNoDupTracking(guarEvt, guars, tracking);

            m_metaState.m_qAcks.addElement(new SyncQAck(evt.getOldTracking(), false, m_replicating));
        }
    }

    private void appendNoDupTracking(GuarMsgEvt guarEvt,
                                     IndexedList guars,
                                     long tracking)
    {
        // only append this guarMsg if it isnt already in the guarMsgs (hence check guarMsg tracking == null)

        if (guars.get(tracking) == null) {
            // Added only when the tracking is not already in the list; the sync-event flag records
            // whether a syncpoint was open at the time.
            guars.appendNoDup(tracking, new RecoveredGuarMsg(guarEvt,
                                                             guarEvt.getDeliveredToPubSub(),
                                                             guarEvt.needGuarAck(),
                                                             m_inSync));
        }
    }

    public void redoGuarQAckDone(long trackingValue)
    {
        if (DEBUG) {
            debug("redoGuarQAckDone " + trackingValue + " inSync=" + m_inSync);
        }
        Long tracking = new Long(trackingValue);
        // Inside a syncpoint only the tracking is recorded; restoreGuarQAckDone applies it at the
        // end.
        if (m_inSync) {
            m_metaState.m_GRGuarAcks.addElement(tracking);
        }
        else {
            RecoveredQMsg rqm = (RecoveredQMsg)m_metaState.m_recQMsgs.get(tracking);
            if (rqm != null) {
                // The pending ack and the original sender details are cleared; a delivered record
                // is then removed and its database info canceled.
                rqm.setNeedGuarAck(false);
                rqm.setOrigSender(0);
                rqm.setOrigTracking(0);
                if (rqm.isDelivered()) {
                    m_dbQMsgs.cancelInfo(trackingValue);
                    m_metaState.m_recQMsgs.remove(tracking);
                }
            }
        }
    }

    public void beginSyncpoint()
    {
        // The current state becomes the backup and a fresh state collects everything read until
        // endSyncpoint; sync events then rebuild the main collections while other events queue in
        // the nonsync lists.
        m_inSync = true;
        m_backupMetaState = m_metaState;

        if (DEBUG1) {
            debug("beginSyncpoint: "
                  + "m_backupMetaState.m_guars.size= " + m_backupMetaState.m_guars.count()
                  + "; m_backupMetaState.m_recQMsgs.size= " + m_backupMetaState.m_recQMsgs.size()
                  + " m_inSync= " + m_inSync
                  + " m_hasValidSync= " + m_hasValidSync);
        }

        m_metaState = new RecoveryMetaState();
    }

    public void endSyncpoint()
    {
        // Does nothing unless a syncpoint is open, so a stray sync end is harmless.
        if (m_inSync) {
            // m_inSync is cleared before replaying, so the redo methods called by the restore
            // helpers apply each event instead of queueing it again; the backup is dropped because
            // the state built during the syncpoint replaces it.
            m_inSync = false;
            m_hasValidSync = true;
            m_backupMetaState = null;

            if (DEBUG1) {
                debug("End Syncpoint: m_inSync= " + m_inSync + " m_hasValidSync= " + m_hasValidSync);
            }

            int ct = m_metaState.m_nonsyncGuars.count();
            // Deferred events are applied in a fixed order: guars, client acks, proxy resolutions,
            // deliveries, IB acks, queue messages, queue acks, GR acks, sends, temporary queues.
            // Each list is replaced by an empty one after it is applied.
            m_metaState.restoreNonSyncGuars();
            if (DEBUG1) {
                debug("End Syncpoint: Applied m_nonsyncGuars" + " count= " + ct + " m_metaState.m_guars.count()= " + m_metaState.m_guars.count());
            }
            m_metaState.m_nonsyncGuars = new IndexedList();
            // Delivery lists whose message never showed up during the syncpoint are discarded.
            m_metaState.m_deliveryLists = new HashMap();

            if (DEBUG1 && m_metaState.m_clientAcks.size() > 0) {
                debug("End Syncpoint: Applying m_clientAcks" + " count= " + m_metaState.m_clientAcks.size());
            }
            m_metaState.restoreClientAcks();
            m_metaState.m_clientAcks = new Vector();

            m_metaState.restoreProxyDoubtResolved();
            m_metaState.m_nonsyncProxyDoubtResolvedEvts = new ArrayList();

            m_metaState.restoreDeliveries();
            m_metaState.m_deliveries = new Vector();

            if (DEBUG1 && m_metaState.m_IBGuarAcks.size() > 0) {
                debug("End Syncpoint: Applying m_IBGuarAcks" + " count= " + m_metaState.m_IBGuarAcks.size());
            }
            m_metaState.restoreGuarAckDone();
            m_metaState.m_IBGuarAcks = new Vector();

            if (DEBUG) {
                debug("End Syncpoint: Applying queueMsgEvents;");
            }

            // Queue messages are merged before the acks, guar acks and sends that refer to them
            // are replayed, so those can find their records in m_recQMsgs.
            int count = m_metaState.restoreNonSyncQueueMsgs();

            m_metaState.m_nonsyncQMsgs = new TreeMap();

            if (DEBUG1) {
                debug("End Syncpoint: Applied NonSyncQueueMsgs" + " count= " + count + " m_metaState.m_recQMsgs.size= " + m_metaState.m_recQMsgs.size());
            }

            if (DEBUG1) {
                debug("End Syncpoint: Applying queueMsgAcks; count= " + m_metaState.m_qAcks.size());
            }
            m_metaState.restoreQMsgAcked();
            m_metaState.m_qAcks = new Vector();

            if (DEBUG1) {
                debug("End Syncpoint: Applying GRGuarAcks; count= " + m_metaState.m_GRGuarAcks.size());
            }
            m_metaState.restoreGuarQAckDone();
            m_metaState.m_GRGuarAcks = new Vector();

            if (DEBUG1) {
                debug("End Syncpoint: Applying QMsgSend; count= " + m_metaState.m_qMsgSends.size());
            }

            m_metaState.restoreQMsgSends();
            m_metaState.m_qMsgSendIds = new Vector();
            m_metaState.m_qMsgSends = new Vector();

            if (DEBUG1) {
                debug("End Syncpoint: Applying temporary queue events; count= " + m_metaState.m_nonsyncTempQueueEvt.size());
            }
            m_metaState.restoreNonSyncTempQueues();
            m_metaState.m_nonsyncTempQueueEvt = new LinkedList();
            if (DEBUG1) {
                debug("endSyncpoint m_metaState.m_guars.size= " + m_metaState.m_guars.count()
                      + "; m_metaState.m_recQMsgs.size= " + m_metaState.m_recQMsgs.size());
            }
        }
    }

    public void redoTxnBegin(TxnBeginEvt evt)
    {
        // The transaction redo methods pass events straight to the transaction manager.
        m_txnmgr.redoBeginTxn(evt);
    }

    public void redoTxnBegin(GlobalTxnBeginEvt evt)
    {
        m_txnmgr.redoBeginTxn(evt);
    }

    public void redoTxnCommit(TxnCommitEvt evt)
    {
        m_txnmgr.redoCommit(evt);
    }

    public void redoTxnPrecommit(TxnPrecommitEvt evt)
    {
        // Precommit and prepare also tell the transaction manager whether this is replication.
        m_txnmgr.redoPrecommit(evt, m_replicating);
    }

    public void redoTxnPrepare(TxnPrepareEvt evt)
    {
        m_txnmgr.redoPrepare(evt, m_replicating);
    }

    public void redoTxnJoin(GlobalTxnJoinEvt evt)
    {
        m_txnmgr.redoJoin(evt);
    }

    public void redoTxnSuspend(GlobalTxnSuspendEvt evt)
    {
        m_txnmgr.redoSuspend(evt);
    }

    public void redoTxnResume(GlobalTxnResumeEvt evt)
    {
        m_txnmgr.redoResume(evt);
    }

    public void redoTxnEnd(GlobalTxnEndEvt evt)
    {
        m_txnmgr.redoEnd(evt);
    }

    public void redoSyncTxn(SyncTxnEvt evt)
    {
        // Sync transaction events only act inside a syncpoint.
        if (m_inSync) {
            m_txnmgr.redoSync(evt, m_replicating);
        }
    }

    public void redoTxnAbort(TxnAbortEvt evt)
    {
        m_txnmgr.redoAbort(evt);
    }

    public void redoTxnAbortBegin(TxnAbortBeginEvt evt)
    {
        m_txnmgr.redoAbortBegin(evt);
    }

    public void redoNoDupCommitBeg(NoDupCommitBegEvt evt)
    {
        m_txnmgr.redoNoDupCommitBeg(evt);
    }

    public void redoReplyAck(ReplyAckEvt evt)
    {
        m_txnmgr.redoReplyAck(evt);
    }

    public void redoConnect(long id, ClientSecurityContext csc, boolean ib, long lastConnectedTime)
    {
        // Connect and disconnect redos are handled entirely by the registrar.
        m_reg.redoConnect(id, csc, ib, lastConnectedTime);
    }

    public void redoConnect(long id, ClientSecurityContext csc, boolean ib)
    {
        m_reg.redoConnect(id, csc, ib);
    }

    public void redoDurableDisconnect(long id, long lastConnectedTime, boolean inDoubt)
    {
        m_reg.redoDurableDisconnect(id, lastConnectedTime, inDoubt);
    }

    public void redoDurableSMOUpdate(long id, long previousBrokerId, long restoringBrokerId)
    {
        m_reg.redoDurableSMOUpdate(id, previousBrokerId, restoringBrokerId);
    }

    public void redoProxyDoubtResolved(ProxyDoubtResolvedEvt evt)
    {
        if (DEBUG) {
            debug("RecoveryManager: redoing " + evt);
        }

        // Inside a syncpoint the event is queued; restoreProxyDoubtResolved replays it at the end.
        if (m_inSync) {
            m_metaState.m_nonsyncProxyDoubtResolvedEvts.add(evt);
        }
        else {
            try {
                long proxyId = evt.getId();
                // If the proxy is not registered, getClient throws and the whole event is ignored,
                // including its tracking numbers.
                IProxyHandle proxy = m_reg.getClient(proxyId).getProxyHandle();
                if (proxy != null) {
                    proxy.proxyDoubtResolved(true);
                }

                // For each tracked guar message the proxy is removed both as a recipient and from
                // the proxy table; the message is dropped once okToCleanup allows it.
                Iterator it = evt.getTrackingNums();
                while (it.hasNext()) {
                    long tracking = ((Long)it.next()).longValue();
                    RecoveredGuarMsg rgm
                        = ((RecoveredGuarMsg)m_metaState.m_guars.get(tracking));
                    if (rgm != null) {
                        rgm.getEvent().removeRecipient(proxyId, false);
                        rgm.getEvent().removeProxyRecips(proxyId);
                        if (rgm.okToCleanup()) {
                            m_metaState.m_guars.remove(tracking);
                        }
                    }
                }
            }
            catch (EClientNotRegistered ecnr) {
             // nothing
            }
        }
    }


    /**
     * Redo a durable stats event
     * @param stats the event
     */
    public void redoDurableStats(ArrayList stats)
    {
        // The log processor stores the stats; the replication processor ignores them.
        m_eventProcessor.redoDurableStats(stats);
    }

    /**
     * Recover a durable stat
     */
    public void recoverDurableStats()
    {
        // Null when no stats event was redone, which is always the case on a standby.
        if (m_metaState.m_durableStats != null) {
            Iterator iter = m_metaState.m_durableStats.iterator();
            while (iter.hasNext())
            {
                DurableStatsEvent.DurableStat stat = (DurableStatsEvent.DurableStat)iter.next();
                DurableCCTracker tracker = null;
                // Clients that are no longer registered are skipped; the others' durable trackers
                // recover their counts and sizes.
                try {
                    tracker = AgentRegistrar.getAgentRegistrar().getClient(
                                                                           stat.m_clientId).getDurableCCTracker();
                }
                catch(EClientNotRegistered ecne2) {
                }
                if (tracker != null)
                    tracker.recover(stat.m_count, stat.m_size);
            }
        }
    }

    /*
     * Unregister a durable client
     * @param id the client ccid
     */
    public void redoUnregister(long id)
    {
        m_reg.redoUnregister(id);
    }

    public void redoUnfiltered(long id, boolean unfiltered)
    {
        IClientContext cc = null;
        try {
            // Unregistered clients are ignored; the status is set with false as the third
            // argument.
            cc = m_reg.getClient(id);
        }
        catch (EClientNotRegistered ecnp2) {
            // nothing
        }
        if (cc != null) {
            m_reg.setUnfilteredStatus(cc, unfiltered, false);
        }
    }

    /**
     * Perform a 'batch split'
     * @param evt the mewsage event
     */
    public void redoBatchSplit(BatchSplitEvt evt)
    {
        // A pub/sub batch is looked up in m_guars and, during a syncpoint, in m_nonsyncGuars; it
        // is split only once, since the split flag is checked first.
        if (evt.isPubSub()) {
            // split pub/sub batch msgs.
            IndexedList list = null;
            list = m_metaState.m_guars;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg) list.get(evt.getTracking());
            if (rgm == null && m_inSync) {
                list = m_metaState.m_nonsyncGuars;
                rgm = (RecoveredGuarMsg) list.get(evt.getTracking());
            }

            if (rgm != null && !rgm.getEvent().splitBatch()) {
                rgm.getEvent().setSplitBatch(true);
                rgm.getEvent().getMessage().getBrokerHandle().setSenderID(rgm.getEvent().getOrigSender());
                // The batch entry stays in its list with the split flag set; redeliverMsgs and
                // restoreNonSyncGuars skip such parents unless they still need a guar ack.
                splitPubSubBatch(rgm.getEvent(), list, false, rgm.isSyncEvent());
            }
        }
        else {
            // split PTP batch msgs.
            TreeMap map = m_metaState.m_recQMsgs;
            // A PTP batch is looked up in m_recQMsgs first, then in m_nonsyncQMsgs during a
            // syncpoint, and its sub-messages go into the map where it was found.
            Long tracker = new Long(evt.getTracking());
            RecoveredQMsg rqm = (RecoveredQMsg) map.get(tracker);
            if (rqm == null && m_inSync) {
                map = m_metaState.m_nonsyncQMsgs;
                rqm = (RecoveredQMsg) map.get(tracker);
            }

            if (rqm != null) {
                splitPtpBatch(rqm.getMessage(), map,
                              rqm.getTracking(), rqm.getQueueName(),
                              rqm.needGuarAck(), rqm.getOrigSender(),
                              rqm.getOrigTracking(), rqm.isDelivered(),
                              rqm.getReceiverId(), rqm.getOldTracking(),
                              rqm.getTransactionId(), rqm.isTemporary());

                // the batch itself is replaced by its sub-messages
                map.remove(tracker);
                // Clears the same tracking from the nonsync map as well, so the batch cannot come
                // back when the syncpoint ends.
                if (map == m_metaState.m_recQMsgs && m_inSync) {
                    // remember that we may be redoing RecoveredQMsgs that started in the non-syncpoint part of the log
                    m_metaState.m_nonsyncQMsgs.remove(tracker);
                }
            }
        }
    }

    /**
     * Redo a client ack of a pub/sub message
     * @param evt the client ack event
     */
    public void redoClientAck(ClientAckEvt evt)
    {
        // Inside a syncpoint the whole event is queued; restoreClientAcks replays it.
        if (m_inSync) {
            m_metaState.m_clientAcks.addElement(evt);
        }
        else {
            long clientId = evt.getClientId();
            long tracking = evt.getTracking();
            boolean isProxyAck = evt.isProxy();

            if (DEBUG) {
                debug("Redoing ClientAckEvt: client: " + clientId + " tracking=" + tracking);
            }

            // An ack clears the transacted state of the recovered message, if there is one.
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)m_metaState.m_guars.get(tracking);
            if (rgm != null) {
                rgm.setNonTransacted();
            }

            // A deleting ack removes stored copies: one per sub-message for a batch (by each
            // sub-message's tracking number), otherwise the acked tracking itself, including when
            // no recovered message is known.
            if (evt.hasDelete()) {
                if (rgm != null) {
                    IMgram msg = rgm.getEvent().getMessage();
                    if (msg.getType() == 27) {
                        // a batch: delete every sub-message
                        Iterator it = msg.getBatchHandle().getBatchIterator();
                        while (it.hasNext()) {
                            IMgram subMgram = (IMgram)it.next();
                            deleteMsgFromDb(clientId, evt, subMgram.getGuarenteedTrackingNum());
                        }
                    }
                    else {
                        deleteMsgFromDb(clientId, evt, tracking);
                    }
                }
                else {
                    deleteMsgFromDb(clientId, evt, tracking);
                }

                if (rgm != null && rgm.getEvent().hasProxyMappings() && isProxyAck) {
                    // also delete the copies held for the clients behind the proxy
                    FastVector proxying = (FastVector)rgm.getEvent().getProxyRecipsTable().get(clientId);
                    // The proxying entries here are still Long client ids, because
                    // convertProxiedCidsToCCs runs later in redeliverMsgs; each id is deleted
                    // directly or through the delete tracker.
                    for (int i = 0; i < proxying.m_count; i++) {
                        long proxyCid = ((Long)proxying.m_data[i]).longValue();
                        if (m_pubSubDeleteTracker == null) {
                            m_msgSaver.deleteMsg(proxyCid, tracking, -1, false);
                        }
                        else {
                            m_pubSubDeleteTracker.msgDelete(proxyCid, tracking, evt.hasSubjectTracking(),
                                                            evt.getSubjectTracking(), true);
                        }
                    }
                }
            }

            // A subject-tracked ack removes only that subject's tracking from the client's filter;
            // if other subjects remain, the method returns before any recipient is removed.
            if (evt.hasSubjectTracking() && rgm != null) {
                LongHashTable sfTable = rgm.getEvent().getSubjectFilters();
                if (sfTable != null) {
                    TrackedSubjectFilter filter = (TrackedSubjectFilter)sfTable.get(clientId);
                    if (filter != null) {
                        filter.removeTrackingNum(null, evt.getSubjectTracking());
                        if (filter.filterSize() > 0) {
                            // other subjects of this message are still unacked
                            return;
                        }
                    }
                }
            }

            // The allocation tracker keyed by this client id, if any, drops its allocation for the
            // tracking.
            GroupXOnceMsgAllocationTracker tracker
                = (GroupXOnceMsgAllocationTracker)m_metaState.m_groupAllocations.get(clientId);
            if (tracker != null) {
                tracker.removeXOnceAllocation(tracking);
            }

            // The client is removed as a recipient only if the message was not yet delivered to
            // pub/sub; proxy and LBS proxy entries are always removed, and okToCleanup decides
            // removal.
            if (rgm != null) {
                if (!rgm.isDeliveredToPubSub()) {
                    rgm.getEvent().removeRecipient(clientId, false);
                }
                if (rgm.getEvent().hasProxyMappings()) {
                    rgm.getEvent().removeProxyRecips(clientId);
                }
                rgm.getEvent().removeProxyLBSRecips(clientId);
                if (rgm.okToCleanup()) {
                    m_metaState.m_guars.remove(tracking);
                }
            }
        }
    }

    private void deleteMsgFromDb(long clientId, ClientAckEvt evt, long tracking)
    {
        // No tracker means log recovery, so the saver deletes directly; on a standby the tracker
        // records the delete.
        if (m_pubSubDeleteTracker == null) {
            m_msgSaver.deleteMsg(clientId, tracking, -1, false, evt.hasSubjectTracking(), evt.getSubjectTracking());
        }
        else {
            m_pubSubDeleteTracker.msgDelete(clientId, tracking, evt.hasSubjectTracking(),
                                            evt.getSubjectTracking(), true);
        }
    }

    /**
     * -1 until the first connection id is redone; it only ever grows. Example: redos of 7, 5 and 9
     * leave 9.
     */
    private long m_lastConnectionId = -1;

    long getLastConnectionId()
    {
        return m_lastConnectionId;
    }

    public void redoConnectionId(long id)
    {
        if (DEBUG) {
            debug("reading last connection id from log: " + id);
        }
        if (id > m_lastConnectionId) {
            m_lastConnectionId = id;
        }
    }

    public void redoCounter(short category, long id)
    {
        m_reg.redoCounter(category, id);
    }

    /**
     * Apply the delivery information of a delivery list to a recovered guar msg
     * @param evt the delivery list
     * @param rgm the recovered guar msg
     * @param cloneProxyRecipsTable true to copy the proxy recip table
     */
    private void setDeliveryInfo(DeliveryListEvt evt, RecoveredGuarMsg rgm, boolean cloneProxyRecipsTable)
    {
        // The event's delivery info is replaced from the list; the fourth argument says whether
        // guar recipients are present. Then transacted state is cleared and PTP recipients become
        // queue records.
        rgm.getEvent().setDeliveryInfo((RecipientVector)evt.getGuarRecipients(),
                                       (RecipientVector)evt.getPtpRecipients(),
                                       evt.getPtpTrackingNums(),
                                       evt.getGuarRecipients() != null,
                                       evt.getProxyRecipsTable(),
                                       cloneProxyRecipsTable,
                                       evt.getSubjectFilters(),
                                       evt.getProxyLBSRecips());
        populateNonTransacted(rgm);
        rgm.processDeliveryInfo();
    }

    public void redoDeliveryList(DeliveryListEvt evt)
    {
        if (DEBUG) {
            debug("Redoing DeliveryListEvt, tracking=" + evt.getTracking());
        }

        // The message may be in either list; inside a syncpoint a list may also arrive before its
        // message.
        RecoveredGuarMsg rgm = (RecoveredGuarMsg)m_metaState.m_guars.get(evt.getTracking());
        if (rgm == null) {
            rgm = (RecoveredGuarMsg)m_metaState.m_nonsyncGuars.get(evt.getTracking());
        }

        if (rgm != null) {
            // Only transacted messages, split batches and batched publishes take delivery info
            // here; the others processed theirs when their RecoveredGuarMsg was built.
            if (rgm.isTransacted() || rgm.getEvent().splitBatch()
                || rgm.getEvent().getMessage().getBrokerHandle().isBatchedPublish()) {
                int tid = -1;
                if (rgm.isTransacted()) {
                    tid = rgm.getEvent().getTransactionId();
                }

                if (rgm.getEvent().splitBatch()) {
                    // apply the list to each sub-message that has none yet
                    IMgram batchMgram = rgm.getEvent().getMessage();
                    // Sub-messages are looked up at the list's tracking plus 1 through plus batch
                    // size; only those without guar recipients get the info, each with its own
                    // copy of the proxy table.
                    int batchSize = batchMgram.getBatchHandle().getBatchSize();
                    long subTracking = evt.getTracking() + 1;
                    for (int ii = 0; ii < batchSize; ii++) {
                        RecoveredGuarMsg subRgm = (RecoveredGuarMsg)m_metaState.m_guars.get(subTracking);
                        if (subRgm == null) {
                            subRgm = (RecoveredGuarMsg)m_metaState.m_nonsyncGuars.get(subTracking);
                        }
                        if (subRgm != null && subRgm.getEvent().getGuarRecipients() == null) {
                            setDeliveryInfo(evt, subRgm, true);
                        }
                        subTracking++;
                    }
                }
                else if (!rgm.isDeliveredToPubSub()) {
                    // A message already delivered to pub/sub keeps its current delivery info; the
                    // proxy table is cloned only when replicating.
                    setDeliveryInfo(evt, rgm, m_replicating);
                }

                int numGuars = 0;
                if (rgm.getEvent().getGuarRecipients() != null) {
                    numGuars = rgm.getEvent().getGuarRecipients().m_count;
                }
                if (DEBUG) {
                    debug("Redoing DeliveryListEvt, tracking=" + evt.getTracking() + " tid= " + tid
                          + " added Delivery info to GuarMsgEvt; guarRecips= " + numGuars);
                }
            }
        }
        else if (m_inSync) {
            // the message itself has not been read yet; keep the list until it shows up
            m_metaState.m_deliveryLists.put(new Long(evt.getTracking()), evt);
        }
    }

    public void redoDBQMsgUpdateEvt(Long tracking, short status)
    {
        // Runs the record's handlers for the reported database status; updates for trackings with
        // no record are ignored.
        RecoveredQMsg msg = (RecoveredQMsg)m_metaState.m_recQMsgs.get(tracking);
        if (msg != null) {
            if (DEBUG) {
                debug("Updating: " + tracking + " Status: " + status);
            }
            msg.executeHandler(status);
        }
    }

    public void redoMsgSave(long tracking, long recipientId)
    {
        // Marks the message as saved in the database and records the saved header for the
        // recipient.
        RecoveredGuarMsg msg = handleDuplicateSave(tracking);
        if (msg != null) {
            IBrokerHandle bh = msg.getEvent().getMessage().getBrokerHandle();
            bh.setDBSaved(true);
            bh.addMsgHeaderSaved(recipientId);
        }
    }

    public void redoMsgSave(long tracking, long[] recipientIds)
    {
        RecoveredGuarMsg msg = handleDuplicateSave(tracking);
        if (msg != null) {
            IBrokerHandle bh = msg.getEvent().getMessage().getBrokerHandle();
            bh.setDBSaved(true);
            // Same as the single-recipient form, but records a saved header for each recipient in
            // the array.
            bh.addMsgHeadersSaved(recipientIds);
        }
    }

    /**
     * Find the recovered guar msg of a save, looking in the backup meta state too
     * @param tracking the tracking number
     * @return the recovered guar msg or null
     */
    private RecoveredGuarMsg handleDuplicateSave(long tracking)
    {
        // During a syncpoint the message may exist only in the state from before it began, so the
        // backup is searched second.
        RecoveredGuarMsg msg = (RecoveredGuarMsg)m_metaState.m_guars.get(tracking);
        if (msg == null && m_backupMetaState != null) {
            msg = (RecoveredGuarMsg)m_backupMetaState.m_guars.get(tracking);
        }
        return msg;
    }

    public void redoQueueMsgGroupAssign(String queueName, String groupName, long receiverId)
    {
        // Only x-once receivers have their assignment applied; others, and unknown ones, are
        // skipped with optional debug output.
        IClientContext cc = retrieveClientContext(receiverId);
        if (cc != null && cc.isXOnce()) {
            if (checkDebugFlags(16384)) {
                debug("processing queue message group assignment, queue = " + queueName + ", group = " + groupName
                      + ", receiver = " + receiverId);
            }
            IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
            if (iaq != null && iaq.getMessageGroupHandle() != null) {
                iaq.getMessageGroupHandle().redoQueueMessageGroupAssign(receiverId, groupName);
            }
        }
        else if (checkDebugFlags(16384)) {
            debug("skipping queue message group assignment, queue = " + queueName + ", group = " + groupName
                  + ", receiver = " + receiverId + (cc == null ? ", receiver not found" : ", non-FT receiver"));
        }
    }

    public void redoQueueMsgGroupUnassign(String queueName, List<String> groupNames)
    {
        if (checkDebugFlags(16384)) {
            debug("processing queue message group unassign, queue = " + queueName + ", groups = " + groupNames);
        }
        // Unassigning does not depend on the receiver; it only needs the queue and its
        // message-group handle.
        IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
        if (iaq != null && iaq.getMessageGroupHandle() != null) {
            iaq.getMessageGroupHandle().redoQueueMessageGroupUnassign(groupNames);
        }
    }

    public void redoSyncQueueMsgGroups(String queueName, long receiverId, List<String> groupNames)
    {
        // Same receiver check as the assignment: only registered x-once receivers sync their
        // groups.
        IClientContext cc = retrieveClientContext(receiverId);
        if (cc != null && cc.isXOnce()) {
            if (checkDebugFlags(16384)) {
                debug("processing queue message group sync, queue = " + queueName + ", receiver = " + receiverId);
            }
            IAgentQueue iaq = m_reg.getQueueProc().getAgentQueue(queueName);
            if (iaq != null && iaq.getMessageGroupHandle() != null) {
                iaq.getMessageGroupHandle().redoSyncQueueMessageGroups(receiverId, groupNames);
            }
        }
        else if (checkDebugFlags(16384)) {
            debug("skipping queue message group assignment, queue = " + queueName + ", receiver = " + receiverId
                  + (cc == null ? ", receiver not found" : ", non-FT receiver"));
        }
    }

    private IClientContext retrieveClientContext(long receiverId)
    {
        // Returns null instead of throwing when the receiver is not registered.
        IClientContext cc = null;
        try {
            cc = m_reg.getClient(receiverId);
        }
        catch (EClientNotRegistered ecnr) {
            // nothing
        }
        return cc;
    }

    /**
     * Adjust a recovered queue message to its state in the database
     * @param rqm the recovered queue message
     */
    void checkDBState(RecoveredQMsg rqm)
    {
        // db status: 0 = in the db, 2 = unknown
        short status = m_dbQMsgs.status(rqm.getTracking(), true);
        // Any other status counts as not in the database and falls to the last branch.
        boolean inDb = status == IDBQMsgs.CONTAINS;
        boolean dontKnow = status == IDBQMsgs.DO_NOT_KNOW;

        // A delivered record never keeps its payload or receiver. In the database it is deleted
        // now; with an unknown state a delete waits for a status 0 update.
        if (rqm.isDelivered()) {
            rqm.setMessage(null);
            rqm.setReceiverId(0);
            if (inDb) {
                rqm.delete();
            }
            else if (dontKnow) {
                rqm.setDeleteHandler((short) 0);
            }
        }
        else if (inDb) {
            // An undelivered message that the database already holds drops its in-memory payload;
            // savedOrPendingSavedInDatabase then reports it as saved.
            rqm.setMessage(null);
        }
        else if (dontKnow) {
            // Unknown state: a status 0 update will drop the payload, and a status 1 update will
            // mark the record delivered if it has no payload, as long as it is still unresolved by
            // then.
            rqm.setNullMsgHandler((short) 0);
            rqm.setDeliveredUnresolved(true);
            rqm.setMsgDeliveredIfMsgNullHandler((short) 1);
        }
        else {
            // Not in the database: a record without a payload is treated as delivered.
            rqm.msgDeliveredIfMsgNull();
        }
    }

    public void clearMetaState()
    {
        // Releases all recovered state; later redo calls or redeliverMsgs would find null.
        m_metaState = null;
        m_backupMetaState = null;
    }

    /**
     * Interface describing a tracking status.
     */
    interface IStatusHandler
    {
        /**
         * One deferred action; RecoveredQMsg files these under a database status and runs them in
         * executeHandler.
         */
        void doit();
        String toString();
    }

    /**
     * Recovery message status is a wrapper for a recovered queue message
     * that also contains status information about whether the message
     * was found in the queue message database.
     */
    class RecoveredQMsg
    {
        private long m_tracking;
        private IMgram m_msg;
        private long m_origSender;
        private long m_origTracking;
        private boolean m_needGuarAck;
        private long m_receiverId;
        private boolean m_delivered;
        private String m_queueName;
        private long m_expiration;
        /**
         * -1 until a constructor or setPriority sets it.
         */
        private byte m_priority = -1;
        private long m_enqueuedSize;
        private long m_oldTracking;
        private int m_tid;
        private boolean m_isTemp=false;
        /**
         * Handler lists are created on first use and set back to null after executeHandler runs,
         * so each database update fires them only once.
         */
        private LinkedList m_doesNotContainHandler = null;
        private LinkedList m_containsHandler = null;
        /**
         * These flags mark state that a pending handler may still fill in; any direct update
         * clears them, which turns those handlers into no-ops.
         */
        private boolean m_deliveredUnresolved = false;
        private boolean m_receiverIDUnresolved = false;
        /**
         * Set by finishQMessageRecovery after asking the queue saver to save the payload.
         */
        private boolean m_saveRequested = false;

        private boolean m_replicateOnly = false;

        RecoveredQMsg(SyncQueueMsgEvt evt)
        {
            m_tracking = evt.m_tracking;
            // Queue names are interned, so records for the same queue share one string.
            m_queueName=evt.m_queueName.intern();

            if (m_queueName == null) {
                throw new EAssertFailure("m_queueName is null when constructing a RQM from a syncqme " +
                                         "evt.m_origTracking: " + evt.m_origTracking);
            }

            m_msg = evt.m_msg;
            m_needGuarAck = evt.m_needGuarAck;
            m_origSender = evt.m_origSender;
            m_origTracking = evt.m_origTracking;
            m_delivered = evt.m_delivered;
            m_receiverId = evt.m_receiverId;
            m_oldTracking = evt.m_oldTracking;
            m_tid = evt.m_tid;
            m_isTemp = evt.m_isTemp;
            m_priority = evt.m_priority;
            m_expiration = evt.m_expiration;
            m_enqueuedSize = evt.m_enqueuedSize;
            // Every field comes from the sync event, including the delivered state and the
            // receiver.
            m_replicateOnly = evt.isReplicateOnly();
            debugRecoveredQMsg();
        }

        RecoveredQMsg(QueueMsgEvt evt)
        {
            // A queue message event starts undelivered, with no receiver and no old tracking.
            m_tracking = evt.getSeqNo();
            m_queueName = evt.getLocalQueueName().intern();
            if (m_queueName == null) {
                throw new EAssertFailure("m_queueName is null when constructing a RQM from qme " +
                                         "evt.getOrigTracking(): " + evt.getOrigTracking());
            }
            m_msg = evt.getMessage();
            m_needGuarAck = evt.needGuarAck();
            m_origSender = evt.getOrigSender();
            m_origTracking = evt.getOrigTracking();
            m_tid = evt.getTransactionId();
            m_isTemp = evt.isTempQueue();
            m_priority = evt.getPriority();
            m_expiration = evt.getExpiration();
            m_enqueuedSize = evt.getEnqueuedSize();
            m_replicateOnly = evt.isReplicateOnly();
        }

        RecoveredQMsg(QueueMsgMoveEvt evt)
        {
            // A moved message is keyed by its new tracking, on the new queue, with no guar ack, no
            // original sender and no transaction.
            m_tracking = evt.getSeqNo();
            m_queueName = evt.getNewQueueName().intern();
            if (m_queueName == null) {
                throw new EAssertFailure("m_queueName is null when constructing a RQM : ");
            }

            m_msg = evt.getMessage();
            m_oldTracking = evt.getOldTracking();
            m_isTemp = evt.isNewTempQueue();
            m_priority = m_msg.getPriority();
            m_expiration = m_msg.getTTE();
            m_enqueuedSize = m_msg.getEnqueuedSize();

            m_replicateOnly = evt.isReplicateOnly();
        }

        RecoveredQMsg(SyncQueueMsgMoveEvt evt)
        {
            // The sync form takes its tracking from the message's guaranteed tracking number, not
            // from an event sequence number.
            m_tracking = evt.getMessage().getGuarenteedTrackingNum();
            m_queueName = evt.getNewQueueName().intern();
            if (m_queueName == null) {
                throw new EAssertFailure("m_queueName is null when constructing a RQM : ");
            }
            m_msg = evt.getMessage();
            m_oldTracking = evt.getOldTracking();
            m_isTemp = evt.isNewTempQueue();
            m_priority = m_msg.getPriority();
            m_expiration = m_msg.getTTE();
            m_enqueuedSize = m_msg.getEnqueuedSize();

            m_replicateOnly = evt.isReplicateOnly();
        }

        RecoveredQMsg(long tracking, String queueName, IMgram msg,
                      boolean needGuarAck, long origSender, long origTracking,
                      boolean delivered, long receiverId, long oldTracking,
                      int tid, boolean isTemp, byte priority)
        {
            m_tracking = tracking;

            m_queueName = queueName.intern();
            if (m_queueName == null) {
                throw new EAssertFailure("m_queueName is null when constructing a RQM from values " +
                                         "origTracking: " + origTracking);
            }

            m_msg = msg;

            if (m_msg != null) {
                // Replicate-only comes from the message itself; records built without a message
                // keep false.
                m_replicateOnly = m_msg.isNonPersistentReplicated();
            }

            m_needGuarAck = needGuarAck;
            m_origSender = origSender;
            m_origTracking = origTracking;
            m_delivered = delivered;
            m_receiverId = receiverId;
            m_oldTracking = oldTracking;
            m_tid = tid;
            m_isTemp = isTemp;

            debugRecoveredQMsg();

            // Priority is assigned after the debug call, so the value passed in replaces the
            // default of -1.
            m_priority = priority;
        }

        private void debugRecoveredQMsg() {
            if (DEBUG) {
                if ((m_tid != 0)) {
                    debug("RecoveredQMsg tid= " + m_tid + " tracking= " + m_tracking);
                }
            }
        }

        void markSaveRequested()
        {
            m_saveRequested = true;
        }

        /**
         * Check if this has been saved in the database or pending saved
         * in the database
         * @return true if saved or pending save; otherwises false
         */
        boolean savedOrPendingSavedInDatabase()
        {
            // Also true when the message is null, which is how checkDBState and
            // finishQMessageRecovery leave records whose payload the database holds.
            return m_saveRequested || m_msg == null;
        }

        long getTracking()
        {
            return m_tracking;
        }

        boolean needGuarAck()
        {
            return m_needGuarAck;
        }

        String getQueueName()
        {
            return m_queueName;
        }

        boolean isDelivered()
        {
            return m_delivered;
        }

        IMgram getMessage()
        {
            return m_msg;
        }

        long getReceiverId()
        {
            return m_receiverId;
        }

        long getOrigSender()
        {
            return m_origSender;
        }

        long getOrigTracking()
        {
            return m_origTracking;
        }

        long getOldTracking() {
            return m_oldTracking;
        }

        void setOrigSender (long sender)
        {
            m_origSender = sender;
        }

        void setOrigTracking (long tracking)
        {
            m_origTracking = tracking;
        }

        void setDelivered (boolean delivered)
        {
            m_delivered = delivered;
        }

        void setNeedGuarAck (boolean needGuarAck)
        {
            m_needGuarAck = needGuarAck;
        }

        void setQueueName(String name)
        {
            m_queueName = name;
        }

        void setReceiverId(long id)
        {
            m_receiverId = id;
        }

        void setMessage(IMgram mgram)
        {
            m_msg = mgram;
        }

        void setOldTracking(long tracking) {
            m_oldTracking = tracking;
        }

        void setEnqueuedSize(long size)
        {
            m_enqueuedSize = size;
        }

        void setExpiration(long exp)
        {
            m_expiration = exp;
        }

        void setPriority(byte prio)
        {
            m_priority = prio;
        }

        void setTransacted(int tid)
        {
            m_tid = tid;
        }

        void setNonTransacted()
        {
            // A tid of 0 means not transacted; isTransacted tests exactly that.
            m_tid = 0;
        }

        boolean isTransacted()
        {
            return m_tid != 0;
        }

        boolean isTemporary() {
            return m_isTemp;
        }

        long getExpiration()
        {
            return m_expiration;
        }

        byte getPriority()
        {
            return m_priority;
        }

        long getEnqueuedSize()
        {
            return m_enqueuedSize;
        }

        int getTransactionId()
        {
            return m_tid;
        }

        boolean isDeliveredUnresolved()
        {
            return m_deliveredUnresolved;
        }

        void setDeliveredUnresolved(boolean deliveredUnresolved)
        {
            m_deliveredUnresolved = deliveredUnresolved;
        }

        boolean isReceiverIdUnresolved()
        {
            return m_receiverIDUnresolved;
        }

        void setReceiverIDUnresolved(boolean receiverIDUnresolved)
        {
            m_receiverIDUnresolved = receiverIDUnresolved;
        }

        boolean isReplicateOnly()
        {
            return m_replicateOnly;
        }

        void setReplicateOnly(boolean replicateOnly)
        {
            m_replicateOnly = replicateOnly;
        }

        void setNullMsgHandler(short status)
        {
            // Each setXxxHandler wraps one action in an IStatusHandler and files it under the
            // given status through setHandlers.
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                        setMessage(null);
                    }

                    public String toString()
                    {
                        return "setNullMsgHandler";
                    }
                };

            setHandlers(status, handler);
        }

        void setMsgDeliveredIfMsgNullHandler(short status)
        {
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                        // Acts only while the delivered state is still unresolved; a sync or ack
                        // that already set it makes this a no-op.
                        if (isDeliveredUnresolved()) {
                            msgDeliveredIfMsgNull();
                            setDeliveredUnresolved(false);
                        }
                    }

                    public String toString()
                    {
                        return "setMsgDeliveredIfMsgNullHandler";
                    }
                };

            setHandlers(status, handler);
        }

        void setReceivedIdHandler(short status, final long cid)
        {
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                        // Acts only while the receiver is still unresolved; the receiver id is
                        // captured when the handler is created.
                        if (isReceiverIdUnresolved()) {
                            setReceiverId(cid);
                            setReceiverIDUnresolved(false);
                        }
                    }

                    public String toString()
                    {
                        return "setReceivedIdHandler";
                    }
                };

            setHandlers(status, handler);
        }


        void setRemoveDeleteRQMHandler(short status)
        {
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                        removeDeleteRQM();
                    }

                    public String toString()
                    {
                        return "setRemoveDeleteRQMHandler";
                    }
                };

            setHandlers(status, handler);
        }

        void setRemoveHandler(short status)
        {
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                        removeRQM();
                    }

                    public String toString()
                    {
                        return "setRemoveHandler";
                    }
                };

            setHandlers(status, handler);
        }

        void setDeleteHandler(short status)
        {
            IStatusHandler handler = new IStatusHandler()
                {
                    public void doit()
                    {
                       // Deletes the row and removes the tracking from the database snapshot,
                       // leaving the record in the map.
                       RecoveredQMsg.this.delete();
                    }

                    public String toString()
                    {
                        return "setDeleteHandler";
                    }
                 };

            setHandlers(status, handler);
        }

        public void msgDeliveredIfMsgNull()
        {
            // With no payload, the record becomes delivered with no receiver; otherwise nothing
            // changes.
            IMgram m = getMessage();
            if (m == null) {
                setDelivered(true);
                setMessage(null);
                setReceiverId(0);
            }
        }

        // status 0: message is in the db; status 1: message is not in the db
        private void setHandlers(short status, IStatusHandler handler)
        {
            // Only statuses 0 and 1 keep a handler; any other value drops it silently.
            switch (status) {
            case 0:
                if (m_containsHandler == null) {
                    m_containsHandler = new LinkedList();
                }
                m_containsHandler.addLast(handler);
                break;
            case 1:
                if (m_doesNotContainHandler == null) {
                    m_doesNotContainHandler = new LinkedList();
                }
            m_doesNotContainHandler.addLast(handler);
                break;
            }

        }

        void delete()
        {
            // Deletion goes through the outer deleteQMsg: queue saver first, then the database
            // snapshot.
            deleteQMsg(m_tracking);
        }

        void removeRQM()
        {
            Long tracking = new Long(m_tracking);
            // Removes this record from the current meta state's queue map, not from any backup.
            m_metaState.m_recQMsgs.remove(tracking);
        }


        void removeDeleteRQM()
        {
            Long trackingObj = new Long(m_tracking);
            m_metaState.m_recQMsgs.remove(trackingObj);
            deleteQMsg(m_tracking);
        }

        void executeHandler(int status)
        {
            // Runs the list for the reported status in the order the handlers were added; the
            // other list is only shown in debug output.
            switch (status) {
            case 0:
                if (m_containsHandler != null) {
                    Iterator iter = m_containsHandler.iterator();
                    while (iter.hasNext()) {
                        IStatusHandler handler = (IStatusHandler)iter.next();
                        if (DEBUG) {
                            debug("Executing contains handler: " + handler.toString() + " Tracking: " + m_tracking);
                        }
                        handler.doit();
                    }

                }
                if (DEBUG && (m_doesNotContainHandler != null)) {
                    debug("Tracking: " + m_tracking + " has the following does not contain handlers: ");
                    Iterator niter = m_doesNotContainHandler.iterator();
                    while (niter.hasNext()) {
                        IStatusHandler handler = (IStatusHandler)niter.next();
                        debug("does not contain handler: " + handler.toString() + " Tracking: " + m_tracking);
                    }
                }
                break;
            case 1:
                if (m_doesNotContainHandler != null) {
                    Iterator iter = m_doesNotContainHandler.iterator();
                    while (iter.hasNext()) {
                        IStatusHandler handler = (IStatusHandler)iter.next();
                        if (DEBUG) {
                            debug("Executing does not contain handler: " + handler.toString() + " Tracking: " + m_tracking);
                        }
                        handler.doit();
                    }

                }
                if (DEBUG && (m_containsHandler != null)) {
                    debug("Tracking: " + m_tracking + " has the following contains handlers: ");
                    Iterator niter = m_containsHandler.iterator();
                    while (niter.hasNext()) {
                        IStatusHandler handler = (IStatusHandler)niter.next();
                        debug("contains handler: " + handler.toString() + " Tracking: " + m_tracking);
                    }
                }

                break;
            }

            // Always clear all handlers!
            m_containsHandler = null;
            // Both lists are cleared whatever the status, including statuses with no handlers.
            m_doesNotContainHandler = null;
        }


        private AgentQueueMsgTracker createTracker()
        throws EDuplicateKey
        {
            AgentQueueMsgTracker tracker = null;

            // The tracker copies every field of the record; a duplicate tracking number surfaces
            // as EDuplicateKey to the caller.
            tracker = new AgentQueueMsgTracker(getTracking(),
                                               getQueueName(),
                                               getPriority(),
                                               getExpiration(),
                                               getEnqueuedSize());

            tracker.setOrigSender(getOrigSender());
            tracker.setOrigTracking(getOrigTracking());
            tracker.setDelivered(isDelivered());
            tracker.setNeedGuarAck(needGuarAck());
            tracker.setMessage(getMessage());
            tracker.setReceiverId(getReceiverId());
            tracker.setTransacted(getTransactionId());
            tracker.setTemporary(isTemporary());
            tracker.setReplicateOnly(isReplicateOnly());

            // When a payload is present, its own replicate-only flag overrides the value copied
            // from the record.
            if (getMessage() != null) {
                tracker.setReplicateOnly(getMessage().isNonPersistentReplicated());
            }

            // A record whose payload was requested for saving, or has none, marks the tracker as
            // saved in the database.
            if (savedOrPendingSavedInDatabase()) {
                tracker.setMsgSavedInDatabase(true);
            }

            return tracker;
        }
    }

    //
    // Recovered Queue and recovery set manage sets of recovered queues,
    // grouping the recovered queue messages by queue name.
    //
    static class RecoveredQueueSet extends DebugObject
    {
        /**
         * TreeMap keyed by queue name, so getRecoveredQueues returns the queues in name order.
         */
        private TreeMap m_queues = new TreeMap();

        RecoveredQueueSet()
        {
            super(DebugState.GLOBAL_DEBUG_ON ? "RecoveredQueueSet" : null);
        }

        void addQueueMsg(RecoveredQMsg rqm)
        {
            String qname = rqm.getQueueName();
            if (DEBUG) {
                debug("Adding " + rqm.getTracking() + " to RQ " + qname);
            }
            RecoveredQueue rq = (RecoveredQueue)m_queues.get(qname);

            // A RecoveredQueue is created the first time a message for that queue is added.
            if (rq == null) {
                rq = new RecoveredQueue(qname);
                m_queues.put(qname, rq);
            }

            rq.addQueueMsg(rqm);
        }

        boolean isLoadable()
        {
            // Constant true, which makes finishQMessageRecovery load queues from the meta state
            // rather than from the database.
            return true;
        }

        Iterator getRecoveredQueues()
        {
            return m_queues.values().iterator();
        }
    }

    static class RecoveredQueue
    {
        /**
         * Messages are kept in the order added, which is ascending tracking order when
         * finishQMessageRecovery adds them.
         */
        private ArrayList m_recoveredMsgs = new ArrayList();
        private String m_name;


        RecoveredQueue(String name)
        {
            m_name = name;
        }

        String getQueueName()
        {
            return m_name;
        }

        void addQueueMsg(RecoveredQMsg rqm)
        {
            m_recoveredMsgs.add(rqm);
        }

        List getRecoveredMsgs()
        {
            return m_recoveredMsgs;
        }

        void clear()
        {
            m_recoveredMsgs.clear();
        }
    }


    void deleteQMsg (long tracking)
    {
        // The queue saver deletes the row before the tracking leaves the database snapshot.
        m_queueMsgSaver.deleteMsg(tracking, false);
        m_dbQMsgs.remove(tracking);
    }

    /**
     * After the recovery log or replication stream is loaded
     * the queue messages are loaded from the database.
     * @throws InterruptedException
     * @throws EDatabaseException
     */
    private void finishQMessageRecovery()
    throws java.lang.InterruptedException, EDatabaseException
    {
        if (DEBUG1) {
            debug("finishQueueMessageRecovery: Starting");
        }

        if (DEBUG && m_metaState.m_tempQueues.size() > 0) {
            debug("Current Temporary Queues ");
            Enumeration enu = m_metaState.m_tempQueues.keys();
            while (enu.hasMoreElements()) {
                Long cid = (Long)enu.nextElement();
                debug("Cid: " + cid);
                HashMap tqdMap = (HashMap)m_metaState.m_tempQueues.get(cid.longValue());
                Set tqdSet = tqdMap.keySet();
                Iterator nameIter = tqdSet.iterator();
                while (nameIter.hasNext()) {
                    debug("\t" + nameIter.next());
                }
            }
     }
        // When callbacks are enabled, callback is called once per recorded temporary queue name,
        // with 0 and the name.
        if (CALLBACK) {
            if (m_metaState.m_tempQueues.size() > 0) {
                Enumeration enu = m_metaState.m_tempQueues.keys();
                while (enu.hasMoreElements()) {
                    Long cid = (Long)enu.nextElement();
                    HashMap tqdMap = (HashMap)m_metaState.m_tempQueues.get(cid.longValue());
                    Set tqdSet = tqdMap.keySet();
                    Iterator nameIter = tqdSet.iterator();
                    while (nameIter.hasNext()) {
                        String name = (String)nameIter.next();
                        callback(name, 0, name);
                    }
                }
            }
        }
        AgentQueueProcessor qproc = AgentRegistrar.getAgentRegistrar().getQueueProc();

        HashMap tempQueues = new HashMap();
        // With x-once recovery on, temporary queues are recreated only for registered clients that
        // are not disconnected; the local tempQueues map is only counted for debug output.
        if (Config.XONCE_RECOVERY) {
            if (m_metaState.m_tempQueues.size() > 0) {
                Enumeration enu = m_metaState.m_tempQueues.keys();
                while (enu.hasMoreElements()) {
                    long cid = ((Long)enu.nextElement()).longValue();
                    try {
                        IClientContext cc = m_reg.getClient(cid);
                        // If the client state is not 0 (disconnected) recreate the queues.
                        if (cc.getState() != IClientContext.DISCONNECTED) {
                            HashMap tqdMap = (HashMap)m_metaState.m_tempQueues.get(cid);
                            Collection data=tqdMap.values();
                            Iterator iter=data.iterator();
                            while(iter.hasNext()) {
                                TempQueueData tqd=(TempQueueData)iter.next();
                                qproc.addTemporaryQueue(cid,
                                                        tqd.getQueueName(),
                                                        true,
                                                        tqd.isGlobal(),
                                                        tqd.getMaxSize());
                                tempQueues.put(tqd.getQueueName(), tqd.getQueueName());
                            }
                        }
                    }
                    catch(EClientNotRegistered ecnp2) {
                        // nothing
                    }
                }
                if (DEBUG1) {
                    debug("tempQueues.size()= " + tempQueues.size());
                }
            }
        }


        // Temporary queue data is released once processed; later temporary queue redos would find
        // null.
        m_metaState.m_tempQueues = null;

        int countAdded = 0;
        long totCount = 0;
        int countRecoveredFromDb = 0;
        int countRecoveredInfoFromDb = 0;
        int countDbMsgs = m_dbQMsgs.size();

        int ctRecovered = m_metaState.m_recQMsgs.size();

        // isLoadable() currently always returns true
        boolean loadFromDBRequired = !m_recoveredQueues.isLoadable();
        if (DEBUG1) {
            debug("Queues loadable from metastate = " + !loadFromDBRequired);
        }

        // Fills in from the database: each id with no record gets one without payload, and
        // undelivered records with zero enqueued size take size, expiration and priority from the
        // database row. Ids with no row are skipped.
        if (!loadFromDBRequired) {
            Iterator it = m_dbQMsgs.getAllIds();
            while (it.hasNext()) {
                Long id = (Long)it.next();
                long lid = id.longValue();
                RecoveredQMsg rqm = (RecoveredQMsg)m_metaState.m_recQMsgs.get(id);
                if (rqm == null) {
                    IDbQMsgData qmsgdat = m_db.getIPtpDBQ().getQueueMsgData(lid);
                    if (qmsgdat == null) {
                        // no queue message data in the db; skip it
                        continue;
                    }
                    // Records built from a database row have no payload and no sender details; the
                    // database holds the message.
                    rqm = new RecoveredQMsg(lid,
                                            qmsgdat.getQueueName(),
                                            (IMgram)null,
                                            false,
                                            0,
                                            0,
                                            false,
                                            0,
                                            0,
                                            0,
                                            false,
                                            (byte)qmsgdat.getPriority());

                    rqm.setEnqueuedSize(qmsgdat.getMessageSize());
                    rqm.setExpiration(qmsgdat.getExpiration());
                    m_metaState.m_recQMsgs.put(new Long(lid), rqm);
                    if (DEBUG) {
                        debug("finishQMessageRecovery; recovered from Db " + lid);
                    }
                    countRecoveredFromDb++;
                }
                else if (!rqm.isDelivered() && rqm.getEnqueuedSize() == 0) {
                    // if message has not been delivered, and there is no enqueuedSize,
                    // go into the DB and get this information
                    IDbQMsgData qmsgdat = m_db.getIPtpDBQ().getQueueMsgData(lid);
                    if (qmsgdat == null) {
                        // no queue message data in the db; skip it
                        continue;
                    }
                    rqm.setEnqueuedSize(qmsgdat.getMessageSize());
                    rqm.setExpiration(qmsgdat.getExpiration());
                    rqm.setPriority((byte)qmsgdat.getPriority());
                    if (DEBUG) {
                        debug("finishQMessageRecovery; recovered queue msg data from Db " + lid);
                    }
                    countRecoveredInfoFromDb++;
                }
            }
        }
        // The snapshot is reset and released; later methods that read m_dbQMsgs, such as
        // deleteQMsg or redoQueueMsgAcked, would find null.
        m_dbQMsgs.resetDbQMsgs();
        m_dbQMsgs = null;

        Iterator iter = m_metaState.m_recQMsgs.values().iterator();
        while (iter.hasNext()) {
            totCount++;
            RecoveredQMsg rqm = (RecoveredQMsg)iter.next();
            // Delivered records lose their payload, receiver and transaction; non-transacted
            // records with no pending ack lose their original sender details.
            if (rqm.isDelivered()) {
                resetUnusedValues(rqm);
            }
            if (!rqm.isTransacted() && !rqm.needGuarAck()) {
                rqm.setOrigSender(0);
                rqm.setOrigTracking(0);
            }

            IMgram m = rqm.getMessage();
            // Undelivered, non-transacted, non-temporary records that still hold a payload are
            // saved through the queue saver and marked, so their trackers report the message as
            // saved.
            if (!rqm.isDelivered() && m != null && !rqm.isTransacted() && !rqm.isTemporary()) {
                m_queueMsgSaver.saveMsg(rqm.getQueueName(), m);
                rqm.markSaveRequested();

                if (DEBUG) {
                    debug("Saving Message for queue " + rqm.getQueueName());
                }

                countAdded++;
            }

            // only add this as a recovered queue message if it has not
            // yet been delivered and it is not transacted or temporary.

            if (rqm.isDelivered() || rqm.isTransacted() || rqm.isTemporary() || loadFromDBRequired) {
            }
            else {
                // Only undelivered, non-transacted, non-temporary records are grouped into the
                // recovered queue set.
                m_recoveredQueues.addQueueMsg(rqm);
                if (DEBUG) {
                    if (rqm.getEnqueuedSize() == 0) {
                        debug("RecoveredQueueMessage " + rqm.getTracking() + " with enqueuedSize= 0; queue= "
                              + rqm.getQueueName());
                    }
                }

                if (DEBUG) {
                    debug("Recovered " + rqm.getTracking() + " to " + rqm.getQueueName());
                }
                continue;
            }

            if (DEBUG) {
                debug("RecoveryMgr.finishRecovery: not added to RecoveredQueues " + rqm.getTracking() +
                      " transacted= " + rqm.isTransacted() + " delivered " + rqm.isDelivered() +
                      " isTemp= " + rqm.isTemporary());
            }
        }

        try {
            // The saves requested above are flushed before returning; an interrupt here becomes an
            // assertion failure.
            m_queueMsgSaver.flush();
        }
        catch (InterruptedException ie) {
            throw new EAssertFailure(ie.getMessage());
        }


        if (DEBUG1) {
            debug("finishQMessageRecovery: count recovered queue messages from log: " + ctRecovered);
            debug("finishQMessageRecovery: messages in DB: " + countDbMsgs);
            debug("finishQMessageRecovery: count recovered queue messages from db: " + countRecoveredFromDb);
            debug("finishQMessageRecovery: count recovered queue message info from db: " + countRecoveredInfoFromDb);
            debug("finishQMessageRecovery: total recovered queue messages: " + totCount);
            debug("finishQMessageRecovery: saved " + countAdded + " additional messages into db");
        }
    }


    private static void resetUnusedValues(RecoveredQMsg rqm)
    {
        // Used for delivered records: payload, receiver and transaction no longer apply.
        rqm.setMessage(null);
        rqm.setReceiverId(0);
        rqm.setNonTransacted();
    }

    /**
     * Mark the message as committed and split it if it is a batch
     * @param rqm the recovered queue message
     */
    private void commitAndSplitBatch(RecoveredQMsg rqm) {
        // Clearing the transaction first means the sub-messages are created with tid 0.
        rqm.setNonTransacted();
        // If the message is a batch (type 27), replace it by its sub-messages
        if (rqm.getMessage().getType() == 27) {
            splitPtpBatch(rqm.getMessage(),
                          m_metaState.m_recQMsgs,
                          rqm.getTracking(), rqm.getQueueName(),
                          rqm.needGuarAck(), rqm.getOrigSender(),
                          rqm.getOrigTracking(), rqm.isDelivered(),
                          rqm.getReceiverId(), rqm.getOldTracking(),
                          rqm.getTransactionId(), rqm.isTemporary());

            // We split the batch so remove it
            m_metaState.m_recQMsgs.remove(new Long(rqm.getTracking()));
        }
    }


    private void resolveQMessageTxState()
    {
        if (DEBUG1) {
            debug("resolveQMessageTxState: Starting");
        }

        Vector idsToUndo = new Vector();

        // Iterates a clone, because commitAndSplitBatch may add sub-messages to the map and remove
        // the batch during the walk.
        Iterator iter = ((TreeMap)m_metaState.m_recQMsgs.clone()).values().iterator();
        int committed = 0;
        int pending = 0;
        int undo = 0;
        int totCount = 0;
        int numTransacted = 0;
        int notFound = 0;

        while (iter.hasNext()) {
            totCount++;
            RecoveredQMsg rqm = (RecoveredQMsg)iter.next();
            // Only undelivered transacted records are resolved; delivered ones are left as they
            // are.
            if (!rqm.isDelivered() && rqm.isTransacted()) {
                numTransacted ++;
                IMgram msg = rqm.getMessage();
                int txCheck;
                // resolution: 1 or 4 committed, 2 undone, 3 pending, 5 not found
                if (msg == null) {
                    // A transacted record without a payload cannot be resolved through the
                    // transaction manager and simply stops being transacted.
                    rqm.setNonTransacted();
                }
                else if ((txCheck = m_txnmgr.resolveRecoveredMsg(rqm.getTransactionId(), rqm.getMessage())) == 1 ||
                         (txCheck == 4)) {
                    if (DEBUG) {
                        debug("Committed msg; tid= " + rqm.getTransactionId() + " trk= " + rqm.getTracking());
                    }
                    commitAndSplitBatch(rqm);
                    committed++;
                }
                else if (txCheck == 2) {
                    if (DEBUG) {
                        debug("To be undone; tid= " + rqm.getTransactionId() + " trk= " + rqm.getTracking());
                    }
                    // Undone messages are collected and acked after the walk, so the map is not
                    // changed while it is being read.
                    idsToUndo.addElement(new Long(rqm.getTracking()));
                    undo++;
                }
                else if (txCheck == 3) {
                    if (DEBUG) {
                        debug("To be completed; tid= " + rqm.getTransactionId() + " trk= " + rqm.getTracking());
                    }
                    // Pending messages stay transacted; redeliverMsgs later hands them to the
                    // transaction manager if its persistence type is 1.
                    pending++;
                }
                else if (txCheck == 5) {
                    // Code 5 is handled like a commit: the message stays and becomes
                    // non-transacted.
                    commitAndSplitBatch(rqm);
                    notFound ++;
                }
            }
        }

        Enumeration enu = idsToUndo.elements();
        while (enu.hasMoreElements()) {
            Long tracking = (Long)enu.nextElement();
            RecoveredQMsg rqm = (RecoveredQMsg)m_metaState.m_recQMsgs.get(tracking);
            // Each undone message is acked with a delete and no forced delete, so
            // redoQueueMsgAcked removes or deletes it according to the database state.
            if (rqm != null) {
                rqm.setNonTransacted();
                redoQueueMsgAcked(tracking.longValue(),
                                  true,
                                  false);
            }
        }

        if (DEBUG1) {
            debug("resolveQMessageTxState: total recovered queue messages: " + totCount);
            debug("resolveQMessageTxState: numTransacted: " + numTransacted);
            debug("resolveQMessageTxState: pending: " + pending);
            debug("resolveQMessageTxState: committed: " + committed);
            debug("resolveQMessageTxState: undone: " + undo);
            debug("resolveQMessageTxState: notFound: " + notFound);
            debug("resolveQMessageTxState: num recQMsgs remaining: " + m_metaState.m_recQMsgs.size());
        }
    }


    private void resolvePubSubTxState()
    {
        if (DEBUG1) {
        debug("resolvePubSubTxState: Starting");
    }
        Vector idsToDelete = new Vector();

        Enumeration enu = m_metaState.m_guars.elements();
        int committed = 0;
        int pending = 0;
        int undo = 0;
        int totCount = 0;
        int notFound = 0;
        int numTransacted = 0;
        while (enu.hasMoreElements()) {
            totCount++;
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)enu.nextElement();
            GuarMsgEvt evt = rgm.getEvent();
            // Split batch parents and non-transacted messages are skipped; messages already
            // delivered only lose their transacted state.
            if (evt.splitBatch() || !rgm.isTransacted()) {
                continue;
            }
            if (rgm.isDeliveredToPubSub()) {
                rgm.setNonTransacted();
                continue;
            }

            numTransacted++;
            IMgram msg = evt.getMessage();
            int txCheck;

            // resolution: 1 committed, 2 undone, 3 or 4 pending, 5 not found
            if ((txCheck = m_txnmgr.resolveRecoveredMsg(rgm.getTransactionId(), msg)) == 1) {
                BrokerComponent.getComponentContext().logMessage("Recovered pub/sub committed msg: " + "tid= "
                                                                  + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo(), Config.INFO);
                if (DEBUG) {
                    debug("Committed msg; tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo());
                }
                // Committed pub/sub messages stay in m_guars as non-transacted messages and are
                // redelivered normally.
                rgm.setNonTransacted();
                committed++;
            }
            else if ((txCheck == 2)) {
                if (DEBUG) {
                    debug("To be undone; tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo());
                }
                // Undone messages are collected by sequence number and handled after the walk.
                idsToDelete.addElement(new Long(evt.getSeqNo()));
                undo++;
            }
            else if (txCheck == 3 || txCheck == 4) {
                if (DEBUG) {
                    debug("To be completed; tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo());
                }
                // Unlike queue messages, code 4 counts as pending here, not committed.
                pending++;
            }
            else if (txCheck == 5) {
                BrokerComponent.getComponentContext().logMessage("Recovered pub/sub transacted msg; txn not found; " + "tid= " +
                                                                  rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo(), Config.WARNING);
                if (DEBUG) {
                    debug("Not found; tid= " + rgm.getTransactionId() + " trk= " + rgm.getEventSeqNo());
                }
                // A missing transaction is logged as a warning and the message is kept as
                // non-transacted.
                rgm.setNonTransacted();
                notFound ++;
            }
        }
        enu = idsToDelete.elements();
        while (enu.hasMoreElements()) {
            long tracking = ((Long)enu.nextElement()).longValue();
            // redoMsgDelivered removes the message when it has no pending ack and no proxies,
            // otherwise it marks it delivered. Example: an undone message with no ack-ack
            // disappears from m_guars.
            RecoveredGuarMsg rgm = (RecoveredGuarMsg)m_metaState.m_guars.get(tracking);
            if (rgm != null) {
                rgm.setNonTransacted();
                // treat the undone message as delivered
                redoMsgDelivered(tracking);
            }
        }

        if (DEBUG1) {
            debug("resolvePubSubTxState: total recovered pubsub messages: " + totCount);
            debug("resolvePubSubTxState: numTransacted: " + numTransacted);
            debug("resolvePubSubTxState: pending: " + pending);
            debug("resolvePubSubTxState: committed: " + committed);
            debug("resolvePubSubTxState: undone: " + undo);
            debug("resolvePubSubTxState: notFound: " + notFound);
            debug("resolvePubSubTxState: num Guars remaining: " + m_metaState.m_guars.count());
        }
    }

    private void appendNoDupOrReplace(RecoveredGuarMsg newRgm, IndexedList list)
    {
        // Only a batched publish that carries guar recipients can replace: it fills in delivery
        // info on an existing entry that has none. An entry that already has recipients keeps its
        // own, and the new one is dropped.
        if (newRgm.getEvent().isBatchedPublish() && newRgm.getEvent().getGuarRecipients() != null) {
            RecoveredGuarMsg oldRgm = (RecoveredGuarMsg)list.get(newRgm.getEvent().getSeqNo());
            if (oldRgm != null) {
                if (oldRgm.getEvent().getGuarRecipients() == null) {
                    // There already was a RecoveredGuarMsg in the list without delivery info,
                    // but we got one with delivery info, so we want to apply the delivery info
                    // to the one that's already in the list.
                    GuarMsgEvt evt = newRgm.getEvent();
                    oldRgm.getEvent().setDeliveryInfo((RecipientVector)evt.getGuarRecipients(),
                                                      (RecipientVector)evt.getPtpRecipients(),
                                                      evt.getPtpTrackingNums(),
                                                      evt.getGuarRecipients() != null,
                                                      evt.getProxyRecipsTable(),
                                                      false,
                                                      evt.getSubjectFilters(),
                                                      evt.getProxyLBSRecipsTable());
                    populateNonTransacted(oldRgm);
                }
            }
            else {
                // Recovered completely new message
                list.appendNoDup(newRgm.getEvent().getSeqNo(), newRgm);
            }
        }
        else {
            // Everything else is appended only if its sequence number is not already present.
            list.appendNoDup(newRgm.getEvent().getSeqNo(), newRgm);
        }
    }

    private void populateNonTransacted (RecoveredGuarMsg rgm)
    {
        if (rgm.isTransacted()) {
            // once delivery info is known the message is no longer treated as transacted
            rgm.getEvent().setNonTransacted();
        }
    }

    /**
     * A recovered guarenteed message
     */
    class RecoveredGuarMsg
    {
        private GuarMsgEvt m_evt;
        private boolean m_deliveredToPubSub;
        private boolean m_needGuarAck;
        private boolean m_syncEvent;


        RecoveredGuarMsg(GuarMsgEvt evt, boolean deliveredToPubSub,
                         boolean needGuarAck, boolean syncEvent)
        {
            // The message's log event is pointed at the clone, so later changes made through the
            // record and through the message agree.
            if (RecoveryMgr.this.m_replicating&& !evt.isFlushed()) { // If in log recovery m_replicating is false
                // clone if this event has not already been
                // flushed out -- we're replicating this event
                m_evt = evt.rgmClone();
                evt.getMessage().getBrokerHandle().setLogEvent(m_evt);
            }
            else {
                m_evt = evt;
            }

            m_deliveredToPubSub = deliveredToPubSub;
            m_needGuarAck = needGuarAck;
            m_syncEvent = syncEvent;

            // Put the batchedPublish flag from the guar event out to the message,
            // which otherwise has no knowledge that it used to represent a sub-message
            // of a batch (type 27).
            if (evt.getMessage() != null && evt.getMessage().getType() != 27) {
                evt.getMessage().getBrokerHandle().setBatchedPublish(evt.isBatchedPublish());
            }

            // A message recorded as delivered is never treated as transacted.
            if (deliveredToPubSub) {
                setNonTransacted();
            }

            // delivery info of transacted messages and split batches is
            // processed later
            if (!evt.isTransacted() && !evt.splitBatch()) {
                processDeliveryInfo();
            }
        }

        GuarMsgEvt getEvent()
        {
            return m_evt;
        }

        long getEventSeqNo() {
            return m_evt.getSeqNo();
        }

        boolean isSyncEvent() {
            return m_syncEvent;
        }

        boolean isDeliveredToPubSub()
        {
            return m_deliveredToPubSub;
        }

        boolean needGuarAck()
        {
            return m_needGuarAck;
        }

        void setDeliveredToPubSub(boolean deliveredToPubSub)
        {
            m_deliveredToPubSub = deliveredToPubSub;
        }

        private final boolean okToCleanup()
        {
            // delivered, no guarentee ack pending and no proxies left

            return (m_deliveredToPubSub
                    && !m_needGuarAck
                    && !m_evt.hasProxyMappings());
        }


        /**
         * The evt's three ack flags are cleared whatever value is passed.
         */
        void setGuarAck(boolean needGuarAck)
        {
            m_needGuarAck = needGuarAck;
            m_evt.setGuarAck(false);
            m_evt.setIBGuarAck(false);
            m_evt.setRBGuarAck(false);
        }

        void setTransacted(int tid)
        {
            m_evt.setTransacted(tid);
        }
        final void setNonTransacted()
        {
            m_evt.setNonTransacted();
        }
        boolean isTransacted()
        {
            return m_evt.isTransacted();
        }

        int getTransactionId()
        {
            return m_evt.getTransactionId();
        }

        /*
         * Method that processes a GuarMsgEvt's ptp delivery information data
         */
        final void processDeliveryInfo()
        {
            // For each PTP recipient with a client context, a cloned message becomes a queue
            // record via redoQueueMsg; afterwards the event holds no queue recipients, so this
            // work runs at most once per event.
            RecipientVector ptpRecips = (RecipientVector)m_evt.getPtpRecipients();

            if (ptpRecips != null) {
                // have to loop thru the recipients of this
                // ptpRecips and create recovered queue messages

                String queueName = null;
                String nodeName = null;
                IMgram ptpMgram = null;
                QueueMsgEvt queueMsgEvt = null;
                // The original message's sideband data is read once before it is cloned per
                // recipient.
                m_evt.getMessage().getSidebandDataReadOnly();

                // Slots are walked by index because the same index selects the tracking number in
                // getPtpTrackingNums(); null slots are skipped.
                for (int ii=0; ii < ptpRecips.m_data.length; ii++) {
                    if (ptpRecips.m_data[ii] == null) {
                        continue;
                    }

                    RecipientWrap rw = (RecipientWrap)ptpRecips.m_data[ii];
                    if ((rw != null) && rw.hasClientContext()) {
                        nodeName = rw.getTargetedNodeName();
                        queueName = rw.getLocalQueueName();

                        try {
                            // each queue recipient gets its own copy of the mgram
                            ptpMgram = (IMgram)m_evt.getMessage().protectedClone();
                            // The clone gets no log event and is made guaranteed under this
                            // recipient's own tracking number.
                            ptpMgram.getBrokerHandle().setLogEvent(null);
                            ptpMgram.setGuarenteed(m_evt.getPtpTrackingNums()[ii]);

                            // need to deliver the filtered subject to the Q
                            long sfId = rw.getSubjectFilterId();
                            // -1 means no separate filter id, so the recipient's own id selects
                            // the subject filter.
                            if (sfId == -1) {
                                sfId = rw.getId();
                            }
                            ISubjectFilter sf = ptpMgram.getBrokerHandle().getSubjectFilter(sfId);
                            if (sf != null) {
                                ISubject filtered = sf.filter(ptpMgram.getSubject());
                                    if (filtered == null) {
                                        SessionConfig.logMessage("Unable to deliver GSA message with no matching subjects!",
                                                                 new EAssertFailure(ptpMgram.getSubject().getJMSName()),
                                                                 SessionConfig.SEVERE);
                                    }
                                ptpMgram.setSubject(filtered, 5);

                                // The clone's limiter size increases by the memory length of the
                                // original subject, and its subject filters are cleared.
                                ptpMgram.setLimiterSizeIncrement(m_evt.getMessage().getSubject().memoryLength());
                                ptpMgram.getBrokerHandle().setSubjectFilters(null);
                            }

                            // the destination's mgram needs to have the node list
                            if (nodeName != null) {
                                // always add our name first
                                if (!ptpMgram.getRoutingHandle().isNodeInPath(Config.ROUTING_NODE_NAME)) {
                                    ptpMgram.getRoutingHandle().addNodeToPath(Config.ROUTING_NODE_NAME);
                                }

                                if (!ptpMgram.getRoutingHandle().isNodeInPath(nodeName)) {
                                    ptpMgram.getRoutingHandle().addNodeToPath(nodeName);
                                }
                                ptpMgram.getRoutingHandle().setGSAPublication(true);
                            }

                            // With security on, a secure clone gets a fresh QoP security
                            // attribute; integrity failures while doing so are ignored.
                            if (Config.ENABLE_SECURITY) {
                                if (ptpMgram.isSecure()) {
                                    // genereate the security attribute
                                    try {
                                        ptpMgram.setSecurityAttribute(
                                            RecoveryMgr.this.m_reg.getMsgProc().handleQopSecurity(ptpMgram, true, true));
                                    }
                                    catch(EIntegrityCompromised eic) {
                                        // nothing
                                    }
                                }
                            }
                        }
                        catch (CloneNotSupportedException cnse) {
                            // nothing
                        }

                        // One QueueMsgEvt is reused for every recipient, with its queue name,
                        // message and sequence number reset each time. It has no original sender
                        // or tracking.
                        if (queueMsgEvt == null) {
                            queueMsgEvt = new QueueMsgEvt(queueName,
                                                          null,
                                                          ptpMgram,
                                                          false,
                                                          false);
                            queueMsgEvt.setOrigSender(0);
                            queueMsgEvt.setOrigTracking(0);
                        }
                        else {
                            queueMsgEvt.setLocalQueueName(queueName);
                            queueMsgEvt.setMessage(ptpMgram);
                        }

                        queueMsgEvt.setSeqNo(m_evt.getPtpTrackingNums()[ii]);

                        // The clone is synced before redoQueueMsg copies it into a record.
                        ptpMgram.sync();

                        // Sync-event messages force their queue records into m_recQMsgs even
                        // during a syncpoint.
                        redoQueueMsg(queueMsgEvt, isSyncEvent());
                    }
                    // Each slot is cleared once handled, so a later call cannot create the same
                    // queue record again.
                    ptpRecips.m_data[ii] = null;
                }

                m_evt.removeAllQRecipients();
            }
        }
    }

    /**
     * A recovery message status that represents an ack
     * it also specifies if a delete should be performed
     */
    class SyncQAck
    {
        /**
         * Tracking to ack, and whether the ack deletes or forces a delete; replayed by
         * restoreQMsgAcked.
         */
        long m_tracking;
        boolean m_hasDelete;
        boolean m_forceDelete;
        SyncQAck(long tracking, boolean hasDelete, boolean forceDelete)
        {
            m_tracking = tracking;
            m_hasDelete = hasDelete;
            m_forceDelete = forceDelete;
        }
    }

    /*
     * Event listener used during recovery from the log
     */
    class EventListenerImpl implements EventListener
    {
        /**
         * Location reported with the latest event, or by onEndLog at end of log; redoLog seeks the
         * log stream to it.
         */
        long m_lastloc;
        /**
         * Highest next sequence number reported by any event; it never decreases.
         */
        long m_nextSeqNum;

        long getLastLocation()
        {
            return m_lastloc;
        }

        long getNextSeqNum()
        {
            return m_nextSeqNum;
        }

        public void onLogEventRead(LogEvent evt, long lastloc, long nextSeqNum)
        {
            // The location is updated before the event is redone, so it always belongs to the last
            // event read.
            m_lastloc = lastloc;
            if (nextSeqNum > m_nextSeqNum) {
                m_nextSeqNum = nextSeqNum;
            }
            // Each event applies itself to this RecoveryMgr, which routes it to the matching redo
            // method.
            evt.redo(RecoveryMgr.this);
        }

        public void onEndLog(long nextloc)
        {
            // on end of log, store in a member variable
            // for later retrieval by broker.
            m_lastloc = nextloc;
        }
    }
}
