package progress.message.zclient;

public interface ISocketDropHandlerChainFactory
{
    Object create(Connection arg0);
}
