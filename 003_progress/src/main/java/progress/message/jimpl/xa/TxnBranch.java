package progress.message.jimpl.xa;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jimpl.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

/**
 * One branch of a global transaction, as seen by an XAResource.
 * <p>
 * A branch has a ZSession of its own in which the broker keeps the work
 * done under the Xid. While the branch is associated (between start, join
 * or resume and end, suspend or fail) the JMS session behind the XA session
 * sends and acknowledges through that ZSession, and the messages it
 * delivers unacknowledged go to the branch's own queue; they are
 * redelivered if the branch is rolled back and dropped once it commits.
 */
class TxnBranch extends DebugObject
{
    private final XidImpl m_xid;
    /** the last XAResource flag applied to the branch */
    private int m_flag;
    private Session m_zSession;
    private XAResource m_xaResource;
    private final UnacknowledgedMessagesQueue m_unackQueue = new UnacknowledgedMessagesQueue();
    /** the JMS session while it is associated with the branch, else null */
    private progress.message.jimpl.Session m_jSession = null;
    /** the JMS session that last did work in the branch; its consumers get the messages back on rollback */
    private progress.message.jimpl.Session m_lastJSession = null;
    /** set when the branch was ended with TMFAIL: it can only be rolled back */
    private boolean m_rollbackOnly = false;

    /**
     * @param xid the branch's Xid (a TxnInfo for a branch found by recover)
     * @param flag the XAResource flag the branch is made with
     * @param zSession the session the broker keeps the branch's work in
     * @param xaResource the resource that registers the branch
     */
    TxnBranch(XidImpl xid, int flag, Session zSession, XAResource xaResource) {
        // The debug name is set only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "TxnBranch" : null);
        m_xid = xid;
        m_flag = flag;
        m_zSession = zSession;
        m_xaResource = xaResource;
    }

    /**
     * Begins the global transaction at the broker and associates the JMS
     * session with the branch.
     */
    void start() throws EXADuplicateXidException, XAException {
        if (DEBUG) debug("start " + m_xid);
        try {
            // The branch is begun at the broker before the session is associated, so a failed
            // start leaves the JMS session untouched.
            m_zSession.beginGlobalTransaction(m_xid);
        } catch (EXADuplicateXidException e) {
            // A duplicate Xid is passed up as its own type; the other failures become XAException
            // codes.
            throw e;
        } catch (EAlreadyInTransaction e) {
            throw createXAException(XAException.XAER_PROTO, e);
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
        m_flag = javax.transaction.xa.XAResource.TMNOFLAGS;
        associate();
    }

    /**
     * Joins the branch again after it was ended, and associates the JMS
     * session with it.
     */
    void join() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("join " + m_xid);
        // A branch ended with TMFAIL cannot be joined; the broker is not asked.
        checkNotRollbackOnly();
        try {
            m_zSession.joinGlobalTransaction(m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
        m_flag = javax.transaction.xa.XAResource.TMJOIN;
        associate();
    }

    /**
     * Resumes a suspended branch and associates the JMS session with it.
     */
    void resume() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("resume " + m_xid);
        try {
            m_zSession.resumeGlobalTransaction(m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
        m_flag = javax.transaction.xa.XAResource.TMRESUME;
        associate();
    }

    /**
     * Suspends the branch: what the JMS session has batched is sent in the
     * branch first, then the session goes back to its own work.
     */
    void suspend() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("suspend " + m_xid);
        // Batched work is sent before suspending, while the session still sends in the branch.
        // After suspend it would no longer belong to the branch.
        flushJSession();
        try {
            m_zSession.suspendGlobalTransaction(m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        } finally {
            // The session is dissociated even when the broker call fails. It is never left
            // pointing at a branch it can no longer use.
            dissociate();
        }
        // The flag changes only when the broker call succeeded.
        m_flag = javax.transaction.xa.XAResource.TMSUSPEND;
    }

    /**
     * Ends the branch's work (TMSUCCESS): what the JMS session has batched
     * is sent in the branch, then the session is dissociated.
     */
    void end() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("end " + m_xid);
        flushJSession();
        endAtBroker();
        m_flag = javax.transaction.xa.XAResource.TMSUCCESS;
    }

    /**
     * Ends the branch's work with TMFAIL: the branch can then only be rolled
     * back.
     */
    void fail() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("fail " + m_xid);
        // Set before anything can throw, so even a failed fail() leaves the branch refusing
        // prepare, join and commit.
        m_rollbackOnly = true;
        try {
            flushJSession();
        } catch (XAException e) {
            // what could not be sent goes with the branch's work, which is rolled back
        }
        endAtBroker();
        m_flag = javax.transaction.xa.XAResource.TMFAIL;
    }

    private void endAtBroker() throws EXAThereIsNoXidException, XAException {
        try {
            m_zSession.endGlobalTransaction(m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        } finally {
            dissociate();
        }
    }

    /**
     * First phase of a two-phase commit.
     *
     * @throws XAException XA_RBROLLBACK if the branch was ended with TMFAIL
     *         or the broker rolled it back
     */
    void prepare() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("prepare " + m_xid);
        // A failed branch is refused before the broker is asked.
        checkNotRollbackOnly();
        try {
            m_zSession.prepareWork(m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ETransactionRollbackByBroker e) {
            // The broker has dropped the work, so the received messages go back to their
            // consumers.
            redeliverUnacknowledged();
            throw createXAException(XAException.XA_RBROLLBACK, e);
        } catch (ETransactionAlreadyPrepared e) {
            throw createXAException(XAException.XAER_PROTO, e);
        } catch (ENotInTransaction e) {
            throw createXAException(XAException.XAER_PROTO, e);
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
    }

    /**
     * Commits the branch, in one phase or after prepare. On success the
     * branch's unacknowledged messages are done with.
     */
    void commit(boolean onePhase) throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("commit " + m_xid + " onePhase=" + onePhase);
        if (m_rollbackOnly) {
            // a failed branch is never committed: its work is rolled back instead
            try {
                rollback();
            } catch (XAException e) {
                // reported as the rollback below
            }
            // The result is XA_RBROLLBACK whether or not the rollback above succeeded.
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        try {
            m_zSession.commitWork(false, m_xid);
        } catch (EXAThereIsNoXidException e) {
            throw e;
        } catch (ETransactionRollbackByBroker e) {
            redeliverUnacknowledged();
            throw createXAException(XAException.XA_RBROLLBACK, e);
        } catch (EUnknownTransaction e) {
            throw createXAException(XAException.XAER_NOTA, e);
        } catch (ENotInTransaction e) {
            throw createXAException(XAException.XAER_PROTO, e);
        } catch (ENetworkFailure e) {
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
        // The queue is cleared only after a successful commit; on any failure the messages stay
        // for a later rollback.
        m_unackQueue.removeAllMessages();
    }

    /**
     * Rolls the branch back at the broker and gives its unacknowledged
     * messages back to the consumers that received them.
     */
    void rollback() throws EXAThereIsNoXidException, XAException {
        if (DEBUG) debug("rollback " + m_xid);
        try {
            m_zSession.rollbackWork(false, m_xid);
        } catch (EXAThereIsNoXidException e) {
            // The broker no longer knows the Xid, but the messages are still given back locally.
            redeliverUnacknowledged();
            throw e;
        } catch (ENotInTransaction e) {
            // nothing is left at the broker: it has rolled the branch back already
            redeliverUnacknowledged();
            throw createXAException(XAException.XA_RBROLLBACK, e);
        } catch (EUnknownTransaction e) {
            redeliverUnacknowledged();
            throw createXAException(XAException.XAER_NOTA, e);
        } catch (ENetworkFailure e) {
            // On network or general failure the messages stay in the queue, so a retried rollback
            // can still return them.
            throw createXAException(XAException.XAER_RMFAIL, e);
        } catch (EGeneralException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
        redeliverUnacknowledged();
    }

    /**
     * Takes over a branch the broker reports as prepared during recovery;
     * its ZSession was made for the branch's broker transaction id, so it
     * can be committed or rolled back at once.
     */
    void recover(int flag) {
        if (DEBUG) debug("recover " + m_xid + " flag=" + flag);
        // Only the flag is recorded; the ZSession already belongs to the broker's transaction.
        m_flag = flag;
    }

    /**
     * Releases the branch: the JMS session is dissociated if still
     * associated, and the ZSession is closed. The work stays at the broker.
     */
    void close() {
        if (DEBUG) debug("close " + m_xid);
        // Dissociated before the ZSession closes, so the JMS session is not left on a closed
        // session.
        dissociate();
        if (m_zSession != null) {
            m_zSession.close();
            // Cleared so a second close() does nothing; getZsession() returns null afterwards.
            m_zSession = null;
        }
        m_xaResource = null;
    }

    int getFlag() {
        return m_flag;
    }

    UnacknowledgedMessagesQueue getUnacknowledgedMessagesQueue() {
        return m_unackQueue;
    }

    Session getZsession() {
        return m_zSession;
    }

    /**
     * Points the JMS session's sends and acknowledgements at the branch.
     */
    private void associate() throws XAException {
        // This needs m_xaResource, which close() clears, so a closed branch cannot be associated.
        progress.message.jimpl.Session jSession = m_xaResource.getJsession();
        jSession.associateToXAtxn(m_zSession, m_unackQueue);
        m_jSession = jSession;
        // m_lastJSession survives dissociate, so a rollback after end still knows whose consumers
        // get the messages.
        m_lastJSession = jSession;
    }

    private void dissociate() {
        if (m_jSession != null) {
            m_jSession.dissociateToXAtxn();
            m_jSession = null;
        }
    }

    /**
     * Sends the messages and acknowledgements the associated JMS session
     * has batched, so they are part of the branch.
     */
    private void flushJSession() throws XAException {
        // Nothing is batched for the branch when no session is associated, for example after
        // suspend, end or close.
        if (m_jSession == null) {
            return;
        }
        try {
            m_jSession.sendJSessionBatchedMsgs();
        } catch (JMSException e) {
            throw createXAException(XAException.XAER_RMERR, e);
        }
    }

    /**
     * Puts the messages the branch left unacknowledged back on their
     * consumers.
     */
    private void redeliverUnacknowledged() {
        LinkedList ccMsgs = new LinkedList();
        LinkedList nonCCMsgs = new LinkedList();
        m_unackQueue.removeAllMessages(ccMsgs, nonCCMsgs);
        if (ccMsgs.isEmpty() && nonCCMsgs.isEmpty()) {
            return;
        }
        // With no open session to take them, the messages are already out of the branch's queue
        // and are dropped.
        if (m_lastJSession != null && !m_lastJSession.isClosing()) {
            m_lastJSession.recoverReceivedMessageQueue(ccMsgs, nonCCMsgs);
        }
    }

    private void checkNotRollbackOnly() throws XAException {
        if (m_rollbackOnly) {
            throw new XAException(XAException.XA_RBROLLBACK);
        }
    }

    private XAException createXAException(int errorCode, Exception cause) {
        if (DEBUG) {
            debug("branch " + m_xid + ": " + cause);
        }
        // XAException has no constructor taking a cause, so the broker exception is attached with
        // initCause.
        XAException xae = new XAException(errorCode);
        xae.initCause(cause);
        return xae;
    }
}
