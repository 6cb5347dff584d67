package progress.message.interbroker.admin;

import progress.message.client.EGeneralException;

/**
* Error thrown when the admin adds a broker and the addition of the
* broker would cause a cycle to be formed.
*/

public final class ECycleFormed extends EGeneralException {
    /**
     * Every instance carries id 4003. The private no-argument constructor forces callers to supply
     * a message.
     */
    private static final int ERROR_ID = 4003 ;
    private ECycleFormed () { super(ERROR_ID) ; }
    public ECycleFormed (String msg) { super (ERROR_ID, msg) ; }
}
