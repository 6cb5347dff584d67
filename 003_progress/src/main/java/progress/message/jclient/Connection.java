package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A connection of the client.
 */
public interface Connection extends javax.jms.Connection
{
    /**
     * @return the user the connection was made for
     */
    public String getUsername();

    /**
     * @return the URL of the broker the connection is connected to
     */
    public String getBrokerURL();

    /**
     * @return the connection's state (see ConnectionStateChangeListener)
     */
    public int getConnectionState();

    /**
     * The listener is given the ConnectionStateChangeListener constants as the state changes.
     */
    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener);

    public ConnectionStateChangeListener getConnectionStateChangeListener();

    /**
     * The listener is told of messages the broker rejected after asynchronous sends.
     */
    public void setRejectionListener(RejectionListener listener) throws JMSException;

    /**
     * Same as createSession, with a name for the session.
     */
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String sessionName)
        throws JMSException;
}
