package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin attempts to add a broker because 
* the name already exists.
*/
public final class EDuplicateBrokerName extends EGeneralException {
    /**
     * Every instance carries id 4005. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4005 ;
    private EDuplicateBrokerName () { super(ERROR_ID) ; }
    public EDuplicateBrokerName (String msg) { super (ERROR_ID, msg) ; }
}
