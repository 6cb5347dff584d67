package progress.message.broker.amqp;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * Acceptor for plain AMQP connections. The "amqp" protocol passed to Acceptor decides which socket
 * factory the constructor picks. The PROTOCOL=AMQP entry it adds to m_properties travels with
 * every server socket it creates.
 */
public class AmqpAcceptor extends Acceptor
{
    /**
     * This is the constructor for an Acceptor.
     */
    public AmqpAcceptor(String name, String url, String externalUrl, boolean dynHostBinding,
                        String privateHost, String publicHost,
                        Properties properties) throws ESocketConfigException
    {
        // Pass it up to Acceptor to parse.
        super(name, url, externalUrl, "amqp",
              dynHostBinding, privateHost, publicHost, properties);
        
        // Add PROTOCOL for possible use
        m_properties.put("PROTOCOL", "AMQP");
        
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
        // Depends on m_socketFactory, which is set only in the constructor from m_protocol. The
        // port, backlog and bind address are the values Acceptor derived from the URL.
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal,
                                                                    m_port,
                                                                    m_backlog,
                                                                    m_bindAddr, 
                                                                    m_properties);
        // Diagnostic output only, written once the socket exists. It records the name, bind
        // address, host and port.
        ProgressInetAddress.showIPAddressDiagnostic(
        		"AmqpAcceptor "+m_name+" created socket for bindAddress " + m_bindAddr 
        		+ " host " + m_hostname + " port = " + m_port, null);
    }
}
