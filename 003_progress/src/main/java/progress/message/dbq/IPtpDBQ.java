/*
 * Declares the point-to-point store operations: saving, fetching and deleting queue messages,
 * listing queues and message ids, and updating counters. DBQSetup.initPtpDBQ builds the PSE-backed
 * implementation and calls init before returning it, so callers receive a ready instance and never
 * call init themselves. Transaction control and locking come from IDBQBase, so a caller brackets
 * work with acquireLock, then commit or rollback, then releaseLock. Several operations come in
 * pairs whose names differ only by a Tx suffix.
 */
package progress.message.dbq;

import java.io.IOException;
import java.util.TreeMap;

import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;

/**
 * Interface implements DBQ processing needed for Point-to-Point operations
 */
public interface IPtpDBQ extends IDBQBase
{
    /**
     * Redeclares IDBQBase.init; DBQSetup calls it once, right after construction.
     */
    public void init() throws EDatabaseException;
    
    public boolean saveQMsg(String destId,IMgram mgram) 
        throws EDatabaseException,IOException;
    
    public IMgram getQMgram(String msgId, long queueId) throws EDatabaseException;
    
    public IMgram getQMgramTx(String msgId, long queueId) throws EDatabaseException;
        
    public IMgram getQMgram(long msgId) throws EDatabaseException;
    
    public void deleteQMsg(String msgId,long queueId) throws EDatabaseException;
    
    public void deleteQMsg(long msgId) throws EDatabaseException;
    
    public void deleteQMsgs(String queueId) throws EDatabaseException;
    
    public int deleteNonpersistentQMsgs() throws EDatabaseException;
        
    /**
     * Messages are looked up by the queue's string id here, while getQMgram and deleteQMsg take a
     * numeric queue id.
     */
    public LongHashTable getMessageIDsInQueue(String queueId) 
        throws EDatabaseException;
    
    public TreeMap getAllQMessageIds() throws EDatabaseException;
    
    public Long getMaxAddedMessageId() throws EDatabaseException;
    
    public void updateCountersTx(long seqno) throws EDatabaseException;
        
    public void updateCounters(long seqno) throws EDatabaseException;
    
    public IDbDataEnum getQueuesDbDataEnum() throws EDatabaseException;
    
    public IDbDataEnum getQMsgsDbDataEnum(IDbQueueData qData) throws EDatabaseException;

    /**
     * Returns an array of two long values - min and max id for messages
     */
    public Long [] getMaxMinMessageIds() 
        throws EDatabaseException;

    
    /**
     * Batches are bounded by batchSize and start from fromId relative to offsetId; the Tx variant
     * pairs with getMessageIds below.
     */
    public TreeMap getMessageIdsTx(long offsetId, long fromId, int batchSize) throws EDatabaseException;

    public TreeMap getMessageIds(long offsetId, long fromId, int batchSize) throws EDatabaseException;
    
    /**
     * Removes the messages whose ids fall between begId and endId and returns how many were
     * removed.
     */
    public int deleteQMsgs(long begId, long endId) throws EDatabaseException;
    
    public IDbQMsgData getQueueMsgData(long msgId) throws EDatabaseException;
}
