/*
 * Tracks exactly-once delivery state for one client connection and wraps the underlying client
 * context, forwarding disconnect, error-ack and in-doubt resolution calls to it. Received
 * guaranteed messages are recorded by back tracking. When the broker acks them, a 48-bit UGA ack
 * tracking is allocated and parked in a pending map until the client's ack ack arrives. Then the
 * message entry is dropped and a log event is raised. Request/reply ids and in-doubt queue
 * messages are tracked alongside, and all tables are guarded by one shared lock object.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.ISizedEnumeration;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.zclient.xonce.IMsgTracker;
import progress.message.zclient.xonce.IXOnceHandle;
import progress.message.zclient.xonce.ReleasedIndoubtQMsgs;

public class XOnceClientContextWrapper extends BaseClientContextWrapper implements IXOnceHandle, IWindowAckManager
{
    /**
     * Single lock for every tracking table in this class. The in-doubt list is swapped under it,
     * and reading code takes snapshots under it, so callers get copies and never iterate the live
     * tables.
     */
    protected Object m_tableSyncObj = new Object();

    //map of all received GUAR queue messages awaiting processing into persistent store
    //indexed by backtracking
    //value is the message tracker
    protected LongHashTable m_rcvdGuarQMsgs = new LongHashTable();

    //map of all received GUAR messages
    protected LongHashTable m_rcvdGuarMsgs = new LongHashTable();

    //map of all Q ack ack (UGA) awaiting confirmation
    protected HashMap m_guarQAcksPending  = new HashMap();

    //map of all guarenteed ack ack (UGA) awaiting confirmation
    protected HashMap m_guarAcksPending = new HashMap();

    //the list of in-doubt received in the DNR message
    protected volatile List m_guarDNRs = null;

    //the tracking numbers of the in doubt queue messages
    protected IndexedList m_inDoubtQMsgs = new IndexedList();

    //map of all xonce requests received from the client but not yet sent a reply
    //   indexed by reqId
    //   element a XOnceRequestReplyTracker
    protected LongHashTable m_rcvdGuarRequests = new LongHashTable();

    //map of all xonce replies sent to the client but not yet confirmed
    //  key is the request id
    //  element is a tracking (java.lang.Long)
    protected LongHashTable m_unconfirmedGuarReplies = new LongHashTable();

    //map of all request/reply messages awaiting confirmation
    //indexed by the guarenteed tracking of the sent reply
    //value is the reqId of the reply
    protected HashMap m_guarRepliesPending  = new HashMap();

    /*
     * Map of storage acks and corresponding UGAs
     * if a txn request is received from the client, this map is used
     * to map the tracking num sent in the storage ack to list of UGAs @see XOnceClientContextWrapper#sendWindowAck()
     */
    private LongHashTable m_txnStorageAcks = null;

    protected Vector m_logMsgsExpectedIds = new Vector();

    protected Vector m_msgsToReenqueue = new Vector();

    /**
     * Both references are kept by the base class. Sends and look-ups go through the delegator (the
     * outermost wrapper), while calls that finish a local step are passed on to the delegate.
     */
    public XOnceClientContextWrapper(IClientContext delegate, IClientContextWrapper delegator)
    {
        super(delegate, delegator);
        debugName("XOnceClientContextWrapper for " + delegate);
    }

    public final IXOnceHandle getXOnceHandle()
    {
        return this;
    }

    public IWindowAckManager getWindowAckManager() {
        return this;
    }

    public String toString()
    {
        return "XOnceClientContextWrapper for " + m_delegate;
    }

    //Begin Implementation of IWindowAckManager
    public boolean needsGuarAck() {
        return true;
    }
    //End Implementation of IWindowAckManager

    //Begin Implementation of IXOnceHandle
    public void rcvdGuarQMsg(long backTracking, IMsgTracker tracker)
    {
        synchronized (m_tableSyncObj)
        {
            m_rcvdGuarQMsgs.put(backTracking, tracker);
        }
    }

    /**
     * A null tracker is allowed, as receivedTxnMsg does; the removal paths check for null before
     * using it.
     */
    public void rcvdGuarMsg(long backTracking, IMsgTracker tracker)
    {
        synchronized (m_tableSyncObj)
        {
            m_rcvdGuarMsgs.put(backTracking, tracker);
        }
    }

    /**
     * Returns a snapshot of back trackings of received guaranteed messages, built under the lock
     * so the caller may iterate it freely.
     */
    public List getGuarMsgTrkNums()
    {
        ArrayList ret = new ArrayList();
        synchronized (m_tableSyncObj)
        {
            populateData(m_rcvdGuarMsgs, ret);
        }
        return ret;
    }

    public List getGuarQMsgTrkNums()
    {
        ArrayList ret = new ArrayList();
        synchronized (m_tableSyncObj)
        {
            populateData(m_rcvdGuarQMsgs, ret);
        }
        return ret;
    }

    /**
     * The parameter shadows the field of the same name and can be either table; only the Long keys
     * are copied.
     */
    private void populateData(LongHashTable m_rcvdGuarQMsgs, ArrayList ret)
    {
        ISizedEnumeration dnr = m_rcvdGuarQMsgs.keyList();
        while(dnr.hasMoreElements())
        {
            Long trk = (Long) dnr.nextElement();
            ret.add(trk);
        }
    }

    /**
     * The values of m_guarAcksPending are back trackings, so this returns the back trackings of
     * acks whose UGA is still unconfirmed, copied under the lock.
     */
    public List getUnconfirmedGuarAcks()
    {
        synchronized (m_tableSyncObj)
        {
            Iterator iterator = m_guarAcksPending.values().iterator();
            return cloneVectorElements(iterator);
        }
    }

    public List getUnconfirmedGuarQAcks()
    {
        synchronized (m_tableSyncObj)
        {
            Iterator iterator = m_guarQAcksPending.values().iterator();
            return cloneVectorElements(iterator);
        }
    }

    /**
     * Copies into a new Vector so the returned list does not change with the live map.
     */
    private static List cloneVectorElements(Iterator iterator)
    {
        Vector uga = new Vector();
        while(iterator.hasNext())
        {
            uga.add(iterator.next());
        }
        return uga;
    }

    /**
     * A UGA is allocated only when m is non-null, guaranteed and JMS persistent. Otherwise the ack
     * goes out with guar false and ack tracking 0, and no entry waits for an ack ack.
     */
    public void sendAck(long backTracking, IMgram m, long redirectClient)
    {
        long ackTracking = 0;
        boolean guar = false;
        if (m != null && m.isGuarenteed() && m.isJMSPersistent())
        {
            guar = true;
            ackTracking = this.addGuarUGA(backTracking);
        }
        m_delegator.sendThrough(MgramFactory.getMgramFactory().buildAck(
                backTracking, redirectClient, (short) 0, guar, ackTracking, false, 0, m_delegator.getChannel()));
    }

    /**
     * Drops the received entry from the queue or non-queue table, as queueAck selects, before
     * delegating. A later bulk confirmation or ack ack then finds no tracker for it.
     */
    public final void sendErrorAck(IMgram m, short errorCode, boolean queueAck)
    {
        if (m.isGuarenteed())
        {
            if (queueAck)
            {
                synchronized (m_tableSyncObj)
                {
                    m_rcvdGuarQMsgs.remove(m.getGuarenteedTrackingNum());
                }
            }
            else
            {
                synchronized (m_tableSyncObj)
                {
                    m_rcvdGuarMsgs.remove(m.getGuarenteedTrackingNum());
                }
            }
        }
        m_delegate.sendErrorAck(m, errorCode, queueAck);
    }

    /**
     * Registers the receipt with a null tracker, so a later ack ack removes the entry without
     * raising a GuarAckDoneEvt.
     */
    public void receivedTxnMsg(int tid, long receiptTracking) {
        if (DEBUG) debug("Received txn msg, tid = " +   tid + ", receipt tracking: " + receiptTracking);
        rcvdGuarMsg(receiptTracking, null);
    }

    /**
     * Storage trackings {10, 11, 12} give table key 12 (the last one) and three UGAs, one per
     * storage tracking, stored in the same order. The window ack names storage tracking 12 and
     * only the UGA allocated for 12. With no storage trackings, a window ack with guar false and
     * -1 trackings is sent and nothing is recorded.
     */
    public void sendWindowAck(int tid, long receiptTracking, long[] storageTrackings) {
        if (m_txnStorageAcks == null) {
            m_txnStorageAcks = new LongHashTable();
        }
        if (storageTrackings != null && storageTrackings.length != 0) {
            Long[] ackTrackings = new Long[storageTrackings.length];
            long storageAckTracking = storageTrackings[storageTrackings.length -1];
            // The array is stored before it is filled; the table holds the same array object, so
            // the filled values are seen at ack-ack time.
            m_txnStorageAcks.put(storageAckTracking, ackTrackings);
            long ackTracking = -1;
            for (int i = 0; i < storageTrackings.length; i++) {
                ackTracking = this.addGuarUGA(storageTrackings[i]);
                ackTrackings[i] =  new Long(ackTracking);
            }
            m_delegator.sendThrough(MgramFactory.getMgramFactory().buildWindowAck(
                    receiptTracking, storageAckTracking, (short) 0, true, ackTracking, true, tid, m_delegator.getChannel()));
        }
        else { //we dont need a UGA
            m_delegator.sendThrough(MgramFactory.getMgramFactory().buildWindowAck(
                    receiptTracking, -1, (short) 0, false, -1, true, tid, m_delegator.getChannel()));
        }
    }

    /**
     * Looks up the UGA array by the storage tracking the window ack was keyed on, then clears each
     * UGA and the received-message entry it pointed at. An unknown storage tracking is ignored.
     */
    public void receivedWindowAckAck(int tid, long receiptTracking, long storageTracking) {
        if (DEBUG) debug("Received window ack ack, tid = " + tid + ", receipt tracking: " + receiptTracking + ", storage tracking: " + storageTracking);
        Long[] ackTrackings = (Long[])m_txnStorageAcks.remove(storageTracking);
        if (ackTrackings != null) {
            synchronized (m_tableSyncObj) {
                Long backTracking;
                for (int i = 0; i < ackTrackings.length; i++) {
                    backTracking = (Long) m_guarAcksPending.remove(ackTrackings[i]);
                    if (backTracking != null) {
                        m_rcvdGuarMsgs.remove(backTracking.longValue());
                    }
                }
            }
        }
    }

    /**
     * Registers a pending UGA mapping ack tracking to back tracking; the returned value is what
     * the client must echo in its ack ack.
     */
    public long addGuarUGA(long backTracking)
    {
        // ack trackings are limited to 48 bits
        long ackTracking = s_reg.getLogManager().allocSeqNo();
        // Keeps the low 48 bits: a sequence number of 2^48 + 5 becomes 5.
        ackTracking &= 0xffffffffffffL;
        synchronized (m_tableSyncObj)
        {
            m_guarAcksPending.put(new Long(ackTracking), new Long(backTracking));
        }
        return ackTracking;
    }

    /**
     * Unlike sendAck, only JMS persistence decides guar here, and m must be non-null. The UGA goes
     * into the queue-ack map.
     */
    public void sendQAck(long backTracking, IMgram m)
    {
        long ackTracking = 0;
        boolean guar = false;
        if (m.isJMSPersistent()) {
            guar = true;
            ackTracking = this.addQueueUGA(backTracking);
        }

        m_delegator.sendThrough(MgramFactory.getMgramFactory().buildQAck(
                backTracking, -1, (short) 0, guar, ackTracking, false, 0, m_delegator.getChannel()));
    }

    /**
     * Same 48-bit allocation as addGuarUGA, but recorded in m_guarQAcksPending so queue ack acks
     * are resolved separately.
     */
    public long addQueueUGA(long backTracking)
    {
        // ack trackings are limited to 48 bits
        long ackTracking = s_reg.getLogManager().allocSeqNo();
        ackTracking &= 0xffffffffffffL;
        synchronized (m_tableSyncObj)
        {
            m_guarQAcksPending.put(new Long(ackTracking), new Long(backTracking));
        }
        return ackTracking;
    }

    /**
     * Returns false for an ack tracking that is not pending, so duplicates are reported as
     * unhandled. When the tracker says the ack is done, a GuarQAckDoneEvt is logged outside the
     * lock with the tracker's forward tracking and replicate-only flag.
     */
    public boolean handleGuarQAckAck(long ackTracking)
    {
        boolean needEvent = false;
        long forwardTracking = 0;
        IMsgTracker tracker = null;
        boolean replicateOnly = false;

        synchronized (m_tableSyncObj)
        {
            Long backTracking = (Long)m_guarQAcksPending.remove(new Long(ackTracking));
            if (backTracking == null) return false;

            tracker = (IMsgTracker)m_rcvdGuarQMsgs.remove(backTracking.longValue());

            // If no tracker is registered for the back tracking, the NullPointerException is
            // logged as a warning; needEvent stays false, and the ack ack still counts as handled.
            try {
            	needEvent = tracker.guarAckDone();
                forwardTracking = tracker.getTracking();
                replicateOnly = tracker.isReplicateOnly();
            } catch(NullPointerException npe) {
                BrokerComponent.getComponentContext().logMessage(npe, Config.WARNING);
            }
        }
        if(needEvent)
        {
            GuarQAckDoneEvt evt = new GuarQAckDoneEvt(forwardTracking);
            evt.setReplicateOnly(replicateOnly);
            s_reg.getLogManager().addEvent(evt, false);
        }
        return true;
    }

    /**
     * Mirrors handleGuarQAckAck for non-queue messages. A null tracker, as registered for
     * transacted receipts, just clears the entries, and true is returned without an event.
     */
    public boolean handleGuarAckAck(long ackTracking)
    {
        boolean needEvent = false;
        long forwardTracking = 0;
        IMsgTracker tracker = null;
        boolean replicateOnly = false;


        synchronized (m_tableSyncObj)
        {
            Long backTracking = (Long)m_guarAcksPending.remove(new Long(ackTracking));
            if (backTracking == null) return false;

            tracker = (IMsgTracker)m_rcvdGuarMsgs.remove(backTracking.longValue());

            if(tracker != null)
            {
                 needEvent = tracker.guarAckDone();
                 replicateOnly = tracker.isReplicateOnly();
                 forwardTracking = tracker.getTracking();
            }
        }
        if(needEvent)
        {
            GuarAckDoneEvt evt = new GuarAckDoneEvt(forwardTracking);
            evt.setReplicateOnly(replicateOnly);
            s_reg.getLogManager().addEvent(evt, false);
        }
        return true;
    }

    /**
     * Bulk confirmation: each element is a back tracking. Each known tracker is marked done, and
     * its forward tracking is added to one GuarQAckXchgEvt, which is logged even if no tracker was
     * found.
     */
    public void guarQAcksDone(List confirmed)
    {
        if( confirmed.isEmpty() ) return;

        GuarQAckXchgEvt queueXchgEvt = new GuarQAckXchgEvt();

        synchronized (m_tableSyncObj)
        {
            for(int i=0;i<confirmed.size();i++)
            {
                Long backTracking = (Long)confirmed.get(i);

                IMsgTracker msgTracker = (IMsgTracker)m_rcvdGuarQMsgs.remove(backTracking.longValue());

                if(msgTracker != null)
                {
                    long fwdTracking = msgTracker.getTracking();
                    msgTracker.guarAckDone();

                    queueXchgEvt.addTracking(fwdTracking);
                }

                // Removes one pending UGA entry whose value equals this back tracking, so the
                // matching ack ack will later return false.
                m_guarQAcksPending.values().remove(backTracking);
            }


        }

        s_reg.getLogManager().addEvent(queueXchgEvt, false);

        if ((debugFlags & 0x40) > 0) debug("Acks confirmed for " + confirmed.size() + " ptp messages");
    }

    /**
     * Like guarQAcksDone, but forward trackings are split into a normal event and a replicate-only
     * event. Each is logged only if it received at least one tracking.
     */
    public void guarAcksDone(List confirmed)
    {
        if( confirmed.isEmpty() ) return;

        GuarAckXchgEvt pubsubXchgEvt = new GuarAckXchgEvt();
        GuarAckXchgEvt replOnlyPubsubXchgEvt = new GuarAckXchgEvt();

        int count = 0, replOnlyCount = 0;
        synchronized (m_tableSyncObj)
        {
            for(int i=0;i<confirmed.size();i++)
            {
                Long backTracking = (Long)confirmed.get(i);

                IMsgTracker msgTracker = (IMsgTracker)m_rcvdGuarMsgs.remove(backTracking.longValue());

                if(msgTracker != null)
                {
                    long fwdTracking = msgTracker.getTracking();
                    msgTracker.guarAckDone();
                    if (msgTracker.isReplicateOnly()) {
                        replOnlyCount++;
                        replOnlyPubsubXchgEvt.addTracking(fwdTracking);
                    }
                    else {
                        count++;
                        pubsubXchgEvt.addTracking(fwdTracking);
                    }
                }

                // Removes a pending UGA whose value is this back tracking, the same as the queue
                // variant.
                m_guarAcksPending.values().remove(confirmed.get(i));
            }
        }

        if(count > 0) {
            pubsubXchgEvt.setReplicateOnly(false);
            s_reg.getLogManager().addEvent(pubsubXchgEvt, false);
        }

        if (replOnlyCount > 0) {
            replOnlyPubsubXchgEvt.setReplicateOnly(true);
            s_reg.getLogManager().addEvent(replOnlyPubsubXchgEvt, false);
        }

        // Logged only when bit 0x40 of debugFlags is set.
        if ((debugFlags & 0x40) > 0) debug("Acks confirmed for " + (count + replOnlyCount) + " pubsub messages");
    }

    /**
     * Update the request/reply map to remove all requests which are not included
     * the list of requests pending reply in the client, indicating they have become stale.
     */
    public void notifyRequestsPendingReply(List pendingInClient)
    {
        // Client id used when the transaction manager is told a stale request is finished.
        long id = m_delegator.getId();

        synchronized (m_tableSyncObj)
        {
            // Go through a copy of all pending request/reply ids.
            // If the id is not listed in the pending reply list in the client
            // it will never be answered, and so we remove it from all relevant maps.
            Enumeration pending = ((LongHashTable)m_rcvdGuarRequests.clone()).keys();
            while(pending.hasMoreElements())
            {
                Long requestId = (Long) pending.nextElement();
                if (! pendingInClient.contains(requestId))
                {
                    // request id is stale -> not listed in client pending reply list
                    m_rcvdGuarRequests.remove(requestId.longValue());

                    Object replyAckTracking = m_unconfirmedGuarReplies.remove(requestId.longValue());
                    if (replyAckTracking!=null)
                    {
                        // The reply's ack tracking is the key of m_guarRepliesPending, so removing
                        // it here stops a late reply ack from matching.
                        m_guarRepliesPending.remove(replyAckTracking);
                    }
                    s_reg.getTransactionMgr().processReplyAck(id, requestId);
                }
            }
        }
    }
    /**
     * All three request/reply maps are cleared first, so at most one exactly-once request is
     * tracked at a time; a new request discards any earlier unconfirmed reply.
     */
    public void rcvdXORequest(long reqId, IMgram mgram)
    {
        XOnceRequestReplyTracker xoTracker = new XOnceRequestReplyTracker(getId(), reqId, mgram);

        synchronized (m_tableSyncObj)
        {
            //clear out all maps before tracking the new request
            m_rcvdGuarRequests.clear();
            m_unconfirmedGuarReplies.clear();
            m_guarRepliesPending.clear();
            m_rcvdGuarRequests.put(reqId, xoTracker);
        }
    }

    /**
     * An Xonce reply is sent after successful processing of an Xonce request.
     * Before the reply is sent, we must prepare the message as guarenteed,
     * we add it to the correct XOnceReqeustReplyTracker so that it may be resent later on error
     * and we assign the reply a UGA, and add it to the  unconfirmed guar replies map.
     */
    public void prepareXOReply(long reqId, IMgram m)
    {
        synchronized (m_tableSyncObj)
        {
            XOnceRequestReplyTracker xoTracker = (XOnceRequestReplyTracker)m_rcvdGuarRequests.get(reqId);
            if(xoTracker != null) {
                // tell the tracker about the reply.
                xoTracker.notifyReply(m);

                // Same 48-bit UGA allocation as for acks; a reply for an untracked reqId is left
                // unmarked and unrecorded.
                long ackTracking = s_reg.getLogManager().allocSeqNo();
                ackTracking &= 0xffffffffffffL;

                //make message as guarenteed with UGA
                //and addimg to map
                m.setGuarenteed(ackTracking);

                Long ackTrackingObj= new Long(ackTracking);
                m_unconfirmedGuarReplies.put(reqId, ackTrackingObj);
                m_guarRepliesPending.put(ackTrackingObj, new Long(reqId));
            }
        }
    }

    /**
     * Turns the int id into an unsigned long: -1 becomes 4294967295. Preparation goes through the
     * delegator so every wrapper layer can see the reply before it is sent.
     */
    public void sendReply(int reqId, IMgram m)
    {
        long lReqId = reqId & 0x00000000FFFFFFFFL;
        m_delegator.prepareXOReply(lReqId, m);
        m_delegator.sendThrough(m);
    }

    /**
     * Returns false for an unknown reply ack tracking. The transaction-manager call and the
     * ReplyAckEvt happen outside the lock and still run if the request tracker was already gone.
     */
    public boolean handleXOReplyAck(long replyAckTracking)
    {
        Long replyAckTrackingObject = new Long(replyAckTracking);
        Long reqId = null;

        // All read-write-remove ops on the table performed below are synchronized
        // by this lock
        synchronized(m_tableSyncObj)
        {
            reqId = (Long)(m_guarRepliesPending.remove(replyAckTrackingObject));
            if (reqId == null) return false;

            XOnceRequestReplyTracker xoTracker = (XOnceRequestReplyTracker)m_rcvdGuarRequests.get(reqId.longValue());
            if (xoTracker != null)
            {
                // tell tracker we can throw away the request message.
                xoTracker.notifyConfirmed();

                m_rcvdGuarRequests.remove(reqId.longValue());
                m_unconfirmedGuarReplies.remove(reqId.longValue());
            }
        }

        // process the ack and log the event.
        long id = m_delegator.getId();
        s_reg.getTransactionMgr().processReplyAck(id, reqId);

        ReplyAckEvt evt = new ReplyAckEvt(id, reqId.longValue());
        s_reg.getLogManager().addEvent(evt, false);
        return true;
    }

    /**
     * Returns a copy of the request ids still tracked, that is, ids awaiting a reply or its
     * confirmation.
     */
    public List getPendingReplies()
    {
        Enumeration keys;
        Vector prep;

        synchronized(m_tableSyncObj)
        {
            keys = m_rcvdGuarRequests.keys();
            prep = new Vector();
            while(keys.hasMoreElements())
                prep.add(keys.nextElement());
        }
        return prep;
    }

    /**
     * Always returns a new empty list.
     */
    public List getPendingRequests()
    {
        // no pending requests are reported
        return new ArrayList();
    }

    /**
     * This methos must be called by a channel after all in doubt messages
     * have either been restored (if corresponding resource for each message
     * was retrieved from the store) or resolution was confirmed as complete
     * by the client.
     */
    public void allInDoubtMsgsAcked(List leavePendingQ, List leavePendingGuar, List leavePendingRsp)
    {
        // Steps run in a fixed order. Queue messages are resolved, then the guaranteed DNR list is
        // set, the group is notified and kept messages are restored, and only then is the delegate
        // told and unconfirmed replies resent.
        if (DEBUG) debug("IDR Complete, allInDoubtMsgsAcked() invoked.");
        int reenqueued = 0;
        Enumeration inDoubtQMsgs = null;
        ArrayList msgsToReenqueue = new ArrayList();

        //take the in doubt messages out of the table and
        // place them into a local collection for thread safe iteration
        synchronized (m_tableSyncObj)
        {
            // The list is swapped for a new one under the lock, so messages arriving while this
            // method runs land in the fresh list and are not processed here.
            inDoubtQMsgs = m_inDoubtQMsgs.elements();
            m_inDoubtQMsgs = new IndexedList();
        }
        if (DEBUG)
        {
            debug("processing queue messages, messages shold be left pending are:");
            Iterator iter = leavePendingQ.iterator();
            while (iter.hasNext())
            {
                debug("DNR msg " + ((Long)iter.next()).longValue());
            }
        }
        InDoubtQMsgContainer inDoubtMsg;
        ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
        while (inDoubtQMsgs.hasMoreElements())
        {
            inDoubtMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();


            // leavePendingQ must hold Long values, because contains compares with the container's
            // Long tracking.
            if (leavePendingQ.contains(inDoubtMsg.getTracking()))
            {
                if (DEBUG) debug("leaving Q msg " + inDoubtMsg.getTracking() + " in doubt.");
                //keep the message in doubt
                addInDoubtQMsgInternal(inDoubtMsg);
                continue;
            }
            if (DEBUG) debug("re-enqueueing Q msg " + inDoubtMsg.getTracking());

            // A null result (nothing found in any store) is skipped, so that message is neither
            // kept in doubt nor restored.
            IMgram m = inDoubtMsg.getMsg(outqueue);
            if (m == null)
                continue;

            msgsToReenqueue.add(m);
        }
        final GroupSubscriptionClientContext gscc = m_delegator.getGroupSubscriptionCC();
        //set indoubt guars as pending or setDuplicate
        synchronized (m_delegator.getSyncObj()) {
            // Set under the delegator's sync object so the doubt manager, the out queue and isDNR
            // all see the same list.
            m_guarDNRs = leavePendingGuar;
            final ICCGuarDoubtManager dm = m_delegator.getGuarDoubtManager();
            // Set the doubt list
            dm.setDoubtList(m_guarDNRs);
            final Iterator setPending = m_guarDNRs.iterator();
            while (setPending.hasNext()) {
                final long tracking = ((Long) setPending.next()).longValue();
                // A message held for reconnect is moved back to pending. A duplicate-key error
                // means it is already pending and is ignored.
                final IMgram m = m_delegator.getOutQueue().removePendingReconnectGuar(tracking);
                if (m != null) {
                    try {
                        if (DEBUG) debug(" Setting DNR: " +
                                         m.getGuarenteedTrackingNum() +
                                         " pending, succ=" +
                                         m.isSuccessor());

                        m_delegator.getOutQueue().setGuarMsgPending(m);
                    } catch (EDuplicateKey dk) {
                        // Suppress error - the message is already pending.
                    }
                }
                // This is a group and we are not leaving in doubt. Set for duplicate
                //  detection.
                else if (gscc != null) {
                    // No held message and a group member: the tracking is recorded against the
                    // group so a later copy can be detected as a duplicate.
                    m_delegator.getOutQueue().addGroupSubGuarPending(tracking, gscc);
                }
            }
        }

        if (gscc != null) {
            if (DEBUG) debug("Doubt resolved for group member " + m_delegator.getAppid() +
                             " DNRs: " + m_guarDNRs);
            gscc.onMemberDoubtResolved(m_delegator, leavePendingGuar);
        }

        // Restore all messages that were in doubt.
        if (!msgsToReenqueue.isEmpty())
        {
            restoreQueueMessages(msgsToReenqueue);
        }

        m_delegate.allInDoubtMsgsAcked(leavePendingQ, leavePendingGuar, leavePendingRsp);

        // Done last, after the delegate has finished resolution.
        resendUnconfirmedGuarReplies();
    }

    /**
     * Iterates the live request table without taking the lock; trackers whose reply is not yet set
     * are skipped. Replies are sent through this wrapper.
     */
    private void resendUnconfirmedGuarReplies()
    {
        XOnceRequestReplyTracker tracker;
        IMgram m;
        Enumeration e = m_rcvdGuarRequests.elements();
        while (e.hasMoreElements())
        {
            tracker = (XOnceRequestReplyTracker)e.nextElement();

            // the reply may not be set, skip the tracker then
            m = tracker.getReply();
            if (m != null) {
                this.sendThrough(m);
            }
        }
    }

    /**
     * Unconditional variant: every in-doubt queue message is marked as successor (redelivered) and
     * restored, without consulting a pending list.
     */
    public void restoreInDoubtQMsgs()
    {
        if (DEBUG) debug("restoreInDoubtQMsgs() invoked");
        Enumeration inDoubtQMsgs = null;
        synchronized (m_tableSyncObj)
        {
            inDoubtQMsgs = m_inDoubtQMsgs.elements();
            m_inDoubtQMsgs = new IndexedList();
        }
        InDoubtQMsgContainer inDoubtQMsg;
        ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
        IMgram m;
        ArrayList msgsToReenqueue = new ArrayList();

        while (inDoubtQMsgs.hasMoreElements())
        {
            inDoubtQMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();

            m = inDoubtQMsg.getMsg(outqueue);
            if (m == null)
                continue;
            m.setSuccessor(true);
            msgsToReenqueue.add(m);
        }
        restoreQueueMessages(msgsToReenqueue);
    }

    /**
     * Restoration is marked as redone and uses the connection's sender; if asynchronous restore is
     * unsupported, the failure is only logged as a warning.
     */
    private void restoreQueueMessages(ArrayList msgsToReenqueue)
    {
        try {
            s_reg.getQMsgStateMgr().restoreXOnceMsgsToQueues(msgsToReenqueue, true,//important to set re-done value as true
                    getReenqueuer());
        } catch (EAsyncOpNotSupported eaons) {
            BrokerComponent.getComponentContext().logMessage(eaons, Config.WARNING);
        }
    }

    /**
     * Returns null when nothing is in doubt. Messages whose local queue still exists go back to
     * the out queue's pending list, and only persistent ones go into the re-enqueue event.
     * Replicated non-persistent ones go to its replicate-only sub-event. Messages whose queue is
     * gone are reported as cancelled ids.
     */
    public ReleasedIndoubtQMsgs releaseInDoubtQMsgs()
    {
        if (DEBUG) debug("releaseInDoubtQMsgs() invoked.");

        ReleasedIndoubtQMsgs result = new ReleasedIndoubtQMsgs();

        AgentQueueProcessor qproc = s_reg.getQueueProc();

        Enumeration inDoubtQMsgs = null;
        synchronized (m_tableSyncObj)
        {
            if (m_inDoubtQMsgs.count() == 0)
                return null;

            // Entries are taken newest first.
            inDoubtQMsgs = m_inDoubtQMsgs.elementsInReverse();
            m_inDoubtQMsgs = new IndexedList();
        }
        InDoubtQMsgContainer inDoubtQMsg;
        ClientContextMgramQueue outqueue = m_delegator.getOutQueue();
        IMgram m;
        ArrayList msgsToReenqueue = new ArrayList();
        long tracking;
        AgentQueueMsgTracker tracker;
        InDoubtQMsgReenqueueEvt evt = null;
        while (inDoubtQMsgs.hasMoreElements())
        {
            inDoubtQMsg = (InDoubtQMsgContainer) inDoubtQMsgs.nextElement();

            m = inDoubtQMsg.getMsg(outqueue);
            if (m == null)
                continue;
            if (DEBUG) debug("Releasing in doubt message marked redelivered: tracking=" + inDoubtQMsg);
            m.setSuccessor(true);
            tracking = m.getGuarenteedTrackingNum();
            if (qproc.getAgentQueue(m.getBrokerHandle().getLocalQueueName()) != null)
            {
                outqueue.restoreQMsgToPending(m);

                if (m.isJMSPersistent())
                {
                    // Created lazily, so the result's event stays null when no persistent message
                    // was restored.
                    if (evt == null)
                    {
                        evt = new InDoubtQMsgReenqueueEvt();
                        evt.setReplOnlyEvt(new InDoubtQMsgReenqueueEvt());
                        ((LogEvent) evt.getReplOnlyEvt()).setReplicateOnly(true);
                    }
                    tracker = AgentQueueMsgTracker.getTracker(tracking);
                    if (tracker != null)
                        tracker.setReceiverId(0);//to treat it like a delivered, re-doable record
                    if (m.isNonPersistentReplicated())
                        ((InDoubtQMsgReenqueueEvt) evt.getReplOnlyEvt()).addTracking(tracking);
                    else
                        evt.addTracking(tracking);
                }
            }
            else
            {
                result.addCancelledID(tracking);
            }
        }
        result.setReenqueueEvt(evt);

        return result;
    }

    /**
     * Null when the delegator has no connection; the restore call then receives a null
     * re-enqueuer.
     */
    private final IReenqueuer getReenqueuer()
    {
        AgentConnection c = m_delegator.getConnection();
        return c != null ? c.getAgentSender() : null;
    }

    /**
     * When the delegate postpones, the DNR list is dropped, except for group subscription members,
     * whose list is kept for the group.
     */
    public boolean postponeDisconnect()
    {
        if (m_delegate.postponeDisconnect())
        {
            if (! m_delegator.isGroupSubscriptionMember())
            {
                m_guarDNRs = null;
            }
            return true;
        }
        return false;
    }

    /**
     * After the delegate disconnects, every received guaranteed message still tracked is confirmed
     * as if its ack ack had arrived. The DNR list is then cleared and handed to the group, if any.
     */
    public void disconnect(boolean sync)
    {
        m_delegate.disconnect(sync);

        guarAcksDone(getGuarMsgTrkNums());
        guarQAcksDone(getGuarQMsgTrkNums());

        List oldDnrs = m_guarDNRs;
        m_guarDNRs = null;
        GroupSubscriptionClientContext gscc = m_delegator.getGroupSubscriptionCC();
        if (gscc != null) gscc.onMemberDisconnect(m_delegator, oldDnrs);

    }

    public void addInDoubtQMsg(long tracking)
    {
        addInDoubtQMsgInternal(new InDoubtQMsgContainer(tracking));
    }

    public void addInDoubtQMsg(IMgram msg)
    {
        addInDoubtQMsgInternal(new InDoubtQMsgContainer(msg));
    }

    /**
     * The state manager is told of the tracking before the lock is taken; the list is keyed by
     * tracking.
     */
    private final void addInDoubtQMsgInternal(InDoubtQMsgContainer idmc)
    {
        s_reg.getQMsgStateMgr().addInDoubtMsg(idmc.getTracking());

        synchronized (m_tableSyncObj)
        {
            m_inDoubtQMsgs.appendNoDup(idmc.getTracking().longValue(), idmc);
        }
    }

    /**
     * Returns null both when the tracking is unknown and when the entry was created from a
     * tracking only, because such containers hold no message.
     */
    public IMgram removeInDoubtQMsg(long tracking)
    {
        synchronized (m_tableSyncObj)
        {
            ListNode node = m_inDoubtQMsgs.remove(tracking);

            if (node != null)
            {
                if (DEBUG) debug("in-doubt q msg " + tracking + " removed");

                return ((InDoubtQMsgContainer)node.obj).m_msg;
            }
            else
            {
                if (DEBUG) debug("failed to remove in-doubt q msg " + tracking);

                return null;
            }
        }
    }

    /**
     * Both per-message UGA resolution calls always throw; in-doubt resolution here happens in bulk
     * through allInDoubtMsgsAcked.
     */
    public void inDoubtQMsgAcked(long tracking)
    {
        throw new UnsupportedOperationException("UGA resolution not supported.");
    }

    public void inDoubtMsgAcked(long tracking)
    {
        throw new UnsupportedOperationException("UGA resolution not supported.");
    }

    public boolean isXOnce()
    {
        return true;
    }

    /**
     * The volatile list is read once into a local, so a concurrent reset to null cannot affect the
     * check. Non-guaranteed messages are never DNR.
     */
    public boolean isDNR(IMgram msg)
    {
        List refGuarDNRs = m_guarDNRs;

        if ((refGuarDNRs != null) && (msg.isGuarenteed()))
        {
            return refGuarDNRs.contains(new Long(msg.getGuarenteedTrackingNum()));
        }
        else
        {
            return false;
        }
    }

    /**
     * Holds an in-doubt queue message by tracking, with the message itself if known. The
     * tracking-only form is used for recovered messages, and the message is looked up on demand.
     */
    private class InDoubtQMsgContainer
    {
        private Long m_tracking;
        private IMgram m_msg;

        public InDoubtQMsgContainer(IMgram msg)
        {
            m_msg = msg;
            m_tracking = new Long(msg.getGuarenteedTrackingNum());
        }

        //for recovered msgs
        public InDoubtQMsgContainer(long tracking)
        {
            m_tracking = new Long(tracking);
            //will be lazily retrieved when needed
        }

        public final IMgram getMsg(ClientContextMgramQueue outqueue)
        {
            if (m_msg == null)
                return findMsg(outqueue);
            else return m_msg;
        }

        public final Long getTracking()
        {
            return m_tracking;
        }

        /**
         * Looks in three places in order: the out queue's pending list under the delegator lock,
         * the agent queue message tracker, then the message saver. If none has it, a SEVERE entry
         * is logged and null is returned. The result is not stored in m_msg, so each call repeats
         * the search.
         */
        private final IMgram findMsg(ClientContextMgramQueue outqueue)
        {
            IMgram m = null;

            synchronized (m_delegator.getSyncObj())
            {
                m = outqueue.removePendingQmsg(m_tracking);
                EAssertFailure ea = new EAssertFailure(this + " Indoubt message found on pending queue.");

            }
            if (m == null)
            {
                AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(m_tracking);
                if (tracker != null)
                {
                    m = tracker.getMessage();
                }
            }
            if (m == null)
                m = s_reg.getQueueMsgSaver().retrieveMgram(m_tracking.longValue());

            if (m == null)
            {
                Throwable t = new EAssertFailure(this + " In doubt message not found for reenqueuing: " + m_tracking.longValue());
                BrokerComponent.getComponentContext().logMessage(t, Config.SEVERE);
            }
            return m;
        }

        public String toString()
        {
            return "In doubt message trk= " + m_tracking;
        }
    }
}
