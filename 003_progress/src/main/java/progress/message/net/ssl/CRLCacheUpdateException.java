package progress.message.net.ssl;

/**
 * A CRL could not be fetched from its distribution point into the CRL cache.
 */
public class CRLCacheUpdateException extends Exception
{
    /**
     * CRLCachePolicy.addPolicy logs this message as a warning.
     */
    public CRLCacheUpdateException(String msg)
    {
        super(msg);
    }
}
