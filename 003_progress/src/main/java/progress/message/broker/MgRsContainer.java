package progress.message.broker;

class MgRsContainer
{
}
