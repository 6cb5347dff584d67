package progress.message.zclient;

public class SocketDropHandler 
{
}
