package progress.message.jimpl.xa;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TopicSession;

/**
 * Implementation of javax.jms.XATopicSession: an XA session whose JMS
 * session is a topic session.
 */
public class XATopicSession extends XASession implements javax.jms.XATopicSession {

    /**
     * Kept so getTopicSession can make the topic session again, with the same
     * connection, transaction mode and acknowledge mode, after it was closed.
     */
    private progress.message.jimpl.TopicConnection m_connection = null;
    private boolean                               m_transacted;
    private int                                   m_acknowledgeMode;

    XATopicSession(progress.message.jimpl.TopicConnection connection,
                   boolean transacted,
                   int acknowledgeMode,
                   String opt_tag) throws JMSException {
        // XASession keeps its own copy of the connection and modes. The copies here are typed as a
        // TopicConnection so a TopicSession can be made.
        super(connection, transacted, acknowledgeMode, opt_tag);
        m_connection      = connection;
        m_transacted      = transacted;
        m_acknowledgeMode = acknowledgeMode;
    }

    /**
     * @see javax.jms.XASession#getSession()
     */
    public Session getSession() throws JMSException {
        // Because getSession is overridden, m_session is only ever set in getTopicSession, always
        // to a TopicSession. That is what keeps the casts below valid.
        return getTopicSession();
    }

    /**
     * @see javax.jms.XATopicSession#getTopicSession()
     */
    public TopicSession getTopicSession() throws JMSException {
        // While this XA session is closing no new session is made; the current one is returned
        // as is, and may be null.
        if (isClosing()) {
            // The value may be null here, and casting null is allowed.
            return (TopicSession) m_session;
        }
        // The lock has the same role as in XASession.getSession: one check and one assignment, so
        // concurrent callers never make two topic sessions.
        synchronized (this) {
            if (m_session == null || m_session.isClosing()) {
                m_session = new progress.message.jimpl.TopicSession(m_connection,
                                                                    m_transacted,
                                                                    m_acknowledgeMode,
                                                                    getWrappedSessionName());
                configureWrappedSession(m_session);
            }
            return (TopicSession) m_session;
        }
    }
}
