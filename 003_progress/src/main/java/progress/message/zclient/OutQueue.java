package progress.message.zclient;

public class OutQueue 
{
}
