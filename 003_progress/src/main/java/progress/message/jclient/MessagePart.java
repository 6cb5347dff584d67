package progress.message.jclient;

public interface MessagePart extends Part
{
}
