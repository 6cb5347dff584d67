package progress.message.client;

public class Anonymous
{
}
