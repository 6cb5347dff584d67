package progress.message.jimpl;

public class StreamMessage extends Message implements javax.jms.StreamMessage
{
}
