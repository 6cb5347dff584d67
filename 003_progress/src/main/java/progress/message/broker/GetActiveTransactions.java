package progress.message.broker;

public final class GetActiveTransactions implements progress.message.zclient.IMessageHandler
{
}
