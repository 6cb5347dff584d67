package progress.message.zclient;

public class ReconnectHelper 
{
}
