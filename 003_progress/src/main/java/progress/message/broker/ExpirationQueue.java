package progress.message.broker;

class ExpirationQueue
{
}
