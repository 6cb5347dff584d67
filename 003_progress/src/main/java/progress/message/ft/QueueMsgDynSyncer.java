/*
 * Keeps the queue message database of a standby broker in step with the active one during dynamic
 * sync, on its own thread whose loop is picked by the role given to the constructor. On the
 * active, activeLoop takes a max/min message-id snapshot under the DBQ lock and sends it as a
 * QUEUE_DB_SYNC_EXCHANGE request. It waits for the standby's own max/min, then lets the shared
 * tracker reconcile and reports completion through the queue message saver. On the standby, a
 * registered request handler only queues incoming requests, and standbyLoop dequeues and
 * dispatches them: the tracking-number exchange first, then in-doubt resolution batches. An end
 * marker from endStandbyDynamicSync runs completeStandbySync, which sets m_syncComplete and stops
 * the loop. The tracker, the running in-doubt span and m_lastMax carry state between these steps.
 */
package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.QueueMsgSaver;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IPtpDBQ;
import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugThread;

/**
 * Runs as a DebugThread; all work happens in threadMain, so the constructor only wires
 * dependencies and, on the standby, the request handler.
 */
public class QueueMsgDynSyncer extends DebugThread {

    private static final String ERROR_OCCURRED_IN_PROCESSFING_SEND_IN_DOUBT_REPLY = "Error occurred in processfing sendInDoubtReply(): ";
    private static final String SEND_IN_DOUBT_REPLY_RECEIVED_IN_DOUBT_TRACKINGS_FROM_ACTIVE = "sendInDoubtReply: received %d in-doubt trackings from active.";
    private static final String RECEIVED_IN_DOUBT_TRACKING = "received in-doubt tracking %s from active.";
    private static final String SELECTING_IDS_WITHIN_MIN_AND_MAX_FROM_STANDBY_DB = "selecting ids within %d and %d from stadnby db.";
    private static final String SEND_IN_DOUBT_REPLY = "sendInDoubtReply: %d ids found within %d and %d in standby db.";
    private static final String COULD_NOT_FIND_IN_ACTIVE_LIST_DELETING = "COULD NOT FIND: %s In active's list, deleting";
    private static final String SEND_IN_DOUBT_REPLY_REQUESTING_MESSAGE_FROM_ACTIVE = "sendInDoubtReply: requesting %s message from active.";
    private static final String REQUESTING_MESSAGE_FROM_ACTIVE_TRACKING = "requesting message from active, tracking = ";
    private static final String SEND_IN_DOUBT_REPLY_COMPLETED = "sendInDoubtReply completed";

    private DynamicSyncManager m_dsm;

    private ReplicationManager m_rm;

    private QueueMsgSaver m_qmsgSaver;

    private IPtpDBQ m_ptpDBQ;

    /**
     * threadMain compares this against ACTIVE_ROLE and STANDBY_ROLE; any other value makes the
     * thread exit without doing any sync work.
     */
    private int m_role = DynamicSyncManager.UNKNOWN_ROLE;

    private DynamicSyncDBQMsgsTracker m_dbqMsgsTracker;

    /**
     * Holds the last exception seen while serving the active's requests on the standby; it is only
     * written here.
     */
    private Throwable m_err = null;

    /**
     * Set only by completeStandbySync and checked by standbyLoop, so the standby loop stops after
     * the end marker is processed.
     */
    private boolean m_syncComplete = false;

    /**
     * Running minimum of every in-doubt id received over all sendInDoubtReply batches; -1 means no
     * batch arrived yet.
     */
    private long m_minActiveIndoubt = -1;

    /**
     * Running maximum over the same batches. Together with the minimum it bounds which part of the
     * in-doubt range completeStandbySync may still delete.
     */
    private long m_maxActiveIndoubt = -1;

    /**
     * Highest in-doubt id of the previous batch, so the next standby DB query starts just above
     * it; e.g. a first batch 100..150 queries 100..150, then a batch 140..200 queries 151..200.
     */
    private long m_lastMax = -1;

    /**
     * Looks up the queue message saver and the PTP DBQ through the agent registrar; only the
     * standby role registers a handler and creates the request queue.
     */
    public QueueMsgDynSyncer(DynamicSyncManager DSM, int role) {
        super("QueueMsgDynSyncer");
        m_dsm = DSM;
        m_rm = m_dsm.getReplicationManager();
        m_role = role;
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        m_qmsgSaver = reg.getQueueMsgSaver();
        m_ptpDBQ = reg.getBrokerDatabase()
                .getIPtpDBQ();
        m_dbqMsgsTracker = new DynamicSyncDBQMsgsTracker(m_dsm);

        // standby role
        if (m_role == DynamicSyncManager.STANDBY_ROLE) {
            // The handler does no database work itself; it only queues the request so that it is
            // processed later on this syncer's thread inside standbyLoop.
            IRequestHandler handler = new IRequestHandler() {
                public void handleRequest(IMgram m) {
                    long replyTracking = FTMgramFactory.getRequestReplyTracking(m);
                    byte[] data = m.getRawBody();
                    // Parsing of the raw body starts at offset 8; the bytes before it are skipped.
                    int offset = 8;
                    enqueueRequest(replyTracking, data, offset);

                }
            };
            // Registered under the same name the active passes to sendRequest in
            // sendActiveTrackingNumbers, which pairs the two sides' messages.
            m_rm.registerRequestHandler("QUEUE_DB_SYNC_EXCHANGE", handler);
            // queue of requests received from the active
            m_requestQueue = new PriorityQueue(1);
            m_rm.getReplicationDemultiplexer().getStandbyDBQMsgs();
        }
    }

    /**
     * Gives package code access to the tracker that holds the active and standby max/min ids and
     * the derived in-doubt range.
     */
    DynamicSyncDBQMsgsTracker getDynamicSyncDBQTracker() {
        return m_dbqMsgsTracker;
    }

    // standby's objects
    private PriorityQueue m_requestQueue = null;

    /**
     * Request type codes are written as the first int of each request payload, and
     * processActiveRequest switches on them.
     */
    static final int TRACKING_NUMBERS_XCHANGE = 0;

    static final int IN_DOUBT_RESOLUTION = 1;

    /**
     * One queued standby work item: either a request from the active (reply tracking, body, start
     * offset) or an end marker carrying only the last tracking, told apart by m_isEnd.
     */
    private static class DBQMessageSyncRequest {
        long m_replyTracking;

        byte[] m_requestData;

        int m_offset;

        boolean m_isEnd = false;

        long m_lastTracking;

        DBQMessageSyncRequest(long replyTracking, byte[] requestData, int offset) {
            m_replyTracking = replyTracking;
            m_requestData = requestData;
            m_offset = offset;
            m_isEnd = false;
        }

        /**
         * End-marker form; the reply tracking, body and offset keep their defaults and are never
         * read for it.
         */
        DBQMessageSyncRequest(long lastTracking) {
            m_isEnd = true;
            m_lastTracking = lastTracking;
        }
    }

    /**
     * Every request is enqueued with priority 0, the same priority used for the end marker.
     */
    private void enqueueRequest(long replyTracking, byte[] requestData, int offset) {
        if (DEBUG) {
            debug("receivng active's request...");
        }
        m_requestQueue.enqueue(new DBQMessageSyncRequest(replyTracking, requestData, offset), 0);
    }

    /**
     * Puts the end of sync through the same queue as the active's requests, so completeStandbySync
     * runs on the syncer thread and not on the caller's.
     */
    public void endStandbyDynamicSync(long lastTracking) {
        m_requestQueue.enqueue(new DBQMessageSyncRequest(lastTracking), 0);
    }

    /**
     * Blocks until a request is available; an InterruptedException goes up through standbyLoop to
     * threadMain.
     */
    private DBQMessageSyncRequest getNextRequest() throws InterruptedException {
        DBQMessageSyncRequest req = (DBQMessageSyncRequest)(m_requestQueue.dequeueWait());
        if (DEBUG) {
            debug("processing active's request...");
        }
        return req;
    }

    /**
     * Returns false only when a data request failed, and that stops standbyLoop; an end marker
     * always yields true.
     */
    private boolean processActiveRequest(DBQMessageSyncRequest request) {
        long replyTracking = request.m_replyTracking;
        byte[] requestData = request.m_requestData;
        int offset = request.m_offset;
        boolean isEnd = request.m_isEnd;
        boolean handled = true;

        if (isEnd) {
            completeStandbySync(request.m_lastTracking);
        }
        else {
            // An unknown type hits the empty default and stays handled, so no reply of any kind is
            // sent for it.
            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(requestData, offset, requestData.length
                        - offset);
                DataInputStream data = new DataInputStream(bis);

                int type = data.readInt();
                if (DEBUG) {
                    debug("request type = " + type);
                }
                switch (type) {
                case TRACKING_NUMBERS_XCHANGE:
                    if (DEBUG) {
                        debug("Active tracking numbers received - send standby tracking numbers.");
                    }
                    handled = sendStandbyTrackingNumbers(data, replyTracking);
                    break;

                case IN_DOUBT_RESOLUTION:
                    handled = sendInDoubtReply(data, replyTracking);
                    break;

                default:
                }
            }
            catch (Exception ex) {
                if (DEBUG) {
                    ex.printStackTrace();
                }
                m_err = ex;
                handled = false;
            }
            // The error reply is a single false boolean, which makes the active's
            // sendActiveTrackingNumbers return false when it reads the leading flag.
            if (!handled) {
                sendErrorReply(replyTracking);
            }
        }

        return handled;
    }

    /**
     * Active side of the exchange: the payload is type, max, min, and the reply is a success flag
     * followed by the standby's max and min.
     */
    private boolean sendActiveTrackingNumbers(long max, long min) throws InterruptedException {
        if (DEBUG) {
            debug("sending tracking numbers to standby, max = " + max + ", min = " + min);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bos);
        try {
            request.writeInt(TRACKING_NUMBERS_XCHANGE);
            request.writeLong(max);
            request.writeLong(min);
            request.close();
        }
        catch (IOException ioe) {
            printStackTraceCheckingBrokerExiting(ioe);
            return false;
        }
        // A null job means the request could not be sent, and the exchange fails without waiting.
        ReplicationManager.ReplicationRequest job = m_rm.sendRequest("QUEUE_DB_SYNC_EXCHANGE", bos
                .toByteArray());
        if (job == null) {

            if (DEBUG) {
                debug("Failed to send active's tracking numbers, max = " + max + ", min = " + min);
            }
            return false;
        }

        IMgram reply = null;
        // When join returns false no reply is taken, so the method falls through to the no-reply
        // branch and returns false.
        if (job.join()) {
            reply = job.getReplyMgram();
        }
        if (reply != null) {
            ByteArrayInputStream bis = new ByteArrayInputStream(reply.getRawBody());
            DataInputStream data = new DataInputStream(bis);

            try {
                if (!data.readBoolean()) {
                    return false;
                }
                long standbyMax = data.readLong();
                long standbyMin = data.readLong();
                if (DEBUG) {

                    debug("received standby tracking numbers, max = " + standbyMax + ", min = "
                            + standbyMin);
                }

                // Once both sides' ranges are in the tracker it is sorted, which prepares it for
                // reconcile in activeLoop.
                m_dbqMsgsTracker.setStandbyTrackings(standbyMax, standbyMin);
                m_dbqMsgsTracker.sort();
                return true;
            }
            catch (IOException ioe) {
                printStackTraceCheckingBrokerExiting(ioe);
                return false;
            }
        }
        else {

            if (DEBUG) {
                debug("Failed to exchange tracking numbers with standby - no reply.");
            }

            return false;

        }
    }

    /**
     * Nothing is sent directly here; the last tracking goes to the queue message saver's
     * dynamicSyncDone.
     */
    private void sendSyncComplete(long lastTracking) throws InterruptedException {
        if (DEBUG) {
            debug("notify the standby of the completion of queue message sync.");
        }
        m_qmsgSaver.dynamicSyncDone(lastTracking);
    }

    /**
     * If writing the single false flag fails, no reply is sent at all.
     */
    void sendErrorReply(long replyTracking) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bos);
        try {
            reply.writeBoolean(false);
            reply.close();
        }
        catch (IOException ioe) {
            if (DEBUG) {
                ioe.printStackTrace();
            }
            return;
        }
        m_rm.sendReply(replyTracking, bos.toByteArray());
    }

    /*
     * tracking numbers exchange - if successful notify the active and wait for further instruction (inDoubt
     * tracking numbers). otherwise, notify the active of the failure and the standby loop will be exited.
     */
    boolean sendStandbyTrackingNumbers(DataInputStream request, long replyTracking) throws IOException {
        if (checkDebugFlags(64)) {
            debug("sendStandbyTrackingNumbers starting");
        }

        // Java evaluates arguments left to right, so the first long read is the active's max and
        // the second its min, matching the write order in sendActiveTrackingNumbers.
        m_dbqMsgsTracker.setActiveTrackings(request.readLong(), request.readLong());
        request.close();

        long max = -1;
        long min = -1;
        boolean releaseLock = false;
        try {

            // The lock covers only the snapshot query and commit; the releaseLock flag makes the
            // finally block release it only when it was actually acquired.
            m_ptpDBQ.acquireLock();
            releaseLock = true;

            // Element 0 is the max id and element 1 the min id; a null array or null element
            // leaves the value at -1.
            Long[] result = m_ptpDBQ.getMaxMinMessageIds();
            if (result != null) {
                max = retriveMax(max, result);
                min = retrieveMin(min, result);
                m_dbqMsgsTracker.setStandbyTrackings(max, min);
                if (DEBUG) {

                    debug("standby db snapshot taken, max id = " + max + ", min id = " + min);
                }
                m_ptpDBQ.commit();
            }
        }
        catch (Exception ex) {
            printExceptionCheckingExiting(ex);
            m_err = ex;
            // Returning false makes processActiveRequest send the error reply to the active.
            return false;
        }
        finally {
            if (releaseLock) {
                m_ptpDBQ.releaseLock();
            }
        }
        // With both ranges known the tracker is sorted and deleteMTD runs, before any in-doubt
        // range it derives is deleted.
        m_dbqMsgsTracker.sort();
        m_dbqMsgsTracker.deleteMTD();

        if (m_dbqMsgsTracker.getInDoubt() != null) {
            long lower = m_dbqMsgsTracker.getInDoubt().m_lower;
            long upper = m_dbqMsgsTracker.getInDoubt().m_upper;

            if (checkDebugFlags(64)) {
                debug("sendStandbyTrackingNumbers: Deleting indoubt messages; lower= " + lower + " upper= "
                        + upper);
            }

            // Deletion is queued to the saver and flushed so it reaches the DBQ, then the same
            // range is dropped from the in-memory standby list.
            m_qmsgSaver.deleteMsgs(lower, upper);
            flushQmsgSaver();
            int ct = m_dsm.getStandbyDBQMsgs().removeBatch(lower, upper);

            if (checkDebugFlags(64)) {
                debug("Completed deleting indoubt messages; lower= " + lower + " upper= " + upper
                        + " count= " + ct);
            }
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bos);

        try {
            // Reply layout is success flag, max, min; both stay -1 when the standby table returned
            // no ids.
            reply.writeBoolean(true);
            reply.writeLong(max);
            reply.writeLong(min);
            reply.close();
        }
        catch (IOException ioe) {
            printStackTraceCheckingBrokerExiting(ioe);
            m_err = ioe;
            return false;
        }
        m_rm.sendReply(replyTracking, bos.toByteArray());

        if (checkDebugFlags(64)) {
            debug("sendStandbyTrackingNumbers completed");
        }
        return true;
    }

    /**
     * Stack traces are suppressed while the broker is exiting.
     */
    private static void printStackTraceCheckingBrokerExiting(IOException ioe) {
        if (!Broker.exiting) {
            ioe.printStackTrace();
        }
    }

    /*
     * in-doubt resolution - reads the in-doubt message ids sent by the active, deletes the standby's
     * messages in that range that are not on the active's list and replies with the ids the standby
     * still needs from the active.
     */
    boolean sendInDoubtReply(DataInputStream request, long replyTracking) throws IOException {
        /*
         * in-doubt ids reported by the active
         */
        TreeMap<Long, Object> activeInDoubts = new TreeMap<Long, Object>();
        // The TreeMap serves as a sorted set of ids; every value is this single placeholder
        // object.
        Object dummyObj = new Object();
        long tracking = -1;
        // With a count of zero the map stays empty and lastKey throws NoSuchElementException,
        // which processActiveRequest catches and answers with an error reply.
        int count = request.readInt();
        if (checkDebugFlags(64)) {
            debug(String.format(SEND_IN_DOUBT_REPLY_RECEIVED_IN_DOUBT_TRACKINGS_FROM_ACTIVE, count));
        }
        for (int i = 0; i < count; ++i) {
            tracking = request.readLong();
            activeInDoubts.put(tracking, dummyObj);
            if (DEBUG) {
                debug(String.format(RECEIVED_IN_DOUBT_TRACKING, tracking));
            }
        }
        // Ids come out of the TreeMap in ascending order, so lastKey and firstKey give this
        // batch's bounds whatever order the active sent them in.
        long max = activeInDoubts.lastKey();
        long min = activeInDoubts.firstKey();

        assignMinActiveInDoubt(min);
        assignMaxActiveInDoubt(max);

        request.close();
        if (DEBUG) {
            debug(String.format(SELECTING_IDS_WITHIN_MIN_AND_MAX_FROM_STANDBY_DB, min, max));
        }
        // The first batch scans from its own min; later batches start one past the previous
        // batch's max.
        long startPos = (m_lastMax == -1) ? min : m_lastMax + 1;

        m_lastMax = max;

        // After the standby ids are compared, activeInDoubts holds only ids the active has and the
        // standby lacks, and exactly those are written into the reply.
        Map<?, ?> result = retrieveResult(max, min, startPos);
        processResult(activeInDoubts, result);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bos);

        try {
            reply.writeBoolean(true);
            writeTrackingNumbers(activeInDoubts, reply);
            reply.close();
        }
        catch (IOException ioe) {
            handleIOException(ioe);
            return false;
        }
        sendMessageReply(replyTracking, bos);
        return true;
    }

    /**
     * -1 is the "unset" sentinel, so the first batch's min is taken as is; e.g. batches 100..150
     * then 80..120 leave 80.
     */
    private void assignMinActiveInDoubt(long min) {
        if (m_minActiveIndoubt == -1) {
            m_minActiveIndoubt = min;
        }
        else {
            m_minActiveIndoubt = Math.min(min, m_minActiveIndoubt);
        }
    }

    /**
     * Same sentinel rule for the maximum; the same two batches leave 150.
     */
    private void assignMaxActiveInDoubt(long max) {
        if (m_maxActiveIndoubt == -1) {
            m_maxActiveIndoubt = max;
        }
        else {
            m_maxActiveIndoubt = Math.max(max, m_maxActiveIndoubt);
        }
    }

    /**
     * The row limit is the width of the scanned span; e.g. startPos 151 and max 200 give 50.
     */
    private Map<?, ?> retrieveResult(long max, long min, long startPos) throws EDatabaseException {
        Map<?, ?> result = m_ptpDBQ.getMessageIds(startPos, max, (int)(max - startPos + 1));
        if (checkDebugFlags(64)) {
            debug(String.format(SEND_IN_DOUBT_REPLY, result.size(), min, max));
        }
        return result;
    }

    /**
     * An id found on both sides is removed from the active's set; an id only on the standby is
     * deleted through the saver and from the in-memory list. Those deletes are flushed later by
     * completeStandbySync.
     */
    private void processResult(Map<Long, Object> activeInDoubts, Map<?, ?> result) {
        if (result != null) {
            Iterator<?> iter = result.keySet()
                    .iterator();
            while (iter.hasNext()) {
                Long remove = (Long)(iter.next());
                // remove any recovered msgids
                if (activeInDoubts.remove(remove) == null) {
                    // msgId from standby db is not on the active's list, delete it

                    if (DEBUG) {
                        debug(String.format(COULD_NOT_FIND_IN_ACTIVE_LIST_DELETING, remove));
                    }

                    m_qmsgSaver.deleteMsg(remove, false);
                    m_dsm.getStandbyDBQMsgs()
                            .remove(remove);
                }
            }
        }
    }

    /**
     * Writes an int count followed by each remaining id in ascending key order.
     */
    private void writeTrackingNumbers(Map<Long, Object> activeInDoubts, DataOutputStream reply)
            throws IOException {
        int total = activeInDoubts.size();
        reply.writeInt(total);
        if (checkDebugFlags(64)) {
            debug(String.format(SEND_IN_DOUBT_REPLY_REQUESTING_MESSAGE_FROM_ACTIVE, total));
        }

        Iterator<Long> iter = activeInDoubts.keySet()
                .iterator();
        while (iter.hasNext()) {
            long tracking = iter.next();
            reply.writeLong(tracking);
            if (DEBUG) {
                debug(REQUESTING_MESSAGE_FROM_ACTIVE_TRACKING + tracking);
            }
        }
    }

    /**
     * The message is logged only with DEBUG on and the broker not exiting, but the exception is
     * always kept in m_err.
     */
    private void handleIOException(IOException ioe) {
        if (!Broker.exiting && DEBUG) {
            debug(ERROR_OCCURRED_IN_PROCESSFING_SEND_IN_DOUBT_REPLY + ioe.getMessage());
        }
        m_err = ioe;
    }

    private void sendMessageReply(long replyTracking, ByteArrayOutputStream bos) {
        m_rm.sendReply(replyTracking, bos.toByteArray());
        if (checkDebugFlags(64)) {
            debug(SEND_IN_DOUBT_REPLY_COMPLETED);
        }
    }

    /*
     * invoked when queue message dynamic sync is completed. deletes the standby's in-doubt messages that
     * lie outside the range of in-doubt ids reported by the active, flushes the queue message saver and
     * marks the sync as completed.
     */
    void completeStandbySync(long lastTracking) {

        if (DEBUG) {
            debug("active message sync completed, last tracking = " + lastTracking);
        }

        // All three conditions at -1 mean the active never sent tracking numbers, so the standby's
        // range is taken from its in-memory message list instead of the DB exchange.
        StandbyDBQMsgs dbqMsgs = m_dsm.getStandbyDBQMsgs();
        if ((lastTracking == -1) && (m_dbqMsgsTracker.getActiveMax() == -1)
                && (m_dbqMsgsTracker.getActiveMin() == -1)) {
            // the dbqMsgsTracker was not utilized, i.e. no scanning on the active! - adjust standby only.
            m_dbqMsgsTracker.setStandbyTrackings(dbqMsgs.getMaxTrackingNumber(),
                    dbqMsgs.getMinTrackingNumber());
            m_dbqMsgsTracker.sort();
            m_dbqMsgsTracker.deleteMTD();
        }

        // The in-doubt range comes from the tracker, either set up by sendStandbyTrackingNumbers
        // or just computed above.
        if (m_dbqMsgsTracker.getInDoubt() != null) {
            long min = m_dbqMsgsTracker.getInDoubt().m_lower;
            long max = m_dbqMsgsTracker.getInDoubt().m_upper;
            // make sure that we do not delete messages that should not be
            // deleted from this range
            if (m_minActiveIndoubt == -1) {
                // no activeindoubts.
                m_qmsgSaver.deleteMsgs(min, max);
                int ct = dbqMsgs.removeBatch(min, max);

                if (DEBUG) {
                    debug("completeStandbySync: db saver op (1) enqueued to delete messages from " + min
                            + " to " + max + " count= " + ct);

                }

            }
            else {
                // Only the parts outside the span the active reported are deleted, because ids
                // inside it were already settled by processResult; e.g. range 50..300 and span
                // 100..200 delete 50..99 and 201..300.
                if (min < m_minActiveIndoubt) {

                    m_qmsgSaver.deleteMsgs(min, m_minActiveIndoubt - 1);
                    int ct = dbqMsgs.removeBatch(min, m_minActiveIndoubt - 1);
                    if (DEBUG) {
                        debug("completeStandbySync: db saver op (2) enqueued to delete messages from " + min
                                + " to " + (m_minActiveIndoubt - 1) + " count= " + ct);
                    }

                }
                if (max > m_maxActiveIndoubt) {
                    m_qmsgSaver.deleteMsgs(m_maxActiveIndoubt + 1, max);
                    int ct = dbqMsgs.removeBatch(m_maxActiveIndoubt + 1, max);
                    if (DEBUG) {
                        debug("completeStandbySync: db saver op (3) enqueued to delete messages from "
                                + (m_maxActiveIndoubt + 1) + " to " + max + " count= " + ct);
                    }
                }
            }
        }
        if (DEBUG) {
            debug("last replicated message received, tracking = " + lastTracking);
        }
        // The flush makes the deletions queued here and in processResult reach the DBQ before the
        // status is set to done.
        flushQmsgSaver();

        m_dsm.setStatus(DynamicSyncManager.Q_MSG_SYNC_DONE);
        // Setting this ends standbyLoop after the current request returns.
        m_syncComplete = true;
    }

    /**
     * If the flush is interrupted, the interrupt status is restored instead of the exception being
     * propagated.
     */
    private void flushQmsgSaver() {
        // make sure that queue message data are in DBQ
        try {
            m_qmsgSaver.flush();
        }
        catch (InterruptedException ex) {
            Thread.currentThread()
                    .interrupt();
        }
    }

    /**
     * Active side: the DBQ lock is held from the snapshot through the whole tracking-number round
     * trip with the standby and is released in the finally block.
     */
    private void activeLoop() throws InterruptedException {
        boolean failed = false;

        if (checkDebugFlags(64)) {
            debug("activeLoop starting");
        }

        boolean releaseLock = false;
        try {

            m_ptpDBQ.acquireLock();
            releaseLock = true;

            long max = -1;
            long min = -1;

            Long[] result = m_ptpDBQ.getMaxMinMessageIds();
            if (result != null) {
                max = retriveMax(max, result);
                min = retrieveMin(min, result);
                m_dbqMsgsTracker.setActiveTrackings(max, min);
                if (checkDebugFlags(64)) {
                    debug("activeLoop: active db snapshot taken, max id = " + max + ", min id = " + min);
                }
                m_ptpDBQ.commit();
            }
            // The sync manager is told the queue snapshot is complete before the exchange with the
            // standby starts.
            m_dsm.queueSnapshotComplete();

            // Both ids still at -1 means the table had no ids, so completion is reported with
            // tracking -1 and no exchange takes place.
            if ((max == -1) && (min == -1)) {

                if (DEBUG) {
                    debug("max and min message ids unavailable - empty table.");
                }

                sendSyncComplete(-1);
                m_dsm.setStatus(DynamicSyncManager.Q_MSG_SYNC_DONE);

                return;
            }

            if (sendActiveTrackingNumbers(m_dbqMsgsTracker.getActiveMax(), m_dbqMsgsTracker.getActiveMin())) {
                if (checkDebugFlags(64)) {
                    debug("activeLoop: received MAX and MIN message ids from the standby, max = " + m_dbqMsgsTracker.getStandbyMax() + ", min = " + m_dbqMsgsTracker.getStandbyMin());
                }
            }
            else {

                if (DEBUG) {
                    debug("failed to excahnge MAX and MIN message ids with the standby.");
                }

                failed = true;
            }
        }
        catch (Exception ex) {
            printExceptionCheckingExiting(ex);
            failed = true;
        }
        finally {
            if (releaseLock) {
                m_ptpDBQ.releaseLock();
                releaseLock = false;
            }
        }
        // A failed exchange or exception ends the loop without setting Q_MSG_SYNC_DONE.
        if (failed) {
            return;
        }

        if (CALLBACK) {
            callback("Queue dynamic sync snapshot taken", CallbackConstants.QueueMsgDynSyncer_AFTER_SNAPSHOT_TAKEN, null);
        }

        // Completion is reported and the status set only when reconcile returns true; otherwise
        // the method just ends.
        if (m_dbqMsgsTracker.reconcile()) {
            sendSyncComplete(m_dbqMsgsTracker.getLastTracking());
            m_dsm.setStatus(DynamicSyncManager.Q_MSG_SYNC_DONE);
            if (checkDebugFlags(64)) {
                debug("ActiveLoop: completed");
            }
        }
    }

    /**
     * Returns element 0 of the max/min result when present, otherwise the caller's fallback.
     */
    private static long retriveMax(long maxParam, Long[] result) {
        long max = maxParam;
        if (result[0] != null) {
            max = result[0].longValue();
        }
        return max;
    }

    private void printExceptionCheckingExiting(Exception ex) {
        if (!Broker.exiting) {
            if (DEBUG)
                ex.printStackTrace();
        }
    }

    /**
     * Returns element 1 of the max/min result when present, otherwise the caller's fallback.
     */
    private static long retrieveMin(long minParam, Long[] result) {
        long min = minParam;
        if (result[1] != null) {
            min = result[1].longValue();
        }
        return min;
    }

    /**
     * Runs until the broker exits, the end marker completes the sync, the thread shuts down, or a
     * request fails.
     */
    private void standbyLoop() throws InterruptedException {
        if (checkDebugFlags(64)) {
            debug("standbyLoop starting");
        }

        long ct = 0;

        while (!Broker.exiting && !m_syncComplete && !isShuttingDown()) {

            try {

                DBQMessageSyncRequest req = getNextRequest();
                ++ct;
                if (checkDebugFlags(64) && (ct == 1)) {
                    debug("standbyLoop: gotFirstRequest");
                }

                if (!processActiveRequest(req)) {
                    return;
                }
            }
            catch (InterruptedException ex) {
                throw ex;
            }
        }
        if (checkDebugFlags(64)) {
            debug("StandbyLoop: completed; numRequestsProcessed= " + ct);
        }
    }

    /**
     * Picks the loop from the role; an interruption in either loop is turned back into the
     * thread's interrupt status before exit.
     */
    @Override
    public void threadMain() {
        try {
            if (DEBUG) {
                debug("QueueMsgDynSyncer running... m_role: " + m_role);
            }
            if (m_role == DynamicSyncManager.ACTIVE_ROLE) {
                activeLoop();
            }
            else if (m_role == DynamicSyncManager.STANDBY_ROLE) {
                standbyLoop();
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread()
                    .interrupt();
        }

        if (DEBUG) {
            debug("QueueMsgDynSyncer exiting...");
        }
    }

}
