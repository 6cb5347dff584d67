package progress.message.jimpl;

import java.util.Hashtable;

import javax.jms.JMSException;

import progress.message.jclient.ConnectionFactory;

/**
 * The settings of a connection made straight from a broker URL, without a
 * factory: those a connection factory made with the same URL, connect id,
 * user and password gives its connections (its defaults, the broker list
 * resolved, the login SPI checked).
 */
final class URLConnectionSettings extends ConnectionFactory
{
    private static final long serialVersionUID = 1L;

    private URLConnectionSettings(String brokerURL, String connectID, String username,
                                  String password) throws JMSException {
        super(brokerURL, connectID, username, password);
        checkSPILoginBind();
        resolveConnectionURLs();
    }

    /** @return the environment a factory made with these values gives its connections */
    static Hashtable environment(String brokerURL, String connectID, String username,
                                 String password) throws JMSException {
        // The factory object only computes the environment and is not kept. A failed SPI login
        // check or URL resolution shows up here as the JMSException.
        return new URLConnectionSettings(brokerURL, connectID, username, password).getEnv();
    }
}
