/*
 * Stores point-to-point queue messages in an object database through three named roots: a set of
 * queues keyed by name, a set of all queue messages keyed by Long message id, and a counters
 * object holding a message id. A saved message is linked into both its queue and the global
 * message set, and each delete unlinks it from both before destroying it. Methods that lock for
 * themselves use the read, dirty-read or update contexts built in init and release them in
 * finally; the others only check that the caller already holds the update lock, and they do not
 * commit. Two inner enumerations walk all queues or one queue's messages.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.util.DuplicateKeyException;
import com.odi.util.IndexIterator;
import com.odi.util.OSTreeSet;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import progress.message.broker.MgramSerializer;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IPtpDBQ;
import progress.message.dbsc.data.IDbData;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.dbsc.data.impl.DbQueueDataPSE;
import progress.message.dbsc.pse.pc.ptp.PSEQCounters;
import progress.message.dbsc.pse.pc.ptp.PSEQMessage;
import progress.message.dbsc.pse.pc.ptp.PSEQueue;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.EMgramFormatError;

/**
 *
 * PtpDBQImplPSE is the point-to-point queue message store using the PSE backend.
 *
 */
public class PtpDBQImplPSE extends DBQPSEBase implements IPtpDBQ {

    /**
     * Threshold on the summed getMsgSize values of deleted non-persistent messages; when reached,
     * deleteNonpersistentQMsgs commits and starts a new batch.
     */
    public static final int DELETE_BATCH_SIZE = 10000000;
    /**
     * Supplies the database context to init, and every root lookup builds its root name through
     * it.
     */
    private PSEBrokerDb m_pseDb = null;
    /**
     * Debug text logged when extractQMgram fails to unserialize a stored body.
     */
    private static final String ERROR_MESSAGE = "Error in PtpDBQImplPSE";

    /**
     * Only stores the database; the contexts every other method locks through are created by init,
     * so init has to run first.
     */
    public PtpDBQImplPSE(PSEBrokerDb db) {
        super("PtpDBQImplPSE ");
        m_pseDb = db;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#init()
     */
    @Override
    public void init () throws EDatabaseException {

        // An existing context is kept, so a repeated init reuses it and only rebuilds the three
        // operation contexts.
        if (m_dbCtx == null) {
            m_dbCtx = m_pseDb.getCtx(4);
        }

        // All three operation contexts share one db context: update is used by methods that lock
        // and commit for themselves, read by queries and enumerations, and dirty read by the
        // getQMgram lookups.
        m_opCtxUpdate = new OpContext(
                                      2,
                                      m_dbCtx);
        m_opCtxRead = new OpContext(
                                    1,
                                    2,
                                    m_dbCtx);
        m_opCtxDirtyRead = new OpContext(
                                         1,
                                         1,
                                         m_dbCtx);

        // The update lock covers both the root check and the commit that persists a newly created
        // counters root.
        acquireLock(m_opCtxUpdate);
        try {
            // Make sure QCounters object has been initialized
            PSEQCounters rootQCounters = getRootQCounters();
            // On a database without a counters root, one is created and committed; later inits
            // find it and leave it unchanged.
            if (rootQCounters == null) {
                rootQCounters = new PSEQCounters();
                m_dbCtx.getDatabase().setRoot(
                        m_pseDb.rootName("QCounters"), 
                        rootQCounters);
                commit();
            }
         } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally {
            releaseLock(m_opCtxUpdate);
        }
    }

    /**
     * Root holding every PSEQueue; getQueue looks queues up in its primary index by name.
     */
    private OSTreeSet getQueuesRoot() {
        return (OSTreeSet) m_dbCtx.getDatabase().getRoot(
                m_pseDb.rootName("Queues"));
    }

    /**
     * Root holding every PSEQMessage across all queues, keyed by Long message id; the id-range
     * queries and range deletes walk this index.
     */
    private OSTreeSet getQMessagesRoot() {
        return (OSTreeSet) m_dbCtx.getDatabase().getRoot(
                m_pseDb.rootName("QMessages"));
    }

    /**
     * Counters root created in init; updateCounters writes its message id and getMaxAddedMessageId
     * reads it.
     */
    private PSEQCounters getRootQCounters() {
        return (PSEQCounters) m_dbCtx.getDatabase().getRoot(
                m_pseDb.rootName("QCounters"));
    }
     /**
      * Returns null when no message has yet been saved into a queue with that name.
      */
     private PSEQueue getQueue(String qname) {
        return (PSEQueue) getQueuesRoot().getFromPrimaryIndex(qname);        
    }

    /**
     * The id is boxed because the primary index is keyed by Long; returns null when absent.
     */
    private PSEQMessage getQMessage(long msg_id) {
        Long key = new Long(msg_id);
        return (PSEQMessage) getQMessagesRoot().getFromPrimaryIndex(key);        
    }

    /**
     * Locking on the message object means an extractQMgram on the same object runs either wholly
     * before this destroy or after it, where it sees isDestroyed.
     */
    private void destroyQMessage(PSEQMessage msg) {
        synchronized(msg) {
            ObjectStore.destroy((Object) msg);
        }
    }

    /**
     * Rebuilds the IMgram from a stored message's serialized body and marks it with its queue name
     * and as read from the database. Returns null if the object is already destroyed or if
     * unserialize throws IOException or EMgramFormatError; those errors are printed and logged
     * when debugging, never rethrown.
     */
    private IMgram extractQMgram(PSEQMessage msg) {
     
        String qname = null;
        byte[] msg_body = null;
        // extract msg body
        IMgram mgram = null;

        boolean DEBUG1 = isDebugLevel1();
        ByteBufferInputStream bis = null;

        // synchronized in case the msg is destroyed concurrently
        synchronized(msg) {
            if (ObjectStore.isDestroyed(msg)) {
                return null;
            }

            // Queue name and body are both read inside the lock, so no concurrent destroy can run
            // between the isDestroyed check and these reads.
            qname = msg.getQueue().getQueueName();
            msg_body = msg.getMessageBody();

             bis = new ByteBufferInputStream(msg_body);

			 try {
            	 mgram = MgramSerializer.getMgramSerializer().unserialize(bis);
            } catch (IOException e) {
                e.printStackTrace();
                if (DEBUG1) {
                    debug(ERROR_MESSAGE, e);
                }
            } catch (EMgramFormatError ex) {
                ex.printStackTrace();
                if (DEBUG1) {
                    debug(ERROR_MESSAGE, ex);
                }
            }
        }

        // Only a successfully unserialized message is tagged; this runs outside the lock because
        // it touches the new IMgram, not the stored object.
        if (mgram != null) {
            mgram.getBrokerHandle().setLocalQueueName(qname);
            mgram.getBrokerHandle().setFromDB(true);
        }

        return mgram;
    }

      /*
     * @see progress.message.dbq.IPtpDBQ#saveQMsg(String, IMgram)
     */
    @Override
    public boolean saveQMsg(String qname, IMgram message)
            throws EDatabaseException, IOException {

        // Serializes the message, creates its queue on first use and links a new PSEQMessage into
        // the queue and the global set, without committing and under the caller's update lock.
        // Returns true unless an ObjectStoreException is handled, so an id that was already stored
        // still reports true.
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        long msg_id = message.getGuarenteedTrackingNum();
        String debugInfo = findDebugInfoQname(DEBUG, DEBUG1, msg_id, qname);
 
        if (DEBUG) {
            debug("entering saveQMsg: " + debugInfo);
        }

        // Zero means no expiration; getTTE is read only when isTTE is set.
        long msg_exp = 0l;
        if (message.isTTE()) {    //if theres a TTE, get its value
            msg_exp = message.getTTE();
        }

        ByteBufferOutputStream t = null;
        // The buffer is presized from serializedLength; the DEBUG1 check below logs when more
        // bytes were written than that estimate.
        int msgSize = message.serializedLength();
        try {
            t = new ByteBufferOutputStream(msgSize);
            MgramSerializer.getMgramSerializer().serialize(t, message, false);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        if (DEBUG1 && msgSize < t.size()) { 
            debug("saveQMsg: " + debugInfo +
                        ", message.serializedLength() = " + msgSize +
                        ", written to Db = " + t.size() + 
                ", enqueuedSize = " + message.getEnqueuedSize());
        }
    
        boolean saved = false;
  
        // Make sure an update lock is held on the db.
        checkUpdateLock();
        try {
            PSEQueue q = getQueue(qname);
            // The queue is bound to the database before any message is added to it, then stored in
            // the queues root.
            if (q == null) {
                // needs to be bound to a Db before we can insert msgs
                q = new PSEQueue (qname, m_dbCtx.getDatabase());
                // add new queues to the collection root to persist them.
                getQueuesRoot().add(q);
            }

			int pri = message.getPriority();
			// The persistent flag is false for non-persistent-replicated messages even when JMS
			// persistent; deleteNonpersistentQMsgs removes every message whose flag is false.
			PSEQMessage msg = new PSEQMessage(msg_id, msg_exp, 
                                         message.getEnqueuedSize(),
                                         pri, 
                                         message.isJMSPersistent() && !message.isNonPersistentReplicated(),
										 message.isSuccessor(),
										 q,
										 t.getBuffer());

            // try to add to both lists; a duplicate message
            // raises DuplicateKeyException, which is ignored.
            boolean addedToQueue = false;
            // Whichever add throws, earlier results are kept: a throw from addMessage leaves both
            // flags false, while a throw from the second add leaves addedToQueue true and the
            // message is still migrated.
            boolean addedToQMessages= false;
            try {
                addedToQueue = q.addMessage(msg);
                addedToQMessages = getQMessagesRoot().add(msg);
            } catch (DuplicateKeyException dke) {
                if (DEBUG1) {
                    debug("saveQMsg: Ignoring unique constraint error: " 
                            + debugInfo, dke);
                }
            }

            // if added to a list, migrate to db
            if (addedToQueue || addedToQMessages) {
                // Migration happens only if at least one collection accepted the object; a
                // duplicate rejected by both is not migrated.
                ObjectStore.migrate ((Object)msg, m_dbCtx.getDatabase(), false);
                ObjectStore.evict((Object)msg, 3);
            }
            saved = true;

		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }

        return saved;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getQMgram(String, long)
     */
    @Override
    public IMgram getQMgram(String qname, long msg_id) throws EDatabaseException {

        // Searches only the named queue, under the dirty-read lock taken by the helper, and
        // returns null when the queue or the message is missing.
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        String debugInfo = retrieveDebugInfoQname(DEBUG, DEBUG1, msg_id, qname);
        // The lock is taken before the try, so the finally releases only a lock that was acquired;
        // the helper always returns null, which just initializes mgram.
        IMgram mgram = debugEnteringGetQMgramAndAcquireLock(DEBUG, debugInfo);
        try {
            PSEQueue q = getQueue(qname);
            if (q == null) {
                if (DEBUG1) {
                    debug("getQMgram: queue not found: " + debugInfo);
                }
                return null;
            }

            PSEQMessage msg = q.getMessage(msg_id);
            if (msg == null) {
                if (DEBUG1) {
                    debug("getQMgram: msg not found in queue: " + debugInfo);
                }
                return null;
            }
            mgram = extractQMgram(msg);
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        } finally {
            releaseLock(m_opCtxDirtyRead);
        }
        return mgram;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getQMgramTx(String, long)
     */
    @Override
    public IMgram getQMgramTx(String qname, long msg_id) throws EDatabaseException {

        // Same lookup as getQMgram(String, long), but under the caller's update lock, which it
        // neither takes nor releases.
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        String debugInfo = retrieveDebugInfoQname(DEBUG, DEBUG1, msg_id, qname);
        if (DEBUG) {
            debug("entering getQMgramTx: " + debugInfo);
        }

        IMgram mgram = null;
        
        // Make sure an update lock is held on the db.
        checkUpdateLock();
        try {
            PSEQueue q = getQueue(qname);
            if (q == null) {
                if (DEBUG1) {
                    debug("getQMgramTx: queue not found: " + debugInfo);
                }
                return null;
            }

            PSEQMessage msg = q.getMessage(msg_id);
            if (msg == null) {
                if (DEBUG1) {
                    debug("getQMgramTx: msg not found in queue: " + debugInfo);
                }
                return null;
            }
            mgram = extractQMgram(msg);
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }
        return mgram;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getQMgram(long)
     */
    @Override
    public IMgram getQMgram(long msg_id) throws EDatabaseException {

        // Looks the id up directly in the global message set, so no queue name is needed; null
        // when absent.
        String debugInfo = null;
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        // create the debug info only if debug mode
        if (DEBUG || DEBUG1) {
            debugInfo = "msg_id = " + msg_id;
        }
        IMgram mgram =  debugEnteringGetQMgramAndAcquireLock(DEBUG, debugInfo);
        try {
            PSEQMessage msg = getQMessage(msg_id);
            if (msg == null) {
                if (DEBUG1) {
                    debug("getQMgram: msg not found: " + debugInfo);
                }
                return null;
            }
            mgram = extractQMgram(msg);
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        } finally {
            releaseLock(m_opCtxDirtyRead);
        }
        return mgram;
    }

    /**
     * Shared entry step of both getQMgram variants: logs, then takes the dirty-read lock that each
     * caller releases in its finally.
     */
    private IMgram debugEnteringGetQMgramAndAcquireLock(boolean DEBUG, String debugInfo) throws 
            EDatabaseException {
        if (DEBUG) {
            debug("entering getQMgram: " + debugInfo);
        }
        IMgram mgram = null;
        acquireLock(m_opCtxDirtyRead);
        return mgram;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#deleteQMsg(String, long)
     */
    @Override
    public void deleteQMsg(String qname, long msg_id) throws EDatabaseException {

        // Removes the message from the global set and from its queue and then destroys it, under
        // the caller's update lock and without commit; a missing queue or message does nothing.
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        String debugInfo = retrieveDebugInfoQname(DEBUG, DEBUG1, msg_id, qname);
        debugEnteringDeleteQMsgAndCheckLock(DEBUG, debugInfo);
        try {
            PSEQueue q = getQueue(qname);
            if (q == null) {
                if (DEBUG1) {
                    debug("deleteQMsg: queue not found: " + debugInfo);                
                }
                return;
            }
        
            PSEQMessage msg =   q.getMessage(msg_id);
            if (msg == null) {
                if (DEBUG1) {
                    debug("deleteQMsg: msg not found in queue: " + debugInfo);
                }
                return;
            }
            // Destroy comes after both removals, so neither collection still refers to the object
            // when it is destroyed.
            getQMessagesRoot().remove(msg);
            q.removeMessage(msg);
			destroyQMessage(msg);
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }
    }

    /**
     * Delegates unchanged to findDebugInfoQname.
     */
    private static String retrieveDebugInfoQname(boolean DEBUG,
                                                 boolean DEBUG1,
                                                 long msg_id,
                                                 String qname) {
        // create the debug info only if debug mode
        return findDebugInfoQname(DEBUG, DEBUG1, msg_id, qname);
    }

    /**
     * For qname q1 and id 42 this builds "qname = q1, msg_id = 42", but only when either debug
     * flag is set; otherwise it returns null and skips the concatenation.
     */
    private static String findDebugInfoQname(boolean DEBUG, boolean DEBUG1, 
            long msg_id, String qname) {
        String debugInfo = null;
        // create the debug info only if debug mode
        if (DEBUG || DEBUG1) {
            debugInfo = "qname = " + qname + ", msg_id = " + msg_id;
        }
        return debugInfo;
    }
    
    /*
     * @see progress.message.dbq.IPtpDBQ#deleteQMsg(long)
     */
    @Override
    public void deleteQMsg(long msg_id) throws EDatabaseException {

        // Like the queue variant, but finds the message by id alone and reaches its queue through
        // msg.getQueue().
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();
        String debugInfo = null;
        if (DEBUG || DEBUG1) {
            debugInfo = "msg_id = " +  msg_id;
        }

        debugEnteringDeleteQMsgAndCheckLock(DEBUG, debugInfo);

		try {
            PSEQMessage msg = getQMessage(msg_id);
            if (msg == null) {
                if (DEBUG1) {
                    debug("deleteQMsg: msg not found: " + debugInfo);
                }
                return;
            }
            getQMessagesRoot().remove(msg);
            msg.getQueue().removeMessage(msg);
			destroyQMessage(msg);
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }
    }

    /**
     * Shared entry step of both deleteQMsg variants: logs, then requires the caller's update lock.
     */
    private void debugEnteringDeleteQMsgAndCheckLock(boolean DEBUG, String debugInfo) {
        if (DEBUG) {
            debug("entering deleteQMsg: " + debugInfo);
        }
        checkUpdateLock();
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#deleteQMsgs(String)
     */
    @Override
    public void deleteQMsgs(String qname) throws EDatabaseException {

        // deletes all messages of the queue and then the queue itself
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        String debugInfo = null;
        if (DEBUG || DEBUG1) {
            debugInfo = "qname = " + qname;
        }
        if (DEBUG)
            debug("entering deleteQMsgs: " + debugInfo);

        checkUpdateLock();

		try {
            PSEQueue q = getQueue(qname);
            if (q == null) {
                if (DEBUG1) {
                    debug("deleteQMsgs: queue not found: " + debugInfo);
                }
                return;
            }
            // Messages are removed through the queue's own iterator so the walk stays valid while
            // the queue shrinks; each one also leaves the global set before it is destroyed.
            Iterator it = q.getMessageIterator();
            PSEQMessage msg = null;
            while (it.hasNext()) {
                msg = (PSEQMessage) it.next();
                it.remove();
                getQMessagesRoot().remove(msg);
                destroyQMessage(msg);
            }
            // The queue leaves the queues root before it is destroyed, the same order as for
            // messages; an empty queue is still removed, and nothing is committed here.
            getQueuesRoot().remove(q);
            ObjectStore.destroy((Object) q);
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#deleteNonpersistentQMsgs()
     */
    @Override
    public int deleteNonpersistentQMsgs() throws EDatabaseException {
        // Scans every stored message rather than one queue, takes and releases its own update
        // lock, commits its work, and returns how many messages were deleted.
        if (getDebug()) {
            debug("entering deleteNonPersistentQMsgs");
        }

        int msg_count = 0;

        // The deletes are committed in batches: once the deleted message
        // sizes reach DELETE_BATCH_SIZE, and once more at the end.
        acquireLock(m_opCtxUpdate);
		try {
            int batch_size =  0;
            Iterator it = getQMessagesRoot().iterator();
            PSEQMessage msg = null;
            while (it.hasNext()) {
                msg = (PSEQMessage) it.next();
                if (msg.getPersistent() == false) {
                    msg_count++;
                    batch_size += msg.getMsgSize();
                    // Removing through the global set's iterator keeps the scan valid; the queue
                    // link is removed separately.
                    it.remove();
                    // remove from the queue
                    msg.getQueue().removeMessage(msg);
                    destroyQMessage(msg);
                    // Example: three messages of size 4,000,000 each sum to 12,000,000 after the
                    // third, at least 10,000,000, so a commit runs and the sum restarts at 0; the
                    // commit after the loop covers any remainder.
                    if (batch_size >= DELETE_BATCH_SIZE) {
                        // commit the delete and restart the batch
                        commit();
                        batch_size = 0;
                    }
                }
            }
            commit();
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		} finally {
            releaseLock(m_opCtxUpdate);
        }

        if (isDebugLevel1()) {
            debug("returning from deleteNonpersistentQMsgs: " +
                  "msg_count = " + msg_count);
        }

        return msg_count;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getMessageIDsInQueue(String)
     */
    @Override
    public LongHashTable getMessageIDsInQueue(String qname)
            throws EDatabaseException {
        String debugInfo = null;
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();

        if (DEBUG || DEBUG1) {
            debugInfo = "qname = " + qname;
        }
        if (DEBUG) {
            debug("entering getMessageIDsInQueue: " + debugInfo);
        }
        // Each id is stored as both key and value; a missing queue yields this empty table, not
        // null.
        LongHashTable ids = new LongHashTable();
        acquireLock(m_opCtxRead);
		try {
            PSEQueue q = getQueue(qname);
            if (q == null) {
                if (DEBUG1) {
                    debug("getMessageIDsInQueue: queue not found: " + debugInfo);
                }
                return ids;
            }

            Iterator it = q.getMessageIterator();
            PSEQMessage msg = null;
            Long id;
            while (it.hasNext()) {
                msg = (PSEQMessage) it.next();
                id = new Long(msg.getMessageId());
                ids.put(id, id);
            }
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		} finally {
            releaseLock(m_opCtxRead);
        }
        return ids;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getAllQMessageIds()
     */
    @Override
    public TreeMap getAllQMessageIds() throws EDatabaseException {
        if (getDebug()) {
            debug("entering getAllQMessageIds");
        }

        // Reads keys straight from the global set's primary index without extracting messages; the
        // TreeMap returns them sorted ascending, each id mapped to itself.
        TreeMap ids = new TreeMap();
        acquireLock(m_opCtxRead);
		try {
            IndexIterator it = getQMessagesRoot().primaryIndexIterator();
            Long id;
            while (it.hasNext()) {
                it.advance();
                id = (Long)it.currentKey();
                ids.put(id, id);
            }
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		} finally { 
            releaseLock(m_opCtxRead);
        }
        return ids;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getMaxAddedMessageId()
     */
    @Override
    public Long getMaxAddedMessageId() throws EDatabaseException {
        // Returns the id last set through updateCounters or updateCountersTx, which can differ
        // from the largest id in the message set that getMaxMinMessageIds reports.
        if (getDebug()) {
            debug("entering getMaxMessageId");
        }
        Long max = null;
        acquireLock(m_opCtxRead);
		try {
			max = new Long(getRootQCounters().getMessageId());        
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		} finally {
            releaseLock(m_opCtxRead);
        }

        if (isDebugLevel1()) {
            debug("returning from getMaxMessageId" +
                  ": max = " + max);
        }

        return max;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getMaxMinMessageIds()
     */
    @Override
    public Long[] getMaxMinMessageIds() throws EDatabaseException {
        if (getDebug()) {
            debug("entering getMaxMinMessageIds");
        }

        // Index 0 gets the largest message id in the global set and index 1 the smallest, both
        // read under the caller's update lock.
        Long[] result = new Long[2];
        // Make sure an update lock is held on the db.
        checkUpdateLock(); 
        try {
            // Get max and min msgId
            result[0] = (Long)getQMessagesRoot().getMaxPrimaryKey();
            result[1] = (Long)getQMessagesRoot().getMinPrimaryKey();
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        }

        if (isDebugLevel1()) {
            debug("returning from getMaxMinMessageIds" +
                  ": max = " + result[0] + 
                  ", min = " + result[1]);
        }

        return result;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#updateCounters(long)
     */
    @Override
    public void updateCounters (long messageId) throws EDatabaseException {

        // Takes its own update lock and commits the new value; updateCountersTx sets the same
        // value without committing, under the caller's lock.
        debugUpdateCounters(messageId);

        acquireLock(m_opCtxUpdate);
        try {
            getRootQCounters().setMessageId(messageId);
            commit();
		} catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally {
            releaseLock(m_opCtxUpdate);
        }
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#updateCountersTx(long)
     */
    @Override
    public void updateCountersTx(long messageId) throws EDatabaseException {
        // Leaves the commit to the caller, which must already hold the update lock.
        debugUpdateCounters(messageId);
        
        // Make sure an update lock is held on the db.
        checkUpdateLock();
        try {
            getRootQCounters().setMessageId(messageId);
		} catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
		}
    }

    private void debugUpdateCounters(long messageId) {
        if (getDebug()) {
            debug("updateCounters starting; messageId = " + messageId);
        }
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getMessageIdsTx(long, long, int)
     */
    @Override
    public TreeMap getMessageIdsTx(long from, long to, int count)
            throws EDatabaseException {
        // Same range query as getMessageIds, but run under the caller's update lock instead of a
        // read lock.
        if (getDebug()) {
            debug("entering getMessageIdsTx:" +
                  " from = " + from +
                  ", to = " + to +
                  ", count = " + count);
        }

        // Make sure an update lock is held on the db.
        checkUpdateLock();
        return getMessageIdsInternal(from, to, count);
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getMessageIds(long, long, int)
     */
    @Override
    public TreeMap getMessageIds(long from, long to, int count)
            throws EDatabaseException {
        if (getDebug()) {
            debug("entering getMessageIds:" +
                  " from = " + from +
                  ", to = " + to +
                  ", count = " + count);
        }

        // The finally releases the read lock whether the query returns or throws.
        acquireLock(m_opCtxRead);
        try {
            return getMessageIdsInternal(from, to, count);
        } finally {
            releaseLock(m_opCtxRead);
        }
    }

    /**
     * Collects at most count ids, starting the index iterator at from and stopping at the first id
     * above to. Example: with stored ids 5, 7, 8, 12, from 5, to 9 and count 3 gives {5, 7, 8};
     * count 2 gives {5, 7}; a count of 0 or less gives an empty map.
     */
    private TreeMap getMessageIdsInternal(long from, long to, int count)
        throws EDatabaseException {
        TreeMap ids = new TreeMap();
		try {
			IndexIterator it = 
                getQMessagesRoot().primaryIndexIterator(new Long(from));
			// The counter limits the size of the result, and the to check inside ends the scan
			// early, so whichever limit is hit first ends it.
			for (int idCount=0; it.hasNext() && (idCount < count); idCount++) {
				it.advance();
                Long id = (Long)it.currentKey();
                // check if we have hit the upper range limit, return if so
                if (id > to)
                    return ids;
                ids.put(id, id);
			}
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		}
        return ids;
    }
    
    /*
     * @see progress.message.dbq.IPtpDBQ#deleteQMsgs(long, long)
     */
    @Override
    public int deleteQMsgs(long from, long to) throws EDatabaseException {
        // Deletes messages from id from upward until the first id above to, under the caller's
        // update lock and without commit, and returns how many were destroyed.
        boolean DEBUG = getDebug();
        if (DEBUG) {
            debug("entering deleteQMsgs:" +
                  " from = " + from +
                  ", to = " + to);
        }

        int msg_count = 0;
        // Make sure an update lock is held on the db.
        checkUpdateLock();

		try {
			IndexIterator it = 
                getQMessagesRoot().primaryIndexIterator(new Long(from));
            PSEQMessage msg;
            long id;
            while (it.hasNext()) {
                msg = (PSEQMessage) it.next();
                id = msg.getMessageId();
                // check if we have hit the upper range limit, break if so
                if (id > to)
                    break;
                // Same order as deleteQMsg: leave the global set, then the message's queue, then
                // destroy.
                it.remove();
                msg.getQueue().removeMessage(msg);
				destroyQMessage(msg);
				msg_count++;
			}
		} catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
		}

        if (DEBUG) {
            debug("returning from deleteQMsgs: " +
                  "msg_count = " + msg_count);
        }
        return msg_count;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getQueueMsgData(long)
     */
    @Override
    public IDbQMsgData getQueueMsgData(long id) throws EDatabaseException {
        // Returns a DbQMsgData built from the message's stored fields and queue name, or null when
        // the id is absent; the read lock covers only this lookup.
        if (getDebug()) {
            debug("entering getQMsgData: id= " + id);
        }
        IDbQMsgData qmsgData = null;
        acquireLock(m_opCtxRead);
		try {
            PSEQMessage msg = getQMessage(id);
            if (msg == null) {
                if (isDebugLevel1()) {
                    debug("deleteQMsg: msg not found: " + id);
                }
                return qmsgData;
            }
			qmsgData = new DbQMsgData(id, 
                                 msg.getMsgSize(), 
                                 msg.getExpiration(), 
                                 msg.getPriority(), 
                                 msg.getPersistent(), 
                                 msg.getRedelivery(), 
								 msg.getQueue().getQueueName());
        } catch (ObjectStoreException ose) {
            m_dbCtx.handlePSEException(ose);
        } finally {
            releaseLock(m_opCtxRead);
        }
        return qmsgData;
    }

    /*
     * @see progress.message.dbq.IPtpDBQ#getQueuesDbDataEnum()
     */
    @Override
    public IDbDataEnum getQueuesDbDataEnum() throws EDatabaseException {
        if (getDebug()) {
            debug("entering getQueuesDbDataEnum");
        }
        // The returned enumeration takes a short read lock in each call instead of holding one
        // between calls.
        return new QueuesDbDataEnum();
    }

    /*
     * QueuesDbDataEnum is a enumeration of all queues
     */
    class QueuesDbDataEnum implements IDbDataEnum {

        /**
         * Created under a read lock in the constructor and advanced in later calls, each under its
         * own read lock; null after close.
         */
        private Iterator m_QueueIterator = null;
        
        public QueuesDbDataEnum () throws EDatabaseException {
            acquireLock(m_opCtxRead);
	        try {
                m_QueueIterator = getQueuesRoot().iterator();
	        } catch (ObjectStoreException ose) {
                m_dbCtx.handlePSEException(ose);
	        } finally {            
                releaseLock(m_opCtxRead);
            }           
        }

        @Override
        public boolean hasMoreElements() throws EDatabaseException {
            // After close, reports no more elements without taking the lock.
            if (m_QueueIterator == null) {
                return false;
            }
            boolean hasMore = false;
            acquireLock(m_opCtxRead);
            try {
                hasMore = m_QueueIterator.hasNext();
            } catch (ObjectStoreException ose) {
                m_dbCtx.handlePSEException(ose);
            } finally {
                releaseLock(m_opCtxRead);
            }
            return hasMore;
        }       
        
        /**
         * This method returns next queue data in the enumeration
         * @return IDbQueueData
         */
        @Override
        public IDbData nextElement() throws EDatabaseException {
            IDbQueueData queueData = null;
             acquireLock(m_opCtxRead);
            try {
                PSEQueue nextQueue = (PSEQueue) m_QueueIterator.next();
                // Only the queue name is copied into the returned data.
                queueData = new DbQueueDataPSE(nextQueue.getQueueName());
            } catch (ObjectStoreException ose) {
                m_dbCtx.handlePSEException(ose);
            } finally {
                releaseLock(m_opCtxRead);
            }
            return queueData;
        }
        
        /*
         * @see progress.message.dbsc.data.IDbDataEnum#close()
         */
        @Override
        public void close() {
            // Nothing needs releasing, because no lock is held between calls.
            m_QueueIterator = null;
        }
    }
    
    /*
     * @see progress.message.dbq.IPtpDBQ#getQMsgsDbDataEnum(IDbQueueData)
     */
    @Override
    public IDbDataEnum getQMsgsDbDataEnum(IDbQueueData queueData) 
        throws EDatabaseException {
        if (getDebug()) {
            debug("entering getQMsgsDbDataEnum");
        }
        return new QMsgsDbDataEnum(queueData);
    }
    
    /*
     * QMsgsDbDataEnum is a enumeration of the messages of one queue.
     * The read lock is held until the enumeration is closed.
     */
    class QMsgsDbDataEnum implements IDbDataEnum {

        /**
         * Iterates one queue's messages; null when the queue was missing, after an
         * ObjectStoreException, or after close.
         */
        private Iterator m_QMsgIterator = null;
        /**
         * True from the constructor's acquireLock until close releases it, which keeps the lock
         * from being released twice.
         */
        private boolean m_lockHeld = false;
        
        public QMsgsDbDataEnum(IDbQueueData queueData) throws EDatabaseException {
            
            // The flag is set right after acquiring, so a close during construction releases the
            // lock.
            acquireLock(m_opCtxRead);
            m_lockHeld = true;
            try {
                PSEQueue q = getQueue(queueData.getQueueName());
                if (q != null) {
                    m_QMsgIterator = q.getMessageIterator();
                } else {
                    // no queue to iterate, release the lock
                    close();
                }
            } catch (ObjectStoreException ose) {
                // failed to iterate, release the lock
                close();
                m_dbCtx.handlePSEException(ose);
            }
        }

        @Override
        public boolean hasMoreElements() throws EDatabaseException {
            if (m_QMsgIterator == null) {
                return false;
            }

            try {
                if (m_QMsgIterator.hasNext()) {
                    return true;
                }
            } catch (ObjectStoreException ose) {
                close();
                m_dbCtx.handlePSEException(ose);
            }
            // An exhausted iterator closes the enumeration and releases the read lock, so a caller
            // that loops until hasMoreElements() returns false never leaks the lock. Calling
            // close() again afterwards does not release it again.
            close();
            return false;
        }       

        /**
         * This method returns next queue msg data in the enumeration
         * @return IDbQMsgData
         */
        @Override
        public IDbData nextElement() throws EDatabaseException {
            IDbQMsgData msgData = null;
            try {
                // No lock is taken here because the read lock acquired in the constructor stays
                // held while the enumeration is open.
                PSEQMessage msg = (PSEQMessage) m_QMsgIterator.next();
                msgData = new DbQMsgData(msg);
            } catch (ObjectStoreException ose) {
                close();
                m_dbCtx.handlePSEException(ose);
            }

            return msgData;
        }

        /*
         * @see progress.message.dbsc.data.IDbDataEnum#close()
         */
        @Override
        public final void close() {
            m_QMsgIterator = null;
            // This is the only place the constructor's read lock is released. That happens here,
            // on exhaustion, or on an ObjectStoreException. The release runs only once, so a
            // second close() does nothing.
            if (m_lockHeld) {
                m_lockHeld = false;
                releaseLock(m_opCtxRead);
            }
        }
    }
}
