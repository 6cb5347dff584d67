package progress.message.broker;

public final class EndGlobalTransaction implements progress.message.zclient.IMessageHandler
{
}
