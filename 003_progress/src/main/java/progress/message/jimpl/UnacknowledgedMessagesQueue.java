package progress.message.jimpl;

public class UnacknowledgedMessagesQueue
{
}
