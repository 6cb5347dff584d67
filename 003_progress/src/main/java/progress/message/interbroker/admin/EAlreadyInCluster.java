package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin wants to add a broker to a cluster but
* the broker is already part of a cluster.  The broker must be "isolated"
* before it can be used in the new cluster.
*/

public final class EAlreadyInCluster extends EGeneralException {
    /**
     * Id 4002 is passed to the base class for every instance. Keep it distinct from the other ids
     * here, which run 4000 to 4012.
     */
    private static final int ERROR_ID = 4002 ;
    /**
     * The no-argument constructor is private, so callers must always supply a message.
     */
    private EAlreadyInCluster () { super(ERROR_ID) ; }
    public EAlreadyInCluster (String msg) { super (ERROR_ID, msg) ; }
}
