package progress.message.broker;

import progress.message.client.EGeneralException;

/**
 * The connection limit for one IP address is reached.
 */
public class EIPAddressLimitExceeded extends EGeneralException
{
    private static final int ERROR_ID = 168;

    public EIPAddressLimitExceeded(String msg)
    {
        super(ERROR_ID, msg);
    }
}
