package progress.message.jimpl;

public class SessionAcknowledgeQueue
{
}
