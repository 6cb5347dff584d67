package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * A factory of XA queue connections (and of ordinary queue connections).
 */
public class XAQueueConnectionFactory extends XAConnectionFactory
                                      implements javax.jms.XAQueueConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public XAQueueConnectionFactory() throws JMSException {
        super();
    }

    public XAQueueConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                                    String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    public javax.jms.XAQueueConnection createXAQueueConnection() throws JMSException {
        return createXAQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XAQueueConnection createXAQueueConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.xa.XAQueueConnection(getConnectID(), userName, password,
                                                               getApplet(), getClientID(), getEnv());
    }

    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.QueueConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }
}
