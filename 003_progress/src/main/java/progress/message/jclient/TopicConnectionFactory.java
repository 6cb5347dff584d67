package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A factory of topic connections.
 */
public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public TopicConnectionFactory() throws JMSException {
        super();
    }

    public TopicConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                                  String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    public javax.jms.TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        resolveConnectionURLs();
        return new progress.message.jimpl.TopicConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }
}
