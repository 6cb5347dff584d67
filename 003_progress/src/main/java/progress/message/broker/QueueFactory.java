package progress.message.broker;

public class QueueFactory implements IQueueFactory
{
}
