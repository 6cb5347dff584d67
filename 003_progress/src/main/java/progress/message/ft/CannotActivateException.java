package progress.message.ft;

import progress.message.client.EGeneralException;

/**
 * This exception is thrown when something goes wrong with an activation request
 */

public class CannotActivateException extends EGeneralException
{
    // error codes
    public static final int ERR_NOTWAITING = 1;
    public static final int ERR_UNSPECIFIED = 2;
    public static final int ERR_NOTRECOVERABLE = 3;

    /**
     * The code is passed unchanged to EGeneralException. This class defines codes 1 to 3.
     */
    public CannotActivateException( int errorcode )
    {
        super( errorcode );
    }
}
