package progress.message.jclient.xa;

public class XAConnectionFactory extends progress.message.jclient.ConnectionFactory implements javax.jms.XAConnectionFactory
{
}
