package progress.message.jclient;

public class QueueConnectionFactory extends ConnectionFactory implements javax.jms.QueueConnectionFactory
{
}
