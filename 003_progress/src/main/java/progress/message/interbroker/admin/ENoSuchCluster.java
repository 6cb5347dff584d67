package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin attempts to operate on a cluster that
* doesn't exist.
*/
public final class ENoSuchCluster extends EGeneralException {
    /**
     * Every instance carries id 4001. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4001 ;
    private ENoSuchCluster () { super(ERROR_ID) ; }
    public ENoSuchCluster (String msg) { super (ERROR_ID, msg) ; }
}
