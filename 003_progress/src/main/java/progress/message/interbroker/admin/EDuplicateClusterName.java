package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin attempts to add a second cluster because 
* the name is already taken.
*/
public final class EDuplicateClusterName extends EGeneralException {
    /**
     * Every instance carries id 4000. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4000 ;
    private EDuplicateClusterName () { super(ERROR_ID) ; }
    public EDuplicateClusterName (String msg) { super (ERROR_ID, msg) ; }
}
