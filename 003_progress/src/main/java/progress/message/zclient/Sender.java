package progress.message.zclient;

public class Sender extends DebugThread
{
}
