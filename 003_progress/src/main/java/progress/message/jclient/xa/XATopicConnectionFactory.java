package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.zclient.SessionConfig;

/**
 * A factory of XA topic connections (and of ordinary topic connections).
 */
public class XATopicConnectionFactory extends XAConnectionFactory
                                      implements javax.jms.XATopicConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public XATopicConnectionFactory() throws JMSException {
        super();
    }

    public XATopicConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                                    String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    public javax.jms.XATopicConnection createXATopicConnection() throws JMSException {
        return createXATopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XATopicConnection createXATopicConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.xa.XATopicConnection(getConnectID(), userName, password,
                                                               getApplet(), getClientID(), getEnv());
    }

    public javax.jms.TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.TopicConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }
}
