package progress.message.broker.amqp;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.broker.IAcceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * SSL variant of AmqpAcceptor. It passes "amqps" to Acceptor and sets PROTOCOL=AMQPS, so a
 * different factory type is selected from the same ProgressSocketFactory. Apart from that, its
 * setup and socket creation follow AmqpAcceptor step for step.
 */
public class AmqpSSLAcceptor extends Acceptor implements IAcceptor
{

    /**
     * This is the constructor for an Acceptor.
     */
    public AmqpSSLAcceptor(String name, String url, String externalUrl,
                        boolean dynHostBinding, String privateHost,
                        String publicHost, Properties properties) throws ESocketConfigException
    {
        // Pass it up to Acceptor to parse.
        super(name, url, externalUrl, "amqps",
              dynHostBinding, privateHost, publicHost, properties);
    
        // Add PROTOCOL for possible use
        m_properties.put("PROTOCOL", "AMQPS");
        
        // Get the socket type for the protocol.
        int type = ProgressSocketFactory.getType(m_protocol);
        
        // Retrieve the appropriate socket factory
        m_socketFactory= ProgressSocketFactory.getFactory(type);
    }

    /**
     * This method is used to obtain a ServerSocket listened to by this Acceptor.
     */
    @Override
	public void createServerSocket() throws IOException 
    {
        // The factory chosen for "amqps" creates the socket. It receives m_properties, which carry
        // the PROTOCOL entry and any settings passed in at construction.
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal,
                                                                  m_port,
                                                                  m_backlog,
                                                                  m_bindAddr,
                                                                  m_properties);
        // Diagnostic output only. It uses the class name so the log tells SSL acceptors apart from
        // plain ones.
        ProgressInetAddress.showIPAddressDiagnostic(
            		"AmqpSSLAcceptor "+m_name+" created socket for bindAddress " 
               + m_bindAddr + " host "+m_hostname + " port = " + m_port, null);

    }
}//AmqpSSLAcceptor
