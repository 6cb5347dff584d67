package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin wants to do something to a broker, but
* the broker must first be isolated.
*/
public final class EBrokerNotIsolated extends EGeneralException {
    /**
     * Every instance carries id 4007. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4007 ;
    private EBrokerNotIsolated () { super(ERROR_ID) ; }
    public EBrokerNotIsolated (String msg) { super (ERROR_ID, msg) ; }
}
