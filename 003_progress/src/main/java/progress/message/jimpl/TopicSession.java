package progress.message.jimpl;

public class TopicSession extends Session implements progress.message.jclient.TopicSession
{
}
