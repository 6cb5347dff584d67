package progress.message.client;

/**
 * The user is connected and the broker awaits its reconnect.
 */
public class EUserAlreadyConnectedPendingReconnect extends EUserAlreadyConnected
{
    /**
     * Takes only a message; the error id is inherited and is always 129.
     */
    public EUserAlreadyConnectedPendingReconnect(String msg)
    {
        super(msg);
    }
}
