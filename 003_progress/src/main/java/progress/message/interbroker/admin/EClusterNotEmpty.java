package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin wants to do something to a cluster, but
* the cluster must first be empty.
*/
public final class EClusterNotEmpty extends EGeneralException {
    /**
     * Every instance carries id 4006. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4006 ;
    private EClusterNotEmpty () { super(ERROR_ID) ; }
    public EClusterNotEmpty (String msg) { super (ERROR_ID, msg) ; }
}
