package progress.message.jimpl.xa;

import java.applet.Applet;
import java.util.Hashtable;

import javax.jms.JMSException;

/**
 * Implementation of javax.jms.XAConnection: a connection that, besides
 * ordinary sessions, makes XA sessions.
 */
public class XAConnection extends progress.message.jimpl.Connection implements javax.jms.XAConnection {

    public XAConnection(String connectID, String username, String password, Applet applet,
                        String clientID, Hashtable env) throws JMSException {
        super(connectID, username, password, applet, clientID, env);
    }

    /**
     * @see javax.jms.XAConnection#createXASession()
     */
    public javax.jms.XASession createXASession() throws JMSException {
        checkClosed();
        // The session is made non-transacted with AUTO_ACKNOWLEDGE and no tag. getTransacted still
        // reports true, and commit and rollback are refused, so the work is ended only through the
        // XAResource.
        XASession session = new XASession(this, false, javax.jms.Session.AUTO_ACKNOWLEDGE, null);
        // the session's work is transacted while it is enlisted in a global transaction
        session.setEnforceLocallyTransactedOnXAEnlistment(true);
        return session;
    }
}
