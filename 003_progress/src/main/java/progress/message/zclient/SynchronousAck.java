package progress.message.zclient;

public class SynchronousAck extends Job
{
}
