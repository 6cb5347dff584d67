package progress.message.jclient;

public interface Channel
{
}
