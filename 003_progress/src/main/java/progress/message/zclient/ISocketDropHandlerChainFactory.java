package progress.message.zclient;

public interface ISocketDropHandlerChainFactory 
{
}
