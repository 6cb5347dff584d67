package progress.message.zclient;

public class ConnectionContext 
{
}
