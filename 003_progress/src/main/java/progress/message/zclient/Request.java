package progress.message.zclient;

public class Request extends Job
{
}
