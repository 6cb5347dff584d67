package progress.message.jclient;

public interface Part
{
}
