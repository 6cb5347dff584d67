package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin specifies a broker not in the list of
* brokers in the cluster.
*/

public final class ENoSuchBroker extends EGeneralException {
    /**
     * Every instance carries id 4011. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4011 ;
    private ENoSuchBroker () { super(ERROR_ID) ; }
    public ENoSuchBroker (String msg) { super (ERROR_ID, msg) ; }
}
