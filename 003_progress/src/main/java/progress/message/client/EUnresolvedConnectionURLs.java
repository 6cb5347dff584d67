package progress.message.client;

/**
 * Some of the connection urls given could not be resolved.
 */
public class EUnresolvedConnectionURLs extends EGeneralException
{
    private static final int ERROR_ID = 141;

    /**
     * @param unresolvedURLs  the urls as given
     * @param resolvedURLs    the urls that could be resolved, if any
     */
    public EUnresolvedConnectionURLs(String unresolvedURLs, String resolvedURLs)
    {
        // ("a,b", "a") gives "Connection URLs could not be resolved: a,b; resolved: a"; a null or
        // empty resolvedURLs leaves out the part after the semicolon.
        super(ERROR_ID, "Connection URLs could not be resolved: " + unresolvedURLs
              + ((resolvedURLs == null || resolvedURLs.length() == 0) ? "" : "; resolved: " + resolvedURLs));
    }
}
