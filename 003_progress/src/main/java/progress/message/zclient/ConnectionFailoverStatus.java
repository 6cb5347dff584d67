package progress.message.zclient;

public class ConnectionFailoverStatus 
{
}
