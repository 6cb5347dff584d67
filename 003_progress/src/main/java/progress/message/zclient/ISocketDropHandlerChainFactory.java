package progress.message.zclient;

/**
 * Makes the chain of handlers a connection runs when its socket drops.
 */
public interface ISocketDropHandlerChainFactory
{
    /** @return the first handler of the chain for the connection */
    SocketDropHandler create(Connection connection);
}
