/*
 * Stores broker state in the catalog database through four query objects (registry,
 * point-to-point, publish/subscribe and routing), all built over one Db in the constructor, and
 * wraps their lock, commit and rollback calls for callers. Saving a topic message writes one
 * message row plus one undelivered mapping per receiving client, hands out the next in-memory
 * sequence number and raises the highest message id seen. Size changes collect in a pending delta;
 * a pub/sub commit writes it to the counters row and then folds it into the running topic store
 * total, which drives publisher blocking against the configured maximum. A background cleaner
 * thread expires undelivered mappings and deletes unreferenced message rows once enough
 * expirations or mapping deletions pile up, or once the store is over its size limit.
 */
package progress.message.broker;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import com.bradetec.security.pcs.CipherSuiteInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import progress.message.broker.durable.ECounterFrozenException;
import progress.message.broker.gs.GSVirtualClock;
import progress.message.broker.stats.LTotStatsObj;
import progress.message.client.EGeneralException;
import progress.message.db.DBFactory;
import progress.message.db.Db;
import progress.message.db.EDatabaseException;
import progress.message.dbq.DBQSetup;
import progress.message.dbq.IDbBatchMessageCleaner;
import progress.message.dbq.IDbMsgDeleteListener;
import progress.message.dbq.IDbUndelMsgDeleteListener;
import progress.message.dbq.IPtpDBQ;
import progress.message.dbq.IPubSubDBQ;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbq.IRegDBQ;
import progress.message.dbq.IRoutingDBQ;
import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.pse.pc.reg.PSEClient;
import progress.message.ft.IPubSubDbSyncSupport;
import progress.message.gr.RouteInfo;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.LongHashTable;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectFilter;
import progress.message.zclient.SessionConfig;

/**
 * Broker's interface to the catalog database.
 */

public final class BrokerDatabase extends DebugObject implements Runnable, IPubSubDbSyncSupport
{
    /**
     * enableMetrics registers a statistic under this identity, and that statistic reads
     * m_totalTopicDBSize each time it is sampled.
     */
    public static final IMetricIdentity BROKER_BYTES_TOPIC_DB_SIZE_METRIC  = MetricsFactory.createMetricIdentity(new String[]{"broker", "bytes", "TopicDBSize"});
    /**
     * Format strings for the debug output of expirePubSubMsgs and its log helpers; each takes a
     * count first and then a date or an elapsed time in seconds.
     */
    private static final String NUM_DELETED_MESSAGE = "expirePubSubMsgs(UndelMsgs) Deleted batch; NumDeleted= %s %s"; //$NON-NLS-1$
    private static final String NUM_DELETED_TIME = "expirePubSubMsgs(UndelMsgs): numDeleted: %s time(secs)= %s"; //$NON-NLS-1$
    private static final String INPUT_PARAMETER_MESSAGE = "expirePubSubMsgs(UndelMsgs): got list of expired MessageIds; size= %s time(secs)= %s"; //$NON-NLS-1$

    /**
     * Debug text logged by rollbackOnEOperationCancelled when a batch of expired mappings is
     * rolled back.
     */
    private static final String THE_BROKER_IS_SHUTTING_DOWN_MESSAGE = "The broker is shutting down and has logged information that cannot be altered.  Rolling back."; //$NON-NLS-1$ 
	private static String BROKER_BYTES_TOPIC_DB_SIZE_METRIC_UNITS = "bytes"; 
	/**
	 * Created lazily by enableMetrics and set back to null by disableMetrics; the constructor only
	 * reads it to log that the metric was already enabled.
	 */
	private static IStatistic m_totalTopicDBSizeStat = null;
    
    /*
     * Size of the in-memory allocations for messages offloaded by Flow To Disk.
     */
    public static final IMetricIdentity BROKER_BYTES_FTD_MEMORY_SIZE_METRIC = MetricsFactory.createMetricIdentity(new String[]{"broker", "bytes", "FlowToDiskMemorySize"});
    private static String BROKER_BYTES_FTD_MEMORY_SIZE_METRIC_UNITS = "bytes"; 
    /**
     * Same lifecycle as m_totalTopicDBSizeStat, but for the Flow To Disk memory metric.
     */
    private static IStatistic m_ftdMemorySizeStat = null;
    
	/**
	 * Committed running total, in bytes, of the topic store. Because it is static, every instance
	 * shares it. It changes only when updateTopicDBSizeStat folds the pending delta in after a
	 * commit or at startup. The size-limit checks and the TopicDBSize metric read this value.
	 */
	private static long m_totalTopicDBSize = 0;
    /**
     * Pending size delta since the last commit or rollback: positive for added rows and mappings,
     * negative for deleted ones. rollbackPubSubTran zeroes it, and updateTopicDBSizeStat moves it
     * into m_totalTopicDBSize.
     */
    private static long m_volatileTopicDBSize = 0;
    /**
     * Monitor guarding both size fields and m_clientsBlockedOnDbSpace; it stays held while blocked
     * publishers are released.
     */
    private static Object /*$GuardedBy("m_totalTopicDBSizeSyncObj")$*/ m_totalTopicDBSizeSyncObj = new Object();

    /**
     * Clients whose publishers were flow-controlled because the store was over its limit.
     * blockPublisherOnDbSpace adds each client once, and releaseAllPublishersBlockedOnDbSpace
     * empties the list by setting m_count to 0.
     */
    private FastVector      m_clientsBlockedOnDbSpace = null;

    //statistics section
    private StatsManager    m_statsMgr;
    /**
     * These timing statistics are created only when debugStatsEnabled is true and stay null
     * otherwise. Each one receives elapsed milliseconds multiplied by 1000.
     */
    private LTotStatsObj    m_statGetUndelivMsgsTime = null;
    private LTotStatsObj    m_statUpdateRedelivFlagTime = null;
    private LTotStatsObj    m_statGetMgramTime = null;
    private LTotStatsObj    m_statSaveMsgTime = null;
    private LTotStatsObj    m_statSaveUndelivMappingTime = null; 
    private LTotStatsObj    m_statCommitTime = null;
    private LTotStatsObj    m_statDelMsgTime = null;

    /**
     * Points to the most recently constructed instance; it is assigned early in the constructor.
     */
    private static volatile BrokerDatabase s_self;

    private IRegDBQ m_regDBQ;
    private IPtpDBQ m_ptpDBQ;
    private IPubSubDBQ m_pubSubDBQ;
    private IRoutingDBQ m_routingDBQ;

    /**
     * Started by the constructor before any query object is built on it.
     */
    private Db              m_Database = null;

    //publish and subscribe statistics
    private int             m_PeakMsgCount = 0;
    /**
     * Incremented once per saveMsg call, lowered by deletions in cleanPubSubMsgs, and replaced by
     * the database count in getMsgCount. m_PeakMsgCount keeps the highest value it has reached.
     */
    private int             m_CurrentMsgCount = 0;

    /**
     * Number of undelivered mappings deleted since the last cleaner start, guarded by this.
     * Reaching msgs_till_msg_cleanup triggers a cleaner run, and runCleaner zeroes it.
     */
    private int msgs_assoc_deleted = 0;
    private int msgs_till_msg_cleanup = 0;

    /**
     * Number of messages with a time-to-expire added since the last cleaner start. Reaching
     * exp_till_cleanup triggers a cleaner run.
     */
    private int exp_msg_added = 0;
    private int exp_till_cleanup = 0;
    
    /**
     * Last sequence number handed out. m_lastUpdatedSeqNo holds the value last written to the
     * counters row, so a commit can skip the write when nothing has changed.
     */
    private long                    m_sequenceNumber;
    private long                    m_lastUpdatedSeqNo;
    private long                    m_lastUpdatedMessageId;
    private long                    m_lastUpdatedQueueMessageId;
    /**
     * Guards m_maxAddedMessageId only; the queue counterpart is not guarded by it.
     */
    private Object 		    /*$GuardedBy("m_maxIdAddedSyncObj")$*/ m_maxIdAddedSyncObj = new Object();

    //store the max message id value that was used when the broker was started.
    private long                    m_StartupMaxSeqNoUsed;
    /**
     * Highest message id found at startup across the point-to-point maximum, the pub/sub counters
     * and the undelivered mappings. setFailoverInitialValues recomputes it from the live maxima.
     */
    private long		    m_StartupMaxIdUsed;
    // this holds the most current value of the max ID in use.
    private long                    m_maxAddedMessageId;
    /**
     * Point-to-point counterpart of m_maxAddedMessageId. setInitialValues seeds it with -1 when
     * the queue store reports no maximum.
     */
    private long                    m_maxAddedQueueMessageId;
    /**
     * Written by the cleaner thread as it deletes rows and read by saving threads in addMessage,
     * hence volatile. setInitialValues starts it at -1.
     */
    private volatile long           m_maxDeletedMessageId;

    /**
     * Ids of clients known to have a registry row, with each key mapped to itself. Its monitor
     * also guards m_volatileCRegDeletes.
     */
    private Hashtable  m_clientIdsInDb;
    /**
     * Client ids deleted in the current registry transaction. commitRegTran removes them from
     * m_clientIdsInDb, and rollbackRegTran discards them.
     */
    private Vector m_volatileCRegDeletes;
    private boolean 		debugStatsEnabled;
    private boolean DEBUG1;
    /**
     * Set when the pub/sub query object can run batch cleanup itself; the "UseOldCleaner" debug
     * state turns it back off.
     */
    private boolean		m_useDBQCleaner;

    /**
     * Stays false until startCleaner is called, and is false while a cleaner thread runs; this
     * keeps at most one run active. Guarded by this.
     */
    private boolean m_okToRunCleaner = false;
    /**
     * Set by the batch cleaner's mapping callback when a client tracker's counter is frozen,
     * because the callback cannot throw; it is checked after each batch.
     */
    private boolean m_cancelCleaner;

    /**
     * Used internally in {@link BrokerDatabase} to store broker information about a client.
     */
    public static class ClientAttributes
    {
        public String userId;
        public String appId;
        public long lastConnectedTime;
        public long cid;
        public byte[] csc;
        public boolean isInterbroker;
        
        /**
         * Rebuilds the client security context from the serialized bytes held in csc.
         */
        ClientSecurityContext unserializeCsc() throws IOException
        {
    		ByteBufferInputStream bis = new ByteBufferInputStream(csc);
    		return ClientSecurityContext.unserialize((InputStream) bis);
        }
        
        public String toString()
        {
        	return "ClientAttributes [cid:"+cid+",uid:"+userId+",aid:,IB:"+isInterbroker+",LastConnectedTime:"+lastConnectedTime+"]";
        }
    }

    /**
     * One undelivered mapping: a message held for one client, along with its delivery attributes.
     */
    public static final class ClientDeliveryInfo
    {
        public long cid;
        public boolean redelivered;
        public long seqno;
        public Date expiration;
        public Date timestamp;
        public long messageid;
        public int size;
        public boolean fromRemote;
        public boolean persistent;
        /**
         * Subject tracking values produced by the client's subject filter; null when no filter
         * applied.
         */
        public Collection/*<Short>*/ undelSubjectIds;

		/**
		 * Compares cid, redelivered, seqno, messageid, undelSubjectIds, timestamp and expiration,
		 * but not size, fromRemote or persistent. For the object fields, two nulls count as equal.
		 */
		public boolean equals(Object obj) 
		{
			if (obj == null || !(obj instanceof ClientDeliveryInfo))
			{
				return false;
			}	
			ClientDeliveryInfo c = (ClientDeliveryInfo) obj;
			if (this.cid != c.cid || this.redelivered != c.redelivered || this.seqno != c.seqno || this.messageid != c.messageid)
			{
				return false;
			}
			if (this.undelSubjectIds != null) 
			{
				if (!this.undelSubjectIds.equals(c.undelSubjectIds))
				{
					return false;
				}
			}
			else if (c.undelSubjectIds != null)
			{
				return false;
			}
			// If both timestamps are null, neither branch fires and the check falls through as
			// equal.
			if (this.timestamp != null && c.timestamp != null)
			{
				if (!this.timestamp.equals(c.timestamp))
				{
					return false;
				}
			}
			else if (this.timestamp == null && c.timestamp != null)
			{
				return false;
			}
			else if (this.timestamp != null && c.timestamp == null)
			{
				return false;
			}
			// Two null expirations decide the result as true. If this expiration is non-null and
			// the other is null, Date.equals(null) returns false on the last line.
			if (this.expiration == null && c.expiration == null)
			{
				return true;
			}
			else if (this.expiration == null)
			{
				return false;
			}
			return this.expiration.equals(c.expiration);
		}
		
		public int hashCode() 
		{
			// Hashes the same seven fields equals compares, so equal objects give equal hash
			// codes.
			return Objects.hash(cid, redelivered, seqno, messageid, undelSubjectIds, timestamp, expiration);
		}
    
        public String toString()
        {
         	return "ClientDeliveryInfo[CID:"+cid+", RDLV:"+redelivered+", mid:"+messageid+", sids:"+undelSubjectIds+"]";
        }
    }

    /**
     * Groups undelivered mappings by message id so that the expiry code can update the size
     * tracker and client context of every affected client.
     */
    public static final class MessageIDClientDeliveryInfo
    {
        /**
         * Keys are Long message ids; values are ArrayLists of ClientDeliveryInfo in insertion
         * order.
         */
        HashMap m_table; //Mappings are: messageid -> ArrayList of ClientDeliveryInfo

        public MessageIDClientDeliveryInfo()
        {
            m_table = new HashMap();
        }

        /**
         * Creates the list the first time an id appears. Adding the same info twice keeps both
         * entries.
         */
        public void addAssociation(Long message_id, ClientDeliveryInfo info)
        {
            ArrayList cdiList = (ArrayList)m_table.get(message_id);
            if (cdiList == null)
            {
                cdiList = new ArrayList();
                m_table.put(message_id, cdiList);
            }
            cdiList.add(info);
        }

        /**
         * Tells each mapped client's size tracker that the message was deleted, using that
         * mapping's size. Clients no longer registered are skipped but still counted, so the
         * result is the number of mappings for the id, or 0 when the id is absent. Example: three
         * mappings, one client gone, gives two tracker calls and a result of 3. A frozen counter
         * stops the loop with EOperationCancelled.
         */
        public int updateCCSizeInfo(Long message_id) throws EOperationCancelled
        {
            ArrayList cdiList = (ArrayList)m_table.get(message_id);
            if (cdiList == null)
            {
                return 0;
            }

            int size = cdiList.size();
            int result = 0;
            
            if (size > 0)
            {
                for(int count = 0; count < size; count++)
                {
                    ClientDeliveryInfo info = (ClientDeliveryInfo)cdiList.get(count);

                    long cid = info.cid;
                    int messageSize = info.size;                    
                    
                    ICCSizeTracker tracker = null;
                    try
                    {
                        // A client that is not registered leaves tracker null, so no size update
                        // is made for that mapping.
                        tracker = AgentRegistrar.getAgentRegistrar().getClient(cid).getCCSizeTracker();
                    }
                    catch(EClientNotRegistered e)
                    {
                    }

                    if (tracker != null)
                    {
                        try
                        {
                            tracker.messageDeleted(messageSize, info.messageid);
                        }
                        catch (progress.message.broker.durable.ECounterFrozenException e)
                        {
                            throw new EOperationCancelled();
                        }
                    }
                    
                    result++;
                }
            }

            return result;
            
        }

        /**
         * For every mapping, tells the still-registered client context to clear its record of the
         * expired message id. Unregistered clients are skipped.
         */
        public void expireCCMsgs()
        {
            AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();           

            Iterator it = m_table.keySet().iterator();
            while( it.hasNext()){
            	Long midL = (Long)it.next();
                ArrayList cdiList = (ArrayList)m_table.get(midL);
                if (cdiList == null){
                    continue;
                }
                Iterator cdiIt = cdiList.iterator();
                while(cdiIt.hasNext()){
                	
                    ClientDeliveryInfo info = (ClientDeliveryInfo)cdiIt.next();

                    long cid = info.cid;
                    
                    IClientContext cc = null;
                    try
                    {
                        cc = reg.getClient(cid);           
                    }
                    catch(EClientNotRegistered ecnr)
                    {
                    	continue;
                    }
                    cc.clearDbExpiredMsg(midL);
                }
            }
        }

        /**
         * Returns the message ids in HashMap iteration order, without sorting.
         */
        public Vector getMsgIds()
        {
            Vector vec = new Vector();           
            Iterator it = m_table.keySet().iterator();

            while( it.hasNext()){
                vec.addElement(it.next());          
            }
            return vec;
        }
    }

    /**
     * Used internally in {@link BrokerDatabase} to store broker information about a message.
     */
    public static final class MgramInfo
    {
        public long  m_messageId;
        public long  m_sequenceNumber;
        public int   m_size;
        public Date  m_timestamp;

        /**
         * The constructor takes the sequence number before the message id, which is the reverse of
         * the field declaration order.
         */
        public MgramInfo(long sequenceNumber,
                         long messageId,
                         int  size,
                         Date timestamp)
        {
            m_messageId = messageId;
            m_sequenceNumber = sequenceNumber;
            m_size = size;
            m_timestamp = timestamp;
        }
    }    

    /**
     * Used internally in {@link BrokerDatabase} to store broker information about a message.
     */
    public static final class CountSizeUpdateInfo
    {
        public int m_count;
        public long m_size;	
        public boolean m_allMessagesRestored;
        public long m_maxMessageID;

        /**
         * The arguments put size before count, unlike the field order.
         */
        public CountSizeUpdateInfo( long size, int count, boolean allMessagesRestored, long maxMessageId )
        {
            m_size = size;
            m_count = count;
            m_allMessagesRestored = allMessagesRestored;
            m_maxMessageID = maxMessageId;
        }
    }    

    /**
     * Static counters for one batch-cleaner run, shared with the delete callbacks.
     * cleanPubSubMsgsUsingDBQCleaner resets them at the start of each run, and checkStartCleaner
     * starts a run only while m_okToRunCleaner is true, which runCleaner clears until the run
     * finishes.
     */
    static final class DbCleanerInfo
    {
    	static long numUndelExpiredBatch = 0; // expired mappings deleted in the current batch
    	static long numUndelExpiredTotal = 0; 
    	static long numDeletedBatch = 0;
    	static long numDeletedTotal = 0;
    	static long numBatch = 0;
    	// list of expired message ids in current batch that need to be updated in the ccSizeTrackers
    	static Map<Long, Vector<Long>> expiredMsgs;
    	
    	/**
    	 * Updates {@link #numDeletedTotal} with {@link #numDeletedBatch} and {@link #numUndelExpiredTotal} with  {@link #numUndelExpiredBatch}
    	 * as well as updating {@link #numBatch}.  Resets {@link #numUndelExpiredBatch}, {@link #numDeletedBatch}
    	 */
    	static void endBatch()
    	{
    		// Example: a batch that deleted 4 rows and expired 6 mappings adds 4 and 6 to the
    		// totals and increments numBatch. After that, both batch counters are 0 and
    		// expiredMsgs is a new empty map.
    		numBatch++;
    		numDeletedTotal += numDeletedBatch;
    		numUndelExpiredTotal += numUndelExpiredBatch;
    		// The helper zeroes numDeletedBatch and replaces expiredMsgs, and its return value of
    		// 0 zeroes numUndelExpiredBatch.
    		numUndelExpiredBatch = resetBatchExpiredMsgsDeletedTotal();  
    	}
    	
    	/**
    	 * Reset all the inner fields to zero or empty
    	 */
    	static void reset()
    	{
    		numBatch = 0;
    		numUndelExpiredBatch = 0;
    		numUndelExpiredTotal = 0;
    		// The helper's return value of 0 clears numDeletedTotal; it also zeroes
    		// numDeletedBatch and installs a new map.
    		numDeletedTotal = resetBatchExpiredMsgsDeletedTotal();
    	}

    	/**
    	 * Reset batch info
    	 * 
    	 * @return zero
    	 */
    	private static long resetBatchExpiredMsgsDeletedTotal() {
    		numDeletedBatch = 0;
    		long numDeletedTotal = 0;
    		// Each batch gets a fresh map, so message ids from the previous batch are never
    		// applied a second time.
    		expiredMsgs = Collections.synchronizedMap( new HashMap<Long, Vector<Long>>());
    		return numDeletedTotal;
    	}
    }

    /**
     * Used internally in {@link BrokerDatabase} to store the count and size of saved messages.
     */
    public static class SavedMsgStats
    {
        public long size;
        public long count;
    }

    /**
     * Used internally in {@link BrokerDatabase} to store broker information about a Queue.
     */
    public static class QueueAttributes
    {
        public String name;
        public boolean exclusive;
        public boolean global;
        public int saveThreshold;
        public int retrieveThreshold;
        public int maxQSize;
        public boolean clustered;
    }

    /**
     * This constructor creates the local broker database that
     * stores subscription and messages that cannot be immediately delivered.
     *
     * @throws EGeneralException if an unexpected error occurs
     * @throws EDatabaseException if an database error occurs
     */
    BrokerDatabase() throws EGeneralException, EDatabaseException
    {
        // Builds the broker database from DBFactory and delegates to the Db-taking constructor.
        this(DBFactory.createBrokerDb());
    }
    
    /**
     * The steps run in this order: start the database, verify its tables and version, build the
     * four query objects, set the cleaner thresholds, pick the cleaner, create the statistics,
     * then read the counters in setInitialValues. Each later step depends on the earlier ones.
     */
    BrokerDatabase(Db db) throws EGeneralException, EDatabaseException
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "BrokerDatabase" : null); //$NON-NLS-1$
        // DEBUG1 turns on the verbose database and cleaner logging below; it is bit 0x40 of
        // debugFlags.
        DEBUG1 = (debugFlags & 0x40) > 0;
        
        if (DEBUG)
        {
            debug("in BrokerDatabase ctor"); //$NON-NLS-1$
        }

        // Assigned before any step that can throw, so it points to this instance even when
        // construction later fails.
        s_self = this;

        m_clientsBlockedOnDbSpace = new FastVector();
        m_clientIdsInDb = new Hashtable();
        m_volatileCRegDeletes = new Vector();
        
        m_Database = db;

        // The database has to be started before seemsConfigured, checkDBVersion and the query
        // setup can use it.
        m_Database.start();

        //
        // Validate that the database tables exist
        //
        if (!m_Database.seemsConfigured())
        {
            // Tables that are missing abort construction with a localized EDatabaseException.
            throw new EDatabaseException(prAccessor.getString("DB_TABLES_NOT_FOUND"));
        }

        m_Database.checkDBVersion();

        // All four query objects share the single Db, while each keeps its own lock, commit and
        // rollback.
        m_regDBQ = DBQSetup.initRegDBQ( m_Database );
        m_ptpDBQ = DBQSetup.initPtpDBQ( m_Database );
        m_pubSubDBQ = DBQSetup.initPubSubDBQ( m_Database );
        m_routingDBQ = DBQSetup.initRoutingDBQ( m_Database );
        
        if (m_Database.isRemoteDb())
        {
        	// Only a remote database gets the ping setup.
        	m_Database.initPingDatabase();
        }
        
        // How many message expirations and mapping deletions trigger a cleaner run.
        msgs_till_msg_cleanup = Config.DB_MSG_CLEAN_THRESHOLD;
        exp_till_cleanup = Config.EXP_MSG_CLEAN_THRESHOLD;
        
        if (DEBUG1) debug ("Db params:"); //$NON-NLS-1$
        if (DEBUG1) debug ("PS_DB_QUEUE_SIZE: "+Config.PS_DB_QUEUE_SIZE); //$NON-NLS-1$
        if (DEBUG1) debug ("DB_FORCE_SYNC: "+Config.DB_FORCE_SYNC); //$NON-NLS-1$
        if (DEBUG1) debug ("DB cleaner params"); //$NON-NLS-1$
        if (DEBUG1) debug("DB_MSG_CLEAN_THRESHOLD : "+Config.DB_MSG_CLEAN_THRESHOLD); //$NON-NLS-1$
        if (DEBUG1) debug("EXP_MSG_CLEAN_THRESHOLD : "+Config.EXP_MSG_CLEAN_THRESHOLD); //$NON-NLS-1$
        if (DEBUG1) debug("DB_COMMIT_BATCH_SIZE : "+Config.DB_COMMIT_BATCH_SIZE); //$NON-NLS-1$
        if (DEBUG1) debug("DB_CLEANUP_BATCH_SIZE: "+Config.DB_CLEANUP_BATCH_SIZE); //$NON-NLS-1$
        if (DEBUG1) debug ("Restore params"); //$NON-NLS-1$
        if (DEBUG1) debug ("THROTTLE_PUBS_DURING_RESTORE: "+Config.THROTTLE_PUBS_DURING_RESTORE); //$NON-NLS-1$
        if (DEBUG1) debug ("RESTORE_MSGS_COUNT: "+Config.RESTORE_MSGS_COUNT); //$NON-NLS-1$
        if (DEBUG1) debug ("RESTORE_MSGS_FC_COUNT: "+Config.RESTORE_MSGS_FC_COUNT); //$NON-NLS-1$
        
        if (DEBUG1) debug ("FlowToDisk params:"); //$NON-NLS-1$
        if (DEBUG1) debug("FLOW_TO_DISK: "+Config.FLOW_TO_DISK); //$NON-NLS-1$
        if (DEBUG1) debug("MAX_TOPIC_DB_SIZE: "+Config.MAX_TOPIC_DB_SIZE); //$NON-NLS-1$
        if (DEBUG1) debug("MAX_MAX_FTD_MEMORY_SIZE: "+Config.MAX_FTD_MEMORY_SIZE); //$NON-NLS-1$
        if (DEBUG1) debug("TOPIC_DB_SIZE_RESTART_THRESHOLD: "+Config.TOPIC_DB_SIZE_RESTART_THRESHOLD); //$NON-NLS-1$
        
        // The batch cleaner is used when the pub/sub query object implements
        // IDbBatchMessageCleaner; otherwise run falls back to cleanPubSubMsgs.
        if (m_pubSubDBQ instanceof IDbBatchMessageCleaner)
        {
        	m_useDBQCleaner = true;
            debug("Using DBQCleaner"); //$NON-NLS-1$
        }
        
        // The "UseOldCleaner" debug state forces the older per-id cleaner even when the batch
        // cleaner is available.
        if (DebugState.get("UseOldCleaner")) //$NON-NLS-1$
        {
        	m_useDBQCleaner = false;
            debug("Using OldCleaner"); //$NON-NLS-1$
        }
        
        // Requires a statistics manager to be present at this point, bit 2 of debugFlags, and
        // database statistics to be enabled. When the result is false, the stat fields stay null
        // and every timing helper skips them.
        debugStatsEnabled = ( m_statsMgr != null) && 
        (debugFlags & 2) > 0 &&
        StatsMetrics.areStatsEnabled(StatsMetrics.FACILITY_DATABASE);

        if( debugStatsEnabled == true )
        {
            // Each timing object is registered with the manager and also reports an average
            // statistic under the Avg name.
            m_statGetUndelivMsgsTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "GetUndeliveredMsgsTime", 1 ); //$NON-NLS-1$
            m_statGetUndelivMsgsTime.outputStatistic( "GetUndeliveredMsgsTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statGetUndelivMsgsTime );

            m_statUpdateRedelivFlagTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "UpdateRedeliveredFlagTime", 1 ); //$NON-NLS-1$
            m_statUpdateRedelivFlagTime.outputStatistic( "UpdateRedeliveredFlagTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statUpdateRedelivFlagTime );

            m_statGetMgramTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "GetMgramTime", 1 ); //$NON-NLS-1$
            m_statGetMgramTime.outputStatistic( "GetMgramTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statGetMgramTime );

            m_statSaveMsgTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "SaveMsgTime", 1 ); //$NON-NLS-1$
            m_statSaveMsgTime.outputStatistic( "SaveMsgTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statSaveMsgTime );

            m_statSaveUndelivMappingTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "SaveUndelivMappingTime", 1 ); //$NON-NLS-1$
            m_statSaveUndelivMappingTime.outputStatistic( "SaveUndelivMappingTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statSaveUndelivMappingTime );

            m_statCommitTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "CommitTime", 1 ); //$NON-NLS-1$
            m_statCommitTime.outputStatistic( "CommitTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statCommitTime );
            
            m_statDelMsgTime = new LTotStatsObj( StatsMetrics.FACILITY_DATABASE, "DeleteMappingTime", 1 ); //$NON-NLS-1$
            m_statDelMsgTime.outputStatistic( "DeleteMappingTimeAvg", 5 ); //$NON-NLS-1$
            m_statsMgr.registerStat( m_statDelMsgTime );
        }

        // Reads the id, sequence and size counters through the query objects just built, so it
        // must come after DBQ setup.
        setInitialValues();

        if (DEBUG1) debug ("in ctor m_sequenceNumber is: "+m_sequenceNumber); //$NON-NLS-1$
        if (DEBUG1) debug ("in ctor m_StartupMaxIdUsed is: "+m_StartupMaxIdUsed); //$NON-NLS-1$
        if (DEBUG1) debug ("in ctor m_maxAddedMessageId is: "+m_maxAddedMessageId); //$NON-NLS-1$
        
        // when the Broker starts set it up so the first time
        // we expire a mgram and delete an associated UndelMsg
        // we run the cleaner
        msgs_assoc_deleted = Config.DB_MSG_CLEAN_THRESHOLD;
        exp_msg_added = Config.EXP_MSG_CLEAN_THRESHOLD;
        // Only logs that a metric was enabled before this instance existed.
        if(Config.DEBUG){
            if (m_totalTopicDBSizeStat != null){
                BrokerComponent.getComponentContext().logMessage("BrokerDatabase: broker.bytes.TopicDBSize enabled at startup", Config.INFO); //$NON-NLS-1$
            }
            if (m_ftdMemorySizeStat != null){
                BrokerComponent.getComponentContext().logMessage("BrokerDatabase: broker.bytes.FlowToDiskMemorySize enabled at startup", Config.INFO); //$NON-NLS-1$
            }
        }
        if (DEBUG) debug("leaving BrokerDatabase ctor"); //$NON-NLS-1$
    }
    
    public IRegDBQ getIRegDBQ()
    {
    	return m_regDBQ;
    }
    
    public IPtpDBQ getIPtpDBQ()
    {
    	return m_ptpDBQ;
    }

    public IPubSubDBQ getIPubSubDBQ()
    {
    	return m_pubSubDBQ;
    }

    /**
     * Returns this, since the class itself implements the sync support interface; the other
     * getters expose the query objects built in the constructor.
     */
    public IPubSubDbSyncSupport getIPubSubDbSyncSupport()
    {
    	return this;
    }

    public IRoutingDBQ getIRoutingDBQ()
    {
    	return m_routingDBQ;
    }
    
    /**
     * This method saves a message that hasn't been delivered to the client,
     * together with its undelivered mappings for the client and the proxying clients.
     *
     * @param client_id the id of the client receving the message
     * @param proxyingClients the proxying clients that also receive the message, may be null
     * @param message the message to be saved
     * @param jms_redelivery true if the message is being delivered to a client
     * that crashed before commiting or reporting a failure for this message, false otherwise.
     * @param isReplicateable true if the msg is from producer using pub(BufferedPersistent, SyncRepl)
     * @param subjectFilters subject filters per client id, may be null
     */
    //-------------------------------------------------------------------------------
    // start of saveMsg section
    //-------------------------------------------------------------------------------
    void saveMsg(long client_id, FastVector proxyingClients, IMgram message, boolean jms_redelivery, boolean isReplicateable, LongHashTable subjectFilters)
    throws EDatabaseException, EOperationCancelled, IOException
    {
    	// This overload takes the tracking number from getGuarenteedTrackingNum, works out the
    	// remote-broker flag itself, and updates client size trackers for both the receiving
    	// client and the proxies.
    	if (DEBUG) 
    	{
            debug("call into saveMsg, client id is: "+client_id+" and message is "+ //$NON-NLS-1$ //$NON-NLS-2$
                message.getGuarenteedTrackingNum()); 
    	}
    	
    	long tracking = message.getGuarenteedTrackingNum();
    	
    	// The highest added id is raised before any write, so the cleaner's upper limit already
    	// covers this message.
    	updateMaxAddedMessageId(message.getGuarenteedTrackingNum()); 

    	String JMSMessageId = retrieveJMSMessageId(message);

        long start = System.currentTimeMillis();

        // One sequence number per saved message; every client mapping of this message shares it.
        long sequence = retrieveAndDebugGetSequenceNumber(message);

        boolean fromRemoteBroker = checkFromRemoteBroker(message);
        if (DEBUG)
        {
        	debug("fromRemoteBroker: " + fromRemoteBroker + ", isFromDB? " + message.getBrokerHandle().isFromDB());
        }

        // delivery timestamp..
        Date timestamp = getDbTimestamp(message);

        // The message row is written before any mapping that refers to it.
        addMessage(message, tracking, sequence, timestamp, JMSMessageId);

        //save the addMessage time
        start = addSaveMsgTimePassedSeconds(start);

        Date exp = retrieveExp(message);
        
        // The tracked size is read once and used for every mapping and tracker update of this
        // message.
        int size = message.getBrokerHandle().getTrackedSize();

        boolean addSuccess = addUndelMsgTx(message, client_id, tracking, sequence, jms_redelivery, exp, timestamp, 
        		size, fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(client_id, message.getSubject(), subjectFilters));

        // Both size arguments receive the same tracked size; the tracker is told whether the
        // mapping was actually written.
        addCCSizeTracker(addSuccess, client_id, tracking, message.getBrokerHandle().getTrackedSize(), size, message.getBrokerHandle().isFromDB());
        // Each mapping actually written adds a fixed 87 bytes to the pending size delta.
        updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
        // Proxying clients get their own mapping, with subject ids from their own filter, and a
        // proxy tracker update only when their mapping was written.
        if(proxyingClients != null){
            for(int i = 0; i < proxyingClients.m_count; i++){
                long clientId = ((IClientContext)proxyingClients.m_data[i]).getId();
                addSuccess = addUndelMsgTx(message, clientId, tracking, sequence,
                                           jms_redelivery, exp, timestamp, size, fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(clientId, message.getSubject(), subjectFilters));
                addProxyCCSizeTracker(addSuccess, clientId, tracking, size);
                updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
            }
        }
        // Counts the message once, however many clients were mapped, and records the mapping time.
        checkPeakMsgCount(start);
    }

    /**
     * Like the first overload, but clients arrive as UndelClientInfo and the caller supplies
     * fromRemoteBroker. No size tracker is updated and no client is skipped by deleted-id checks.
     */
    void saveMsg(long client_id, UndelClientInfo[] proxyingClients, IMgram message, boolean jms_redelivery,
    		     boolean fromRemoteBroker ,  boolean isReplicateable, LongHashTable subjectFilters)
    throws EDatabaseException, EOperationCancelled, IOException
    {
    	long tracking = message.getGuarenteedTrackingNum();
    	updateMaxAddedMessageId(message.getGuarenteedTrackingNum());
        
        String JMSMessageId = retrieveJMSMessageId(message);
        
        long start = System.currentTimeMillis();

        long sequence = retrieveAndDebugGetSequenceNumber(message);
        
        debugSequence(sequence);

        // delivery timestamp..
        Date timestamp = getDbTimestamp(message);

        addMessage(message, tracking, sequence, timestamp, JMSMessageId);

        //save the addMessage time
        start = addSaveMsgTimePassedSeconds(start);

        Date exp = retrieveExp(message);
        
        int size = message.getBrokerHandle().getTrackedSize();
        boolean addSuccess = addUndelMsgTx(message, client_id, tracking, sequence, 
                                           jms_redelivery, exp, timestamp, size, fromRemoteBroker, isReplicateable,
                                           retrieveUndelSubjectIds(client_id, message.getSubject(), subjectFilters));
        updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
        if(proxyingClients != null){
            for(int i = 0; i < proxyingClients.length; i++){
                long clientId = proxyingClients[i].m_cid;
                addSuccess = addUndelMsgTx(message, clientId, tracking, sequence, jms_redelivery, exp, timestamp, size,
                                           fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(clientId, message.getSubject(), subjectFilters));
                updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
            }
        }
        
        checkPeakMsgCount(start);
    }

	/**
	 * Takes the next sequence number and stamps it on the message handle, so later reads of the
	 * handle agree with what was written to the database.
	 */
	private long retrieveAndDebugGetSequenceNumber(IMgram message) throws EDatabaseException
	{
		long sequence =  getNextSequenceNumber();
        message.getBrokerHandle().setSequenceNumber(sequence);
        if (DEBUG) debug("message.getSequenceNumber() is: " + message.getBrokerHandle().getSequenceNumber()); //$NON-NLS-1$
		return sequence;
	}
        
    /**
     * This overload takes the tracking number from getDbTracking and handles several primary
     * clients. A client whose highest deleted id is at or above this message's id gets no mapping.
     */
    void saveMsg(FastVector        clients,
                 FastVector        proxyingClients,
                 IMgram            message,
                 boolean           jms_redelivery,
                 boolean           isReplicateable,
                 LongHashTable    subjectFilters
                 )
        throws EDatabaseException, IOException{

        // Logs the array reference of clients, not the individual ids.
        if (DEBUG) debug ("call into saveMsg, client ids are: " + clients.m_data + " and message is "+message.getBrokerHandle().getDbTracking());         //$NON-NLS-1$ //$NON-NLS-2$
        int i = 0;

        long trackingNum = message.getBrokerHandle().getDbTracking();
        updateMaxAddedMessageId(trackingNum);
        
        String JMSMessageId = retrieveJMSMessageId(message);

        long start = System.currentTimeMillis();

        long sequence =retrieveAndDebugMSquenceNumber(message);

        boolean fromRemoteBroker = checkFromRemoteBroker(message);
        if (DEBUG) debug("fromRemoteBroker: " + fromRemoteBroker); //$NON-NLS-1$
        
        Date timestamp = getDbTimestamp(message);

        addMessage(message, trackingNum, sequence, timestamp, JMSMessageId);

        //save the save message time
        start = addSaveMsgTimePassedSeconds(start);

        Date exp = retrieveExp(message);

        if(clients != null){
            for(i = 0; i < clients.m_count; i++){
                IClientContext cc = (IClientContext)clients.m_data[i];
                long cid = cc.getId();
                int size = message.getBrokerHandle().getTrackedSize();

                // Example: tracking 500 against a maxDeletedMsgId of 600 skips the mapping,
                // because that client has already deleted messages up to 600.
                if(trackingNum > cc.maxDeletedMsgId()){
                    boolean addSuccess = addUndelMsgTx(message, cid, trackingNum, sequence,
                                               jms_redelivery, exp, timestamp, size, fromRemoteBroker,
                                               isReplicateable, retrieveUndelSubjectIds(cid, message.getSubject(), subjectFilters));
                    addCCSizeTracker(addSuccess, cid, trackingNum,
                                     message.getBrokerHandle().getTrackedSize(), size, message.getBrokerHandle().isFromDB());
                    updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
                }
                else{
                    // A skipped primary client still informs its tracker with addSuccess false;
                    // addCCSizeTracker then calls messageRemoved unless the message came from the
                    // database.
                    addCCSizeTracker(false, cid, trackingNum, 
                    		message.getBrokerHandle().getTrackedSize(), size, message.getBrokerHandle().isFromDB());
                }
            }
        }

        if(proxyingClients != null){
            for(i = 0; i < proxyingClients.m_count; i++){
                IClientContext cc = (IClientContext)proxyingClients.m_data[i];
                long clientId = cc.getId();
                int size = message.getBrokerHandle().getTrackedSize();

                // A skipped proxying client gets no tracker call at all, unlike a skipped primary
                // client.
                if(trackingNum > cc.maxDeletedMsgId()){
                    boolean addSuccess = addUndelMsgTx(message, clientId, trackingNum, sequence, 
                                               jms_redelivery, exp, timestamp, size, fromRemoteBroker, isReplicateable, 
                                               retrieveUndelSubjectIds(clientId, message.getSubject(), subjectFilters));
                    
                    addProxyCCSizeTracker(addSuccess, clientId, trackingNum, size);
                    updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
                }
            }
        }
        checkPeakMsgCount(start);
    }

	/**
	 * The sender counts as a remote broker only when the interbroker hook is set and reports the
	 * sender as a neighbor; otherwise the result is false.
	 */
	private static boolean checkFromRemoteBroker(IMgram message)
	{
		boolean fromRemoteBroker = false;
        if( InterbrokerHook.isSet() ){
            fromRemoteBroker = InterbrokerHook.isNeighbor(message.getBrokerHandle().getSenderID());
        }
		return fromRemoteBroker;
	}
       
    /**
     * Several primary and proxying clients given as UndelClientInfo. Each one is mapped only when
     * the tracking number exceeds its m_maxDelMessageId, and no size tracker is touched.
     */
    void saveMsg(UndelClientInfo[] clients,
                 UndelClientInfo[] proxyingClients,
                 IMgram            message,
                 boolean           jms_redelivery,
                 boolean           fromRemoteBroker,
                 boolean           isReplicateable,
                 LongHashTable     subjectFilters
                 )
        throws EDatabaseException, IOException{


        int i = 0;

        long trackingNum = message.getGuarenteedTrackingNum();

        updateMaxAddedMessageId(trackingNum);

        String JMSMessageId = retrieveJMSMessageId(message);

        long start = System.currentTimeMillis();

        long sequence = retrieveAndDebugMSquenceNumber(message);

        debugSequence(sequence);

        // delivery timestamp..
        Date timestamp = getDbTimestamp(message);

        addMessage(message, trackingNum, sequence, timestamp, JMSMessageId);

        //save add message time
        start = addSaveMsgTimePassedSeconds(start);

        Date exp = retrieveExp(message);

        if(clients != null){
            for(i = 0; i < clients.length; i++){
                long cid = clients[i].m_cid;
                int size = message.getBrokerHandle().getTrackedSize();
                
                long maxDeletedMsgId = clients[i].m_maxDelMessageId;

                if(trackingNum > maxDeletedMsgId){
                    boolean addSuccess = addUndelMsgTx(message, cid, trackingNum, sequence, jms_redelivery, exp, timestamp,
                    		               size, fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(cid, message.getSubject(), subjectFilters));
                    updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
                }
            }
        }

        if(proxyingClients != null){
            for(i = 0; i < proxyingClients.length; i++){
                long clientId = proxyingClients[i].m_cid;
                int size = message.getBrokerHandle().getTrackedSize();

                if(trackingNum > proxyingClients[i].m_maxDelMessageId){
                    boolean addSuccess = addUndelMsgTx(message, clientId, trackingNum, sequence, jms_redelivery, exp, timestamp, size, 
                                               fromRemoteBroker, isReplicateable, retrieveUndelSubjectIds(clientId, message.getSubject(), subjectFilters));
                    updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
                }
            }
        }
        checkPeakMsgCount(start);
    }

	/**
	 * Same work as retrieveAndDebugGetSequenceNumber, differing only in the debug text.
	 */
	private long retrieveAndDebugMSquenceNumber(IMgram message) throws EDatabaseException
	{
		long sequence = getNextSequenceNumber();

        message.getBrokerHandle().setSequenceNumber(sequence);

        if (DEBUG) debug("message.m_sequenceNumber is: " + message.getBrokerHandle().getSequenceNumber()); //$NON-NLS-1$
		return sequence;
	}


	/**
	 * A JMS message id is extracted only for a non-null subject that is not a system subject;
	 * otherwise the stored id is null.
	 */
	private static String retrieveJMSMessageId(IMgram message)
	{
        String JMSMessageId = null;
        if(message.getSubject() != null && !SessionConfig.isSystemSubject(message.getSubject()))
        {
            JMSMessageId = Envelope.getMessageID(message);
        }
		return JMSMessageId;
	}

	/**
	 * The expiration date comes from the message's time-to-expire when it has one; otherwise it is
	 * null and the mapping carries no expiry.
	 */
	private static Date retrieveExp(IMgram message)
	{
		Date exp = null;
        if(message.isTTE()){
            exp = new Date(message.getTTE());
        }
		return exp;
	}

	/**
	 * Records the time since start as save time and returns the current time, so the next measured
	 * interval begins here.
	 */
	private long addSaveMsgTimePassedSeconds(long start)
	{
		populateElapsedTime(m_statSaveMsgTime, start);
        return System.currentTimeMillis();
	}

	/**
	 * Records the mapping-save interval, then raises the peak whenever the incremented current
	 * count exceeds it.
	 */
	private void checkPeakMsgCount(long start)
	{
		populateElapsedTime(m_statSaveUndelivMappingTime, start);
        m_CurrentMsgCount++;
        if (m_CurrentMsgCount > m_PeakMsgCount){
             m_PeakMsgCount = m_CurrentMsgCount;
        }
	}

	private void debugSequence(long sequence)
	{
		if (DEBUG) debug("sequence is: " + sequence); //$NON-NLS-1$
	}

    /**
     * Returns null when no filter table is given or the client has no filter, so the mapping
     * stores no subject ids.
     */
    static final Collection retrieveUndelSubjectIds(long cid, ISubject s, LongHashTable subjectFilters)
    {
        Collection undelSubjectIds = null;
        if (subjectFilters != null)
        {
            ISubjectFilter filter = (ISubjectFilter)subjectFilters.get(cid);
            if (filter != null)
            {
                undelSubjectIds = filter.filterTrackingNums(s);
            }
        }    
        return undelSubjectIds;
    }
    
    /**
     * A client id paired with the highest message id already deleted for it; saveMsg writes a
     * mapping only for ids above that value.
     */
    public static final class UndelClientInfo
    {
        public long m_cid;
        public long m_maxDelMessageId;
    }
    
    /**
     * With a registered tracker there are three outcomes: a written mapping calls messageSaved; an
     * unwritten mapping of a message loaded from the database changes nothing; any other unwritten
     * mapping calls messageRemoved(1, oldSize). A frozen counter becomes EOperationCancelled.
     */
    private void addCCSizeTracker(boolean addSuccess, long cid, long tracking,
    							  int oldSize, int newSize, boolean isMsgFromDB) throws EOperationCancelled
    {
    	ICCSizeTracker tracker = null;
        try
        {
            tracker = AgentRegistrar.getAgentRegistrar().getClient(cid).getCCSizeTracker();
        }
        catch(EClientNotRegistered registered){
        	// proceed as if tracker is null and leave tracker null
        }

        if (tracker != null)
        {
        	if (addSuccess)
        	{
        		try 
        		{
    				tracker.messageSaved(oldSize, newSize, tracking);
    			}
    			catch (ECounterFrozenException e) 
    			{
    				throw new EOperationCancelled();
    			}
        	}
        	else if (isMsgFromDB)
        	{
        		if (DEBUG)
        		{
					debug("undelMsg is from DB, skip tracker.messageRemoved");
				}
        	}
        	else
        	{
        		tracker.messageRemoved(1, oldSize);
        	}
        }
    }

    /**
     * Only a written mapping updates a registered proxy's tracker; a mapping that was not written
     * leaves the tracker unchanged.
     */
    private void addProxyCCSizeTracker(boolean addSuccess, long cid, long tracking,
    									 int size) throws EOperationCancelled
    {
    	ICCSizeTracker tracker = null;
        try
        {
            tracker = AgentRegistrar.getAgentRegistrar().getClient(cid).getCCSizeTracker();
        }
        catch(EClientNotRegistered registered){
            // proceed as if tracker is null and leave tracker null
        }
        
        if (tracker != null && addSuccess)
        {
            try
            {
                tracker.messageProxySaved(size, tracking);
            }
            catch (progress.message.broker.durable.ECounterFrozenException e)
            {
                throw new EOperationCancelled();
            }
        }
    }

    /**
     * Adds a single entry to the undelivered headers table.
     */
    void addUndeliveredHeader(long           cid,
                              long           tracking,
                              long           seqno,
                              boolean        redelivered,
                              Date           exp,
                              Date           timestamp,
                              int            size,
                              boolean        fromRemote,
                              boolean        replicateable,
                              Collection undelSubjectIds
                             )
        throws EDatabaseException
    {
        // Writes the mapping directly, without the header-saved check that addUndelMsgTx performs.
        boolean addSuccess = m_pubSubDBQ.addUndelMsgTx(cid, tracking, seqno, redelivered, exp, timestamp,
                                           size, fromRemote, replicateable, undelSubjectIds);
        updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
    }

    /**
     * Returns false without a database call when the message handle says the header for this
     * client is already saved, so the size delta and tracker are not counted twice. saveMsg passes
     * isReplicateable as the persistent argument.
     */
    private final boolean addUndelMsgTx(IMgram msg, long cid, long tracking, long seqno, boolean redelivered,
            Date exp, Date timestamp, int size, boolean fromRemoteBroker,
            boolean persistent, Collection undelSubjectIds) throws EDatabaseException
    {
    	boolean wasHeaderSaved;
    	wasHeaderSaved = msg.getBrokerHandle().isMsgHeaderSaved(cid);
        if (wasHeaderSaved)
            return false;
        
        return m_pubSubDBQ.addUndelMsgTx(cid, tracking, seqno, redelivered, exp, timestamp, size, 
                fromRemoteBroker, persistent, undelSubjectIds);
    }
    //-------------------------------------------------------------------------------
    // END of saveMsg section
    //-------------------------------------------------------------------------------

    /**
     * This method adds a new message, but does not associate any clients
     * with it. It may, therefore only be retrieved directly given it's id...
     */
    void addMessage(IMgram message, long tracking, long sequence, Date timestamp, String JMSMessageID)
        throws EDatabaseException, IOException{

        // Every message with a time-to-expire counts toward the expiry cleanup threshold, even
        // when its row is not rewritten below.
        if(message.isTTE()){
            expireMsgCounter();
        }
        
        boolean wasDBSaved = message.getBrokerHandle().wasDBSaved();
        
        // The row is written when it was never saved, or when it was saved but the cleaner has
        // since deleted rows up to or beyond this id. Otherwise the existing row is reused.
        if (!wasDBSaved || (wasDBSaved && tracking <= m_maxDeletedMessageId)) 
        {
        	boolean addSuccess = m_pubSubDBQ.addMessageTx(message, tracking, sequence, timestamp, JMSMessageID);
        	// Marks the handle as saved even when the query object reports no new row, so the next
        	// saveMsg for this message skips the write.
        	message.getBrokerHandle().setDBSaved(true);
        	updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess, message);
        }
    }

    /**
     * Starts a reg db transaction. This method always throws a 
     * <code>EDatabaseException</code> if it cannot be completed.
     */
    public void beginRegDBTran() throws EDatabaseException
    {
        // Registry lock and transaction calls go straight to the registry query object; the caller
        // must pair begin and release.
        m_regDBQ.acquireLock();
    }
    
    /**
     * Releases a reg db transaction. After this call the caller shall not try
     * to do any updates in the database given in the parameter.
     */
    public void releaseRegDBTran()
    {
        m_regDBQ.releaseLock();
    }

    /**
     *
     * This method commits a transaction.  Throws <code>EDatabaseException</code>
     * if errors occur.
     *
     * @param clearAllCids if true then clear m_clientIdsInDb after doing the commit
     */
    private void commitRegTran(boolean clearAllCids) throws EDatabaseException
    {

        // Commit comes first: if it throws, the pending deletes remain queued for rollbackRegTran
        // to discard.
        m_regDBQ.commit();

        //after commit clean up m_clientIdsInDb
        synchronized(m_clientIdsInDb)
        {
        	// When everything is cleared, pending deletes become moot, so both collections are
        	// emptied together.
        	if (clearAllCids)
        	{
        		m_volatileCRegDeletes.clear();
        		m_clientIdsInDb.clear();
        		if (DEBUG1) debug("commitRegTran;  deleted all from m_clientIdsInDb"); //$NON-NLS-1$
        	}
        	else if (!m_volatileCRegDeletes.isEmpty())
        	{
        		// Only after a successful commit are deleted client ids removed from the
        		// known-client set.
        		if (DEBUG1) debug("commitRegTran;  deleted from m_clientIdsInDb; count= "+m_volatileCRegDeletes.size()); //$NON-NLS-1$
        		
        		Iterator it = m_volatileCRegDeletes.iterator();
        		while (it.hasNext()){
        			Long lid = (Long)it.next();
        			m_clientIdsInDb.remove(lid);
        		}

        		m_volatileCRegDeletes.clear();
        	}
        }
    }
    
    /**
     * This method commits a transaction. Throws <code>EDatabaseException</code>
     * if errors occur.
     */
    public void commitRegTran() throws EDatabaseException
    {
    	commitRegTran(false);
    }

    /**
     * This method aborts a transaction. Throws <code>EDatabaseException</code>
     * if errors occur.
     */
    public void rollbackRegTran() throws EDatabaseException
    {
    	// The finally block discards pending deletes even when the rollback itself throws, so
    	// those ids stay in m_clientIdsInDb.
    	try
    	{
    		m_regDBQ.rollback();
    	}
    	finally
    	{
	        //after rolling back clean m_clientIdsInDb
    		synchronized(m_clientIdsInDb)
    		{
    			m_volatileCRegDeletes.clear();
	        }
	    }
	}

    /**
     * Starts a routing db transaction. This method always throws a
     * <code>EDatabaseException</code> if it cannot be completed.
     */
    public void beginRoutingDBTran() throws EDatabaseException
    {
        m_routingDBQ.acquireLock();
    }
    
    /**
     * Releases a routing db transaction. After this call the caller shall not try
     * to do any updates in the database given in the parameter.
     */
    public void releaseRoutingDBTran()
    {
        m_routingDBQ.releaseLock();
    }

    /**
     * This method aborts a transaction. Throws <code>EDatabaseException</code>
     * if errors occur.
     */
    public void rollbackRoutingTran() throws EDatabaseException
    {
    	m_routingDBQ.rollback();
    }

    /**
    * This method commits a transaction. Throws <code>EDatabaseException</code>
    * if errors occur.
    */
   public void commitRoutingTran() throws EDatabaseException
   {
	   m_routingDBQ.commit();
   }

    /**
     * Starts a PubSub db transaction. This method always throws a
     * <code>EDatabaseException</code> if it cannot be completed.
     */
    public void beginPubSubDBTran() throws EDatabaseException
    {
        m_pubSubDBQ.acquireLock();
    }
    
    /**
     * Releases a PubSub db transaction. After this call the caller shall not try
     * to do any updates in the database given in the parameter.
     */
    public void releasePubSubDBTran()
    {
        m_pubSubDBQ.releaseLock();
    }
    
    /**
     *
     * This method commits a transaction.  Throws <code>EDatabaseException</code>
     * if errors occur.
     */
    public void commitPubSubTran() throws EDatabaseException
    {
    	commitPubSubTran(false);
    }

    /**
     * The counters row, including the size total plus the pending delta, is written inside the
     * transaction before commit. After commit, the delta is folded into the total and blocked
     * publishers may be released. If commit throws, the delta stays pending until a rollback.
     */
    public void commitPubSubTran(boolean resetSaverDbSpace) throws EDatabaseException
    {

        long start = System.currentTimeMillis();
        updateInternalCountersTx();
        m_pubSubDBQ.commit();
        updateTopicDBSizeStat(resetSaverDbSpace);        
        populateElapsedTime(m_statCommitTime, start);
    }

    /**
     * The rolled-back writes never happened, so their pending size delta is dropped and the
     * committed total is left as it was.
     */
    public void rollbackPubSubTran() throws EDatabaseException
    {
        m_pubSubDBQ.rollback();
        synchronized (m_totalTopicDBSizeSyncObj)
        {
        	m_volatileTopicDBSize = 0;
        }
    }
    
    /**
     * Starts a Queue db transaction. This method always throws a
     * <code>EDatabaseException</code> if it cannot be completed.
     */
    public void beginQueueDBTran() throws EDatabaseException
    {
        m_ptpDBQ.acquireLock();
    }
    
    /**
     * Releases a Queue db transaction. After this call the caller shall not try
     * to do any updates in the database given in the parameter.
     */
    public void releaseQueueDBTran()
    {
        m_ptpDBQ.releaseLock();
    }

    public void rollbackQueueTran() throws EDatabaseException
    {
        m_ptpDBQ.rollback();
    }

    /**
     * The queue id counter is written inside the same transaction, and only when it has changed
     * since the last write.
     */
    public void commitQueueTran() throws EDatabaseException
    {
        updateQueueInternalCountersTx();
        m_ptpDBQ.commit();
    }

    /**
     *
     * This method returns true if the message has been associated with the client
     * at least before, with jmsRedelivered set to true.
     */
    boolean getJmsRedelivered(long cid, Long tracking) throws EDatabaseException
    {
        return m_pubSubDBQ.getJmsRedelivered(cid, tracking);
    }

    /**
     *
     * This method updates a message to set the jms_redeliver flag to true.
     */
    public void doUpdateRedelivery(long tracking, long client_id) throws EDatabaseException
    {
        // Both of these overloads set the redelivered flag to true.
        doUpdateRedelivery(tracking, client_id, true);
    }

    /**
     * This method updates a message to set the jms_redeliver flag to true.
     */
    void doUpdateRedelivery(Long tracking, long client_id)
    throws EDatabaseException
    {
    	doUpdateRedelivery(tracking.longValue(), client_id, true);
    }

    /**
     * This method updates a message to set the jms_redeliver flag. 
     * @param redelivered If true, the flag is set to true, else it is set to false. 
     */
    void doUpdateRedelivery(Long tracking, long client_id, boolean redelivered)
    	throws EDatabaseException
    {
    	doUpdateRedelivery(tracking.longValue(), client_id, redelivered);
    }



    /**
     * This method updates a message to set the jms_redeliver flag. 
     * @param redelivered If true, the flag is set to true, else it is set to false. 
     */
    void doUpdateRedelivery(long message_id, long client_id, boolean redelivered)
    	throws EDatabaseException
    {

        long start = System.currentTimeMillis();

        // Timing is recorded only when statistics are enabled, as elapsed milliseconds multiplied
        // by 1000.
        m_pubSubDBQ.updateRedeliveryTx(message_id, client_id, redelivered);

        if( debugStatsEnabled == true)
        {
            long time = System.currentTimeMillis()-start;
            m_statUpdateRedelivFlagTime.add( time*1000 );
        }
    }
    
    /**
     * This method updates the undelivered association with delivery info.
     */
    void updateDeliveryInfo( Long tracking, 
                             long client_id, 
                             boolean redelivered,
                             long seqno,
                             Date exp,
                             Date timestamp,
                             int size,
                             boolean fromRemote,
                             boolean persistent,
                             Collection undelSubjectIds)
      throws EDatabaseException
     
    {
     
         m_pubSubDBQ.updateDeliveryInfoTx(tracking, client_id, redelivered,
                                       seqno, exp, timestamp, size, fromRemote, persistent, undelSubjectIds); 
    }

    /**
     *
     * This method returns the message_ids for all undelivered messages.
     */
    LongHashTable getAllUndelMessageIDs() throws EDatabaseException
    {
        if (DEBUG) debug("call into getAllUndelMessageIDs"); //$NON-NLS-1$

        return m_pubSubDBQ.getAllUndelMessageIDs();
    }

    /**
     * This method restores a group of messages for a specific cid and start
     * message id.
     * @param qc is the query cancelleded check instance.
     * @param cid is the client id.
     * @param pos describes the position in the database.
     * @param count specifies how many messages to return.
     * @param returnMsgBodies indicates if the message bodies are returned.
     * @return the restored messages
     */
    List restoreMsgs(IQueryCancelCheck qc,
                     long								cid,
                     MsgRestorePos						pos,
                     int 								count,
                     boolean							returnMsgBodies,
                     int								maxSizeOfBodies
                     )
    	throws EDatabaseException, EGeneralException, InterruptedIOException, InterruptedException
    {
        if (DEBUG) debug("call into restoreMsgs, client_id is" + cid); //$NON-NLS-1$

        long start = System.currentTimeMillis();
        
        // Only the query time is recorded in the undelivered-messages statistic.
        List cont = m_pubSubDBQ.restoreMsgs(qc, cid, pos, count, returnMsgBodies, maxSizeOfBodies);
        
        if( debugStatsEnabled == true)
        {
            long qtime = System.currentTimeMillis();
            m_statGetUndelivMsgsTime.add((qtime-start)*1000 );
            start = qtime;
        }
        return cont;
    }

    List restoreMsgsForSMODurable(IQueryCancelCheck qc,
                                  long								cid,
                                  boolean							doRemoteOnly,
                                  MsgRestorePos						localPos,
                                  MsgRestorePos						remotePos,
                                  int 								count,
                                  boolean							returnMsgBodies,
                                  int								maxSizeOfBodies
                                  )
    	throws EDatabaseException, EGeneralException, InterruptedIOException, InterruptedException
    {
        if (DEBUG) debug("call into restoreMsgsForSMODurable, client_id is" + cid); //$NON-NLS-1$

        List cont = m_pubSubDBQ.restoreMsgsForSMODurable(qc, cid, doRemoteOnly, localPos, remotePos, count, returnMsgBodies, maxSizeOfBodies);
        
        return cont;
    }

    public Collection/*<Long>*/ getMgramsFromPosTx(long cid, long start_mid, long start_seq, int maxResults) 
    throws InterruptedIOException, EDatabaseException
    {
        return m_pubSubDBQ.getMgramsFromPosTx(cid, start_mid, start_seq, maxResults);
    }

    public CountSizeUpdateInfo getCountSizeFromPosTx(long cid, long minMessageId, long maxMessageId, int maxResults)
    throws InterruptedIOException, EDatabaseException
    {
        return m_pubSubDBQ.getCountSizeFromPosTx(cid, minMessageId, maxMessageId, maxResults);
    }
    
    /**
     * This method gets a specific message out of the database given the sequence
     * number and message id.
     */
    @Deprecated
    IMgram getMgram(Long sequence_number, Long message_id)
        throws EDatabaseException, InterruptedIOException
    {

        // The arguments here are sequence first and id second, the reverse of getMgram(long,
        // long); boxed Long arguments select this overload.
        IMgram m = getMgram(message_id);
        if( m != null )
        {
            m.getBrokerHandle().setSequenceNumber(sequence_number);
            
            debugSequenceNumber(m);
        }
        return m;
    }

    IMgram getMgram(long message_id, long sequence_number)
    throws EDatabaseException, InterruptedIOException
{

    IMgram m = getMgram(message_id);
    if( m != null )
    {
        m.getBrokerHandle().setSequenceNumber(sequence_number);
        
        debugSequenceNumber(m);
    }
    return m;
}

    /**
     * This method gets a specific message out of the database given the 
     * message id.
     */
    IMgram getMgram(Long message_id)
        throws EDatabaseException, InterruptedIOException
    {
    	
    	// Unboxing a null id throws NullPointerException.
    	IMgram m = getMgram(message_id.longValue());
    	
    	return m;
    }

    public IMgram getOffloadedMgram(long tracking, long clientId) throws EDatabaseException, InterruptedIOException
    {
        IMgram m = null;

        long start = System.currentTimeMillis();
        // The database tracking number is applied before timing; null results are passed through
        // and not timed.
        m = m_pubSubDBQ.getOffloadedMgram(tracking, clientId);
        configDbTrackingNumber(m, tracking);
        return addTimeToMgramTime(m, start);
    }
    
    IMgram getMgram(long message_id)
    	throws EDatabaseException, InterruptedIOException
    {
    	
    	IMgram m = null;

        long start = System.currentTimeMillis();
        // Loads only committed messages; getMgramTx also sees uncommitted ones.
        m = m_pubSubDBQ.getMgram(message_id);
        configDbTrackingNumber(m, message_id);
		return addTimeToMgramTime(m, start);
    }
    
	private IMgram addTimeToMgramTime(IMgram m, long start)
	{
		// Only successful lookups add to the fetch-time statistic.
		if( debugStatsEnabled == true && m != null)
        {
            long time = System.currentTimeMillis()-start;
            m_statGetMgramTime.add(time*1000);
        }
		return m;
	}
    
    /**
     * This method gets a specific message out of the database given the 
     * message id.  Uncommited messages are included.
     */
    public IMgram getMgramTx(long message_id)
    	throws EDatabaseException, InterruptedIOException
    {
    	
    	IMgram m = null;

        // Same as getMgram(long), but includes uncommitted messages and records no timing.
        m = m_pubSubDBQ.getMgramTx(message_id);
        configDbTrackingNumber(m, message_id);
		return m;
    }

	private static void configDbTrackingNumber(IMgram m, long message_id)
	{
        /* Only the messages that impose a guaranteed delivery 
         * tracking IDs, sent by producing clients, will have 
         * a valid message_id in th DB
         */ 
        if( m != null && !m.isGuarenteed() )
        {
            /* For these messages, we set the database ID 
             * after restoring their footprints.
             */
            m.getBrokerHandle().setDbTracking(message_id);
        }
	}

    /**
     * This method gets a specific message out of the database
     */
    public IMgram getMgram(IQueryCancelCheck cancel, IDbRef ref, long seqno, long message_id, IMgram mg)
    throws EDatabaseException, InterruptedException, InterruptedIOException
    {
    	// A message passed in by the caller skips the database read; only tracking and sequence
    	// are applied to it.
    	IMgram m = mg;
    	if (m == null) {
    		m = m_pubSubDBQ.getMgram(cancel, ref);
    	}
        if( m != null )
        {
            /* Only the messages that impose a guaranteed delivery 
             * tracking IDs, sent by producing clients, will have 
             * a valid message_id in th DB
             */ 
            if( !m.isGuarenteed() )
            {
                /* For these messages, we set the database ID 
                 * after restoring their footprints.
                 */
                m.getBrokerHandle().setDbTracking(message_id);
            }
            
            // The sequence number is set on every restored message, whether or not it is
            // guaranteed.
            m.getBrokerHandle().setSequenceNumber(seqno);
            
            debugSequenceNumber(m);
        }
        return m;
    }

	private void debugSequenceNumber(IMgram m)
	{
		if (DEBUG) debug("m.m_sequenceNumber is: " + m.getBrokerHandle().getSequenceNumber()); //$NON-NLS-1$
	}

    /**
     * This method gets the ClientDeliverInfo from a message if it still meant for delivery.
     */
    public ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String JMSMessageID, long clientId)
        throws EDatabaseException, InterruptedIOException
    {
        return m_pubSubDBQ.getClientInfofromJMSMessageIDTx(JMSMessageID, clientId);
    }

    /**
     * This method gets the MgramInfo from a set of delivered messages
     */
    public MgramInfo getMgramInfoFromJMSMessageIDtx(String JMSMessageID)
        throws EDatabaseException, InterruptedIOException
    {
        return m_pubSubDBQ.getMgramInfoFromJMSMessageIDtx( JMSMessageID );
    }    
    
    /**
     * This method returns statistics for saved messages associated with a client.
     */
    public SavedMsgStats getMessageCountAndSize(long client_id)
        throws EDatabaseException, InterruptedIOException
    {
        return m_pubSubDBQ.getMessageCountAndSize(client_id);
    }

    int getMsgCount() throws EDatabaseException
    {
        if (DEBUG) debug("call into getMsgCount"); //$NON-NLS-1$

        // Resynchronizes the in-memory current count with the database and raises the peak if the
        // stored count is higher.
        int count = m_pubSubDBQ.getMessageCount();
        if(count > m_PeakMsgCount){
            m_PeakMsgCount = count;
        }
        m_CurrentMsgCount = count;

        return count;
    }

    /**
     * This method deletes all tracking entires of a message for
     * a client who had removed a subject to which the message
     * had been delivered
     */
    public void delSubjecTracking(long client_id, long tracking_number, short subject_tracking)
    throws EDatabaseException, EOperationCancelled
    {
        if (DEBUG) debug("call into delSubjecTracking, client_id is" + client_id
            + " tracking_number is " + tracking_number //$NON-NLS-1$ //$NON-NLS-2$
            + " subject tracking is " + subject_tracking); //$NON-NLS-1$

        // When the subject-level delete reports that the whole mapping is gone, delMsg removes the
        // client association, and the size of -1 makes it look the message size up.
        if (m_pubSubDBQ.delUndelMsgSubjectCidTx(client_id, tracking_number, subject_tracking))
            delMsg(client_id, tracking_number, -1);
    }

    public LongHashTable retrieveSubjectAckMappings(long id, long highestIndoubt)
    throws EDatabaseException
    {
    	return m_pubSubDBQ.retrieveSubjectAckMappingsTx(id, highestIndoubt);
    }

    /**
     * This method deletes the association of a message with a client
     * from the database.
     *
     * Returns the number of associations deleted.
     */
    public int delMsg(long client_id, long tracking_number, int size)
        throws EDatabaseException, EOperationCancelled
    {
        if (DEBUG) debug("call into delMsg, client_id is" + client_id + " tracking_number is " + tracking_number); //$NON-NLS-1$ //$NON-NLS-2$        

        long start = System.currentTimeMillis();

        // Each deleted mapping subtracts 87 bytes; for example, 2 deletions subtract 174 from the
        // pending delta.
        int delcount = m_pubSubDBQ.delUndelMsgCidTrkTx(client_id, tracking_number);
        updateVolatileTopicDBSize(-(delcount*87));
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        // The tracker is informed only when a registry exists, the client is registered and at
        // least one mapping was deleted.
        if( reg != null )
        {
            ICCSizeTracker tracker = null;
            try
            {
                tracker = AgentRegistrar.getAgentRegistrar().getClient(client_id).getCCSizeTracker();
            }
            catch(EClientNotRegistered registered){
                // proceed as if tracker is null and leave tracker null
            }
            
            if (tracker != null && delcount > 0)
            {
                // A size of -1 means the caller does not know it, so it is read from the message
                // row in the same transaction.
                if (size == -1)
                {
                    size = m_pubSubDBQ.getMessageSizeTx(tracking_number);
                }
                try {
                    tracker.messageDeleted(size, tracking_number);
                } catch (progress.message.broker.durable.ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }
            }
        }                

        populateElapsedTime(m_statDelMsgTime, start);

        // Feeds the deletion count toward the mapping-deletion cleaner threshold.
        updateMsgDeleteCount( delcount);
        
        return delcount;
    }

	/**
	 * Adds the elapsed milliseconds multiplied by 1000 to whichever statistic is passed in,
	 * despite the parameter name, and only when statistics are enabled.
	 */
	private void populateElapsedTime(LTotStatsObj m_statDelMsgTime,
			long start)
	{
		if( debugStatsEnabled == true)
        {
            long now  = System.currentTimeMillis();
            m_statDelMsgTime.add( (now-start)*1000 );
        }
	}

	/**
	 * The counter is updated under this, and the cleaner check runs after the lock is released.
	 */
	public void updateMsgDeleteCount( int delcount)
	{
		synchronized(this)
        {
            msgs_assoc_deleted+=delcount;
        }

        checkStartCleaner();
	}

    /**
     * Cleaner thread body, started by runCleaner. It uses the batch cleaner when it is enabled and
     * supported, and the per-id cleaner otherwise. Database errors are logged, not thrown.
     */
    public  void run(){
    	long start = System.currentTimeMillis();

        if (DEBUG1) debug("Cleaner thread starting "); //$NON-NLS-1$
        try
        {
            if (m_useDBQCleaner && m_pubSubDBQ instanceof IDbBatchMessageCleaner)
            {
            	cleanPubSubMsgsUsingDBQCleaner();
			}
			else
			{
				cleanPubSubMsgs();
			}
        }
        catch(EDatabaseException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
        finally
        {
        	// MUST reset the running flag also if we're jumping out early due to
        	// an exception condition
            synchronized(this)
            {
                m_okToRunCleaner = true;
            }
        }
        long tm = System.currentTimeMillis() - start;

        if (DEBUG1) debug("Cleaner thread terminated; duration(secs) = "+(tm/1000)); //$NON-NLS-1$
        
        // Checks again after the flag is restored, so thresholds reached during this run start the
        // next run right away.
        checkStartCleaner();
    }    

    /**
     * Runs expiry and deletion in database-side batches up to the highest id that existed when it
     * started. Each batch takes the pub/sub lock, commits only when something changed, and then
     * clears expired ids from the client contexts. A cancelled batch or a database error rolls
     * back and ends the run.
     */
    void cleanPubSubMsgsUsingDBQCleaner() throws EDatabaseException
    {
		IDbBatchMessageCleaner pubSubDBQ = (IDbBatchMessageCleaner)m_pubSubDBQ;
    	long cleanstartTime = System.currentTimeMillis();
    	long lastId = -1;
        long strtId = -1;
    	// The delete size limit handed to each batch is a quarter of PS_DB_QUEUE_SIZE; for
    	// example, 1000 gives 250.
    	long maxDelSize = Config.PS_DB_QUEUE_SIZE/4;

        // callback to maintain stats as messages are deleted
        IDbUndelMsgDeleteListener undelCB = new IDbUndelMsgDeleteListener()
        {
        	// Called for each expired mapping deleted in a batch. It lowers the size delta, counts
        	// the mapping, updates the client tracker and records the message id per client for
        	// the client-context update after the batch.
        	public void onUndelMsgDelete(long cid, long mid, int size)
			{
				updateVolatileTopicDBSize(-87L);
				DbCleanerInfo.numUndelExpiredBatch++;
	            ICCSizeTracker tracker = null;
	            try
	            {
					tracker = AgentRegistrar.getAgentRegistrar().getClient(cid).getCCSizeTracker();
				}
	            catch(EClientNotRegistered registered){
	                // proceed as if tracker is null and leave tracker null
	            }
				if (tracker != null)
				{
	    			try {
						tracker.messageDeleted(size, mid);
					} 
	    			catch (progress.message.broker.durable.ECounterFrozenException e)
					{
	    				// A callback cannot throw here, so a frozen counter sets a flag that
	    				// cancels the batch once the query call returns.
	    				m_cancelCleaner = true;
					}
				}
				
				// save info so we can update each clients cc size tracker 
	            Vector mid_vec = (Vector) DbCleanerInfo.expiredMsgs.get(new Long(cid));
	            if (mid_vec == null)
	            {
	            	mid_vec = new Vector();
	            	DbCleanerInfo.expiredMsgs.put(new Long(cid), mid_vec);
	            }
	            mid_vec.addElement(new Long(mid));
			}
		};

        // callback to maintain stats as messages are deleted
        IDbMsgDeleteListener msgCB = new IDbMsgDeleteListener()
		{
			// Called for each message row deleted. Rows with a positive size subtract 124 plus the
			// size, matching what updateVolatileTopicDBSizeCheckingAddSuccess(boolean, IMgram)
			// added, and every deleted id can raise m_maxDeletedMessageId.
			public void onMsgDelete(long id, int size)
			{
			    if( size > 0)
	            {   
	                updateVolatileTopicDBSize(-(124+size));
					DbCleanerInfo.numDeletedBatch++;
	            }
			    if (id > m_maxDeletedMessageId){
					m_maxDeletedMessageId = id;
				}
			}
		};

        // maxId at start of job is used as limit (avoids potential reload of entries when we're always generating more)
        long maxIdToClean = getMaxAddedMessageId();
        
		// Initialize the static counters
		DbCleanerInfo.reset();

    	if (DEBUG1) debug("cleanPubSubMsgsUsingDBQCleaner() starting... maxId to clean= " + maxIdToClean + " " + new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$

    	boolean continueLoop = true;
    	int numBatches = 0; // number of attempted cleanup batches (includes rollbacks)
    	long ctProcessed = 0;
    	long exceptions = 0;
    	
    	// The loop ends on shutdown, when a batch reaches the end of data, or once the processed
    	// id reaches the starting maximum.
    	while (continueLoop && !Broker.exiting && !Broker.isInShutdown() && lastId < maxIdToClean)
    	{
			// The lock is taken per batch, so other pub/sub transactions can run between batches.
			beginPubSubDBTran();

	    	try
			{
	    		if (Broker.exiting || Broker.isInShutdown())
					break;
	    		
	    		// The result holds three values: res[0] is the number of ids processed, res[1] is
	    		// the last id processed, or -1 at the end of data, and res[2] is positive when the
	    		// batch reported problems.
	    		long[] res = pubSubDBQ.expireAndCleanMsgsBatchTx(strtId, maxIdToClean, Config.DB_CLEANUP_BATCH_SIZE, maxDelSize, undelCB, msgCB);

	    		lastId = res[1]; // new maxId processed
	    		ctProcessed += res[0]; // ct of ids processed
	    		
	    		boolean forceCommit = false;
	    		
	    		// A batch that reports problems is committed even if it deleted nothing, and is
	    		// counted for the final log entry.
	    		if (res[2] > 0)
	    		{
	    			forceCommit = true;
	    			exceptions++;
	    		}
	    		
	    		if (m_cancelCleaner)
	    		{
	    			// m_cancelCleaner indicates one of the cc trackers noted an adverse condition
	    			throw new EOperationCancelled();
	    		}
	    		
	    		// Batches that deleted nothing and reported nothing skip the commit; the lock is
	    		// still released in finally.
	    		if (DbCleanerInfo.numUndelExpiredBatch + DbCleanerInfo.numDeletedBatch > 0 || forceCommit)
	    		{
	    			commitPubSubTran();
	    		}
	    		
			} 
	    	catch (EOperationCancelled eoc)
	    	{
	            // Rolling back discards this batch's deletes and size changes. The break ends the
	            // run before the client-context update, so ids collected in this batch are not
	            // applied.
	            try
	            {
	                if (DEBUG) debug("The broker is shutting down.  A durable subscription cannot be changed.  Rolling back."); //$NON-NLS-1$
	                
	                rollbackPubSubTran();
	                break;
	            }
	            catch (EDatabaseException e)
	            {
	                logException(e);
	                break;
	            }
			} 
	    	catch (EDatabaseException ede)
	    	{
	            // A database error rolls the batch back, logs the error as a warning and ends the
	            // run.
	            try
	    		{
	                logAndRollback();
					SessionConfig.logMessage(ede, SessionConfig.getLevelWarning());
					break;
				}
	            catch (EDatabaseException e)
	            {
	                logException(e);
	                break;
	            }
			} 
			finally 
			{
				// The lock is released on every path, including the break statements above.
				releasePubSubDBTran();
			}
	    	
	    	numBatches++;
            
	    	// remove expired mappings from each clients cc size tracker
	    	AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        	Iterator it = DbCleanerInfo.expiredMsgs.keySet().iterator();
			while (it.hasNext())
			{
				Long cidL = (Long) it.next();
				Vector vec = (Vector) DbCleanerInfo.expiredMsgs.get(cidL);
	            if (vec == null){
	                continue;
	            }
            
	    		IClientContext cc = null;
		    	try
			    {
		            // Clients no longer registered have no context to update, so their expired ids
		            // are skipped.
		            cc = reg.getClient(cidL);
		        }
	            catch(EClientNotRegistered ecnr)
		        {
		        	continue;
		        }
		    	                
		    	Iterator msgIt = vec.iterator();
		    	while(msgIt.hasNext())
		    	{
		    		Long midL = (Long) msgIt.next();
		    		
			        cc.clearDbExpiredMsg(midL);
		    	}
			}
			
			// Adds the batch counts to the totals and starts an empty id map for the next batch.
			DbCleanerInfo.endBatch();
			
			if (DEBUG1 && numBatches%1000 == 0) debug("cleanPubSubMsgsUsingDBQCleaner; numBatches "+numBatches+", numProcessed= "+ctProcessed+", deleted "+DbCleanerInfo.numDeletedTotal+", undelexpired "+DbCleanerInfo.numUndelExpiredTotal+" "+new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$
    	
		    if (lastId == -1)
		    {
		    	// lastId -1 means the end of data was reached, stop here
		    	break;
		    }
            
			// The next batch starts just after the last id processed; for example, a lastId of
			// 4999 resumes at 5000.
			strtId = lastId+1;

	        Thread.currentThread().yield();
		}
    	
        long elapsedTime = System.currentTimeMillis() - cleanstartTime;
        
        // The management notification is sent only when the run deleted rows or expired mappings.
        long deletedCount = DbCleanerInfo.numDeletedTotal + DbCleanerInfo.numUndelExpiredTotal;
        if( deletedCount > 0 )
        {
            BrokerManagementNotificationsHelper.sendMessagePubSubCleanupFinishedNotification(deletedCount, elapsedTime);
        }
        
    	if (DEBUG1) debug("Completed cleanPubSubMsgsUsingDBQCleaner; numBatches "+numBatches+", numProcessed= "+ctProcessed+", deleted "+DbCleanerInfo.numDeletedTotal+", undelexpired "+DbCleanerInfo.numUndelExpiredTotal+", time(ms)= "+elapsedTime); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	// Logs how many batches reported problems in res[2].
    	if (exceptions>0)
    	{
    		Object[] obj = new Object[] { new Long(exceptions).toString() };
    		String s = prMessageFormat.format(prAccessor.getString("DbCleanerDeleteInfo"), obj);
			BrokerComponent.getComponentContext().logMessage(s, Config.INFO);
    	}
    }

    /**
     * Older cleaner: it walks message ids in chunks of DB_CLEANUP_BATCH_SIZE, first expires
     * undelivered mappings in each chunk's id range, and then deletes the messages that have no
     * remaining reference and no undelivered in-memory tracker. Deletes are committed in groups of
     * DB_COMMIT_BATCH_SIZE.
     */
    void  cleanPubSubMsgs() throws EDatabaseException
    {
        long start = System.currentTimeMillis();
    	long time = 0;
    	
        /* The following variable indicates if the 
         * cursor attached to message_ids reached 
         * the end of the set 
         */
        boolean continueLoop = true;

        Vector  message_ids = null;

        long   lastId = -1;
        long   numProcessed = 0;
        long   numDeleted = 0;
        long   numExpired = 0;

        long maxIdToClean = getMaxAddedMessageId();

        if (DEBUG1) debug("cleanPubSubMsgs() starting... maxId to clean= " + maxIdToClean + " " + new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$

 		// Each call fetches the next chunk of ids after lastId; a null result ends the loop.
 		while( continueLoop &&
               (message_ids = m_pubSubDBQ.getAllMessageIDs(lastId, Config.DB_CLEANUP_BATCH_SIZE)) != null )
        {
 			int m_length = message_ids.size();
 			
 	    	if (DEBUG) 
 	    	{
 	    		time = System.currentTimeMillis() - start;
 	    		debug("cleanPubSubMsgs: got list of MessageIds; startId= "+lastId+" size= "+m_length+" time(secs)= "+(time/1000));
 	    		if (m_length>0)
 	    		{
 	    			debug("cleanPubSubMsgs: got list of MessageIds; minId= "+message_ids.elementAt(0)+" maxId= "+message_ids.elementAt(message_ids.size()-1));
 	    		}
 	    		start = System.currentTimeMillis();
 	    	}

 	    	if (m_length == 0 || Broker.exiting || Broker.isInShutdown())
                break;
 	    	
 	        Thread.currentThread().yield();

 	        numProcessed += m_length;
            
            // A short chunk means the end of the table was reached; for example, 640 ids against a
            // chunk size of 1000 makes this the last round.
            if (m_length < Config.DB_CLEANUP_BATCH_SIZE)
            {
            	// reached end of db, stop running after completing this round
            	continueLoop = false;
            }
            
            // The first and last elements bound the id range given to expirePubSubMsgs and
            // getMsgRefCount, and the last one becomes the start point for the next fetch.
            long startIdBatch =((Long)message_ids.elementAt(0)).longValue(); 
            long endIdBatch = ((Long)message_ids.elementAt( message_ids.size() - 1 )).longValue();
            lastId = endIdBatch;
            
            // A maximum of 0 means nothing had been added at start, so the current maximum is read
            // again.
            if (maxIdToClean == 0) 
            {
                maxIdToClean = getMaxAddedMessageId();
            }
            
            // Once a chunk ends past the starting maximum, this round is the last one.
            if (maxIdToClean>0 && endIdBatch > maxIdToClean)
            {
                // we've caught up to the max message id and the job is finished
                continueLoop = false;
            }
            
            Vector ids_to_delete = new Vector(5,10);

    		// Expiry runs first, in its own transactions, so the reference counts below no longer
    		// include the mappings it removed.
    		int exp = expirePubSubMsgs(startIdBatch,endIdBatch);
    		numExpired += exp;
    		
    		if (DEBUG) 
    		{
    			time = System.currentTimeMillis() - start;
    			debug("cleanPubSubMsgs: cleaned expired messages in UndelMsgs; time(secs)= "+(time/1000));
    			start = System.currentTimeMillis();
    		}
 	        if (Broker.exiting || Broker.isInShutdown())
            {
            	break;
            }
 	        // consume the rest of my time slice..
            Thread.currentThread().yield();

 	        LongHashTable refs = m_pubSubDBQ.getMsgRefCount(startIdBatch, endIdBatch);

 	        if (Broker.exiting || Broker.isInShutdown())
            {
            	break;
            }
 	        // consume the rest of my time slice..
            Thread.currentThread().yield();
 	        
	    	if (DEBUG) 
	    	{
	    		time = System.currentTimeMillis() - start;
	    		debug("cleanPubSubMsgs: got list of refs; size= "+refs.size()+" time(secs)= "+(time/1000));            
	    		start = System.currentTimeMillis();
	    	}

 	        for(Enumeration enu = message_ids.elements();
                enu.hasMoreElements();)
            {
                Long id = (Long)enu.nextElement();

                long lid = id.longValue();

                // An id that has no entry in the reference table has no active delivery mapping.
                if(refs.get(lid) == null)
                {
                	// message does not have any active delivery mapping(s) in the Message table
                	
                	boolean delete = true;
                	
                	// check to see if we have an associated tracker in memory
                	AgentGuarMsgTracker trk = null;
                	try
                	{
                		trk = AgentGuarMsgTracker.getTracker(lid);
                	}
                	catch (ETrackingNumNotFound e1)
                	{
                		// no tracker (normal)
                		trk = null;
                	}
                	finally
                	{
                		// Runs in finally, so the check happens whether or not the tracker lookup
                		// threw; a missing tracker leaves the id marked for deletion.
                		if (trk != null && !trk.isDelivered())
                		{
                			// preserve a message which is associated with a tracker that has undelivered status
                			delete = false;
                		}
                	}
                	
                	if (delete)
                	{
	                	ids_to_delete.addElement(id);
                	}
                }                
            }            

            m_length = ids_to_delete.size();
	    	if (DEBUG) 
	    	{
	    		time = System.currentTimeMillis() - start;
	    		debug("cleanPubSubMsgs: after client count check; messageids to delete count is: " + m_length+" time(secs)= "+(time/1000));
	    		start = System.currentTimeMillis();
            }
	        
	        if (Broker.exiting || Broker.isInShutdown())
            {
	        	break;
            }
	        
	        int numDeletedInCleanupBatch = 0;
	        
            // Deletes are split into commit groups; for example, 250 ids with a group size of 100
            // are committed as indexes 0–99, 100–199 and 200–249.
            if(m_length != 0){
            	
                int numToTryDelete = m_length;
                int strtIndx = 0;
                int endIndx = 0;

                while(numToTryDelete > 0)
                {

                    int thisBatchSize = 0;
                    if( numToTryDelete > Config.DB_COMMIT_BATCH_SIZE ){
                        endIndx = strtIndx + Config.DB_COMMIT_BATCH_SIZE - 1;
                        thisBatchSize = Config.DB_COMMIT_BATCH_SIZE;
                    }
                    else{
                        endIndx = strtIndx + numToTryDelete - 1;
                        thisBatchSize = numToTryDelete;
                    }

                    int k = 0;

                    if (DEBUG)
                    {
                    	debug( "numToTryDelete= " + numToTryDelete + " strtIndx= " + strtIndx + " endIndx= " + endIndx );
                    }
                    
                    beginPubSubDBTran();

                    try
                    {
                        // Breaking here still runs finally, which releases the lock, and then
                        // leaves the commit loop.
                        if (Broker.exiting || Broker.isInShutdown())
                        {
                        	break;
                        }

                        for (int i = strtIndx; i <= endIndx; i++) 
                        {                                    
                            long tracking = ((Long)ids_to_delete.elementAt(i)).longValue();

                            if (DEBUG) debug("tracking to delete is: " + tracking); //$NON-NLS-1$

                            // The size is read before the delete so that the same amount, plus
                            // 124, can be subtracted afterwards.
                            int size = m_pubSubDBQ.getMessageSizeTx(tracking);

                            boolean deleted = m_pubSubDBQ.delMessageTx(tracking); 

                            if (DEBUG) debug("able to run m_delMessage"); //$NON-NLS-1$

                            if( deleted )
                            {
                            	updateVolatileTopicDBSize(-(124+size));
                            	numDeletedInCleanupBatch++;
                                k++;
                                if (tracking > m_maxDeletedMessageId)
                                {
                                	m_maxDeletedMessageId = tracking;
                                }
                            }
                        }
                        //commit deleting these messages
                        commitPubSubTran();
                    }
                    catch (EDatabaseException se)
                    {
                        try
                        {
                            if (DEBUG) debug("An sql exception occurred in cleanPubSubMsgs().  Rolling back."); //$NON-NLS-1$
                            rollbackPubSubTran();
                            // The rethrow lands in the catch just below, so the original exception
                            // is logged and the loop goes on with the next commit group.
                            throw se;
                        }
                        catch (EDatabaseException e)
                        {
                            if (DEBUG) debug("An sql exception occurred during roll back."); //$NON-NLS-1$
                            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                        }
                    }
                    finally 
                    {
                        releasePubSubDBTran(); 
                    }

                    numToTryDelete -= thisBatchSize;
                    strtIndx = endIndx+1;
                    if (DEBUG) debug("cleanPubSubMsgs: deleted "+k+" messages "+new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$
        	        if (Broker.exiting || Broker.isInShutdown())
                    {
                    	break;
                    }
        	        // consume the rest of my time slice..
                    Thread.currentThread().yield();
                } //end of while(numToTryDelete > 0)
     	    	if (DEBUG) 
     	    	{
     	    		time = System.currentTimeMillis() - start;
                	debug( "CleanPubSubMsgs Deleted messages; num= " +numDeletedInCleanupBatch+ " time (secs)= " + (time/1000));
     	    		start = System.currentTimeMillis();
     	    	}
            }

	        if (Broker.exiting || Broker.isInShutdown())
            {
	        	break;
            }
	        
            // Only rows actually deleted lower the current message count.
            m_CurrentMsgCount -= numDeletedInCleanupBatch;
            numDeleted += numDeletedInCleanupBatch;
            
            if (DEBUG1 && numProcessed%100000 == 0) debug("cleanPubSubMsgs; processed "+numProcessed+", deleted "+numDeleted+", expired "+numExpired+" "+new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$
            
            if (!continueLoop)
            {
            	break;
            }
        }
        
        if (DEBUG1) debug("Completed cleanPubSubMsgs; processed "+numProcessed+", deleted "+numDeleted+", expired "+numExpired+" "+new java.util.Date()); //$NON-NLS-1$ //$NON-NLS-2$
    }


    /**
     * Deletes all undelivered mappings of expired messages with ids in the given range, one commit
     * group at a time, updating client size trackers and the pending size as it goes. Affected
     * client contexts are then told to clear those ids. The return value is the number of ids
     * processed.
     */
    int expirePubSubMsgs(long minTracking, long maxTracking) throws EDatabaseException
    {
        long start = System.currentTimeMillis();

        // Expired mappings in the range, grouped by message id; the keys form the list of ids to
        // process.
        MessageIDClientDeliveryInfo midCDI = m_pubSubDBQ.getUndelExpCIdsBatch(minTracking, maxTracking);
        
        List<Long> expiredMessageIds = midCDI.getMsgIds(); 

    	// During shutdown the method returns 0 before deleting anything, despite the helper's
    	// name.
    	if (checkBrokerStarted()) return 0;
    	
        int messageCount = expiredMessageIds.size();
        
        start = logInputParameters(start, messageCount);

        int numDeleted = 0;

        if(messageCount > 0)
        {

            int numToDelete = messageCount;
            int strtIndx = 0;
            int processedCount = 0;
            int endIndx;
            int thisBatchSize;

            while(numToDelete > 0)
            {

                // Example: 230 ids with a group size of 100 give groups 0–99, 100–199 and 200–229.
                if( numToDelete > Config.DB_COMMIT_BATCH_SIZE )
                {
                    endIndx = strtIndx + Config.DB_COMMIT_BATCH_SIZE - 1;
                    thisBatchSize = Config.DB_COMMIT_BATCH_SIZE;
                }
                else
                {
                    endIndx = strtIndx + numToDelete - 1;
                    thisBatchSize = numToDelete;
                }

                logBatchStats(numToDelete, strtIndx, endIndx);

                beginPubSubDBTran();

                int i = strtIndx;
                try
                {
                    // Processes indexes strtIndx through endIndx inclusive; the first exception
                    // leaves the loop and is handled below.
                    while(true)
                    {
                        deleteMessage(midCDI, expiredMessageIds, i);
                        
                        processedCount++;
                        i++;
                        if (i > endIndx) 
                        	break;
                    }
                    
                    commitPubSubTran();
                }
                catch (EDatabaseException ede)
                {
                    // A database error rolls back this group and logs it, and processing goes on
                    // with the next group.
                    rollbackEDatabaseException(ede);
                }
                catch (EOperationCancelled eoc)
                {
                    rollbackOnEOperationCancelled(eoc);
                }                
                finally 
                {
                    releasePubSubDBTran(); 
                }
                
                // The deleted count grows by the full group size after each group, whether that
                // group committed or was rolled back.
                numToDelete -= thisBatchSize;
                numDeleted += thisBatchSize;
                strtIndx = endIndx+1;
                               
                logDeletedBatch(thisBatchSize);

                // Shutdown returns right away and skips the client-context update at the end.
                if (Broker.exiting || Broker.isInShutdown())
                {
                    return numDeleted;
                }
                
                Thread.yield();
            }
            
            logTimeSpent(start, processedCount);
        }

        expireCcMsgs(midCDI, numDeleted);
        
       return numDeleted;
    }

	private void logDeletedBatch(int thisBatchSize)
	{
		if (DEBUG) 
		{
		    debug(String.format(NUM_DELETED_MESSAGE, Integer.valueOf(thisBatchSize), new Date()));
		}
	}

	private void logBatchStats(int numToDelete, int strtIndx, int endIndx)
	{
		if ( DEBUG )
		{
			debug( String.format("numToDelete= %s strtIndx= %s endIndx= %s", Integer.valueOf(numToDelete), Integer.valueOf(strtIndx), Integer.valueOf(endIndx)) ); //$NON-NLS-1$
		}
	}

	private void logTimeSpent(long start, int numDeleted)
	{
		if( DEBUG )
		{
			debug(String.format( 
			    NUM_DELETED_TIME, 
			    Integer.valueOf(numDeleted), 
				Long.valueOf((System.currentTimeMillis()-start)/1000))
			);
		}
	}

	private long logInputParameters(long start, int messageCount)
	{
		if( DEBUG )
		{
			debug(String.format(
					INPUT_PARAMETER_MESSAGE, Integer.valueOf(messageCount), 
					Long.valueOf((System.currentTimeMillis()-start)/1000))
			);
			return System.currentTimeMillis();
		}
		return start;
	}

	/**
	 * Yields the thread, then returns true when the broker is exiting or shutting down.
	 */
	private static boolean checkBrokerStarted()
	{
		Thread.currentThread().yield();
		if ( Broker.exiting || Broker.isInShutdown() )
		{
			return true;
		}
		return false;
	}

	/**
	 * Deletes every undelivered mapping of the id at index i. Trackers are updated only when
	 * something was deleted, and each deleted mapping subtracts 87 from the pending size.
	 */
	private void deleteMessage(MessageIDClientDeliveryInfo midCDI,
			List<Long> expiredMessageIds, int i)
			throws EDatabaseException,
			EOperationCancelled
	{
		long tracking = expiredMessageIds.get(i).longValue();

		if( DEBUG )
		{
			debug( "message_id to delete is: " + tracking ); //$NON-NLS-1$
		}

		int delCount = m_pubSubDBQ.delUndelMsgTrkTx(tracking);
		if( delCount > 0 )
		{
		    midCDI.updateCCSizeInfo(tracking);
		}
		updateVolatileTopicDBSize(-(delCount*87));

		if( DEBUG )
		{
			debug( "Deleted message associations" ); //$NON-NLS-1$
		}
	}

	/**
	 * Rolls back after a frozen tracker counter cancels the group; a failed rollback is logged,
	 * not thrown.
	 */
	private void rollbackOnEOperationCancelled(
			EOperationCancelled eoc)
	{
		try
		{
			if (DEBUG) debug(THE_BROKER_IS_SHUTTING_DOWN_MESSAGE, eoc);

			rollbackPubSubTran();
		}
		catch ( EDatabaseException e )
		{
			logException(e);
		}
	}

	/**
	 * Rolls back and logs the original database error as a warning; a rollback failure is logged
	 * in its place.
	 */
	private void rollbackEDatabaseException(EDatabaseException ede)
	{
		try 
		{
			logAndRollback();
			SessionConfig.logMessage(ede, SessionConfig.getLevelWarning());
		}
		catch ( EDatabaseException e )
		{
			logException(e);
		}
	}

	private void logException(EDatabaseException e)
	{
		if (DEBUG) debug("A general exception occurred during roll back."); //$NON-NLS-1$
		SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
	}

	private void logAndRollback() throws EDatabaseException
	{
		if ( DEBUG )
		{
			debug( "A database exception occurred in expirePubSubMsgs().  Rolling back." ); //$NON-NLS-1$
		}
		rollbackPubSubTran();
	}

    /**
     * Does the work of expiring messages
     * @param numDeleted, total messages deleted up to this point
     */
	private void expireCcMsgs(MessageIDClientDeliveryInfo midCDI,
            int numDeleted)
    {
        if (numDeleted > 0)
        {
            midCDI.expireCCMsgs();
        }
        
        if (DEBUG) debug(String.format("Completed expirePubSubMsgs(UndelMsgs); deleted %s messages; %s", Integer.valueOf(numDeleted), new java.util.Date()));
    }

    /**
     * Tells each client tracker that the message was deleted, using the size of the first mapping
     * found for every client. Returns that size, or 0 when the message has no mappings; a frozen
     * counter becomes EOperationCancelled.
     */
    private int updateMessageCountsExpiration(long message_id)
    throws EDatabaseException, EOperationCancelled
    {
        LongHashTable clients = m_pubSubDBQ.getUndelClientsByMsgTx(message_id);

        Enumeration enu = clients.elements();

        int size = -1;
        
        while( enu.hasMoreElements())
        {
            ClientDeliveryInfo info = (ClientDeliveryInfo)enu.nextElement();
            
            long cid = info.cid;
            
            if (size == -1)
            {
            	size = info.size;
            }

            ICCSizeTracker tracker = null;
            try
            {
                tracker = AgentRegistrar.getAgentRegistrar().getClient(cid).getCCSizeTracker();
            }
            catch(EClientNotRegistered registered){
                // proceed as if tracker is null and leave tracker null
            }
            
            if (tracker != null)
            {
                try {
                    tracker.messageDeleted(size, info.messageid);
                } catch (progress.message.broker.durable.ECounterFrozenException e) {
                    throw new EOperationCancelled();
                }
            }
        }

        if (size == -1)
        {
        	size = 0;
        }

        return size;
    }

    /**
     * This method deletes all the client subscriptions
     */
    void delClientSubscriptions(PSEClient client)
    throws EDatabaseException
    {
        m_regDBQ.deleteClientSubscriptions(client);
    }
    
    void delClientSubscriptions(IClientContext client)
        throws EDatabaseException
    {
        // Deletes by client id; the PSEClient overload above deletes by the registry client object
        // instead.
        delClientSubscriptions(client.getId());
    }

    /**
     * This method deletes all the client subscriptions
     */
    void delClientSubscriptions(long cid)
    throws EDatabaseException
    {
        if (DEBUG) debug("call into delClientSubscriptions, cid is " + cid); //$NON-NLS-1$
                
        m_regDBQ.deleteClientSubscriptions(cid);
        
        if (DEBUG) debug("able to run m_delAllSubscriptions in delClientSubscriptions"); //$NON-NLS-1$
    }

    /**
     * This method saves the DB subscriptions in a vector
     * 
     */
    void saveClientDBSubscriptions(long 						cid,
                                   Vector 						dbSubscriptions)
    throws EDatabaseException, ClassCastException, IOException
    {
        // The helper also deletes all of the client's stored subscriptions first, so the vector
        // replaces the stored set.
        debugCallIntoSaveClientSubscriptions(cid);

        Enumeration enum_subs = dbSubscriptions.elements();

        while(enum_subs.hasMoreElements()){
            debugEnumerationOfSubscriptionsInProgress();

            DBSubscription subscription = (DBSubscription)enum_subs.nextElement();

            saveDBSubscription(subscription);
        }
        if (DEBUG) debug("able to run subscription updates in saveClientSubscriptions"); //$NON-NLS-1$
    }
    /**
     * This method saves the client subscriptions
     *
     * @param client the client object to be saved
     */
    void saveClientSubscriptions(IClientContext client, PSEClient pseClient)
    throws EDatabaseException, IOException{

        if (DEBUG) debug("call into saveClientSubscriptions, client is " + client); //$NON-NLS-1$

        // In the enterprise edition, subscriptions are deleted through the PSEClient returned by
        // saveClient; otherwise they are deleted by client context.
        if(BrokerLicenseMgr.getLicenseMgr().isEnterpriseEdition()) {
            delClientSubscriptions(pseClient);
        } else {
            delClientSubscriptions(client);
        }
        
        if (DEBUG) debug("able to run m_delAllSubscriptions in saveClient"); //$NON-NLS-1$

        Enumeration enum_subs = client.getSubscriptions().elements();

        while(enum_subs.hasMoreElements()){
            debugEnumerationOfSubscriptionsInProgress();

            BrokerSubscription subscription = (BrokerSubscription)enum_subs.nextElement();

            // saveSubscription writes only persistent subscriptions, so others are dropped from
            // the rewritten set.
            saveSubscription(subscription);
        }

        if (DEBUG) debug("able to run subscription updates in saveClient"); //$NON-NLS-1$
    }

    /**
     * This method saves the client subscriptions
     *
     * @param cid the id of the client
     * @param subs the subscriptions to be saved
     */
    void saveClientSubscriptions( long cid,
                                  Collection subs )
        throws EDatabaseException, ClassCastException, IOException
    {
        debugCallIntoSaveClientSubscriptions(cid);
        
        // With null subscriptions, the client's existing subscriptions are still deleted by the
        // helper above and none are saved.
        if( subs != null )
        {
            Iterator iter = subs.iterator();
            while(iter.hasNext())
            {
                debugEnumerationOfSubscriptionsInProgress();

                BrokerSubscription subscription = (BrokerSubscription)iter.next();
                
                saveSubscription(subscription);
            }
        }
        if (DEBUG) debug("able to run subscription updates in saveClientSubscriptions"); //$NON-NLS-1$
    }

	private void debugEnumerationOfSubscriptionsInProgress()
	{
		if (DEBUG) debug("enumeration of subscriptions in progress in saveClientSubscriptions"); //$NON-NLS-1$
	}

	/**
	 * Logs and then deletes every stored subscription of the client.
	 */
	private void debugCallIntoSaveClientSubscriptions(long cid) throws EDatabaseException
	{
		if (DEBUG) debug("call into saveClientSubscriptions"); //$NON-NLS-1$

        delClientSubscriptions(cid);
	}
    
    void saveDBSubscription(DBSubscription sub)
        throws EDatabaseException, IOException
    {
        // A DBSubscription supplies its client id and selectors through getClient and
        // getSelectorStrs, whereas the BrokerSubscription overload uses getClient().getId() and
        // getSelectorStrings.
        saveSubscription(sub.getClient(),
                         sub.getLabel().isPersistent(),
                         sub.getSubject(),
                         sub.getLabel().getExpiration(),
                         sub.getTTE(),
                         sub.getLabel().isGuaranteed(),
                         sub.getSelectorStrs(),
                         sub.getSelectorAtBroker(),
                         sub.getUnfiltered(),
                         sub.getVirtualClock(),
                         sub.getCreationTime(),
                         sub.getPreviousBrokerCID(),
                         sub.getRestoreToBrokerCID(),
                         sub.getDurableStrictMessageOrder(),
                         sub.getInDoubtProxies()
                        );
    }
    
    void saveSubscription(BrokerSubscription sub)
        throws EDatabaseException, IOException
    {
        saveSubscription(sub.getClient().getId(),
                         sub.getLabel().isPersistent(),
                         sub.getSubject(),
                         sub.getLabel().getExpiration(),
                         sub.getTTE(),
                         sub.getLabel().isGuaranteed(),
                         sub.getSelectorStrings(),
                         sub.getSelectorAtBroker(),
                         sub.getUnfiltered(),
                         sub.getVirtualClock(),
                         sub.getCreationTime(),
                         sub.getPreviousBrokerCID(),
                         sub.getRestoreToBrokerCID(),
                         sub.getDurableStrictMessageOrder(),
                         sub.getInDoubtProxies()
                        );
    }

    void saveSubscription(long cid,
                          boolean isPersistent,
                          ISubject subject,
                          Date expireTime,
                          long tte,
                          boolean isGuaranteed,
                          String[] selectorStrs,
                          boolean isSelectorAtBroker,
                          boolean unfiltered,
                          GSVirtualClock virtualClock,
                          long creationTime,
                          long previousBrokerCID,
                          long restoreToBrokerCID,
                          boolean isSMOEnabled,
                          HashSet inDoubtProxies
                          )
    throws EDatabaseException, IOException
    {

        // Non-persistent subscriptions are never written to the registry.
        if (isPersistent)
        {
            m_regDBQ.saveClientSubscription(cid, subject, expireTime,
                                          tte, isGuaranteed, selectorStrs, isSelectorAtBroker, unfiltered,
                                          virtualClock, creationTime, previousBrokerCID,
                                          restoreToBrokerCID, isSMOEnabled, inDoubtProxies);
        }
    }
    
    /**
     * This method saves the client attributes.
     *
     * @param client the client object to be saved
     */
    void saveClient(IClientContext client)
    	throws EDatabaseException, IOException
    {
    	saveClient(client, true);
    }

    /**
     * Writes the client row, records the id as known, and optionally rewrites its subscriptions.
     * Any database failure is replaced by an exception carrying the localized STR057 text, so the
     * original exception is not attached.
     */
    void saveClient(IClientContext client, boolean saveSubs)
    throws EDatabaseException, IOException{

        logClient(client);
        
        try
        {
            PSEClient pseClient = m_regDBQ.saveClient(client.getId(), client.isInterbroker(), client.getCSC(),
                                                      client.getLastConnectedTime());
            Long cidL = (new Long(client.getId()));
            
            // Adding under the m_clientIdsInDb monitor keeps it consistent with the commit and
            // rollback handling of deletes.
            synchronized(m_clientIdsInDb)
            {
                addCidlToClientIdsInDb(cidL);
            }
            
            if (saveSubs)
            	saveClientSubscriptions(client, pseClient);
        }
        catch (EDatabaseException e)
        {
            throw new EDatabaseException(prAccessor.getString("STR057"));
        }        
    }

    /**
     * Same as saveClient(client, true), but saves the given subscriptions by client id instead of
     * reading them from the client.
     */
    void saveClient(IClientContext client, Collection subs)
        throws EDatabaseException, IOException
    {

        logClient(client);
        
        try
        {
			m_regDBQ.saveClient(
			    client.getId(), client.isInterbroker(), 
			    client.getCSC(), client.getLastConnectedTime()
			);
			
            Long cidL = (new Long(client.getId()));
            
            synchronized(m_clientIdsInDb)
            {
                addCidlToClientIdsInDb(cidL);
            }
            
            saveClientSubscriptions(client.getId(), subs);
        }
        catch (EDatabaseException e)
        {
            throw new EDatabaseException(prAccessor.getString("STR057"));
        }        
    }

	private void logClient(IClientContext client)
	{
		if (DEBUG) debug("call into saveClient, client is " + client); //$NON-NLS-1$
	}

    /**
     * This method deletes the client attributes.
     *
     * @param client_id the id of the client to be deleted
     */
    void delClient(long client_id)
        throws EDatabaseException 
    {

        if (DEBUG) debug("call into delClient"); //$NON-NLS-1$

        // Subscriptions are deleted before the client row, and the id is only queued: it leaves
        // m_clientIdsInDb when the registry transaction commits.
        m_regDBQ.deleteClientSubscriptions(client_id);

        m_regDBQ.deleteClient(client_id);
        
        Long cidL = (new Long(client_id));
        synchronized(m_clientIdsInDb)
        {
        	m_volatileCRegDeletes.addElement(cidL);
        }
    }

    /**
     * This method returns the clients that have undelivered associations
     * for a given message_id.
     * 
     * @param tracking is the tracking number (aka, message_id).
     * @return a hash table of mappings clientid -> delivery info.
     */
    LongHashTable getUndelClientsByMsg(Long tracking)
        throws EDatabaseException{

        return m_pubSubDBQ.getUndelClientsByMsg(tracking);
    }

   /**
     * This method returns the client attributes for all clients.
     */
    LongHashTable getAllClientAttributes()
        throws EDatabaseException{

        if (DEBUG) debug("call into getAllClientAttributes"); //$NON-NLS-1$

        // Every client id loaded from the registry is marked as known, so isClientInDb reports
        // true for it.
        LongHashTable ht = m_regDBQ.getAllClients();

        Enumeration enu = ht.keys();
        while(enu.hasMoreElements()){
            Long cidL = (Long)enu.nextElement();
            
            addCidlToClientIdsInDb(cidL);
        }

        if (DEBUG1) debug("getAllClientAttributes added to m_clientIdsInDb ct= "+ht.size());
        
        return ht;
    }

	/**
	 * Check-then-put; saveClient holds the m_clientIdsInDb monitor around this call.
	 */
	private void addCidlToClientIdsInDb(Long cidL)
	{
		if (!m_clientIdsInDb.containsKey(cidL))
        {
        	m_clientIdsInDb.put(cidL, cidL);
        }
	}

    /**
     * This method returns the client subscriptions that correspond to a client id.
     */
    Vector/*<DBSubscription>*/ getClientSubscriptions(long cid)
    	throws EDatabaseException{

        if (DEBUG) debug("call into getClientSubscriptions"); //$NON-NLS-1$

        return m_regDBQ.getClientSubscriptions(cid);
    }
    
    /**
     * This method returns the subscriptions for all clients.
     */
    Vector/*<DBSubscription>*/ getSubscriptions()
        throws EDatabaseException{

        if (DEBUG) debug("call into getSubscriptions"); //$NON-NLS-1$

        return m_regDBQ.getAllClientSubscriptions();
    }


    /**
     * This method returns the last syncpoint location
     */
    SyncpointLoc getSyncPtLoc()
        throws EDatabaseException{

        SyncpointLoc l_syncpoint = null;

        if (DEBUG) debug("call into getSyncPtLoc"); //$NON-NLS-1$

        l_syncpoint = m_regDBQ.getSyncPtLoc();

        if (DEBUG) debug("about to return l_syncpoint: " + l_syncpoint); //$NON-NLS-1$

        return l_syncpoint;
    }

    
    /**
     * This method stores in the database the last syncpoint location
     */
    void writeSyncPtLoc(SyncpointLoc spl)
        throws EDatabaseException{

        if (DEBUG) debug( "call into writeSyncPtLoc" ); //$NON-NLS-1$

        m_regDBQ.setSyncPtLoc(spl);
    }


    /**
     * This method returns the code for the security mode.
     */
    byte getSecurityMode()
        throws EDatabaseException
    {

        if (DEBUG) debug("call into getSecurityMode"); //$NON-NLS-1$

        byte m_secattr = m_regDBQ.getSecurityMode();

        if (DEBUG) debug("After getSecurityMode m_secattr is: " + m_secattr); //$NON-NLS-1$

        return m_secattr;
    }

    /**
     * returns the last know state by querying the REG table.
     * @throws EDatabaseException when a problem occurs
     */
    public int getBrokerLastKnownState()
        throws EDatabaseException
    {

        if (DEBUG) debug("call into getBrokerLastKnownState"); //$NON-NLS-1$

        int state = m_regDBQ.getBrokerLastKnownState();

        debugBrokerLastKnownState(state);
        return state;
    }

    /**
     * stores the last known state in the REG table.
     * @throws EDatabaseException when a problem occurs
     */
    public void setBrokerLastKnownState( int state )
        throws EDatabaseException
    {
        if (DEBUG) debug("call into setBrokerLastKnownState"); //$NON-NLS-1$
        m_regDBQ.setBrokerLastKnownState(state);
        debugBrokerLastKnownState(state);
    }
    
	private void debugBrokerLastKnownState(int state)
	{
		if ( DEBUG )
		{
			debug( "Broker last known state is " + BrokerStatus.State.get(state) ); //$NON-NLS-1$
		}
	}
    
    /**
     * This method returns the last peak message count.
     */
    int getPeakMsgCount(){

        if (DEBUG) debug("call into getPeakMsgCount"); //$NON-NLS-1$

        return m_PeakMsgCount;
    }

    /**
     * This method sets the last peak message count to the current one.
     */
    void resetPeakMsgCount() 
        throws EDatabaseException {

        if (DEBUG) debug("call into resetPeakMsgCount"); //$NON-NLS-1$

        // Refreshes the current count from the database, then sets the peak to it even when the
        // old peak was higher.
        int msgCount = getMsgCount();
        m_PeakMsgCount = msgCount;
    }        

    /**
     * A one-element Class array holding Long.TYPE, matching the parameter list of delMsgs(long);
     * the getter returns a clone so the shared array cannot be changed.
     */
    private static final Class[] s_delMsgsParams = new Class[] { Long.TYPE } ;
    public static Class[] getDelMsgsParams()
    {
        return (Class[])s_delMsgsParams.clone();
    }
    /**
     * Deletes every undelivered mapping of the client, subtracts 87 per mapping from the pending
     * size and feeds the count to the cleaner threshold.
     */
    public int delMsgs(long clientID) throws EDatabaseException
    {
        long strt = 0;

        if (DEBUG1)
        {
            debug("call into delMsgs(long clientID), client_id is " + clientID); //$NON-NLS-1$
            strt = System.currentTimeMillis();
        }
        
        int del_count = m_pubSubDBQ.delUndelMsgsCidTx(clientID);

        if (DEBUG1)
        {
            // Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1 and 1500 ms
            // gives 2.
            long time = (System.currentTimeMillis() - strt + 500)/1000;
            if (del_count > 0)
            {
            	debug("delMsgs: deleted all msgs for client "+clientID+" ct= "+del_count+" msgs; time(secs)= "+time); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        
        updateVolatileTopicDBSize(-(del_count*87));
        updateMsgDeleteCount(del_count);

        return del_count;       
    }
    
    int delMsgs(long clientID, long messageId, int batchsize) throws EDatabaseException
    {
        debugClientId( clientID);

        long strt = 0;

        if (DEBUG1)
        {
            strt = System.currentTimeMillis();
        }
        
        // Passes the client, the message id and the batch size to the query object; the debug line
        // below is written only when the count differs from the batch size.
        int del_count = m_pubSubDBQ.delUndelMsgsCidTx( clientID, messageId, batchsize);

        if (DEBUG1)
        {
            long time = (System.currentTimeMillis() - strt + 500)/1000;

            if (del_count > 0 && del_count != batchsize)
            {
            	debug("DelMsgs: deleted msgs for client "+clientID+" maxMsgId= "+messageId+" ct= "+del_count+" msgs; time(secs)= "+time); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        updateVolatileTopicDBSize( -(del_count*87));
        if (DEBUG)
        {
        	debug("delMsgs, deleted " + del_count + " messages for client_id " + clientID); //$NON-NLS-1$ //$NON-NLS-2$
        }
        updateMsgDeleteCount(del_count);

        return del_count;       
    }

    /**
     * Clears the client registry in one transaction; on success, the known-client set and pending
     * deletes are emptied as well. If it fails, it tries a rollback, ignores any rollback error
     * and rethrows the original exception.
     */
    public void deleteClientRegistryDbData() throws EDatabaseException
    {
        beginRegDBTran();
        
        try
        {
            m_regDBQ.clearClientRegistryDbData();
            commitRegTran(true);
        }
        catch( EDatabaseException ex )
        {
            try{ rollbackRegTran(); } catch( EDatabaseException e){}
            throw ex;
        }
        finally
        {
            releaseRegDBTran();
        }
    }

    public void deleteRBRegistryDbData() throws EDatabaseException
    {
        // Each element is an Object array whose first slot holds the remote broker's client id as
        // a Long. No lock or commit is taken in this method.
        Vector rbs = m_routingDBQ.getRemoteBrokers();
        Enumeration enu = rbs.elements();
        
        while(enu.hasMoreElements())
        {
            Object[] rb = (Object[])enu.nextElement();
            long cid = ((Long)rb[0]).longValue();
            m_routingDBQ.deleteRemoteBroker(cid);
        }
    }

    public void deleteRouteInfoDbData() throws EDatabaseException
	{
		// The route list is read before the lock is taken; all deletes are then committed
		// together, and the lock is released even on failure.
		Vector routes = m_routingDBQ.getRoutes();
		Enumeration enu = routes.elements();

		m_routingDBQ.acquireLock();
		try
		{
			while (enu.hasMoreElements())
			{
				RouteInfo route = (RouteInfo) enu.nextElement();
				m_routingDBQ.deleteRoutesByNodeGlobalBrokerTx(route.getNodeName(), route.getGlobalName(),
						route.getBrokerName());
			}

			m_routingDBQ.commit();
		}
		finally
		{
			m_routingDBQ.releaseLock();
		}
	}

    /**
     * For each client with undelivered mappings, it starts deleting the subscription when the
     * client is not registered, or when it is a non-durable subscriber that supports Flow To Disk
     * or is XOnce. Durable clients keep their mappings.
     */
    void deleteNonDurableUndelMsgs(long maxMessageId) throws EDatabaseException
    {        
        Vector allUndelClients = m_pubSubDBQ.getAllUndelClients();
        
        if(allUndelClients == null){
            return;
        }

        for(int ii=0; ii < allUndelClients.size(); ii++)
        {
            long clientId = ((Long)allUndelClients.elementAt(ii)).longValue();

            IClientContext cc = null;
            try
            {
                cc = AgentRegistrar.getAgentRegistrar().getClient(clientId);
            }
            catch (EClientNotRegistered ecne)
            {
                cc = null;
            }
            // The null test short-circuits, so unregistered clients are handled before any
            // application-id check.
            if( cc == null || 
                (SessionConfig.isNonDurableSubscriber(cc.getAppid()) &&
                    (SessionConfig.isFlowToDiskSupported(cc.getAppid()) || cc.isXOnce())) 
            )
            {
                // Bit 64 of the debug flags controls this log line; cc may be null here and then
                // prints as null.
                if (checkDebugFlags( 64 )) debug( "Deleting all msgs in db for " + cc +" cid= " + clientId ); //$NON-NLS-1$ //$NON-NLS-2$

                AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().beginDeleteSubscription(cc, 
                                                                                                   clientId, 
                                                                                                   maxMessageId,
                                                                                                   true,
                                                                                                   true);
                
            }
        }
    }
     
    /**
     * Loads previous JMS connection ID from database.
     */
    long getLastConnectionID() throws EDatabaseException
    {
        if (DEBUG) debug("entering getLastConnectionIDd"); //$NON-NLS-1$

        long id = m_regDBQ.getLastConnectionID();

        if (DEBUG) debug("Last JMS connection id = " + id); //$NON-NLS-1$

        return id;
    }

    /**
     * Stores previous, current, or next JMS connection ID to database.
     */
    void setLastConnectionID(long id) throws EDatabaseException
    {
        if (DEBUG) debug("Saving last JMS connection ID = " + id); //$NON-NLS-1$

        m_regDBQ.setLastConnectionID(id);

        if (DEBUG) debug("leaving setLastConnectionID"); //$NON-NLS-1$
    }

	public long getLogTime() throws EDatabaseException 
	{
		if ( DEBUG )
		{
			debug("entering getLogTime"); //$NON-NLS-1$
		}

		long lt = m_regDBQ.getLogTime();
		
		if ( DEBUG )
		{
			debug("leaving getLogTime"); //$NON-NLS-1$
		}

		return lt;
	}
	
    /**
     * Describes the two metrics this class can publish, for registration by the metrics framework.
     */
    public static List getMetricsInfo() {
		if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BrokerDatabase - getMetricsInfo ", Config.INFO); //$NON-NLS-1$

        ArrayList infos = new ArrayList();
    	
        infos.add(MetricsFactory.createMetricInfo(BROKER_BYTES_TOPIC_DB_SIZE_METRIC,
													(short) 0,
													"Total size in bytes of topic message store.",  //$NON-NLS-1$ 
													null,
													false,
													true,
													true,
													true,
													BROKER_BYTES_TOPIC_DB_SIZE_METRIC_UNITS));
        infos.add(MetricsFactory.createMetricInfo(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC,
				(short) 0,
				"Total size in bytes of in-memory allocations associated with messages offloaded to the message store due to Flow To Disk.",  //$NON-NLS-1$ 
				null,
				false,
				true,
				true,
				true,
				BROKER_BYTES_FTD_MEMORY_SIZE_METRIC_UNITS));
        return infos;       
    }

    /**
     * Creates each statistic only once, even if enabling is requested again, and registers it.
     * Being static and synchronized keeps enable and disable from interleaving.
     */
    public synchronized static void enableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(BROKER_BYTES_TOPIC_DB_SIZE_METRIC)) {
				logMessage(BROKER_BYTES_TOPIC_DB_SIZE_METRIC);
            	if (m_totalTopicDBSizeStat == null) {
            		IStatisticProvider[] topicDBSizeProviders = { new IStatisticProvider(){
						public void updateStatistic(ISampledStatistic statistic) {
							// Samples only the committed total, so pending size changes appear
							// after the next commit.
							statistic.updateValue(m_totalTopicDBSize);
						}

						public void resetStatistic(ISampledStatistic statistic) {
						}
            		}};
            		m_totalTopicDBSizeStat = StatisticsFactory.createStatistic(
            				(short) 0, // type
            				false, // scrollable 
            				topicDBSizeProviders, 
            				(short)0);  // scrollSize
            		metricsRegistrar.registerMetric(BROKER_BYTES_TOPIC_DB_SIZE_METRIC, m_totalTopicDBSizeStat);
            		
            	}
            }
            else if (ids[i].equals(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC)) {
                logMessage(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC);
                if (m_ftdMemorySizeStat == null) {
                    IStatisticProvider[] ftdMemorySizeProviders = { new IStatisticProvider(){
                        public void updateStatistic(ISampledStatistic statistic) {
                            // Samples the Flow To Disk manager's current memory size each time.
                            statistic.updateValue(FlowToDiskMemoryManager.getFlowToDiskMemoryManager().getMemorySize());
                        }

                        public void resetStatistic(ISampledStatistic statistic) {
                        }
                    }};
                    m_ftdMemorySizeStat = StatisticsFactory.createStatistic(
                            (short) 0, // type
                            false, // scrollable 
                            ftdMemorySizeProviders, 
                            (short)0);  // scrollSize
                    metricsRegistrar.registerMetric(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC, m_ftdMemorySizeStat);
                    
                }
			}
        }
    }
	private static void logMessage(IMetricIdentity metric) 
	{
		if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BrokerDatabase: enabling metric " + metric,  //$NON-NLS-1$
		        3);
	}

    /**
     * Unregisters each requested metric and clears its field, so a later enable creates and
     * registers a new statistic.
     */
    public synchronized static void disableMetrics(IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(BROKER_BYTES_TOPIC_DB_SIZE_METRIC)) {
				m_totalTopicDBSizeStat =  logMessageUnregisterMetric(BROKER_BYTES_TOPIC_DB_SIZE_METRIC, metricsRegistrar, ids, i);
            }
            else if (ids[i].equals(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC)) {
                m_ftdMemorySizeStat =  logMessageUnregisterMetric(BROKER_BYTES_FTD_MEMORY_SIZE_METRIC, metricsRegistrar, ids, i);
            }
        }
    }

	/**
	 * Returns null every time, so the caller's assignment clears the stored statistic.
	 */
	private static IStatistic logMessageUnregisterMetric(
			IMetricIdentity metric,
			IMetricsRegistrar metricsRegistrar, IMetricIdentity[] ids, int i) 
	{
		if (Config.DEBUG) BrokerComponent.getComponentContext().logMessage("BrokerDatabase: Disabling metric " + metric,  //$NON-NLS-1$
		        3);
		metricsRegistrar.unregisterMetric(ids[i]);
		return null;
	}
	
    /**
     * Adjusts the pending delta under the size lock; the debug log reads the old value outside the
     * lock.
     */
    private static void updateVolatileTopicDBSize(long value)
    {
    	if (Config.DEBUG)
    	{
			BrokerComponent.getComponentContext().logMessage("Updating total durable size = " + m_volatileTopicDBSize
					+ " update = " + value, Config.INFO); //$NON-NLS-1$
    	}

    	synchronized (m_totalTopicDBSizeSyncObj)
        {
			m_volatileTopicDBSize += value;
        }
    }
    
    // counts the expired messages added to the database; reaching
    // exp_till_cleanup triggers a cleaner run
	private void expireMsgCounter() 
	{
		// Each message with an expiry adds 1 to the counter under this, and the cleaner check runs
		// after the lock is released.
		synchronized (this) 
		{
			int weight = 1;
			exp_msg_added += weight;
		}

        checkStartCleaner();
	}

    /** see checkStartCleaner(boolean, boolean) */
    private final void checkStartCleaner()
    {
		// Normal check, with no forcing and a real size comparison.
		checkStartCleaner(false, false);
    }
    
    /** see checkStartCleaner(boolean, boolean) */
    private final void checkStartCleaner(boolean force)
    {
		// trimMessages uses this form with true to start a run regardless of the counters.
		checkStartCleaner(force, false);
    }
    
    /**
     * Checks to see if Cleaner maintenance should executed, considering the following items:
     * - if enough expired messages have been written to the db 
     * - if enough mappings to expired messages have been deleted
     * - if force is true, forces the cleaner to start if it is not already running
     * or
     * - we are over the max size for data stored to the db
     * 
     * @param force if true, forces a cleaner run even if all the threshold counters and size are not reached 
     * @param forceDbSize if true, treats the db size as over the maximum without checking it  
     */
    private final void checkStartCleaner(boolean force, boolean forceDbSize)
    {
    	// The size conditions are computed first under the size lock, then the start decision is
    	// taken under this, so the two locks are never held together here.
    	boolean startCleanerBasedOnDbSize = false;
    	long dbSize = 0;

        // A forced start ignores size entirely; a forced size check treats the store as full
        // without comparing.
        if (!force)
        {
	    	if (forceDbSize)
	    	{
	    		startCleanerBasedOnDbSize = true;
	    		// This read of the total is not taken under the size lock; the value is only
	    		// logged.
	    		dbSize = m_totalTopicDBSize;
	    	}
	    	else if (Config.MAX_TOPIC_DB_SIZE > 0)
	        {
	    		// calc max limit of db 
	        	long maxTopicDBSize = (long)Config.MAX_TOPIC_DB_SIZE*1024L*1024L;
	        	
	        	// The limit is configured in megabytes; for example, 100 gives 104,857,600 bytes,
	        	// and a larger total marks the store as over its limit.
	        	synchronized (m_totalTopicDBSizeSyncObj)
	            {
	                if ( m_totalTopicDBSize > maxTopicDBSize )
	                {
	            		startCleanerBasedOnDbSize = true;
						dbSize = m_totalTopicDBSize;
	                }
	            }
	        }
        }

        synchronized (this) 
        {
        	// During shutdown no cleaner is started.
        	if (Broker.exiting || Broker.isInShutdown())
        	{
        		return;
        	}
        	
        	boolean runCl = false;
        	
        	// A run already in progress, or a cleaner not yet enabled by startCleaner, blocks
        	// every start, including a forced one.
        	if (m_okToRunCleaner)
        	{
	        	
	        	if (force)
	        	{
	        		if (DEBUG1) debug("Message cleanup activated. force=true; exp_msg_added= "+exp_msg_added+" msgs_assoc_deleted= "+msgs_assoc_deleted); //$NON-NLS-1$ //$NON-NLS-2$
	        		runCl=true;
	        	}
	        	else if (exp_msg_added >= exp_till_cleanup || msgs_assoc_deleted >= msgs_till_msg_cleanup)
	            {
					// Example: with an expiry threshold of 500, the 500th message with an expiry
					// starts a run, as does reaching the mapping-deletion threshold.
					if (DEBUG1) debug("Message cleanup activated. exp_msg_added= "+exp_msg_added+" msgs_assoc_deleted= "+msgs_assoc_deleted); //$NON-NLS-1$ //$NON-NLS-2$
	                runCl=true;
	            }
	        	else if (msgs_assoc_deleted > 0 && startCleanerBasedOnDbSize) 
	        	{
					// A full store starts a run only when at least one mapping has been deleted
					// since the last start.
					if (DEBUG1) debug("Message cleanup activated. startCleanerBasedOnDbSize; size= "+dbSize+" exp_msg_added= "+exp_msg_added+" msgs_assoc_deleted= "+msgs_assoc_deleted); //$NON-NLS-1$ //$NON-NLS-2$
					runCl=true;
				}
	            
	        	if (runCl) {
	                // Called while holding this; runCleaner's own synchronization on this
	                // re-enters the same lock.
	                runCleaner(); 
	            }
        	}
        }
    }

    /* This method runs the cleaner code */
	public synchronized void runCleaner() 
	{
            // The thread runs this object's run method. The flag is cleared and both counters are
            // zeroed here, so counts made during the run decide the next start.
            Thread cleanupThread = new Thread(this,"DbCleaner"); //$NON-NLS-1$
            m_okToRunCleaner = false;
            cleanupThread.start();
            msgs_assoc_deleted = 0;
            exp_msg_added = 0;
	}
	
    /* this enables the ability to run the Cleaner and call checkStartCleaner to run the Thread */
    void startCleaner()
    {
    	// Allows cleaner runs from now on and starts one at once if the constructor's preset
    	// counters already meet the thresholds.
    	synchronized(this)
    	{
    		m_okToRunCleaner = true;
    	}

    	checkStartCleaner();
    }

    /**
     * Derives the startup maximum id from three sources, loads the stored topic size into the
     * committed total, and restores the sequence counter. An empty store gets a zeroed counters
     * row written back.
     */
    private void setInitialValues() throws EDatabaseException{

        if( DEBUG1 ) debug("setInitialValues starting" ); //$NON-NLS-1$
       
    	long start = System.currentTimeMillis();
    	long time = 0;
    	
        // The queue store's maximum is the first candidate for the startup maximum id.
        Long ptpMax = m_ptpDBQ.getMaxAddedMessageId();
        if (ptpMax != null)
        	m_StartupMaxIdUsed = ptpMax.longValue();
        
    	time = System.currentTimeMillis()-start;
    	if( DEBUG1 ) debug("setInitialValues: got max ptp msgId; value= " + ptpMax + ", secs= " + (time/1000) );
    	start = System.currentTimeMillis();
    	
    	
        // The pub/sub counters row maximum replaces the candidate only when it is larger.
        Long pubsubMsgMax = m_pubSubDBQ.getMaxIDFromCounters();

    	time = System.currentTimeMillis()-start;

        long lvalue = 0;

        if (pubsubMsgMax != null)
        {
        	lvalue = pubsubMsgMax.longValue();
        	configStartupMaxIdUsedToLValue(lvalue);
        }
        
    	if( DEBUG1 ) debug("setInitialValues: got max values in Messages; value= "+lvalue+", secs= " + (time/1000) );
    	start = System.currentTimeMillis();
    	
    	
        // The undelivered-mapping maximum can raise the startup maximum once more; for example,
        // candidates 40, 55 and 52 give 55.
        Long pubsubUndelMax = m_pubSubDBQ.getMaxValueInUndelMsgs();

    	time = System.currentTimeMillis()-start;

        lvalue = 0;

        if (pubsubUndelMax != null)
        {
        	lvalue = pubsubUndelMax.longValue();
            configStartupMaxIdUsedToLValue(lvalue);
        }

    	if( DEBUG1 ) debug("setInitialValues: got max values in UndelMsgs; value= "+lvalue+", secs= " + (time/1000) );	

    	// The running maximum starts at the startup maximum, so new ids are compared against it.
    	updateMaxAddedMessageId(m_StartupMaxIdUsed); 

        if (ptpMax != null)
        {
            updateMaxAddedQueueMessageId(ptpMax.longValue());
        }
        else
        {
            // -1 marks a queue store with no maximum.
            updateMaxAddedQueueMessageId(-1);
        }

        // The stored size goes in as a pending delta and is folded into the committed total just
        // below.
        m_volatileTopicDBSize = m_pubSubDBQ.getTopicDBSize();
        if (DEBUG1) debug("Initial durable size (read from db): "+m_volatileTopicDBSize); //$NON-NLS-1$

        updateTopicDBSizeStat(false);

        // we need to get the the sequence number value from the db.
        start = System.currentTimeMillis();

        // A startup maximum of 0 is treated as an empty store: the counters row is written with
        // sequence 0 and the current total size, and numbering starts again at 1.
        if (m_StartupMaxIdUsed == 0)
        {
            m_pubSubDBQ.updateCounters(0, m_totalTopicDBSize, 0);
            
            m_sequenceNumber = 0L;
            m_lastUpdatedSeqNo = m_sequenceNumber;
            m_StartupMaxSeqNoUsed = m_sequenceNumber;            
        }
        else
        {
            // Otherwise numbering continues from the stored sequence counter.
            m_sequenceNumber = m_pubSubDBQ.getSeqnoCounter();
            m_lastUpdatedSeqNo = m_sequenceNumber;
            m_StartupMaxSeqNoUsed = m_sequenceNumber;            
        }

        // No message has been deleted in this run yet.
        m_maxDeletedMessageId = -1;

        time = System.currentTimeMillis()-start;
        
        if (DEBUG1) debug ("setInitialValues: got max sequenceNumber; secs= "+(time/1000)); //$NON-NLS-1$
    }

	private void configStartupMaxIdUsedToLValue(long lvalue)
	{
		// Keeps the larger of the current startup maximum and the candidate.
		if (lvalue > m_StartupMaxIdUsed) {
            m_StartupMaxIdUsed = lvalue;
        }
	}
    
    /**
     * Takes the current sequence number and the larger of the topic and queue maxima as the new
     * startup values.
     */
    public void setFailoverInitialValues() {
        // recalculate the startup counters from the current values
        m_StartupMaxSeqNoUsed = m_sequenceNumber;
        m_StartupMaxIdUsed = Math.max(m_maxAddedMessageId, m_maxAddedQueueMessageId);
    }

    /**
     * Writes the counters row inside the current pub/sub transaction only when the sequence or
     * maximum id changed, or when size changes are pending.
     */
    private void updateInternalCountersTx() throws EDatabaseException
    {
        /* The message size updates use delta and is never reset
         * to the most current total message size.
         */
        if( m_sequenceNumber != m_lastUpdatedSeqNo ||
            m_maxAddedMessageId != m_lastUpdatedMessageId ||
            m_volatileTopicDBSize != 0)
        {
            if( DEBUG ) debug( "Updating size: " + m_volatileTopicDBSize + " SeqNo: " + m_sequenceNumber ); //$NON-NLS-1$ //$NON-NLS-2$
            // The committed total plus the pending delta is written here because the fold into the
            // total happens only after commit; for example, 10,000 plus 1,211 stores 11,211.
            m_pubSubDBQ.updateCountersTx(m_sequenceNumber, (m_totalTopicDBSize + m_volatileTopicDBSize), m_maxAddedMessageId);
            m_lastUpdatedSeqNo = m_sequenceNumber;
            m_lastUpdatedMessageId = m_maxAddedMessageId;
        }
    }

    private void updateQueueInternalCountersTx() throws EDatabaseException
    {
        // The queue id counter is written only when it changed since the last write.
        if( m_maxAddedQueueMessageId != m_lastUpdatedQueueMessageId )
        {
            if( DEBUG ) debug( "Updating Queue MessageId: " + m_maxAddedQueueMessageId ); //$NON-NLS-1$
            m_ptpDBQ.updateCountersTx(m_maxAddedQueueMessageId);
            m_lastUpdatedQueueMessageId = m_maxAddedQueueMessageId;
        }
    }
        
    /**
     * This method stores the counters in the database. The total topic
     * db size held in memory is not changed here.
     */
    public void updateCounters(long   seqNo,
                               long   topicDBSize,
                               long   messageId)
        throws EDatabaseException
    {
        if( DEBUG ) debug( "Updating size: " + topicDBSize + " SeqNo: " + seqNo + " MsgId: " + messageId ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        
        // Writes the given values directly instead of through the current transaction, and records
        // them as last written so the next commit skips an unchanged write.
        m_pubSubDBQ.updateCounters(seqNo, topicDBSize, messageId);
        m_lastUpdatedSeqNo = seqNo;
        m_lastUpdatedMessageId = messageId;
    }

    /**
     * Moves the pending delta into the committed total under the size lock, optionally resets the
     * message saver's database space, and then tries to release blocked publishers while still
     * holding that lock.
     */
    private void updateTopicDBSizeStat(boolean resetSaverDbSpace)
    {
        synchronized (m_totalTopicDBSizeSyncObj)
        {
            m_totalTopicDBSize += m_volatileTopicDBSize;
            m_volatileTopicDBSize = 0;
            if (resetSaverDbSpace)
            {
            	MsgSaver saver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
            	if (saver != null)
            	{
            		saver.resetDbSpace();
            	}
            }
            
            releaseAllPublishersBlockedOnDbSpace();
        }
    }    
    
    boolean hasRoomForMgramNL( IMgram msg )
    {
		// When the message does not fit, a cleaner start based on size is requested as well.
		boolean hasRoom = hasRoomForMgram(msg);
		if( !hasRoom )
        {
	        // over the size limit for data stored to the db: start the cleaner
	        // if it is not already running
	        checkStartCleaner(false, true);
        }
		return hasRoom;
    }
    
    /**
     * Checks whether the committed total plus the message saver's database space plus this
     * message's serialized length still fits the limit. Example: a 100 MB limit (104,857,600
     * bytes) against 104,000,000 + 500,000 + 400,000 = 104,900,000 returns false. No limit,
     * meaning 0 or less, always fits.
     */
    boolean hasRoomForMgram(IMgram msg)
	{
    	MsgSaver saver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
		long msgSaverDbSpace = 0;
        synchronized (m_totalTopicDBSizeSyncObj)
        {
        	if (saver != null)
        	{
        		msgSaverDbSpace = saver.getDbSpace();
        	}
        	
        	long maxTopicDBSize = (long)Config.MAX_TOPIC_DB_SIZE*1024L*1024L;
            if ( Config.MAX_TOPIC_DB_SIZE > 0 && 
            	(maxTopicDBSize < m_totalTopicDBSize+msgSaverDbSpace+msg.serializedLength()) )
            {
            	return false;
            }
        }
		return true;
	}
    
    void releaseAllPublishersBlockedOnDbSpace()
    {
        synchronized (m_totalTopicDBSizeSyncObj)
        {
            // With no blocked clients there is nothing to check.
            if (m_clientsBlockedOnDbSpace.m_count > 0)
            {
            	boolean releaseBlockedPublishers = false;
            	if (Config.MAX_TOPIC_DB_SIZE > 0)
            	{
					long resumeTopicDBSize = calcResumeTopicDbSize();
	            	// Example: a 100 MB limit with a restart threshold of 20 gives a resume level
	            	// of 83,886,080 bytes, so publishers stay blocked until the total falls to
	            	// that level or below.
	            	if (resumeTopicDBSize >= m_totalTopicDBSize)
	            	{
	            		releaseBlockedPublishers = true;
	            	}
            	}
            	else
            	{
            		// no size limit configured, so nothing should stay blocked
            		releaseBlockedPublishers = true;
            	}
            	
            	if (releaseBlockedPublishers)
            	{
		            for(int ii = 0; ii < m_clientsBlockedOnDbSpace.m_count; ii++)
		            {
		                IClientContext client = (IClientContext)m_clientsBlockedOnDbSpace.m_data[ii];
		                
		                // The client's lock is taken while the size lock is held, so this nests
		                // size lock, then client lock.
		                synchronized(client.getSyncObj())
		                {
		                	client.getOutQueue().dbSpaceReleaseBlockedPublishers();
		                }
		            }
		            
		            // Every blocked client is released at once, and the list is emptied by
		            // resetting its count.
		            m_clientsBlockedOnDbSpace.m_count = 0;
            	}
            }
        }
    }

	/**
	 * Computes the total size in bytes at or below which blocked publishers resume. With the limit
	 * above the threshold, it is the limit minus the threshold in megabytes; otherwise it is one
	 * megabyte under the limit, and a 1 MB limit uses 90 percent, or 943,718 bytes.
	 */
	private long calcResumeTopicDbSize() 
	{
		long resumeTopicDBSize = 0;
		if (Config.MAX_TOPIC_DB_SIZE > Config.TOPIC_DB_SIZE_RESTART_THRESHOLD)
		{
			resumeTopicDBSize = (Config.MAX_TOPIC_DB_SIZE-Config.TOPIC_DB_SIZE_RESTART_THRESHOLD)*1024L*1024L;
		}
		else
		{
			resumeTopicDBSize = (Config.MAX_TOPIC_DB_SIZE-1)*1024L*1024L;
			if (resumeTopicDBSize == 0)
			{
				// low enough boundary to Restart publishers 
				resumeTopicDBSize = (long)(0.9*Config.MAX_TOPIC_DB_SIZE*1024.0*1024.0);
			}
		}
		return resumeTopicDBSize;
	}

    void releaseClientBlockedOnDbSpace(IClientContext client)
    {
        // The client is released whether or not it was in the blocked list, and is removed from
        // the list if present.
        synchronized (m_totalTopicDBSizeSyncObj)
        {
            client.getOutQueue().dbSpaceReleaseBlockedPublishers();
            
            int clientIndex = m_clientsBlockedOnDbSpace.indexOf(client, 0);
            if (clientIndex > -1)
            {
                m_clientsBlockedOnDbSpace.removeElementAt(clientIndex);
            }
        }
    }
    
    /**
     * When the committed total plus the saver's database space exceeds the limit, asks each client
     * to flow-control its publisher. Clients that agree are added to the blocked list once. No
     * limit returns without doing anything.
     */
    void blockPublisherOnDbSpace(FastVector clients, PublishLimiter pubLimiter)
    {
    	MsgSaver saver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
    	long msgSaverDbSpace = 0;
        synchronized (m_totalTopicDBSizeSyncObj)
        {
        	if (saver != null)
        	{
        		msgSaverDbSpace = saver.getDbSpace();
        	}
        	
            if ( Config.MAX_TOPIC_DB_SIZE <= 0 )
            {
                return;
            }
            long maxTopicDBSize = (long)Config.MAX_TOPIC_DB_SIZE*1024L*1024L;
            // Unlike hasRoomForMgram, no message length is added here.
            if ( maxTopicDBSize < m_totalTopicDBSize+msgSaverDbSpace )
            {
                for ( int ii = 0; ii < clients.m_count; ii++ )
                {
                    IClientContext client = (IClientContext) clients.m_data[ii];
                    if ( client.dbSpaceFlowControlPublisher(pubLimiter) )
                    {
                        if (m_clientsBlockedOnDbSpace.indexOf(client, 0) == -1)
                        {
                            m_clientsBlockedOnDbSpace.addElement(client);
                        }
                    }
                }
            }
        }
    }

    private long getNextSequenceNumber() throws EDatabaseException
    {
    	// Pre-increment, so the first number after a fresh start is 1.
    	return ++m_sequenceNumber;
    }

    public long getMaxAddedMessageId(){

    	long value;
    	// Read under the same lock that updateMaxAddedMessageId uses, so a reader never sees a
    	// partly written long.
    	synchronized(m_maxIdAddedSyncObj){
    		value =  m_maxAddedMessageId;
    	}
        return value;
    }

    /*
     * raises m_maxAddedMessageId to messageId if messageId is larger.
     */
    void updateMaxAddedMessageId(long messageId)
    {
    	synchronized(m_maxIdAddedSyncObj){
    		if(m_maxAddedMessageId < messageId){
    			m_maxAddedMessageId = messageId;
    		}
    	}
    }

    /*
     * raises m_maxAddedQueueMessageId to messageId if messageId is larger.
     * This method is not synchronized.
     */
    void updateMaxAddedQueueMessageId( long messageId ){

        if(m_maxAddedQueueMessageId < messageId){
            m_maxAddedQueueMessageId = messageId;
        }
    }
    
    long getMaxAddedQueueMessageId( ){
        return m_maxAddedQueueMessageId;
    }


    //store the max message id value that was used when the broker was started.
    //do not update this value anywhere else.
    public synchronized long getStartupMaxIdUsed(){
        return m_StartupMaxIdUsed;
    }

    //store the max sequence number id value that was used when the broker was started.
    //do not update this value anywhere else.
    public synchronized long getStartupMaxSeqNoUsed(){
        return m_StartupMaxSeqNoUsed;
    }


    public Db getDatabase(){
        return m_Database;
    }
    

    /**
     * Gets the cipher suite info from the database.
     * @return cipher suite info (<code>null</code> if none).
     */
    final CipherSuiteInfo getCipherSuiteInfo()
        throws EDatabaseException
    {
        return m_regDBQ.getCipherSuiteInfo();
    }

    /**
     * Sets the cipher suite info in the database.
     * @param cipherSuiteInfo the decision to be made by the administrator.
     */
    final void setCipherSuiteInfo(CipherSuiteInfo cipherSuiteInfo)
        throws EDatabaseException
    {
        m_regDBQ.setCipherSuiteInfo(cipherSuiteInfo);
    }

    /**
     * Checks in the current transaction whether a message row with this tracking number exists.
     */
    public boolean mgamExistsTx(long tracking) throws EDatabaseException,IOException
    {
        return m_pubSubDBQ.mgamExistsTx(tracking);
    }
    /**
     * Writes the message row on every call and hands out a new sequence number. Unlike addMessage,
     * it neither checks nor sets the saved flag and does not count expiring messages for the
     * cleaner.
     */
    public boolean saveMgramTx(IMgram message) throws EDatabaseException, IOException
    {
        long tracking = message.getBrokerHandle().getDbTracking();
        String JMSMessageID = null;
        if(!SessionConfig.isSystemSubject(message.getSubject()))
        {
        	JMSMessageID = Envelope.getMessageID(message);
        }
        long sequence = getNextSequenceNumber();
        message.getBrokerHandle().setSequenceNumber(sequence);
        updateMaxAddedMessageId(tracking); 
        // delivery timestamp..
        Date timestamp = getDbTimestamp(message);
        boolean addSuccess = m_pubSubDBQ.addMessageTx(message, tracking, sequence, timestamp, JMSMessageID);
        updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess, message);
        return addSuccess; 
    }
    
    /**
     * Each written message row adds 124 bytes plus its tracked size; for example, 1,000 bytes add
     * 1,124.
     */
    private static void updateVolatileTopicDBSizeCheckingAddSuccess(
    		boolean addSuccess, IMgram message) 
    {
		if (addSuccess)
		{// space for header plus message size
		    updateVolatileTopicDBSize(124+
		                              message.getBrokerHandle().getTrackedSize());
		}
	}
    
    public List getSyncUndelMessagesTx(long lotracking, long hitracking, int undelBaseSize, int maxSize) 
    throws EDatabaseException, InterruptedIOException
    {
        return m_pubSubDBQ.getSyncUndelMessagesTx(lotracking, hitracking, undelBaseSize, maxSize);
    }
    
    /**
     * Restores mappings with fresh local sequence numbers, giving one new number per run of equal
     * consecutive message ids. Ids 5, 5, 7 get n+1, n+1 and n+2, while 5, 7, 5 get three different
     * numbers.
     */
    public void saveUndelMessagesTx(List undels) throws EDatabaseException, InterruptedIOException
    {
        Iterator it = undels.iterator();
        long sequence = -1;
        long lastMid = -1;
        while(it.hasNext())
        {
            ClientDeliveryInfo cdi = (ClientDeliveryInfo)it.next();

            if (lastMid != cdi.messageid)
            {
                sequence = getNextSequenceNumber();
                lastMid = cdi.messageid;
            }
            
        	// Each restored id can raise the running maximum, so the cleaner's limit includes it.
        	updateMaxAddedMessageId(cdi.messageid); 

        	boolean addSuccess = m_pubSubDBQ.addUndelMsgTx(cdi.cid, cdi.messageid, sequence, 
        	                                               cdi.redelivered, cdi.expiration, 
        	                                               cdi.timestamp, cdi.size, cdi.fromRemote,
        	                                               cdi.persistent, cdi.undelSubjectIds);
        	updateVolatileTopicDBSizeCheckingAddSuccess(addSuccess);
        }
    }

	/**
	 * Each written mapping adds 87 bytes to the pending delta; the delete paths subtract the same
	 * amount.
	 */
	private static void updateVolatileTopicDBSizeCheckingAddSuccess(
			boolean addSuccess)
	{
		if (addSuccess)
		{
			updateVolatileTopicDBSize(87L);
		}
	}

    /**
     * Deletes mappings in chunks of at most maxTxnSize, committing after each chunk, until a pass
     * deletes nothing. Example: 250 mappings with a chunk size of 100 need four passes: 100, 100,
     * 50 and 0.
     */
    public void delAllUndelMsgs(int maxTxnSize) 
    throws EDatabaseException
    {
        int ct = 0;
        if( DEBUG1 ) debug("delAllUndelMsgs: starting " ); //$NON-NLS-1$
        do
        {
            ct = m_pubSubDBQ.delAllUndelMsgs(maxTxnSize);
            
            if (ct > 0)
            {
                updateVolatileTopicDBSize(-(ct*87));
                commitPubSubTran();
                
                if( DEBUG1 ) debug("delAllUndelMsgs: deleted "+ct);
            }
            
        } while (ct > 0);
    }
    
    /**
     * Ids deleted in an uncommitted registry transaction still report true until the commit
     * removes them.
     */
    public boolean isClientInDb(long cid)
    {
        return m_clientIdsInDb.containsKey(new Long(cid));
    }
    
    private void addVolatileCRegDelete(long cid)
    {
        synchronized(m_clientIdsInDb)
        {
        	m_volatileCRegDeletes.addElement(new Long(cid));
        }
    }

    /**
     * The timestamp is the current time when called; the message argument is not used.
     */
    private Date getDbTimestamp(IMgram m){
    	long time = System.currentTimeMillis();
    	return new Date(time);
    }

    /**
     * Trims the client's mappings through the query object, subtracts 87 per removed mapping,
     * counts them toward the cleaner threshold and then forces a cleaner start if none is running.
     */
    SavedMsgStats trimMessages(long            clientID,
                                            long              messageId,
                                            int               batchsize
                                            )       
        throws EDatabaseException
    {
        debugClientId( clientID);
        
        SavedMsgStats stats = m_pubSubDBQ.trimUndelMsgsCidTx( clientID, messageId, batchsize);

        int del_count = (int)stats.count;
        updateVolatileTopicDBSize( -(del_count*87));
        if (DEBUG)
        {
        	debug("trimMessages, deleted " + del_count + " messages for client_id " + clientID); //$NON-NLS-1$ //$NON-NLS-2$
        }
        updateMsgDeleteCount(del_count);
        checkStartCleaner(true);
        return stats;
    }

	private void debugClientId(long clientID)
	{
		if (DEBUG) debug( "call into delMsgs, client_id is " + clientID ); //$NON-NLS-1$
	}

	public long determineMaxMessageIdForTrimOp(long cid, long datetime) throws EDatabaseException 
	{
        // Asks the query object for the highest message id to trim for this client at the given
        // time.
        return m_pubSubDBQ.determineMaxMessageIdForTrimOpTx(cid,  datetime);
	}
}
