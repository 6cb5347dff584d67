/*
 * Accepts TCP connections for the broker. The constructor passes "tcp" and the other connection
 * settings to Acceptor, marks the properties as TCP, and picks a socket factory from the protocol.
 * createServerSocket then uses that factory with the acceptor's principal, port, backlog, bind
 * address and properties, and logs a diagnostic naming the address, host and port.
 */
package progress.message.broker;

import java.io.IOException;
import java.util.Properties;

import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

public class TCPIPAcceptor extends Acceptor
{
    public TCPIPAcceptor(
        String name,
        String url,
	String externalUrl,
	boolean dynHostBinding,
	String privateHost,
	String publicHost,
        Properties properties)
        throws ESocketConfigException
    {
	super(
             name,  
	     url,
	     externalUrl,
	     "tcp",
	     dynHostBinding, 
	     privateHost, 
	     publicHost, 
	     properties);

        // This property travels with m_properties into the factory call in createServerSocket.
        m_properties.put("PROTOCOL",
          "TCP");

        // The factory is chosen from the protocol that the superclass set, not from the property
        // written above.
        int socketType = ProgressSocketFactory.getType(m_protocol);
        m_socketFactory = ProgressSocketFactory.getFactory(socketType);
    }

    public void createServerSocket() throws IOException
    {
	m_serverSocket =
	    m_socketFactory.createProgressServerSocket(
		m_principal,
		m_port,
		m_backlog,
		m_bindAddr,
		m_properties);

	ProgressInetAddress.showIPAddressDiagnostic(
	    "TCPIPAcceptor " + m_name + " created socket for bindAddress "
            + m_bindAddr + " host " + m_hostname + " port = " + m_port, null);
    }
}
