/*
 * Collects the acknowledgment mgrams of one transaction, in arrival order, and keeps running
 * totals of their memory and serialized lengths. Transaction code uses the pool to commit or
 * recover each ack, mark acks recommitted, gather their tracking numbers, or restore the acked
 * queue messages to their queues. writebody stores the pool as an int count followed by each
 * mgram's stream form. readBody rebuilds it through add, so the totals are recomputed. makeCopy
 * gives a second pool with its own list, which holds the same mgram objects.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.StreamUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

public class TxnAckPool extends DebugObject {

    /**
     * Insertion order matters: sendMsgsBackToQ groups consecutive messages by it, and writebody
     * writes acks in this order.
     */
    private Vector m_pool = new Vector();

    /**
     * Both totals are changed only by add and clear, and are copied by makeCopy.
     */
    private int m_memorySize = 0;
    private int m_serializedSize = 0;

    TxnAckPool(int tid) {
        super(DebugState.GLOBAL_DEBUG_ON ? "TxnAckPool " + tid : null);
    }

    int getCount() {
        return m_pool.size();
    }

    void add(IMgram ack) {
        m_pool.add(ack);
        m_memorySize += ack.memoryLength();
        m_serializedSize += ack.serializedLength();
        if (DEBUG) debug("add " + ack.getClass().getName() + " size= " + m_pool.size() 
                          + " memory size= " + m_memorySize + " serialized size= " + m_serializedSize);
    }

    /**
     * Keys are tracking numbers boxed as Long and values are empty strings, so the table works as
     * a set; repeated tracking numbers collapse, so size() can be below getCount().
     */
    Hashtable getMsgTrackings() {
        Hashtable msgTrackings = new Hashtable();

        Enumeration enu = m_pool.elements();
        while (enu.hasMoreElements()) {
            IMgram ack = (IMgram) enu.nextElement();
            long tracking = ack.getAckHandle().getTrackingNumber();
            if (DEBUG) debug("tracking = " + tracking);
            msgTrackings.put(new Long(tracking), "");
        }
        if (DEBUG) debug("total msgTrackings = " + msgTrackings.size());
        return msgTrackings;
    }

    // Restores the messages behind the pooled acks to their queues,
    // batching consecutive messages that belong to the same queue.
    void sendMsgsBackToQ(TransactionMgr txnmgr, int tid) {
        IndexedList mgrams = new IndexedList();
        QueueMsgSaver qmsgSaver = AgentRegistrar.getAgentRegistrar().getQueueMsgSaver();
        AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
        boolean isPubSub = false;
        IMgram firstMgramInCurrentQ = null;
        IAgentQueue iaq = null;

        Enumeration enu = m_pool.elements();
        while (enu.hasMoreElements()) {
            IMgram ack = (IMgram) enu.nextElement();
            long tracking = ack.getAckHandle().getTrackingNumber();
            String qname = txnmgr.getLocalQueueName(tid, tracking);
            IMgram m = null;

            if (qname == null) {
                if (DEBUG) debug("qname is NULL");
            }
            else {
                if (DEBUG) debug("qname = " + qname);
                m = qmsgSaver.retrieveMgram(qname, tracking);

                if (m != null) {
                    m.getBrokerHandle().setLocalQueueName(qname);
                }
            }

            if (m == null) {
                if (DEBUG)
                    debug("Retrieving prepared messages from queue: No mgram in db for tracking " + tracking + " It might be a pubsub message or a non-persistent message");

                continue; // tracking number not present in the queue
            }

            if (firstMgramInCurrentQ == null) {
                firstMgramInCurrentQ = m;
            }

            // Because && binds tighter than ||, a message joins the current batch when both it and
            // the batch's first message are pub/sub, or when their subjects are equal. For
            // example, subjects Q1, Q1, Q2 restore [Q1, Q1] when Q2 arrives and start a new batch;
            // Q1, Q2, Q1 gives three separate restores.
            if (firstMgramInCurrentQ.isPubSub() && m.isPubSub()
                    || firstMgramInCurrentQ.getSubject().equals(m.getSubject())) {
                mgrams.appendNoDup(tracking, m);
            }
            else {
                // The queue is resolved from the batch's first message, so every message in the
                // batch goes to that queue.
                iaq = aqp.resolveQueue(firstMgramInCurrentQ);
                iaq.restore(mgrams, true, true);

                mgrams = new IndexedList();
                firstMgramInCurrentQ = m;
                mgrams.appendNoDup(tracking, m);
            }

        }

        // Flushes the last batch. It is empty only when no ack had a retrievable message, and then
        // no queue is resolved.
        if (mgrams.count() > 0) {
            iaq = aqp.resolveQueue(firstMgramInCurrentQ);
            iaq.restore(mgrams, true, true);
        }
    }

    // Marks the tracking number of every pooled ack as recommitted.
    void markAcksRecommitted(TransactionMgr txnmgr) {
        Enumeration enu = m_pool.elements();
        while (enu.hasMoreElements()) {
            IMgram ack = (IMgram) enu.nextElement();
            long tracking = ack.getAckHandle().getTrackingNumber();
            txnmgr.setAckRecomitted(tracking);
        }
    }

    /**
     * Commits acks in pool order; if Transaction.commitAckMsg throws ETxnCommitPublishFailed, the
     * remaining acks are not committed.
     */
    void commitAcks(Transaction txn) throws ETxnCommitPublishFailed {
        Enumeration enu = m_pool.elements();
        while (enu.hasMoreElements()) {
            txn.commitAckMsg((IMgram) enu.nextElement());
        }
    }

    void recoverParticipants(Transaction txn) {
        Enumeration enu = m_pool.elements();
        while (enu.hasMoreElements()) {
            txn.recoverAckParticipant((IMgram) enu.nextElement());
        }
    }

    void clear() {
        m_pool.clear();
        m_memorySize = 0;
        m_serializedSize = 0;
    }

    int getMemorySize() {
        return m_memorySize;
    }

    int getSerializedSize() {
        // The extra 4 bytes are the int count that writebody writes before the mgrams.
        return m_serializedSize + 4;
    }

    void writebody(OutputStream out) throws IOException {

        int ct = m_pool.size();
        if (DEBUG) debug("writing " + ct + " acks");
        // The count is written first so readBody knows how many mgrams to read.
        StreamUtil.writeInt(ct, out);

        Enumeration enu = m_pool.elements();
        int ctw = 0;
        while (enu.hasMoreElements()) {
            ((IMgram) enu.nextElement()).writeMgramToStream(out);
            ctw++;
        }
        if (checkDebugFlags(64) && (ctw != ct)) {
            debug("TxnAckPool: writeBody: ct= " + ct + " ctw= " + ctw 
                          + " " + Thread.currentThread().getName());
        }
    }

    public void readBody(InputStream in) throws IOException {
        int ct = StreamUtil.readInt(in);
        if (DEBUG) debug("reading " + ct + " acks");
        // An ack that fails the version or format check is logged and not added, so the pool can
        // end with fewer than ct entries.
        for (int i = 0; i < ct; i++) {
            try {
                IMgram ack = MgramFactory.getMgramFactory().createMgram(in);
                add(ack);
            }
            catch (EMgramVersionMismatch ex2) {
                BrokerComponent.getComponentContext().logMessage(ex2, Config.WARNING);
            }
            catch (EMgramFormatError ex1) {
                BrokerComponent.getComponentContext().logMessage(ex1, Config.WARNING);
            }
        }
    }

    /**
     * Vector.clone copies the list, not its elements: adding to or clearing either pool leaves the
     * other's list alone, but both reference the same mgram objects.
     */
    TxnAckPool makeCopy(int tid) {
        TxnAckPool acks = new TxnAckPool(tid);
        acks.m_memorySize = m_memorySize;
        acks.m_serializedSize = m_serializedSize;
        acks.m_pool = (Vector) m_pool.clone();
        return acks;
    }
}
