package progress.message.jclient;

public interface XMLMessage extends TextMessage
{
}
