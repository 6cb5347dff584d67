package progress.message.zclient;

public class Job 
{
}
