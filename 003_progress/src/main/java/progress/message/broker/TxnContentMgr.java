package progress.message.broker;

import java.io.IOException;
import java.util.Enumeration;

import progress.message.util.DebugState;
import progress.message.util.LinkedList;
import progress.message.zclient.DebugObject;

/**
 * Base class for managing the content of Transaction entries.
 * This class is abstract, and is derived from by the
 * TxnContentMgrLog class, which managers the content in the 
 * log, and the TxnContentMgrFile class, which manages the
 * content in a file.
 *
 */
abstract class TxnContentMgr extends DebugObject {

        /**
         * This is the queue where messages in the transaction are
         * temporarily stored as the messages are produced or consumed.
         */
    protected LinkedList        m_msgQueue;
    /**
     * Bytes of messages still held in the memory queue; reset to zero when the queue is cleared.
     */
    private int                 m_qMemSize;
    /**
     * Bytes of all messages ever added; unlike m_qMemSize it is not reset by cleanupMemoryQ, so it
     * keeps counting after a flush to file.
     */
    private   int               m_totalSize;
    /**
     * Set once the memory queue has been cleared and never reset here.
     */
    private boolean         m_qCleared;
    protected Transaction       m_transaction;


    TxnContentMgr(Transaction t) {
		super(DebugState.GLOBAL_DEBUG_ON ? "TxnContentMgr "+t.getTid() : null);
        m_transaction = t;
        m_msgQueue = new LinkedList();
    }

    /**
     * Adopts an existing queue; size is taken as both the in-memory and the total size of that
     * queue.
     */
    TxnContentMgr(Transaction t, LinkedList msgQueue, int size) {
		super(DebugState.GLOBAL_DEBUG_ON ? "TxnContentMgr "+t.getTid() : null);
        m_transaction = t;
        m_msgQueue = msgQueue;
        m_qMemSize = size;
        m_totalSize = size;
    }
    
    protected Transaction getTxn() { return m_transaction; }

    protected int getMemoryQsize() {return m_qMemSize;}
    
    /**
     * @return the queue where messages in the transaction 
     * are buffered in memory.
     */
    LinkedList getMsgQueue() { return m_msgQueue; }
    
    int getTotalSize() { return m_totalSize; }

    /**
     * Both size counters grow by the same memoryLength, so before any clear they stay equal.
     */
    synchronized void addMsg(TxMsg m) {
        m_msgQueue.append(m);
        m_qMemSize += m.memoryLength();
        m_totalSize += m.memoryLength();
        if(DEBUG) {
            debug("qSize = "+m_msgQueue.count()+" qMemSize = "+m_qMemSize +" totalSize = "+m_totalSize);
        }
    }
    
    /**
     * 
     * This routine does clean up memory queue operation.
     */
     synchronized void cleanupMemoryQ() {
    	// Drops the buffered messages but leaves m_totalSize unchanged.
    	m_msgQueue.clearList();
        m_qMemSize = 0;
        m_qCleared = true;
    }
    
    /**
     * Provides a way for messages that are stored in 
     * some kind of persistent store (eg. a disk file, a txn event)
     * to get finalized before the transaction is flushed.
     * Does nothing by default.
     */
    void finalizeMsgsBeforeEventFlush()
    throws IOException {
        // derived classes may override
    }

    /**
     * Provides a way for messages that are stored in 
     * some kind of persistent store (eg. a disk file, a txn 
     * event) to get finalized after the transaction has been flushed.
     * 
     * The TxnContentMgrLog uses it to send storage acks as needed
     * for XOnce processing; the TxnContentMgrFile derived class
     * does not override it because it calls the releaseStorageAcks
     * method directly in flush.
     */
    void finalizeMsgsAfterEventFlush() {
    	// let derived classes override
    }

    /**
     * Deletes the message store; here this only cleans up the
     * memory queue.
     */
    void deleteMsgStore() {
        cleanupMemoryQ();
    }

    /**
     * Commits all the messages associeted with this transaction.
     * Call each message in the buffer and 'tell' it to be delivered;
     * the deliverMsg calls that messages call to finish their processing
     * ends up telling the client there is a message to consume 
     * (or checking to see if there is already an outstanding consume)
     * and potentially notifying the broker dispatcher. 
     * 
     * @param lastMsgSeqNo  The sequence number after which the delivered
     *                      messages are numbered.
     * @param retry boolean
     * @throws Exception
     */
    void commitMsgs(int lastMsgSeqNo, boolean retry)
        throws Exception {
        // Messages are numbered from 1 in queue order; those with a number up to lastMsgSeqNo are
        // skipped, so a retry does not deliver them twice.
        int seq = 0;
 
        if(DEBUG) {
            debug("Committing msgs; starting seqno= " + lastMsgSeqNo);
        }
        int count = 0;
        for (java.util.Enumeration enu=m_msgQueue.elements(); enu.hasMoreElements(); ) {
            seq++;
            TxMsg m = (TxMsg) enu.nextElement();
            if (seq <= lastMsgSeqNo) continue;
            // Delivery runs in queue order, so messages become available in the order they were
            // added.
            m.deliverMsg( seq, retry, m_transaction );
            count++;
        }
        if(DEBUG) {
            debug("Committed " + count + " messages ");
        }
   }

    /**
     * Each buffered message is told to cancel; the queue itself is left as it is.
     */
    void cancelMsgs() throws InterruptedException {
        int seq = 0;
 
        if(DEBUG) {
            debug("Canceling msgs");
        }
        for (java.util.Enumeration enu=m_msgQueue.elements(); enu.hasMoreElements(); ) {
            TxMsg m = (TxMsg) enu.nextElement();
            m.cancelMsg();
        }
   }

    /*
     *  if there are any messages in an external file associated with this transaction, close it.
     */
    void closeMsgStore() {
    }

    /**
     *  Flushes in memory msgs to the file.
     *  Implemented in the derived class to do conditional 
     * processing, i.e. only flush to the file if transaction 
     * requires persistence of the messages.
     * @throws IOException
     */
    void flushMsgs()
    throws IOException {
      // derived classes can override in cases where it is
        // 'conditional' upon the transaction guarantee that 
        // the messages are actually flushed to the file.
    }

    /**
     * If the transaction message content is 
     * being replicated, synchronously replicate 
     * the disk file (.txn).
     * @throws IOException
     */
    void replicate()
    throws IOException {}
}
