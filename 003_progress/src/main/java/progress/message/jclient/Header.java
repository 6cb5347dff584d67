package progress.message.jclient;

public interface Header
{
}
