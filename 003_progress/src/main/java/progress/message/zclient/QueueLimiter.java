package progress.message.zclient;

public class QueueLimiter 
{
}
