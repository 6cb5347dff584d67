package progress.message.jimpl;

public class SessionAcknowledgeProcessor
{
}
