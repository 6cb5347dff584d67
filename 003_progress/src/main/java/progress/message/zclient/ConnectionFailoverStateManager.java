package progress.message.zclient;

import progress.message.msg.IFailoverStatusNotificationHandle;

/**
 * Keeps the last fault tolerance status the broker sent a connection, and
 * tells the connection's reconnector which URLs belong to the pair (its
 * local and standby acceptors) so that a reconnect tries them.
 */
public class ConnectionFailoverStateManager
{
    private final Connection m_connection;
    /**
     * The status is UNKNOWN with no URLs until the first notification arrives.
     */
    private ConnectionFailoverStatus m_status = new ConnectionFailoverStatus(ConnectionFailoverStatus.UNKNOWN, null, null);

    public ConnectionFailoverStateManager(Connection connection)
    {
        m_connection = connection;
    }

    /** Takes a failover status notification from the broker. */
    public void update(IFailoverStatusNotificationHandle handle)
    {
        // The status is replaced as a whole, so readers see either the old status or the new one,
        // never a mix.
        ConnectionFailoverStatus status =
            new ConnectionFailoverStatus(handle.getState(), handle.getLocalURLs(), handle.getStandbyURLs());
        synchronized (this)
        {
            m_status = status;
        }
        // The reconnector is told outside the lock. It is skipped when there is no reconnector or
        // when both URL lists are null.
        ReconnectHelper reconnector = m_connection.getReconnector();
        if (reconnector != null && (status.getLocalURLs() != null || status.getStandbyURLs() != null))
            reconnector.notifyRedundancyAssociation(status.getLocalURLs(), status.getStandbyURLs());
    }

    public synchronized ConnectionFailoverStatus getConnectionFailoverStatus()
    {
        return m_status;
    }
}
