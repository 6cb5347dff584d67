package progress.message.broker;

public class QueueCleanupThread extends progress.message.zclient.DebugThread
{
}
