package progress.message.broker;

import java.security.Principal;
import java.util.Properties;

import progress.message.net.ISocketHandler;

/**
 * The protocol constants are lower-case identifiers that acceptors pass to their base class, for
 * example "https" in HTTPSAcceptor.
 */
public interface IAcceptor {

    static final String s_TCPIP_PROTOCOL = "tcp";
    static final String s_HTTP_PROTOCOL = "http";
    static final String s_SSL_PROTOCOL = "ssl";
    static final String s_HTTPS_PROTOCOL = "https";
    static final String s_MQTT_PROTOCOL = "mqtt";
    static final String s_MQTTS_PROTOCOL = "mqtts";

    void setSocketHandler(ISocketHandler handler);

    void setPrincipal(Principal principal);

    void setSocketQueueLength(int socketQLength);

    String getAcceptorName();

    int getPort();

    int getAcceptorState();

    String getProtocol();

    void setAcceptorState(int st);
    public String getURL();

    /**
     * Must be called before destroyAcceptor.
     */
    void stopAcceptor();

    /**
     * destroyAcceptor - releases the acceptor when it is removed from the broker. The acceptor is expected to be stopped
     * first by calling stopAcceptor().
     */
    void destroyAcceptor();

    public Properties getProperties();

    /**
     * Registers an accepted connection with this acceptor. removeConnection is its counterpart.
     */
    public void addConnection(AgentConnection conn);
    public void removeConnection(AgentConnection conn);
}
