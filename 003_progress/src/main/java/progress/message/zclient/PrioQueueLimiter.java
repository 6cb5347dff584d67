package progress.message.zclient;

public class PrioQueueLimiter 
{
}
