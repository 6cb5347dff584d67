package progress.message.zclient;

public class ConnectionFailoverStateManager 
{
}
