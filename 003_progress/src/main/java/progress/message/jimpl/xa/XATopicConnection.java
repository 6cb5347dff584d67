package progress.message.jimpl.xa;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Implementation of javax.jms.XATopicConnection: a topic connection that,
 * besides ordinary topic sessions, makes XA topic sessions.
 */
public class XATopicConnection extends progress.message.jimpl.TopicConnection
                               implements javax.jms.XATopicConnection {

    public XATopicConnection(String connectID, String username, String password, Applet applet,
                             String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    /**
     * @see javax.jms.XATopicConnection#createXATopicSession()
     */
    public javax.jms.XATopicSession createXATopicSession() throws JMSException {
        checkClosed();
        // The session is made non-transacted with AUTO_ACKNOWLEDGE and no tag. It still reports
        // itself transacted and refuses commit and rollback; the XAResource ends its work.
        XATopicSession session = new XATopicSession(this, false, javax.jms.Session.AUTO_ACKNOWLEDGE, null);
        // the session's work is transacted while it is enlisted in a global transaction
        session.setEnforceLocallyTransactedOnXAEnlistment(true);
        return session;
    }

    /**
     * @see javax.jms.XAConnection#createXASession()
     */
    public javax.jms.XASession createXASession() throws JMSException {
        // Every XA session from this connection is an XA topic session, so it gets the same
        // settings as createXATopicSession gives and getSession on it returns a topic session.
        return createXATopicSession();
    }
}
