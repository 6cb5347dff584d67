package progress.message.jimpl;

import java.applet.Applet;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are topic sessions.
 */
public class TopicConnection extends Connection implements javax.jms.TopicConnection
{
    /**
     * The connection ids (low 32 bits) this connection had before its
     * message id counter rolled over, so noLocal subscribers still know the
     * messages it published under them. Made on first use, since the
     * connection id is first set while the Connection constructor runs.
     */
    private HashSet m_oldConnIDs;

    public TopicConnection(String connectID, String username, String password, Applet applet,
                           String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    /**
     * Connects to the broker at brokerURL with the settings a connection
     * factory made with the same values gives its connections.
     */
    public TopicConnection(String brokerURL, String connectID, String username, String password)
        throws JMSException {
        this(connectID, username, password, null, null,
             URLConnectionSettings.environment(brokerURL, connectID, username, password));
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        return createTopicSession(transacted, acknowledgeMode, null);
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode,
                                                     String sessionName) throws JMSException {
        checkClosed();
        TopicSession sess = new TopicSession(this, transacted, acknowledgeMode, sessionName);
        // Only non-transacted sessions take the connection's send timeout.
        if (!transacted)
            sess.setSendTimeout(m_sendTimeoutMs);
        return sess;
    }

    /**
     * Both methods hold the connection's lock, so the lazily made set is created once and read
     * only under that lock.
     */
    protected synchronized void saveOldConnectionID(long connID) {
        if (m_oldConnIDs == null)
            m_oldConnIDs = new HashSet();
        // Only the low 32 bits are stored, the same mask wasOldConnID applies, so a 64-bit id and
        // its low half match. For example 0x100000005L is stored and looked up as 5.
        m_oldConnIDs.add(Long.valueOf(connID & 0x00000000FFFFFFFFL));
    }

    protected synchronized boolean wasOldConnID(long connID) {
        // A null set means the counter has never rolled over, so no id is old yet.
        return m_oldConnIDs != null
            && m_oldConnIDs.contains(Long.valueOf(connID & 0x00000000FFFFFFFFL));
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException {
        // The cast picks the Destination overload; without it this call would resolve to this same
        // method and recurse forever.
        return createConnectionConsumer((javax.jms.Destination)topic, messageSelector, sessionPool,
                                        maxMessages);
    }
}
