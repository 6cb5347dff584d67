package progress.message.net.ssl;

/**
 * A cache of the CRLs of the CAs that have a CRLCachePolicy. The cache fetches each
 * CA's CRL from the CRL store at the policy's distribution point, and again when
 * the CRL's next update (or the policy's refresh interval) is due.
 */
public interface CRLCache
{
    void setDebug(boolean on);

    /**
     * Starts caching the CRLs of the given policies.
     */
    void init(CRLCachePolicy[] policies) throws CRLCacheUpdateException;

    /**
     * Puts a CRL (DER bytes) in the cache.
     *
     * @return the CRL's issuer name
     */
    String populate(byte[] crlData);

    /**
     * The issuer name of a CRL (DER bytes).
     */
    String getIssuerName(byte[] crlData);

    /**
     * Called by CRLCachePolicy.addPolicy after its lock is released. A thrown exception is logged
     * there as a warning, and the policy stays in the table.
     */
    void addPolicy(CRLCachePolicy policy) throws CRLCacheUpdateException;

    /**
     * Called by CRLCachePolicy.deletePolicy only for a policy that was just removed from the
     * table.
     */
    void deletePolicy(CRLCachePolicy policy);

    /**
     * Fetches the CRL of the distribution point again now.
     */
    void forceUpdate(String distributionPoint);

    /**
     * Drops every cached CRL and stops updating.
     */
    void reset();
}
