package progress.message.zclient;

import java.util.ArrayList;

import progress.message.client.EAlreadyConnected;
import progress.message.client.EAnonymousConnectionDisallowed;
import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.EParameterIsNull;
import progress.message.client.EPasswordExpired;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUserAlreadyConnected;
import progress.message.net.ESocketConnectTimeout;

/**
 * Chooses the broker a connection connects to. It keeps the list of broker
 * URLs the application gave (the connect table) and tries them in turn,
 * from the chosen start, until one takes the connection. A standby broker
 * of a fault tolerant pair that sends the client on to its active partner
 * is followed once. When the broker tells the URLs of its fault tolerant
 * pair (local and standby acceptors), the table is reloaded with them in
 * front, so that a later connect tries the pair first.
 */
public class ReconnectHelper
{
    private final Connection m_connection;

    /** the URLs the application gave */
    private String[] m_initialChoices = new String[0];
    private int m_start;

    /** the URLs tried on a connect, in order */
    private String[] m_connectTable = new String[0];

    private String[] m_localURLs;
    private String[] m_standbyURLs;

    /** set to stop a fault tolerant reconnect that is trying the table */
    private volatile boolean m_preempted;

    public ReconnectHelper(Connection connection)
    {
        m_connection = connection;
    }

    /**
     * Connects to one broker URL; if it is a standby that redirects to its
     * active partner, connects to that one instead (once).
     *
     * @return true if connected, false if the connect was not allowed
     */
    public static boolean connectAndChaseSingleFailoverRedirect(Connection connection, String url, boolean recovery)
        throws EGeneralException, ESocketConnectTimeout
    {
        try
        {
            return connection.connectWithRecoveryOpt(url, recovery);
        }
        catch (EBrokerFailoverRedirected e)
        {
            String active = e.getNewBrokerURL();
            // Without an active URL there is nowhere to go, so the redirect itself is thrown.
            if (active == null || active.length() == 0)
                throw e;
            // A second failover redirect from this connect is thrown, so at most one hop is ever
            // followed.
            return connection.connectWithRecoveryOpt(active, recovery);
        }
    }

    /**
     * Takes the broker URLs of a new connect.
     *
     * @param urls   the URLs, in the order the application gave them
     * @param start  the index of the URL to try first
     */
    public synchronized void notifyInitialChoices(String[] urls, int start)
    {
        // The array is copied, so later changes by the caller do not reach the table.
        m_initialChoices = (urls == null) ? new String[0] : (String[]) urls.clone();
        // The start wraps around the list, e.g. start 4 with 3 URLs gives index 1. A negative
        // start gives 0.
        m_start = (m_initialChoices.length == 0) ? 0 : Math.max(0, start) % m_initialChoices.length;
        m_preempted = false;
        buildConnectTable();
    }

    /** Takes the URLs of the broker's fault tolerant pair. */
    public synchronized void notifyRedundancyAssociation(String[] localURLs, String[] standbyURLs)
    {
        m_localURLs = (localURLs == null) ? null : (String[]) localURLs.clone();
        m_standbyURLs = (standbyURLs == null) ? null : (String[]) standbyURLs.clone();
    }

    /** Rebuilds the connect table: the pair's URLs first, then the application's. */
    public synchronized void reloadConnectTable()
    {
        buildConnectTable();
    }

    private void buildConnectTable()
    {
        ArrayList table = new ArrayList();
        add(table, m_localURLs);
        add(table, m_standbyURLs);
        for (int i = 0; i < m_initialChoices.length; i++)
        {
            // The application's URLs are taken in turn from the start and wrap round, e.g. 1, 2,
            // 0. Null entries are skipped, and a URL already in the table keeps its first place.
            String url = m_initialChoices[(m_start + i) % m_initialChoices.length];
            if (url != null && !table.contains(url))
                table.add(url);
        }
        m_connectTable = (String[]) table.toArray(new String[table.size()]);
    }

    private static void add(ArrayList table, String[] urls)
    {
        if (urls == null)
            return;
        for (int i = 0; i < urls.length; i++)
        {
            // The pair's URLs skip nulls and empty strings as well as duplicates.
            if (urls[i] != null && urls[i].length() > 0 && !table.contains(urls[i]))
                table.add(urls[i]);
        }
    }

    public synchronized String[] getLocalBrokerURLs()
    {
        return (m_localURLs == null) ? null : (String[]) m_localURLs.clone();
    }

    public synchronized String[] getStandbyBrokerURLs()
    {
        return (m_standbyURLs == null) ? null : (String[]) m_standbyURLs.clone();
    }

    /** Stops a reconnect that is going through the table (it gives up after the current try). */
    public void preemptFTReconnect()
    {
        m_preempted = true;
    }

    /**
     * Tries the URLs of the connect table in turn until one takes the
     * connection. A broker that redirects (load balancing) is followed.
     * Failures of the client itself (credentials, security, a connection
     * already open) end the tries at once; other failures move on to the
     * next URL, and the last one is thrown if none took the connection.
     *
     * @return true if connected, false if no connect was allowed
     */
    public boolean connect(boolean recovery) throws EGeneralException, ESocketConnectTimeout
    {
        String[] table;
        synchronized (this)
        {
            // The loop works on this snapshot, so a table rebuilt during the tries does not change
            // the order.
            table = m_connectTable;
            m_preempted = false;
        }
        if (table.length == 0)
            throw new EParameterIsNull("brokerHostName");

        EGeneralException lastGeneral = null;
        ESocketConnectTimeout lastTimeout = null;
        boolean allowed = false;
        for (int i = 0; i < table.length; i++)
        {
            // A preempt ends the tries before the next URL, not during the current one.
            if (m_preempted)
                break;
            String url = table[i];
            try
            {
                if (connectFollowingRedirect(url, recovery))
                    return true;
            }
            catch (EAlreadyConnected | EUnusableConnection | EParameterIsNull | EUserAlreadyConnected
                   | EInauthenticClient | EInauthenticBroker | EAnonymousConnectionDisallowed
                   | EPasswordExpired | ESecurityPolicyViolation e)
            {
                // These failures would repeat at every broker, so the remaining URLs are not
                // tried.
                throw e;
            }
            catch (ESocketConnectTimeout e)
            {
                lastTimeout = e;
                // Only the type of the most recent failure is kept, so the last URL's failure is
                // the one thrown.
                lastGeneral = null;
                allowed = true;
            }
            catch (EGeneralException e)
            {
                lastGeneral = e;
                lastTimeout = null;
                allowed = true;
            }
        }
        if (lastTimeout != null)
            throw lastTimeout;
        if (lastGeneral != null)
            throw lastGeneral;
        return allowed;
    }

    private boolean connectFollowingRedirect(String url, boolean recovery)
        throws EGeneralException, ESocketConnectTimeout
    {
        try
        {
            return connectAndChaseSingleFailoverRedirect(m_connection, url, recovery);
        }
        catch (EBrokerRedirected e)
        {
            String other = e.getNewBrokerURL();
            // A redirect with no target, or back to the same URL, is thrown rather than followed,
            // so redirects cannot loop. Only one load balancing hop is followed, and it may itself
            // chase one failover redirect.
            if (other == null || other.length() == 0 || other.equals(url))
                throw e;
            return connectAndChaseSingleFailoverRedirect(m_connection, other, recovery);
        }
    }
}
