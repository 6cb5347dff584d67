package progress.message.broker.loadbalancing;

/**
 * What a load balancer sees of a connecting client; setNewBrokerURL redirects it.
 */
public interface IConnectionContext
{
    String getClientData();

    String getClientHost();

    int getClientPort();

    /** The acceptor the client connected through. */
    String getAcceptorName();

    /**
     * Redirects the connecting client to the given broker URL.
     */
    void setNewBrokerURL(String brokerURL);

    String getJMSClientID();

    String getConnectID();

    String getLocalClientHost();
}
