package progress.message.broker.mqtt;

import java.io.IOException;
import java.util.Properties;

import progress.message.broker.Acceptor;
import progress.message.net.ESocketConfigException;
import progress.message.net.ProgressInetAddress;
import progress.message.net.ProgressSocketFactory;

/**
 * Acceptor for MQTT connections. The "mqtt" protocol passed to Acceptor selects the socket
 * factory type; PROTOCOL=MQTT is added to m_properties before the server socket is created
 * from them.
 */
public class MqttAcceptor extends Acceptor
{
    public MqttAcceptor(String name, String url, String externalUrl, boolean dynHostBinding,
                String privateHost, String publicHost, Properties properties) throws ESocketConfigException
    {
        // The "mqtt" protocol sets the acceptor's protocol type, which picks the socket factory
        // below.
        super(name, url, externalUrl, "mqtt", dynHostBinding, privateHost, publicHost, properties);
        // Must be in m_properties before createServerSocket, which passes them to the factory.
        m_properties.put("PROTOCOL", "MQTT");
        m_socketFactory = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType(m_protocol));
    }

    @Override
    public void createServerSocket() throws IOException
    {
        // The server socket is built from the MQTT factory and properties set in the constructor.
        m_serverSocket = m_socketFactory.createProgressServerSocket(m_principal, m_port, m_backlog,
                                                                     m_bindAddr, m_properties);
        ProgressInetAddress.showIPAddressDiagnostic("MqttAcceptor " + m_name + " created socket for bindAddress "
            + m_bindAddr + " host " + m_hostname + " port = " + m_port, null);
    }
}
