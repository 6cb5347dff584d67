package progress.message.zclient;

/**
 * The fault tolerance status of the broker a connection is on: the state
 * of that broker (the BrokerStatus values: 1 standalone, 2 active, 3
 * active and synchronizing its standby, 4 waiting, 5 standby being
 * synchronized, 6 standby ...) and
 * the URLs of its own acceptors and of its standby partner. The broker
 * sends it to a connecting client; the client stays only on a broker in
 * state 1, 2 or 3.
 */
public class ConnectionFailoverStatus
{
    /** the state of a broker whose state is not known */
    public static final int UNKNOWN = 0;

    private final int m_state;
    private final String[] m_localURLs;
    private final String[] m_standbyURLs;

    /** The status of the broker this code runs in (UNKNOWN outside a broker). */
    public ConnectionFailoverStatus()
    {
        // Inside a broker this takes the broker's state at construction time. The URLs stay null.
        this(SessionConfig.IN_BROKER
                 ? progress.message.broker.BrokerStateManager.getBrokerStateManager().getState()
                 : UNKNOWN,
             null, null);
    }

    public ConnectionFailoverStatus(int state, String[] localURLs, String[] standbyURLs)
    {
        m_state = state;
        // The arrays are kept and returned exactly as passed, so later changes made by the caller
        // show through.
        m_localURLs = localURLs;
        m_standbyURLs = standbyURLs;
    }

    /** @return the state of the broker (a BrokerStatus value) */
    public int getState()
    {
        return m_state;
    }

    /** @return the state of the broker the connection is on (the same as getState) */
    public int getLocalState()
    {
        // This is the same value as getState.
        return m_state;
    }

    /** @return the URLs of the broker's acceptors; null if not known */
    public String[] getLocalURLs()
    {
        return m_localURLs;
    }

    /** @return the URLs of the standby partner's acceptors; null if not known */
    public String[] getStandbyURLs()
    {
        return m_standbyURLs;
    }

    public String toString()
    {
        return "ConnectionFailoverStatus[state=" + m_state + ", local=" + join(m_localURLs)
            + ", standby=" + join(m_standbyURLs) + "]";
    }

    private static String join(String[] urls)
    {
        // A null list prints as "null", while an empty array prints as "".
        if (urls == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < urls.length; i++)
        {
            // The list is comma separated with no spaces, so {"a","b"} prints as "a,b".
            if (i > 0)
                sb.append(',');
            sb.append(urls[i]);
        }
        return sb.toString();
    }
}
