package progress.message.broker;

public final class GetBrokerLog implements progress.message.zclient.IMessageHandler
{
}
