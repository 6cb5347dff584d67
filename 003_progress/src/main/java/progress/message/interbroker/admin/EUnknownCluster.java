package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin attempts to add a broker to a cluster; but the
* broker or the cluster it currently belongs to is neither known nor is it
* isolated.  
**/
final class EUnknownCluster extends EGeneralException {
    /**
     * Id 4008. Unlike its siblings, this class is package-private, so only code in this package
     * can refer to it by name.
     */
    private static final int ERROR_ID = 4008 ;
    private EUnknownCluster () { super(ERROR_ID) ; }
    public EUnknownCluster (String msg) { super (ERROR_ID, msg) ; }
}
