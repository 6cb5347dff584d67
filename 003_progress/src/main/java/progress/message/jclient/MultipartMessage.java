package progress.message.jclient;

public interface MultipartMessage extends Message
{
}
