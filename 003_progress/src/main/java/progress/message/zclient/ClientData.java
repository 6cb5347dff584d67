package progress.message.zclient;

/**
 * What a client tells the broker about itself when it connects through a
 * load balancer: the host and port it connects from, its JMS client id and
 * its load-balancing preferences (free text the broker may act on).
 */
public class ClientData
{
    /**
     * All fields are final, so a ClientData never changes after construction.
     */
    private final String m_clientHost;
    private final int m_clientPort;
    private final String m_clientID;
    private final String m_clientPreferences;

    /**
     * @param clientHost         the host the client connects from
     * @param clientPort         the port it connects from (0 if unknown)
     * @param clientID           its JMS client id (null for none)
     * @param clientPreferences  its load-balancing preferences (null for none)
     */
    public ClientData(String clientHost, int clientPort, String clientID, String clientPreferences)
    {
        m_clientHost = clientHost;
        m_clientPort = clientPort;
        m_clientID = clientID;
        m_clientPreferences = clientPreferences;
    }

    public String getClientHost()
    {
        return m_clientHost;
    }

    public int getClientPort()
    {
        return m_clientPort;
    }

    public String getClientID()
    {
        return m_clientID;
    }

    public String getClientPreferences()
    {
        return m_clientPreferences;
    }

    /**
     * A null id or null preferences show as the text null. An unknown port shows as 0.
     */
    public String toString()
    {
        return "ClientData[host=" + m_clientHost + ":" + m_clientPort + ", clientID=" + m_clientID
            + ", preferences=" + m_clientPreferences + "]";
    }
}
