package progress.message.zclient;

public class Subscription extends Job
{
}
