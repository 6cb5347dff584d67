package progress.message.broker;

public class MgramSenderQueue
{
}
