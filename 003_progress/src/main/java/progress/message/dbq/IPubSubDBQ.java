package progress.message.dbq;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import progress.message.broker.BrokerDatabase;
import progress.message.broker.MsgRestorePos;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbRef;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * Interface implements DBQ processing needed for Publish-Subscribe operations
 */
public interface IPubSubDBQ extends IDBQBase
{
    /**
     * The Tx methods share the caller's transaction; acquireLock must be held around them and
     * commit or rollback ends the work.
     */
    public void init() throws EDatabaseException;
    
    /**
     * jmsSize and messageSize are stored separately; both feed the size counters later read back
     * through getMessageCountAndSize.
     */
    public boolean addMessageTx(IMgram mgram, long jmsSize, long messageSize, Date jmsExpiration, String jmsMessageID)
        throws EDatabaseException, IOException;
    
    /**
     * One undelivered entry per subscriber; cids lists the subscriber ids the message is still
     * owed to.
     */
    public boolean addUndelMsgTx(long msgId, long cId, long trkId, boolean redeliver,
                                 Date time, Date trackerExpiration, int qos,
                                 boolean requestAck, boolean jmsdurable,
                                 Collection cids) throws EDatabaseException;

    /**
     * remainingSubscribers is the subscriber count left for the tracker; the result is the number
     * of entries deleted.
     */
    public int delUndelMsgCidTrkTx(long trkId, long remainingSubscribers) throws EDatabaseException;
    
    public boolean delUndelMsgSubjectCidTx(long msgId, long trkId, short jmsType) throws EDatabaseException;
    
    public LongHashTable retrieveSubjectAckMappingsTx(long delSubId, long deliveryId)
        throws EDatabaseException;
    
    public void updateRedeliveryTx(long delSubId, long deliveryId, boolean bval) 
        throws EDatabaseException; 
    
    /**
     * cancelCheck is polled during the query so a long restore can stop early; curMsgID marks
     * where the previous batch ended.
     */
    public List restoreMsgs(IQueryCancelCheck cancelCheck, long tableId, MsgRestorePos curMsgID, int numMsgsRestore,
    		boolean deliver, int streamVer) throws EDatabaseException, InterruptedIOException, InterruptedException;

    /**
     * restore messages for Sub Mode Durable based on positional information  for messages
     * restored so far. There are two ways to do this: (be carefully abouts ids being sorted), with assumptions listed
     * and then output.
     * 1. Assume no overlap of messages sent so far & in undel, send the messages which will
     * give you the highest seq#
     * 2. num of messages to get < queries
     *      start from start pos & get the number of messages. (has to adhere to upper limit)
     *      start from end to start and send this
     * 3. Assume that there is lot of ovelap but that there refcount of 1
     *      get num of messages from the start & check the presence in the messages sent so far
     *      do for end pos
     * @param cancelCheck classs to check if the query has been cancelled
     * @param tableId table id for which the messages should be returned
     * @param startPos the position to start at
     * @param endPos the position to end at
     * @param numMsgsRestore number of messages to restore
     * @param deliver if true, deliver the messages, else just offer
     * @param streamVersion version of protocol used to deliver.
     * @return the buffer with some messages
     * @throws EDatabaseException if db access has problems
     * @throws InterruptedIOException if the db access has io problems
     * @throws InterruptedException the thread is interrupted while waiting to be woken up by another thread
     */
    public List restoreMsgsForSMODurable(IQueryCancelCheck cancelCheck, long tableId,
        final boolean filterTable, MsgRestorePos startPos, MsgRestorePos endPos, int numMsgsRestore,
        boolean deliver,
        int streamVersion) throws EDatabaseException, InterruptedIOException, InterruptedException;

    /**
     * Reads up to msgCount messages for a client starting after the position given by messageId
     * and jmsTimestamp.
     */
    public Collection getMgramsFromPosTx(long clientId,
        long messageId, long jmsTimestamp, int msgCount)
        throws InterruptedIOException, EDatabaseException;

    /**
     * Same position rules as getMgramsFromPosTx but returns only count and size totals, without
     * loading the messages.
     */
    public BrokerDatabase.CountSizeUpdateInfo getCountSizeFromPosTx(long clientId,
        long messageId, long jmsTimestamp, int msgCount)
        throws InterruptedIOException, EDatabaseException;

    public IMgram getOffloadedMgram(long messageId, long clientId) throws EDatabaseException, InterruptedIOException;

    public IMgram getMgram(long messageId) throws EDatabaseException, InterruptedIOException;
    
    public IMgram getMgramTx(long messageId) throws EDatabaseException, InterruptedIOException;

    public BrokerDatabase.ClientDeliveryInfo getClientInfofromJMSMessageIDTx(String jmsMessageID, long clientId) throws EDatabaseException,
                InterruptedIOException;

    public BrokerDatabase.MgramInfo getMgramInfoFromJMSMessageIDtx(String jmsMessageID) throws EDatabaseException, InterruptedIOException;

    public LongHashTable getAllUndelMessageIDs() throws EDatabaseException;

    /**
     * expiredJMSIDAndJDBCSubIds is an output collection that receives entries found expired during
     * the update.
     */
    public void updateDeliveryInfoTx(long messageID, long clientId, boolean redelivered,
        long numUndelMessages, java.util.Date expiration, java.util.Date timeStamp, int jmsPriority,
        boolean deliveryManagement, boolean nextdel, Collection expiredJMSIDAndJDBCSubIds)
        throws EDatabaseException;

    public boolean getJmsRedelivered(final long messageID, final long clientId)
        throws EDatabaseException;

    public boolean delMessageTx(long messageId) throws EDatabaseException;

    public int getMessageSizeTx(long messageId) throws EDatabaseException;

    public int delUndelMsgsCidTx(final long clientId) throws EDatabaseException;
    
    public int delUndelMsgsCidTx(final long clientId, long subId, int jmsType) throws EDatabaseException;

    public int getMsgRefCount(final long messageID) throws EDatabaseException;

    /**
     * Reference counts split by client for one table, as opposed to the single total above.
     */
    public LongHashTable getMsgRefCount(final long messageID, final long tableId) throws EDatabaseException;

    public Vector getUndelExpIdsBatch(final long tableId, final long numberEntries) throws EDatabaseException;

    /**
     * Gets the 'client-msgId' entries that have expired according to the value of the given
     * <code>tableId</code>, up to a maximum count of <code>numberEntries</code>.
     * 
     * @param tableId
     * @param numberEntries
     * @throws EDatabaseException
     */
    public BrokerDatabase.MessageIDClientDeliveryInfo getUndelExpCIdsBatch(final long tableId, final long numberEntries) throws EDatabaseException;

    public LongHashTable getUndelClientsByMsg(final long messageID) throws EDatabaseException;

    public LongHashTable getUndelClientsByMsgTx(final long messageID) throws EDatabaseException;

    public Vector getAllMessageIDs(final long tableId, final int numKeepQueueMessages) throws EDatabaseException;

    public Vector getExpMessageIDs(final long tableId, final int numKeepQueueMessages) throws EDatabaseException;
   
    public int delUndelMsgTrkTx(long undelMsgId) throws EDatabaseException;
    
    public Long getMaxIDFromCounters() throws EDatabaseException;
    
    public Long getMaxValueInUndelMsgs() throws EDatabaseException;

    public int getMessageCount() throws EDatabaseException;

    public BrokerDatabase.SavedMsgStats getMessageCountAndSize(long msgId) throws EDatabaseException;

    public void updateCountersTx(long messageId, long messageSize, long seqno) throws EDatabaseException;
    
    public void updateCounters(long messageId, long messageSize, long seqno) throws EDatabaseException;
    
    public long getSeqnoCounter() throws EDatabaseException;

    public long getTopicDBSize() throws EDatabaseException;

    /**
     * Takes the IQueryCancelCheck so the lookup can be abandoned; beginDbWork and endDbWork
     * bracket the database access.
     */
    public IMgram getMgram(IQueryCancelCheck cancelCheck, IDbRef dbRef) throws EDatabaseException,
                InterruptedException, InterruptedIOException;

    public IMgram getMgramTx(IDbRef dbRef) throws EDatabaseException, InterruptedIOException;

    public Vector getAllUndelClients() throws EDatabaseException;

    public boolean mgamExistsTx(long msgId) throws EDatabaseException, IOException;

    public List getSyncUndelMessagesTx(long fromId, long cid, int max, int streamVer)
        throws EDatabaseException, InterruptedIOException;

	/**
	 * timeOutLimit bounds the work done per call; returns the number of entries removed.
	 */
	public int delAllUndelMsgs(int timeOutLimit) throws EDatabaseException;

	/**
	 * Removes a client's undelivered entries up to removeMessagesUpto and reports the count and
	 * size freed.
	 */
	public BrokerDatabase.SavedMsgStats trimUndelMsgsCidTx(long clientId, long removeMessagesUpto,
                    int timeOutLimit) throws EDatabaseException;

	/**
	 * Returns the highest message id that a trim up to trimPoint may remove, given the reference
	 * id.
	 */
	public long determineMaxMessageIdForTrimOpTx(long trimPoint, long reference) throws EDatabaseException; 

}
