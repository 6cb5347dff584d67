package progress.message.zclient;

public class DefaultSocketDropHandlerChainFactory
{
}
