/*
 * Stores pub/sub broker state in a PSE object database under three roots, each looked up by name
 * through the broker db. The Counters object holds the sequence number, topic db size and message
 * id counters. The Messages collection holds serialized message bodies, indexed by message id and
 * by JMS id. The third root is a set of per-client collections of undelivered-message records, and
 * each record points back to its message. init must run first. Methods named with Tx, and
 * delAllUndelMsgs, call checkUpdateLock and work inside the caller's standing transaction; most
 * other public methods take a read, dirty-read or update lock and release it in a finally block.
 * Cleanup runs in two steps: undelivered records are deleted for each recipient client, then
 * messages left with no recipients are unindexed and destroyed. ObjectStoreExceptions go to the
 * context's handlePSEException.
 */
package progress.message.dbq.pse;

import com.odi.ObjectStore;
import com.odi.ObjectStoreException;
import com.odi.util.IndexIterator;
import com.odi.util.OSTreeSet;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.Config;
import progress.message.broker.MgramSerializer;
import progress.message.broker.MsgRestorePos;
import progress.message.broker.TrackedSubjectFilter;
import progress.message.db.EDatabaseException;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.db.pse.PSEDbContext;
import progress.message.db.pse.util.OpContext;
import progress.message.dbq.IDbBatchMessageCleaner;
import progress.message.dbq.IDbMsgDeleteListener;
import progress.message.dbq.IDbUndelMsgDeleteListener;
import progress.message.dbq.IPubSubDBQ;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.data.impl.DbUndelMsg;
import progress.message.dbsc.pse.DbSchemaCheckPubSub;
import progress.message.dbsc.pse.ILog;
import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSECounters;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.dbsc.pse.pc.pubsub.PSECounters;
import progress.message.dbsc.pse.pc.pubsub.v2.PSEClientUndelMsgs2;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.util.server.EpochClock;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;

/**
 * PSE DBQ implementation.
 * 
 * Transaction model: requests ending with the suffix "Tx" execute in a standing transaction.
 * Other requests use a new transaction to execute in. Any call into a non-Tx method which can
 * alter persistent state must commit (migrating any changes from the transient copy to the
 * persistent copy)
 * 
 * Implementation note: methods ending with "Tx" must call {@link #checkUpdateLock} on entry.
 * 
 *
 */
public class PubSubDBQImplPSE extends DBQPSEBase implements IPubSubDBQ, IDbBatchMessageCleaner
{
    // we hold a reference to this object in order to derive db root names
    private PSEBrokerDb m_pseDb;
    
    /**
     * Pre-build batch restore queries
     */
    private MsgRestoreQueries m_restoreQueries = null;
    
    /**
     * Construct object; initialize Db later
     * @param db
     */
    public PubSubDBQImplPSE(PSEBrokerDb db)
    {
        super("PubSubDBQImplPSE");
        // The broker db is also used by init to obtain a context when none was supplied, and by
        // every root lookup to build the root names.
        m_pseDb = db;
    }

    /**
     * Construct with an existing db context
     * 
     * @param db
     * @param dbctx
     */
    public PubSubDBQImplPSE(PSEBrokerDb db,PSEDbContext dbctx)
    {
        this(db);
        // With a context set here, init keeps it instead of asking the broker db for one.
        m_dbCtx = dbctx;
    }
    
    /**
     * Must run before any other method, because the three operation contexts and the restore
     * queries stay null until this point. The contexts are created before initQueries is called,
     * and the update lock is held while the Counters root is seeded.
     */
    public void init() throws EDatabaseException
    {
        if (m_dbCtx == null)
        {
            // Runs only for objects built with the one-argument constructor; the argument 3 is
            // passed to the broker db as it stands.
            m_dbCtx = m_pseDb.getCtx(3);
        }
        m_restoreQueries = new MsgRestoreQueries();
        m_opCtxUpdate = new OpContext(OpContext.OPTYPE_UPDATE, m_dbCtx);
        // Metadata reads use a serializable read context. Message bodies use the separate
        // uncommitted-read context below.
        m_opCtxRead = new OpContext(OpContext.OPTYPE_READ,OpContext.READ_SERIALIZABLE,m_dbCtx);
        // by default, we use a dirty read to fetch message bodies
        m_opCtxDirtyRead = new OpContext(OpContext.OPTYPE_READ,OpContext.READ_UNCOMMITTED,m_dbCtx);
        m_restoreQueries.initQueries();
        // The update lock is released in the finally block, even when handlePSEException throws
        // out of the catch block.
        acquireLock(m_opCtxUpdate);
        try
        {
            // seed root if needed
            IPSECounters rootCounters = getRootCounters();
            // On a database with no Counters root yet, a fresh counters object is stored under the
            // derived root name and committed at once. Later read-locked calls such as
            // getSeqnoCounter can then find it without writing.
            if (rootCounters == null)
            {
                rootCounters = new PSECounters();
                m_dbCtx.getDatabase().setRoot(m_pseDb.rootName("Counters"),rootCounters);
                commit();
            }
            // Everything below is diagnostic output and runs only at debug level 1.
            boolean DEBUG = isDebugLevel1();
            if (DEBUG)
            {
                debug("init: dbctx= " + m_dbCtx);
                // Either debug flag triggers a full schema check. An ObjectStoreException from the
                // check is logged and rethrown, so the outer catch passes it to
                // handlePSEException.
                if (DebugState.get("DbSchemaCheck") || DebugState.get("DbSchemaCheckPubSub"))
                {
                    try
                    {
                        Logger logger = new Logger(this);
                        DbSchemaCheckPubSub dbchecker = new DbSchemaCheckPubSub(m_dbCtx.getDatabase(),logger);
                        dbchecker.checkDb();
                    } catch(ObjectStoreException ex)
                    {
                        debug("Db corruption detected; exiting...");
                        throw ex;
                    }
                }
                else
                {
                    // Without a schema check, the count and total size of each client's
                    // undelivered records are logged, followed by the total message count.
                    IPSEMessages msgs = getRootMessages();
                    
                    Iterator it = getRootClients().iterator();
                    while (it.hasNext())
                    {
                        IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs)it.next();
                        debug("IPSEClientUndelMsgs cid= " + cmsgs.getClientId() + " count = " + cmsgs.getUndelCount() + " size= " + cmsgs.getTotalSize());
                    }
                    debug("IPSEMessages: count= " +  msgs.getCount());
                }
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxUpdate);
        }
    }
    // A logging class for PSE that implements ILog
    private class Logger implements ILog
    {
        DebugObject m_obj;
        private Logger(DebugObject obj)
        {
            this.m_obj = obj;
        }
        
        /**
         * Each line is written to the session log at info level; the DebugObject kept in m_obj is
         * not consulted.
         */
        public void logln(String s)
        {
          SessionConfig.logMessage(s,SessionConfig.getLevelInfo());
        }
        
    }

    /**
     * Returns a summary (sequence number, message id, size and timestamp) for up to maxReturn of a
     * client's undelivered records. The records come from the prepared restore iterator,
     * positioned at tracking/seq. This call passes false as the iterator's last argument, while
     * restoreMsgsInternal passes true.
     */
    public Collection getMgramsFromPosTx(long client_id,long tracking,long seq,int maxReturn) throws InterruptedIOException, EDatabaseException
    {
        if (getDebug())
        {
            debug("getMgramsFromPosTx starting; cid= " + client_id + ", trk= " + tracking + ", maxReturn= " + maxReturn);
        }
        checkUpdateLock();
        ArrayList result = new ArrayList();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            // An unknown client yields an empty list, not null.
            if (cmsgs == null)
            {
                return result;
            }
            Iterator it = m_restoreQueries.getRestoreIterator(cmsgs,tracking, seq,false);
            long lastMid = -1;
            // A maxReturn of zero or less returns an empty list. Otherwise iteration stops after
            // maxReturn records or when the iterator runs out.
            for (int count=0; it.hasNext() && count < maxReturn; count++)
            {
                IPSEUndelMsg undel = (IPSEUndelMsg)it.next();
                long messageId = undel.getMessageId();
                long seqno = undel.getSequenceNumber();
                int size = undel.getMessageSize();  
                java.util.Date timestamp = undel.getTimestamp();
                BrokerDatabase.MgramInfo mi = new BrokerDatabase.MgramInfo(seqno,messageId,size,timestamp);
                result.add(mi);
            }
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return result;
	}                                                               
    
    /**
     * Counts a client's undelivered records, and sums their sizes, for message ids above
     * minMessageId and up to maxMessageId, stopping after maxReturn records. The result also
     * carries the last id counted and a flag that is true when the scan finished before hitting
     * maxReturn.
     */
    public BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long clientId, long minMessageId,long maxMessageId,int maxReturn) throws InterruptedIOException, EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("getCountSizeFromPosTx starting; cid= " + clientId + ", minMid= " + minMessageId + ", maxMessageId= " + maxMessageId + ", maxReturn= " + maxReturn);
        }
        checkUpdateLock();
        try {
            int ct = 0;
            long size = 0;
            long lastMessageId = -1;
            // A negative minMessageId means scan from the client's first record, which makes the
            // cheaper path below possible.
            if (minMessageId < 0)
            {
                // check for expedited case -- undelivereds are just the tail of all
                // messages
                long maxInDb = getRootMessages().getMaxMessageId();
                // If no stored message is newer than maxMessageId, every record of this client is
                // in range, so the client's stored count and total size are returned without
                // iterating. Example: maxInDb 500 and maxMessageId 600 return the client totals
                // with lastMessageId 500. For an unknown client the result is count 0, size 0 and
                // lastMessageId -1.
                if (maxInDb <= maxMessageId)
                {
                    IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(clientId);
                    if (cmsgs != null)
                    {
                       ct = cmsgs.getUndelCount();
                       size = cmsgs.getTotalSize();
                       lastMessageId = maxInDb;
                    }
                    if (DEBUG)
                    {
                        debug("getCountSizeFromPosTx performed expedited query; cid= " + clientId + ", count= " + ct + ", size= " + size + ", lastMessageId= " + lastMessageId);
                    }
                    return new BrokerDatabase.CountSizeUpdateInfo(size,ct,true,lastMessageId);
                }
            }
            // use non-inclusive rule, so adjust start upwards (if start supplied)
            long start = minMessageId >= 0 ? minMessageId+1 : minMessageId;
    
            // getUndelIterator returns null for an unknown client, so the null test in the loop
            // ends the scan with count 0 and the complete flag set.
            Iterator it = getUndelIterator(clientId,start);
            // A break skips the for-update, so ct only counts records that were added to size.
            // Example: ids 101, 150 and 700 with maxMessageId 600 give ct 2, and lastMessageId
            // 150.
            for ( ;it != null && it.hasNext() && ct < maxReturn; ct++)
            {
                IPSEUndelMsg msg = (IPSEUndelMsg)it.next();     
                if (msg.getMessageId() > maxMessageId)
                {
                    break;
                }
                size += msg.getMessageSize();
                lastMessageId = msg.getMessageId();
            }
            // Reaching maxReturn sets the flag to false because more records in range may remain.
            // Example: maxReturn 3 with five records in range returns count 3 and false.
            if (ct < maxReturn)
            {
              return  new BrokerDatabase.CountSizeUpdateInfo(size,ct,true,lastMessageId);
            }
            return new BrokerDatabase.CountSizeUpdateInfo(size,ct,false,lastMessageId);
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        // Reached only when handlePSEException returns instead of throwing.
        return null;
    }

    /**
     * Finds the first message with this JMS id for which the client still has an undelivered
     * record, and copies that record's delivery fields. Returns null when the index lookup fails,
     * no message matches, or the client has no record for any matching message.
     */
    public BrokerDatabase.ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String JMSMessageID, long clientId) throws EDatabaseException, InterruptedIOException
    {
        if (getDebug())
        {
            debug("getClientInfofromJMSMessageIDTx starting; cid= " + clientId + ", jmsid= " + JMSMessageID);
        }
        checkUpdateLock();
        BrokerDatabase.ClientDeliveryInfo info = null;
        try
        {    
            IPSEUndelMsg undel = null;
            IndexIterator it = null;
            try
            {
                // Any exception while opening the JMS id index iterator is logged at debug level 1
                // and treated as no match.
                it = getRootMessages().getJMSIdIterator(JMSMessageID);
            } catch(Exception jex) 
            { 
                if (isDebugLevel1())
                {
                    debug("getClientInfofromJMSMessageIDTx: exception getting Iterator; JMSMessageID= " + JMSMessageID + " " + jex.toString(),jex);
                }
                return info;
            }

            long mid = 0;
            // Several messages can share one JMS id. The loop walks the index from that key and
            // returns as soon as it reaches a different key, so only entries with this exact id
            // are tested.
            while (it.hasNext())
            {
                it.advance();
                String key = (String)it.currentKey();
                if (!key.equals(JMSMessageID))
                {
                    return info;
                }
                IPSEMessage msg = (IPSEMessage)it.currentValue();
                mid = msg.getMessageId();
                undel = getUndel(clientId,mid);
                if (undel != null)
                {
                    break;
                }
            }
            if (undel != null)
           {
                info = new BrokerDatabase.ClientDeliveryInfo();
                info.cid = clientId;
                info.seqno = undel.getSequenceNumber();
                info.redelivered = undel.getRedelivery();
                info.expiration = undel.getExpiration();
                info.messageid = mid;
                info.timestamp = undel.getTimestamp();
                info.undelSubjectIds = undel.getUndelSubjectIds();
            }
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return info;
    }

    /**
     * Looks the message up directly by JMS id and returns the message's own sequence number, id,
     * size and timestamp, not any client's delivery data. A lookup exception is logged at debug
     * level 1 and treated like an absent message, which returns null.
     */
    public BrokerDatabase.MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID) throws EDatabaseException, InterruptedIOException
    {
        if (getDebug())
        {
            debug("getMgramInfoFromJMSMessageIDtx starting; jmsid= " + JMSMessageID);
        }
        checkUpdateLock();
        IPSEMessage msg = null;
        try
        {                
            try
            {
                msg = getRootMessages().get(JMSMessageID);
            } catch(Exception jex) 
            { 
                if (isDebugLevel1())
                {
                    debug("getMgramInfoFromJMSMessageIDtx: exception getting message; JMSMessageID= " + JMSMessageID + " " + jex.toString(),jex);
                }
                msg = null;        
            }
            if (msg == null)
            {
                return null;
            }
            long mid = msg.getMessageId();
            long seq = msg.getSequenceNumber();
            int size = msg.getMessageSize();
            Date timestamp = msg.getTimestamp();
            return new BrokerDatabase.MgramInfo(seq,mid,size,timestamp);
       }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return null;
    }

    /**
     * Collects the message id of every undelivered record of every client, under the serializable
     * read lock. Key and value are both the id, so a message pending for several clients appears
     * once.
     */
    public LongHashTable getAllUndelMessageIDs() throws EDatabaseException
    {
        boolean DEBUG = debugGetAllUndelMessageIDs();
        LongHashTable trackingNums = new LongHashTable();  
        acquireLock(m_opCtxRead);
        try
        {
            OSTreeSet allClients = getRootClients();
            Iterator clientIt = allClients.iterator();
            while (clientIt.hasNext())
            {
                IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs)clientIt.next();
                Iterator cmsgIt = cmsgs.getUndelIterator();
                while (cmsgIt.hasNext())
                {
                    IPSEUndelMsg msg = (IPSEUndelMsg)cmsgIt.next();
                    long mid = msg.getMessageId();
                    trackingNums.put(mid,new Long(mid));
                }
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
           releaseLock(m_opCtxRead);
        }
        return debugTrackingNums(DEBUG, trackingNums);
    }

    /**
     * Overwrites the redelivery flag, sequence number, remote and persistent flags and subject ids
     * of one existing record. If the client has no record for the message, the miss is only logged
     * at debug level 1 and nothing is created.
     */
    public void updateDeliveryInfoTx (long message_id, long client_id, boolean redelivered, long seqno, Date exp,java.util.Date timestamp,int size,boolean fromRemote,boolean persistent,Collection undelSubjectIds) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("updateDeliveryInfoTx starting; cid= " + client_id + " mid= " + message_id);
        }
        checkUpdateLock();
        try
        {               
            IPSEUndelMsg undel = getUndel(client_id, message_id);
            if (undel != null)
            {
                undel.setRedelivery(redelivered);
                undel.setSequenceNumber(seqno);
                undel.setFromRemote(fromRemote);
                undel.setPersistent(persistent);
                undel.setUndelSubjectIds(undelSubjectIds);
            }
            else
            {
                if (isDebugLevel1())
                {
                    debug("UpdateDeliveryInfo: cid/mid not found " + client_id + " " + message_id);
                }
            }
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
    }

    /**
     * A client with no record for this message raises EAssertFailure. That exception is not an
     * ObjectStoreException, so it leaves the method, and the read lock is still released in
     * finally.
     */
    public boolean getJmsRedelivered(long cid, long tracking) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getJmsRedelivered starting cid= " + cid + ", tracking= " + tracking);
        }
        boolean value = false;        
        acquireLock(m_opCtxRead);
        try {
            IPSEUndelMsg msg = getUndel(cid,tracking);
            if (msg == null)
            {
                throw new progress.message.util.EAssertFailure("Assertion failure: undelivered  record not found for CID:"+
                                  cid + ", TRK:"+tracking);
            }
            value = msg.getRedelivery();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
            // A handled store failure reports false for the redelivery flag.
            return false;
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return value;
    }

    /**
     * Drops every undelivered record of a client at once and returns how many there were; an
     * unknown client returns 0. The set is first taken out of the root collection and its count is
     * read, both before ObjectStore.destroy, so no lookup finds a destroyed object.
     */
    public int delUndelMsgsCidTx(long client_id) throws EDatabaseException
    {
        boolean DEBUG1 = isDebugLevel1();
        if (DEBUG1)
        {
            debug("delUndelMsgsCidTx(long client_id) starting; cid= " + client_id);
        }
        int deleted = 0;
        checkUpdateLock();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return 0;
            }
            OSTreeSet allClients = getRootClients();
            allClients.remove(cmsgs);
            deleted = cmsgs.getUndelCount();
            ObjectStore.destroy(cmsgs);
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        if (DEBUG1)
        {
            debug("delUndelMsgsCidTx(long client_id) completed; cid= " + client_id + " ctDeleted= " + deleted);
        }
        return deleted;
    }

    
    /**
     * Deletes records through the set's deleteUndelLE with the given message id and batch size,
     * and returns the count it reports. A client with no records returns 0.
     */
    public int delUndelMsgsCidTx(long client_id, long messageId, int batchSize) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("delUndelMsgsCidTx starting; cid= " + client_id + " trk= " + messageId);
        }
        checkUpdateLock();
        int ct = 0;
        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return 0;
            }
            ct = cmsgs.deleteUndelLE(messageId,batchSize);
            // A client set left empty is unlinked from the root and destroyed, so the next
            // getClientUndelMsgs for this client returns null and addUndelMsgTx will create a new
            // set.
            if (cmsgs.getUndelCount() == 0)
            {
                removeCmsgs(cmsgs);
            }
            else // msgs remain in the set
            {
                if (checkDebugFlags(64) && batchSize == 0)
                {
                    debug("delUndelMsgsCidTx;  completed Deletes; cid= " + client_id + " maxMsgId= " + messageId + " ctRemaining= " + cmsgs.getUndelCount());
                }
            }
        } catch(ObjectStoreException ose)
        {
            m_dbCtx.handlePSEException(ose);
        }
        if (DEBUG)
        {
            debug("delUndelMsgsCidTx completed; cid= " + client_id + " trk= " + messageId + " ctDeleted= " + ct);
        }
        return ct;
    }
    
    /**
     * Returns the recipient count stored on the message, or 0 when the message id is not in the
     * Messages root.
     */
    public int getMsgRefCount(long tracking) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getMsgRefCount starting; trk= " + tracking);
        }
        acquireLock(m_opCtxRead);
        int ct = 0;
        try {
            IPSEMessage msg = getRootMessages().get(tracking);
            if (msg != null)
            {
                ct = msg.getRecipientCount();
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return ct;
    }

    /**
     * Walks messages in id order from minTracking and returns the ids up to maxTracking that still
     * have at least one recipient, keyed and valued by the id itself.
     */
    public LongHashTable getMsgRefCount(long minTracking, long maxTracking) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getMsgRefCount starting; mintrk= " + minTracking + " maxTrk= " + maxTracking);
        }
        LongHashTable ids = new LongHashTable();
        acquireLock(m_opCtxRead);
        try {
            Iterator it = getRootMessages().getIterator(minTracking);
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long id = msg.getMessageId();
                if (id > maxTracking)
                {
                    return ids;
                }
                if (msg.hasRecipients())
                {
                    ids.put(id, new Long(id));
                }
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return ids;
    }

    /**
     * Builds a ClientDeliveryInfo for each recipient client listed on the message, from that
     * client's undelivered record, and keys the table by boxed client id. The result is empty when
     * the message is absent or has no recipient iterator. Runs under the serializable read lock.
     */
    public LongHashTable getUndelClientsByMsg(long tracking) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getUndelClientsByMsg starting; mid= " + tracking);
        }
        LongHashTable clients = new LongHashTable();
        acquireLock(m_opCtxRead);
        try {
            IPSEMessage msg = getRootMessages().get(tracking);
            Iterator itr = null;
            if (msg != null && (itr = msg.getRecipients())!= null)
            {
               long mid = msg.getMessageId();
               while (itr.hasNext())
               {  
                   Long cidL = (Long)itr.next();
                   long cid = cidL.longValue();
                   IPSEUndelMsg undel = getUndel(cid,mid);
                   BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();
                   info.cid = cid;
                   info.seqno = undel.getSequenceNumber();
                   info.redelivered = undel.getRedelivery();
                   info.messageid = mid;
                   info.expiration = undel.getExpiration();
                   info.timestamp = undel.getTimestamp();
                   info.size = undel.getMessageSize();
                   info.undelSubjectIds = undel.getUndelSubjectIds();
        	       clients.put(new Long(info.cid), info);
               }
        	}
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        } finally {
            releaseLock(m_opCtxRead);
        }
        return clients;
    }

    /**
     * Same result as getUndelClientsByMsg, but read inside the caller's standing transaction
     * instead of under a separate read lock.
     */
    public LongHashTable getUndelClientsByMsgTx(long tracking) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getUndelClientsByMsgTx starting; mid= " + tracking);
        }
        LongHashTable<BrokerDatabase.ClientDeliveryInfo> clients = new LongHashTable();
        checkUpdateLock();
        try {
            IPSEMessage msg = getRootMessages().get(tracking);
            Iterator itr = null;
            if (msg != null && (itr = msg.getRecipients())!= null)
            {
               long mid = msg.getMessageId();
               while (itr.hasNext())
               {  
                   Long cidL = (Long)itr.next();
                   long cid = cidL.longValue();
                   IPSEUndelMsg undel = getUndel(cid,mid);
                   BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();
                   info.cid = cid;
                   info.seqno = undel.getSequenceNumber();
                   info.redelivered = undel.getRedelivery();
                   info.messageid = mid;
                   info.expiration = undel.getExpiration();
                   info.timestamp = undel.getTimestamp();
                   info.size = undel.getMessageSize();
                   info.undelSubjectIds = undel.getUndelSubjectIds();
        	       clients.put(new Long(info.cid), info);
               }
        	}
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return clients;
    }

    /**
     * Returns up to count message ids in index order. The ids start just after messageId, or from
     * the beginning when messageId is negative. Example: messageId 10 and count 3 return the first
     * three ids from 11 upward.
     */
    public Vector getAllMessageIDs(long messageId, int count) throws EDatabaseException
    {
        Vector message_ids = new Vector(5, 10);
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("getAllMessageIDs: MessageId is: " + messageId);
        }
        acquireLock(m_opCtxRead);
        try {
            IndexIterator it = getRootMessages().getIterator(messageId >= 0 ? messageId+1 : -1);
            int i=0;
            while (it.hasNext())
            {
                it.advance();
                Long x = (Long)it.currentKey();
                message_ids.addElement(new Long(x.longValue()));
                i++;
                // i is tested only after it has been incremented, so a count of zero or less never
                // matches and every remaining id is returned.
                if (i == count)
                {
                    break;
                }
            }
            if (DEBUG)
            {
                debug("getAllMessageIDs; returning " + i + " messageIds");
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally {
            releaseLock(m_opCtxRead);
        }
        return message_ids;
    }

    /**
     * Examines up to count messages after messageId and returns the ids of those that have
     * expired, so fewer than count ids can come back. The clock is read once, which tests every
     * message in the batch against the same instant. A count of zero or less examines all
     * messages.
     */
    public Vector getExpMessageIDs(long messageId, int count) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getExpMessageIds starting; mid= " + messageId + ", count= " + count);
        }
        Vector ids = new Vector();
        acquireLock(m_opCtxRead);
        long currentTime = EpochClock.getTime();
        try {
            Iterator it = getRootMessages().getIterator( messageId >= 0 ? messageId+1 : -1);
            for (int ct=0; it.hasNext();)
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                if (msg.isExpired(currentTime))
                {
                    ids.addElement(new Long(msg.getMessageId()));
                }
                ct++;
                if (ct == count)
                {
                    break;
                }
            }
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return ids;
    }

    /**
     * Removes every client's undelivered record for one message through the shared helper, without
     * a listener, and returns how many were removed. The message record itself stays in the
     * Messages root.
     */
    public int delUndelMsgTrkTx(long tracking) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("delUndelMsgTrkTx: id= " + tracking);
        }
        int ct = 0;
        checkUpdateLock();
        try {
            IPSEMessage msg = getRootMessages().get(tracking);
            if (msg != null && msg.hasRecipients())
            {
                ct = delUndelMsgsForPSEMessage(msg,null);
                if (DEBUG)
                {
                    debug("delUndelMsgTrkTx; deleted undel message: mid= " + tracking + " ctUndelDeleted= " + ct);
                }
            }
        } catch(ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        return ct;
    }
    
    /**
     * Returns the message id kept in the Counters root, or null if handlePSEException returns
     * instead of throwing.
     */
    public Long getMaxIDFromCounters() throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getMaxIDFromCounters starting;");
        }
        Long result = null;
        acquireLock(m_opCtxRead);
        try {
            long max = getRootCounters().getMessageId();
            result = new Long(max);
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return result;
    }
    
    public Long getMaxValueInUndelMsgs() throws EDatabaseException
    {
        // Answers from the counters root rather than scanning the undelivered records.
        return getMaxIDFromCounters();
    }
    
    public int getMessageCount() throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getMessageCount starting;");
        }
        int ct = 0;
        acquireLock(m_opCtxRead);
        try {
            ct = getRootMessages().getCount();
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return ct;
    }
    
    /**
     * Returns the client's undelivered record count and total size; an unknown client gives the
     * defaults of a new SavedMsgStats.
     */
    public BrokerDatabase.SavedMsgStats getMessageCountAndSize(long client_id) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getMessageCountAndSize starting; cid= " + client_id);
        }
        BrokerDatabase.SavedMsgStats stats = new BrokerDatabase.SavedMsgStats();
        acquireLock(m_opCtxRead);
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs != null)
            {
                stats.count = cmsgs.getUndelCount();
                stats.size = cmsgs.getTotalSize();
            }
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return stats;
   }
    
    /**
     * Writes all three counters inside the caller's transaction. Nothing is committed here.
     */
    public void updateCountersTx (long seqno,long size,long messageId) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("updateCountersTx starting; seq= " + seqno + " size= " + size + " messageId= " + messageId);
        }
        checkUpdateLock();
        try
        {
            IPSECounters rootCounters  = getRootCounters();
            rootCounters.setSequenceNumber(seqno);
            rootCounters.setTopicDBSize(size);
            rootCounters.setMessageId(messageId);
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
    }

    /**
     * Same update as updateCountersTx, but it takes the update lock itself and commits before
     * releasing it, as the class contract requires for non-Tx writers.
     */
    public void updateCounters (long seqno, long size, long messageId) throws EDatabaseException
    {
        if (getDebug())
        {
            debug("updateCounters starting; seq= " + seqno + " size= " + size);
        }
        acquireLock(m_opCtxUpdate);
        try {
            IPSECounters rootCounters  = getRootCounters();
            rootCounters.setSequenceNumber(seqno);
            rootCounters.setTopicDBSize(size);
            rootCounters.setMessageId(messageId);
            commit();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally {
            releaseLock(m_opCtxUpdate);
        }
    }

    public long getSeqnoCounter() throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getSeqnoCounter starting;");
        }
        acquireLock(m_opCtxRead);
        long value = 0;
        try {
            value = getRootCounters().getSequenceNumber();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return value;
    }

    public long getTopicDBSize() throws EDatabaseException
    {
        if (getDebug())
        {
            debug("getTopicDBSize starting;");
        }
        acquireLock(m_opCtxRead);
        long size = 0;
        try {
            size = getRootCounters().getTopicDBSize();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
        return size;
    }

    /**
     * Serializes the message into a byte buffer and stores it in the Messages root with its id,
     * sequence number, tracked size, expiration, timestamp and JMS id. Returns the flag that
     * addMessage reports.
     */
    public boolean addMessageTx(IMgram message, long tracking, long sequence, Date timestamp,String JMSMessageID) throws EDatabaseException, java.io.IOException
    {
        if (getDebug())
        {
            debug("addMessageTx starting; trk= " + tracking + " seq= " + sequence);
        }
        checkUpdateLock();
        
        Date exp = null;
        // A message with a time-to-expire is stored with that expiration as a Date; any other
        // message gets a null expiration.
        if (message.isTTE())
        {
            exp = new Date(message.getTTE());
        }
        // The size stored with the message is the broker's tracked size, which can differ from the
        // number of bytes actually serialized.
        int msgSize = message.getBrokerHandle().getTrackedSize();
        ByteBufferOutputStream t = null;
        // Serialization holds the message's monitor, so other code that synchronizes on the same
        // message cannot run during it.
        synchronized (message)
        {
            int serializedSize = msgSize;
            // The buffer's starting capacity is serializedLength when a tracked size has been set;
            // otherwise the tracked size itself is used as the estimate.
            if (message.getBrokerHandle().isTrackedSizeSet())
            {
                serializedSize = message.serializedLength();
            }
            try {
                t = new ByteBufferOutputStream(serializedSize);
                MgramSerializer.getMgramSerializer().serialize(t, message, false);

            }
            catch (java.io.IOException e)
            {
                e.printStackTrace();
                // The IOException is printed and rethrown before any database write, so nothing is
                // stored for this message.
                throw e;
            }
            // At debug level 1, logs when the serialized bytes exceeded the capacity estimate.
            if (isDebugLevel1() && serializedSize < t.size())
            {
                debug("message.serializedLength()= " + msgSize + " ; written to Db " + t.size());
            }
         }
       
        boolean added = false;

        try {
            added = getRootMessages().addMessage(tracking,sequence,msgSize,exp,timestamp,JMSMessageID,t.getBuffer());
        } catch (ObjectStoreException ose)
        {
            m_dbCtx.handlePSEException(ose);
        }
        return added;
    }

    /**
     * Adds one undelivered record for a client and links it to the message's record. The client's
     * set is created and added to the root collection the first time that client gets a record.
     * Returns the flag from addUndel.
     */
    public boolean addUndelMsgTx(long cid, long tracking, long seqno, boolean redelivered,
                                 Date exp, java.util.Date timestamp,int size,
                                 boolean fromRemoteBroker, boolean persistent,
                                 Collection undelSubjectIds) throws EDatabaseException
    {
        boolean result = false;
        if (getDebug())
        {
            debug("addUndelMsgTx starting; trk= " + tracking + " seq= " + seqno);
        }
        checkUpdateLock();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);
            if (cmsgs == null)
            {
                cmsgs = new PSEClientUndelMsgs2(m_dbCtx.getDatabase(),cid);
                OSTreeSet clientStreams = getRootClients();
                clientStreams.add(cmsgs);
            }
            // The record's size comes from the message as stored, not from the size argument. A
            // difference between the two is logged at debug level 1.
            IPSEMessage msg = getRootMessages().getMessage(tracking,seqno,size,exp,timestamp);
            int msize = msg.getMessageSize();
            if (isDebugLevel1() && msize != size)
            {
                debug("addUndelMsgTx; sizeparam= " + size + " realSize= " + msize);
            }
            result = cmsgs.addUndel(tracking, seqno, msize,redelivered, exp,
                    fromRemoteBroker, persistent, undelSubjectIds,msg);
            
        } catch(ObjectStoreException ose)
        {
            m_dbCtx.handlePSEException(ose);
        }
        return result;
    }

    /**
     * Removes one subject id from a client's undelivered record. Returns false when the client or
     * record is unknown. Returns true when the record has no subject ids, or when the removal
     * leaves its set empty; in both cases the set is not written back. Otherwise the reduced set
     * is stored back on the record.
     */
    public boolean delUndelMsgSubjectCidTx(long client_id, long tracking, short subject_tracking) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) debug("delUndelMsgSubjectCidTx, client_id is "+client_id+" tracking is "+tracking+" subject_tracking is "+subject_tracking);
        boolean removed = false;
        checkUpdateLock();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return false;
            }
            IPSEUndelMsg undel = cmsgs.getUndelMsg(tracking);
            if (undel == null)
            {
               return false;
            }
            Collection undelSIds = undel.getUndelSubjectIds();
            if (undelSIds == null)
            {
                return true;
            }
            // The id is boxed as a Short to match the set's elements. An id that is not in the set
            // leaves the set unchanged.
            undelSIds.remove(new Short(subject_tracking));
            if (undelSIds.isEmpty())
            {
                return true;
            }
            undel.setUndelSubjectIds(undelSIds);
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        if (DEBUG) debug("delUndelMsgSubjectCidTx, client_id is "+client_id+" tracking is "+tracking+" subject_tracking is "+subject_tracking + " removed= " + removed);
        return false; 
    }
    
    /**
     * Scans a client's records in id order up to highestIndoubt and maps each subject id of every
     * redelivered record to a combined key. Example: a redelivered record with message id 1000 and
     * subject ids {1, 3} adds keys 1001 and 1003, both mapping to 1000. An unknown client yields
     * an empty table.
     */
    public LongHashTable retrieveSubjectAckMappingsTx(long client_id,long highestIndoubt) throws EDatabaseException
    {
        // Shares the logging helpers of getAllUndelMessageIDs, so this method's log lines carry
        // that name.
        boolean DEBUG = debugGetAllUndelMessageIDs();
        LongHashTable trackingNums = new LongHashTable();  
        checkUpdateLock();
        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return trackingNums;
            }
            Iterator cmsgIt = cmsgs.getUndelIterator();
            while (cmsgIt.hasNext())
            {
                IPSEUndelMsg msg = (IPSEUndelMsg)cmsgIt.next();

                // first limit iteration to msgs <= highestInDoubt.
                // next, filter for messages which are redeliveries AND have non-null subject
                // acknowledge numbers.
                if (msg.getMessageId() > highestIndoubt)
                {
                    // Stopping at the first larger id relies on the client's undelivered iterator
                    // returning records in ascending message id order.
                    break;
                }
                long mid = msg.getMessageId();
                boolean redel = msg.getRedelivery();
                if (! redel)
                {
                    continue;
                }
                HashSet sids = msg.getUndelSubjectIds();
                if (sids == null || sids.isEmpty())
                {
                    continue;
                }
                for (Iterator i = sids.iterator();i.hasNext();)
                {
                    trackingNums.put(mid+((Short)i.next()).shortValue(),new Long(mid));       
                }
            }
        }
        catch (ObjectStoreException e)
        {
            m_dbCtx.handlePSEException(e);
        }
        return debugTrackingNums(DEBUG, trackingNums);
    }
    /**
     * Logs the final table size when DEBUG is set and returns the table unchanged. It is shared by
     * getAllUndelMessageIDs and retrieveSubjectAckMappingsTx.
     */
    private LongHashTable debugTrackingNums(boolean DEBUG, LongHashTable trackingNums)
    {
        if (DEBUG)
        {
            debug("getAllUndelMessageIDs returning; count= " + trackingNums.size());
        }
        return trackingNums;
    }

    /**
     * Reads the debug flag once, logs the start line when it is set, and returns the flag for
     * reuse by the caller.
     */
    private boolean debugGetAllUndelMessageIDs()
    {
        boolean DEBUG = getDebug();
        if (DEBUG) debug("getAllUndelMessageIDs starting");
        return DEBUG;
    }

    /**
     * Deletes one client's record for one message and returns 1 if a record was removed, else 0.
     * The client's set is then destroyed if it has become empty. delUndelMsgsForPSEMessage calls
     * this once for each recipient.
     */
    public int delUndelMsgCidTrkTx (long client_id,long tracking) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) debug("delUndelMsgCidTrkTx, client_id is "+client_id+" tracking is "+tracking);
        
        int delcount = 0;
        checkUpdateLock();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return 0;
            }
            if(cmsgs.deleteUndel(tracking))
            {
                delcount = 1;
            }
            removeCMsgs(cmsgs);
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        if (DEBUG) debug("delUndelMsgCidTrkTx, client_id is "+client_id+" tracking is "+tracking + " delcount= " + delcount);
        return delcount;
    }

    /**
     * Restores a batch of a client's undelivered records, starting from the given position, under
     * the read lock. Cancellation is tested before any query work, and endDbWork and the lock
     * release run in finally even when InterruptedException is thrown. Returns null for an unknown
     * client.
     */
    public List restoreMsgs(IQueryCancelCheck cancel,
        long client_id,MsgRestorePos pos,int count,
        boolean returnMsgBodies,int maxBodySize) throws EDatabaseException, InterruptedIOException, InterruptedException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("restoreMsgs called: Client " + client_id + " tracking= " + pos.getMessageId() + " seq= " + pos.getSeqno() + " count= " + count);
        }
        
        List c = null;
        // The extra true argument is passed to acquireLock here and in the other cancellable
        // reads.
        acquireLock(m_opCtxRead,true);
        try
        {
            cancel.beginDbWork();
            if (cancel.cancelQuery())
            {
                if (checkDebugFlags(64))
                {
                    debug("restoreMsgs (IQueryCancelCheck); query cancelled; throwing InterruptedException " + Thread.currentThread().getName());
                }                
                throw new InterruptedException();
            }
            c = restoreMsgsInternal(cancel,client_id,pos.getMessageId(),pos.getSeqno(),count,returnMsgBodies,maxBodySize);
        }
        finally
        {
            cancel.endDbWork();
            releaseLock(m_opCtxRead);
        }
        int ct = retrieveCt(c);
        if (DEBUG) 
        {
            debug("restoreMsgs returning: Client " + client_id + " countReturned= " + ct);
        }
        return c;
    }

    /**
     * The same locking and cancellation pattern as restoreMsgs, but the iterator is chosen by
     * doRemoteOnly and two positions, one local and one remote.
     */
    public List restoreMsgsForSMODurable(IQueryCancelCheck cancel,
        long client_id,boolean doRemoteOnly,
        MsgRestorePos localPos, MsgRestorePos remotePos,
        int count,boolean returnMsgBodies,int maxBodySize) throws
            EDatabaseException, InterruptedIOException, InterruptedException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("restoreMsgsForSMODurable called: Client " +
                client_id +
                " doRemoteOnly: " + doRemoteOnly +
                " remoteTracking= " +
                remotePos.getMessageId() + " remoteSeq= " +
                remotePos.getSeqno() + " localTracking= " +
                localPos.getMessageId() + " localSeq= " +
                localPos.getSeqno() + " count= " + count);
        }
        acquireLock(m_opCtxRead,true);
        List c = null;
        try
        {
            cancel.beginDbWork();
            if (cancel.cancelQuery())
            {
                if (checkDebugFlags(64))
                {
                    debug("restoreMsgsForSMODurable (IQueryCancelCheck); querey canceled; throwing InterruptedException " + Thread.currentThread().getName());
                }
                throw new InterruptedException();
            }
            c = restoreMsgsInternalForSMODurable(cancel,client_id,doRemoteOnly,localPos.getMessageId(),localPos.getSeqno(),remotePos.getMessageId(),remotePos.getSeqno(),count,returnMsgBodies,maxBodySize);
        }
        finally
        {
            cancel.endDbWork();
            releaseLock(m_opCtxRead);
        }
        int ct = retrieveCt(c);
        if (DEBUG) 
        {
            debug("restoreMsgsForSMODurable returning: Client " + client_id + " countReturned= " + ct);
        }
        return c;
    }
    
    /**
     * Null-tolerant size, so the debug count works for the null that unknown clients produce.
     */
    private static int retrieveCt(List c)
    {
        int ct = 0;
        if (c != null)
        {
            ct = c.size();
        }
        return ct;
    }
    
    /**
     * Looks the client's set up by boxed client id in the root set's primary index; the result is
     * null when the client has no records.
     */
    private IPSEClientUndelMsgs getClientUndelMsgs(long cid)
    {
        Long key = new Long(cid);
        return (IPSEClientUndelMsgs) getRootClients().getFromPrimaryIndex(key);
    }

    /**
     * Root objects are fetched by derived name on every call rather than cached, so each lookup
     * uses the database of the current context.
     */
    private OSTreeSet getRootClients()
    {
        return (OSTreeSet) m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("ClientUndelMsgs"));
    }
   
    private IPSEMessages getRootMessages()
    {
        return (IPSEMessages)
        m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("Messages"));        
    }
    
    private IPSECounters getRootCounters()
    {
        return (IPSECounters)
        m_dbCtx.getDatabase().getRoot(m_pseDb.rootName("Counters"));        
    }
    
    /**
     * Returns null when either the client or that client's record for the message is absent.
     */
    private IPSEUndelMsg getUndel(long cid,long mid)
    {
        IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);
        if (cmsgs == null)
        {
            return null;
        }
        return cmsgs.getUndelMsg(mid);
    }
    
    /**
     * Returns null for an unknown client, so callers must test the iterator before using it.
     */
    private Iterator getUndelIterator(long cid,long mid)
    {
        Iterator it = null;
        IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(cid);
        if (cmsgs != null)
        {
            it = cmsgs.getUndelIterator(mid);
        }
        return it;
    }

    /**
     * Converts a client's undelivered records, from the restore iterator positioned at
     * tracking/seq, into DbUndelMsg objects until count is reached. An unknown client returns
     * null, while a known client with nothing left returns an empty list. Cancellation is tested
     * before the iterator is built and again before each record.
     */
    List restoreMsgsInternal(IQueryCancelCheck cancel,long client_id, long tracking,long seq, int count,boolean returnMsgBodies,int maxBodySize) throws EDatabaseException, InterruptedIOException,InterruptedException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("call into restoreMsgs, client_id is" + client_id + " tracking= " + tracking);
        }
        ArrayList result = new ArrayList();
        int i = 0;
        
        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return null;
            }
            checkIsCancelQuery(cancel);
            Iterator it = m_restoreQueries.getRestoreIterator(cmsgs,tracking, seq,true);
            
            long lastMid = -1;
            long lastSeq = -1;
            int bodySize = 0;
            while (it.hasNext())
            {
                checkIsCancelQuery(cancel);
                IPSEUndelMsg undel = (IPSEUndelMsg)it.next();
                
                // nonexpired messages in this set are expected in "tracking,seq" order
                long thisMid = undel.getMessageId();
                if (isDebugLevel1())
                {
                    // This check only logs at debug level 1; out-of-order records are still
                    // returned.
                    if (i > 0 && thisMid < lastMid)
                    {
                        debug("*********** restoreMsgs: Out of order thisMid= " + thisMid + " lastMid= " + lastMid
                            + " thisSeq= " + undel.getSequenceNumber() + " lastSeq= " + lastSeq + " restoreParms: tracking= " + tracking + " seq= " + seq + " nonexpired= true ");
                    }
                }
                lastMid = thisMid;
                lastSeq = undel.getSequenceNumber();
                IPSEMessage msg = undel.getMessage();
                IMgram mg = null;
                // Bodies are attached while the running total plus this record's size stays below
                // maxBodySize. Other records carry the message reference for a later fetch.
                // Example: maxBodySize 1000 and sizes 400, 500, 200, 50 attach the first two
                // (total 900), skip 200 (1100 is not below 1000), and still attach 50 (950). The
                // budget is not closed after the first miss.
                if (returnMsgBodies && bodySize + undel.getMessageSize() < maxBodySize)
                {
                    mg = msg.getMgram();
                    msg = null; // Message body is passed in via Mgram, uses no further
                    bodySize += undel.getMessageSize();
                }
                DbUndelMsg umsg = new DbUndelMsg(client_id,undel.getMessageId(),
                    undel.getSequenceNumber(),
                    undel.getMessageSize(),
                    undel.getRedelivery(),
                    undel.getExpiration(),
                    undel.getFromRemoteBroker(),
                    msg,undel.getUndelSubjectIds());
                umsg.setMgram(mg);
                result.add(umsg);
                i++;
                // Like getAllMessageIDs, a count of zero or less never matches here and returns
                // every remaining record.
                if (i == count)
                {
                    break;
                }
            }
            if (DEBUG)
            {
                // Casts to the prepared restore iterator type to read its skipped counter; this
                // happens only with debugging on.
                int sk = ((MsgRestoreQueries.RestoreIterator) it).skipped;
                if (sk > 0)
                {
                    debug("restoreMsgsInternal: client_id is" + client_id + " tracking= "+ tracking + " seq= "+seq+"count= "+count+ " it= " + it.getClass().getName() + " Returning " + i + " skipped " + sk);
                }
            }
        } catch(ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return result;
    }

    /**
     * Same conversion, body budget and cancellation checks as restoreMsgsInternal, using the
     * iterator built from doRemoteOnly and the local and remote positions. It also returns null
     * for an unknown client.
     */
    List restoreMsgsInternalForSMODurable(IQueryCancelCheck cancel,
                   long client_id, boolean doRemoteOnly,
                   long localTracking,long localSeq, long remoteTracking,
                   long remoteSeq, int count,boolean returnMsgBodies,int maxBodySize) throws EDatabaseException, InterruptedIOException, InterruptedException
    { 
        if (getDebug())
        {
            debug("call into restoreMsgs, client_id is" + client_id);
        }
        ArrayList result = new ArrayList();
        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return null;
            }
            checkIsCancelQuery(cancel);
            Iterator it = m_restoreQueries.getRestoreIteratorForSMODurable(cmsgs,
                doRemoteOnly,localTracking,localSeq,remoteTracking,remoteSeq);
              
            long lastMid = -1;
            long lastSeq = -1;
            int bodySize = 0;
            for (int i=0;it.hasNext(); )
            {
                checkIsCancelQuery(cancel);
                IPSEUndelMsg undel = (IPSEUndelMsg)it.next();
                // nonexpired messages in this set are expected in "tracking,seq" order
                long thisMid = undel.getMessageId();
                long thisSeq = undel.getSequenceNumber();
                if (isDebugLevel1())
                {
                    if (i > 0 && thisMid < lastMid)
                    {
                        debug("*********** restoreMsgsforSMO: Out of order thisMid= " + thisMid + " lastMid= " + lastMid
                           + " thisSeq= " + thisSeq + " lastSeq= " + lastSeq + " restoreParms: doRemoteOnly= " + doRemoteOnly + " localtracking= " + localTracking + " localseq= " + localSeq + " remotetracking= " + remoteTracking + " remoteseq= " + remoteSeq);
                    }
                }
                lastMid = thisMid;
                lastSeq = thisSeq;
                IPSEMessage msg = undel.getMessage();
                IMgram mg = null;
                if (returnMsgBodies && bodySize + undel.getMessageSize() < maxBodySize)
                {
                    mg = msg.getMgram();
                    msg = null; // Message body is passed in via Mgram, uses no further
                    bodySize += undel.getMessageSize();
                }
                DbUndelMsg umsg = new DbUndelMsg(client_id,undel.getMessageId(),
                    undel.getSequenceNumber(),
                    undel.getMessageSize(),
                    undel.getRedelivery(),
                    undel.getExpiration(),
                    undel.getFromRemoteBroker(),
                    msg,undel.getUndelSubjectIds());
                umsg.setMgram(mg);
                result.add(umsg);
                i++;
                if (i == count)
                {
                    break;
                }
            } // end iterator
        } catch(ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return result;
    }
       
    /**
     * Converts a cancellation request into InterruptedException so the restore loops stop between
     * records.
     */
    private void checkIsCancelQuery(IQueryCancelCheck cancel) throws InterruptedException
    {
        if (cancel.cancelQuery())
        {
            throw new InterruptedException();
        }
    }

    /**
     * Fetches the message body and, for a multi-subject message, attaches a subject filter for
     * this client built from the subject ids still undelivered to it. The body and the subject ids
     * are read under separate locks, one after the other. No filter is added when the client has
     * no record for the message.
     */
    public IMgram getOffloadedMgram(long tracking, long clientId) throws
            EDatabaseException, InterruptedIOException
    {
        boolean DEBUG = getDebug();
        IMgram m = retrieveMgram(DEBUG, tracking);
        if (m != null && m.hasSubject() && m.getSubject().isMultiSubject())
        {
            HashSet undelSubjects = getUndeliveredSubjects(clientId, tracking);
            if (undelSubjects != null)
            {
                m.getBrokerHandle().addSubjectFilter(clientId, new TrackedSubjectFilter(undelSubjects));
            }
        }
        return debugAndRetrieveIMgram(DEBUG, m, tracking);
    }

    /**
     * Returns the record's subject id set, or null when the client has no record for this message
     * or a store failure was handled.
     */
    private HashSet getUndeliveredSubjects(long clientId, long msgId) throws EDatabaseException
    {        
        if (getDebug())
        {
            debug("getUndeliveredSubjects starting cid= " + clientId + ", tracking= " + msgId);
        }
        acquireLock(m_opCtxRead);
        try {
            IPSEUndelMsg msg = getUndel(clientId,msgId);
            if (msg == null)
            {
                return null;
            }
            return msg.getUndelSubjectIds();
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
            return null;
        }
        finally
        {
            releaseLock(m_opCtxRead);
        }
    }

    /**
     * Reads the body under the uncommitted-read lock and returns null for an unknown id.
     */
    public IMgram getMgram(long message_id) throws EDatabaseException, InterruptedIOException
    {
        boolean DEBUG = getDebug();
        IMgram m = retrieveMgram(DEBUG, message_id);
        return debugAndRetrieveIMgram(DEBUG, m, message_id);
    }

    private IMgram retrieveMgram(boolean DEBUG, long message_id) throws EDatabaseException
    {
        if (DEBUG) debug("getMgram: MessageId is: " + message_id);
        IMgram m = null;
        // Bodies are read with the uncommitted-read context. getMgramInternal handles store
        // failures itself, so only the lock release needs a finally block.
        acquireLock(m_opCtxDirtyRead);
        try {
            m = getMgramInternal(message_id);
        }
        finally
        {
           releaseLock(m_opCtxDirtyRead);
        }
        return m;
    }

    private IMgram debugAndRetrieveIMgram(boolean DEBUG, IMgram m, long tracking)
    {
        if (DEBUG && m == null) debug("getMgram: MessageId is: " + tracking + " returning null");
        return m;
    }
    
    /**
     * Same lookup as getMgram, but inside the caller's standing transaction, with no separate
     * lock.
     */
    public IMgram getMgramTx(long message_id) throws EDatabaseException, InterruptedIOException
    {
        if (getDebug()) debug("getMgramTx: MessageId is: " + message_id);
        IMgram m = null;
        checkUpdateLock();
        m = getMgramInternal(message_id);
        return m;
    }

    /**
     * @param message_id
     * @return Mgram
     * @throws EDatabaseException
     */
    private IMgram getMgramInternal(long message_id) throws EDatabaseException
    {
        // Shared by the locked and the Tx body lookups; it takes no lock itself, so the caller
        // must already hold one.
        IMgram m = null;
        try {
            IPSEMessage msg = getRootMessages().get(message_id);
            if (msg != null)
            {
                m = msg.getMgram();
            }
        } catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return m;
    }

    /**
     * Loads the body from a message reference handed out earlier, for example by the restore
     * methods when a body fell outside the size budget. Cancellation is tested first. A reference
     * that is not an IPSEMessage raises EAssertFailure, and the lock and endDbWork are still
     * released in finally.
     */
    public IMgram getMgram(IQueryCancelCheck cancel,IDbRef ref) throws EDatabaseException, InterruptedException, InterruptedIOException
    {           
        boolean DEBUG1 = isDebugLevel1();
        IMgram mg = null;
        acquireLock(m_opCtxDirtyRead,true);
        long mid = -1;  
        try
        {
            cancel.beginDbWork();
            if (cancel.cancelQuery())
            {
                if (checkDebugFlags(64))
                {
                    debug("getMgram (IQueryCancelCheck, IdbRef); query canceled; throwing InterruptedException " + Thread.currentThread().getName());
                }                
                throw new InterruptedException();
            }
            if (!(ref instanceof IPSEMessage))
            {
                throw new EAssertFailure("getMgram (ref) -- unknown ref type " + ref.getClass().getName());
            }
            IPSEMessage msg = (IPSEMessage)ref;
            mg = msg.getMgram();
        } catch (ObjectStoreException ex)
        {
            if (DEBUG1)
            {
                ex.printStackTrace();
            }
            m_dbCtx.handlePSEException(ex);
        }
        finally
        {
            cancel.endDbWork();
            releaseLock(m_opCtxDirtyRead);
            
        }
        if (DEBUG1 && mg == null)
        {
           debug("*****************getMgram (dbref): returning null");
        }
        return mg;
    }
    
    /**
     * Tx form of the reference lookup, without cancellation; any reference type other than
     * IPSEMessage raises EAssertFailure.
     */
    public IMgram getMgramTx(IDbRef ref) throws EDatabaseException, InterruptedIOException
    {
        IMgram mg = null;
        checkUpdateLock();
        if (ref instanceof IPSEMessage)
        {
            IPSEMessage msg = (IPSEMessage)ref;
            
            if (getDebug())
            {
                debug("getMgramTx (ref) : MessageId is: " + msg.getMessageId());
            }
            try {
                mg = msg.getMgram();
            } catch (ObjectStoreException ex)
            {
                m_dbCtx.handlePSEException(ex);
            }
            return mg;            
        }
        throw new EAssertFailure("getMgramTx (ref) -- unknown ref type " + ref.getClass().getName());
    }

    /**
     * Sets the redelivery flag on one record and logs how many records were changed, either 0 or
     * 1.
     */
    public void updateRedeliveryTx(long message_id, long client_id,boolean redelivered) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG) debug("updateRedeliveryTx: Setting Redelivery_Flag for Client " + client_id + " MessageId is: " + message_id);
        checkUpdateLock();
        int ct = updateRedeliveryInternal(message_id,client_id,redelivered);
        if (DEBUG) debug("executed updateRedelivery, row count is: " + ct);
    }

    /**
     * @param message_id
     * @param client_id
     * @param redelivered
     */
    private int updateRedeliveryInternal(long message_id,long client_id,boolean redelivered) throws EDatabaseException
    { 
        // The result is 1 when the record existed and its flag was set, and 0 for an unknown
        // client or message.
        int result = 0;
        try
        {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null)
            {
                return 0;
            }
            IPSEUndelMsg undel = cmsgs.getUndelMsg(message_id);
            if (undel != null)
            {
                undel.setRedelivery(redelivered);
                result = 1;
            }
        } catch(ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return result;
    }

    /**
     * Walks messages from strt, where a negative value means the start, up to end, where -1 means
     * no limit, examining at most count of them. For each expired message with recipients it
     * deletes every client's undelivered record and tells the listener, but the messages
     * themselves stay stored. Returns the last id examined, or -1 if none.
     */
    public long expireUndelBatchTx(long strt,long end,int count,IDbUndelMsgDeleteListener listener) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("expireUndelBatchTx: strt= " + strt + "; end= " + end + "; count= " + count);
        }
        checkUpdateLock();
        long lastId = -1;
        try {
            Iterator it = getRootMessages().getIterator(strt >= 0 ? strt : -1);
            int i = 0;
            int numDeleted = 0;
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long currentId = msg.getMessageId();
                if (end > -1 && currentId > end)
                {
                    break;
                }
                // The clock is read again for every message, so a long batch can expire messages
                // that were still live when it began.
                if (msg.isExpired(EpochClock.getTime()) )
                {
                    if (msg.hasRecipients())
                    {
                        int deleted = delUndelMsgsForPSEMessage(msg,listener);
                        numDeleted += deleted;
                    }
                }
                lastId = currentId;
                i++;
                // A count of zero or less never matches, so the walk then runs until end or the
                // last message.
                if (i == count)
                {
                    break;
                }
            }
            if (DEBUG)
            {
                debug("expireUndelBatchTx; MsgsProcessed= " + i + "; undelMsgsDeleted= " + numDeleted + " lastIdProcessed= " + lastId);
            }
            return lastId;
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        return lastId;
    }
    
    /**
     * Delete expired and undeliverable messages, gathering up the number of messages examined and the last message id
     * examined. Stop after a set number of messages have been examined or the deleted size exceeds maxsize;
     * results are a three-element array. 
     * <li>Number of messages examined
     * <li>Last message id examined
     * <li>If non-zero, a requested quit was received
     * @param undelListener
     * @param msgListener
     */
    public long[] expireAndCleanMsgsBatchTx(long strt,long end,int count,long maxsize,IDbUndelMsgDeleteListener undelListener,IDbMsgDeleteListener msgListener) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("expireAndCleanMsgsBatchTx: strt= " + strt + "; end= " + end + "; count= " + count + " maxsize= " + maxsize);
        }
        checkUpdateLock();
        long[] result = new long[3];
        long lastId = -1;
        int i = 0;
        boolean quit = false;
        try {
            Iterator it = getRootMessages().getIterator(strt);
            int numUndelDeleted = 0;
            int numMsgDeleted = 0;
            long delSize = 0L;
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long currentId = msg.getMessageId();
                if (end > -1 && currentId > end)
                {
                    break;
                }
                boolean deleteMsg = msg.isExpired(EpochClock.getTime());
                
                // With the discardable-flow setting on, a live message is also removed when its
                // body reports it discardable; this loads the body of each such message.
                if (!deleteMsg && Config.FLOW_TO_DISK_DISCARDABLE)
                {
                    deleteMsg = msg.getMgram().isDiscardable();
                }
                if (deleteMsg && msg.hasRecipients())
                {
                    int numRecips = msg.getRecipientCount();
                    int deleted = delUndelMsgsForPSEMessage(msg,undelListener);
                    numUndelDeleted += deleted;
                    // A mismatch between deleted records and the recipient count is an assertion
                    // failure unless DBCLEANER_ASSERTION_RECOVERY is set. Under recovery a partial
                    // deletion is only logged, while a deletion of zero also clears the recipient
                    // list, so the message can be removed below in this same pass.
                    if (deleted != numRecips)
                    {
                        if (!SessionConfig.DBCLEANER_ASSERTION_RECOVERY)
                        {
                            throw new EAssertFailure("Msg " + currentId + " deleted != numRecips; numRecips= " + numRecips + " deleted= " + deleted);
                        }
                        else if (deleted > 0)
                        {
                            SessionConfig.logMessage("expireAndCleanMsgsBatchTx: Msg " + currentId + " deleted != numRecips; numRecips= " + numRecips + " deleted= " + deleted + " - attempting to recover (phase 1)",SessionConfig.WARNING);
                        }
                        else // deleted == 0
                        {
                            SessionConfig.logMessage("expireAndCleanMsgsBatchTx: Msg " + currentId + " deleted != numRecips; numRecips= " + numRecips + " deleted= " + deleted + " - attempting to recover (phase 2)",SessionConfig.WARNING);
                            msg.removeAllRecipients();
                        }
                    }
                }
                // Any message without recipients is removed here, expired or not. The JMS id entry
                // is removed first; if that throws, the message is left in place and the batch
                // stops.
                if (!msg.hasRecipients())
                {
                    try {
                        // remove message from JMSIdIndex
                        getRootMessages().removingMsg(msg);
                    } catch (Exception ex)
                    {
                        if (isDebugLevel1())
                        {
                            debug("Exception removing Message from JMSMessageId index; id= " + currentId + " jmsId= " + msg.getJMSMessageId(),ex);
                            ex.printStackTrace();
                        }
                        // stop this batch
                        quit = true;
                    }
                    if (! quit)
                    {
                        int msize = msg.getMessageSize();
                        // The message is dropped from the index and reported to the listener, with
                        // an id and size read beforehand, before ObjectStore.destroy frees it.
                        it.remove();    // remove from index
                        if (msgListener != null)
                        {
                            msgListener.onMsgDelete(currentId,msize);
                        }
                        ObjectStore.destroy(msg);
                        numMsgDeleted++;
                        delSize += msize;
                    }
                }
                lastId = currentId;
                i++;
                // The size limit is tested after the deletion, so a batch can overshoot maxsize by
                // one message. Example: maxsize 10000 and deleted sizes 6000 then 5000 stop the
                // batch at a total of 11000.
                if (delSize > maxsize || i == count || quit)
                {
                    break;
                }
            }
            if (DEBUG)
            {
                debug("expireAndCleanMsgsBatchTx; MsgsProcessed= " + i + "; undelMsgsDeleted= " + numUndelDeleted + "; MsgsDeleted= " + numMsgDeleted + "; delSize= " + delSize +
                    "; lastIdProcessed= " + lastId);
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        result[0] = i;
        result[1] = lastId;
        // The third result slot is 1 only when a JMS index removal failed; that message's id is
        // still reported as the last examined.
        if (quit)
        {
            result[2] = 1;
        }
        return result;
    }

    /**
     * Removes messages in the id range that have no recipients, reporting each to the listener
     * before destroying it, and returns the last id examined. The listener is called without a
     * null test, so one must be supplied.
     */
    public long cleanMsgsBatchTx(long strt, long end, int count,IDbMsgDeleteListener listener) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("cleanMsgsBatchTx: strt= " + strt + "; end= " + end + "; count= " + count);
        }
        checkUpdateLock();
        long lastId = -1;
        try {
            Iterator it = getRootMessages().getIterator(strt);
            int i = 0;
            int numDeleted = 0;
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long currentId = msg.getMessageId();
                if (end > -1 && currentId > end)
                {
                    break;
                }
                if (! msg.hasRecipients())
                {
                    int size = msg.getMessageSize();
                    getRootMessages().removingMsg(msg);
                    it.remove();    // remove from index
                    listener.onMsgDelete(currentId,size);
                    ObjectStore.destroy(msg);
                    numDeleted++;
                }
                lastId = currentId;
                i++;
                if (i == count)
                {
                    break;
                }
            }
            if (DEBUG)
            {
                debug("cleanMsgsBatchTx; MsgsProcessed= " + i + "; MsgsDeleted= " + numDeleted + " lastIdProcessed= " + lastId);
            }
            return lastId;
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        return lastId;
    }

    /**
     * Returns the stored size of the message, or 0 when the id is unknown.
     */
    public int getMessageSizeTx(long tracking) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("getMessageSizeTx: id= " + tracking);
        }
        checkUpdateLock();
        int size = 0;
        try {
            IPSEMessage msg = getRootMessages().get(tracking);
            if (msg != null)
            {
                size = msg.getMessageSize();
            }
        } catch(ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        if (DEBUG) debug("getMessageSizeTx returning: id= " + tracking + " size= " + size);
        return size;
    }
    
    /**
     * The Messages root decides whether the message is deleted; per its name, it deletes only when
     * no recipients remain. The result is true only if a deletion happened.
     */
    public boolean delMessageTx(long tracking) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("delMessageTx: id= " + tracking);
        }
        checkUpdateLock();
        boolean deleted = false;
        try {
            deleted = getRootMessages().deleteIfNoRecips(tracking);
            if (deleted && DEBUG)
            {
                debug("delMessageTx; deleted message: id= " + tracking);
            }
        } catch(ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        return deleted;
    }

    /**
     * Returns the ids, from minTracking up to maxTracking, of messages that are expired but still
     * have recipients, that is, ones whose undelivered records are still pending cleanup.
     */
    public Vector getUndelExpIdsBatch(long minTracking, long maxTracking) throws EDatabaseException
    {
        Vector result = new Vector(5, 10);
        acquireLock(m_opCtxRead);
        try {
            if (getDebug()) debug("call into getUndelExpIdsBatch, mintracking is"+minTracking+" maxTracking "+maxTracking);
            Iterator it = getRootMessages().getIterator(minTracking);
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long currentId = msg.getMessageId();
                if (currentId > maxTracking)
                {
                    break;
                }
                if (msg.isExpired(EpochClock.getTime()) && msg.hasRecipients())
                {
                    result.addElement(new Long(currentId));
                }
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally
        {
            releaseLock(m_opCtxRead);
        }
        return result;
    }

    /**
     * For each expired message in range that still has recipients, adds one association per
     * recipient client, built from that client's record, keyed by message id.
     */
    public BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(long minTracking, long maxTracking) throws EDatabaseException
    {
       if (getDebug()) debug("call into getUndelExpCIdsBatch, mintracking is" + minTracking+" maxTracking "+maxTracking);
        BrokerDatabase.MessageIDClientDeliveryInfo cdiResult = new BrokerDatabase.MessageIDClientDeliveryInfo();
        acquireLock(m_opCtxRead);
        try {
            Iterator it = getRootMessages().getIterator(minTracking);
            while (it.hasNext())
            {
                IPSEMessage msg = (IPSEMessage)it.next();
                long currentId = msg.getMessageId();
                if (currentId > maxTracking)
                {
                    break;
                }           
                if (msg.isExpired(EpochClock.getTime()) && msg.hasRecipients())
                {          
                    Iterator itr = msg.getRecipients();
                    while (itr.hasNext())
                    {
                        Long cidL = (Long)itr.next();
                        long cid = cidL.longValue();
                        IPSEUndelMsg undelmsg = getUndel(cid,currentId);
                        BrokerDatabase.ClientDeliveryInfo info = initInfo(cid, currentId, undelmsg);
                        cdiResult.addAssociation(new Long(currentId), info);
                    }
                }
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        } finally
        {
            releaseLock(m_opCtxRead);
        }
        return cdiResult;
    }
    
    /**
     * Lists the client id of every client set in the root. When there are no client sets the
     * result is null, not an empty Vector.
     */
    public Vector getAllUndelClients() throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        if (DEBUG)
        {
            debug("entering getAllUndelClients");
        }
        Vector allUndelClients = null;
        acquireLock(m_opCtxRead);
        try {
            OSTreeSet allClients = getRootClients();
            if (! allClients.isEmpty())
            {
                Iterator clientIt = allClients.iterator();
                allUndelClients = new Vector(allClients.size());
                
                while (clientIt.hasNext())
                {
                    IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs)clientIt.next();
                    allUndelClients.add(new Long(cmsgs.getClientId()));
                }
            }
        } catch (ObjectStoreException ose)
        {
            m_dbCtx.handlePSEException(ose);
        } 
        finally
        {
            releaseLock(m_opCtxRead);
        }
        if (DEBUG)
        {
            debug("returning from getAllUndelClients");
        }
        return allUndelClients;
    }
    // private helpers
    private int delUndelMsgsForPSEMessage(IPSEMessage msg,IDbUndelMsgDeleteListener undelListener) throws EDatabaseException
    {
        int numDeleted = 0;
        try
        {
            if (msg.hasRecipients())
            {
                long[] cids = msg.getRecipsArray();
                for (int i=0;i<cids.length;i++)
                {
                    int deleted = delUndelMsgCidTrkTx(cids[i], msg.getMessageId());
                    if (deleted > 0 && undelListener != null)
                    {
                        undelListener.onUndelMsgDelete(cids[i],msg.getMessageId(),msg.getMessageSize());
                    }
                    numDeleted += deleted;
                }
            }
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return numDeleted;
    }

    /**
     * Answers from the Messages root whether a message with this id is stored.
     */
    public boolean mgamExistsTx(long tracking) throws EDatabaseException, IOException
    {
        if (getDebug())
        {
            debug("mgamExistsTx " + tracking + " starting;");
        }
        boolean exists = false;
        checkUpdateLock();
        try
        {
            exists = getRootMessages().messageExists(tracking);
        }
        catch (ObjectStoreException ex)
        {
            m_dbCtx.handlePSEException(ex);
        }
        return exists;
    }
    
    /**
     * Collects delivery info for persistent undelivered records of messages from lotracking up to
     * hitracking. It estimates the payload as fixedSize per record plus 2 bytes per subject id,
     * and stops once that estimate reaches maxSize.
     */
    public List getSyncUndelMessagesTx(long lotracking,long hitracking,int fixedSize,int maxSize) throws EDatabaseException, InterruptedIOException
    {
        if (getDebug())
        {
            debug("getUndelMessagesTx starting; lotracking= " + lotracking + ", hitracking= " + hitracking + ", fixedSize= " + fixedSize + ", maxSize= " + maxSize);
        }
        checkUpdateLock();
        ArrayList al = new ArrayList();
        BrokerDatabase.MessageIDClientDeliveryInfo cdiResult = new BrokerDatabase.MessageIDClientDeliveryInfo();
        int size = 0;
        try {
            Iterator it = getRootMessages().getIterator(lotracking);
            while (it.hasNext()) 
            {
                // The limit is tested only before each message, so all recipients of the current
                // message are added even past maxSize. Example: fixedSize 100 and maxSize 250 with
                // one three-recipient message returns all three records, an estimate of 300.
                if (size >= maxSize)
                {
                    break;
                }
                IPSEMessage msg = (IPSEMessage) it.next();
                long currentId = msg.getMessageId();
                if (currentId > hitracking) 
                {
                    break;
                }
                if (msg.hasRecipients()) 
                {
                    Iterator itr = msg.getRecipients();
                    while (itr.hasNext()) 
                    {
                        Long cidL = (Long) itr.next();
                        long cid = cidL.longValue();
                        IPSEUndelMsg undelmsg = getUndel(cid, currentId);
                        // only persistent messages are returned
                        if (!undelmsg.getPersistent())
                        {
                            continue;
                        }
                        BrokerDatabase.ClientDeliveryInfo info = initInfo(cid, currentId, undelmsg);
                        info.fromRemote = undelmsg.getFromRemoteBroker();
                        info.persistent = undelmsg.getPersistent();
                        info.undelSubjectIds = undelmsg.getUndelSubjectIds();
                        size += fixedSize;
                        if (info.undelSubjectIds != null)
                        {
                            size += info.undelSubjectIds.size() * 2;
                        }
                        al.add(info);
                    }
                }
            }
        }
        catch (ObjectStoreException e) 
        {
            m_dbCtx.handlePSEException(e);
        }
        return al;
    }
    
    /**
     * Fills only the fields common to every caller; the remote flag, persistent flag and subject
     * ids keep their defaults unless the caller sets them.
     */
    private static BrokerDatabase.ClientDeliveryInfo initInfo(long cid, long currentId, IPSEUndelMsg undelmsg)
    {
        BrokerDatabase.ClientDeliveryInfo info = new BrokerDatabase.ClientDeliveryInfo();
        info.cid = cid;
        info.messageid = currentId;
        info.seqno = undelmsg.getSequenceNumber();
        info.redelivered = undelmsg.getRedelivery();
        info.size = undelmsg.getMessageSize();
        info.expiration = undelmsg.getExpiration();
        info.timestamp = undelmsg.getTimestamp();
        return info;
    }
    /**
     * Clears every message's recipient list, committing each time the number of changed records
     * reaches maxTxnSize and once more at the end. Example: with maxTxnSize 100, removals of 60
     * and then 50 reach 110, which commits and resets the counter to 0.
     */
    public int delAllUndelMsgs(int maxTxnSize) throws EDatabaseException
    {
        boolean DEBUG = getDebug();
        boolean DEBUG1 = isDebugLevel1();
        int uncommitedRecords = 0;
        if (DEBUG1)
        {
            debug("delAllUndelMsgs starting");
        }
        checkUpdateLock();
        try {
            Iterator iter = getRootMessages().getIterator();
            while (iter.hasNext()) {
                IPSEMessage msg = (IPSEMessage) iter.next();
                uncommitedRecords += msg.removeAllRecipients();
                
                if (uncommitedRecords >= maxTxnSize) {
                    commit();
                    uncommitedRecords = 0;
                }
            }
            if (uncommitedRecords > 0) {
                commit();
                uncommitedRecords = 0;
            }

            // Then empties the client sets, destroying each set that ends up empty. As soon as the
            // uncommitted count reaches maxTxnSize, the method returns that count without
            // committing those deletions.
            OSTreeSet allClients = getRootClients();
            for (Iterator it = allClients.iterator(); it.hasNext();) {
                IPSEClientUndelMsgs cmsgs = (IPSEClientUndelMsgs) it.next();
                if (DEBUG)
                {
                    debug("delAllUndelMsgs cid= " + cmsgs.getClientId() + " count = " + cmsgs.getUndelCount() + " size= " + cmsgs.getTotalSize());
                }
                uncommitedRecords += cmsgs.deleteUndelAllNoCleanup(maxTxnSize);
                if (cmsgs.getUndelCount() == 0) {
                    it.remove();
                    ObjectStore.destroy(cmsgs);
                }
                if (uncommitedRecords >= maxTxnSize) {
                    return uncommitedRecords;
                }
            }
        } catch (ObjectStoreException e) {
            m_dbCtx.handlePSEException(e);
        }
        if (DEBUG1)
        {
            debug("delAllUndelMsgs completed; deleted " + uncommitedRecords);
        }
        return uncommitedRecords;
    }

    /**
     * Deletes a client's records through deleteUndelLE and reports how many records and bytes
     * went. The totals are read before the delete and the remaining totals are subtracted
     * afterward. Example: 10 records totalling 5000 before and 4 totalling 2000 after give count 6
     * and size 3000.
     */
    public BrokerDatabase.SavedMsgStats trimUndelMsgsCidTx(long client_id,
            long messageId, int batchSize) throws EDatabaseException
    {
        if (getDebug()) debug("delUndelMsgsCidTx starting; cid= "+client_id);
        BrokerDatabase.SavedMsgStats stats = new BrokerDatabase.SavedMsgStats();
        checkUpdateLock();
        try {
            IPSEClientUndelMsgs cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null) {
                stats.count = 0;
                stats.size = 0;
                return stats;
            }
            stats.count = cmsgs.getUndelCount();
            stats.size = cmsgs.getTotalSize();
            cmsgs.deleteUndelLE(messageId, batchSize);
            removeCMsgs(cmsgs);

            // The set is looked up again rather than reusing the old reference, since removeCMsgs
            // may have destroyed it; a null then means everything was deleted and the full
            // starting totals are returned.
            cmsgs = getClientUndelMsgs(client_id);
            if (cmsgs == null) {
                return stats;
            }
            stats.count -= cmsgs.getUndelCount();
            stats.size -= cmsgs.getTotalSize();
        } catch (ObjectStoreException ex) {
            m_dbCtx.handlePSEException(ex);
        }
        return stats;
    }
    /**
     * Destroys the client's set only when it holds no records.
     */
    private void removeCMsgs(IPSEClientUndelMsgs cmsgs)
    {
        if (cmsgs.getUndelCount() == 0) {
            removeCmsgs(cmsgs);
        }
    }

    /**
     * Unconditionally unlinks the set from the root collection and destroys it.
     */
    private void removeCmsgs(IPSEClientUndelMsgs cmsgs) {
        OSTreeSet allClients = getRootClients();
        allClients.remove(cmsgs);
        ObjectStore.destroy(cmsgs);
    }
    
    /**
     * Finds a message id bound for trimming: records up to the returned id are those with a
     * timestamp at or before datetime. An unknown client, or one whose oldest record is newer,
     * gives -1. The search relies on timestamps not decreasing as message ids grow.
     */
    public long determineMaxMessageIdForTrimOpTx(long cid,long datetime) throws EDatabaseException
    {
        long maxMessageId = -1;
        long minMessageId = -1;
        
        long trimDate = datetime;
        long maxMessageDate = trimDate;
        long minMessageDate = trimDate;
        
        boolean DEBUG = getDebug();
        if (DEBUG) debug("determineMaxMessageIdForTrimOp starting; cid= " + cid + " datetime = " + trimDate);
        checkUpdateLock();
        try
        {
            IPSEClientUndelMsgs undelmsgs = getClientUndelMsgs(cid);
            if (undelmsgs == null)
            {
                return -1;
            }
            maxMessageId = undelmsgs.getMaxMessageId();
            IPSEUndelMsg msg = undelmsgs.getUndelMsg(maxMessageId);
        
            // first check to see if the user does not have any messages
            // who is after the trim date. If they don't, return the max
            // Id
            
            if (msg != null)
            {
                if (DEBUG)
                {
                    debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp checking max message for user" + 
                                  "\nmsg.id =  " + msg.getMessageId() + 
                                  "\nmsg.timestamp = " + msg.getTimestamp().getTime());
                }
                maxMessageDate = msg.getTimestamp().getTime();
                // When even the newest record is not after the trim date, all of the client's
                // records qualify and the highest id is returned directly.
                if (maxMessageDate <= trimDate)
                {
                    return maxMessageId;
                }
            }
            
            // next check to see if the user has ANY messages before the trim date.
            // if not, return -1
            Iterator lowermsgs = undelmsgs.getUndelIterator();
            if (lowermsgs.hasNext())
            {
                IPSEUndelMsg lowest = (IPSEUndelMsg)lowermsgs.next();
                if (lowest != null) 
                {
                    if (DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp checking low message for user" + 
                                          "\nmsg.id =  " + lowest.getMessageId() + 
                                          "\nmsg.timestamp = " + lowest.getTimestamp().getTime());
                    // When the oldest record is already after the trim date, no record qualifies.
                    if (lowest.getTimestamp().getTime() > trimDate)
                    {
                        return -1;
                    }
                    minMessageId = lowest.getMessageId();
                    minMessageDate = lowest.getTimestamp().getTime();
                }
            }
            
            // there is an intersection, so do a binary search
            while (minMessageId < maxMessageId)
            {
                // Binary search on ids between a record known to qualify (min) and one known not
                // to (max). The iterator returns the first record at or after the midpoint.
                // Example: ids 10, 20, 30, 40 with times 1, 2, 5, 9 and trim time 4 test 25
                // (finding 30, so max becomes 30), then 20 (min becomes 20), then 25 again
                // (finding max), which sets max to 29.
                long testMessageId = (maxMessageId+minMessageId)/2L;
                if (DEBUG)
                {
                    debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp \n" +
                                  "maxMessageId  =  " + maxMessageId +
                                  "\nminMessageId = " + minMessageId + 
                                  "\ntestMessageId = " + testMessageId );
                }
                Iterator testmsgs = undelmsgs.getUndelIterator(testMessageId);
                if (testmsgs.hasNext())
                {
                    IPSEUndelMsg testUndel = (IPSEUndelMsg)(testmsgs.next());
                    if (testUndel == null) 
                    {
                        if (DEBUG) debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp testMsg IS NULL");
                        break;
                    }
                    else
                    {
                        if (DEBUG)
                        {
                            debug("PubSubDBQImplPSE.determineMaxMessageIdForTrimOp \n" +
                                          "testMsg =  " + testUndel.getMessageId() + 
                                          "\ntestMsg time = " + testUndel.getTimestamp().getTime());
                        }
                        // Only when the midpoint equals min, for example min 20 and max 21, does
                        // the iterator land on min itself; max then drops to min.
                        if (testUndel.getMessageId() == minMessageId)
                        {
                            if (DEBUG) debug(" testMsg id = minMessageId, setting maxMessageId to that and ending search");
                            maxMessageId = minMessageId;
                            break;
                        }
                        else if (testUndel.getMessageId() != maxMessageId)
                        {
                            // we are going to reset min or max, so prepare for that.
                            if (testUndel.getTimestamp().getTime() <= trimDate)
                            {
                                if (DEBUG) debug(" " + testUndel.getTimestamp().getTime() + " is before ||== " + trimDate + " raising minid " );
                                minMessageId = testUndel.getMessageId();
                                minMessageDate = testUndel.getTimestamp().getTime();
                            }
                            else
                            {
                                if (DEBUG) debug(" " + testUndel.getTimestamp().getTime() + " is after " + trimDate + " lowering maxid ");
                                maxMessageId = testUndel.getMessageId();
                                maxMessageDate = testUndel.getTimestamp().getTime();
                            }
                        }
                        else if (testUndel.getMessageId() == maxMessageId)
                        {
                            if (DEBUG) debug(" testMsg id = maxMessageId, ending search");
                            // lower max message id by 1 and break
                            maxMessageId = maxMessageId - 1;
                            break;
                        }
                    }
                }
            }
            
            // The last step returns the id of the record at or after the bound when its timestamp
            // equals the trim date exactly. Otherwise the bound is returned, which need not be a
            // record id, as 29 in the example above.
            Iterator maxcheckmsgs = undelmsgs.getUndelIterator(maxMessageId);
            if (maxcheckmsgs.hasNext())
                        {
                IPSEUndelMsg maxcheck = (IPSEUndelMsg)maxcheckmsgs.next();
                if (maxcheck != null)
                {
                    if (DEBUG)
                    {
                        debug( "maxcheck for user" + 
                                      "\nmsg.id =  " + maxcheck.getMessageId() + 
                                      "\nmsg.timestamp = " + maxcheck.getTimestamp().getTime() +
                                      "\ntrim = " + trimDate);
                    }
                }
                if (maxcheck.getTimestamp().getTime() == trimDate)
                {
                    maxMessageId = maxcheck.getMessageId();
                    return maxMessageId;
                }
            }
            return maxMessageId;
        } catch (ObjectStoreException ose)
        {
            m_dbCtx.handlePSEException(ose);
        }
        return maxMessageId;
    }
}
