package progress.message.zclient;

/**
 * The chain a connection gets unless it is given another: a fault tolerant
 * connection reconnects; otherwise (or if that fails) all channels of the
 * connection are dropped.
 */
public class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory
{
    public SocketDropHandler create(Connection connection)
    {
        // The fault tolerant handler comes first, so a reconnect is tried before the plain
        // handler, which ends the chain with a null next, drops the channels.
        return new FaultTolerantSocketDropHandler(connection, new SocketDropHandler(connection, null));
    }
}
