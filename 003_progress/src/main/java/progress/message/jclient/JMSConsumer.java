package progress.message.jclient;

public class JMSConsumer implements javax.jms.JMSConsumer
{
}
