package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A factory of queue connections.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public QueueConnectionFactory() throws JMSException {
        super();
    }

    public QueueConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                                  String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        resolveConnectionURLs();
        return new progress.message.jimpl.QueueConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }
}
