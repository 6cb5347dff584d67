package progress.message.broker;

// SKELETON
public class BrokerStateManager
{
}
