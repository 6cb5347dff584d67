package progress.message.jclient;

public class JMSContext extends AbstractJMSContext
{
}
