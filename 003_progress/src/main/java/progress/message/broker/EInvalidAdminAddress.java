package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The subject of an administrative request does not name a valid admin address.
 */
public class EInvalidAdminAddress extends EGeneralException
{
    /**
     * Both constructors report this same error id.
     */
    private static final int ERROR_ID = 158;

    public EInvalidAdminAddress()
    {
        super(ERROR_ID);
    }

    public EInvalidAdminAddress(String msg)
    {
        super(ERROR_ID, msg);
    }
}
