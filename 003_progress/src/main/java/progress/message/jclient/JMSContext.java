package progress.message.jclient;

import javax.jms.IllegalStateRuntimeException;
import javax.jms.JMSException;

/**
 * The JMS 2.0 simplified API of the client: a connection and one session.
 * Contexts made from this one with createContext share its connection, which
 * is closed when the last of them is closed.
 */
public class JMSContext extends AbstractJMSContext implements javax.jms.JMSContext
{
    /** the connection, with the number of contexts using it */
    private static final class SharedConnection {
        final javax.jms.Connection m_connection;
        /**
         * The count starts at 1 for the context that made the connection, and it is changed only
         * while synchronized on this object.
         */
        int m_users = 1;

        SharedConnection(javax.jms.Connection connection) {
            m_connection = connection;
        }
    }

    private final SharedConnection m_shared;
    private javax.jms.Session m_session;

    public JMSContext(javax.jms.Connection connection, int sessionMode) {
        this(new SharedConnection(connection), sessionMode);
    }

    private JMSContext(SharedConnection shared, int sessionMode) {
        super(sessionMode);
        m_shared = shared;
    }

    protected javax.jms.Connection getConnection() {
        return m_shared.m_connection;
    }

    /**
     * The session is made on first use.
     */
    protected synchronized javax.jms.Session getSession() {
        // After close no session is made, so a closed context gets null here.
        if (m_session == null && !closed) {
            try {
                m_session = m_shared.m_connection.createSession(sessionMode);
            } catch (JMSException e) {
                throw JMSExceptionUtils.convertToRuntimeException(e);
            }
        }
        return m_session;
    }

    protected void checkSession() {
        if (closed)
            throw new IllegalStateRuntimeException("The JMSContext is closed");
        if (getSession() == null)
            throw new IllegalStateRuntimeException("The JMSContext has no session");
    }

    /**
     * Creates a context that shares this context's connection.
     */
    public javax.jms.JMSContext createContext(int sessionMode) {
        if (closed)
            throw new IllegalStateRuntimeException("The JMSContext is closed");
        // The count is raised under the shared lock, so a concurrent close of another context
        // cannot close the connection while this context still needs it.
        synchronized (m_shared) {
            m_shared.m_users++;
        }
        // The new context makes its own session on first use.
        return new JMSContext(m_shared, sessionMode);
    }

    /**
     * Closes the session, and the connection once no other context uses it.
     */
    public void close() {
        synchronized (this) {
            // Closed is marked under the lock, so a second close returns at once and the count is
            // lowered only once.
            if (closed)
                return;
            closed = true;
        }
        try {
            try {
                if (m_session != null)
                    m_session.close();
            } finally {
                // The count is lowered even if closing the session fails, and the context that
                // brings it to 0 closes the connection.
                boolean last;
                synchronized (m_shared) {
                    last = (--m_shared.m_users == 0);
                }
                if (last)
                    m_shared.m_connection.close();
            }
        } catch (JMSException e) {
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }
}
