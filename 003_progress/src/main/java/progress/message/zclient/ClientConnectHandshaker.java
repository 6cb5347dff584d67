package progress.message.zclient;

public class ClientConnectHandshaker extends ConnectHandshaker
{
}
