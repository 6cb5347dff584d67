package progress.message.jclient.xa;

public class XAQueueConnectionFactory extends XAConnectionFactory implements javax.jms.XAQueueConnectionFactory
{
}
