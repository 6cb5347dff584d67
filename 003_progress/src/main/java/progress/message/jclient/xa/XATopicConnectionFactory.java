package progress.message.jclient.xa;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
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

    /**
     * Uses the factory's default user and password, so both forms share one path.
     */
    public javax.jms.XATopicConnection createXATopicConnection() throws JMSException {
        return createXATopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XATopicConnection createXATopicConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        // The HTTPS proxy setting is initialised on every call, before the URLs are resolved.
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.xa.XATopicConnection(getConnectID(), userName, password,
                                                               getApplet(), getClientID(), getEnv());
    }

    /**
     * javax.jms.XATopicConnectionFactory extends TopicConnectionFactory, so plain topic
     * connections must also be offered.
     */
    public javax.jms.TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        // The steps run in the same order as for XA connections, including the proxy setting.
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        // This builds an ordinary non-XA topic connection; it has no XAResource.
        return new progress.message.jimpl.TopicConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }

    /**
     * The reference names this class, so that AdministeredObjectFactory
     * makes a factory of the same class when it is looked up.
     */
    public Reference getReference() throws NamingException {
        Reference ref = new Reference(XATopicConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
