package progress.message.net.ssl;

/**
 * Where CRLs are fetched from (an LDAP directory, see LDAPCRLStore). One store
 * serves the broker; getStore() gives it.
 */
public abstract class CRLStore
{
    protected static boolean DEBUG = false;

    /**
     * Created on the first getStore call.
     */
    private static CRLStore s_store = null;

    public static void setDebug(boolean on)
    {
        DEBUG = on;
    }

    /**
     * The broker's CRL store; it reads CRLs from LDAP.
     */
    public static synchronized CRLStore getStore()
    {
        // The class lock makes concurrent first calls share one store.
        if (s_store == null)
            s_store = new LDAPCRLStore();
        return s_store;
    }

    /**
     * Checks the configuration and that the store can be reached.
     */
    public abstract void init() throws InvalidCRLStoreParametersException;

    /**
     * Releases the store's resources (and the bound cache's CRLs).
     */
    public abstract void cleanup();

    /**
     * Binds the cache that this store fills.
     */
    public abstract void bind(CRLCache cache);

    /**
     * The CRL (DER bytes) of the named issuer, or null.
     */
    public abstract byte[] getCRLByIssuer(String issuerName);

    /**
     * The CRL (DER bytes) at the distribution point, or null.
     */
    public abstract byte[] getCRLByDP(String distributionPoint);
}
