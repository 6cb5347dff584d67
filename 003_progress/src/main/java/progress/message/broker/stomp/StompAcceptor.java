package progress.message.broker.stomp;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * Acceptor for STOMP connections. The "stomp" protocol passed to Acceptor selects the socket
 * factory type. The PROTOCOL=STOMP entry is added to m_properties before any server socket is
 * created from them.
 */
public class StompAcceptor extends Acceptor
{

    /**
     * This is the constructor for an Acceptor.
     */
    public StompAcceptor(String nameFromProps, String url, String externalUrl, boolean dynHostBinding ,
                         String privateHost, String publicHost, Properties properties) throws ESocketConfigException
    {
        // Pass it up to Acceptor to parse.
        super(nameFromProps,
              url,
              externalUrl,
              "stomp",
              dynHostBinding,
              privateHost, publicHost,
              properties);

        // Add PROTOCOL for possible use
        m_properties.put("PROTOCOL", "STOMP");

        // Get the socket type for the protocol.
        int type = ProgressSocketFactory.getType(m_protocol);

        // Retrieve the appropriate socket factory
        m_socketFactory = ProgressSocketFactory.getFactory(type);
    }

    /**
     * This method is used to obtain a ServerSocket listened to by this Acceptor.
     */
    @Override
    public void createServerSocket() throws IOException
    {
        // Depends on m_socketFactory, which is set only in the constructor. The port, backlog and
        // bind address come from the URL that Acceptor parsed.
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal,
                                                                     m_port,
                                                                     m_backlog,
                                                                     m_bindAddr, m_properties);
        // Diagnostic output only, written after the socket is created. It records the name, bind
        // address, host and port.
        ProgressInetAddress.showIPAddressDiagnostic(
            "StompAcceptor "+m_name+" created socket for bindAddress " + m_bindAddr
            + " host " + m_hostname + " port = " + m_port, null);
    }

}
