package progress.message.zclient;

public class Listener extends DebugThread
{
}
