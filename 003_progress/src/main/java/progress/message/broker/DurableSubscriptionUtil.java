package progress.message.broker;

public class DurableSubscriptionUtil
{
}
