package progress.message.broker;

public class OffloadedPubSubMessage
{
}
