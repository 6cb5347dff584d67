package progress.message.jclient.xa;

import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSException;
import javax.jms.TransactionInProgressRuntimeException;

import progress.message.jclient.AbstractJMSContext;
import progress.message.jclient.JMSExceptionUtils;

/**
 * The JMS 2.0 simplified API over an XA connection and one XA session. Its
 * work is done in the JMS session of the XA session, in the global
 * transaction the XAResource associates it with; commit and rollback go
 * through the XAResource only.
 */
public class XAJMSContext extends AbstractJMSContext implements javax.jms.XAJMSContext
{
    private final javax.jms.XAConnection m_connection;
    private final javax.jms.XASession m_xaSession;

    public XAJMSContext(javax.jms.XAConnection connection) {
        // The context always reports transacted mode because its work runs in a global
        // transaction.
        super(javax.jms.JMSContext.SESSION_TRANSACTED);
        m_connection = connection;
        try {
            m_xaSession = connection.createXASession();
        } catch (JMSException e) {
            // The connection was made for this context alone, so it is closed rather than left
            // open. A failure while closing is ignored so that the session-creation error is the
            // one thrown.
            try {
                connection.close();
            } catch (JMSException ce) {
                // the failure to create the session is reported
            }
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    protected javax.jms.Connection getConnection() {
        return m_connection;
    }

    /**
     * @return the JMS session of the XA session, or null once closed
     */
    protected javax.jms.Session getSession() {
        // Once closed, this returns null instead of asking the closed XA session.
        if (closed)
            return null;
        try {
            return m_xaSession.getSession();
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    protected void checkSession() {
        if (closed)
            throw new IllegalStateRuntimeException("The JMSContext is closed");
        // Checking closed first gives a clear message. getSession may still throw a converted
        // exception.
        if (getSession() == null)
            throw new IllegalStateRuntimeException("The JMSContext has no session");
    }

    /**
     * @see javax.jms.XAJMSContext#getContext()
     */
    public javax.jms.JMSContext getContext() {
        return this;
    }

    /**
     * @see javax.jms.XAJMSContext#getXAResource()
     */
    public javax.transaction.xa.XAResource getXAResource() {
        // This does not check closed; the XA session decides what happens after close.
        return m_xaSession.getXAResource();
    }

    /**
     * An XA context is always part of a transaction.
     */
    public boolean getTransacted() {
        if (closed)
            throw new IllegalStateRuntimeException("The JMSContext is closed");
        return true;
    }

    public void commit() {
        // This always throws, even when the context is closed. Local commit would conflict with
        // the transaction manager.
        throw new TransactionInProgressRuntimeException(
            "commit is not allowed on an XAJMSContext; use its XAResource");
    }

    public void rollback() {
        throw new TransactionInProgressRuntimeException(
            "rollback is not allowed on an XAJMSContext; use its XAResource");
    }

    /**
     * An XA context shares its connection with no other context.
     */
    public javax.jms.JMSContext createContext(int sessionMode) {
        // A second context would need a second session on this connection, which this class does
        // not keep.
        throw new IllegalStateRuntimeException("createContext is not allowed on an XAJMSContext");
    }

    /**
     * Closes the XA session (with its XAResource and JMS session) and the
     * connection.
     */
    public void close() {
        // The flag is set under the lock, so only the first caller goes on to close anything.
        synchronized (this) {
            if (closed)
                return;
            closed = true;
        }
        try {
            // The XA session is closed before the connection that owns it.
            m_xaSession.close();
            m_connection.close();
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }
}
