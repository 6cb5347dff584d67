package progress.message.jclient;

import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;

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

    /**
     * The no-argument form uses the factory's default user and password, so both forms share one
     * path.
     */
    public javax.jms.TopicConnection createTopicConnection() throws JMSException {
        return createTopicConnection(getDefaultUser(), getDefaultPassword());
    }

    public javax.jms.TopicConnection createTopicConnection(String userName, String password)
        throws JMSException {
        // The login bind check runs before the URLs are resolved and the connection is built. The
        // steps run again on every call.
        checkSPILoginBind();
        resolveConnectionURLs();
        return new progress.message.jimpl.TopicConnection(getConnectID(), userName, password,
                                                          getApplet(), getClientID(), getEnv());
    }

    /**
     * The reference names this class, so that AdministeredObjectFactory
     * makes a factory of the same class when it is looked up.
     */
    public Reference getReference() throws NamingException {
        // Subclasses override this method so that a lookup recreates the subclass rather than a
        // plain topic factory.
        Reference ref = new Reference(TopicConnectionFactory.class.getName(),
                                      AdministeredObjectFactory.class.getName(), null);
        addReferences(ref);
        return ref;
    }
}
