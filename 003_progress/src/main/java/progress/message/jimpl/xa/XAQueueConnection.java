package progress.message.jimpl.xa;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Implementation of javax.jms.XAQueueConnection: a queue connection that,
 * besides ordinary queue sessions, makes XA queue sessions.
 */
public class XAQueueConnection extends progress.message.jimpl.QueueConnection
                               implements javax.jms.XAQueueConnection {

    public XAQueueConnection(String connectID, String username, String password, Applet applet,
                             String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    /**
     * @see javax.jms.XAQueueConnection#createXAQueueSession()
     */
    public javax.jms.XAQueueSession createXAQueueSession() throws JMSException {
        checkClosed();
        // The session is made non-transacted with AUTO_ACKNOWLEDGE and no tag. It still reports
        // itself transacted and refuses commit and rollback; the XAResource ends its work.
        XAQueueSession session = new XAQueueSession(this, false, javax.jms.Session.AUTO_ACKNOWLEDGE, null);
        // the session's work is transacted while it is enlisted in a global transaction
        session.setEnforceLocallyTransactedOnXAEnlistment(true);
        return session;
    }

    /**
     * @see javax.jms.XAConnection#createXASession()
     */
    public javax.jms.XASession createXASession() throws JMSException {
        // Every XA session from this connection is an XA queue session, so it gets the same
        // settings as createXAQueueSession gives and getSession on it returns a queue session.
        return createXAQueueSession();
    }
}
