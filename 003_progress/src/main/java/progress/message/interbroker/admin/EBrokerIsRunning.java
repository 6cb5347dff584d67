package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/** Error thrown when an operation is attempted against
* a running broker
*/

public final class EBrokerIsRunning extends EGeneralException {
    /**
     * Every instance carries id 4012. The no-argument constructor is private, so a message is
     * required.
     */
    private static final int ERROR_ID = 4012 ;
    private EBrokerIsRunning () { super(ERROR_ID) ; }
    public EBrokerIsRunning (String msg) { super (ERROR_ID, msg) ; }
}
