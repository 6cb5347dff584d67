/*
 * Sets up the listening server socket for STOMP over SSL. The constructor hands the "stomps"
 * scheme to the base acceptor, marks the properties with the STOMPS protocol and picks a socket
 * factory by the protocol's type. createServerSocket later uses that factory with the base class's
 * principal, port, backlog, bind address and properties.
 */
package progress.message.broker.stomp;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.IAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * Creates a server socket for the protocol 'stomp over SSL'.
 */
public class StompSSLAcceptor extends Acceptor implements IAcceptor
{
    public StompSSLAcceptor(String name, String url, String externalUrl, boolean dynHostBinding, String privateHost, String publicHost, Properties properties) throws ESocketConfigException
    {
        super(name, url, externalUrl, "stomps", dynHostBinding, privateHost, publicHost, properties);
        // The PROTOCOL entry reaches the socket factory through m_properties when
        // createServerSocket runs.
        m_properties.put("PROTOCOL", "STOMPS");
        int socketType = ProgressSocketFactory.getType(m_protocol);
        m_socketFactory = ProgressSocketFactory.getFactory(socketType);
    }

    @Override
    public void createServerSocket() throws IOException
    {
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog, m_bindAddr, m_properties);
        ProgressInetAddress.showIPAddressDiagnostic("StompSSLAcceptor " + m_name + " created socket for bindAddress " + m_bindAddr + " host " + m_hostname + " port = " + m_port, null);
    }
}
