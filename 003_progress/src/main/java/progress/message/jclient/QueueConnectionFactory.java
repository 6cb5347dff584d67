package progress.message.jclient;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * A factory of queue connections.
 */
public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors only pass their arguments to ConnectionFactory.
     */
    public QueueConnectionFactory() throws JMSException {
        super();
    }

    public QueueConnectionFactory(String brokerURL, String connectID, String defaultUserName,
                                  String defaultPassword) throws JMSException {
        super(brokerURL, connectID, defaultUserName, defaultPassword);
    }

    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
        // The no-argument form uses the factory's default user and password, so both forms share
        // one path.
        return createQueueConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.QueueConnection createQueueConnection(String userName, String password)
        throws JMSException {
        // The login bind check runs before the URLs are resolved and the connection is built. The
        // steps run again on every call.
        checkSPILoginBind();
        resolveConnectionURLs();
        return new progress.message.jimpl.QueueConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }

    /**
     * The reference names this class, so that AdministeredObjectFactory
     * makes a factory of the same class when it is looked up.
     */
    public Reference getReference() throws NamingException {
        // Subclasses override this method so that a lookup recreates the subclass rather than a
        // plain queue factory.
        Reference ref = new Reference(QueueConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
