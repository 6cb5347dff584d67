package progress.message.jimpl.xa;

import java.util.EventObject;

import javax.jms.JMSException;
import javax.jms.TransactionInProgressException;
import javax.transaction.xa.XAException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.jimpl.Connection;
import progress.message.jimpl.EventHandler;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.SessionCloseEvent;

/**
 * Implementation of javax.jms.XASession.
 * <p>
 * An XA session has an XAResource through which a transaction manager
 * runs global transactions, and a JMS session (see getSession) whose work
 * is done in the global transaction the XAResource associates it with.
 * Each transaction branch gets a ZSession of its own (createGTzsession),
 * made on this session's broker connection.
 */
public class XASession extends progress.message.jimpl.Session
                       implements javax.jms.XASession, EventHandler {

    /**
     * Appended to this session's name to name the wrapped JMS session.
     */
    private static final String XA_SESSION_NAME_SUFFIX = "(XA JMS Session)";

    /**
     * The JMS session that does the work; made by getSession (or a subclass's
     * getQueueSession/getTopicSession), and made again if it was closed.
     */
    protected progress.message.jimpl.Session m_session = null;

    /**
     * These three are kept so getSession can make the wrapped session again with the connection
     * and modes this session was made with.
     */
    private final Connection m_xaConnection;
    private final boolean    m_xaTransacted;
    private final int        m_xaAcknowledgeMode;
    private XAResource       m_xaResource = null;

    XASession(Connection connection,
              boolean transacted,
              int acknowledgeMode,
              String opt_tag) throws JMSException {
        super(connection, transacted, acknowledgeMode, opt_tag);
        m_xaConnection      = connection;
        m_xaTransacted      = transacted;
        m_xaAcknowledgeMode = acknowledgeMode;
        try {
            m_xaResource = new XAResource(this);
        } catch (XAException e) {
            // The superclass constructor has already built the session, and the caller never gets
            // a reference to it, so it is closed here before the error leaves.
            closeInternal();
            // The XAException's error code goes into the message text, since the JMSException has
            // no field for it.
            throw JMSExceptionUtil.createJMSException(
                "Cannot create the XAResource of the XA session (XAException " + e.errorCode + ")", e);
        }
    }


    /// XASession --------------------------------------------------------------------

    /**
     * @see javax.jms.XASession#getSession()
     */
    public javax.jms.Session getSession() throws JMSException {
        // While this XA session is closing no new session is made; the current one is returned
        // as is, and may be null.
        if (isClosing()) {
            // This check is outside the lock, so a close that starts during the call may still let
            // a new session be made below.
            return m_session;
        }
        // The check and the assignment share one lock, so two threads calling at once get the same
        // wrapped session and never make two.
        synchronized (this) {
            // A wrapped session that is closing is replaced, never returned.
            if (m_session == null || m_session.isClosing()) {
                m_session = new progress.message.jimpl.Session(m_xaConnection,
                                                               m_xaTransacted,
                                                               m_xaAcknowledgeMode,
                                                               getWrappedSessionName());
                // configureWrappedSession registers this session as its event handler, so
                // handleEvent hears when it closes.
                configureWrappedSession(m_session);
            }
            return m_session;
        }
    }

    /**
     * @see javax.jms.XASession#getXAResource()
     */
    public javax.transaction.xa.XAResource getXAResource() {
        return m_xaResource;
    }

    /**
     * An XA session is always part of a transaction.
     *
     * @see javax.jms.XASession#getTransacted()
     */
    public boolean getTransacted() throws JMSException {
        // After closing starts, the call throws IllegalStateException instead of reporting true.
        if (isClosing()) {
            throw new javax.jms.IllegalStateException(prAccessor.getString("SESSION_CLOSED"));
        }
        return true;
    }

    /**
     * Global transactions are committed through the XAResource only.
     *
     * @see javax.jms.XASession#commit()
     */
    public synchronized void commit() throws JMSException {
        // Always throws, whatever the state of the global transaction.
        throw new TransactionInProgressException(
            "commit is not allowed on an XA session; use its XAResource");
    }

    /**
     * Global transactions are rolled back through the XAResource only.
     *
     * @see javax.jms.XASession#rollback()
     */
    public synchronized void rollback() throws JMSException {
        throw new TransactionInProgressException(
            "rollback is not allowed on an XA session; use its XAResource");
    }

    /**
     * Every close of this session (by the application, or by its connection)
     * closes the XAResource with its transaction branches first and the JMS
     * session made by getSession last.
     */
    protected void close(CloseType type) throws JMSException {
        // m_xaResource stays null until the XAResource constructor returns.
        if (m_xaResource != null) {
            m_xaResource.close();
        }
        super.close(type);
        // The wrapped session is closed last, after the XAResource and this session. Each of these
        // three closes runs even if getSession was never called.
        closeWrappedSession();
    }

    /// XASession - END ---------------------------------------------------------------


    /**
     * Told when the JMS session made by getSession closes; it is then no
     * longer followed, and getSession makes a new one.
     */
    public void handleEvent(EventObject event) {
        if (!(event instanceof SessionCloseEvent)) {
            return;
        }
        progress.message.jimpl.Session closed = ((SessionCloseEvent)event).getSession();
        // Only the current wrapped session is unfollowed; a close event from an older, replaced
        // one is ignored. m_session is left set, and getSession replaces it once it reports
        // isClosing.
        if (closed == m_session) {
            closed.removeEventHandler(this);
        }
    }

    /**
     * @return the name for the JMS session made by getSession: this
     * session's name followed by "(XA JMS Session)"
     */
    String getWrappedSessionName() {
        String sessname = getSessionName();
        // For example, a session named "S1" gives "S1(XA JMS Session)", and a session with no name
        // gives "(XA JMS Session)".
        return (sessname == null ? "" : sessname) + XA_SESSION_NAME_SUFFIX;
    }

    /**
     * Gives a newly made JMS session the XA settings of this session and
     * follows its close.
     */
    void configureWrappedSession(progress.message.jimpl.Session session) {
        // These settings are copied from this session at the time the wrapped session is made;
        // later changes here do not reach an existing wrapped session.
        session.setFromXASession(true);
        session.setEnforceLocallyTransactedOnXAEnlistment(getEnforceLocallyTransactedOnXAEnlistment());
        session.setUseInternalThreadForCCDelivery(getUseInternalThreadForCCDelivery());
        session.setAfterDeliveryListener(getAfterDeliveryListener());
        session.setBeforeDeliveryListener(getBeforeDeliveryListener());
        session.setServerSessionReleaseListener(getServerSessionReleaseListener());
        session.addEventHandler(this);
    }

    /**
     * Synchronized with getSession, so no new wrapped session is assigned while the current one is
     * being closed.
     */
    private synchronized void closeWrappedSession() throws JMSException {
        if (m_session == null) {
            return;
        }
        // The handler is removed before the close, so handleEvent is not called for this close.
        m_session.removeEventHandler(this);
        m_session.closeInternal();
    }

    /**
     * Makes the ZSession for a new global transaction branch.
     */
    progress.message.zclient.Session createGTzsession() throws JMSException {
        try {
            // Each call makes a new ZSession on this session's Zconnection; an EGeneralException
            // becomes a JMSException.
            return new progress.message.zclient.Session(getZconnection(), true);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Makes the ZSession for a branch the broker already holds prepared
     * under the transaction id brokerTid (found by recover).
     */
    progress.message.zclient.Session createGTzsession(int brokerTid) throws JMSException {
        try {
            // The ZSession is tied to the branch the broker already holds under brokerTid, not to
            // a new one.
            return new progress.message.zclient.Session(getZconnection(), brokerTid);
        } catch (EGeneralException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }
}
