package progress.message.zclient;

public class ExpirationPriorityQueue 
{
}
