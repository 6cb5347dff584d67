package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when a broker rejects the admin protocol sent to it
* because the "support interbroker admin" is turned off.
*/

public final class EInterbrokerDisabled extends EGeneralException {
    /**
     * Every instance carries id 4010. The no-argument constructor is private, so only the message
     * constructor is usable.
     */
    private static final int ERROR_ID = 4010 ;
    private EInterbrokerDisabled () { super(ERROR_ID) ; }
    public EInterbrokerDisabled (String msg) { super (ERROR_ID, msg) ; }
}
