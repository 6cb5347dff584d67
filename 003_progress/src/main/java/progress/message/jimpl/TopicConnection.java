package progress.message.jimpl;

public class TopicConnection extends Connection implements javax.jms.TopicConnection
{
}
