package progress.message.net.ssl;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.zclient.SessionConfig;

/**
 * How the CRL of one CA is cached: where it is fetched from (the distribution
 * point, an LDAP DN), how often it is fetched again (refresh interval, seconds)
 * and how long a cached CRL may be used when it cannot be refreshed (cache life
 * time, seconds; -1 for no limit). The policies are kept here by distribution
 * point; the CRL cache registers once and is then told of every change.
 */
public final class CRLCachePolicy
{
    /** Issuer name of a policy whose CRL has not been fetched yet. */
    public static final String UNKNOWN_CA = "UNKNOWN_CA";

    private static boolean DEBUG = false;

    /**
     * Policies keyed by distribution point. Its lock also guards s_cache. A policy with a null
     * distribution point is never stored here.
     */
    private static final Hashtable s_policies = new Hashtable();
    /**
     * Null until a cache registers. While null, changes only update the table.
     */
    private static CRLCache s_cache = null;

    private String m_issuerName;
    private final String m_distributionPoint;
    private long m_refreshInterval;
    private long m_cacheLifeTime;
    private long m_lastUpdated = 0;
    private long m_nextUpdate = 0;

    private CRLCachePolicy(String issuerName, String distributionPoint, long refreshInterval, long cacheLifeTime)
    {
        // A null issuer is stored as UNKNOWN_CA, so a new policy never has a null issuer name.
        m_issuerName = issuerName == null ? UNKNOWN_CA : issuerName;
        m_distributionPoint = distributionPoint;
        m_refreshInterval = refreshInterval;
        m_cacheLifeTime = cacheLifeTime;
    }

    public static void setDebug(boolean on)
    {
        DEBUG = on;
    }

    /**
     * Registers the CRL cache, which is told of each later change.
     *
     * @return the policies there are now
     */
    public static CRLCachePolicy[] register(CRLCache cache)
    {
        // The cache is set and the list taken under one lock. A policy added at the same time is
        // therefore either in the returned list or passed to the new cache's addPolicy afterwards,
        // never missed.
        synchronized (s_policies) {
            s_cache = cache;
            return list();
        }
    }

    /**
     * Adds (or replaces) the policy of a distribution point.
     *
     * @param issuerName the CA's name, or null if not known yet
     */
    public static CRLCachePolicy addPolicy(String issuerName, String distributionPoint,
                                           long refreshInterval, long cacheLifeTime)
    {
        CRLCachePolicy policy = new CRLCachePolicy(issuerName, distributionPoint, refreshInterval, cacheLifeTime);
        CRLCache cache;
        synchronized (s_policies) {
            // A null distribution point is not stored, but the policy is still returned and handed
            // to a registered cache.
            if (distributionPoint != null)
                s_policies.put(distributionPoint, policy);
            cache = s_cache;
        }
        if (DEBUG)
            System.out.println("CRLCachePolicy: added " + policy);
        // The cache is called after the lock is released, so its work does not hold up other
        // callers waiting on s_policies.
        if (cache != null) {
            try {
                cache.addPolicy(policy);
            }
            catch (CRLCacheUpdateException e) {
                // A failed fetch does not undo the add. The policy stays in the table and is
                // returned.
                SessionConfig.logMessage(e.getMessage(), SessionConfig.getLevelWarning());
            }
        }
        return policy;
    }

    /**
     * Removes the policy of a distribution point (and its CRL from the cache).
     */
    public static void deletePolicy(String distributionPoint)
    {
        CRLCachePolicy policy;
        CRLCache cache;
        synchronized (s_policies) {
            policy = distributionPoint == null ? null : (CRLCachePolicy) s_policies.remove(distributionPoint);
            cache = s_cache;
        }
        if (DEBUG)
            System.out.println("CRLCachePolicy: deleted " + policy);
        if (policy != null && cache != null)
            cache.deletePolicy(policy);
    }

    /**
     * Sets the refresh interval (seconds) and then has the cache fetch the CRL again now. A null
     * or unknown distribution point does nothing.
     */
    public static void updateRefreshInterval(String distributionPoint, long refreshInterval)
    {
        CRLCachePolicy policy = get(distributionPoint);
        if (policy == null)
            return;
        synchronized (policy) {
            policy.m_refreshInterval = refreshInterval;
        }
        CRLCache cache = s_cache;
        if (cache != null)
            cache.forceUpdate(distributionPoint);
    }

    /**
     * Unlike updateRefreshInterval, this does not make the cache fetch again. The new value is
     * seen only by later getCacheLifeTime calls.
     */
    public static void updateCacheLifetime(String distributionPoint, long cacheLifeTime)
    {
        CRLCachePolicy policy = get(distributionPoint);
        if (policy == null)
            return;
        synchronized (policy) {
            policy.m_cacheLifeTime = cacheLifeTime;
        }
    }

    /**
     * The distribution points of all the policies (the CRLs known to the cache).
     */
    public static String[] getCAList()
    {
        // Policies with a null distribution point are never stored, so no returned name is null.
        synchronized (s_policies) {
            CRLCachePolicy[] list = list();
            String[] names = new String[list.length];
            for (int i = 0; i < list.length; i++)
                names[i] = list[i].getDistributionPoint();
            return names;
        }
    }

    /**
     * Fetches the CRL of the distribution point again now.
     */
    public static void forceCRLUpdate(String distributionPoint)
    {
        CRLCache cache = s_cache;
        // Only a distribution point that has a policy is passed to the cache. A null or unknown
        // one does nothing.
        if (cache != null && get(distributionPoint) != null)
            cache.forceUpdate(distributionPoint);
    }

    /**
     * The policy whose CRL is due first, or null if there is none.
     */
    public static CRLCachePolicy nextUpdate(CRLCachePolicy[] policies)
    {
        CRLCachePolicy next = null;
        if (policies == null)
            return null;
        for (int i = 0; i < policies.length; i++) {
            // Null entries are skipped, and on a tie the earlier entry wins. A policy not fetched
            // yet has next update 0, so it comes first.
            if (policies[i] != null && (next == null || policies[i].getNextUpdate() < next.getNextUpdate()))
                next = policies[i];
        }
        return next;
    }

    private static CRLCachePolicy get(String distributionPoint)
    {
        if (distributionPoint == null)
            return null;
        synchronized (s_policies) {
            return (CRLCachePolicy) s_policies.get(distributionPoint);
        }
    }

    /**
     * The caller must hold the s_policies lock, because the array is sized before the elements are
     * enumerated.
     */
    private static CRLCachePolicy[] list()
    {
        CRLCachePolicy[] list = new CRLCachePolicy[s_policies.size()];
        int i = 0;
        for (Enumeration e = s_policies.elements(); e.hasMoreElements(); )
            list[i++] = (CRLCachePolicy) e.nextElement();
        return list;
    }

    public String getDistributionPoint()
    {
        return m_distributionPoint;
    }

    public synchronized String getIssuerName()
    {
        return m_issuerName;
    }

    public synchronized void setIssuerName(String issuerName)
    {
        m_issuerName = issuerName;
    }

    /** Seconds between fetches. */
    public synchronized long getRefreshInterval()
    {
        return m_refreshInterval;
    }

    /** Seconds a cached CRL may be used without a refresh; -1 for no limit. */
    public synchronized long getCacheLifeTime()
    {
        return m_cacheLifeTime;
    }

    public synchronized long getLastUpdated()
    {
        return m_lastUpdated;
    }

    public synchronized void setLastUpdated(long time)
    {
        m_lastUpdated = time;
    }

    public synchronized long getNextUpdate()
    {
        return m_nextUpdate;
    }

    public synchronized void setNextUpdate(long time)
    {
        m_nextUpdate = time;
    }

    public String toString()
    {
        return "CRLCachePolicy[issuer=" + m_issuerName + ", dp=" + m_distributionPoint
            + ", refresh=" + m_refreshInterval + "s, lifetime=" + m_cacheLifeTime + "s]";
    }
}
