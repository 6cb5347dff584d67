package progress.message.jclient.xa;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.AdministeredObjectFactory;
import progress.message.jclient.JMSExceptionUtils;
import progress.message.zclient.SessionConfig;

/**
 * A factory of XA connections, whose XA sessions take part in global
 * transactions through their XAResource.
 */
public class XAConnectionFactory extends progress.message.jclient.ConnectionFactory
                                 implements javax.jms.XAConnectionFactory
{
    private static final long serialVersionUID = 1L;

    public XAConnectionFactory() throws JMSException {
        super();
    }

    public XAConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                               String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    /**
     * Creates an XA connection with the factory's default user.
     */
    public javax.jms.XAConnection createXAConnection() throws JMSException {
        // Uses the factory's default user and password, so both forms share one path.
        return createXAConnection(getDefaultUser(), getDefaultPassword());
    }

    /**
     * Creates an XA connection for the given user. A login implementation
     * set on the factory supplies the credentials instead, as for
     * createConnection.
     */
    public javax.jms.XAConnection createXAConnection(String userName, String password)
        throws JMSException {
        checkSPILoginBind();
        // The HTTPS proxy setting is initialised on every call, before the URLs are resolved.
        SessionConfig.initHTTPSProxySetting();
        resolveConnectionURLs();
        return new progress.message.jimpl.xa.XAConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }

    /**
     * This form fails with an unchecked exception, as the JMS 2.0 context API requires.
     */
    public javax.jms.XAJMSContext createXAContext() {
        return createXAContext(getDefaultUser(), getDefaultPassword());
    }

    /**
     * Creates an XA context on a new XA connection for the given user.
     */
    public javax.jms.XAJMSContext createXAContext(String userName, String password) {
        // If the XA session cannot be created, the XAJMSContext constructor closes the new
        // connection before throwing.
        try {
            return new XAJMSContext(createXAConnection(userName, password));
        } catch (JMSException e) {
            // The checked exception becomes its unchecked counterpart, keeping the original as
            // cause.
            throw JMSExceptionUtils.convertToRuntimeException(e);
        }
    }

    /**
     * The reference names this class, so that AdministeredObjectFactory
     * makes a factory of the same class when it is looked up.
     */
    public Reference getReference() throws NamingException {
        // Subclasses override this method so that a lookup recreates the matching XA factory
        // class.
        Reference ref = new Reference(XAConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
