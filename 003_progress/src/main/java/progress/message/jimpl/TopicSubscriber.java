package progress.message.jimpl;

public class TopicSubscriber extends MessageConsumer implements javax.jms.TopicSubscriber
{
}
