package progress.message.jclient.xa;

public class XATopicConnectionFactory extends XAConnectionFactory implements javax.jms.XATopicConnectionFactory
{
}
