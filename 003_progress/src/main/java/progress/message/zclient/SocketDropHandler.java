package progress.message.zclient;

public class SocketDropHandler
{
    public void socketDropped(int arg0, int arg1, ConnectionContext arg2)
    {
    }
}
