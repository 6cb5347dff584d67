package progress.message.jimpl;

public class DurableSubscriber extends TopicSubscriber
{
}
