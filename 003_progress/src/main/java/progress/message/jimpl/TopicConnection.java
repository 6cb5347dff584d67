package progress.message.jimpl;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

/**
 * A connection whose sessions are topic sessions.
 */
public class TopicConnection extends Connection implements javax.jms.TopicConnection
{
    public TopicConnection(String connectID, String username, String password, Applet applet,
                           String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
        throws JMSException {
        return createTopicSession(transacted, acknowledgeMode, null);
    }

    public javax.jms.TopicSession createTopicSession(boolean transacted, int acknowledgeMode,
                                                     String sessionName) throws JMSException {
        checkClosed();
        TopicSession sess = new TopicSession(this, transacted, acknowledgeMode, sessionName);
        if (!transacted)
            sess.setSendTimeout(m_sendTimeoutMs);
        return sess;
    }

    public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector,
                                                       ServerSessionPool sessionPool, int maxMessages)
        throws JMSException {
        return createConnectionConsumer((javax.jms.Destination)topic, messageSelector, sessionPool,
                                        maxMessages);
    }
}
