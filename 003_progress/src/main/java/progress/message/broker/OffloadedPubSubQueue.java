package progress.message.broker;

class OffloadedPubSubQueue
{
}
