package progress.message.zclient;

public class BaseConnection extends DebugObject
{
}
