package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin attempts to add a subscription or add a 
* connection going to or from an anonymous broker. An anonymous broker 
* is one that does not correspond to a known broker as specified via 
* 'addbroker'. 
*/
public final class EUnknownBroker extends EGeneralException {
    /**
     * Every instance carries id 4009. Id 4004 is not used by any class here, so it is free.
     */
    private static final int ERROR_ID = 4009 ;
    private EUnknownBroker () { super(ERROR_ID) ; }
    /**
     * Only this constructor is reachable, so a message must always be given.
     */
    public EUnknownBroker (String msg) { super (ERROR_ID, msg) ; }
}
