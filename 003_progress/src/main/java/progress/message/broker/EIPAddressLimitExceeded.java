package progress.message.broker;

import progress.message.client.EConnectionLimitExceeded;

/**
 * The connection limit for one IP address is reached (a connection limit:
 * the connect is refused like any other exceeded limit).
 */
public class EIPAddressLimitExceeded extends EConnectionLimitExceeded
{
    /**
     * A subclass of EConnectionLimitExceeded, so handlers of that exception catch it too.
     */
    public EIPAddressLimitExceeded(String msg)
    {
        super(msg);
    }
}
