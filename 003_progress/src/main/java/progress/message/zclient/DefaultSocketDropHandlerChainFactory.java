package progress.message.zclient;

/**
 * The chain a connection gets unless it is given another: one handler that
 * drops all channels of the connection.
 */
public class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory
{
    public SocketDropHandler create(Connection connection)
    {
        return new SocketDropHandler(connection, null);
    }
}
