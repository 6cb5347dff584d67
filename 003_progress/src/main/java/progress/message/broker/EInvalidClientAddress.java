package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The subject does not name a valid client address.
 */
public class EInvalidClientAddress extends EGeneralException
{
    /**
     * Both constructors report this same error id.
     */
    private static final int ERROR_ID = 159;

    public EInvalidClientAddress()
    {
        super(ERROR_ID);
    }

    public EInvalidClientAddress(String msg)
    {
        super(ERROR_ID, msg);
    }
}
