package progress.message.jclient.xa;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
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

    /**
     * Uses the factory's default user and password, so both forms share one path.
     */
    public javax.jms.XAQueueConnection createXAQueueConnection() throws JMSException {
        return createXAQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.XAQueueConnection createXAQueueConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        // The HTTPS proxy setting is initialised on every call, before the URLs are resolved.
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.xa.XAQueueConnection(getConnectID(), userName, password,
                                                               getApplet(), getClientID(), getEnv());
    }

    /**
     * javax.jms.XAQueueConnectionFactory extends QueueConnectionFactory, so plain queue
     * connections must also be offered.
     */
    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        // The steps run in the same order as for XA connections, including the proxy setting.
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        // This builds an ordinary non-XA queue connection; it has no XAResource.
        return new progress.message.jimpl.QueueConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }

    /**
     * The reference names this class, so that AdministeredObjectFactory
     * makes a factory of the same class when it is looked up.
     */
    public Reference getReference() throws NamingException {
        Reference ref = new Reference(XAQueueConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
