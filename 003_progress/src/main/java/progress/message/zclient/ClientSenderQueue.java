package progress.message.zclient;

public class ClientSenderQueue 
{
}
