package progress.message.jclient;

public class TopicConnectionFactory extends ConnectionFactory implements javax.jms.TopicConnectionFactory
{
}
