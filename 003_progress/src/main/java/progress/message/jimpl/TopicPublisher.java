package progress.message.jimpl;

public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{
}
