package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are queue sessions.
 */
public class QueueConnection extends Connection implements javax.jms.QueueConnection
{
    public QueueConnection(String connectID, String username, String password, Applet applet,
                           String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    /**
     * Connects to the broker at brokerURL with the settings a connection
     * factory made with the same values gives its connections.
     */
    public QueueConnection(String brokerURL, String connectID, String username, String password)
        throws JMSException {
        // The applet and client id are null. The environment is built from the URL and
        // credentials, as a connection factory with these values would build it.
        this(connectID, username, password, null, null,
             URLConnectionSettings.environment(brokerURL, connectID, username, password));
    }

    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        return createQueueSession(transacted, acknowledgeMode, null);
    }

    public javax.jms.QueueSession createQueueSession(boolean transacted, int acknowledgeMode,
                                                     String sessionName) throws JMSException {
        // A closed connection fails here before any session is created.
        checkClosed();
        QueueSession sess = new QueueSession(this, transacted, acknowledgeMode, sessionName);
        // Only non-transacted sessions get the connection's send timeout.
        if (!transacted)
            sess.setSendTimeout(m_sendTimeoutMs);
        return sess;
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Queue queue, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException {
        // The cast selects the general Destination overload, so this method does not call itself.
        return createConnectionConsumer((javax.jms.Destination)queue, messageSelector, sessionPool,
                                        maxMessages);
    }
}
