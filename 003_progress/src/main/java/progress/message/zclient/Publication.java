package progress.message.zclient;

public class Publication extends Job
{
}
